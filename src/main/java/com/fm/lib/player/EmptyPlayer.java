/*
 * A do-nothing player that PlayerProvider hands out for content type -1, so callers get a Player
 * object even when nothing should play. Control and setup calls are no-ops, and queries report an
 * idle, unloaded, zero-length player with no view or segment. play and both prepare methods throw
 * instead, so an attempt to actually start media through it fails loudly rather than silently.
 */
package com.fm.lib.player;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.ViewContainer;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

import io.reactivex.annotations.Nullable;

public class EmptyPlayer implements PlayerInterfaces.Player {
    @Override
    public void setListener(PlayerInterfaces.PlayerListener listener) {

    }

    @Override
    public void play() {
        // Throwing here, unlike the silent pause or seek, surfaces any code path that tries to
        // start playback on the placeholder.
        throw new RuntimeException("EmptyPlayer.play method not supported");
    }

    @Override
    public void pause() {

    }

    @Override
    public void seek(long position) {

    }

    @Override
    public void setAutoPlay(boolean autoPlay) {

    }

    public void prepare(String fileName, long startTime, @Nullable RunnableWithParam<Boolean> runAfterDone) {
        throw new RuntimeException("EmptyPlayer.prepare method not supported");
    }

    @Override
    public void prepareWithParams(PrepareParams prepareParams, RunnableWithParam<Boolean> runAfterDone) {
        throw new RuntimeException("EmptyPlayer.prepareWithParams method not supported");
    }

    @Override
    public void release() {

    }

    @Override
    public int getContentType() {
        // -1 is the same code PlayerProvider.preparePlayer maps to this class, so the content type
        // round-trips.
        return -1;
    }

    @Override
    public PlayerInterfaces.PlayerStatePI getPlayerState() {
        return PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public long getPositionMsec() {
        return 0;
    }

    @Override
    public long getDurationMsec() {
        return 0;
    }

    @Override
    public boolean isCrossFadeSupported() {
        return false;
    }

    @Override
    public void fadeOut(long crossFadeDuration, long crossFadeOut) throws Throwable {

    }

    public void setMute(boolean value) {

    }

    public void setVolume(float volume) {

    }

    @Override
    public void setLayout(ViewContainer.ViewGroup rootLayout) {

    }

    public ViewContainer.View getView() {
        return null;
    }

    @Nullable
    @Override
    public MediaSegment getCurrentSegment() throws Throwable {
        return null;
    }

    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        // Keeps the off-visual-thread check, so callers meet the same thread rule as with a real
        // player.
        ThreadType.checkNoVisualThread();

    }

    @Override
    public void setNullForInnerParams() throws Throwable {

    }

    @Override
    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean isSuccessSwitchingPlayers) {

    }

    @Override
    public boolean isPlayerAliveForSP() throws Throwable {
        // Reports alive even though nothing runs, since there is no separate process or player
        // behind it that could have died.
        return true;
    }
}
