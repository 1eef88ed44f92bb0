/*
 * Two options for Windows; they have no ids, so only the constant names identify them.
 */
package com.fm.core.enums;

/**
 * Audio player implementation chosen by the build configuration on Windows.
 */
public enum AudioPlayerTypeInWin {
    VLC_PLAYER_SEPAR_THREADS,
    VLC_FADELESS_AUDIO_PLAYER
}
