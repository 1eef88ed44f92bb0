/*
 * Five data-free modes, ranging from showing every back video to showing nothing because the
 * custom player said so.
 */
package com.fm.core.enums;

/**
 * What the background video player may show, as decided from the custom player's state.
 */
public enum EnablePlayBackVideoEnum {
    ENABLE_ALL_BACK_VIDEOS,
    ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE,
    ENABLE_SILENCE_ONLY,
    DISABLE_BACK_VIDEOS_FT_SILENCE,
    DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD
}
