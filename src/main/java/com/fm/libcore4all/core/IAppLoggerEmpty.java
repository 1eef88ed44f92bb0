/*
 * Implements every logger method as a no-op, so it can be passed wherever a logger is required
 * without producing output or files.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Logger that drops every record, for debug output that is switched off.
 */
public class IAppLoggerEmpty implements IAppLogger {

    @Override
    public void logError(String tag, String message, Throwable tr) {
    }

    @Override
    public void info(String tag, String message) {
    }

    @Override
    public void infoForSpamLog(String tag, String message, Throwable tr) {
    }

    @Override
    public void infoForAudioOrderLog(String tag, String message, Throwable tr) {
    }

    @Override
    public void addErrorToCrashLog(String message, Throwable tr) {
    }

    @Override
    public void pauseLoggers() {
    }

    @Override
    public void startLoggers() {
    }

    @Override
    public String getSpamLoggerName() {
        // Returns an empty name rather than null.
        return "";
    }

    @Override
    public LastErrorInLoggerInfo getLastErrorInLoggerInfo() {
        // logError keeps nothing, so there is never a last error.
        return null;
    }

    @Override
    public boolean existsRealLogFilesInFS() {
        // It writes nothing, so this is always false.
        return false;
    }

    @Override
    public void deleteLogFilesExceptCurrent(boolean android) {
    }
}
