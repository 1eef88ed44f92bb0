/*
 * Six abstract methods that every implementer must supply, plus two defaults that throw
 * UnsupportedOperationException naming the runtime class. A caller may therefore use restartApp or
 * appLoadingDoneAsSafe only on an object known to override them.
 */
package com.fm.core.interfaces;

import com.fm.core.enums.AppCloseSource;

import java.util.Locale;

/**
 * What the player modules (cache control, queue handling) need from the application manager:
 * localized strings, locale, online state, uptime and a garbage-collector hint.
 * <p>
 * The module adapters built in CacheControlModuleInit and QhModuleInit forward only these six
 * methods. Restart and the loading-done hook are offered by the application manager itself; an
 * adapter that does not override them refuses them with UnsupportedOperationException.
 */
public interface IAppManager {

    /**
     * Takes a raw Enum, so a constant of any enum type compiles here; which keys resolve depends
     * on the implementation.
     */
    String getString(Enum key);

    String[] getArray(Enum key);

    Locale getLocale();

    boolean isOnline();

    void runGarbageCollector();

    /**
     * @return milliseconds since the application started
     */
    long getUpTime();

    /**
     * Schedules a restart of the application after delay ms.
     *
     * @return true when the restart was scheduled
     */
    default boolean restartApp(AppCloseSource appCloseSource, int delay) {
        // getClass() is the runtime class, so the message names the adapter that lacks the
        // override.
        throw new UnsupportedOperationException("restartApp is not offered by " + getClass().getName());
    }

    /**
     * Called once the application has finished loading.
     */
    default void appLoadingDoneAsSafe() throws Throwable {
        throw new UnsupportedOperationException("appLoadingDoneAsSafe is not offered by " + getClass().getName());
    }
}
