/*
 * Adapts a ThrowingRunnable to Runnable: run calls the wrapped action and sends anything it throws
 * to the given logger under this class's tag.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Runs the wrapped action and logs anything it throws instead of passing it on.
 */
public class RunnableAsSafe implements Runnable {
    private static final String TAG = RunnableAsSafe.class.getName();

    /**
     * An action that may throw anything.
     */
    public interface ThrowingRunnable {
        void run() throws Throwable;
    }

    private final IAppLogger appLogger;
    private final ThrowingRunnable runnable;

    public RunnableAsSafe(IAppLogger appLogger, ThrowingRunnable runnable) {
        this.appLogger = appLogger;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
    }
}
