/*
 * Reads the OS properties once in the constructor and answers every question from the stored
 * lower-case values; later changes to the properties are not seen.
 */
package com.fm.libcore4all.utils;

import java.util.Locale;

/**
 * The operating system the JVM runs on, read from the os.name and java.vendor/java.vm.name
 * properties.
 */
public class OSValidator {
    private static final OSValidator instance = new OSValidator();

    private final String osName;
    private final boolean android;

    protected OSValidator() {
        osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String vmName = System.getProperty("java.vm.name", "").toLowerCase(Locale.ROOT);
        String vendor = System.getProperty("java.vendor", "").toLowerCase(Locale.ROOT);
        // Android's os.name contains linux, so only this VM and vendor check tells Android apart.
        android = vmName.contains("dalvik") || vendor.contains("android");
    }

    public static OSValidator getInstance() {
        return instance;
    }

    public boolean isAndroid() {
        return android;
    }

    public boolean isWindows() {
        return osName.contains("win");
    }

    public boolean isMac() {
        return osName.contains("mac");
    }

    public boolean isMacOrUnixAndNotAndroid() {
        boolean unix = osName.contains("nix") || osName.contains("nux") || osName.contains("aix") || osName.contains("sunos")
                || osName.contains("bsd");
        // An Android JVM is excluded even though its name matches the unix words.
        return !android && (isMac() || unix);
    }
}
