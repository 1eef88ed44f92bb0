/*
 * Gives the queue module the custom player's state and its one switching call.
 * CustomPlayerOperationsThread reads the state checks and timings here to decide when to call
 * changeTrackForNewQueues.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.OrderLogCurrPlayingTrack;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.EnablePlayBackVideoEnum;

/**
 * The custom player as the queue module sees it.
 */
public interface ICustomPlayerQh {

    TotalMainQTrack getLastPlayedTrack();

    TotalMainQTrack getCurrentTrack();

    OrderLogCurrPlayingTrack getOrderLogCurrPlayingTrackAsSafe();

    OrderLogPlayerStates getOrderLogPlayerStates();

    boolean isPause();

    boolean isStopped();

    boolean isBlocked();

    boolean isSilenceMode();

    /**
     * Queries that declare Throwable let failures reach the caller. In
     * CustomPlayerOperationsThread such a failure ends up in the catch of swingWorkerProc, which
     * pauses for one second and loops again.
     */
    boolean isApiExternalTrackPlayingAndCanBeBreaked() throws Throwable;

    boolean isApiExternalTrackPlaying() throws Throwable;

    boolean isAudioOrderTrackPlaying() throws Throwable;

    boolean isAudioAnnounceTrackPlaying() throws Throwable;

    long getTimeBeforeTrackEnding() throws Throwable;

    long getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS();

    long getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS();

    long getCurrentTimeMsec() throws Throwable;

    /**
     * CustomPlayerOperationsThread always passes needAutoPlay true and its own CLASS_CALLER as the
     * caller name.
     */
    boolean changeTrackForNewQueues(TotalMainQTrack track, boolean needAutoPlay, String classCaller) throws Throwable;

    String getCustomPlayerStateToLog();

    long getPureDuration() throws Throwable;

    EnablePlayBackVideoEnum determineEnablePlayBackVideoByCustomPlayerState();

    boolean isSilenceModeForAdverts();

    boolean isPresentInitedPlayers(TotalMainQTrack totalMainQTrack);
}
