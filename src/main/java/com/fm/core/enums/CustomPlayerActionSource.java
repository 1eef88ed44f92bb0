/*
 * Names each call site that asks the custom player to act, in the form CALLER_method, with a
 * trailing 1 or 2 where one method asks from two places. The constants carry no data, so only the
 * constant itself tells the sources apart.
 */
package com.fm.core.enums;

/**
 * Who asked the custom player for an action; only logged.
 */
public enum CustomPlayerActionSource {
    CUSTOM_PLAYER_playOrPause,
    CUSTOM_PLAYER_processPlayerNotResponding,
    CUSTOM_PLAYER_onError,
    MAIN_VIEW_PRESENTER_onPlayPauseClick,
    MAIN_VIEW_PRESENTER_onNextTrackClick1,
    MAIN_VIEW_PRESENTER_onNextTrackClick2,
    MAIN_VIEW_PRESENTER_onPrevTrackClick1,
    MAIN_VIEW_PRESENTER_onPrevTrackClick2,
    NEXT_ALL_HANDLER_EXTERNAL_serve,
    NEXT_HANDLER_serve1,
    NEXT_HANDLER_serve2,
    PAUSE_HANDLER_serve,
    PLAY_HANDLER_serve,
    PLAYER_COMMAND_EXECUTOR_NextExecutor_execute,
    PREV_HANDLER_serve1,
    PREV_HANDLER_serve2,
    SET_PLAYER_TRACK_HANDLER_serve1,
    SET_PLAYER_TRACK_HANDLER_serve2,
    SET_PLAYER_TRACK_HANDLER_EXTERNAL_serve1,
    SET_PLAYER_TRACK_HANDLER_EXTERNAL_serve2,
    START_HANDLER_serve
}
