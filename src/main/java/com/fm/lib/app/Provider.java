/*
 * Holds the platform wrapper and the application wrapper in static fields so any code can reach
 * them without passing them along. Both are set together once by initWrappers. Logging and crash
 * reporting go through the application wrapper, with a System.out logger as fallback.
 */
package com.fm.lib.app;

import com.fm.lib.api.model.Session;
import com.fm.lib.platform.PlatformWrapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import io.reactivex.annotations.NonNull;

/**
 * Class to store common staff of application
 */
public class Provider {
    private static final String TAG = Provider.class.getName();
    private static volatile PlatformWrapper platformWrapper;
    private static volatile AppWrapper appWrapper;

    private Provider() {
    }

    /**
     * Accepts the pair only once: if either wrapper is already set it throws, so a second
     * initialisation is rejected instead of replacing them.
     */
    public static void initWrappers(@NonNull PlatformWrapper plWrapper, @NonNull AppWrapper appWrapper) {
        if (platformWrapper == null && Provider.appWrapper == null) {
            platformWrapper = plWrapper;
            Provider.appWrapper = appWrapper;
        } else {
            throw new RuntimeException("Platform.initWrapper wrapper already assigned");
        }
    }

    public static PlatformWrapper getPlatformWrapper() {
        return platformWrapper;
    }

    public static AppWrapper getAppWrapper() {
        return appWrapper;
    }

    /**
     * Returns the System.out logger before initWrappers has run, so callers always get a logger.
     */
    public static IAppLogger getAppLogger() {
        IAppLogger result = null;
        if (appWrapper != null) {
            result = appWrapper.getAppLogger();
        }
        if (result == null) {
            result = AppWrapper.getAppLoggerSystemOut();
        }
        return result;
    }

    /**
     * Writes the error to the crash log and marks the session so that sending the crash log is
     * attempted. Any failure here is printed with printStackTrace and swallowed, so crash logging
     * itself never throws.
     */
    public static void crashLogAsSafe(String msg, Throwable tr) {
        try {
            IAppLogger appLogger = getAppLogger();
            if (appLogger != null) {
                appLogger.addErrorToCrashLog(msg, tr);
            }

            Session session = Session.getInstance();
            session.setCrashLogSendAttemptAndSave(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
