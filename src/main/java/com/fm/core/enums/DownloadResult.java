/*
 * Two plain outcomes, plus one constant for each of the two download-stopping exceptions in
 * com.fm.core.exceptions.
 */
package com.fm.core.enums;

/**
 * Outcome of one track download by DownloadService.
 */
public enum DownloadResult {
    DOWNLOADED,
    NO_DOWNLOADED,
    HAS_CURR_TRACK_PLAYING_ONLINE_EXCEPTION,
    HAS_NEED_TO_BREAK_THREAD_FOR_DOWNLOAD_ORDER_TRACK_EXCEPTION
}
