/*
 * Immutable pair of an error text and the time it was written, in milliseconds since the epoch, as
 * AppLoggerSystemOut fills it from System.currentTimeMillis.
 */
package com.fm.libcore4all.core;

/**
 * The last error a logger wrote: its text and when it was written.
 */
public class LastErrorInLoggerInfo {
    private final String lastError;
    private final long lastErrorTime;

    public LastErrorInLoggerInfo(String lastError, long lastErrorTime) {
        this.lastError = lastError;
        this.lastErrorTime = lastErrorTime;
    }

    public String getLastError() {
        return lastError;
    }

    public long getLastErrorTime() {
        return lastErrorTime;
    }
}
