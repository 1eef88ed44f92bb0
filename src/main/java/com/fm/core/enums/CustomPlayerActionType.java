/*
 * Each constant names one action for the operations thread and carries no data, so only identity
 * or declared order tells them apart.
 */
package com.fm.core.enums;

/**
 * Actions queued for the custom player's operations thread.
 */
public enum CustomPlayerActionType {
    PLAY_NEXT,
    PLAY_PREV,
    PLAY_NEXT_WHEN_PLAYER_ON_ERROR,
    PLAY_NEXT_WHEN_PLAYER_IS_NOT_RESPONDING,
    PLAY_NEXT_TRACK_AFTER_JACK_PAUSE_FLAG_WAS_RESETED,
    PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE,
    PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE
}
