/*
 * Holds the wait used before reading an HTTP request body: it polls the stream until bytes show up
 * or the deadline passes.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.InputStream;

public class HttpUtils {
    private static final String TAG = HttpUtils.class.getName();
    /**
     * How long a request body may take to arrive.
     */
    private static final long MAX_WAIT_FOR_DATA_MS = 3000;
    private static final long POLL_INTERVAL_MS = 10;

    private static final HttpUtils instance = new HttpUtils();

    public static HttpUtils getInstance() {
        return instance;
    }

    /**
     * Waits (up to 3 s) until the request's stream has bytes to read, so a body that is still
     * arriving is not read as empty. Errors are logged.
     */
    public void waitDataFromInputStreamAsSafe(IAppLogger appLogger, InputStream in) {
        try {
            long deadline = System.currentTimeMillis() + MAX_WAIT_FOR_DATA_MS;
            // Polls every 10 ms, so at most about 300 checks fit in the 3000 ms; on timeout it
            // returns silently and the caller reads whatever is there.
            while (in.available() <= 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            appLogger.logError(TAG, "waitDataFromInputStreamAsSafe", ex);
        }
    }
}
