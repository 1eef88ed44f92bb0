/*
 * Holds the logger for Rx error callbacks: init stores it and the consumer from defaultErrorAction
 * reads it on each error, so errors arriving before init are dropped.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import io.reactivex.functions.Consumer;

public class RxUtils {
    private static final String TAG = RxUtils.class.getName();
    private static volatile IAppLogger appLogger;

    private RxUtils() {
    }

    public static void init(IAppLogger appLoggerIn) {
        appLogger = appLoggerIn;
    }

    /**
     * The error action for Rx subscriptions that set none: logs the error through the logger given
     * to init.
     */
    public static Consumer<Throwable> defaultErrorAction() {
        return throwable -> {
            IAppLogger logger = appLogger;
            if (logger != null) {
                logger.logError(TAG, "unhandled Rx error", throwable);
            }
        };
    }
}
