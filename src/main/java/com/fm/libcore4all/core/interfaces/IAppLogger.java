/*
 * Contract for every logger here, such as AppLoggerSystemOut, which prints, and IAppLoggerEmpty,
 * which drops everything. Callers keep a shared instance and pass a tag, usually their class name,
 * with each record. Error and crash records take an optional throwable, while info takes text
 * only. The pause pair and the file methods let the application quiet the logger or clean up its
 * files without knowing whether it writes files at all.
 */
package com.fm.libcore4all.core.interfaces;

import com.fm.libcore4all.core.LastErrorInLoggerInfo;

/**
 * The application log. Besides the main log it keeps a spam log (frequent routine records), an
 * audio-order log and a crash log, and remembers the last error written, which the monitor
 * reports to the server.
 */
public interface IAppLogger {

    /**
     * Writes an error record; tr may be null, then only the message is written.
     */
    void logError(String tag, String message, Throwable tr);

    /**
     * Writes an informational record to the main log, with no throwable.
     */
    void info(String tag, String message);

    /**
     * Writes to the separate spam log, kept apart so routine records do not flood the main log.
     */
    void infoForSpamLog(String tag, String message, Throwable tr);

    /**
     * Writes to the separate audio-order log.
     */
    void infoForAudioOrderLog(String tag, String message, Throwable tr);

    /**
     * Writes to the crash log, which is sent to the server after a crash.
     */
    void addErrorToCrashLog(String message, Throwable tr);

    /**
     * Records are dropped between pauseLoggers and startLoggers (e.g. while log folders move).
     */
    void pauseLoggers();

    /**
     * Resumes writing after pauseLoggers; records dropped in between are gone.
     */
    void startLoggers();

    /**
     * The name of the spam logger, which is also the name of its folder under the log folder.
     */
    String getSpamLoggerName();

    /**
     * The last error written with logError, or null if there was none.
     */
    LastErrorInLoggerInfo getLastErrorInLoggerInfo();

    /**
     * True when this logger writes real log files and such files exist on disk.
     */
    boolean existsRealLogFilesInFS();

    /**
     * Deletes every log file except the ones in use.
     */
    void deleteLogFilesExceptCurrent(boolean android);
}
