/*
 * Three data-free player types for Windows, compared by identity.
 */
package com.fm.core.enums;

/**
 * Video player implementation chosen by the build configuration on Windows.
 */
public enum VideoPlayerTypeInWin {
    JFX_VIDEO_PLAYER,
    VLC_VIDEO_PLAYER_IN_SERVER_PROCESS,
    VLC_VIDEO_PLAYER_SEPAR_THREADS
}
