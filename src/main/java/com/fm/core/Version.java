/*
 * Parses the text into numeric parts on every comparison instead of caching them. compareTo,
 * equals and hashCode all go through getParts, so they agree on which texts are equal. The two
 * static helpers wrap compareTo for update checks and return false instead of throwing.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * A dotted version such as "3.0.1.622", ordered part by part as numbers: "3.0.10" is after
 * "3.0.9", and missing parts count as 0 ("3.0" equals "3.0.0"). In each part only the leading
 * digits count ("622-beta" reads as 622, "rc" as 0); null or empty text reads as "0".
 * <p>
 * JSON (skin version file): {"version":"1.2.3"}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Version implements Comparable<Version> {

    private static final String TAG = Version.class.getSimpleName();

    /**
     * Never null or blank after setVersion; the default "0" compares equal to any version whose
     * parts are all zero.
     */
    private String version = "0";

    public Version() {
    }

    public Version(String version) {
        setVersion(version);
    }

    /**
     * True when the server's version object is newer than the given version. A null object or
     * version, or any error, gives false (the error is logged).
     */
    public static boolean versionChanged(IAppLogger appLogger, UpdateResponse.VersionObject versionObjNew, Version currVersion) {
        boolean result = false;
        try {
            if (versionObjNew != null && currVersion != null) {
                // A null or blank displayVersion from the server becomes "0", so it never counts
                // as newer.
                result = new Version(versionObjNew.getDisplayVersion()).compareTo(currVersion) > 0;
            }
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
        return result;
    }

    /** True when newVersion is after currVersion. Nulls or any error give false. */
    public static boolean versionChangedByBothVersions(IAppLogger appLogger, Version newVersion, Version currVersion) {
        boolean result = false;
        try {
            if (newVersion != null && currVersion != null) {
                result = newVersion.compareTo(currVersion) > 0;
            }
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
        return result;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // Trims the text, so " 3.0.1 " and "3.0.1" are stored alike.
        this.version = (version == null || version.trim().isEmpty()) ? "0" : version.trim();
    }

    protected long[] getParts() {
        // split drops trailing empty strings, so "3.0." gives [3,0]; an inner empty part, as in
        // "3..1", reads as 0.
        String[] texts = version.split("\\.");
        long[] parts = new long[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = leadingNumber(texts[i]);
        }
        return parts;
    }

    private static long leadingNumber(String text) {
        String trimmed = text.trim();
        int end = 0;
        // Stops at 18 digits, so the parsed value always fits in a long. A longer run keeps only
        // its first 18 digits, and "12x" gives 12.
        while (end < trimmed.length() && end < 18 && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(trimmed.substring(0, end));
    }

    @Override
    public int compareTo(Version other) {
        long[] mine = getParts();
        long[] theirs = other.getParts();
        // Compares up to the longer length and pads the shorter one with 0. "3.0" against "3.0.0"
        // gives 0, and "3.0.10" against "3.0.9" returns 1 at the third part.
        int length = Math.max(mine.length, theirs.length);
        for (int i = 0; i < length; i++) {
            long a = i < mine.length ? mine[i] : 0L;
            long b = i < theirs.length ? theirs[i] : 0L;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so an instance of a subclass never equals a Version, even
        // with the same parts.
        if (o == null || getClass() != o.getClass()) return false;
        return compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        long[] parts = getParts();
        int last = parts.length - 1;
        // Trailing zero parts are dropped so that "3.0" and "3.0.0", which are equal, also hash
        // alike; an all-zero version hashes to 1.
        while (last >= 0 && parts[last] == 0L) {
            last--;
        }
        int hash = 1;
        for (int i = 0; i <= last; i++) {
            hash = 31 * hash + Long.hashCode(parts[i]);
        }
        return hash;
    }

    @Override
    public String toString() {
        return version;
    }
}
