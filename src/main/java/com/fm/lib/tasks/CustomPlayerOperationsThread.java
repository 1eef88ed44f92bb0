/*
 * swingWorkerProc loops with a 250 ms pause. Each pass first drains the action list and then runs
 * the automatic check, so queued actions always go before timed moves within a pass. Every track
 * change goes through switchToTrack or playPrev into changeTrack. changeTrack raises the switching
 * flag, records the switch time and, on success, notifies BackVideoControlProvider. The player and
 * the queues container are looked up through QhModuleInitializer on every use, so before init each
 * operation does nothing. Other threads share the action list, guarded by its Model's monitor, and
 * the two atomics.
 */
package com.fm.lib.tasks;

import com.fm.core.ApiExternalSetPlayerTrackLogger;
import com.fm.core.CustomPlayerAction;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.interfaces.IAllSchedulesUpdaterTask;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.service.tasks.BackVideoControlProvider;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The only thread that switches tracks in the custom player. It runs the queued CustomPlayerActions
 * in order (next, previous, the clicked track, the external API track) and, between them, moves on
 * by itself: to the head of the total main queue when the current track is about to end or there is
 * none, or at once when an over-important track or an interrupting announce waits and the current
 * track may be broken.
 */
public abstract class CustomPlayerOperationsThread extends BaseSwingWorkerProvider {

    private static final String TAG = CustomPlayerOperationsThread.class.getName();

    private static final String TASK_ID = "FMTHREADS.CUSTOM_PLAYER_OPERATIONS_THREAD";

    /**
     * The class name changeTrackForNewQueues checks its caller against.
     */
    public static final String CLASS_CALLER = CustomPlayerOperationsThread.class.getSimpleName();

    /**
     * The pause after each pass, so the end-of-track check runs about four times a second. A track
     * whose remaining time drops below its threshold can be noticed up to 250 ms late.
     */
    private static final long TICK_INTERVAL_MS = 250L;

    /**
     * After a switch the player gets this long before the end-of-track check may switch again.
     */
    private static final long MIN_TIME_AFTER_SWITCH_MS = 2000L;

    /**
     * Pending actions in arrival order. Every access locks this Model, and poll takes from index
     * 0, so the list works first in, first out.
     */
    private final Model<List<CustomPlayerAction>> eventQueueModel = new Model<List<CustomPlayerAction>>(new ArrayList<CustomPlayerAction>());

    /**
     * True only while changeTrackForNewQueues runs; other threads read it through
     * isTrackSwitchingProcess.
     */
    private final AtomicBoolean trackSwitchingProcess = new AtomicBoolean(false);

    /**
     * Wall-clock time of the last changeTrack, whether it succeeded or failed. Its starting value
     * of 0 means the first time-based check passes at once.
     */
    private final AtomicLong lastSwitchTimeMs = new AtomicLong(0L);

    /**
     * Holds the lazily created singleton; reset clears it, so the next getInstance builds a new
     * thread object.
     */
    private static final Model<CustomPlayerOperationsThread> instanceModel = new Model<>(null);

    public static CustomPlayerOperationsThread getInstance() {
        CustomPlayerOperationsThread result = null;
        synchronized (instanceModel) {
            if (instanceModel.getObject() == null) {
                // The class is abstract, so the singleton is an anonymous subclass that takes its
                // logger from Provider.
                instanceModel.setObject(new CustomPlayerOperationsThread() {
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

    public static CustomPlayerOperationsThread reset() throws Throwable {
        // The visual-thread check runs before the lock. The old instance is then stopped and
        // cleared under the same lock getInstance uses, so a concurrent getInstance waits and then
        // builds a new instance.
        ThreadType.checkNoVisualThread();
        synchronized (instanceModel) {
            if (instanceModel.getObject() != null) {
                instanceModel.getObject().stopThread();
            }
            instanceModel.setObject(null);
        }
        // Always returns null, so a caller can write field = reset() to drop its own reference in
        // the same statement.
        return null;
    }

    public static String getTaskId() {
        return TASK_ID;
    }

    protected CustomPlayerOperationsThread() {
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        allThreadsThrustStarted.getObject().countDown();
        while (!exit) {
            try {
                // The loop ends only when needToCancelSwingWorker returns true. The stop checks
                // around doWork let a stop request cut the pass short before or after the work.
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, TICK_INTERVAL_MS);
                }
            } catch (HandledStopThreadException ex1) {
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 300_000L);
            } catch (Throwable ex) {
                processErrorAndsleepAfterThrowInMainProcedures(ex, 1000L);
            }
        }
    }

    /**
     * All queued actions first, in the order they came, then the automatic check.
     */
    protected void doWork() throws Throwable {
        // Draining until poll returns null means actions added while one is being processed are
        // handled in this same pass.
        CustomPlayerAction action = poll();
        while (action != null) {
            processAction(action);
            action = poll();
        }
        playNextIfNeed();
    }

    /**
     * The delay before PLAY_NEXT_WHEN_PLAYER_ON_ERROR moves on; it also holds up every action
     * still queued behind it.
     */
    private static final long ERROR_PAUSE_MS = 1000L;

    /**
     * Any type other than the three named ones falls to the final else and is treated as a request
     * for the next track.
     */
    protected void processAction(CustomPlayerAction action) throws Throwable {
        CustomPlayerActionType type = action.getCustomPlayerActionType();
        if (type == CustomPlayerActionType.PLAY_PREV) {
            playPrev();
        } else if (type == CustomPlayerActionType.PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE) {
            // Takes the head of the one-click queue itself rather than the total queue, so the
            // clicked track plays even when other tracks are ahead of it in the total queue.
            QueuesContainer queuesContainer = getQueuesContainer();
            if (queuesContainer != null) {
                switchToTrack(queuesContainer.getFirstTrackOfOneUserClickQueue());
            }
        } else if (type == CustomPlayerActionType.PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE) {
            QueuesContainer queuesContainer = getQueuesContainer();
            ApiExternalSetPlayerTrackLogger logger = action.getApiExtSetPlayerTrackLogger();
            if (logger != null) {
                // started is set before the switch and finished in the finally block. A waiter
                // therefore sees both flags even when the container is missing or the switch
                // throws, and success stays false in those cases.
                logger.getStartEndSwitchinOperation().setStarted(true);
            }
            boolean success = false;
            try {
                if (queuesContainer != null) {
                    success = switchToTrack(queuesContainer.getFirstTrackOfOverImportantQueue());
                }
            } finally {
                if (logger != null) {
                    // the external set-track handler waits for started and finished
                    logger.setSuccessPlayingStart(success);
                    logger.getStartEndSwitchinOperation().setFinished(true);
                }
            }
        } else {
            // PLAY_NEXT and its variants (on error, not responding, after the jack pause)
            if (type == CustomPlayerActionType.PLAY_NEXT_WHEN_PLAYER_ON_ERROR) {
                // a pause after a failed track, so a queue of failing tracks does not spin
                sleepMonitor(swingWorkerMonitor, ERROR_PAUSE_MS);
            }
            playNext();
        }
    }

    /**
     * Switches to the head of the total main queue. False when the queue is empty or the switch
     * failed.
     */
    public boolean playNext() throws Throwable {
        boolean success = false;
        QueuesContainer queuesContainer = getQueuesContainer();
        if (queuesContainer != null) {
            success = switchToTrack(queuesContainer.getFirstTrackOfTotalMainQueue());
        }
        return success;
    }

    /**
     * Plays the track played before the current one again; the current user or scheduled track
     * goes back to the head of its queue, so it follows. Nothing happens without a previous track.
     */
    public boolean playPrev() throws Throwable {
        boolean success = false;
        ICustomPlayerQh customPlayer = getCustomPlayer();
        // Needs a last-played track and a player that is neither stopped nor blocked; a paused
        // player can still go back.
        if (customPlayer != null && customPlayer.getLastPlayedTrack() != null && isPlayerReadyToSwitch(customPlayer)) {
            // The player gets the result of TotalMainQTrack.clone, not its own last-played object.
            TotalMainQTrack prevTrack = TotalMainQTrack.clone(customPlayer.getLastPlayedTrack());
            TotalMainQTrack currTrack = customPlayer.getCurrentTrack();
            QueuesContainer queuesContainer = getQueuesContainer();
            if (queuesContainer != null && currTrack != null) {
                // This happens before changeTrack and is not undone if the switch then fails.
                queuesContainer.putBackToHeadAsSafe(currTrack);
            }
            // Goes straight to changeTrack, with no isPresentInitedPlayers check and no queue
            // removal.
            success = changeTrack(customPlayer, prevTrack);
        }
        return success;
    }

    /**
     * Takes the track out of its queue and hands it to the player. A track the player cannot take
     * now (stopped, blocked, players not ready) stays in its queue.
     */
    protected boolean switchToTrack(TotalMainQTrack track) throws Throwable {
        boolean success = false;
        ICustomPlayerQh customPlayer = getCustomPlayer();
        QueuesContainer queuesContainer = getQueuesContainer();
        // Every condition is checked before the queue is touched, so a refusal leaves the track
        // where it was. A null track, e.g. the head of an empty queue, simply gives false.
        if (track != null && customPlayer != null && queuesContainer != null
                && isPlayerReadyToSwitch(customPlayer) && customPlayer.isPresentInitedPlayers(track)) {
            // The track is removed before changeTrack, and nothing here undoes the removal if the
            // switch fails.
            queuesContainer.removeFirstByTotalMainQueue(track);
            success = changeTrack(customPlayer, track);
            // Posts UPDATE_PLAYER_QUEUE_MAIN to the updater whether or not changeTrack succeeded.
            if (track.getQueueId() == PrivacyQueueEnum.SCHEDULED_QUEUE || track.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE) {
                IAllSchedulesUpdaterTask allSchedulesUpdaterTask = QhModuleInitializer.getInstance().getAllSchedulesUpdaterTask();
                if (allSchedulesUpdaterTask != null) {
                    allSchedulesUpdaterTask.addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
                }
            }
        }
        return success;
    }

    protected boolean changeTrack(ICustomPlayerQh customPlayer, TotalMainQTrack track) throws Throwable {
        boolean success = false;
        // Raised before the player call, so isTrackSwitchingProcess reads true on other threads
        // for the whole switch.
        trackSwitchingProcess.set(true);
        try {
            success = customPlayer.changeTrackForNewQueues(track, true, CLASS_CALLER);
        } finally {
            // Done in the finally block, so a throwing player still clears the flag and still
            // starts the 2000 ms hold-off.
            lastSwitchTimeMs.set(System.currentTimeMillis());
            trackSwitchingProcess.set(false);
        }
        // Reached only when changeTrackForNewQueues returned normally; a throw skips the notice.
        onTrackChanged(success);
        return success;
    }

    protected void onTrackChanged(boolean success) {
        if (success) {
            // Only a successful switch posts an event to BackVideoControlProvider.
            BackVideoControlProvider.getInstance().addEvent();
        }
    }

    /**
     * The automatic part: nothing happens while the player is stopped, blocked or paused.
     */
    protected void playNextIfNeed() throws Throwable {
        ICustomPlayerQh customPlayer = getCustomPlayer();
        QueuesContainer queuesContainer = getQueuesContainer();
        // A missing player or container, e.g. before init, also ends the pass.
        if (customPlayer == null || queuesContainer == null || !isPlayerReadyToSwitch(customPlayer) || customPlayer.isPause()) {
            return;
        }
        // With an empty total queue there is nothing to move to, so the current track keeps
        // playing.
        TotalMainQTrack nextTrack = queuesContainer.getFirstTrackOfTotalMainQueue();
        if (nextTrack == null) {
            return;
        }
        TotalMainQTrack currTrack = customPlayer.getCurrentTrack();
        if (currTrack == null) {
            // With no current track the head starts at once, ignoring the hold-off.
            switchToTrack(nextTrack);
        } else if (isBreakingTrack(nextTrack) && canBreakCurrentTrack(customPlayer, currTrack)) {
            switchToTrack(nextTrack);
        } else if (System.currentTimeMillis() - lastSwitchTimeMs.get() >= MIN_TIME_AFTER_SWITCH_MS
                && !customPlayer.isAudioAnnounceTrackPlaying()) { // an ad plays to its end (10 ms before it)
            long timeBeforeEndMs = customPlayer.getTimeBeforeTrackEnding();
            // E.g. with a threshold of 1000 ms, 900 ms left switches and 1100 ms left waits for a
            // later pass. A track whose threshold is at least its length switches as soon as the
            // hold-off ends.
            if (timeBeforeEndMs <= getTimeBeforeEndToSwitchMs(customPlayer, currTrack)) {
                switchToTrack(nextTrack);
            }
        }
    }

    /**
     * Only heads from these two queues may cut in before the current track ends; all other heads
     * wait for the end-of-track check.
     */
    protected boolean isBreakingTrack(TotalMainQTrack track) {
        return track.getQueueId() == PrivacyQueueEnum.OVER_IMPORTANT_QUEUE
                || track.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED;
    }

    /**
     * Over-important tracks, orders and announces are not broken; an external API track only when
     * its logger allows it.
     */
    protected boolean canBreakCurrentTrack(ICustomPlayerQh customPlayer, TotalMainQTrack currTrack) throws Throwable {
        // All five conditions must hold. The player check applies to every current track, not only
        // external API tracks, so when it returns false nothing is broken.
        return currTrack.getQueueId() != PrivacyQueueEnum.OVER_IMPORTANT_QUEUE
                && currTrack.getQueueId() != PrivacyQueueEnum.ORDERS_QUEUE
                && currTrack.getQueueId() != PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED
                && currTrack.getQueueId() != PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED
                && customPlayer.isApiExternalTrackPlayingAndCanBeBreaked();
    }

    protected long getTimeBeforeEndToSwitchMs(ICustomPlayerQh customPlayer, TotalMainQTrack currTrack) {
        // Video needs a player track whose content type reports video; any missing link falls back
        // to the audio threshold.
        boolean video = currTrack.getPlayerTrack() != null && currTrack.getPlayerTrack().getContentType() != null
                && currTrack.getPlayerTrack().getContentType().isVideo();
        return video ? customPlayer.getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS()
                : customPlayer.getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS();
    }

    protected boolean isPlayerReadyToSwitch(ICustomPlayerQh customPlayer) {
        // Pause does not count here. playNextIfNeed checks pause on its own, while queued next,
        // previous and click actions still run during a pause.
        return !customPlayer.isStopped() && !customPlayer.isBlocked();
    }

    /**
     * True while the player is being switched to another track.
     */
    public boolean isTrackSwitchingProcess() {
        return trackSwitchingProcess.get();
    }

    /**
     * Returns null for an empty list, which ends the drain loop in doWork.
     */
    protected CustomPlayerAction poll() {
        CustomPlayerAction result = null;
        synchronized (eventQueueModel) {
            List<CustomPlayerAction> eventQueue = eventQueueModel.getObject();
            if (!eventQueue.isEmpty()) {
                result = eventQueue.remove(0);
            }
        }
        return result;
    }

    /**
     * Queues the action and wakes the thread; null is ignored.
     */
    public void addEvent(CustomPlayerAction customPlayerAction) {
        // An Exception while queuing or waking the thread is logged and not passed to the caller.
        try {
            if (customPlayerAction != null) {
                synchronized (eventQueueModel) {
                    eventQueueModel.getObject().add(customPlayerAction);
                }
                wakeUpSwingWorkerMonitor();
            }
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected ICustomPlayerQh getCustomPlayer() {
        return QhModuleInitializer.getInstance().getCustomPlayer();
    }

    protected QueuesContainer getQueuesContainer() {
        return QhModuleInitializer.getInstance().getIQueuesContainer();
    }
}
