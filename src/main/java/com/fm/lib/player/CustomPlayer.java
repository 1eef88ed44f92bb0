/*
 * Drives a single underlying player for queue-based playback. It swaps that player by content
 * type, builds prepare parameters (fade timings, local or online URL, HLS segments) and starts
 * playback, then waits for the player to confirm. A background tick thread runs about once a
 * second: it publishes the position, writes playback logs, marks an audio order done once its
 * first segment plays, and detects a stalled player. Track changes are accepted only from the
 * operations thread, while play, pause and seek are queued as events and run on the tick thread.
 * Player errors and stalls are reported back to the operations thread as play-next actions, and
 * audio-order tracks also get order-log stages written to the database under a lock on the write
 * API.
 */
package com.fm.lib.player;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.ApiExternalSetPlayerTrackLogger;
import com.fm.core.AppBlockDescr;
import com.fm.core.AudioOrder;
import com.fm.core.BuildConfigHelper;
import com.fm.core.CustomPlayerAction;
import com.fm.core.M3u8Holder;
import com.fm.core.MediaSegment;
import com.fm.core.OrderLog;
import com.fm.core.OrderLogCurrPlayingTrack;
import com.fm.core.OrderLogDblTime;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.OrderLogStageAfterMakeParams;
import com.fm.core.OrderLogStageBeforeMakeParams;
import com.fm.core.OrderLogStagePlayUnSuccess;
import com.fm.core.PlayerTickEvent;
import com.fm.core.PlayerTrack;
import com.fm.core.PlayersHolder;
import com.fm.core.PlayingLogTime;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.PrepareParams;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.AudioPlayerTypeInLinux;
import com.fm.core.enums.AudioPlayerTypeInWin;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.EnablePlayBackVideoEnum;
import com.fm.core.enums.PlayerTickType;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.enums.VideoPlayerTypeInLinux;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.core.interfaces.ICustomPlayer;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.config.Config;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.log.PlayerStateFormatter;
import com.fm.lib.platform.Interfaces.AudioManagerWrapper;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.lib.service.tasks.AudioOrderStateSenderTask;
import com.fm.lib.service.tasks.SeparateProcessPlayerProvider;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.utils.Exceptions;
import com.fm.lib.utils.SystemUtils;
import com.fm.lib.utils.handler.RxHandler;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.providers.tasks.PlayerTickThread;
import com.fm.utils.CacheUtils;
import com.fm.utils.FileUtils;
import com.fm.utils.M3u8Parser;
import com.fm.utils.TrackUtils;
import com.fm.utils.events.Events;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives callbacks from whichever player is currently attached through setPlayer, and keeps the
 * playback flags (stopped, blocked, playing, pause, jack pause, error) that gate every play,
 * pause, seek and track change.
 */
public class CustomPlayer implements PlayerInterfaces.PlayerListener, ICustomPlayer {

    private static final String TAG = CustomPlayer.class.getSimpleName();
    /**
     * Tick period in milliseconds; playerTickProc also assumes this interval whenever the
     * real-time gap since the last tick looks implausible.
     */
    public static final int PLAYER_TICK_INTERVAL = 1000;
    /**
     * setTrackPositionInCycle stops waiting once the time it has spent reaches this cap.
     */
    private static final long MAX_TIME_SEEK_WAITING = 1500L;
    /**
     * Time setTrackPositionInCycle sleeps after a seek before reading the player position back.
     */
    private static final long TIME_SEEK_WAITING_900 = 900L;
    /**
     * Tolerance on either side of the reported position; a seek counts as landed when the target
     * falls inside this window.
     */
    private static final long TIME_SEEK_DIFF_1500 = 1500L;

    /**
     * An audio-order track counts as still playing only while at least this many milliseconds
     * remain before its end.
     */
    private static final long TIME_BEFORE_AUDIO_ORDER_TRACK_END_MILLIS = 3500;
    public static final long TIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_WITH_FADE_MILLIS = 3500;
    public static final long TIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_WITHOUT_FADE_MILLIS = 500;
    public static final long TIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS = 10;
    /**
     * Remaining-time threshold for an API-external track to count as still playing; it is much
     * shorter than the audio-order threshold.
     */
    private static final long TIME_BEFORE_API_EXTERNAL_TRACK_END_MILLIS = 10;
    private static final long TIME_BEFORE_AUDIO_ANNOUNCE_TRACK_END_MILLIS = 10;
    /**
     * Longest time playWithParams waits for the prepare callback before treating the switch as
     * failed.
     */
    private static final long MAX_WAITING_TIME_FOR_PLAYER_SUCCESS_PLAY_MILLIS = 6 * 1_000;

    /**
     * Allowed drift between real elapsed time and player position, and also the longest stretch
     * without active music, before the player counts as not responding.
     */
    public static final long PLAYER_NOT_RESPONDING_TIMEOUT = 30 * 1_000;
    /**
     * Tick time that must accumulate before one not-responding check runs, so the check runs
     * roughly every tenth tick.
     */
    public static final long CHECK_PLAYER_NOT_RESPONDING_INTERVAL_MS = 10 * 1_000;
    /**
     * Upper bound on the remaining silence time; getCurrentTimeMsec reports a silence track as
     * fully elapsed when the computed remaining time is larger than this.
     */
    private static final long YEAR = 1471228928L;


    /**
     * Starts as an EmptyPlayer. It is replaced when the needed content type changes and reset to
     * an EmptyPlayer by releasePlayer; it is read from the tick thread, the operations thread and
     * callback threads, hence volatile.
     */
    private volatile PlayerInterfaces.Player player;
    /**
     * Wall-clock millisecond at which the current silence track ends. playSilence sets it, and
     * getCurrentTimeMsec turns it back into a position.
     */
    private final AtomicLong endSilenceTime = new AtomicLong(0);
    /**
     * Real time of the previous tick; the gap from it to now is the interval fed to the
     * not-responding check.
     */
    private final AtomicLong lastTickRealTime = new AtomicLong(0);
    /**
     * The track that was current just before the latest successful call into
     * changeTrackInBackThread.
     */
    private volatile TotalMainQTrack lastPlayedTrack;
    /**
     * Set by the first onError call and cleared whenever a new play, stop, start or player
     * preparation begins, so a burst of errors from one attempt is handled once.
     */
    private final AtomicBoolean errorVariable = new AtomicBoolean(false);

    //Flag is set when the playback limit is exceeded or the app is blocked
    private final AtomicBoolean blocked = new AtomicBoolean(false);

    /**
     * Set when playback is paused because the audio jack changed; it doubles as its own lock, and
     * while it is true isEnableToPlayNextTracForNewQueues refuses every track change.
     */
    private final Model<Boolean> jackPausingFlagModel = new Model<>(false);

    /**
     * Gate for the tick body. It is false until the first accepted track change, and it is
     * switched off while a track change runs so the tick never sees a half-switched current track.
     */
    private final Model<Boolean> enableToWorkPlayerTickModel = new Model<>(false);

    private volatile PlayerTickThread playerTickThread;
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    //Playing and Pause are not the same! it means paused, but a soundtrack is available
    private final AtomicBoolean playing = new AtomicBoolean(false);
    /**
     * Kept as the inverse of playing by setPauseState, but stop() clears playing without touching
     * pause.
     */
    private final AtomicBoolean pause = new AtomicBoolean(false);
    /**
     * Effective fade flag; it can be true only when isFadeAvailable allows it.
     */
    private final AtomicBoolean fadeEnabled = new AtomicBoolean(true);

    /**
     * The track being played or silenced; null after stop() or before the first change.
     */
    private final Model<TotalMainQTrack> currentTrackModel = new Model<>(null);
    /**
     * Holds clones set through setNextTrack and read under the model's own lock.
     */
    private final Model<TotalMainQTrack> nextTrackModel = new Model<>(null);
    private final PlaybackLogHelper playbackLogHelper = new PlaybackLogHelper();

    /**
     * Label seen at the last not-responding check. A different label, or the reset value assigned
     * in processPlayerNotResponding, forces a new baseline.
     */
    private volatile String currentTrackCode = "is empty";
    /**
     * Real time at which the current track would have been at position 0. A value of 0 means the
     * next not-responding check must recompute it, which is why play, seek and onLoaded reset it.
     */
    private final AtomicLong startTrackRealTime = new AtomicLong(0);
    /**
     * Real time at which the audio manager was first seen with no music during the current track;
     * 0 means music is active or it has not been measured yet.
     */
    private final AtomicLong startNoMusicRealTime = new AtomicLong(0);
    //real time accumulated between checks of the not responding player
    private final AtomicLong playingIncrement = new AtomicLong(0);

    /**
     * Posts the show and hide runnables for the video player; both are cancelled before each post
     * so only the latest request runs.
     */
    private final RxHandler rxHandler = new RxHandler();

    /**
     * Publishes a visibility event on the app bus instead of touching the view directly, so it can
     * be posted from any thread.
     */
    private final RunnableAsSafe showVideoPlayerRunnable = new RunnableAsSafe(this.getAppLogger(), () -> {
        Event event = new Event("visibility_video_player");
        event.put("video_player.visibility", true);
        Provider.getAppWrapper().getBus().send(event);

    });

    private final RunnableAsSafe hideVideoPlayerRunnable = new RunnableAsSafe(this.getAppLogger(), () -> {
        Event event = new Event("visibility_video_player");
        event.put("video_player.visibility", false);
        Provider.getAppWrapper().getBus().send(event);
    });




    /**
     * Must run off the visual thread. The tick thread starts at once but does nothing until the
     * first track change opens its gate. On Android an audio player is created through the
     * platform factory; elsewhere the VLC fadeless audio player combined with the server-process
     * VLC video player is rejected by throwing.
     */
    public CustomPlayer() throws Throwable {
        ThreadType.checkNoVisualThread();

        // The tick thread is created first because later calls such as setBlocked may already need
        // it to exist.
        this.playerTickThread = createPlayerTickThreadFtStart();
        player = new EmptyPlayer();
        // The fade flag is seeded from availability only, so in streaming mode it starts false.
        fadeEnabled.set(isFadeAvailable());

        boolean needToBlock = isNeedToBlockPlayer();
        // A freshly built player is not blocked, so a true result here logs the block and runs
        // stop().
        setBlocked(needToBlock);

         boolean android = Provider.getPlatformWrapper().getVisualUtils().isAndroid();
         if (android){
             Provider.getPlatformWrapper().getPlayerFactory().createAudioPlayer();
         }else {
             AudioPlayerTypeInWin audioPlayerTypeInWin = getBuildConfigHelper().getAudioPlayerTypeInWin();
             VideoPlayerTypeInWin videoPlayerTypeInWin = getBuildConfigHelper().getVideoPlayerTypeInWin();
             if ((audioPlayerTypeInWin == AudioPlayerTypeInWin.VLC_FADELESS_AUDIO_PLAYER)
                  && (videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_IN_SERVER_PROCESS)){
                 String message = "Incompatible video players!:  "
                         + String.format("\n audioPlayerTypeInWin = %s", audioPlayerTypeInWin)
                         + String.format("\n videoPlayerTypeInWin = %s", videoPlayerTypeInWin);
                 throw new Exception(message);
             }
        }

    }

    /**
     * Assigns the field itself and also returns the thread, which the constructor assigns again.
     * The anonymous subclass waits a fixed 1000 ms between rounds and runs the tick body only when
     * no play, pause or seek event is pending, holding the gate model's lock while it does.
     */
    protected PlayerTickThread createPlayerTickThreadFtStart() {
        playerTickThread = new PlayerTickThread("customPlayer") {
            final long intervalMS = PLAYER_TICK_INTERVAL;

            @Override
            protected long determineTimeWaitingMs() {
                return intervalMS;
            }

            @Override
            public void execActionWhenEventsIsEmpty() {
                synchronized (enableToWorkPlayerTickModel) {
                    boolean enablePlayerTick = enableToWorkPlayerTickModel.getObject();
                    if (enablePlayerTick) {
                        playerTickProcAsSafe();
                    }
                }

            }

            public IAppLogger getAppLogger() {
                return CustomPlayer.this.getAppLogger();
            }
        };
        playerTickThread.startThread();
        return playerTickThread;

    }

    /**
     * Queues a pause on the tick thread and waits for it; the tick thread itself keeps running.
     */
    public void destroy() throws Throwable {
        ThreadType.checkNoVisualThread();
        pauseAsync(true);
    }


    /**
     * Only checks that a player object exists; the constructor always installs an EmptyPlayer, so
     * this stays true afterwards.
     */
    public boolean isReady() {
        return player != null;
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public boolean isPlaying() {
        return playing.get();
    }

    public boolean isPause() {
        return pause.get();
    }

    /**
     * Reads the size of the player queue on every call; it is empty when the count is zero or
     * less.
     */
    public boolean isEmptyPlayerQueue() {
        boolean empty = true;
        int count = Provider.getAppWrapper().getQueuesWrapper().getPlayerQueueCount();
        if (count > 0) empty = false;
        return empty;
    }

    /**
     * Keeps pause and playing as opposites; pausing with true makes playing false.
     */
    private void setPauseState(boolean pauseLoc) {
        pause.set(pauseLoc);
        playing.set(!pauseLoc);
    }


    public boolean getFadeEnabled() {
        return fadeEnabled.get();
    }

    /**
     * The requested value is saved to the config as 1 or 0, but the effective flag is also ANDed
     * with availability. In streaming mode the stored setting can therefore be 1 while fades stay
     * off.
     */
    public synchronized void setFadeEnabled(boolean fadeEnabledNew,
                                            boolean needToSaveToDb) {
        fadeEnabled.set(fadeEnabledNew && isFadeAvailable());
        if (needToSaveToDb) {
            getRuntimeCache().updateParameterInConfigSettingsAsSafeWrapper(
                    "fade_enabled",
                    String.valueOf(AnyValueCheckers.getConvertUtils().convertBooleanToInt(fadeEnabledNew)),
                    false);
        }
    }


    /**
     * Does nothing when the flag is unchanged. Blocking calls stop(), which also clears the
     * current track. Unblocking only clears the stopped flag and does not resume playback;
     * playback restarts when a new play-next action changes the track.
     */
    public void setBlocked(boolean blocked) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (this.blocked.get() == blocked) {
            return;
        }
        this.blocked.set(blocked);
        if (blocked) {
            //blocked
            getAppLogger().logError(TAG, "set player blocked",
                    Exceptions.create(Exceptions.EType.PlayerBlockedException));
            addPlayerStateToLog(this);
            getAppLogger().info(TAG, "player stopped on blocked");
            stop();
        } else {
            //unblocked
            getAppLogger().logError(TAG,  "set player unblocked",
                    Exceptions.create(Exceptions.EType.PlayerBlockedException));
            addPlayerStateToLog(this);
            getAppLogger().info(TAG, "player appStarted on unblocked");
            stopped.set(false);
        }
    }

    /**
     * Formats the full player state through PlayerStateFormatter and writes it at info level.
     */
    protected void addPlayerStateToLog(CustomPlayer player) {
        String playerState = PlayerStateFormatter.buildPlayerStateInfo(player);
        getAppLogger().info(TAG,  playerState);
    }

    public boolean isError() {
        return errorVariable.get();
    }


    public boolean isBlocked() {
        return blocked.get();
    }



    /**
     * True only when a current track exists and it is a silence track.
     */
    public boolean isSilenceMode() {
        boolean result =
                (currentTrackModel.getObject() != null
                        && AbstractPlaylistTypeStrEnum.isSilenceTrack(currentTrackModel.getObject())
                );
        return result;

    }

    /**
     * Also treats the absence of a current track as silence when the user queue and the scheduled
     * queue (silence tracks excluded) hold nothing together. For example, sizes 0 and 0 give true.
     * When the queues wrapper or container is null the result is false.
     */
    public boolean isSilenceModeForAdverts() {
        boolean silenceMode = false;
        if (isSilenceMode()) {
            silenceMode = true;
        } else if (currentTrackModel.getObject() == null) {
            if (getQueuesWrapper() != null) {
                QueuesContainer queuesContainer = getQueuesWrapper().getQueuesContainer();
                if (queuesContainer != null) {
                    int userFtScheduleQueuesSize = queuesContainer.getUserQueueSize() +
                            queuesContainer.getScheduledQueueSizeWOSilenceTracks();
                    if (userFtScheduleQueuesSize <=0) {
                        silenceMode = true;
                    }
                }
            }
        }

        return silenceMode;
    }


    /**
     * The listener is detached from the old player first so its late callbacks no longer reach
     * this instance; passing the same instance is a no-op.
     */
    private void setPlayer(PlayerInterfaces.Player player) {
        if (this.player == player) {
            return;
        }

        if (this.player != null) {
            this.player.setListener(null);
        }

        this.player = player;
        this.player.setListener(this);
    }


    /**
     * Fades are available only outside streaming mode.
     */
    private boolean isFadeAvailable() {
        return !Config.getInstance().isStreamingMode();
    }


    //-------------------------------------------------------------------------------------------//
    //---------------------------------PLAYER_BLOCKING_BY_DURING-----------------------------------//
    //-------------------------------------------------------------------------------------------//

    public static boolean isNeedToBlockPlayer() {
        boolean needToBlock = false;

        PlayingLogTime playingLogTime = getDbApiRead().getMaxPlayingTimeOfAudioAndVideo();

        long playbackLimit = Config.getInstance().playbackLimit();
        if (playingLogTime.getMaxTime() > playbackLimit) {
            playingLogTime.addDebugInfoToLogWhenPlayerIsBlockedByMaxTime(Provider.getAppLogger(), playbackLimit);
            needToBlock = true;
        }

        AppBlockDescr appBlockDescr = Provider.getAppWrapper().getPrivatePreferences().getAppBlockDescr();
        if (appBlockDescr.isBlocked()) {
            needToBlock = true;
        }
        return needToBlock;
    }


    //-------------------------------------------------------------------------------------------//
    //----------------------------------------TICK_PROCESSING--------------------------------------//
    //-------------------------------------------------------------------------------------------//
    protected void playerTickProcAsSafe() {
        try {
            playerTickProc();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    //it is called each PLAYER_TICK_INTERVAL milliseconds
    protected void playerTickProc() throws Throwable {
        ThreadType.checkNoVisualThread();

        TotalMainQTrack currTotalMainQTrack = currentTrackModel.getObject();


        boolean silenceTrack = AbstractPlaylistTypeStrEnum.isSilenceTrack(currTotalMainQTrack);
        long systemRealTime = SystemUtils.getSystemRealTime();
        long lastTickRealTimeLoc = lastTickRealTime.get();
        // Guards against clock jumps and the very first tick, when the stored value is 0. A gap
        // over 5 s is replaced by one nominal interval, so the interval becomes 1000 instead of
        // something like 4 h.
        if (Math.abs(systemRealTime - lastTickRealTimeLoc) > 5_000) {
            lastTickRealTimeLoc = systemRealTime - PLAYER_TICK_INTERVAL;
        }
        long interval = systemRealTime - lastTickRealTimeLoc;

        lastTickRealTime.set(systemRealTime);

        // For silence tracks this position is derived from endSilenceTime rather than from the
        // player.
        long currPlayerTimeMs = getCurrentTimeMsec();
        MediaSegment currSegmentLoc = null;


        // The media segment is read only for a real track that is playing; silence leaves it null,
        // which also keeps audio orders from being marked done.
        if (playing.get() && currTotalMainQTrack != null
                && !silenceTrack) {
            currSegmentLoc = player.getCurrentSegment();
        }

        // The check returns true when everything is fine, so the negation means the player appears
        // stalled.
        boolean notResponding = !checkPlayerNotResponding(currPlayerTimeMs, interval);
        if (notResponding) {
            processPlayerNotResponding();
        }

        if (playing.get() && currTotalMainQTrack != null) {

            PlaylistBaseTrack playlistBaseTrack = currTotalMainQTrack.getPlayerTrack().track;
            // A silence track's length comes from its own duration in seconds, because the player
            // is paused during silence and its duration would be unrelated.
            long currentTrackDurationMSec = silenceTrack
                    ? (playlistBaseTrack.durationSeconds * 1_000L) : getDurationMs();

            if (currPlayerTimeMs > 0) {

                sendEventAboutCurrPosition(currPlayerTimeMs);

                double currMixDurationMs = getCurrentMixDurationSec() * 1_000;
                // The end window starts one mix duration before the end; for example, with 180000
                // ms and fades active (3000 ms) it opens at 177000 ms.
                if (currPlayerTimeMs >= (currentTrackDurationMSec
                        - currMixDurationMs)) {

                    String messsage = String.format("playerTick.run MSECONDS - doEndTrack triggered: "
                                    + "getCurrentTimeMsec() = %d, currentTrackDurationMSec = %d, currentMixDurationMSec = %f",
                            getCurrentTimeMsec(),
                            currentTrackDurationMSec,
                            currMixDurationMs
                    );
                }
            }

            playbackLogHelper.maybeAddLogRecordFromCustomPlayer(
                    currTotalMainQTrack.getPlayerTrack(),
                    currSegmentLoc);

            // Runs on every tick, but the done state is applied only while the first segment
            // (start position 0) is current.
            changeStateForAudioOrderInBackThreadAsSafe(currTotalMainQTrack, currSegmentLoc);
        }


    }

    /**
     * Marks the audio order done in the database under the write-API lock. The sender task is
     * notified only when the state actually changed, so repeated ticks on the first segment do not
     * resend. Every failure is logged to the audio-order log and never rethrown.
     */
    protected void changeStateForAudioOrderInBackThreadAsSafe(TotalMainQTrack currentTrackLoc,
                                                              MediaSegment segment) throws Throwable {
        Long audioOrderServerId = null;
        boolean enableToSetDone = false;
        try {
            ThreadType.checkNoVisualThread();
            enableToSetDone = isEnableToSetDoneStatusForAudioOrder(currentTrackLoc, segment);
            if (enableToSetDone) {

                audioOrderServerId = currentTrackLoc.getPlayerTrack().audioOrder.getServerId();

                boolean newStateWasApplied = false;

                synchronized (getDbApiWrite()) {

                    newStateWasApplied = getDbApiWrite().setStateDoneByAudioOrderServerId(
                            this.getAppLogger(),
                            getObjectMapper(),
                            audioOrderServerId
                    );
                }

                if (newStateWasApplied) {
                    String message = String.format("audio order command [%s] did begin play", audioOrderServerId);
                    getAppLogger().infoForAudioOrderLog(TAG, message, null);


                    AudioOrderStateSenderTask.getInstance().addEventToWork();
                }
            }
        } catch (Throwable ex) {
            String message = AudioOrder.makeErrorMessage("changeStateForAudioOrderInBackThreadAsSafe: ",
                    audioOrderServerId);
            message += ("; enableToSetDone = " + enableToSetDone);
            getAppLogger().infoForAudioOrderLog(TAG, message, ex);
        }

    }

    protected ObjectMapper getObjectMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    /**
     * All conditions must hold: the track is from the orders queue, is not silence, carries an
     * audio order, and the current segment starts at 0 ms, which marks playback as begun.
     */
    protected boolean isEnableToSetDoneStatusForAudioOrder(TotalMainQTrack currentTrackLoc,
                                                           MediaSegment segment) {
        boolean enable = false;
        if (
                currentTrackLoc != null
                        && currentTrackLoc.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE
                        && currentTrackLoc.getPlayerTrack() != null
                        && !AbstractPlaylistTypeStrEnum.isSilenceTrack(currentTrackLoc)
                        && currentTrackLoc.getPlayerTrack().audioOrder != null
                        && segment != null
                        && segment.startPositionMsec == 0
                ) {
            enable = true;
        }

        return enable;
    }


    // content types: 0 - audio, 1 - video, 2 - karaoke (played by the audio player)
    private void preparePlayerByContentType(int contentType) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (contentType == 2) {
            contentType = 0;
        }

        boolean needPrepare = (player.getContentType() != contentType);
        if (needPrepare) {
            PlayerInterfaces.Player createdPlayer = getPlayerProvider().preparePlayer(contentType);
            setPlayer(createdPlayer);
            createdPlayer.setAutoPlay(true);
            errorVariable.set(false);
        }
    }

    protected PlayerProvider getPlayerProvider() {
        return PlayerProvider.getInstance();
    }

    /**
     * Returns an empty string when the track has no cached file.
     */
    private String getFileUrl(TotalMainQTrack totalMainQTrackLoc) {
        String result = "";
        File file = getCacheUtils().getCachedFileReadOnly(
                getAppLogger(), Config.getFileCacheFolder(), totalMainQTrackLoc);
        if (file != null) {
            result = FileUtils.getFileUrl(file);
        }

        return result;
    }

    protected CacheUtils getCacheUtils() {
        return CacheUtils.getInstance();
    }

    /**
     * The overlap between tracks is either 3 s or 0 s. It is 3 s only with a current track, fades
     * enabled globally, and fades not disabled on that track.
     */
    public double getCurrentMixDurationSec() {
        double result = 0;
        if (currentTrackModel.getObject() != null
                && fadeEnabled.get()
                && !currentTrackModel.getObject().getPlayerTrack().getFadeDisabled()
                ) {
            result = 3.0;
        }

        return result;
    }

    /**
     * Sends whole seconds, truncating the position; for example, 2999 ms is sent as 2.
     */
    protected void sendEventAboutCurrPosition(long currPlayerTimeMs) {
        Provider.getAppWrapper().getBus().send(
                Events.playerTickEvent((int) (currPlayerTimeMs / 1_000)));
    }


    /**
     * Refuses when the player is stopped or blocked, otherwise when a jack pause is active. When
     * the optional API-external logger is given, the refusal reason is recorded there. Only if
     * those checks pass does it ask whether the required players are initialized.
     */
    protected boolean isEnableToPlayNextTracForNewQueues(
            ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger,
            TotalMainQTrack totalMainQTrack
    ) throws Throwable {
        ThreadType.checkNoVisualThread();
        String currFuncName = "isEnableToPlayNextTrack: ";

        boolean enable = true;
        if (stopped.get() || blocked.get()) {
            enable = false;
            if (apiExtSetPlayerTrackLogger != null) {
                String message = currFuncName
                        + String.format("stopped = %s, blocked = %s", stopped, blocked);
                apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(), message);
            }
        }  else {
            synchronized (jackPausingFlagModel) {
                if (jackPausingFlagModel.getObject()) {
                    enable = false;
                    if (apiExtSetPlayerTrackLogger != null) {
                        String message = currFuncName
                                + String.format("jackPausingFlagModel = %s", jackPausingFlagModel.getObject());
                        apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(), message);
                    }
                }
            }
        }

        if (enable) {
            enable = isPresentInitedPlayers(totalMainQTrack);
        }

        return enable;
    }

    /**
     * Silence tracks are always playable. Other tracks must be available and then either marked
     * for online playback or present in the stream cache. Every refusal, including a null track,
     * is logged as a surprise event rather than thrown.
     */
    protected boolean enableTrackToPlay(PlayerTrack newTrack) {
        boolean enable = false;
        if (newTrack != null) {
            boolean silenceTrack = newTrack.isSilence();
            if (silenceTrack) {
                enable = true;
            } else {
                boolean newTrackAvailable = TrackUtils.isAvailable(newTrack.track,
                        RuntimeCache.getInstance());
                if (newTrackAvailable) {
                    boolean needToPlayOnline = newTrack.isNeedToPlayOnline();
                    if (needToPlayOnline) {
                        enable = true;
                    } else {
                        boolean cached = getDbApiRead().isStreamCached(newTrack.track);
                        if (cached) {
                            enable = true;
                        } else {
                            String message = DevEnum.SURPRISE_EVENT.getName()
                                    + "\nnewTrack is not available to play !! how it possible????"
                                    + String.format("\n newTrackAvailable = %s, cached = %s",
                                    newTrackAvailable, cached)
                                    + "\n newTrack.track = " + newTrack.track.name;

                            Exception exception = new Exception(message);
                            getAppLogger().logError(TAG,  null, exception);
                        }
                    }
                } else {
                    String message = DevEnum.SURPRISE_EVENT.getName()
                            + "\nnewTrack is not available to play !! how it possible????"
                            + String.format("\n newTrackAvailable = %s", newTrackAvailable)
                            + "\n newTrack.track = " + newTrack.track.name;
                    Exception exception = new Exception(message);
                    getAppLogger().logError(TAG, null, exception);
                }
            }
        } else {
            String message = DevEnum.SURPRISE_EVENT.getName()
                    + "\nnewTrack is null!! how it possible????";
            Exception exception = new Exception(message);
            getAppLogger().logError(TAG,  null, exception);
        }
        return enable;
    }




    /**
     * Only the operations thread may call this, which is enforced by the caller's class name. The
     * tick gate is closed during the switch and reopened in finally, so the tick resumes even if
     * the switch throws. When the track is refused, the gate is left untouched and false is
     * returned.
     */
    public boolean changeTrackForNewQueues(TotalMainQTrack totalMainQTrack,
                                           boolean needAutoPlay,
                                           String classCaller) throws Throwable {
        ThreadType.checkNoVisualThread();
        AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(classCaller,
                CustomPlayerOperationsThread.class.getSimpleName());


        Objects.requireNonNull(totalMainQTrack);
        Objects.requireNonNull(totalMainQTrack.getPlayerTrack());
        boolean successNewTrackApplied = false;
        boolean enableToChange = isEnableToPlayNextTracForNewQueues(
                totalMainQTrack.getPlayerTrack().apiExtSetPlayerTrackLogger, totalMainQTrack);
        if (enableToChange) {
            try {
                enableToWorkPlayerTickModel.setObject(false);
                successNewTrackApplied = changeTrackInBackThread(totalMainQTrack, needAutoPlay);
            } catch (Throwable ex) {
                throw ex;
            } finally {
                enableToWorkPlayerTickModel.setObject(true);
            }
        }
        return successNewTrackApplied;
    }

    /**
     * The order matters. The old player is captured before the player may be replaced, parameters
     * and fades are built from it, the new current track is set, the video mode is chosen, and
     * then the old player is released or faded out. With autoplay the result reflects confirmed
     * playback; without autoplay the track is only prepared paused and false is returned.
     */
    protected boolean changeTrackInBackThread(TotalMainQTrack totalMainQTrackNext,
                                            boolean needAutoPlay) throws Throwable {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(totalMainQTrackNext);
        Objects.requireNonNull(totalMainQTrackNext.getPlayerTrack());

        boolean successSwitchedToNextTrack = false;
        boolean availableTrackToPlay = enableTrackToPlay(totalMainQTrackNext.getPlayerTrack());

        if (availableTrackToPlay) {
            // Captured before preparePlayerByContentType, because that call may replace the player
            // and the fade-out must still target the outgoing one.
            PlayerInterfaces.Player oldPlayer = player;
            // Keeps the raw 0, 1 or 2 here; the karaoke-to-audio mapping happens only inside
            // preparePlayerByContentType, so the checks below still see 2 for karaoke.
            int playerContentType = getTrackPlayerType(totalMainQTrackNext.getPlayerTrack());
            preparePlayerByContentType(playerContentType);
            PrepareParams params = new PrepareParams();
            boolean autoPlay = needAutoPlay;

            // Silence tracks keep default parameters; playWithParams handles them without
            // preparing a player.
            if (!AbstractPlaylistTypeStrEnum.isSilenceTrack(totalMainQTrackNext)) {
                try {
                    updateOrderLogsBeforeCreatePlayingParamsFtFadesAsSafe(totalMainQTrackNext);
                    params = createPlayingParamsFtFades(oldPlayer, totalMainQTrackNext, playerContentType);
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG,  "", ex);
                } finally {
                    // The after-stage order log is written in finally, so it records the
                    // parameters even when building them failed.
                    updateOrderLogsAfterCreatePlayingParamsFtFadesAsSafe(totalMainQTrackNext, params);
                }
            }
            lastPlayedTrack = currentTrackModel.getObject();
            // Stamps when playing was attempted, before the switch itself starts.
            totalMainQTrackNext.getPlayerTrack().tryStartPlayingTimeMs = System.currentTimeMillis();
            setCurrentTrack(totalMainQTrackNext);

            // Choose appropriate video player
            if (RuntimeCache.getInstance().isVideoEnabled()) {
                if (playerContentType == 1) {
                    VideoController.getInstance().changeMode(
                            VideoController.VideoMode.ANNOUNCE_OR_MAIN_SCHEDULE_VIDEO);
                } else if (playerContentType == 0) {
                    VideoController.getInstance().changeMode(
                            VideoController.VideoMode.BACK_VIDEO);
                }
            }

            // Runs only when a different player took over. An outgoing video player is released
            // when no video frame exists or the next track is karaoke. An outgoing audio player is
            // faded out with the computed delay and duration, which overlaps it with the incoming
            // track.
            if (oldPlayer != player) {
                if (oldPlayer.getContentType() == 1
                        && VideoController.getInstance().getVideoFrame() == null) {
                    releaseVideoPlayerIfNeed();
                } else if (oldPlayer.getContentType() == 1
                        && playerContentType == 2) {
                    releaseVideoPlayerIfNeed();
                } else if (oldPlayer.getContentType() == 0) {
                    oldPlayer.fadeOut(params.fadeOutDelay, params.fadeOutDuration);
                }
            }
            if (autoPlay) {
                successSwitchedToNextTrack = playWithParamsAsSafe(params);
            } else {
                // Prepares paused: playing and pause flags flip, autoplay is turned off, and no
                // completion callback is passed, so nothing waits here.
                setPauseState(true);
                AppManager.getInstance().runGarbageCollector();
                player.setAutoPlay(false);
                player.prepareWithParams(params, null);
            }
        }
        return successSwitchedToNextTrack;

    }


    /**
     * Desktop platforms release the video player, while Android pauses it and drops the reference.
     */
    protected void releaseVideoPlayerIfNeed() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (!OSValidator.getInstance().isAndroid()) {
            PlayerProvider.getInstance().releaseVideoPlayer();
        } else {
            PlayerProvider.getInstance().pauseVideoPlayerAndSetAsNull();
        }
    }

    /**
     * With no current track, there is no fade out. Switching from a video player to audio also
     * disables the fade out regardless of the track setting.
     */
    protected boolean defineNoFadeForCurrent(
            PlayerInterfaces.Player oldPlayer, int playerContentType) {
        boolean noFadeForCurrent = true;
        if (currentTrackModel.getObject() != null) {
            noFadeForCurrent = currentTrackModel.getObject()
                    .getPlayerTrack().getFadeDisabled();
        }

        if (oldPlayer.getContentType() == 1
                && playerContentType == 0) {
            noFadeForCurrent = true;
        }
        return noFadeForCurrent;
    }


    /**
     * Fade timings depend on time left on the outgoing player. Example: 3500 ms left, both tracks
     * fading, same player without crossfade gives fade-out delay 500, fade-out 3000, fade-in delay
     * 3500, fade-in 3000. With crossfade the fade-in delay becomes 1500. With 10000 ms left the
     * delay is 0 and the fade-out lasts 3000. When fades are off globally, all four stay 0.
     */
    protected PrepareParams createPlayingParamsFtFades(PlayerInterfaces.Player oldPlayer,
                                                       TotalMainQTrack totalMainQTrackNext,
                                                       int playerContentType) throws Throwable {

        PrepareParams params = new PrepareParams();

        if (fadeEnabled.get()) {
            long fadeOutDelay = 0;
            long fadeOutDuration = 0;
            long fadeInDelay = 0;
            long fadeInDuration = 0;



            // Clamped at 0, so a position past the end gives no fade window rather than a negative
            // one.
            long timeBeforeEndMs =
                    Math.max(0L, oldPlayer.getDurationMsec() - oldPlayer.getPositionMsec());

            boolean noFadeForCurrent = defineNoFadeForCurrent(oldPlayer, playerContentType);
            boolean noFadeForNext = totalMainQTrackNext.getPlayerTrack().getFadeDisabled();
            // Video never fades in.
            if (playerContentType == 1) {
                noFadeForNext = true;
            }

            fadeOutDelay = 0L;
            long border1 = 4 * 1_000;
            // Only the last 4 s get a delay: the fade-out starts 3 s before the end. For example,
            // 2000 ms left gives a delay of 0 and a 2000 ms fade-out.
            if (timeBeforeEndMs >= 0L && timeBeforeEndMs <= border1) {
                fadeOutDelay = timeBeforeEndMs - Math.min(timeBeforeEndMs, 3L * 1_000);
            }

            fadeOutDuration = 0L;
            if (!noFadeForCurrent) {
                fadeOutDuration = Math.min(3 * 1_000, timeBeforeEndMs);

            }

            fadeInDuration = 0;
            if (!noFadeForNext) {
                fadeInDuration = 3 * 1_000;
            }

            // By default the next track fades in after the old one has fully faded out.
            fadeInDelay = fadeOutDelay + fadeOutDuration;

            if (!noFadeForNext
                 //some players do not support cross fade
                    && ((oldPlayer != player) || player.isCrossFadeSupported())) {
                // An overlapping fade-in starts 1 s after the fade-out begins, but only if a
                // separate player exists or the current one can crossfade.
                fadeInDelay = fadeOutDelay + 1 * 1_000;
            }

            params.fadeInDelay = fadeInDelay;
            params.fadeInDuration = fadeInDuration;
            params.fadeOutDelay = fadeOutDelay;
            params.fadeOutDuration = fadeOutDuration;
        }

        // The error flag is cleared so an error during the coming playback is handled by onError
        // again.
        errorVariable.set(false);

        // Playback starts at the track's offset rather than at 0.
        params.positionMsec = totalMainQTrackNext.getPlayerTrack().offsetMs;
        params = determineUrlFtSegmentsAsSafe(params, totalMainQTrackNext);

        params.soundVolTrackType = totalMainQTrackNext.getPlayerTrack().getSoundVolTrackType();

        params.currentTrack = totalMainQTrackNext;
        return params;
    }


    /**
     * For online playback the URL comes from the track's required quality description; an m3u8 URL
     * is downloaded and parsed into media segments. For local playback the cached file's URL is
     * used, and an m3u8 file is parsed with the session's encryption keys. Failures are logged,
     * and for order-queue tracks also to the order log; the parameters are returned as filled so
     * far.
     */
    protected PrepareParams determineUrlFtSegmentsAsSafe(PrepareParams params,
                                                         TotalMainQTrack totalMainQTrackNext) {
        try {

            params.needToPlayOnline = totalMainQTrackNext.getPlayerTrack().isNeedToPlayOnline();
            if (params.needToPlayOnline) {
                params.url = totalMainQTrackNext.getPlayerTrack()
                        .getTrack().trackQualityDescrMustBe.url;

                boolean m3u8Url = FileUtils.isM3u8File(params.url);

                if (m3u8Url) {
                    byte [] m3u8FileAsBytes =
                            Provider.getAppWrapper().getApiClient().downloadFile(params.url, true);

                    M3u8Parser m3U8Parser = new M3u8Parser(getAppLogger());
                    M3u8Holder m3UHolder = m3U8Parser.parseByteArrayAsSafe(m3u8FileAsBytes);
                    if (m3UHolder != null) {
                        params.mediaSegments = m3UHolder.getMediaSegments();
                    }
                }
            } else {
                params.url = getFileUrl(totalMainQTrackNext);

                File file = getCacheUtils().getCachedFileReadOnly(
                        getAppLogger(), Config.getFileCacheFolder(), totalMainQTrackNext);
                if (FileUtils.isM3u8File(file)) {
                    M3u8Holder m3UHolder = new M3u8Parser(this.getAppLogger()).parseFile(
                            file,
                            Provider.getAppWrapper().getPrivateSession().encKeys,
                            false
                    );
                    if (m3UHolder != null) {
                        params.mediaSegments = m3UHolder.getMediaSegments();
                    }
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);

            if (totalMainQTrackNext.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE) {
                getAppLogger().infoForAudioOrderLog(TAG, "", ex);
            }
        }

        return params;

    }


    //It is need to use for a debug only
    protected void addPlayPauseSeekCmdsToLogs(String cmdName) {

    }



    /**
     * Must run on the tick thread. Passing null parameters makes playWithParams simply resume the
     * existing player.
     */
    private void playSync() throws Throwable {
        ThreadType.checkNoVisualThread();
        ThreadType.checkEnabledThread(playerTickThread.getThreadId());

        addPlayPauseSeekCmdsToLogs("PLAY()");
        playWithParamsAsSafe(null);

    }


    /**
     * Failures count as an unsuccessful switch and are only logged.
     */
    private boolean playWithParamsAsSafe(PrepareParams params) {
        boolean success = false;
        try {
            success = playWithParams(params);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        return success;
    }

    //Call it in a non visual thread
    private boolean playWithParams(PrepareParams params) throws Throwable {
        ThreadType.checkNoVisualThread();


        boolean successSwitched = false;
        errorVariable.set(false);
        if (stopped.get()) {
            return successSwitched;
        }

        if (blocked.get()) {
            return successSwitched;
        }

        if (currentTrackModel.getObject() == null) {
            return successSwitched;
        }

        String sourceName = currentTrackModel.getObject().getPlayerTrack().playlist != null
                ?
                currentTrackModel.getObject().getPlayerTrack().playlist.getName()
                :
                currentTrackModel.getObject().getPlayerTrack().playerTrackSource.name();

        if (AbstractPlaylistTypeStrEnum.isSilenceTrack(currentTrackModel.getObject())) {
            successSwitched = playSilence(currentTrackModel.getObject());
        } else {
            setPauseState(false);
            // Resets the not-responding baseline so the next check measures from the new playback
            // start.
            startTrackRealTime.set(0);
            int contentType = getTrackPlayerType(
                    currentTrackModel.getObject().getPlayerTrack()
            );

            preparePlayerByContentType(contentType);

            if (params != null) {
                player.setAutoPlay(true);
                long startSwitchingTimeMs = System.currentTimeMillis();

                // Counted down once by the done callback; the model carries the callback's result
                // back to this thread.
                CountDownLatch countDownLatch = new CountDownLatch(1);
                Model<Boolean> successSwithedModel = new Model<>(false);


                // Runs on the player's callback thread. It announces the track change, shows the
                // video view for video content and reports whether the player became ready.
                RunnableWithParam<Boolean> doneRunnable = new RunnableWithParam<Boolean>() {

                    @Override
                    public void run(Boolean hasPlayerReady) {
                        onCurrentTrackChangedEvent();
                        boolean successSwitched = false;
                        if (getCurrentTrack() == null) {
                            String message = ("OOPS! CustomPlayer:getCurrentTrack() is NULL "
                                    + "in switching process!!");
                            getAppLogger().logError(TAG,
                                    "", new Exception(message));
                        } else {
                            if (getCurrentTrack().getPlayerTrack().getContentType()
                                    .equals(ContentType.VIDEO)
                                    ) {
                                showVideoPlayer();
                            }

                            successSwitched = hasPlayerReady;
                            if (hasPlayerReady) {
                                successSwitched = true;
                            }
                        }

                        if (!successSwitched) {
                            long switchingDiffMs = getThreadUtils().determineDiffMs(startSwitchingTimeMs);
                            String message = String.format("Switching is failed! successSwitched == false "
                                    + ";switchingDiffMs = %s ms", switchingDiffMs);
                            getAppLogger().logError(TAG, "", new Exception(message));
                        }
                        successSwithedModel.setObject(successSwitched);
                        countDownLatch.countDown();
                    }

                };




                AsyncRXTask.doInBackgroundAsSafe(
                        () -> player.prepareWithParams(params, doneRunnable));

                // Blocks until the callback counts down the latch or the 6000 ms limit passes. If
                // it times out, the model keeps its initial false.
                ThreadUtils.getInstance().awaitFtCicleAndMaxWaitTime(
                        countDownLatch,
                        MAX_WAITING_TIME_FOR_PLAYER_SUCCESS_PLAY_MILLIS);

                successSwitched = successSwithedModel.getObject();

                //do it sync!
                player.sendFlagToReCreateSepProcPlayerAsSafe(successSwitched);

                if (!successSwitched) {
                    long switchingDiffMs = getThreadUtils().determineDiffMs(startSwitchingTimeMs);
                    String message = String.format("successSwitched == false (!)"
                            + "; switchingDiffMs = %s ms", switchingDiffMs)
                            + "\n " + getCustomPlayerStateToLog();
                    // The flag false keeps the alert unpublished, but onError still queues a
                    // play-next action and notifies the separate-process provider.
                    onError(params, new Exception(message), false);
                }
            } else {
                player.play();
                successSwitched = true;
            }



        }

        return successSwitched;
    }

    public static DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    public static DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    public static DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }


    /**
     * Pending show and hide posts are cancelled first so a stale hide cannot override this show;
     * the show is posted with no delay.
     */
    public void showVideoPlayer() {
        rxHandler.removeCallbacks(showVideoPlayerRunnable);
        rxHandler.removeCallbacks(hideVideoPlayerRunnable);

        rxHandler.postDelayed(showVideoPlayerRunnable, 0);
    }

    /**
     * Cancels any pending show or hide, so only this hide, after delayMs, remains scheduled.
     */
    public void hideVideoPlayer(long delayMs) {
        rxHandler.removeCallbacks(showVideoPlayerRunnable);
        rxHandler.removeCallbacks(hideVideoPlayerRunnable);

        rxHandler.postDelayed(hideVideoPlayerRunnable, delayMs);
    }


    /**
     * Silence is timed by the wall clock: the real player is paused and the end time is set to now
     * plus the track's duration. For example, a 30 s silence started at time T ends at T + 30000.
     * The enable checks are repeated here because the silence path skips the player checks.
     */
    protected boolean playSilence(TotalMainQTrack currTrack) throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean successPlayingStart = false;
        errorVariable.set(false);

        boolean enableToPlay = isEnableToPlayNextTracForNewQueues(null, currTrack);
        if (enableToPlay) {
            player.pause();
            long endSilenceTimeLoc = System.currentTimeMillis()
                    + (currentTrackModel.getObject().getPlayerTrack().getDurationSec() * 1_000);
            endSilenceTime.set(endSilenceTimeLoc);
            setPauseState(false);
            startTrackRealTime.set(0);
            onCurrentTrackChangedEvent();
            successPlayingStart = true;
        }

        return successPlayingStart;
    }

    /**
     * After stop, every play or track change is refused until start() or an unblock clears the
     * stopped flag; the current track is dropped and listeners are notified.
     */
    public void stop() throws Throwable {
        ThreadType.checkNoVisualThread();
        errorVariable.set(false);
        stopped.set(true);
        playing.set(false);
        player.pause();
        setCurrentTrack(null);
        onCurrentTrackChangedEvent();
    }

    /**
     * Only clears the flags; nothing starts playing until the next track change or play request.
     */
    public void start() {
        errorVariable.set(false);
        stopped.set(false);
    }

    /**
     * A stopped player asks the operations thread for the next track. A playing and unpaused
     * player is paused; any other state resumes. Pause and resume both wait for the tick thread to
     * finish.
     */
    public void playOrPause() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (stopped.get()) {
            CustomPlayerAction customPlayerAction = new CustomPlayerAction(
                    CustomPlayerActionType.PLAY_NEXT,
                    CustomPlayerActionSource.CUSTOM_PLAYER_playOrPause
            );
            CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
        } else if (playing.get() && !pause.get()) {
            // playing now
            pauseAsync(true);
        } else {
            playAsync(true);
        }
    }

    /**
     * The play runs on the tick thread as a PLAY event; needToWait is passed to addEvent.
     */
    public void playAsync(boolean needToWait) throws Throwable {
        ThreadType.checkNoVisualThread();
        RunnableAsSafe runnableAsSafe = new RunnableAsSafe(this.getAppLogger(), () -> {
            playSync();
        });

        PlayerTickEvent playerTickEvent = new PlayerTickEvent(
                PlayerTickType.PLAY, runnableAsSafe);
        playerTickThread.addEvent(playerTickEvent, needToWait);
    }

    /**
     * Routed through the tick thread like play, so pause and play execute in the order they were
     * queued.
     */
    public void pauseAsync(boolean needToWait) throws Throwable {
        ThreadType.checkNoVisualThread();
        RunnableAsSafe runnableAsSafe = new RunnableAsSafe(this.getAppLogger(), () -> {
            pauseSync();
        });
        PlayerTickEvent playerTickEvent = new PlayerTickEvent(
                PlayerTickType.PAUSE, runnableAsSafe);
        playerTickThread.addEvent(playerTickEvent, needToWait);
    }

    /**
     * The target position is captured in the event and applied later on the tick thread.
     */
    public void seekAsync(final long positionMs, boolean needToWait) throws Throwable {
        ThreadType.checkNoVisualThread();
        RunnableAsSafe runnableAsSafe = new RunnableAsSafe(this.getAppLogger(), () -> {
            seekSyncAsSafe(positionMs);
        });
        PlayerTickEvent playerTickEvent = new PlayerTickEvent(
                PlayerTickType.SEEK, runnableAsSafe);
        playerTickThread.addEvent(playerTickEvent, needToWait);
    }


    /**
     * Logs and swallows any failure so a bad seek does not break the tick thread.
     */
    private void seekSyncAsSafe(long positionMSec) {
        try  {
            ThreadType.checkNoVisualThread();
            ThreadType.checkEnabledThread(playerTickThread.getThreadId());
            seekSync(positionMSec);

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Ignored when stopped, without a track, or in silence. The player must report ready, and
     * tracks that cannot be skipped or paused are never moved. The not-responding baseline is
     * reset even when the seek was skipped.
     */
    protected void seekSync(long positionMSec) throws Throwable {
        ThreadType.checkNoVisualThread();
        ThreadType.checkEnabledThread(playerTickThread.getThreadId());


        if (!(stopped.get() || getCurrentTrack() == null)) {
            if (!isSilenceMode()) {

                if (player.isReady()) {
                    boolean canSkipCurrTrack = canSkipOrSetPauseCurrentTrack();
                    if (canSkipCurrTrack) {
                        addPlayPauseSeekCmdsToLogs("SEEK()");
                        doPlayerSeek(positionMSec);
                    }
                }

                startTrackRealTime.set(0);
            }
        }
    }


    /**
     * Pauses and waits 200 ms before seeking when the player is playing, then resumes in finally,
     * so playback restarts even if the seek threw.
     */
    private void seekSyncWithWaiting(long positionMSec) throws Throwable {
        ThreadType.checkNoVisualThread();
        ThreadType.checkEnabledThread(playerTickThread.getThreadId());

        boolean playing = player.isPlaying();
        try {
            if (playing) {
                pauseSync();
                ThreadUtils.getInstance().safeSleep(200);
            }

            setTrackPositionInCycle(positionMSec);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        } finally {
            if (playing) {
                playSync();
            }
        }
    }


    //it needs for seriously re-set play position
    protected void setTrackPositionInCycle(long positionMSec) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean exit = false;
        int usingTime = 0;
        long positionMin = 0;
        long positionMax = 0;
        Model<Long> currPlayerPositionModel = new Model<>(0L);

        doPlayerSeek(positionMSec);
        ThreadUtils.getInstance().safeSleep(TIME_SEEK_WAITING_900);
        usingTime += TIME_SEEK_WAITING_900;

        currPlayerPositionModel.setObject(player.getPositionMsec());

        positionMin = currPlayerPositionModel.getObject() - TIME_SEEK_DIFF_1500;
        positionMax = currPlayerPositionModel.getObject() + TIME_SEEK_DIFF_1500;
        if (positionMin <= positionMSec
                && positionMax >= positionMSec) {
            exit = true;
        }
        if (usingTime >= MAX_TIME_SEEK_WAITING) {
            exit = true;
        }


        String message = String.format("setTrackPositionWithWaiting: usingTime = %s ms, \n"
                        + "MAX_TIME_SEEK_WAITING = %s ms, currPlayerPosition = %s ms,\n"
                        + "positionMin = %s ms, positionMax = %s ms, \nneed to seek positionMSec = %s ms",
                usingTime, MAX_TIME_SEEK_WAITING, currPlayerPositionModel.getObject(),
                positionMin, positionMax, positionMSec);


    }

    /**
     * The position event goes out before the seek, so listeners see the target at once.
     */
    protected void doPlayerSeek(long positionMSec) throws Throwable {
        sendEventAboutCurrPosition(positionMSec);
        player.seek(positionMSec);

    }

    protected VisualUtils getVisualUtils(){
        return Provider.getPlatformWrapper().getVisualUtils();
    }



    /**
     * Must run on the tick thread. Nothing happens when stopped, blocked or in silence. Announce,
     * audio-order and API-external tracks cannot be paused, so the flags and player are left as
     * they are for them.
     */
    private void pauseSync() throws Throwable {
        ThreadType.checkNoVisualThread();
        ThreadType.checkEnabledThread(playerTickThread.getThreadId());

        errorVariable.set(false);
        if (stopped.get()) {
            return;
        }

        if (blocked.get()) {
            return;
        }

        if (isSilenceMode()) {
            return;
        }
        boolean canSkipCurrTrack = canSkipOrSetPauseCurrentTrack();

        if (canSkipCurrTrack) {
            addPlayPauseSeekCmdsToLogs("PAUSE()");
            setPauseState(true);
            player.pause();
        }

    }


    /**
     * Returns null without a current track. On failure the error goes to both the order log and
     * the error log, and the object built so far, if any, is returned.
     */
    public OrderLogCurrPlayingTrack getOrderLogCurrPlayingTrackAsSafe() {
        OrderLogCurrPlayingTrack track = null;
        try {
            if (currentTrackModel.getObject() != null) {
                track = new OrderLogCurrPlayingTrack();
                track.setTrackIdent(currentTrackModel.getObject().getPlayerTrack().getTrack().getTrackIdent());
                track.setPrivacyQueueEnum(currentTrackModel.getObject().getQueueId().toString());
                track.setPlayPositionMs(getCurrentTimeMsec());
                track.setDurationMs(getDurationMs());
            }
        } catch (Throwable ex) {
            getAppLogger().infoForAudioOrderLog(TAG, "", ex);
            getAppLogger().logError(TAG, "", ex);
        }


        return track;


    }

    /**
     * Writes without taking the model's lock, unlike the clone getter.
     */
    protected void setCurrentTrack(TotalMainQTrack newCurrentTrack) {
        currentTrackModel.setObject(newCurrentTrack);

    }

    public TotalMainQTrack getCurrentTrack() {
        return currentTrackModel.getObject();
    }

    /**
     * True when there is no current track or the current one is silence.
     */
    public boolean isCurrTrackEmptyOrSilence() {
        boolean emptyOrSilence = false;
        if (getCurrentTrack() == null) {
            emptyOrSilence = true;
        } else {
            emptyOrSilence = isSilenceMode();
        }

        return emptyOrSilence;

    }

    /**
     * Cloned under the model's lock; a null current track is passed as is to
     * TotalMainQTrack.clone.
     */
    public TotalMainQTrack getCurrentTrackAsClone() throws Throwable {
        TotalMainQTrack totalMainQTrackCloned = null;
        synchronized (currentTrackModel) {
            totalMainQTrackCloned = TotalMainQTrack.clone(currentTrackModel.getObject());
        }
        return totalMainQTrackCloned;
    }

    public PlayerTrack getCurrentTrackAsPlayerTrack() {
        PlayerTrack playerTrack = null;
        if (currentTrackModel.getObject() != null) {
            playerTrack = currentTrackModel.getObject().getPlayerTrack();
        }
        return playerTrack;
    }

    private String getCurrentTrackName() {
        return currentTrackModel.getObject() == null
                ? "track is null"
                : currentTrackModel.getObject().getPlayerTrack().track.name;
    }

    /**
     * State labels take precedence over the name, so moving into pause, silence or a block also
     * counts as a new track for the not-responding check.
     */
    private String getCurrentTrackCode() {
        if (isBlocked()) {
            return "blocked...";
        }

        if (isSilenceMode()) {
            return "silence mode...";
        }

        if (!isPlaying()) {
            return "pause...";
        }

        return getCurrentTrackName();
    }


    /**
     * Karaoke is checked before video and maps to 2, video to 1, and everything else to 0.
     */
    private int getTrackPlayerType(PlayerTrack playerTrack) {
        int result = 0;
        if (playerTrack.getContentType().equals(ContentType.KARAOKE)) {
            result = 2;
        } else if (playerTrack.getContentType().isVideo()) {
            result = 1;
        }
        return result;
    }


    /**
     * The old player's listener is not detached here.
     */
    private void releasePlayer() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (player != null) {
            long lastPosition = player.getPositionMsec();
            player = new EmptyPlayer();
        }
    }


    /**
     * For silence the position is the duration minus the remaining wall-clock time. For example, a
     * 60 s silence with 20000 ms left gives 40000. The remaining time is clamped at 0, and an
     * implausibly large remaining time reports the full duration. Other tracks use the player
     * position clamped at 0.
     */
    public long getCurrentTimeMsec() throws Throwable {
        ThreadType.checkNoVisualThread();

        if ((currentTrackModel.getObject() != null) && AbstractPlaylistTypeStrEnum
                .isSilenceTrack(currentTrackModel.getObject())) {
            long timeLeft = Math.max(
                    0L,
                    endSilenceTime.get() - System.currentTimeMillis()
            );
            if (timeLeft > YEAR) {
                return currentTrackModel.getObject().getPlayerTrack().track.durationSeconds * 1_000L;
            }
            return currentTrackModel.getObject().getPlayerTrack().track.durationSeconds * 1_000L - timeLeft;
        } else {
            return Math.max(0L, player.getPositionMsec());
        }
    }


    /**
     * Silence uses the track's own duration; everything else asks the player.
     */
    public long getDurationMs() throws Throwable {
        long result = 0;
        if ((currentTrackModel.getObject() != null) && AbstractPlaylistTypeStrEnum
                .isSilenceTrack(currentTrackModel.getObject())) {
            result = currentTrackModel.getObject().getPlayerTrack().getDurationSec() * 1_000;
        } else {
            result = player.getDurationMsec();
        }
        return result;
    }

    /**
     * Duration without the fade overlap, clamped at 0. For example, 180000 ms with fades gives
     * 177000.
     */
    public long getPureDuration() throws Throwable {
        long duration = (long) (getDurationMs() - getCurrentMixDurationSec() * 1_000);
        if (duration < 0L) return 0L;
        return duration;
    }





    /**
     * True means the not-responding check is skipped: the player is stopped, blocked, silent, not
     * playing, has an empty queue, or is jack-paused.
     */
    public boolean checkSomePlayerStateInRespondingsTest(){
        boolean result = false;
        if (isStopped()  || isBlocked() || isSilenceMode() || !isPlaying() || isEmptyPlayerQueue()
                || getJackPausingFlag()) {
            result = true;
        }
        return result;
    }


    /**
     * Returns false when the player looks stalled. It runs once per 10 s of accumulated tick time,
     * and never in debug builds. The baseline is set to now minus position; for example, now
     * 500000 with position 20000 gives 480000. Later, with now at 540000 and position 25000, real
     * time 60000 differs from position by 35000, over 30000, so the player is stalled. Otherwise,
     * more than 30 s without active music also counts as stalled.
     */
    private boolean checkPlayerNotResponding(long currPlayerTimeMs, long incrementTime) throws Throwable {
        ThreadType.checkNoVisualThread();
        playingIncrement.set(playingIncrement.get() + incrementTime);
        if (playingIncrement.get() < CHECK_PLAYER_NOT_RESPONDING_INTERVAL_MS) return true;

        if (BuildConfigHelper.getInstance().isDebug()) return true;

        playingIncrement.set(0);

        long currentRealTime = SystemUtils.getSystemRealTime();
        long currentPlayerPosition = currPlayerTimeMs;

        String trackCode = getCurrentTrackCode();
        // A new label, or a baseline reset to 0, starts measurement afresh and clears the no-music
        // timer.
        if (!currentTrackCode.equalsIgnoreCase(trackCode) || startTrackRealTime.get() == 0) {
            if (!(currentTrackCode.equalsIgnoreCase(trackCode)) || startTrackRealTime.get() == 0) {
            }
            currentTrackCode = trackCode;
            startTrackRealTime.set(currentRealTime - currentPlayerPosition);
            startNoMusicRealTime.set(0);
        }


        boolean checkStateResult = checkSomePlayerStateInRespondingsTest();
        if (checkStateResult) {
            return true;
        }

        // A separate-process player reported dead is treated as stalled at once, without the
        // timing tests.
        boolean spPlayerStateActive = checkNotRespondingForSPPlayer();
        if (!spPlayerStateActive) {
            return false;
        }

        long positionRealTime = Math.abs(currentRealTime - startTrackRealTime.get());
        if (Math.abs(positionRealTime - currentPlayerPosition) > PLAYER_NOT_RESPONDING_TIMEOUT) {
            String error = String.format("player not responding: [%s], realTime %d sec, playerTime %d sec",
                    currentTrackCode,
                    positionRealTime / 1_000,
                    currentPlayerPosition / 1_000
            );
            getAppLogger().logError(TAG, error, null);
            return false;
        } else {
            AudioManagerWrapper am = getAudioManagerWrapper();
            // The no-music timer starts on the first silent check and clears once music is active
            // again.
            if (!am.isMusicActive()) {
                if (startNoMusicRealTime.get() == 0) {
                    startNoMusicRealTime.set(currentRealTime);
                }
                if (Math.abs(currentRealTime - startNoMusicRealTime.get()) > PLAYER_NOT_RESPONDING_TIMEOUT) {
                    String error = String.format(
                            "player not responding, no music: [%s], realTime %d sec, playerTime %d sec",
                            currentTrackCode,
                            positionRealTime / 1_000,
                            currentPlayerPosition / 1_000
                    );
                    getAppLogger().logError(TAG, error, null);
                    return false;
                }
            } else {
                startNoMusicRealTime.set(0);
            }
        }
        return true;
    }

    /**
     * Returns true when the player is alive. Without a player it also returns true.
     */
    protected boolean checkNotRespondingForSPPlayer() throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean spPlayerAlive = true;
        if (player != null) {
            spPlayerAlive = player.isPlayerAliveForSP();
        }
        return spPlayerAlive;
    }

    protected AudioManagerWrapper getAudioManagerWrapper() {
        return Provider.getPlatformWrapper().getAudioManager();
    }

    /**
     * Debug builds only clear the no-music timer. Otherwise the label is reset so the next check
     * rebaselines, and the operations thread is asked to move to the next track.
     */
    private void processPlayerNotResponding() {
        startNoMusicRealTime.set(0);
        if (BuildConfigHelper.getInstance().isDebug()) {
            return;
        }
        //player is not responding some reasons
        currentTrackCode = "is empty";
        CustomPlayerAction customPlayerAction = new CustomPlayerAction(
                CustomPlayerActionType.PLAY_NEXT_WHEN_PLAYER_IS_NOT_RESPONDING,
                CustomPlayerActionSource.CUSTOM_PLAYER_processPlayerNotResponding
        );
        CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
    }



    private void onCurrentTrackChangedEvent() {
        Provider.getAppWrapper().getBus().send(new Event("fm.player.change.state"));
    }


    /**
     * A fresh load resets the stall baselines so loading time is not counted as drift.
     */
    @Override
    public void onLoaded(boolean loaded) {
        startTrackRealTime.set(0);
        startNoMusicRealTime.set(0);
    }

    @Override
    public void onCompleted() {
        if (currentTrackModel.getObject() != null) {
        }
    }


    /**
     * Forwards every state change as the generic change event; the state, position and segment are
     * not inspected.
     */
    @Override
    public void onPlayerChangeState(
            PlayerInterfaces.PlayerStatePI state,
            long positionMsec,
            MediaSegment currSegment) throws Throwable {
        Provider.getAppWrapper().getBus().send(new Event("fm.player.change.state"));
    }


    /**
     * Runs in the background. Only the first error while the error flag is clear is handled, and
     * the flag stays set until a new play or prepare clears it. It logs, pauses on Android, alerts
     * when asked, and marks an order track not done. In finally it always queues a play-next
     * action and adds event 0 to the separate-process provider, even when the handling threw.
     */
    @Override
    public void onError(PrepareParams preparedParams,
                        Throwable throwableIn,
                        boolean needToPublishError) {

        AsyncRXTask.doInBackgroundHardAsSafe(() -> {
            if (!errorVariable.get()) {
                long startMs = System.currentTimeMillis();
                try {

                    ThreadType.checkNoVisualThread();
                    errorVariable.set(true);

                    getAppLogger().logError(TAG,  "player.onError", throwableIn);
                    addPlayerStateToLog(this);
                    String trackDescr = PrepareParams.getTrackDescriptionToDebug(preparedParams);
                    String message = "player.onError " + "\ntrackDescr = " + trackDescr;
                    getAppLogger().logError(TAG, message, throwableIn);

                    boolean android = getOSValidator().isAndroid();
                    if (android) {
                        player.pause();
                    }

                    String err = Localization.getString(StringKeyFm.error_playing_audio);

                    if (throwableIn != null && throwableIn.getMessage() != null) {
                        err += ": " + throwableIn.getMessage();
                    }

                    if (needToPublishError) {
                        Provider.getAppWrapper().getAlerts().setError(err);
                    }

                    setNoDoneForAudioOrderIfNeedAsSafe(preparedParams, throwableIn);

                } catch (Throwable ex) {
                    getAppLogger().logError(TAG,  "", ex);
                } finally {
                    CustomPlayerAction customPlayerAction = new CustomPlayerAction(
                            CustomPlayerActionType.PLAY_NEXT_WHEN_PLAYER_ON_ERROR,
                            CustomPlayerActionSource.CUSTOM_PLAYER_onError
                    );
                    CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
                    long diffMs = System.currentTimeMillis() - startMs;
                    String message = String.format(
                            "CustomPlayer: onError() execTime = %s ms", diffMs);
                    getAppLogger().logError(TAG, message, null);
                    SeparateProcessPlayerProvider.getInstance().addEvent(0);
                }
            }
        });

    }

    /**
     * Acts only on order-queue tracks. The order is re-read under the write-API lock and moved to
     * NOT_DONE unless it is already in one of the four final or delivered states, which keeps a
     * finished order from being downgraded. The failure description and the unsuccessful-play log
     * stage are stored with it.
     */
    protected void setNoDoneForAudioOrderIfNeedAsSafe(PrepareParams preparedParams,
                                                      Throwable throwableIn) {
        Long audioOrderServerId = null;
        try {
            ThreadType.checkNoVisualThread();
            if (preparedParams != null) {
                TotalMainQTrack currTrack = preparedParams.currentTrack;
                if (currTrack != null) {

                    if (currTrack.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE) {
                        boolean needToFastRebuild = false;
                        synchronized (getDbApiWrite()) {
                            audioOrderServerId = currTrack.getPlayerTrack().audioOrder.getServerId();
                            AudioOrder audioOrder = getDbApiRead().getAudioOrderByServerId(
                                    this.getAppLogger(),
                                    getObjectMapper(),
                                    audioOrderServerId
                            );

                            if ((audioOrder.getCommandState() != AudioOrderCommandStateEnum.NOT_DONE) &&
                                    (audioOrder.getCommandState() != AudioOrderCommandStateEnum.NOT_DONE_DELIVERED) &&
                                    (audioOrder.getCommandState() != AudioOrderCommandStateEnum.DONE) &&
                                    (audioOrder.getCommandState() != AudioOrderCommandStateEnum.DONE_DELIVERED)) {

                                audioOrder.setCommandState(AudioOrderCommandStateEnum.NOT_DONE);
                                String error = AudioOrderStateSenderTask.createLastErrorDescrWhenPlayingErr(
                                        audioOrder.getLocalDateTimeMs(),
                                        audioOrder.getTrackIdent(),
                                        audioOrder.getServerId(),
                                        preparedParams.url);
                                audioOrder.setFailedDescr(error);
                                audioOrder = updateOrderLogWhenPlayingIsNotSuccess(
                                        audioOrder, throwableIn);
                                getDbApiWrite().audioOrderUpdate(this.getAppLogger(), getObjectMapper(), Arrays.asList(audioOrder));
                                needToFastRebuild = true;
                            }
                        }

                        // rebuild outside of synchronized (getDbApiWrite())
                        if (needToFastRebuild) {
                            getQueuesContainer().fastRebuildOrderQueueAsSafe();
                        }
                    }
                }
            }


        } catch (Throwable ex) {
            String message = AudioOrder.makeErrorMessage(
                    "setNoDoneForAudioOrderIfNeedAsSafe: ",
                    audioOrderServerId);
            getAppLogger().infoForAudioOrderLog(TAG, message, ex);
        }
    }

    /**
     * Records the time, the command state (already NOT_DONE by now), the error text and a
     * player-state snapshot in the unsuccessful-play stage, then puts the stage back on the order.
     */
    protected AudioOrder updateOrderLogWhenPlayingIsNotSuccess(AudioOrder audioOrder,
                                                               Throwable throwableIn) throws Throwable {
        OrderLog orderLog = audioOrder.getOrderLog();
        OrderLogStagePlayUnSuccess playUnSuccess = orderLog.getOrderLogStagePlayUnSuccess();
        playUnSuccess.setStageTime(new OrderLogDblTime(new Date().getTime()));
        playUnSuccess.setLocalState(audioOrder.getCommandState());

        playUnSuccess.setError(
                ConvertUtils.getInstance().convertThrowableToString(throwableIn));
        playUnSuccess.setPlayerStates(getOrderLogPlayerStates());

        orderLog.setOrderLogStagePlayUnSuccess(playUnSuccess);
        audioOrder.setOrderLog(orderLog);
        return audioOrder;
    }

    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }


    /**
     * Only the currently attached player is released; callbacks from an older, replaced player are
     * ignored.
     */
    @Override
    public void onRelease(PlayerInterfaces.Player player) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (this.player == player) {
            releasePlayer();
        }
    }


    // announce, audio order and api external tracks can't be skipped or paused
    public boolean canSkipOrSetPauseCurrentTrack() {
        // With no current track anything can be skipped.
        boolean canSkip = true;
        if (getCurrentTrack() != null) {
            PlayerTrack playerTrack = getCurrentTrack().getPlayerTrack();
            if (playerTrack.isAnnounceTrack()
                    || playerTrack.isAudioOrderTrack()
                    || playerTrack.isApiExternalTrackPlaying()) {
                canSkip = false;
            }
        }

        return canSkip;


    }


    /**
     * For example, duration 200000 with position 197000 leaves 3000, under 3500, so the order
     * track no longer counts as playing. A finished player also counts as not playing.
     */
    public boolean isAudioOrderTrackPlaying() throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean playing = false;
        if (currentTrackModel.getObject() != null &&
                currentTrackModel.getObject().getPlayerTrack().isAudioOrderTrack() &&
                player != null) {
            PlayerInterfaces.PlayerStatePI playerStatePI = player.getPlayerState();
            if (playerStatePI != PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED) {
                long diffBeforeEnd = player.getDurationMsec() - player.getPositionMsec();
                if (diffBeforeEnd >= TIME_BEFORE_AUDIO_ORDER_TRACK_END_MILLIS) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Same rule as for audio orders, but with a 10 ms threshold.
     */
    public boolean isApiExternalTrackPlaying() throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean playing = false;
        if (currentTrackModel.getObject() != null &&
                currentTrackModel.getObject().getPlayerTrack().isApiExternalTrackPlaying() &&
                player != null) {
            PlayerInterfaces.PlayerStatePI playerStatePI = player.getPlayerState();
            if (playerStatePI != PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED) {
                long diffBeforeEnd = player.getDurationMsec() - player.getPositionMsec();
                if (diffBeforeEnd >= TIME_BEFORE_API_EXTERNAL_TRACK_END_MILLIS) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * True when no API-external track is playing, or when the track's logger allows it to be
     * interrupted.
     */
    public boolean isApiExternalTrackPlayingAndCanBeBreaked() throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean canBreakApiExternalTrack = true;
        boolean apiExternalTrackPlaying = isApiExternalTrackPlaying();
        if (apiExternalTrackPlaying) {
            canBreakApiExternalTrack = false;
            if ((currentTrackModel.getObject() != null) &&
                    (player != null) &&
                    (currentTrackModel.getObject().getPlayerTrack().apiExtSetPlayerTrackLogger != null) &&
                    (currentTrackModel.getObject().getPlayerTrack().apiExtSetPlayerTrackLogger.isCanBreakMe())
                    ) {
                canBreakApiExternalTrack = true;
            }
        }

        return canBreakApiExternalTrack;
    }


    /**
     * Same rule with the 10 ms announce threshold.
     */
    public boolean isAudioAnnounceTrackPlaying() throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean playing = false;
        if (currentTrackModel.getObject() != null &&
                currentTrackModel.getObject().getPlayerTrack().isAnnounceTrack() &&
                player != null) {
            PlayerInterfaces.PlayerStatePI playerStatePI = player.getPlayerState();
            if (playerStatePI != PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED) {
                long durationMs = player.getDurationMsec();
                long positionMs = player.getPositionMsec();
                long diffBeforeEnd = durationMs - positionMs;
                if (diffBeforeEnd >= TIME_BEFORE_AUDIO_ANNOUNCE_TRACK_END_MILLIS) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * For silence this is the pure duration minus elapsed time. For example, a 60 s silence with
     * fades at 40000 gives 57000 − 40000 = 17000, and it can go negative near the end. For other
     * tracks it is 0 once the player reports finished, and it is 0 without a player.
     */
    public long getTimeBeforeTrackEnding() throws Throwable {
        ThreadType.checkNoVisualThread();

        long diffBeforeEnd = 0;
        if (player != null) {
            if ((currentTrackModel.getObject() != null) && AbstractPlaylistTypeStrEnum
                    .isSilenceTrack(currentTrackModel.getObject())) {
                long durationMs = getPureDuration();
                long currTimeMs = getCurrentTimeMsec();
                diffBeforeEnd = durationMs - currTimeMs;
            } else {
                PlayerInterfaces.PlayerStatePI playerStatePI = player.getPlayerState();
                if (playerStatePI != PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED) {
                    diffBeforeEnd = player.getDurationMsec() - player.getPositionMsec();
                }
            }
        }

        return diffBeforeEnd;
    }

    /**
     * True only while the background video presenter shows a track from the advert back-video
     * without-sound queue.
     */
    public boolean isPlayingAdVideoWOSound() {
        boolean playingAdVideoWOSound = false;

        VideoPlayerPresenter videoPlayerPresenter = getVideoPlayerPresenter();
        if (videoPlayerPresenter != null) {
            TotalMainQTrack currBackVideoTrack =
                    getVideoPlayerPresenter().getCurrentBackgroundTrack();
            if (currBackVideoTrack != null) {
                if (currBackVideoTrack.getQueueId()
                        == PrivacyQueueEnum.ADVERT_BACK_VIDEO_WO_SOUND_QUEUE) {
                    playingAdVideoWOSound = true;
                }
            }
        }

        return playingAdVideoWOSound;
    }

    /**
     * Walks the app wrapper, main presenter and main view, returning null as soon as any link is
     * missing.
     */
    protected VideoPlayerPresenter getVideoPlayerPresenter() {
        VideoPlayerPresenter videoPlayerPresenter = null;
        AppWrapper appWrapper = Provider.getAppWrapper();
        if (appWrapper != null) {
            if (appWrapper.getMainPresenter() != null) {
                if (appWrapper.getMainPresenter().getMainView() != null) {
                    videoPlayerPresenter =
                            appWrapper.getMainPresenter().getMainView().
                                    getVideoPlayerPresenter();
                }
            }
        }
        return videoPlayerPresenter;
    }

    protected Config getConfig() {
        return Config.getInstance();
    }

    /**
     * With video enabled, background videos are allowed when there is no track, or when the track
     * is neither over-important nor video; the silence config widens this to all back videos.
     * Otherwise all are disabled. With video disabled, the result is either no back videos or
     * silence-only, by the same config.
     */
    public EnablePlayBackVideoEnum determineEnablePlayBackVideoByCustomPlayerState() {
        EnablePlayBackVideoEnum result = EnablePlayBackVideoEnum.DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD;
        boolean enablePlaySilenceBackVideo = getConfig().isEnablePlaySilenceBackVideo();
        if (RuntimeCache.getInstance().isVideoEnabled()) {
            if (currentTrackModel.getObject() == null) {
                result = EnablePlayBackVideoEnum.ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE;
                if (enablePlaySilenceBackVideo) {
                    result = EnablePlayBackVideoEnum.ENABLE_ALL_BACK_VIDEOS;
                }
            } else {
                if (currentTrackModel.getObject().getQueueId() != PrivacyQueueEnum.OVER_IMPORTANT_QUEUE
                        &&
                        !currentTrackModel.getObject().getPlayerTrack().getContentType().isVideo()) {

                    result = EnablePlayBackVideoEnum.ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE;
                    if (enablePlaySilenceBackVideo) {
                        result = EnablePlayBackVideoEnum.ENABLE_ALL_BACK_VIDEOS;
                    }
                }
            }
        } else {
            result = EnablePlayBackVideoEnum.DISABLE_BACK_VIDEOS_FT_SILENCE;
            if (enablePlaySilenceBackVideo) {
                result = EnablePlayBackVideoEnum.ENABLE_SILENCE_ONLY;
            }
        }


        return result;
    }

    /**
     * Re-reads the order by its local id under the write-API lock, stamps the before-parameters
     * stage and writes it back. Failures go only to the order log.
     */
    protected void updateOrderLogsBeforeCreatePlayingParamsFtFadesAsSafe(TotalMainQTrack totalMainQTrack) {
        if (totalMainQTrack != null) {


            if (totalMainQTrack.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE) {
                Long audioOrderServerId = null;
                try {
                    synchronized (getDbApiWrite()) {
                        Long audioOrderId = totalMainQTrack.getPlayerTrack().audioOrder.getId();

                        AudioOrder audioOrder = getDbApiRead().getAudioOrderById(
                                this.getAppLogger(), getObjectMapper(), audioOrderId
                        );

                        audioOrderServerId = audioOrder.getServerId();

                        audioOrder = fillOrderLogStageBeforeMakeParams(audioOrder);
                        getDbApiWrite().audioOrderUpdate(this.getAppLogger(),
                                getObjectMapper(),
                                Arrays.asList(audioOrder));
                    }
                } catch (Throwable ex) {
                    String message = AudioOrder.makeErrorMessage(
                            "CustomPlayer: updateOrderLogsBeforeCreatePlayingParamsFtFadesAsSafe",
                            audioOrderServerId);
                    getAppLogger().infoForAudioOrderLog(TAG, message, ex);
                }
            }

        }

    }

    /**
     * Mirror of the before-stage update, run after the parameters are built; it records what those
     * parameters turned out to be.
     */
    protected void updateOrderLogsAfterCreatePlayingParamsFtFadesAsSafe(TotalMainQTrack totalMainQTrack,
                                                                        PrepareParams params) {
        if (totalMainQTrack != null) {

            if (totalMainQTrack.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE) {
                Long audioOrderServerId = null;
                try {
                    synchronized (getDbApiWrite()) {
                        Long audioOrderId = totalMainQTrack.getPlayerTrack().audioOrder.getId();
                        AudioOrder audioOrder = getDbApiRead().getAudioOrderById(
                                this.getAppLogger(), getObjectMapper(), audioOrderId
                        );

                        audioOrderServerId = audioOrder.getServerId();
                        audioOrder = fillOrderLogStageAfterMakeParams(audioOrder, params);
                        getDbApiWrite().audioOrderUpdate(this.getAppLogger(),
                                getObjectMapper(),
                                Arrays.asList(audioOrder));
                    }
                } catch (Throwable ex) {
                    String message = AudioOrder.makeErrorMessage("CustomPlayer: fillOrderLogStageAfterMakeParams",
                            audioOrderServerId);
                    getAppLogger().infoForAudioOrderLog(TAG, message, ex);
                }
            }

        }
    }


    /**
     * Stamps the current time, command state and player-state snapshot into the order log's
     * before-parameters stage.
     */
    protected AudioOrder fillOrderLogStageBeforeMakeParams(AudioOrder audioOrder) throws Throwable {
        OrderLog orderLog = audioOrder.getOrderLog();
        OrderLogStageBeforeMakeParams stateBeforeMakeParams = orderLog.getOrderLogStageBeforeMakeParams();

        stateBeforeMakeParams.setStageTime(new OrderLogDblTime(new Date().getTime()));
        stateBeforeMakeParams.setLocalState(audioOrder.getCommandState());
        stateBeforeMakeParams.setPlayerStates(getOrderLogPlayerStates());

        orderLog.setOrderLogStageBeforeMakeParams(stateBeforeMakeParams);
        audioOrder.setOrderLog(orderLog);

        return audioOrder;

    }

    /**
     * Records the online flag, chosen URL and media segment count, so a failed playback can be
     * traced to how its source was resolved.
     */
    protected AudioOrder fillOrderLogStageAfterMakeParams(
            AudioOrder audioOrder, PrepareParams params) throws Throwable {
        OrderLog orderLog = audioOrder.getOrderLog();
        OrderLogStageAfterMakeParams stateAfterMakeParams = orderLog.getOrderLogStageAfterMakeParams();

        stateAfterMakeParams.setStageTime(new OrderLogDblTime(new Date().getTime()));
        stateAfterMakeParams.setLocalState(audioOrder.getCommandState());
        stateAfterMakeParams.setNeedToPlayOnline(params.needToPlayOnline);
        stateAfterMakeParams.setParamsUrl(params.url);
        Long mediaSegmentsCount = (long) CollectionUtilsFm.getCollectionSize(params.mediaSegments);
        stateAfterMakeParams.setMediaSegmentCount(mediaSegmentsCount);

        stateAfterMakeParams.setPlayerStates(getOrderLogPlayerStates());

        orderLog.setOrderLogStageAfterMakeParams(stateAfterMakeParams);
        audioOrder.setOrderLog(orderLog);
        return audioOrder;
    }

    /**
     * Snapshot of connectivity and the pause, blocked and stopped flags, attached to order-log
     * stages.
     */
    public OrderLogPlayerStates getOrderLogPlayerStates() {
        OrderLogPlayerStates playerStates = new OrderLogPlayerStates();
        boolean hasOnline = AppManager.getInstance().isOnline();
        playerStates.setInetPresent(hasOnline);
        playerStates.setPlayerPause(pause.get());
        playerStates.setPlayerBlocked(blocked.get());
        playerStates.setPlayerStopped(stopped.get());

        return playerStates;
    }


    /**
     * Requires an initialized app with a non-empty session key, no silence, no block and a ready
     * player; otherwise a jack change is ignored.
     */
    protected boolean isEnableToPauseWhenJackHoleChanged() {
        boolean enable = false;
        if (AppManager.getInstance().initialized()){
            String key = Provider.getAppWrapper().getPrivateSession().key;
            if (!StringUtils.isEmpty(key)) {
                boolean hasSilentMode = isSilenceMode();
                boolean blocked = isBlocked();
                boolean playerReady = isReady();

                enable = (!hasSilentMode && !blocked && playerReady);
            }
        }

        return enable;
    }

    public void applyNewSoundOptionsToAllActivePlayersAsSafe() {
        try {
            ThreadType.checkNoVisualThread();
            player.applyNewSoundOptionsToAllActivePlayers();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG,  "", ex);
        }
    }


    /**
     * Builds a multi-line text with the main track and the background video track, for error
     * messages such as a failed switch.
     */
    public String getCustomPlayerStateToLog() {
        String funcName = "getCustomPlayerStateToLog: ";
        String tag = funcName + " ";
        StringBuilder descr = new StringBuilder(tag + "BEGIN");
        descr.append(String.format("\n isSilenceMode() = %s, isPlaying() = %s, isPlayingAdVideoWOSound() = %s",
                isSilenceMode(), isPlaying(), isPlayingAdVideoWOSound()));
        PlayerTrack currPlayerTrack = null;
        if (currentTrackModel.getObject() != null) {
            currPlayerTrack = currentTrackModel.getObject().getPlayerTrack();
        }
        String descrForCurrTrack = PlayerTrack.getPlayerTrackInfoToLog(currPlayerTrack);
        descr.append("\n\n descrForCurrTrack = " + descrForCurrTrack);

        VideoPlayerPresenter videoPlayerPresenter = getVideoPlayerPresenter();
        if(videoPlayerPresenter == null){
            descr.append("\n\n videoPlayerPresenter is NULL");
        }else{
            TotalMainQTrack currentBackgroundTrack = videoPlayerPresenter.getCurrentBackgroundTrack();
            PlayerTrack currPlayerTrackBack = null;
            if (currentBackgroundTrack != null) {
                currPlayerTrackBack = currentBackgroundTrack.getPlayerTrack();
            }
            String descrForBackTrack = PlayerTrack.getPlayerTrackInfoToLog(currPlayerTrackBack);
            descr.append("\n\n descrForBackTrack = " + descrForBackTrack);
        }
        descr.append("\n"+tag + "END");

        return descr.toString();

    }


    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Java monitors are reentrant, so this can be called while the same lock is already held, as
     * in resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed.
     */
    protected void setJackPausingFlag(boolean newValue) {
        synchronized (jackPausingFlagModel) {
            jackPausingFlagModel.setObject(newValue);
        }

    }

    public TotalMainQTrack getLastPlayedTrack() {
        return lastPlayedTrack;
    }

    public boolean getJackPausingFlag() {
        boolean result = false;
        synchronized (jackPausingFlagModel) {
            result = jackPausingFlagModel.getObject();
        }

        return result;

    }

    /**
     * Re-runs both block checks; setBlocked ignores an unchanged value, so repeated calls are
     * cheap.
     */
    public void lockOrUnlockPlayerByStatisticsInfo() throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean needToBlock = isNeedToBlockPlayer();
        setBlocked(needToBlock);
    }

    protected static QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }


    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    protected PlayersHolder getPlayersHolder(){
        return PlayersHolder.getInstance();
    }

    protected RuntimeCache getRuntimeCache(){
        return RuntimeCache.getInstance();
    }


    /**
     * Android always has its players; other platforms check the separate-thread players.
     */
    public boolean isPresentInitedPlayers(TotalMainQTrack totalMainQTrack) {
        boolean present = false;
        boolean android = getOSValidator().isAndroid();
        if (android){
            present = true;
        }else{
            present = isPresentInitedSeparThreadPlayersForWinOrLinux(totalMainQTrack);
        }
        return present;
    }


    /**
     * Silence needs no player, and when separate-process players are disabled any player counts as
     * present. Otherwise a null track, or an OS that is neither Windows nor Mac/Unix, gives false.
     */
    protected boolean isPresentInitedSeparThreadPlayersForWinOrLinux(TotalMainQTrack totalMainQTrack) {
        boolean present = false;
        boolean silenceTrack = AbstractPlaylistTypeStrEnum.isSilenceTrack(totalMainQTrack);
        if (silenceTrack){
            present = true;
        }else {
            boolean enableSpPlayers = SeparateProcessPlayerProvider.isEnableToProvideSeparateProcessPlayers();
            if (enableSpPlayers){
                if (totalMainQTrack != null){
                    boolean win = getOSValidator().isWindows();
                    boolean linux = getOSValidator().isMacOrUnixAndNotAndroid();
                    boolean needToPlayAudio = true;
                    if (totalMainQTrack.getPlayerTrack().getContentType().isVideo()){
                        needToPlayAudio = false;
                    }

                    if (win){
                        present = isPresentInitedSeparThreadPlayersForWin(needToPlayAudio);
                    }else if (linux ){
                        present = isPresentInitedSeparThreadPlayersForLinux( needToPlayAudio);
                    }
                }
            }else {
                present = true;
            }

        }
        return present;
    }


    /**
     * Only the separate-thread VLC player types need their provider and holder initialized; any
     * other configured type counts as present. Video tracks check the video side, everything else
     * the audio side.
     */
    protected boolean isPresentInitedSeparThreadPlayersForWin( boolean needToPlayAudio) {
        boolean present = false;
        if (needToPlayAudio) {
            AudioPlayerTypeInWin audioPlayerTypeInWin = BuildConfigHelper.getInstance().getAudioPlayerTypeInWin();

            if (audioPlayerTypeInWin == AudioPlayerTypeInWin.VLC_PLAYER_SEPAR_THREADS) {
                boolean spPlayersAudioInited = getISPPlayerProvider().isInitedAudio();
                if (spPlayersAudioInited) {
                    boolean presentInitedPlayers = getPlayersHolder().isPresentSuccessInitedActivePlayers(true);
                    if (presentInitedPlayers) {
                        present = true;
                    }
                }
            } else {
                present = true;
            }
        }else{
            VideoPlayerTypeInWin videoPlayerTypeInWin = BuildConfigHelper.getInstance().getVideoPlayerTypeInWin();
            if (videoPlayerTypeInWin == VideoPlayerTypeInWin.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
                boolean spPlayersVideoInited = getISPPlayerProvider().isInitedVideo();
                if (spPlayersVideoInited) {
                    boolean presentInitedPlayers = getPlayersHolder().isPresentSuccessInitedActivePlayers(false);
                    if (presentInitedPlayers) {
                        present = true;
                    }
                }
            } else {
                present = true;
            }
        }
        return present;

    }

    /**
     * Same rules as the Windows check, using the Linux player type settings.
     */
    protected boolean isPresentInitedSeparThreadPlayersForLinux(boolean needToPlayAudio) {
        boolean present = false;
        if (needToPlayAudio) {
            AudioPlayerTypeInLinux audioPlayerTypeInLinux = BuildConfigHelper.getInstance().getAudioPlayerTypeInLinux();

            if (audioPlayerTypeInLinux == AudioPlayerTypeInLinux.VLC_PLAYER_SEPAR_THREADS) {
                boolean spPlayersAudioInited = getISPPlayerProvider().isInitedAudio();
                if (spPlayersAudioInited) {
                    boolean presentInitedPlayers = getPlayersHolder().isPresentSuccessInitedActivePlayers(true);
                    if (presentInitedPlayers) {
                        present = true;
                    }
                }
            } else {
                present = true;
            }
        }else{
            VideoPlayerTypeInLinux videoPlayerTypeInLinux = BuildConfigHelper.getInstance().getVideoPlayerTypeInLinux();
            if (videoPlayerTypeInLinux == VideoPlayerTypeInLinux.VLC_VIDEO_PLAYER_SEPAR_THREADS) {
                boolean spPlayersVideoInited = getISPPlayerProvider().isInitedVideo();
                if (spPlayersVideoInited) {
                    boolean presentInitedPlayers = getPlayersHolder().isPresentSuccessInitedActivePlayers(false);
                    if (presentInitedPlayers) {
                        present = true;
                    }
                }
            } else {
                present = true;
            }
        }
        return present;


    }

    protected ISPPlayerProvider getISPPlayerProvider() {
        return Provider.getPlatformWrapper().getISPPlayerProvider();
    }

    /**
     * Acts only when a jack pause is active. It queues a main-queue rebuild, clears the flag, and
     * asks the operations thread to play next. It returns true only in that case.
     */
    public boolean resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed(CustomPlayerActionSource customPlayerActionSource) {
        boolean allSucceed = false;
        synchronized (jackPausingFlagModel){

            boolean pauseByJack = jackPausingFlagModel.getObject();
            if (pauseByJack){
                AllSchedulesUpdaterTask.getInstance().addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
                setJackPausingFlag(false);

                CustomPlayerAction customPlayerAction = new CustomPlayerAction(
                        CustomPlayerActionType.PLAY_NEXT_TRACK_AFTER_JACK_PAUSE_FLAG_WAS_RESETED,
                        customPlayerActionSource
                );
                CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);


                allSucceed = true;
            }


        }

        return allSucceed;

    }


    /**
     * When allowed, an actively playing player is paused and flagged. In any other state only the
     * flag is set, which still blocks later track changes until
     * resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed clears it.
     */
    public void setPauseWhenAudioJackFillingChanged() throws Throwable{
        ThreadType.checkNoVisualThread();
       boolean enableToPause = isEnableToPauseWhenJackHoleChanged();
       if (enableToPause){
           if (playing.get() && (!pause.get())  && !stopped.get()){
               boolean canSetToPauseRightNow = true;
               if (canSetToPauseRightNow){
                   setPauseState(true);
                   player.pause();
                   setJackPausingFlag(true);
               }
           }else {
               setJackPausingFlag(true);
           }

       }

    }

    /**
     * One-line summary of all flags and the current track for debugging.
     */
    public String getDebugInfoAboutPlayerState(){
        String currFuncName = "CustomPlayer: getDebugInfoAboutPlayerState: ";
       String message = "CustomPlayer: getDebugInfoAboutPlayerState: "
              + String.format("stopped = %s, blocked = %s, \n jackPausingFlagModel = %s, playing = %s, pause = %s",
               stopped, blocked, jackPausingFlagModel.getObject(),
               playing, pause) + String.format("\n enableToWorkPlayerTickModel = %s",
               enableToWorkPlayerTickModel.getObject());
        if (currentTrackModel.getObject() == null){
            message += "\n currentTrack==NULL";
        }else {
            message += "\n currentTrack = " +
                    PlayerTrack.getPlayerTrackInfoToLog(currentTrackModel.getObject().getPlayerTrack());
        }

       return message;

    }

    protected CustomPlayerOperationsThread getCustomPlayerOperationsThread(){
        return CustomPlayerOperationsThread.getInstance();
    }


    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    protected BuildConfigHelper getBuildConfigHelper(){
        return BuildConfigHelper.getInstance();
    }


    /**
     * The stored next track is passed through TotalMainQTrack.clone while holding the model's
     * lock.
     */
    public TotalMainQTrack getNextTrackCloned() throws Throwable {
        ThreadType.checkNoVisualThread();
        TotalMainQTrack result = null;
        synchronized (nextTrackModel){
            result = TotalMainQTrack.clone(nextTrackModel.getObject());
        }

        return result;
    }

    /**
     * Stores the result of TotalMainQTrack.clone under the model's lock; it must run off the
     * visual thread.
     */
    public void setNextTrack(TotalMainQTrack nextTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        synchronized (nextTrackModel){
            nextTrackModel.setObject(TotalMainQTrack.clone(nextTrack));
        }

    }

}
