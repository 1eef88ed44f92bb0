/*
 * Answers whether the JVM was started as a test run by reading a system property each time it is
 * asked.
 */
package com.fm.libcore4all.utils;

/**
 * Java system properties the code branches on.
 */
public class JavaSystemProps {
    /**
     * Set to "true" (e.g. -Dfm.test.environment=true) when running under tests.
     */
    public static final String TEST_ENVIRONMENT_PROPERTY = "fm.test.environment";

    private static final JavaSystemProps instance = new JavaSystemProps();

    public static JavaSystemProps getInstance() {
        return instance;
    }

    public boolean isTestEnvironment() {
        // A missing property or any value other than "true" (case ignored) gives false.
        return Boolean.parseBoolean(System.getProperty(TEST_ENVIRONMENT_PROPERTY));
    }
}
