/*
 * Wraps a callback that takes a boolean so that calling run never throws. A null callback is
 * skipped. Any Throwable, errors included, is logged under the class name when a logger is
 * present, and is otherwise dropped.
 */
package com.fm.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

/** Runs an action with a boolean outcome; anything it throws is logged and swallowed. */
public class RunnableAsSafeBool {

    private static final String TAG = RunnableAsSafeBool.class.getSimpleName();

    private final IAppLogger appLogger;
    private final RunnableWithParam<Boolean> runnable;

    public RunnableAsSafeBool(IAppLogger appLogger, RunnableWithParam<Boolean> runnable) {
        this.appLogger = appLogger;
        this.runnable = runnable;
    }

    public void run(boolean value) {
        try {
            if (runnable != null) {
                runnable.run(value);
            }
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
    }
}
