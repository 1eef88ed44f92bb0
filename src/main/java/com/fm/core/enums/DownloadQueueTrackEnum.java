/*
 * These constants have no fields, so reasons are compared by identity, and ordinal() shifts if
 * constants are inserted.
 */
package com.fm.core.enums;

/**
 * Why a track is in the download queue (which source put it there).
 */
public enum DownloadQueueTrackEnum {
    ORDERS,
    ANNOUNCES,
    MAIN_SCHEDULE,
    BACK_SCHEDULE,
    SEARCH_PLAYLIST,
    USER_PLAYLIST,
    USER_QUEUE_TO_DOWNLOAD_MODEL
}
