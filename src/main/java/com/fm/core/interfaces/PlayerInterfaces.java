/*
 * Declares the state enum, the Player that a platform implements and the PlayerListener it reports
 * to. Commands flow down from CustomPlayer or VideoPlayerPresenter: setListener, optionally
 * setAutoPlay, then prepareWithParams, then play, pause, seek or fadeOut. Results flow back
 * through onLoaded, onPlayerChangeState, onCompleted, onError and onRelease. A player holds only
 * one listener, so a second setListener replaces the first, and a listener set after
 * prepareWithParams may miss that item's onLoaded.
 */
package com.fm.core.interfaces;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.ViewContainer;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

/**
 * The contract between the library and a platform player.
 * <p>
 * A platform supplies players through IPlayerFactory (one audio player, one video player);
 * PlayerProvider keeps each until it is released. CustomPlayer (main queue) and
 * VideoPlayerPresenter (background video) drive them and register themselves as the
 * {@link PlayerListener}. Callers never call a player from the visual thread.
 * <p>
 * Content types ({@link Player#getContentType()}): 0 audio, 1 video, -1 the EmptyPlayer
 * placeholder. (2, karaoke, is played by the audio player, so an audio player reports 0.)
 */
public interface PlayerInterfaces {

    /**
     * What a player reports from {@link Player#getPlayerState()} and passes to
     * {@link PlayerListener#onPlayerChangeState}.
     * The library itself tests for {@link #STATE_UNLOADED} (nothing loaded) and
     * {@link #STATE_PLAYING_FINISHED} (the loaded track played to its end; position and duration no
     * longer tell the time left).
     */
    enum PlayerStatePI {
        /** nothing loaded (new or released player) */
        STATE_UNLOADED,
        /** a track is being loaded (prepareWithParams running) */
        STATE_PREPARING,
        /** loaded, not started */
        STATE_READY,
        /**
         * Entered by play() on a ready item, or right after loading when setAutoPlay(true) was
         * called before prepareWithParams.
         */
        STATE_PLAYING,
        /**
         * Entered through pause(); the item stays loaded, and play() resumes it instead of
         * reloading.
         */
        STATE_PAUSED,
        /** the loaded track played to its end */
        STATE_PLAYING_FINISHED
    }

    /**
     * A platform player. One instance plays one item at a time.
     */
    interface Player {

        /**
         * Sets the one listener that receives this player's callbacks; null removes it.
         */
        void setListener(PlayerListener listener);

        /** Starts or resumes the loaded item. */
        void play();

        /**
         * Unlike release, keeps the item and its position, so isReady stays true and a later
         * play() continues from getPositionMsec.
         */
        void pause();

        /** Moves to position (ms from the start of the item). */
        void seek(long position);

        /**
         * When true, {@link #prepareWithParams} starts playback as soon as the item is loaded.
         */
        void setAutoPlay(boolean autoPlay);

        /**
         * Loads the item described by prepareParams (file or stream, start position, fades,
         * volume). Once the item is loaded (or failed to load) the player calls
         * {@code runAfterDone.run(true|false)} when runAfterDone is not null, and
         * {@link PlayerListener#onLoaded(boolean)}. Errors go to {@link PlayerListener#onError}.
         */
        void prepareWithParams(PrepareParams prepareParams, RunnableWithParam<Boolean> runAfterDone);

        /**
         * Stops and frees the player; it reports {@link PlayerStatePI#STATE_UNLOADED} afterwards.
         */
        void release();

        /** @return 0 audio, 1 video, -1 empty placeholder */
        int getContentType();

        /**
         * A caller computing time left as getDurationMsec minus getPositionMsec must first rule
         * out STATE_PLAYING_FINISHED; for example, if position had dropped to 0, 180000 minus 0
         * would claim three minutes remain after the end.
         */
        PlayerStatePI getPlayerState();

        /** @return true once an item is loaded and can be played */
        boolean isReady();

        /**
         * A boolean shortcut; telling PAUSED apart from READY or PLAYING_FINISHED requires
         * getPlayerState.
         */
        boolean isPlaying();

        /** @return current position in ms, 0 when nothing is loaded */
        long getPositionMsec();

        /** @return duration of the loaded item in ms, 0 when unknown or nothing is loaded */
        long getDurationMsec();

        /**
         * @return true when this player can play two items overlapping (cross-fade within one player)
         */
        boolean isCrossFadeSupported();

        /**
         * Fades the current item out: waits delayMs, then lowers the volume to silence over
         * durationMs.
         */
        void fadeOut(long delayMs, long durationMs) throws Throwable;

        /**
         * Attaches the video output to rootLayout; null detaches it. Audio players ignore it.
         */
        void setLayout(ViewContainer.ViewGroup rootLayout);

        /**
         * @return the HLS segment playing now when the item is a segmented stream, else null
         */
        MediaSegment getCurrentSegment() throws Throwable;

        /** Re-reads the sound options and applies them to the playing items. */
        void applyNewSoundOptionsToAllActivePlayers() throws Throwable;

        /** Drops the references to the last prepared item (prepare params, segments). */
        void setNullForInnerParams() throws Throwable;

        /**
         * For players in a separate process: tells the process whether the last switch to a new
         * item succeeded, so a failed process gets recreated. Others ignore it. Never throws.
         */
        void sendFlagToReCreateSepProcPlayerAsSafe(boolean isSuccessSwitchingPlayers);

        /**
         * For players in a separate process: whether the process still answers. Players in
         * this process return true.
         */
        boolean isPlayerAliveForSP() throws Throwable;
    }

    /**
     * Callbacks from a {@link Player} to the object set with {@link Player#setListener}. They may
     * come on any thread except the visual one.
     */
    interface PlayerListener {

        /** The item given to prepareWithParams finished loading (loaded) or failed to (!loaded). */
        void onLoaded(boolean loaded);

        /** The item played to its end. */
        void onCompleted();

        /**
         * The state or (for streams) the current segment changed.
         *
         * @param positionMsec position at the change
         * @param currSegment  segment playing now, null when the item is not segmented
         */
        void onPlayerChangeState(PlayerStatePI state, long positionMsec, MediaSegment currSegment) throws Throwable;

        /**
         * Playback or loading failed.
         *
         * @param preparedParams     the params of the item that failed (may be null)
         * @param needToPublishError true when the user should be shown the error
         */
        void onError(PrepareParams preparedParams, Throwable throwable, boolean needToPublishError);

        /** The player released itself (for example its process ended). */
        void onRelease(Player player) throws Throwable;
    }
}
