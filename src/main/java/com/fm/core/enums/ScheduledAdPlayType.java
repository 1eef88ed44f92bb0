/*
 * Three data-free play types; because existing rows hold the name, new constants may be added but
 * none may be renamed.
 */
package com.fm.core.enums;

/**
 * How a scheduled ad is played against the current track. Stored with the scheduled ad by name: do not rename.
 */
public enum ScheduledAdPlayType {
    PLAY_TYPE_BREAK,
    PLAY_TYPE_MUTE,
    PLAY_TYPE_END_TRACK
}
