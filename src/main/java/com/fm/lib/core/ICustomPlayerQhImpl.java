/*
 * Implements ICustomPlayerQh as a thin adapter over the CustomPlayer held by the app wrapper,
 * which is fetched again on every call. Every method except the two end-margin getters forwards
 * unchanged; those two compute their values here. Unlike ICustomPlayerCCImpl, nothing here checks
 * for a missing player, so each call that reaches the player throws NullPointerException when the
 * wrapper returns null.
 */
package com.fm.lib.core;

import com.fm.core.OrderLogCurrPlayingTrack;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.EnablePlayBackVideoEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.player.CustomPlayer;

public class ICustomPlayerQhImpl implements ICustomPlayerQh {

    public TotalMainQTrack getLastPlayedTrack(){
        return getCustomPlayer().getLastPlayedTrack();
    }

    @Override
    public TotalMainQTrack getCurrentTrack(){
        return getCustomPlayer().getCurrentTrack();
    }

    public OrderLogCurrPlayingTrack  getOrderLogCurrPlayingTrackAsSafe( ) {
        return getCustomPlayer().getOrderLogCurrPlayingTrackAsSafe();
    }

    public OrderLogPlayerStates  getOrderLogPlayerStates( ) {
        return getCustomPlayer().getOrderLogPlayerStates();
    }

    public boolean isPause() {
        return getCustomPlayer().isPause();
    }

    public boolean isStopped(){
        return getCustomPlayer().isStopped();
    }

    public boolean isBlocked() {
        return getCustomPlayer().isBlocked();
    }

    public boolean isSilenceMode() {
        return getCustomPlayer().isSilenceMode();
    }

    public boolean isApiExternalTrackPlayingAndCanBeBreaked() throws Throwable{
        return getCustomPlayer().isApiExternalTrackPlayingAndCanBeBreaked();
    }

    public boolean isApiExternalTrackPlaying() throws Throwable{
        return getCustomPlayer().isApiExternalTrackPlaying();
    }

    public boolean isAudioOrderTrackPlaying() throws Throwable{
        return getCustomPlayer().isAudioOrderTrackPlaying();
    }

    public boolean isAudioAnnounceTrackPlaying() throws Throwable{
        return getCustomPlayer().isAudioAnnounceTrackPlaying();
    }

    public long getTimeBeforeTrackEnding() throws Throwable {
        return getCustomPlayer().getTimeBeforeTrackEnding();
    }

    /**
     * The end margin for audio is 3500 ms when the player has fade enabled and 500 ms otherwise.
     */
    public long getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS(){
        long result = 500;
        final boolean fadeEnabled = this.getCustomPlayer().getFadeEnabled();
        if (fadeEnabled) {
            result = 3500;
        }
        return result;
    }

    /**
     * Video uses a fixed 10 ms margin, whatever the fade setting.
     */
    public long getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS() {
        return 10;
    }

    public long getCurrentTimeMsec() throws Throwable {
        return getCustomPlayer().getCurrentTimeMsec();
    }

    public boolean changeTrackForNewQueues(TotalMainQTrack track, boolean needAutoPlay, String classCaller) throws Throwable{
        return getCustomPlayer().changeTrackForNewQueues(track,needAutoPlay,classCaller);
    }

    public String getCustomPlayerStateToLog() {
        return getCustomPlayer().getCustomPlayerStateToLog();
    }

    /**
     * Resolved on each call, so every method acts on whatever player the wrapper holds at that
     * moment.
     */
    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    public long getPureDuration() throws Throwable {
        return getCustomPlayer().getPureDuration();
    }

    @Override
    public EnablePlayBackVideoEnum determineEnablePlayBackVideoByCustomPlayerState(){
        return getCustomPlayer().determineEnablePlayBackVideoByCustomPlayerState();
    }

    public boolean isSilenceModeForAdverts(){
        return getCustomPlayer().isSilenceModeForAdverts();
    }

    @Override
    public boolean	isPresentInitedPlayers(TotalMainQTrack totalMainQTrack){
        return getCustomPlayer().isPresentInitedPlayers(totalMainQTrack);
    }

}
