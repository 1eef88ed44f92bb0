/*
 * Runs queued UI-update runnables on a dedicated worker thread and coalesces events of the same
 * type, so only the latest of each type runs. addEvent appends a non-null event and wakes the
 * worker. swingWorkerProc records its thread id, then repeatedly calls doWork and waits on the
 * monitor for up to two seconds. Each poll removes every queued event that shares the type of the
 * oldest one and returns the last of them; its runnable then runs on this thread. Callers and the
 * worker share the queue, which is guarded by synchronizing on its Model.
 */
package com.fm.lib.service.tasks;

import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class VisualUpdaterThread  extends BaseSwingWorkerProvider {
    private static final String TAG = VisualUpdaterThread.class.getName();
    private static final String MY_THREAD_NAME = "VisualUpdaterThread";
    private static final long TIME_WAITING_MILLIS = 2_000;

    /**
     * Stays -1 until swingWorkerProc starts; after that it holds the worker thread's id for
     * getMyThreadId.
     */
    private volatile long myThreadId = -1L;

    private volatile Model<List<VisualUpdaterEvent>> eventQueueModel = new Model<>(new ArrayList<>());

    public void reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        stopThread();
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return MY_THREAD_NAME;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;

        // Recorded before the start latch is counted down, so the id is already set by the time
        // the start is signalled.
        myThreadId = Thread.currentThread().getId();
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

        VisualUpdaterEvent event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();

            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            // There is no sleep between polls, so queued events run back to back; the loop ends at
            // the first empty poll.
            if ((event == null) || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }

        } while (!exit);
    }

    protected void processNextEventWithNullCheck(VisualUpdaterEvent event) {
        // An event without a runnable is dropped, because poll has already removed it.
        if ((event != null) && (event.getRunnableAsSafe() != null)) {
            event.getRunnableAsSafe().run();
        }

    }

    public void addEvent(VisualUpdaterEvent event) {
        try {
            // Null events are never queued through this method.
            if (event != null) {
                synchronized (eventQueueModel) {
                    eventQueueModel.getObject().add(event);
                }

                wakeUpSwingWorkerMonitor();
            }

        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }

    }

    protected VisualUpdaterEvent poll() throws Throwable {
        VisualUpdaterEvent event = null;

        synchronized (eventQueueModel) {
            final List<VisualUpdaterEvent> events = eventQueueModel.getObject();

            if (!CollectionUtilsFm.isEmpty(events)) {
                final int sizeBefore = events.size();

                final VisualUpdaterEvent firstEvent = events.get(0);

                // Example: with types A and B, the queue [A1, B1, A2] yields A2 and leaves [B1].
                // The next poll in the same doWork pass then yields B1.
                event = clearQueueFromEventsAndGetLast(firstEvent, events);

                final int sizeAfter = events.size();
                // The head always matches its own type, so at least one entry is removed whenever
                // the head is non-null.
                AnyValueCheckers.throwIfSizesIsEquals(sizeBefore, sizeAfter);

                eventQueueModel.setObject(events);
            }

        }

        return event;
    }

    // removes all events of the first event's type (and nulls) and returns the latest of them
    protected VisualUpdaterEvent clearQueueFromEventsAndGetLast(
            VisualUpdaterEvent firstEvent,
            List<VisualUpdaterEvent> events
    ) throws Throwable {
        ThreadType.checkNoVisualThread();

        // A null head, or a head with a null type, throws NullPointerException. The exception
        // propagates out of poll and doWork to swingWorkerProc's general handler.
        Objects.requireNonNull(firstEvent);
        Objects.requireNonNull(firstEvent.getEventType());
        AnyValueCheckers.throwIfCollectionIsEmpty(events);

        VisualUpdaterEvent result = null;

        final Iterator<VisualUpdaterEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            final VisualUpdaterEvent nextEvent = iterator.next();
            if (nextEvent == null) {
                iterator.remove();
            } else if (nextEvent.getEventType() == firstEvent.getEventType()) {
                // Overwritten on every match, so the last matching entry in queue order wins.
                result = nextEvent;
                iterator.remove();
            }
        }

        return result;
    }

    protected Model<List<VisualUpdaterEvent>> getEventQueueModel() {
        return eventQueueModel;
    }

    /**
     * Builds a new list under the lock, so later queue changes do not alter it. A null type yields
     * an empty list.
     */
    public List<VisualUpdaterEvent> getEventsByType(VisualUpdaterEventType eventType) {
        List<VisualUpdaterEvent> result = new ArrayList<>();

        if (eventType != null) {
            synchronized (eventQueueModel) {
                final List<VisualUpdaterEvent> events = eventQueueModel.getObject();

                if (!CollectionUtilsFm.isEmpty(events)) {
                    for (VisualUpdaterEvent event: events) {
                        if ((event != null) && (event.getEventType() == eventType)) {
                            result.add(event);
                        }

                    }

                }

            }

        }

        return result;
    }

    public long getMyThreadId() {
        return myThreadId;
    }

}
