/*
 * Turns log calls into lines appended to dated files. Each public method composes message and
 * stack trace, picks the target file and calls write, which applies the level filter, then
 * writeAlways, which formats the line and appends it under writeLock. The paused flag is checked
 * in both steps, so pauseLoggers silences every file, the crash log included, until startLoggers.
 * File names are rebuilt from today's date on every call, so a new file begins after midnight
 * without any rollover step.
 */
package com.fm.log;

import com.fm.libcore4all.core.LastErrorInLoggerInfo;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.log.core.enums.LogLevelTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the application log into text files under the log folder, one file per day:
 * <pre>
 *   logDir/app_yyyy-MM-dd.log                   main log (errors and info)
 *   logDir/spam/spam_yyyy-MM-dd.log             spam log (frequent routine records)
 *   logDir/audio_order/audio_order_yyyy-MM-dd.log   audio-order log
 *   logDir/crash/crash.log                      crash log, sent to the server after a crash
 * </pre>
 * Files are created on their first record, each starting with a line naming brand, version and
 * version code. Errors are written at level ERROR and above, info and audio-order records at INFO
 * and above, spam records only at DEBUG. The crash log is written at every level, OFF included.
 */
public class AppLoggerFile implements IAppLogger {

    public static final String MAIN_LOG_PREFIX = "app";
    public static final String SPAM_LOGGER_NAME = "spam";
    public static final String AUDIO_ORDER_LOGGER_NAME = "audio_order";
    public static final String CRASH_LOGGER_NAME = "crash";
    public static final String CRASH_LOG_FILE_NAME = "crash.log";
    public static final String LOG_EXT = ".log";

    private final File logDir;
    private final LogLevelTypes level;
    private final boolean android;
    private final String brand;
    private final String version;
    private final String code;

    /**
     * One lock for all files, so lines from different threads never interleave and deletion never
     * runs during a write.
     */
    private final Object writeLock = new Object();
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Set by every logError that passes the pause check, even when the level keeps the line out of
     * the file.
     */
    private volatile LastErrorInLoggerInfo lastErrorInLoggerInfo = null;

    public AppLoggerFile(String logDir, LogLevelTypes level, boolean android, String brand, String version, String code) {
        this.logDir = new File(logDir);
        // With a null level only the crash log is written.
        this.level = (level == null) ? LogLevelTypes.OFF : level;
        this.android = android;
        this.brand = brand;
        this.version = version;
        this.code = code;
    }

    @Override
    public void logError(String tag, String message, Throwable tr) {
        if (paused.get()) {
            return;
        }
        String text = compose(message, tr);
        lastErrorInLoggerInfo = new LastErrorInLoggerInfo(text, System.currentTimeMillis());
        write(LogLevelTypes.ERROR, getMainLogFile(), "ERROR", tag, text);
    }

    @Override
    public void info(String tag, String message) {
        write(LogLevelTypes.INFO, getMainLogFile(), "INFO", tag, message);
    }

    @Override
    public void infoForSpamLog(String tag, String message, Throwable tr) {
        write(LogLevelTypes.DEBUG, getSpamLogFile(), "DEBUG", tag, compose(message, tr));
    }

    @Override
    public void infoForAudioOrderLog(String tag, String message, Throwable tr) {
        write(LogLevelTypes.INFO, getAudioOrderLogFile(), "INFO", tag, compose(message, tr));
    }

    @Override
    public void addErrorToCrashLog(String message, Throwable tr) {
        String text = compose(message, tr);
        // The crash record goes to the crash log whatever the level, and to the main log as an
        // error when the level allows it.
        writeAlways(getCrashLogFile(), "CRASH", "", text);
        write(LogLevelTypes.ERROR, getMainLogFile(), "CRASH", "", text);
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

    @Override
    public boolean existsRealLogFilesInFS() {
        // Counts only files ending in .log with at least one byte, searching subfolders too; a
        // missing or unreadable folder gives false.
        return containsLogFile(logDir);
    }

    /**
     * Deletes every file under the log folder except the files of today's main, spam and
     * audio-order logs. The crash log is deleted too: it is only kept until the logs are sent.
     * The layout is the same on Android and desktop.
     */
    @Override
    public void deleteLogFilesExceptCurrent(boolean android) {
        synchronized (writeLock) {
            // Today's paths are taken under the lock; a write waiting on the lock recreates
            // afterwards any file it targets, header first.
            String[] current = new String[]{
                    getMainLogFile().getAbsolutePath(),
                    getSpamLogFile().getAbsolutePath(),
                    getAudioOrderLogFile().getAbsolutePath()
            };
            deleteExcept(logDir, current);
        }
    }

    // ----------------------------------------------------------------------------- files

    public File getMainLogFile() {
        // The name follows app_yyyy-MM-dd.log with the current local date, taken afresh on each
        // call.
        return new File(logDir, MAIN_LOG_PREFIX + "_" + today() + LOG_EXT);
    }

    public File getSpamLogFile() {
        return new File(new File(logDir, SPAM_LOGGER_NAME), SPAM_LOGGER_NAME + "_" + today() + LOG_EXT);
    }

    public File getAudioOrderLogFile() {
        return new File(new File(logDir, AUDIO_ORDER_LOGGER_NAME), AUDIO_ORDER_LOGGER_NAME + "_" + today() + LOG_EXT);
    }

    public File getCrashLogFile() {
        return new File(new File(logDir, CRASH_LOGGER_NAME), CRASH_LOG_FILE_NAME);
    }

    // ----------------------------------------------------------------------------- writing

    private void write(LogLevelTypes recordLevel, File file, String levelName, String tag, String message) {
        // Pause and level are checked before any formatting, so filtered records cost no date
        // formatting or file access.
        if (paused.get() || !level.isEnabled(recordLevel)) {
            return;
        }
        writeAlways(file, levelName, tag, message);
    }

    private void writeAlways(File file, String levelName, String tag, String message) {
        if (paused.get()) {
            return;
        }
        // A new SimpleDateFormat per call, since that class keeps mutable state and can't be
        // shared between threads.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        String line = time + " " + levelName + " [" + Thread.currentThread().getName() + "] "
                + (tag == null ? "" : tag) + ": " + (message == null ? "" : message) + "\n";
        synchronized (writeLock) {
            Writer writer = null;
            try {
                File parent = file.getParentFile();
                // Subfolders such as spam or crash are created by the first line written to them.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Checked before opening, as opening in append mode creates the file; only a file
                // that didn't exist gets the header.
                boolean newFile = !file.exists();
                // Opened and closed for each line, so no handle stays open and the dated name can
                // change between lines.
                writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                if (newFile) {
                    writer.write(header());
                }
                writer.write(line);
                writer.flush();
            } catch (IOException e) {
                // A logger has nowhere else to report its own failure.
                System.err.println("AppLoggerFile: can't write log file " + file + ": " + e.getMessage());
                // The line itself still goes to standard error so the record isn't lost entirely.
                System.err.print(line);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private String header() {
        // For brand "B", version "v", code "c" on desktop this gives "# B, version v (c),
        // desktop".
        return String.format("# %s, version %s (%s), %s\n", brand, version, code, android ? "android" : "desktop");
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    static String compose(String message, Throwable tr) {
        String text = message == null ? "" : message;
        if (tr != null) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            // With an empty message only the trace is kept, so the text doesn't start with a blank
            // line.
            text = text.isEmpty() ? sw.toString() : text + "\n" + sw;
        }
        return text;
    }

    private static boolean containsLogFile(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (containsLogFile(f)) {
                    return true;
                }
            } else if (f.getName().endsWith(LOG_EXT) && f.length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static void deleteExcept(File folder, String[] keepPaths) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Subfolders are emptied but kept, so spam, audio_order and crash stay in place
                // for later writes.
                deleteExcept(f, keepPaths);
            } else {
                boolean keep = false;
                for (String path : keepPaths) {
                    // Matched by absolute path, so a file of the same name in another folder is
                    // still deleted.
                    if (path.equals(f.getAbsolutePath())) {
                        keep = true;
                        break;
                    }
                }
                if (!keep) {
                    f.delete();
                }
            }
        }
    }
}
