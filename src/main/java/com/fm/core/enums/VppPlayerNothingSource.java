/*
 * Data-free sources, mostly named after the BackVideoControlProvider mode or method that made the
 * request; the presenter tells them apart by identity when deciding on a reset.
 */
package com.fm.core.enums;

/**
 * Why the video player presenter was told to play nothing; decides whether its inner state is reset.
 */
public enum VppPlayerNothingSource {
    changeBackgroundVideoMode,
    BackVideoControlProvider_DISABLE_BACK_VIDEOS_FT_SILENCE,
    BackVideoControlProvider_ENABLE_SILENCE_ONLY,
    BackVideoControlProvider_ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE__SILENCE_QUEUE,
    BackVideoControlProvider_ENABLE_BACK_VIDEOS_ONLY_WO_SILENCE__NEXT_TRACK_DELAY_FOR_BACK_VIDEO,
    BackVideoControlProvider_switchToPlayNothingIfNeed
}
