/*
 * A checked exception, so any method that throws it must declare it; DownloadResult reports the
 * same stop as HAS_CURR_TRACK_PLAYING_ONLINE_EXCEPTION.
 */
package com.fm.core.exceptions;

/**
 * Thrown while a track is downloaded when the same track is being played online, so the download must stop.
 */
public class CurrTrackPlayingOnlineException extends Exception {

    public CurrTrackPlayingOnlineException() {
        super();
    }

    public CurrTrackPlayingOnlineException(String message) {
        super(message);
    }
}
