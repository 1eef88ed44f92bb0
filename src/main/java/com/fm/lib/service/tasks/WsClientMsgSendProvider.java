/*
 * Drains a shared message queue on its own worker thread and passes each message to the web socket
 * provider's send call, together with a sleep breaker made once per instance. addEventsToWork
 * appends the non-empty messages of a list and wakes the worker; otherwise swingWorkerProc re-runs
 * doWork every five seconds. doWork polls one message, sends it, sleeps the standard interval, and
 * repeats until a poll finds nothing. reset stops the worker and drops the provider.
 */
package com.fm.lib.service.tasks;

import com.fm.lib.core.WsClientMessage;
import com.fm.lib.service.WebSocketClientProvider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends queued messages through the provider on its own worker thread, one at a time in queue order.
 */
public abstract class WsClientMsgSendProvider extends BaseSwingWorkerProvider {
    private static final String TAG = WsClientMsgSendProvider.class.getName();
    public static final String WS_CLIENT_MSG_SEND_PROVIDER_THREAD_NAME = "WsClientMsgSendProvider";
    private static final long TIME_WAITING_MILLIS = 5_000;

    /**
     * Set by the constructor and cleared by reset; the worker thread reads it without locking.
     */
    private WebSocketClientProvider webSocketClientProvider;

    private volatile Model<List<WsClientMessage>> eventQueueModel = new Model<>(new ArrayList<>());

    /**
     * Built once during field initialisation, before the constructor body runs, and reused for
     * every send.
     */
    private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();

    public WsClientMsgSendProvider(WebSocketClientProvider webSocketClientProvider) {
        this.webSocketClientProvider = webSocketClientProvider;
    }

    public void reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        stopThread();
        this.webSocketClientProvider = null;
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return WS_CLIENT_MSG_SEND_PROVIDER_THREAD_NAME;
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

        WsClientMessage event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();

            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            sleepForStandardInterval();
            // A send that throws leaves doWork, so the remaining queue waits until the loop
            // resumes after its 5000 ms error pause.
            if ((event == null) || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }

        } while (!exit);
    }

    protected void processNextEventWithNullCheck(WsClientMessage event) throws Throwable {
        // If the provider is null or isEmpty rejects the message, the message was still removed by
        // poll, so it is discarded unsent. A message whose send throws is not queued again either.
        if ((webSocketClientProvider != null) && !WsClientMessage.isEmpty(event)) {
            webSocketClientProvider.sendMessageAndGetAnswer(threadSleepBreaker, event, "WsClientMsgSendProvider");
        }

    }


    /**
     * Example: queue [m1, m2, m3] returns m1 and leaves [m2, m3] for the next polls.
     */
    protected WsClientMessage poll() throws Throwable {
        WsClientMessage result = null;

        synchronized (eventQueueModel) {
            final List<WsClientMessage> eventQueue = eventQueueModel.getObject();

            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                int sizeBefore = eventQueue.size();

                // The loop body runs at most once: it takes the head, removes it through the
                // iterator and breaks.
                for (Iterator<WsClientMessage> iterator = eventQueue.iterator(); iterator.hasNext(); ) {
                    WsClientMessage event = iterator.next();
                    result = event;

                    iterator.remove();
                    break;
                }

                final int sizeAfter = eventQueue.size();
                // The head is always removed when the queue is non-empty, so the two sizes differ
                // by exactly one here.
                AnyValueCheckers.throwIfSizesIsEquals(sizeBefore, sizeAfter);
            }

            eventQueueModel.setObject(eventQueue);
        }

        return result;
    }

    public void addEventsToWork(List<WsClientMessage> events) {
        try {

            boolean wakeUpMonitor = false;
            if (!CollectionUtilsFm.isEmpty(events)) {
                // The wake-up is requested for any non-empty list, even if every message in it is
                // filtered out as empty.
                wakeUpMonitor = true;

                for (WsClientMessage event : events) {
                    if (!WsClientMessage.isEmpty(event)) {
                        // The lock is taken once per message, so another caller's messages may
                        // interleave with these, though each caller's own order is kept.
                        synchronized (eventQueueModel) {
                            eventQueueModel.getObject().add(event);
                        }
                    }

                }

            }

            if (wakeUpMonitor) {
                wakeUpSwingWorkerMonitor();
            }

        } catch (Exception ex) {
            // Failures are logged rather than thrown; messages appended before the failure stay
            // queued.
            getAppLogger().logError(TAG, "", ex);
        }

    }

}
