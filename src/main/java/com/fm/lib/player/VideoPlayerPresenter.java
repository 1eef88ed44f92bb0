/*
 * Drives a background video player that runs alongside the main custom player. It binds a platform
 * player to a view container and switches it to the next track: a silence clip copied from assets,
 * or a cached file. It waits a bounded time for the player to confirm playback and re-seeks if the
 * start position was missed. A periodic freezing check compares the expected position (time since
 * start plus the start offset) with the reported one. After repeated drift or slow status reads,
 * it recreates the player, either by flagging the separate-process player or by releasing and
 * re-creating the in-process one. The fields player, isActive, currentPrepareParams,
 * startTrackTimeMs and playNextInWorkModel are shared between switching, listener callbacks and
 * the check. attachView must run before playNext does anything, since only attachView creates the
 * player.
 */
package com.fm.lib.player;

import com.fm.core.BuildConfigHelper;
import com.fm.core.MediaSegment;
import com.fm.core.PlayerTrack;
import com.fm.core.PrepareParams;
import com.fm.core.TotalMainQTrack;
import com.fm.core.ViewContainer;
import com.fm.core.enums.EnablePlayBackVideoEnum;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.core.enums.VppPlayerNothingSource;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.service.tasks.BackVideoControlProvider;
import com.fm.lib.service.tasks.SeparateProcessPlayerProvider;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.utils.CacheUtils;

import io.reactivex.annotations.NonNull;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class VideoPlayerPresenter {

    private static final String TAG = VideoPlayerPresenter.class.getName();


    /**
     * Shared by every instance: while true, reCreateBackVideoPlayerIfFreezingCore returns at once,
     * so no freezing check or player recreation happens.
     */
    public static final AtomicBoolean enableFastSwitchOfTracks = new AtomicBoolean(false);
    /**
     * After a successful switch with a positive offset, a reported position this far or further
     * from the requested one triggers a second seek. Example: offset 30000 ms and reported 1200 ms
     * give a diff of 28800 ms, which is at least 5000 ms, so seek(30000) is sent again.
     */
    private static final long INTERVAL_BETWEEN_OFFSET_AND_CURR_POSITION_MS = 5_000;

    /**
     * Delay handed to hideVideoPlayer by both playNothing variants.
     */
    private static final long HIDE_VIDEO_PLAYER_DELAY_MS = 2_000;


    public static final long NEXT_TRACK_DELAY_FOR_SILENCE_BACK_VIDEO = 1_200;
    public static final long NEXT_TRACK_DELAY_FOR_BACK_VIDEO = 1_500;
    /**
     * Upper bound for waiting on the prepare callback in playNextCore; if the callback has not
     * fired by then, the result model is still false and the switch counts as failed.
     */
    private static final long MAX_WAITING_TIME_FOR_PLAYER_SUCCESS_PLAY_MILLIS = 6_000;
    /**
     * A status read in the freezing check that takes at least this long counts as slow; see
     * isNeedToPlayNextByGetInfoTime.
     */
    private static final long OVER_LONG_GET_INFO_TIME_MS = 1_500;
    /**
     * Number of consecutive slow status reads that forces a player recreation.
     */
    private static final int GET_INFO_OVER_LONG_TIME_COUNTER_MAX = 3;
    /**
     * Number of consecutive freezing checks with more than 10 s of position drift needed before
     * the player is recreated.
     */
    private static final int MAX_CHECK_COUNT_FREEZING = 3;
    /**
     * Must equal the caller name that reCreateBackVideoPlayerIfFreezing passes to the core method,
     * which checks its argument against this value before doing any work.
     */
    private static final String RE_CREATE_BACK_VIDEO_PLAYER_IF_FREEZING_ETALON = "reCreateBackVideoPlayerIfFreezing";

    /**
     * Silence clip file name, used both for the asset path and for the copy in the temp folder.
     */
    private static final String SILENCE_TRACK_NAME_SHORT = "backVideoSilence_1920_1080.mp4";
    private static final String SILENCE_TRACK_IN_RESOURCES = "videos/" + SILENCE_TRACK_NAME_SHORT;
    /**
     * Static, so the existing silence file is overwritten from assets at most once per process
     * across all presenters.
     */
    private static final AtomicBoolean rewritedSilenceTrack = new AtomicBoolean(false);

    /**
     * Volatile because attach, detach and recreation replace or clear it while listener callbacks
     * and the freezing check read it.
     */
    private volatile PlayerInterfaces.Player player;
    /**
     * True from createPlayerInBackThread until releasePlayer; the listener, playNextCore and the
     * freezing check all do nothing while it is false.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);

    private volatile ViewContainer.ViewGroup viewGroup;

    /**
     * Parameters of the track currently shown, or null when nothing plays or the last switch
     * failed. The freezing check compares snapshots of it to detect that a switch happened
     * meanwhile.
     */
    private final Model<PrepareParams> currentPrepareParams = new Model<>(null);

    private final PlaybackLogHelper playbackLogHelper = new PlaybackLogHelper();

    /**
     * Mode controls behaviour: ANNOUNCE_OR_MAIN_SCHEDULE_VIDEO disables switching and freezing
     * checks, BACK_VIDEO enables state logging in the listener, and releasePlayer handles the two
     * modes differently.
     */
    private final AtomicReference<VideoController.VideoMode> arVideoMode = new AtomicReference<>(VideoController.VideoMode.ANNOUNCE_OR_MAIN_SCHEDULE_VIDEO);

    //время (мс) успешного старта текущего трека; -1 - трек не запущен; используется для контроля зависания видеоплеера
    private final AtomicLong startTrackTimeMs = new AtomicLong(-1);

    /**
     * True only while playNext runs, and reset in its finally block, so the freezing check never
     * judges a half-finished switch.
     */
    private final Model<Boolean> playNextInWorkModel = new Model<>(false);
    /**
     * Count of consecutive slow status reads; reset by any fast read or when it fires.
     */
    protected final AtomicInteger getInfoOverLongTimeCounter = new AtomicInteger(0);
    /**
     * Count of consecutive drift detections; reset by any in-range check or when it fires.
     */
    protected final AtomicInteger countFreezingWasChecked = new AtomicInteger(0);

    private final RxHandler rxHandler = new RxHandler();

    public VideoPlayerPresenter(VideoController.VideoMode videoModeNew) {
        arVideoMode.set(videoModeNew);

    }

    /**
     * Stores the view group first, because createPlayerInBackThread attaches it as the player
     * layout. The player is only created when the main custom player exists; otherwise the
     * presenter stays inactive and playNext returns false.
     */
    public void attachView(@NonNull ViewContainer.ViewGroup viewGroup) throws Throwable {
        ThreadType.checkNoVisualThread();

        this.viewGroup = viewGroup;

        CustomPlayer customPlayer = Provider.getAppWrapper().getPlayer();
        if (customPlayer != null) {
            createPlayerInBackThread();
        }

    }


    /**
     * Clears the view, unsubscribes this presenter from the bus and releases the player.
     * Exceptions are logged, not thrown, so detaching never fails for the caller.
     */
    public void detachView() {

        try {
            viewGroup = null;

            CustomPlayer customPlayer = Provider.getAppWrapper().getPlayer();
            if (customPlayer != null) {
                Provider.getAppWrapper().getBus().unsubscribeOwner(this);
                releasePlayer();
            }

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Takes a video player from PlayerProvider and attaches the stored view group. isActive is set
     * last, so callbacks do not treat the player as live before its layout is set.
     */
    private void createPlayerInBackThread() throws Throwable {
        ThreadType.checkNoVisualThread();

        player = PlayerProvider.getInstance().prepareVideoPlayer();
        player.setLayout(viewGroup);

        isActive.set(true);
    }

    /**
     * isActive is cleared before anything else, so callbacks arriving during release return early.
     * In BACK_VIDEO mode the provider's video player is released except on Android; in other modes
     * only the layout is detached. The reference is dropped in both cases.
     */
    private void releasePlayer() throws Throwable {
        ThreadType.checkNoVisualThread();

        isActive.set(false);

        if (player != null) {
            if (arVideoMode.get() == VideoController.VideoMode.BACK_VIDEO) {
                if (!OSValidator.getInstance().isAndroid()) {
                    PlayerProvider.getInstance().releaseVideoPlayer();
                }

                player = null;
            } else {
                player.setLayout(null);
                player = null;
            }
        }
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }

    /**
     * Acts only on a real mode change: it stores the new mode and then pauses, clears and hides
     * the current video.
     */
    public void changeBackgroundVideoMode(VideoController.VideoMode videoModeNew) throws Throwable {
        ThreadType.checkNoVisualThread();

        if (arVideoMode.get() != videoModeNew) {
            arVideoMode.set(videoModeNew);
            playNothingWhenVideoModeChanged();
        }
    }

    protected BackVideoControlProvider getBackVideoControlProvider() {
        return BackVideoControlProvider.getInstance();
    }

    /**
     * Listener attached on every switch. A completed track posts an event to
     * BackVideoControlProvider, state changes feed playback logging, and errors may raise an alert
     * and always notify the separate-process provider.
     */
    private PlayerInterfaces.PlayerListener backgroundVideoListener = new PlayerInterfaces.PlayerListener() {
        @Override
        public synchronized void onLoaded(boolean loaded) {

        }

        @Override
        public synchronized void onCompleted() {

            getBackVideoControlProvider().addEvent();

        }

        @Override
        public void onPlayerChangeState(PlayerInterfaces.PlayerStatePI state, long positionMsec, MediaSegment currSegment) throws Throwable {

            // State events from a released or inactive player, or outside BACK_VIDEO mode, are
            // ignored.
            if (isActive.get() == false || player == null) {
                return;
            }
            if (VideoPlayerPresenter.this.arVideoMode.get() != VideoController.VideoMode.BACK_VIDEO) {
                return;
            }
            // Params are read once into a local, so a concurrent clear cannot null them between
            // the check and the use.
            PrepareParams prepareParamsLoc = currentPrepareParams.getObject();
            if (prepareParamsLoc == null) {
                return;
            }
            TotalMainQTrack currentBackgroundTrackRef = prepareParamsLoc.currentTrack;
            if (currentBackgroundTrackRef != null) {
                VideoPlayerPresenter.this.playbackLogHelper.maybeAddLogRecordFromVideoPlayerPresenter(currentBackgroundTrackRef.getPlayerTrack(), currSegment);
            }

        }

        @Override
        public synchronized void onError(PrepareParams prepareParams, Throwable t, boolean needToPublishError) {

            if (VideoPlayerPresenter.this.isActive.get()) {
                VideoPlayerPresenter.this.showError(t, needToPublishError);
            }

            // Runs even when the presenter is inactive, so the separate-process provider hears
            // about every error.
            SeparateProcessPlayerProvider.getInstance().addEvent(0);
        }

        @Override
        public void onRelease(PlayerInterfaces.Player _player) {

        }
    };


    /**
     * Copies the silence clip from assets when it is missing from the temp folder. When the file
     * already exists, it is overwritten once per process run, so a stale copy from an earlier run
     * is replaced. Returns the temp-folder path.
     */
    protected File prepareSilenceTrackFileIfNeed() throws Throwable {
        ThreadType.checkNoVisualThread();

        File silenceTrackFile = new File(Config.getTempFolder(), SILENCE_TRACK_NAME_SHORT);
        boolean exists = silenceTrackFile.exists();
        //если трек тишины ещё не существует во временной папке - копируем его из ресурсов
        if (!exists) {
            Provider.getPlatformWrapper().getFileStorage().copyFilesFromAssets(getAppLogger(), SILENCE_TRACK_IN_RESOURCES, Config.getTempFolder());
        } else {

            //иначе перезаписываем его один раз за время работы приложения
            if (VideoPlayerPresenter.rewritedSilenceTrack.get() == false) {
                Provider.getPlatformWrapper().getFileStorage().copyFilesFromAssets(getAppLogger(), SILENCE_TRACK_IN_RESOURCES, Config.getTempFolder());
                VideoPlayerPresenter.rewritedSilenceTrack.set(true);
            }
        }

        return silenceTrackFile;
    }


    /**
     * Public entry for switching tracks: it raises the in-work flag and delegates. Any exception
     * is logged and reported as false, and the flag is always lowered in finally.
     */
    public boolean playNext(TotalMainQTrack nextTrack) {

        boolean successSwitched = false;

        try {

            playNextInWorkModel.setObject(true);
            successSwitched = playNextCore(nextTrack);


        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        } finally {
            playNextInWorkModel.setObject(false);
        }

        return successSwitched;
    }

    /**
     * Returns false without touching the player when the main player is blocked, when the
     * presenter is inactive or in announce mode, or when the cached file path is empty.
     */
    private boolean playNextCore(TotalMainQTrack nextTrack) throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean successSwitched = false;

        // Set to -1 first so the freezing check stays off for the whole switch, including the
        // early returns below.
        startTrackTimeMs.set(-1);

        boolean playerIsBlocked = Provider.getAppWrapper().getPlayer().isBlocked();
        if (playerIsBlocked) {
            return successSwitched;
        }

        if (isActive.get() && arVideoMode.get() != VideoController.VideoMode.ANNOUNCE_OR_MAIN_SCHEDULE_VIDEO) {

            player.setListener(backgroundVideoListener);

            String url = "";

            // Silence tracks play the bundled clip; other tracks play the read-only cached copy of
            // the track.
            boolean isSilence = nextTrack.getPlayerTrack().isSilence();
            if (isSilence) {
                File silenceTrackFile = prepareSilenceTrackFileIfNeed();
                if (silenceTrackFile != null) {
                    url = silenceTrackFile.getAbsolutePath();
                }

            } else {
                File videoTrackFile = getCacheUtils().getCachedFileReadOnly(getAppLogger(), Config.getFileCacheFolder(), nextTrack);
                url = videoTrackFile.getAbsolutePath();
                if (StringUtils.isEmpty(url)) {
                    return successSwitched;
                }
            }

            // Records on the track when this playback attempt began.
            nextTrack.getPlayerTrack().tryStartPlayingTimeMs = System.currentTimeMillis();
            player.setAutoPlay(true);

            PrepareParams params = new PrepareParams();
            params.url = url;
            // Background video always plays muted and starts at the track's own offset.
            params.mute = true;
            params.positionMsec = nextTrack.getPlayerTrack().offsetMs;
            params.currentTrack = nextTrack;
            // Published before prepare so that listener callbacks fired during preparation already
            // see the new track.
            currentPrepareParams.setObject(params);

            {

                final long startSwitchingTimeMs = System.currentTimeMillis();

                // The prepare callback stores its result in the model and releases the latch; the
                // waiting thread then reads the model, so a callback that never comes leaves
                // false.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                final Model<Boolean> successSwithedModel = new Model<>(false);

                final RunnableWithParam<Boolean> doneRunnable = new RunnableWithParam<Boolean>() {
                    @Override
                    public void run(Boolean param) {

                        successSwithedModel.setObject(param);

                        countDownLatch.countDown();

                    }
                };


                // Prepare runs as a background task so this thread can bound the wait instead of
                // blocking on the player.
                AsyncRXTask.doInBackgroundAsSafe(() -> {

                    player.prepareWithParams(params, doneRunnable);


                });

                ThreadUtils.getInstance().awaitFtCicleAndMaxWaitTime(countDownLatch, MAX_WAITING_TIME_FOR_PLAYER_SUCCESS_PLAY_MILLIS);


                successSwitched = successSwithedModel.getObject();


                // Reports the switch result to the player; the freezing check passes false on the
                // same call when it wants the separate-process player recreated.
                player.sendFlagToReCreateSepProcPlayerAsSafe(successSwitched);


                // Set to 0 on failure: that value is not negative, but currentPrepareParams is
                // cleared below, which still keeps the freezing check off.
                startTrackTimeMs.set(0);

                if (successSwitched) {
                    startTrackTimeMs.set(System.currentTimeMillis());

                    if (params.positionMsec > 0) {

                        boolean isWindows = getOSValidator().isWindows();
                        if (isWindows) {
                            // With VLC running in the server process on Windows, the code waits
                            // 500 ms before reading the position after prepare.
                            if (getBuildConfigHelper().getVideoPlayerTypeInWin() == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_IN_SERVER_PROCESS) {
                                getThreadUtils().safeSleep(500);
                            }
                        }

                        long currPositionMs = getCurrentTimeMsec();
                        long diffMs = Math.abs(currPositionMs - params.positionMsec);

                        //если плеер не перемотался на нужную позицию - повторяем seek()
                        if (diffMs >= INTERVAL_BETWEEN_OFFSET_AND_CURR_POSITION_MS) {
                            String message = String.format("check seek cmd when track was changed: \n currPositionMs = %s, offsetMs = %s,\n diffMs between positionMs and offsetMs = %s",
                                    currPositionMs, params.positionMsec, diffMs);
                            message += "\n Right now we will try call seek() cmd second time...";
                            getAppLogger().logError(TAG, message, null);

                            player.seek(params.positionMsec);
                        }
                    }

                } else {
                    // Params are cleared before the error is reported, so the freezing check and
                    // getCurrentBackgroundTrack see that nothing plays.
                    currentPrepareParams.setObject(null);
                    handleErrorWhenTrackIsNotSwitchedAsSafe(startSwitchingTimeMs, params);
                }

            }


        }

        return successSwitched;
    }

    /**
     * Measures how long the failed switch took, logs it with the track name, and routes it through
     * the listener's onError with publishing off. No alert is shown, but the separate-process
     * provider is still notified. Its own exceptions are logged and swallowed.
     */
    protected void handleErrorWhenTrackIsNotSwitchedAsSafe(long startSwitchingTimeMs, PrepareParams params) {
        try {
            final long switchingDiffMs = getThreadUtils().determineDiffMs(startSwitchingTimeMs);

            String trackName = "params == NULL";
            if (params != null) {
                trackName = PrepareParams.getCurrTrackNameFtArtistForDebug(params);
            }

            String message = String.format("VideoPlayerPresenter: try switch to video: %s,\n successSwitched == false (!); switchingDiffMs = %s ms", trackName, switchingDiffMs);
            getAppLogger().logError(TAG, message, null);
            boolean needToPublishError = false;
            backgroundVideoListener.onError(params, new Exception(message), needToPublishError);

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }


    /**
     * Returns true only for an active, non-null player outside announce mode, with no switch in
     * progress, a start time of zero or more, and current params set.
     */
    protected boolean isEnableToCheckForFreezing(boolean playNextInWork, long startTrackTimeMsCloned, PrepareParams prepareParams) {

        boolean enable = true;

        //проверку на зависание проводим только для активного плеера в фоновом режиме
        if (!isActive.get() || arVideoMode.get() == VideoController.VideoMode.ANNOUNCE_OR_MAIN_SCHEDULE_VIDEO || player == null) {
            enable = false;
        } else {

            //и только если трек не переключается в данный момент и уже запущен
            if (playNextInWork || startTrackTimeMsCloned < 0 || prepareParams == null) {
                enable = false;
            }

        }

        return enable;
    }

    /**
     * Public entry for the periodic check. It is skipped when the main player has disabled all
     * background video.
     */
    public void reCreateBackVideoPlayerIfFreezing() throws Throwable {
        ThreadType.checkNoVisualThread();

        String myFuncName = "reCreateBackVideoPlayerIfFreezing";

        //если проигрывание фонового видео запрещено основным плеером - проверять зависание не нужно
        EnablePlayBackVideoEnum enableToPlayVideoByCustomPlayer = getCustomPlayer().determineEnablePlayBackVideoByCustomPlayerState();
        if (enableToPlayVideoByCustomPlayer != EnablePlayBackVideoEnum.DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD) {

            reCreateBackVideoPlayerIfFreezingCore(myFuncName);
        }

    }

    protected void reCreateBackVideoPlayerIfFreezingCore(String funcCaler) throws Throwable {

        ThreadType.checkNoVisualThread();

        // Fast track switching turns off freezing detection entirely.
        if (enableFastSwitchOfTracks.get()) {
            return;
        }

        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(funcCaler, RE_CREATE_BACK_VIDEO_PLAYER_IF_FREEZING_ETALON);

        String message = "";

        // Snapshots the shared state before the slow player queries, so the result can be compared
        // with the state afterwards.
        boolean playNextInWork = playNextInWorkModel.getObject();

        long startTrackTimeMsCloned = startTrackTimeMs.get();
        PrepareParams prepareParamsCloned = currentPrepareParams.getObject();
        boolean enableToCheckFreezing = isEnableToCheckForFreezing(playNextInWork, startTrackTimeMsCloned, prepareParamsCloned);

        if (enableToCheckFreezing) {

            {
                // The wall-clock time is taken before the position query and is used for the
                // expected position; startMs times how long the status reads take.
                long currentTimeMs = System.currentTimeMillis();
                long startMs = System.currentTimeMillis();
                long currentPositionMsec = getCurrentTimeMsec();

                long durationMsec = player.getDurationMsec();

                PlayerInterfaces.PlayerStatePI playerState = player.getPlayerState();
                boolean isPlaying = player.isPlaying();


                String currentMediaSegmentUrl = getPlayerMediaSegmentUrl();

                // Duration of the status reads just above, fed into the slow-read counter.
                long getInfoTimeMs = System.currentTimeMillis() - startMs;
                boolean needToPlayNext = isNeedToPlayNextByGetInfoTime(getInfoTimeMs);

                //повторная проверка: пока получали данные от плеера, состояние могло измениться
                boolean playNextInWork2 = playNextInWorkModel.getObject();
                // Every snapshot must be unchanged before drift is judged; otherwise a switch ran
                // during the reads and this round is dropped. prepareParamsCloned is non-null here
                // because the first check passed.
                if (playNextInWork == playNextInWork2
                        && (startTrackTimeMsCloned == startTrackTimeMs.get())
                        && prepareParamsCloned.equals(currentPrepareParams.getObject())
                        ) {
                    enableToCheckFreezing = isEnableToCheckForFreezing(playNextInWork, startTrackTimeMsCloned, prepareParamsCloned);
                } else {
                    enableToCheckFreezing = false;
                }

                if (enableToCheckFreezing) {

                    long offsetMs = prepareParamsCloned.positionMsec;

                    // Expected position is the time since start plus the start offset. Example:
                    // start at 100000, now 160000, offset 20000 give a planned position of 80000;
                    // a reported 65000 is a delta of 15000, above the 10000 limit, so the counter
                    // rises.
                    long diffMs = currentTimeMs - startTrackTimeMsCloned;
                    long plannedPosition = diffMs + offsetMs;
                    long mostPossDeltaValueMls = Math.abs(plannedPosition - currentPositionMsec);

                    // Drift is only counted when the slow-read rule has not already asked for a
                    // recreate in this round.
                    if (!needToPlayNext) {

                        long VIDEO_PLAYER_MAX_ALLOWED_DELTA_VIDEO_TIME_MLS = 10_000;

                        int minCheckCount = MAX_CHECK_COUNT_FREEZING;

                        if (mostPossDeltaValueMls > VIDEO_PLAYER_MAX_ALLOWED_DELTA_VIDEO_TIME_MLS) {

                            int freezingCount = countFreezingWasChecked.incrementAndGet();

                            // The third consecutive drifting check triggers a recreate and resets
                            // the counter; any check within the limit resets it as well.
                            if (freezingCount >= minCheckCount) {
                                countFreezingWasChecked.set(0);
                                needToPlayNext = true;
                            }

                        } else {
                            //сброс
                            countFreezingWasChecked.set(0);

                        }


                    }


                    // Logs timing, position, state and both track names before acting, for
                    // diagnosing the recreation.
                    if (needToPlayNext) {
                        String currBackgroundTrackName = TotalMainQTrack.createTextForArtistFtPlaylistLabel(Localization.instance, prepareParamsCloned.currentTrack);
                        String customPlayerTrackName = TotalMainQTrack.createTextForArtistFtPlaylistLabel(Localization.instance, getCustomPlayer().getCurrentTrack());

                        message = String.format("currDateTime = %s,"
                                        + "\n startTrackTimeMsCloned = %s ms, currentTimeMs = %s ms,"
                                        + "\n currentPlayerPosition = %s ms, plannedPosition = %s ms, positionDiff = %s ms, \n offsetMs = %s ms, getDurationMsec() = %s ms, getPlayerState() = %s, isPlaying() = %s, needToPlayNext = %s, \n getPlayerMediaSegmentUrl() = %s,\n currentBackgroundTrack = %s,\n customPlayerTrackName = %s",
                                getConvertUtils().convertDateToStr(new Date()),
                                startTrackTimeMsCloned, currentTimeMs,
                                currentPositionMsec, plannedPosition, mostPossDeltaValueMls, offsetMs, durationMsec, playerState, isPlaying, needToPlayNext,
                                currentMediaSegmentUrl, currBackgroundTrackName, customPlayerTrackName);

                        Provider.getAppLogger().logError(TAG, message, null);
                    }


                    // Recreation happens only when the planned position is zero or more.
                    if (plannedPosition >= 0 && needToPlayNext) {

                        // When separate-process video players are enabled, only a flag is sent;
                        // otherwise the in-process player is torn down and rebuilt on this thread.
                        boolean workWithSpVideoPlayer = getISPPlayerProvider().isEnableToInitVideoPlayers();

                        if (workWithSpVideoPlayer) {
                            //плеер в отдельном процессе пересоздаётся по флагу
                            player.sendFlagToReCreateSepProcPlayerAsSafe(false);

                        } else {
                            Provider.getAppWrapper().getPlayer();

                            // Unsubscribing happens on the main thread, and this thread waits for
                            // it before releasing the player.
                            getVisualUtils().publishInMainThreadAsSafeWithWaiting(
                                    () -> {
                                        Provider.getAppWrapper().getBus().unsubscribeOwner(this);
                                    });


                            //пересоздаём встроенный плеер
                            releasePlayer();

                            // Cleared so later checks stay off until a new track is switched in.
                            currentPrepareParams.setObject(null);

                            // Pauses and a garbage-collection run come between release and
                            // creation of the new player.
                            getThreadUtils().safeSleep(500);
                            AppManager.getInstance().runGarbageCollector();
                            getThreadUtils().safeSleep(500);
                            createPlayerInBackThread();
                        }


                    }

                }

            }

        }
    }


    /**
     * Only counts when the separate-process video player is inited; otherwise it returns false and
     * leaves the counter alone. Example: reads of 1600, 1700 and 1800 ms raise the counter to 1, 2
     * and 3, which returns true and resets it. A read under 1500 ms between them resets it to 0.
     */
    protected boolean isNeedToPlayNextByGetInfoTime(long getInfoTimeMs) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean needToPlayNext = false;

        boolean initedVideoSepProcessPlayer = getISPPlayerProvider().isInitedVideo();
        if (initedVideoSepProcessPlayer) {
            int counterVal = 0;
            if (getInfoTimeMs >= OVER_LONG_GET_INFO_TIME_MS) {
                counterVal = getInfoOverLongTimeCounter.incrementAndGet();
            } else {
                getInfoOverLongTimeCounter.set(0);
            }
            if (counterVal >= GET_INFO_OVER_LONG_TIME_COUNTER_MAX) {
                needToPlayNext = true;
                getInfoOverLongTimeCounter.set(0);


                String message = String.format("isNeedToPlayNextByGetInfoTime: needToPlayNext = %s, getInfoTimeMs = %s ms, OVER_LONG_GET_INFO_TIME_MS = %s ms, counterVal = %s",
                        needToPlayNext, getInfoTimeMs, OVER_LONG_GET_INFO_TIME_MS, counterVal);
                getAppLogger().logError(TAG, message, null);

            }
        }

        return needToPlayNext;
    }


    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    protected VisualUtils getVisualUtils() {
        return Provider.getPlatformWrapper().getVisualUtils();
    }

    /**
     * Returns an empty string when there is no player or no current segment.
     */
    protected String getPlayerMediaSegmentUrl() throws Throwable {
        ThreadType.checkNoVisualThread();

        String url = "";
        if (player != null && player.getCurrentSegment() != null) {
            MediaSegment mediaSegment = player.getCurrentSegment();
            url = mediaSegment.url;
        }

        return url;
    }

    /**
     * Returns 0 with no player, and negative player positions are clamped to 0.
     */
    public long getCurrentTimeMsec() throws Throwable {
        ThreadType.checkNoVisualThread();

        long result = 0;
        if (player != null) {
            result = player.getPositionMsec();
            result = Math.max(0, result);
        }
        return result;
    }


    /**
     * Same clamping as getCurrentTimeMsec, applied to the duration; this method does not check the
     * thread type.
     */
    public long getTrackDurationMs() throws Throwable {

        long result = 0;
        if (player != null) {
            result = player.getDurationMsec();
            result = Math.max(0, result);
        }
        return result;
    }


    /**
     * Seeks to 0, pauses and clears the player's inner params, then asks the main player to hide
     * video after the delay. Resetting params and start time to null and -1 turns the freezing
     * check off.
     */
    public void playNothing(VppPlayerNothingSource vppPlayerNothingSource) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player != null) {

            PlayerInterfaces.Player playerDouble = player;
            if (playerDouble != null) {
                playerDouble.seek(0L);
                playerDouble.pause();

                boolean enableToCall = true;
                if (enableToCall) {


                    playerDouble.setNullForInnerParams();
                }

            }
        }

        Provider.getAppWrapper().getPlayer().hideVideoPlayer(HIDE_VIDEO_PLAYER_DELAY_MS);
        currentPrepareParams.setObject(null);
        startTrackTimeMs.set(-1);
    }

    /**
     * Same as playNothing, except that the seek to 0 only happens with the JFX player on Windows;
     * pause, param clearing and hiding always happen.
     */
    public void playNothingWhenVideoModeChanged() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player != null) {

            PlayerInterfaces.Player playerDouble = player;
            if (playerDouble != null) {

                boolean isWindows = getOSValidator().isWindows();
                if (isWindows) {
                    VideoPlayerTypeInWin videoPlayerTypeInWin = getBuildConfigHelper().getVideoPlayerTypeInWin();
                    if (videoPlayerTypeInWin == VideoPlayerTypeInWin.JFX_VIDEO_PLAYER) {
                        playerDouble.seek(0L);
                    }
                }

                playerDouble.pause();

                boolean enableToCall = true;
                if (enableToCall) {


                    playerDouble.setNullForInnerParams();
                }

            }
        }

        Provider.getAppWrapper().getPlayer().hideVideoPlayer(HIDE_VIDEO_PLAYER_DELAY_MS);
        currentPrepareParams.setObject(null);
        startTrackTimeMs.set(-1);
    }

    protected BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    /**
     * When separate-process video players are not enabled, the answer is always true. When they
     * are enabled, it is true only for the four DISABLE/ENABLE sources from
     * BackVideoControlProvider; changeBackgroundVideoMode, switchToPlayNothingIfNeed and any other
     * source give false.
     */
    protected boolean isEnableToCallSetNullForInnerParams(VppPlayerNothingSource vppPlayerNothingSource) throws Throwable {
        ThreadType.checkNoVisualThread();


        boolean enableToCall = false;

        //при работе с плеерами в отдельном процессе сброс параметров разрешён только для некоторых источников вызова
        boolean enableSepProcVideoPlayersByBasicPlayer = getISPPlayerProvider().isEnableToInitVideoPlayers();


        if (enableSepProcVideoPlayersByBasicPlayer) {

            if (vppPlayerNothingSource == VppPlayerNothingSource.changeBackgroundVideoMode) {
                //do nothing
            }
            //
            else if (vppPlayerNothingSource == VppPlayerNothingSource.BackVideoControlProvider_DISABLE_BACK_VIDEOS_FT_SILENCE) {
                enableToCall = true;
            }
            //
            else if (vppPlayerNothingSource == VppPlayerNothingSource.BackVideoControlProvider_ENABLE_SILENCE_ONLY) {
                enableToCall = true;
            }
            //
            else if (vppPlayerNothingSource == VppPlayerNothingSource.BackVideoControlProvider_ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE__SILENCE_QUEUE) {
                enableToCall = true;
            }
            //
            else if (vppPlayerNothingSource == VppPlayerNothingSource.BackVideoControlProvider_ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE__NEXT_TRACK_DELAY_FOR_BACK_VIDEO) {
                enableToCall = true;
            }
            else if (vppPlayerNothingSource == VppPlayerNothingSource.BackVideoControlProvider_switchToPlayNothingIfNeed) {
                enableToCall = false;
            }


        } else {
            enableToCall = true;
        }

        return enableToCall;
    }

    protected ISPPlayerProvider getISPPlayerProvider() {
        return Provider.getPlatformWrapper().getISPPlayerProvider();
    }


    /**
     * Only errors flagged for publishing reach the app's alerts; others are dropped here.
     */
    private void showError(Throwable t, boolean needToPublishError) {
        if (needToPublishError) {
            Provider.getAppWrapper().getAlerts().setError(t);
        }
    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }


    /**
     * Returns null when no track is playing or the last switch failed.
     */
    public TotalMainQTrack getCurrentBackgroundTrack() {
        TotalMainQTrack result = null;
        if (currentPrepareParams.getObject() != null) {
            result = currentPrepareParams.getObject().currentTrack;
        }

        return result;
    }

    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    /**
     * Does nothing when no player exists.
     */
    public void seek(long newTimeMs) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player != null) {
            player.seek(newTimeMs);
        }
    }

    /**
     * Returns duration minus position, taken straight from the player without clamping. It returns
     * 0 when there is no player or playback has finished.
     */
    public long getTimeBeforeTrackEnding() throws Throwable {
    	ThreadType.checkNoVisualThread();

        long diffBeforeEnd = 0;

        if (player != null){

	PlayerInterfaces.PlayerStatePI playerState = player.getPlayerState();
	if (playerState != PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED) {
	    diffBeforeEnd = player.getDurationMsec() - player.getPositionMsec();
	}

}

return diffBeforeEnd;
        }

        public boolean isPlaying() throws Throwable {

        boolean result = player.isPlaying();

        return result;
        }

        /**
         * Builds a log line with the mode and either the current track's info or a NULL marker.
         */
        public String getDebugInfoAboutPlayerState() {
        String currFuncName = "VideoPlayerPresenter: getDebugInfoAboutPlayerState: ";
        String message = currFuncName;

        message += String.format("backgroundVideoMode = %s", arVideoMode);

        if (getCurrentBackgroundTrack() == null) {
            message += "\n currentBackgroundTrack==NULL";
        } else {
            message += "\n currentBackgroundTrack = " + PlayerTrack.getPlayerTrackInfoToLog(getCurrentBackgroundTrack().getPlayerTrack());
        }
        return message;
        }

        protected CacheUtils getCacheUtils() {
        return CacheUtils.getInstance();
        }

        protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
        }

}
