/*
 * Platform factory for audio and video players; PlayerProvider caches what it returns.
 */
package com.fm.lib.platform.Interfaces;

import com.fm.core.interfaces.PlayerInterfaces;

public interface IPlayerFactory {
    PlayerInterfaces.Player createAudioPlayer() throws Throwable;
    PlayerInterfaces.Player createVideoPlayer() throws Throwable;
}
