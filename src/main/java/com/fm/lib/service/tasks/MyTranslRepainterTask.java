/*
 * Runs a background worker that collects UI repaint requests in a shared list and drains them on
 * its own loop, asking the main view presenter to refresh the matching area. Callers on non-visual
 * threads push events through addEvent, which appends under the list's lock and calls
 * wakeUpSwingWorkerMonitor. Between passes the worker sleeps on its monitor for up to 120 seconds.
 * Each poll takes the head event's type, strips every event of that type plus any nulls, and
 * dispatches only the last one, so a burst of identical requests becomes one repaint. One instance
 * is kept in a static model, created lazily by getInstance and cleared by reset.
 */
package com.fm.lib.service.tasks;

import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.core.interfaces.IMainViewPresenter;
import com.fm.lib.app.Provider;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesContainerBackVideo;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MyTranslRepainterTask extends BaseSwingWorkerProvider {

    private static final String TAG = MyTranslRepainterTask.class.getName();
    private final static String TASK_ID = "FM.ACTION_MY_TRANSL_REPAINTER_TASK";

    /**
     * Longest monitor sleep between two doWork passes in swingWorkerProc.
     */
    private final static long DO_WORK_INTERVAL_MS = 120_000L;
    /**
     * Upper bound passed to waitForEventWaiter when an addEvent caller asks to wait.
     */
    private final static long MAX_WAITING_TIME_AFTER_ADD_EVENT_MS = 1000L;
    /**
     * Every read and write of the list happens inside a block synchronized on this model object.
     * This field is assigned only here, so all threads lock the same monitor.
     */
    private volatile Model<List<MyTranslRepainterEvent>> eventQueueModel = new Model<>(new ArrayList<>()) ;
    private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();
    private final static long ADD_TO_SPAM_LOG_INTERVAL_MS = 25_000L;
    /**
     * Starts at 0, so the first addRecToSpamLog call always writes a record.
     */
    private final AtomicLong lastRecToLogTimeMs = new AtomicLong(0L);
    /**
     * Set by addEvent and cleared by doWork after each processed event. addEvent hands it to
     * waitForEventWaiter.
     */
    private final AtomicBoolean eventWaiter = new AtomicBoolean(false);

    /**
     * Holds the shared instance and also serves as the lock for getInstance and reset.
     */
    private static volatile Model<MyTranslRepainterTask> totalMainQueueUpdaterTaskModel = new Model<>(null);

    /**
     * Returns the same instance on every call until reset clears the holder; the next call then
     * builds a new one.
     */
    public static MyTranslRepainterTask getInstance() {
        MyTranslRepainterTask result = null;
        synchronized (totalMainQueueUpdaterTaskModel) {
            if (totalMainQueueUpdaterTaskModel.getObject() == null) {
                // An anonymous subclass is used because the class is abstract; being nested, it
                // can reach the private constructor. Its logger comes from QhModuleInitializer.
                totalMainQueueUpdaterTaskModel.setObject(new MyTranslRepainterTask(){
                    @Override
                    public IAppLogger getAppLogger() {
                        return QhModuleInitializer.getInstance().getAppLogger();
                    }
                });
            }
            result = totalMainQueueUpdaterTaskModel.getObject();
        }
        return result;
    }

    /**
     * Stops the current worker's thread, if there is one, and empties the holder. It always
     * returns null, because result is read after setObject(null).
     */
    public static MyTranslRepainterTask reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        MyTranslRepainterTask result = null;
        synchronized (totalMainQueueUpdaterTaskModel) {
            if (totalMainQueueUpdaterTaskModel.getObject() != null) {
                totalMainQueueUpdaterTaskModel.getObject().stopThread();
            }
            totalMainQueueUpdaterTaskModel.setObject(null);
            result = totalMainQueueUpdaterTaskModel.getObject();
        }
        return result;
    }

    private MyTranslRepainterTask() {
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        // Counts down allThreadsThrustStarted once, before the first iteration, to signal that
        // this loop has started.
        allThreadsThrustStarted.getObject().countDown();
        while (!exit) {
            try {
                // Cancellation is checked at the top of every iteration; it is the only way out of
                // the loop.
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, DO_WORK_INTERVAL_MS);
                }
            } catch (HandledStopThreadException stopEx) {
                // A stop request does not end the loop. It releases waiterUntilInterrupted, logs,
                // and parks for up to 300 seconds, then cancellation is checked again.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300_000L);
            } catch (Throwable ex) {
                // Any other failure is handed to the base class, followed by a 5 second pause
                // before the next iteration.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000L);
            }
        }
    }


    /**
     * Repeats poll and dispatch until poll returns null or the worker is cancelled. Example with
     * queued types [A,B,A,C]: the first pass handles the second A and leaves [B,C], then B, then
     * C, and a final null pass ends the loop.
     */
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        boolean exit = false;
        MyTranslRepainterEvent event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();

            // Cleared after every pass, including the final null pass, so callers waiting in
            // addEvent are released once the queue is drained.
            eventWaiter.set(false);

            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }


    /**
     * Returns null when the list is empty; otherwise it shrinks the list by at least the head
     * element.
     */
    protected MyTranslRepainterEvent poll() throws Throwable {
        ThreadType.checkNoVisualThread();
        MyTranslRepainterEvent result = null;
        synchronized (eventQueueModel) {
            List<MyTranslRepainterEvent> eventQueue = eventQueueModel.getObject();
            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                int sizeBefore = eventQueue.size();
                MyTranslRepainterEvent firstEvent = eventQueue.get(0);
                result = clearQueueFromEventsAndGetLast(firstEvent, eventQueue);
                int sizeAfter = eventQueue.size();
                // Clearing always removes the head, so equal sizes mean the list was not changed
                // and an exception is raised.
                AnyValueCheckers.throwIfSizesIsEquals(sizeBefore, sizeAfter);
            }
            eventQueueModel.setObject(eventQueue);
        }
        return result;
    }

    // Removes nulls and all events of the first event's type, returning the last such event
    protected MyTranslRepainterEvent clearQueueFromEventsAndGetLast(MyTranslRepainterEvent firstEvent, List<MyTranslRepainterEvent> events) throws Throwable {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(firstEvent);
        AnyValueCheckers.throwIfCollectionIsEmpty(events);
        // Starts as firstEvent, so the head itself is returned when no later event shares its
        // type.
        MyTranslRepainterEvent result = firstEvent;
        Iterator<MyTranslRepainterEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            MyTranslRepainterEvent nextEvent = iterator.next();
            if (nextEvent == null) {
                iterator.remove();
                continue;
            } else {
                // Matches on event type only, not on source. With types [P,T,P] and P first, both
                // P entries are removed, the later P is returned, and [T] remains.
                if (ObjectUtils.nullSafeEquals(nextEvent.getEventType(), firstEvent.getEventType())) {
                    result = nextEvent;
                    iterator.remove();
                }
            }
        }
        return result;
    }


    /**
     * Writes a rate-limited spam-log record on every call, even for null. A type not listed below
     * is dropped without any action, since poll has already removed it from the queue.
     */
    protected void processNextEventWithNullCheck(final MyTranslRepainterEvent event) throws Throwable {

        addRecToSpamLog();

        if (event != null) {
            if (event.getEventType() == MyTranslRepainterEventType.REPAINT_TOTAL_MAIN_QUEUE) {
                repaintTotalMainQueueOnly(event);
            }
            else if (event.getEventType() == MyTranslRepainterEventType.REPAINT_PLAYLISTS) {
                repaintPlaylistsOnly(event);
            }
            else if (event.getEventType() == MyTranslRepainterEventType.REPAINT_ANNOUNCES) {
                repaintAnnouncesOnly(event);
            }
            else if (event.getEventType() == MyTranslRepainterEventType.REPAINT_HISTORY_TRACKS) {
                repaintHistoryTracksOnly(event);
            }
        }

    }

    /**
     * The check accepts a null event or one of this type; any other type throws.
     */
    protected void repaintTotalMainQueueOnly(final MyTranslRepainterEvent event) throws Throwable {
        ThreadType.checkNoVisualThread();
        MyTranslRepainterEventType eventType = null;
        MyTranslRepainterEventSource eventSource = null;
        if (event != null) {
            eventType = event.getEventType();
            eventSource = event.getEventSource();
        }
        AnyValueCheckers.throwIfFalse(event == null || eventType == MyTranslRepainterEventType.REPAINT_TOTAL_MAIN_QUEUE);
        updateTotalMainQueueInForms();
        if (getQueuesContainerBackVideo() != null) {

        }
    }

    protected void repaintPlaylistsOnly(final MyTranslRepainterEvent event) throws Throwable {
         ThreadType.checkNoVisualThread();
        MyTranslRepainterEventType eventType = null;
        MyTranslRepainterEventSource eventSource = null;
        if (event != null) {
            eventType = event.getEventType();
            eventSource = event.getEventSource();
        }
        AnyValueCheckers.throwIfFalse(event == null || eventType == MyTranslRepainterEventType.REPAINT_PLAYLISTS);
        // When no presenter is available the request is dropped. The event has already left the
        // queue, so it is not retried.
        IMainViewPresenter iMainViewPresenter = Provider.getAppWrapper().getIMainViewPresenter();
        if (iMainViewPresenter != null) {
            iMainViewPresenter.updatePlaylistsInBackThread();
        }
    }

    /**
     * Same pattern as repaintPlaylistsOnly, but for the announces area.
     */
    protected void repaintAnnouncesOnly(final MyTranslRepainterEvent event) throws Throwable {
        ThreadType.checkNoVisualThread();
        MyTranslRepainterEventType eventType = null;
        MyTranslRepainterEventSource eventSource = null;
        if (event != null) {
            eventType = event.getEventType();
            eventSource = event.getEventSource();
        }
        AnyValueCheckers.throwIfFalse(event == null || eventType == MyTranslRepainterEventType.REPAINT_ANNOUNCES);
        IMainViewPresenter iMainViewPresenter = Provider.getAppWrapper().getIMainViewPresenter();
        if (iMainViewPresenter != null) {
            iMainViewPresenter.updateAnnouncesInBackThread();
        }
    }

    /**
     * Same pattern again, refreshing the track history through the presenter.
     */
    protected void repaintHistoryTracksOnly(final MyTranslRepainterEvent event) throws Throwable {
        ThreadType.checkNoVisualThread();
        MyTranslRepainterEventType eventType = null;
        MyTranslRepainterEventSource eventSource = null;
        if (event != null) {
            eventType = event.getEventType();
            eventSource = event.getEventSource();
        }
        AnyValueCheckers.throwIfFalse(event == null || eventType == MyTranslRepainterEventType.REPAINT_HISTORY_TRACKS);
        IMainViewPresenter iMainViewPresenter = Provider.getAppWrapper().getIMainViewPresenter();
        if (iMainViewPresenter != null) {
            iMainViewPresenter.updateTracksHistoryInBackThread();
        }
    }


    /**
     * Must run off the visual thread; it delegates to the presenter's background-thread update and
     * does nothing when no presenter exists.
     */
    protected void updateTotalMainQueueInForms() throws Throwable {
        ThreadType.checkNoVisualThread();
        IMainViewPresenter iMainViewPresenter = Provider.getAppWrapper().getIMainViewPresenter();
        if (iMainViewPresenter != null) {
            iMainViewPresenter.updateTotalMainQueueInFormsInBackThread();
        }
    }

    protected QueuesContainer getQueuesContainer() {
        return QhModuleInitializer.getInstance().getIQueuesContainer();
    }

    protected QueuesContainerBackVideo getQueuesContainerBackVideo() {
        return QhModuleInitializer.getInstance().getIQueuesContainerBackVideo().getQueuesContainerBackVideo();
    }


    /**
     * Writes at most one record per 25,000 ms. Example: last record at 10,000 and a call at 30,000
     * gives a gap of 20,000, so nothing is logged; a call at 35,000 logs and stores 35,000.
     */
    protected void addRecToSpamLog() {
        long currTimeMs = System.currentTimeMillis();
        long diffMs = currTimeMs - lastRecToLogTimeMs.get();
        if(diffMs >= ADD_TO_SPAM_LOG_INTERVAL_MS) {
            lastRecToLogTimeMs.set(currTimeMs);
            getAppLogger().infoForSpamLog(TAG,DevEnum.SPAM_MESSAGE.getName(),null);
        }
    }

    /**
     * Null events are ignored. Any failure, including being called on the visual thread, is logged
     * here instead of being thrown to the caller.
     */
    public void addEvent(MyTranslRepainterEvent event, boolean needToWait) {
        try {
            ThreadType.checkNoVisualThread();
            if (event != null) {
                // Set before the event is queued, so the worker's later clear cannot happen first
                // and leave the flag stuck true.
                eventWaiter.set(true);
                synchronized (eventQueueModel) {
                    eventQueueModel.getObject().add(event);
                }
                wakeUpSwingWorkerMonitor();
                // With needToWait, this blocks the caller for up to 1000 ms while the worker
                // processes the queue.
                waitForEventWaiter(needToWait, eventWaiter, MAX_WAITING_TIME_AFTER_ADD_EVENT_MS);
            }
        }
        catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Returns the same identifier that getCurrThreadNameBeginPart uses as the thread name prefix.
     */
    public static String getTaskId() {
        return TASK_ID;
    }
}
