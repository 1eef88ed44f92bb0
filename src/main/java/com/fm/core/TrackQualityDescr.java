/*
 * Value object for one file variant of a track. isSameQualityAndSize compares only quality and
 * size to decide whether the file on disk matches the required variant, while equals compares
 * every field. clone gives an independent copy because every field is a value or immutable.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ContentQualityEnum;

import java.io.Serializable;

/**
 * Describes one file variant of a track: its quality, where it is downloaded from and its size.
 * A track keeps two of them: the variant it must have ("must be") and the one on disk ("real").
 * JSON (DB): contentQualityEnum, mappedValue, url, fileSize, md5hash.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackQualityDescr implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * null until a quality is known.
     */
    public ContentQualityEnum contentQualityEnum = null;
    /** Backend value the quality maps to (for example a bitrate such as "320"). */
    public String mappedValue = "";
    public String url = "";
    public long fileSize = 0;
    public String md5hash = "";

    public TrackQualityDescr() {
    }

    /** Same quality and same file size: the file on disk is the one that must be there. */
    public static boolean isSameQualityAndSize(TrackQualityDescr a, TrackQualityDescr b) {
        // Two nulls count as the same; a single null does not.
        if (a == null || b == null) {
            return a == b;
        }
        // url and md5hash are ignored, so a changed link with the same quality and size still
        // matches.
        return a.contentQualityEnum == b.contentQualityEnum && a.fileSize == b.fileSize;
    }

    @Override
    public TrackQualityDescr clone() {
        try {
            // Shallow copy; the fields are an enum, Strings and a long, so nothing mutable is
            // shared.
            return (TrackQualityDescr) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrackQualityDescr)) return false;
        TrackQualityDescr that = (TrackQualityDescr) o;
        return fileSize == that.fileSize
                && contentQualityEnum == that.contentQualityEnum
                && eq(mappedValue, that.mappedValue)
                && eq(url, that.url)
                && eq(md5hash, that.md5hash);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, which keeps equal objects at the same
        // hash.
        int h = contentQualityEnum == null ? 0 : contentQualityEnum.hashCode();
        h = 31 * h + (url == null ? 0 : url.hashCode());
        h = 31 * h + (int) (fileSize ^ (fileSize >>> 32));
        return h;
    }

    private static boolean eq(Object a, Object b) {
        // Null-aware equality for the String fields.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "TrackQualityDescr{" + contentQualityEnum + ", " + mappedValue + ", size=" + fileSize + ", url=" + url + "}";
    }
}
