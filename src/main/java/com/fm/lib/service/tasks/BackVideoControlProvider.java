/*
 * Runs a background worker loop that decides whether the background video player should play the
 * first track of the back-video queue, play nothing, or stay as it is, based on the state the
 * custom player reports. addEvent adds a marker to a shared list under its lock and wakes the
 * worker monitor. poll takes and clears that list, so several events collapse into one pass. Each
 * pass may re-create a frozen player and clears two alerts, then goes through
 * processNextEventWithNullCheck and actionWhenCameNextTrack, which asks a
 * CanChangeTrackBackVideoProvider before taking the track off the queue and playing it. One shared
 * instance lives in a static holder; getInstance creates it lazily, and reset stops it and empties
 * the holder.
 */
package com.fm.lib.service.tasks;

import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.EnablePlayBackVideoEnum;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.VppPlayerNothingSource;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.CanChangeTrackBackVideoProvider;
import com.fm.lib.core.CanChangeTrackResult;
import com.fm.lib.core.QueuesContainerBackVideo;
import com.fm.lib.core.TotalMainQueueBackVideo;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.player.VideoPlayerPresenter;
import com.fm.lib.service.BackgroundTaskManager;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.libcore4all.core.CyclicLongSequence;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Background worker that switches tracks in the back video player
 * whenever an event is added via {@link #addEvent()}.
 */
public abstract class BackVideoControlProvider extends BaseSwingWorkerProvider {

    private final static String TAG = BackVideoControlProvider.class.getName();

    public final static String TASK_ID = "FMTHREADS.BACK_VIDEO_CONTROL_PROVIDER";

    /**
     * Pending events: addEvent always adds 0 and poll only checks whether the list is non-empty,
     * so the values never matter, only their presence; every access is synchronized on this model.
     */
    protected volatile Model<List<Integer>> eventQueueModel = new Model<List<Integer>>(new ArrayList<Integer>());

    protected volatile Model<Boolean> trackSwitchingProcessModel = new Model<>(false);

    /**
     * Incremented only after playNext reports success; its current value is passed to
     * clearOneRecoverQueueBackVideoIfNeed and written to the switch log.
     */
    protected volatile CyclicLongSequence successSwitchedTracksCount = new CyclicLongSequence();

    /**
     * Holds the shared instance and doubles as the lock that getInstance and reset synchronize on.
     */
    protected static final Model<BackVideoControlProvider> backVideoControlProviderModel = new Model<>(null);

    /**
     * Upper bound in milliseconds for the pause between worker passes; addEvent calls
     * wakeUpSwingWorkerMonitor, so new work need not wait the full second.
     */
    private static final long TIME_WAITING_MILLIS = 1000;

    public static void register() {
        // getInstance creates the shared instance here if none exists yet.
        BackgroundTaskManager.registerTaskInstance(BackVideoControlProvider.TASK_ID, BackVideoControlProvider.getInstance());
    }

    public static BackVideoControlProvider getInstance() {
        BackVideoControlProvider result = null;
        // The check and the creation happen under one lock, so concurrent callers end up with a
        // single instance.
        synchronized (backVideoControlProviderModel) {
            if (backVideoControlProviderModel.getObject() == null) {
                // The class is abstract, so the instance is an anonymous subclass that only
                // supplies the logger from Provider.
                backVideoControlProviderModel.setObject(new BackVideoControlProvider() {

                    @Override
                    public IAppLogger getAppLogger() {
                        return Provider.getAppLogger();
                    }
                });
            }
            result = backVideoControlProviderModel.getObject();
        }
        return result;
    }

    public static BackVideoControlProvider reset() throws Throwable {
        // Must not run on the visual thread; it stops the running instance, and the next
        // getInstance call builds a fresh one.
        ThreadType.checkNoVisualThread();

        BackVideoControlProvider result = null;
        synchronized (backVideoControlProviderModel) {
            if (backVideoControlProviderModel.getObject() != null) {
                backVideoControlProviderModel.getObject().stopThread();
            }
            backVideoControlProviderModel.setObject(null);
            result = backVideoControlProviderModel.getObject();
        }
        return result;
    }

    protected BackVideoControlProvider() {
        super();
    }

    @Override
    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean exit = false;
        // Counted down once, before the loop starts.
        allThreadsThrustStarted.getObject().countDown();
        while (!exit) {
            try {
                // The loop ends only when needToCancelSwingWorker says so; both catch branches
                // sleep and then loop again.
                exit = needToCancelSwingWorker(swingWorker);
                if (!exit) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    // Waits up to TIME_WAITING_MILLIS on the monitor between passes.
                    sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
                }
            } catch (HandledStopThreadException ex1) {
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
                // After a handled stop request the thread waits up to 1000 * 60 * 5 = 300000 ms
                // (five minutes) on the monitor instead of exiting.
                sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 1000 * 60 * 5);
            } catch (Throwable ex) {
                // Any other error is handled, then the thread sleeps 5000 ms before the next pass.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 1000 * 5);
            }
        }
    }

    /**
     * Drains pending events, and the first pass runs even when nothing is queued. Trace with one
     * pending event: poll returns 0 and empties the list, so a pass runs with no sleep and the
     * loop repeats because the event was non-null. The next poll returns null, a second pass runs,
     * and the loop exits.
     */
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        boolean exit = false;
        Integer event = null;
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            // The event value itself is not read; each decision depends only on the current player
            // and queue state, so a null event still triggers a full check.
            processNextEventWithNullCheck(event);
            // Events that arrived during the pass cause a standard-interval sleep before the next
            // poll.
            if (!CollectionUtilsFm.isEmpty(eventQueueModel.getObject())) {
                throwHandledStopThreadExceptionIfNecessary();
                sleepForStandardInterval();
            }
            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    protected void processNextEventWithNullCheck(Integer event) throws Throwable {
        // With no presenter, for example before the main view exists, the whole pass does nothing.
        // DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD also skips everything.
        if (getVideoPlayerPresenter() != null) {
            ICustomPlayerQh customPlayer = getCustomPlayer();
            EnablePlayBackVideoEnum enableToPlayVideoByCustomPlayer = customPlayer.determineEnablePlayBackVideoByCustomPlayerState();
            if (enableToPlayVideoByCustomPlayer != EnablePlayBackVideoEnum.DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD) {
                getVideoPlayerPresenter().reCreateBackVideoPlayerIfFreezing();

                Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.UNKNOWN_ALERT);
                Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.EMPTY_VIDEO_SCHEDULE_ALERT);

                // Reads from a clone so peeking at the first track leaves the shared queue
                // untouched; the real removal happens in actionWhenCameNextTrack.
                TotalMainQueueBackVideo totalMainQueueBackVideo = getQueuesContainerBackVideo().cloneTotalMainQueueBackVideo();
                TotalMainQTrack nextTrack = totalMainQueueBackVideo.getFirst();

                TotalMainQTrack currPlayerTrackInBackVideoPlayer = getVideoPlayerPresenter().getCurrentBackgroundTrack();
                boolean presentInitedPlayers = getCustomPlayer().isPresentInitedPlayers(nextTrack);
                // A queued track whose players the custom player has not initialised yet is left
                // for a later pass. When the queue is empty, nextTrack is null and the mode
                // branches below still run.
                if (nextTrack != null && !presentInitedPlayers) {
                    // next track has no initialised players in the custom player yet - nothing to do
                } else if (enableToPlayVideoByCustomPlayer == EnablePlayBackVideoEnum.DISABLE_BACK_VIDEOS_FT_SILENCE) {
                    // In this mode any playing background video is stopped and no switch is
                    // attempted.
                    if (currPlayerTrackInBackVideoPlayer != null) {
                        getVideoPlayerPresenter().playNothing(VppPlayerNothingSource.BackVideoControlProvider_DISABLE_BACK_VIDEOS_FT_SILENCE);
                    }
                } else if (enableToPlayVideoByCustomPlayer == EnablePlayBackVideoEnum.ENABLE_SILENCE_ONLY) {
                    if (currPlayerTrackInBackVideoPlayer != null) {
                        // Only silence-queue tracks may keep playing; anything else is stopped
                        // before the switch decision.
                        if (!(currPlayerTrackInBackVideoPlayer.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE)) {
                            getVideoPlayerPresenter().playNothing(VppPlayerNothingSource.BackVideoControlProvider_ENABLE_SILENCE_ONLY);
                        }
                    }
                    actionWhenCameNextTrack(enableToPlayVideoByCustomPlayer, nextTrack);
                } else if (enableToPlayVideoByCustomPlayer == EnablePlayBackVideoEnum.ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE) {
                    if (currPlayerTrackInBackVideoPlayer != null) {
                        // In this mode silence-queue tracks are stopped at once.
                        if (currPlayerTrackInBackVideoPlayer.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE) {
                            getVideoPlayerPresenter().playNothing(VppPlayerNothingSource.BackVideoControlProvider_ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE__SILENCE_QUEUE);
                        } else {
                            // current track is about to end and there is nothing to switch to
                            long diffMs = getVideoPlayerPresenter().getTimeBeforeTrackEnding();
                            // Example: with 1200 ms left and an empty queue, playback stops. With
                            // 1200 ms left and a queued track, it keeps playing and
                            // actionWhenCameNextTrack decides. With 2000 ms left, nothing is
                            // stopped here.
                            if (diffMs < 1500L && nextTrack == null) {
                                getVideoPlayerPresenter().playNothing(VppPlayerNothingSource.BackVideoControlProvider_ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE__NEXT_TRACK_DELAY_FOR_BACK_VIDEO);
                            }
                        }
                    }
                    actionWhenCameNextTrack(enableToPlayVideoByCustomPlayer, nextTrack);
                } else if (enableToPlayVideoByCustomPlayer == EnablePlayBackVideoEnum.ENABLE_ALL_BACK_VIDEOS) {
                    actionWhenCameNextTrack(enableToPlayVideoByCustomPlayer, nextTrack);
                }
            }
        }
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * switches the back video player to the next track if allowed
     *
     * @param enableToPlayVideoByCustomPlayer
     * @param nextTrack
     * @throws Throwable
     */
    protected void actionWhenCameNextTrack(EnablePlayBackVideoEnum enableToPlayVideoByCustomPlayer, TotalMainQTrack nextTrack) throws Throwable {
        // Not allowed on the visual thread. The presenter was null-checked by the caller in the
        // same pass.
        ThreadType.checkNoVisualThread();
        TotalMainQTrack currPlayerTrackInCustomPlayer = getCustomPlayer().getCurrentTrack();
        TotalMainQTrack currPlayerTrackInBackVideoPlayer = getVideoPlayerPresenter().getCurrentBackgroundTrack();
        boolean trackSwithingInCustomPlayer = getCustomPlayerOperationsThread().isTrackSwitchingProcess();
        // While the custom player operations thread reports its own track switch in progress,
        // nothing is done; a later pass retries.
        if (!trackSwithingInCustomPlayer) {
            boolean playingNothing = false;
            if (!playingNothing) {
                CanChangeTrackBackVideoProvider canChangeTrackProvider = createCanChangeTrackBackVideoProvider(nextTrack, currPlayerTrackInCustomPlayer,
                        currPlayerTrackInBackVideoPlayer);
                // The decision is made by CanChangeTrackBackVideoProvider from the next track and
                // the tracks current in both players; nextTrack may be null here.
                CanChangeTrackResult canChangeTrackResult = canChangeTrackProvider.isEnableToPlay();
                boolean successNewTrackApplied = false;
                if (canChangeTrackResult.isEnableToPlay() == true) {
                    Provider.getAppWrapper().getPlayer().showVideoPlayer();
                    // The track is taken off the real queue before playNext, so it is consumed
                    // even when playNext returns false.
                    getQueuesContainerBackVideo().removeFirstByTotalMainQueue(nextTrack);

                    getQueuesContainerBackVideo().clearOneRecoverQueueBackVideoIfNeed(successSwitchedTracksCount.getCurrentValue());

                    // Taken just before playNext, so the logged switching time covers that call.
                    long startTime = System.currentTimeMillis();
                    successNewTrackApplied = getVideoPlayerPresenter().playNext(nextTrack);
                    if (successNewTrackApplied) {
                        successSwitchedTracksCount.increment();
                    }
                    addInfoToLogAboutTrackEndSwitch(successNewTrackApplied, startTime);
                    // Fast switching seeks to 3000 ms before the end, so a 10000 ms track is
                    // sought to 7000 ms; tracks of 3000 ms or less are not sought.
                    if (VideoPlayerPresenter.enableFastSwitchOfTracks.get()) {
                        long trackDurationMs = getVideoPlayerPresenter().getTrackDurationMs();
                        long beforeEndTimeMs = 3000L;
                        if (trackDurationMs > beforeEndTimeMs) {
                            getVideoPlayerPresenter().seek(trackDurationMs - beforeEndTimeMs);
                        }
                    }
                }
            }
        }
    }

    protected boolean switchToPlayNothingIfNeed(EnablePlayBackVideoEnum enableToPlayVideoByCustomPlayer,
                                                TotalMainQTrack currPlayerTrackInBackVideoPlayer) throws Throwable {
        // Not allowed on the visual thread. Returns true only when the mode is
        // ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE and a silence-queue track is playing, in which case
        // it issues playNothing.
        ThreadType.checkNoVisualThread();
        boolean playingNothing = false;
        if (enableToPlayVideoByCustomPlayer == EnablePlayBackVideoEnum.ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE) {
            if (currPlayerTrackInBackVideoPlayer != null) {
                if (currPlayerTrackInBackVideoPlayer.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE) {
                    getVideoPlayerPresenter().playNothing(VppPlayerNothingSource.BackVideoControlProvider_switchToPlayNothingIfNeed);
                    playingNothing = true;
                }
            }
        }
        return playingNothing;
    }

    protected CanChangeTrackBackVideoProvider createCanChangeTrackBackVideoProvider(TotalMainQTrack nextTrack, TotalMainQTrack currPlayerTrackInCustomPlayer,
                                                                                    TotalMainQTrack currPlayerTrackInBackVideoPlayer) {
        // Kept as a protected factory so a subclass can substitute its own decision object.
        CanChangeTrackBackVideoProvider canChangeTrackProvider = new CanChangeTrackBackVideoProvider(getCustomPlayer(), getVideoPlayerPresenter(),
                nextTrack, currPlayerTrackInCustomPlayer, currPlayerTrackInBackVideoPlayer);
        return canChangeTrackProvider;
    }

    protected void addInfoToLogAboutTrackEndSwitch(boolean successNewTrackApplied, long startTime) {
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds since startTime was taken before playNext.
        long diff = endTime - startTime;
        String message = String.format("BACK: trying switch to nextTrack: successNewTrackApplied = %s, switching time = %s ms, successSwitchedTracksCount = %s",
                successNewTrackApplied, diff, successSwitchedTracksCount.getCurrentValue());
        getAppLogger().infoForSpamLog(TAG, DevEnum.SPAM_MESSAGE.getName(), null);
    }

    protected CustomPlayerOperationsThread getCustomPlayerOperationsThread() {
        return CustomPlayerOperationsThread.getInstance();
    }

    protected ICustomPlayerQh getCustomPlayer() {
        // The custom player, queue container and database reader are all looked up through the
        // QhModuleInitializer singleton on every call.
        return QhModuleInitializer.getInstance().getCustomPlayer();
    }

    protected QueuesContainerBackVideo getQueuesContainerBackVideo() {
        return QhModuleInitializer.getInstance().getIQueuesContainerBackVideo().getQueuesContainerBackVideo();
    }

    protected IDbApiReadQh getDbApiRead() {
        return QhModuleInitializer.getInstance().getiDbApiRead();
    }

    protected Integer poll() {
        Integer result = null;
        // Uses the same lock as addEvent. Returns the first element or null, and clears the whole
        // list, so three addEvent calls ([0,0,0]) produce a single non-null result and leave the
        // list empty.
        synchronized (eventQueueModel) {
            List<Integer> eventQueue = eventQueueModel.getObject();
            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                result = eventQueue.get(0);
                eventQueue.clear();
            }
            eventQueueModel.setObject(eventQueue);
        }
        return result;
    }

    /**
     * notifies the swing worker thread to do its work
     */
    public void addEvent() {
        try {
            // Adds under the same lock as poll, then wakes the worker. Exceptions are logged and
            // not passed to the caller.
            synchronized (eventQueueModel) {
                List<Integer> eventQueue = eventQueueModel.getObject();
                eventQueue.add(0);
            }
            wakeUpSwingWorkerMonitor();
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    public VideoPlayerPresenter getVideoPlayerPresenter() {
        VideoPlayerPresenter videoPlayerPresenter = null;
        AppWrapper appWrapper = Provider.getAppWrapper();
        // Returns null when the app wrapper, main presenter or main view is missing, so callers
        // must check the result before using it.
        if (appWrapper != null && appWrapper.getMainPresenter() != null && appWrapper.getMainPresenter().getMainView() != null) {
            videoPlayerPresenter = appWrapper.getMainPresenter().getMainView().getVideoPlayerPresenter();
        }
        return videoPlayerPresenter;
    }
}
