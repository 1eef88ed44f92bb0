/*
 * Eagerly created single instance returned by getInstance. The constructor is protected, so only
 * subclasses or code in the same package can make others.
 */
package com.fm.core;

/** Makes inter-process commands for the separate player processes. */
public class InterProcessCmdFtResultsFactory {

    private static final InterProcessCmdFtResultsFactory INSTANCE = new InterProcessCmdFtResultsFactory();

    protected InterProcessCmdFtResultsFactory() {
    }

    public static InterProcessCmdFtResultsFactory getInstance() {
        return INSTANCE;
    }
}
