/*
 * Writes each record as one line on standard output: timestamp, level, current thread name, tag
 * and message. Every record kind, including spam, audio-order and crash records, goes through
 * print with its own level label. pauseLoggers and startLoggers flip a flag that makes print drop
 * records in between. logError also keeps the composed text and its time, so
 * getLastErrorInLoggerInfo can return it.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logger that prints every record to System.out. Used before the file logger exists and as the
 * fallback when there are no log files. It writes no files.
 */
public class AppLoggerSystemOut implements IAppLogger {

    private static final String SPAM_LOGGER_NAME = "spam";

    /**
     * Read on every print; set by pauseLoggers and cleared by startLoggers.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Volatile, so a reader on another thread sees the newest error; it stays null until the first
     * logError.
     */
    private volatile LastErrorInLoggerInfo lastErrorInLoggerInfo = null;

    public AppLoggerSystemOut() {
    }

    @Override
    public void logError(String tag, String message, Throwable tr) {
        String text = compose(message, tr);
        // Stored even while paused, because only print checks the flag.
        lastErrorInLoggerInfo = new LastErrorInLoggerInfo(text, System.currentTimeMillis());
        print("ERROR", tag, text);
    }

    @Override
    public void info(String tag, String message) {
        print("INFO", tag, message);
    }

    @Override
    public void infoForSpamLog(String tag, String message, Throwable tr) {
        print("SPAM", tag, compose(message, tr));
    }

    @Override
    public void infoForAudioOrderLog(String tag, String message, Throwable tr) {
        print("AUDIO_ORDER", tag, compose(message, tr));
    }

    @Override
    public void addErrorToCrashLog(String message, Throwable tr) {
        // Crash records carry an empty tag.
        print("CRASH", "", compose(message, tr));
    }

    @Override
    public void pauseLoggers() {
        paused.set(true);
    }

    @Override
    public void startLoggers() {
        paused.set(false);
    }

    @Override
    public String getSpamLoggerName() {
        return SPAM_LOGGER_NAME;
    }

    @Override
    public LastErrorInLoggerInfo getLastErrorInLoggerInfo() {
        return lastErrorInLoggerInfo;
    }

    /**
     * This logger writes no files, so there are never any.
     */
    @Override
    public boolean existsRealLogFilesInFS() {
        return false;
    }

    @Override
    public void deleteLogFilesExceptCurrent(boolean android) {
        // No files to delete.
    }

    private void print(String level, String tag, String message) {
        if (paused.get()) {
            return;
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe and print
        // runs on many threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + tag + ": " + message);
    }

    /**
     * A null message becomes ""; the stack trace follows after a newline, or stands alone when the
     * message is empty, so ("x", e) gives "x\n" plus the trace.
     */
    static String compose(String message, Throwable tr) {
        String text = message == null ? "" : message;
        if (tr != null) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            text = text.isEmpty() ? sw.toString() : text + "\n" + sw;
        }
        return text;
    }
}
