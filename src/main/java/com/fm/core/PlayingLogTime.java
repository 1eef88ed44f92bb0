/*
 * Holds two unsent playing times fixed at construction and gives their maximum for the limit
 * check, plus an error log line when that limit is passed.
 */
package com.fm.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * How long (ms) audio and video have been played without the statistics being sent; the player is
 * blocked once the larger of the two passes the playback limit.
 */
public class PlayingLogTime {

    private static final String TAG = PlayingLogTime.class.getName();

    private long audioTimeMs;
    private long videoTimeMs;

    public PlayingLogTime(long audioTimeMs, long videoTimeMs) {
        this.audioTimeMs = audioTimeMs;
        this.videoTimeMs = videoTimeMs;
    }

    /** The larger of audio and video time, ms. */
    public long getMaxTime() {
        // Example: audio 3 600 000 and video 1 200 000 give 3 600 000; the limit is compared with
        // one kind at a time, not with their sum.
        return Math.max(audioTimeMs, videoTimeMs);
    }

    public void addDebugInfoToLogWhenPlayerIsBlockedByMaxTime(IAppLogger appLogger, long playbackLimitMs) {
        if (appLogger != null) {
            // The longs are printed in plain decimal through %s, and the line is logged as an
            // error with no throwable.
            String message = String.format("Player is blocked: unsent playing time exceeds the limit;"
                    + " audio = %s ms, video = %s ms, max = %s ms, limit = %s ms",
                    audioTimeMs, videoTimeMs, getMaxTime(), playbackLimitMs);
            appLogger.logError(TAG, message, null);
        }
    }
}
