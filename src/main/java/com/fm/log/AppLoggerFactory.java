/*
 * Single place that builds the logger: it hands its arguments to AppLoggerFile and returns it as
 * IAppLogger, so callers don't depend on the file class.
 */
package com.fm.log;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.log.core.enums.LogLevelTypes;

/**
 * Creates the application's file logger.
 */
public class AppLoggerFactory {

    private AppLoggerFactory() {
    }

    /**
     * @param logDir  the log folder; created with the first record
     * @param level   records above this level are not written
     * @param isAndroid platform, noted in each log file's first line
     * @param brand   brand name, noted in each log file's first line
     * @param version version name, noted in each log file's first line
     * @param code    version code, noted in each log file's first line
     */
    public static IAppLogger createIAppLogger(String logDir, LogLevelTypes level, boolean isAndroid,
                                              String brand, String version, String code) {
        // A null level becomes OFF in the constructor.
        return new AppLoggerFile(logDir, level, isAndroid, brand, version, code);
    }
}
