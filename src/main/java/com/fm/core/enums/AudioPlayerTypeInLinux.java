/*
 * Offers one option only, so a build configuration has nothing else to pick.
 */
package com.fm.core.enums;

/**
 * Audio player implementation chosen by the build configuration on Linux.
 */
public enum AudioPlayerTypeInLinux {
    VLC_PLAYER_SEPAR_THREADS
}
