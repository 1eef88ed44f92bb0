/*
 * Runs a worker that pulls received server commands from the web socket provider and passes them
 * to AudioOrderCommandExecutor. It does this every ten seconds, or sooner when its monitor is
 * woken. doWork keeps requesting batches until CollectionUtilsFm.isEmpty reports a batch empty, so
 * commands that arrive while a batch is being processed are handled in the same pass. reset stops
 * the worker and drops the provider.
 */
package com.fm.lib.service.tasks;

import com.fm.core.ServerCommand;
import com.fm.lib.command_executors.AudioOrderCommandExecutor;
import com.fm.lib.service.WebSocketClientProvider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.List;

public abstract class WsClientProcessCmdProvider extends BaseSwingWorkerProvider {
    private static final String TAG = WsClientProcessCmdProvider.class.getName();
    public static final String WS_CLIENT_PROCESS_CMD_PROVIDER_THREAD_NAME = "WsClientProcessCmdProvider";
    private static final long TIME_WAITING_MILLIS = 10_000;

    /**
     * Cleared by reset; a null provider makes doWork return after its first check.
     */
    private WebSocketClientProvider webSocketClientProvider;

    public WsClientProcessCmdProvider(WebSocketClientProvider webSocketClientProvider) {
        this.webSocketClientProvider = webSocketClientProvider;
    }

    public void reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        stopThread();
        this.webSocketClientProvider = null;
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return WS_CLIENT_PROCESS_CMD_PROVIDER_THREAD_NAME;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        // Counted down once each time this procedure starts, before the first pass.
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
                final long pauseTime = 300000L;
                // After a stop signal the worker waits up to 300000 ms on the monitor, then loops
                // back to the cancel check.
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

        boolean exit = false;

        // processes received commands until none are left
        while (!exit) {

            if (webSocketClientProvider != null) {
                List<ServerCommand> serverCommands = webSocketClientProvider.pollAllReceivedCmd();

                if (!CollectionUtilsFm.isEmpty(serverCommands)) {
                    // If processing throws, the exception leaves doWork, and swingWorkerProc
                    // resumes after its 5000 ms error pause.
                    AudioOrderCommandExecutor.processAudioOrderCommands(serverCommands);
                } else {
                    exit = true;
                }

            } else {
                exit = true;
            }

        }

    }

}
