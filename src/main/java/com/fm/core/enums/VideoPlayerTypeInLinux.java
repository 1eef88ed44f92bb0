/*
 * There is a single constant, so a Linux configuration has only one player type to choose.
 */
package com.fm.core.enums;

/**
 * Video player implementation chosen by the build configuration on Linux.
 */
public enum VideoPlayerTypeInLinux {
    VLC_VIDEO_PLAYER_SEPAR_THREADS
}
