/*
 * A worker-thread base class that serializes player work. Callers add events to a locked list, and
 * each round of the loop in swingWorkerProc drains the whole list and runs the events in insertion
 * order. A round that finds the list empty runs the subclass tick instead. Each queued entry
 * carries a flag that stays true until its event has run, and the base class's waiting helper uses
 * that flag to block callers that asked to wait. Subclasses supply the pause length and the tick.
 */
package com.fm.providers.tasks;

import com.fm.core.PlayerTickEvent;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The player's tick thread. It runs the queued player events (play, pause, seek) in the order they
 * came; in a round without events it runs execActionWhenEventsIsEmpty, the tick that moves the
 * player position on. Between rounds it waits determineTimeWaitingMs, or less when an event is
 * added.
 */
public abstract class PlayerTickThread extends BaseSwingWorkerProvider {

    private static final String TAG = PlayerTickThread.class.getName();

    private static final String TASK_ID_PREFIX = "FMTHREADS.PLAYER_TICK_THREAD.";

    /**
     * An addEvent that waits gives up after this long.
     */
    private static final long MAX_EVENT_WAITING_MS = 10_000L;

    private final String name;

    /**
     * Guarded by its own monitor; only addEvent and pollAll touch the list.
     */
    private final Model<List<QueuedEvent>> eventQueueModel = new Model<List<QueuedEvent>>(new ArrayList<QueuedEvent>());

    public PlayerTickThread(String name) {
        this.name = name;
    }

    /**
     * The pause between two rounds, in ms.
     */
    protected abstract long determineTimeWaitingMs();

    /**
     * The tick: runs in every round in which no event was waiting.
     */
    public abstract void execActionWhenEventsIsEmpty();

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID_PREFIX + name;
    }

    /**
     * The id of the running worker thread, -1 before it started.
     */
    public long getThreadId() {
        // Read once into a local, so the null check and getId see the same reference.
        Thread worker = swingWorker;
        return worker == null ? -1L : worker.getId();
    }

    /**
     * Queues the event and wakes the thread. With needToWait the caller waits until the event has
     * run (at most 10 s); called on the tick thread itself, the event runs at once instead.
     */
    public void addEvent(PlayerTickEvent event, boolean needToWait) {
        if (event == null) {
            return;
        }
        // Queuing from the tick thread and then waiting would block that thread on an event only
        // it can run, so the event runs inline instead.
        if (needToWait && Thread.currentThread() == swingWorker) {
            runEvent(event);
            return;
        }
        QueuedEvent queued = new QueuedEvent(event);
        synchronized (eventQueueModel) {
            eventQueueModel.getObject().add(queued);
        }
        // Waking the monitor ends the current pause early, so the event runs without waiting out
        // determineTimeWaitingMs.
        wakeUpSwingWorkerMonitor();
        waitForEventWaiter(needToWait, queued.waiter, MAX_EVENT_WAITING_MS);
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        // Counted down before the first round, so anything waiting on allThreadsThrustStarted
        // learns that this thread has entered its loop.
        allThreadsThrustStarted.getObject().countDown();
        while (!exit) {
            try {
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    // The stop checks before doWork and before the pause let a stop request end
                    // the round at either point.
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, determineTimeWaitingMs());
                }
            } catch (HandledStopThreadException ex1) {
                // After a handled stop the loop does not exit: it signals waiterUntilInterrupted,
                // then waits on the monitor for up to 300 000 ms before the next round.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, getCurrThreadNameBeginPart() + ": HandledStopThreadException");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300_000L);
            } catch (Throwable ex) {
                // Any other failure goes to the base class handler with a 1000 ms pause, and the
                // loop goes on.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 1000L);
            }
        }
    }

    /**
     * Runs every waiting event; the tick only when there was none.
     */
    @Override
    protected void doWork() throws Throwable {
        // The list is swapped out under the lock, so events added while these run wait for the
        // next round, and addEvent never blocks on a running event.
        List<QueuedEvent> events = pollAll();
        if (events.isEmpty()) {
            // Example: a round with two waiting events runs both and skips the tick; the tick runs
            // again only in a later round that finds nothing queued.
            execActionWhenEventsIsEmpty();
        } else {
            for (QueuedEvent queued : events) {
                try {
                    runEvent(queued.event);
                } finally {
                    // Cleared in finally, so a caller waiting on this event is released even if
                    // running it fails.
                    queued.waiter.set(false);
                }
            }
        }
    }

    protected void runEvent(PlayerTickEvent event) {
        try {
            // Failures are logged with the event type and swallowed, so one bad event stops
            // neither the rest of the round nor the loop.
            event.getRunnable().run();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "runEvent: " + event.getType(), ex);
        }
    }

    private List<QueuedEvent> pollAll() {
        List<QueuedEvent> result;
        synchronized (eventQueueModel) {
            // Copying and clearing under one lock makes the drain atomic with respect to addEvent.
            result = new ArrayList<>(eventQueueModel.getObject());
            eventQueueModel.getObject().clear();
        }
        return result;
    }

    private static final class QueuedEvent {
        private final PlayerTickEvent event;
        /**
         * True until the event has run.
         */
        private final AtomicBoolean waiter = new AtomicBoolean(true);

        private QueuedEvent(PlayerTickEvent event) {
            this.event = event;
        }
    }
}
