/*
 * Writes platform warnings and errors to standard error as single timestamped lines, with an
 * optional stack trace. The four interface methods only pick the level letter W or E and pass
 * everything to the shared static log, which other desktop classes also call directly.
 */
package com.fm.desktop.platform;

import com.fm.lib.platform.Interfaces.DebugLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Warnings and errors of the platform layer, one line each (plus the stack trace) on standard
 * error, like a console log.
 */
public class DesktopDebugLogger implements DebugLogger {

    @Override
    public void w(String tag, String message) {
        log("W", tag, message, null);
    }

    @Override
    public void w(String tag, String message, Throwable t) {
        log("W", tag, message, t);
    }

    @Override
    public void e(String tag, String message) {
        log("E", tag, message, null);
    }

    @Override
    public void e(String tag, String message, Throwable t) {
        log("E", tag, message, t);
    }

    /**
     * Builds the whole line first and prints it with one println, so a message and its trace come
     * out together, e.g. level E, tag Db and message x give "<timestamp> E/Db: x". A new
     * SimpleDateFormat is made per call because that class is not thread-safe.
     */
    static void log(String level, String tag, String message, Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(message);
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            sb.append('\n').append(sw);
        }
        System.err.println(sb);
    }
}
