/*
 * Keeps a web socket connection alive: every two seconds, or sooner when the monitor is woken, it
 * asks the provider to reconnect if necessary and remembers the returned flag. doWork compares
 * each result with the previous one held in lastConnStateModel, stores the new value and logs it
 * when the rules below apply. reset stops the worker and drops the provider, after which doWork
 * does nothing.
 */
package com.fm.lib.service.tasks;

import com.fm.lib.service.WebSocketClientProvider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

public abstract class WsClientHealthProvider extends BaseSwingWorkerProvider {
    private static final String TAG = WsClientHealthProvider.class.getName();
    public static final String WS_CLIENT_HEALTH_PROVIDER_THREAD_NAME = "WsClientHealthProvider";
    private static final long TIME_WAITING_MILLIS = 2_000;

    private WebSocketClientProvider webSocketClientProvider;

    /**
     * Starts false, so isConnectedByLastConnState reports disconnected until the first check. Only
     * the worker thread writes it.
     */
    private volatile Model<Boolean> lastConnStateModel = new Model<>(false);

    public WsClientHealthProvider(WebSocketClientProvider webSocketClientProvider) {
        this.webSocketClientProvider = webSocketClientProvider;
    }

    public void reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        stopThread();
        this.webSocketClientProvider = null;
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return WS_CLIENT_HEALTH_PROVIDER_THREAD_NAME;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        allThreadsThrustStarted.getObject().countDown();

        while (!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);
                if (exit) {
                    continue;
                }

                throwHandledStopThreadExceptionIfNecessary();

                doWork();
                throwHandledStopThreadExceptionIfNecessary();

                sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
            } catch (HandledStopThreadException stopEx) {
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                // After a stop signal the worker waits up to 300000 ms on the monitor, then loops
                // back to the cancel check.
                final long pauseTime = 300000L;
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, pauseTime);
            } catch (Throwable ex) {
                long mainSleepTime = 5000L;
                processErrorAndsleepAfterThrowInMainProcedures(ex, mainSleepTime);
            }

        }

    }

    @Override
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();

        // Null after reset, which makes doWork a no-op.
        if (webSocketClientProvider != null) {
            final String caller = "WsClientHealthProvider: doWork()";
            final boolean newStateConnected = webSocketClientProvider.reconnectIfNecessary(caller);
            final boolean lastConnState = isConnectedByLastConnState();
            // The previous value is read before it is overwritten, so a change can be detected.
            lastConnStateModel.setObject(newStateConnected);

            // log on state change and on every check while disconnected
            if ((lastConnState != newStateConnected) || !lastConnState) {
                // Example: the states false, true, true, false, false are logged on the first,
                // second, fourth and fifth checks, but not the third.
                final String message = String.format("WsClientHealthProvider: connected = %s", newStateConnected);
                getAppLogger().info(TAG, message);
            }

        }

    }

    public Boolean isConnectedByLastConnState() {
        return lastConnStateModel.getObject();
    }

}
