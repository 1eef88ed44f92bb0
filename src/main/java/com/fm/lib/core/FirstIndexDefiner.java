/*
 * Derives a track index from wall-clock time and the average track length. The playlist argument
 * plays no part, so the index depends only on the list and the moment.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TrackList;

import java.util.Date;

/**
 * Picks the track a playlist starts with at a given moment. The index follows the clock: it is the
 * number of average-length tracks that fit between the epoch and the moment, wrapped by the list
 * size. So a playlist does not restart from its first track each time it comes on air, and anyone
 * asking for the same moment (player queue, download queue) gets the same track.
 */
public class FirstIndexDefiner {

    /**
     * Used when the tracks carry no duration.
     */
    public static final long DEFAULT_TRACK_DURATION_SEC = 180L;

    public Integer calcFirstIndexUsingSpecFunc(AnyPlaylist playlist, TrackList trackList, Date date) throws Throwable {
        int result = 0;
        if (trackList != null && !trackList.isEmpty() && date != null) {
            long averageDurationSec = calcAverageDurationSec(trackList);
            // Example: average 200 s, moment 1,000,000 s after the epoch, giving slot 5000. With 7
            // tracks, 5000 % 7 = 2.
            long slot = (date.getTime() / 1000L) / averageDurationSec;
            result = (int) (slot % trackList.size());
        }
        return result;
    }

    protected long calcAverageDurationSec(TrackList trackList) {
        long total = 0L;
        int count = 0;
        for (PlaylistBaseTrack track : trackList) {
            // Tracks without a positive duration are left out of both the sum and the count.
            if (track != null && track.durationSeconds > 0) {
                total += (long) track.durationSeconds;
                count++;
            }
        }
        long result = DEFAULT_TRACK_DURATION_SEC;
        // The average is used only when it is at least 1 s. Otherwise the default applies, so the
        // slot division never divides by zero.
        if (count > 0 && total / count > 0) {
            result = total / count;
        }
        return result;
    }
}
