package com.fm.core.interfaces;

import com.fm.core.InterProcessCmdFtResults;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;

import java.util.List;

/**
 * Platform provider of players that run in separate processes (the VLC "separate threads"
 * player types). Platforms without such players may return null from
 * PlatformWrapper.getISPPlayerProvider(); callers check for that.
 */
public interface ISPPlayerProvider {

    /**
     * @return true once {@link #init()} has run
     */
    boolean isInited();

    /**
     * Prepares the provider (audio and/or video side, as configured).
     */
    void init() throws Throwable;

    /**
     * @return true when the audio player processes are initialised
     */
    boolean isInitedAudio();

    /**
     * @return true when the video player processes are initialised
     */
    boolean isInitedVideo();

    /**
     * @return true when the configuration asks for video players in separate processes
     */
    boolean isEnableToInitVideoPlayers();

    /**
     * Starts a new player process when fewer are running than needed.
     *
     * @param threadSleepBreaker lets the calling thread's stop request cut a wait short
     * @return true when a new process was started
     */
    boolean startNewPlayerIfNeed(ThreadSleepBreaker threadSleepBreaker) throws Throwable;

    /**
     * Executes the commands a player process sent with its state report.
     */
    void execCmdsByPlayerProcessAsSafe(List<InterProcessCmdFtResults> receivedCmds);

    /**
     * Copies the player processes' logs into targetPath.
     */
    void collectLogsBySPPlayers(String targetPath) throws Throwable;

    /**
     * Kills every player process; errors are logged, not thrown.
     */
    void closeAllPlayerProcessesForceAsSafe();
}
