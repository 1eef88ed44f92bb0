/*
 * Runs a background loop that, about once a second or as soon as addEvent wakes it, inserts
 * announcements whose due time has passed into the queues container and then rebuilds both the
 * total main queue and the back-video total main queue. getInstance lazily creates one shared
 * instance under the lock of instanceModel. reset stops that instance's thread and empties the
 * slot, so the next getInstance builds a fresh one. addEvent appends to eventQueueModel and wakes
 * the worker; doWork drains that list through poll and passes whether anything arrived to rebuild.
 * rebuild keeps the ident of the queue head in lastFirstTrackIdent between passes to tell whether
 * the head changed.
 */
package com.fm.lib.tasks;

import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.core.interfaces.IMyTranslRepainterTask;
import com.fm.lib.app.Provider;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesContainerBackVideo;
import com.fm.lib.core.interfaces.IQueuesContainerBackVideoQh;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Every second, and at once on addEvent, puts the ads whose time has come into the announce queues
 * and rebuilds the total main queues. The queue panes are asked to repaint when an event asked for
 * it or when the head of the total main queue changed.
 */
public abstract class TotalMainQueueRebuilderTask extends BaseSwingWorkerProvider {

    private static final String TAG = TotalMainQueueRebuilderTask.class.getName();

    private static final String TASK_ID = "FMTHREADS.TOTAL_MAIN_QUEUE_REBUILDER_TASK";

    private static final long DO_WORK_INTERVAL_MS = 1000L;

    /**
     * Pending events, guarded by this model's own monitor; the values only signal that something
     * arrived.
     */
    private final Model<List<Integer>> eventQueueModel = new Model<List<Integer>>(new ArrayList<Integer>());

    /**
     * Head ident seen on the previous pass; it starts null, so the first pass that finds a head
     * counts as a change.
     */
    private volatile String lastFirstTrackIdent = null;

    /**
     * Holds the shared instance and doubles as the lock for getInstance and reset.
     */
    private static final Model<TotalMainQueueRebuilderTask> instanceModel = new Model<>(null);

    public static TotalMainQueueRebuilderTask getInstance() {
        TotalMainQueueRebuilderTask result = null;
        synchronized (instanceModel) {
            if (instanceModel.getObject() == null) {
                // The class is abstract, so an anonymous subclass supplies the logger from
                // Provider.
                instanceModel.setObject(new TotalMainQueueRebuilderTask() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = instanceModel.getObject();
        }
        return result;
    }

    public static TotalMainQueueRebuilderTask reset() throws Throwable {
        // Throws IllegalStateException on the visual thread, before any thread is stopped.
        ThreadType.checkNoVisualThread();
        synchronized (instanceModel) {
            if (instanceModel.getObject() != null) {
                instanceModel.getObject().stopThread();
            }
            instanceModel.setObject(null);
        }
        // Always returns null.
        return null;
    }

    public static String getTaskId() {
        return TASK_ID;
    }

    protected TotalMainQueueRebuilderTask() {
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        // Counts the start latch down once, before the first pass.
        allThreadsThrustStarted.getObject().countDown();
        while (!exit) {
            try {
                // Cancellation is checked at the top of every round; once it is requested the loop
                // ends.
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    // Waits up to 1000 ms on the monitor that addEvent wakes, so a new event cuts
                    // the wait short.
                    sleepMonitor(swingWorkerMonitor, DO_WORK_INTERVAL_MS);
                }
            } catch (HandledStopThreadException ex1) {
                // A stop request does not leave the loop: it counts the latch down, logs, and
                // waits up to 300000 ms before the next round checks for cancellation.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300_000L);
            } catch (Throwable ex) {
                // Any other failure is handled and the loop pauses 5000 ms, then tries again.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000L);
            }
        }
    }

    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        // Any number of addEvent calls since the previous pass give one pass with a forced
        // repaint; for example, three calls still give a single repaint.
        boolean eventCame = poll() != null;
        rebuild(eventCame);
    }

    /**
     * One pass: due ads in, both total queues rebuilt, repaint if asked or if the head changed.
     */
    protected void rebuild(boolean repaintAnyway) throws Throwable {
        // With no container, the insert, rebuild and head tracking are skipped and
        // lastFirstTrackIdent stays unchanged; the back-video queue is still rebuilt.
        QueuesContainer queuesContainer = getQueuesContainer();
        if (queuesContainer != null) {
            // Due announcements go in first, so the rebuild that follows already includes them.
            queuesContainer.insertDueAnnouncesAsSafe(System.currentTimeMillis());
            queuesContainer.reBuildTotalMainQueue();

            TotalMainQTrack first = queuesContainer.getFirstTrackOfTotalMainQueue();
            // Any missing link in the chain gives a null ident instead of an exception.
            String firstIdent = (first != null && first.getPlayerTrack() != null && first.getPlayerTrack().track != null)
                    ? first.getPlayerTrack().track.ident : null;
            // For example, "A" then "A" is no change, "A" then null is a change, null then null is
            // no change, and null then "B" is a change.
            boolean headChanged = firstIdent == null ? lastFirstTrackIdent != null : !firstIdent.equals(lastFirstTrackIdent);
            // Stored on every pass, so the next pass compares against this head.
            lastFirstTrackIdent = firstIdent;
            if (repaintAnyway || headChanged) {
                requestRepaint();
            }
        }
        QueuesContainerBackVideo queuesContainerBackVideo = getQueuesContainerBackVideo();
        if (queuesContainerBackVideo != null) {
            queuesContainerBackVideo.reBuildTotalMainQueueBackVideo();
        }
    }

    protected void requestRepaint() {
        // When no repainter is registered, the request is dropped without a log.
        IMyTranslRepainterTask repainter = QhModuleInitializer.getInstance().getiMyTranslRepainterTask();
        if (repainter != null) {
            repainter.addEvent(new MyTranslRepainterEvent(MyTranslRepainterEventType.REPAINT_TOTAL_MAIN_QUEUE,
                    MyTranslRepainterEventSource.TotalMainQueueRebuilderTask_doWork), false);
        }
    }

    /**
     * Only the presence of an event matters: the first is returned and the rest dropped.
     */
    protected Integer poll() {
        Integer result = null;
        synchronized (eventQueueModel) {
            List<Integer> eventQueue = eventQueueModel.getObject();
            // A null list counts as empty.
            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                result = eventQueue.get(0);
                // The remaining events are dropped, because only the presence of an event matters
                // to doWork.
                eventQueue.clear();
            }
        }
        return result;
    }

    /**
     * Asks for a rebuild and a repaint of the total main queue as soon as possible.
     */
    public void addEvent(int event) {
        // Failures are logged, never thrown to the caller.
        try {
            synchronized (eventQueueModel) {
                eventQueueModel.getObject().add(event);
            }
            // The wake-up comes after the add, so the woken worker already finds the event in the
            // list.
            wakeUpSwingWorkerMonitor();
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected QueuesContainer getQueuesContainer() {
        // Looked up on every pass rather than cached.
        return QhModuleInitializer.getInstance().getIQueuesContainer();
    }

    protected QueuesContainerBackVideo getQueuesContainerBackVideo() {
        IQueuesContainerBackVideoQh adapter = QhModuleInitializer.getInstance().getIQueuesContainerBackVideo();
        // A null adapter gives null, and rebuild then skips the back-video queue.
        return adapter != null ? adapter.getQueuesContainerBackVideo() : null;
    }
}
