/*
 * Mutable, serializable holder for a queue summary, with a no-argument constructor and plain
 * getters and setters. Nothing checks the values, so a caller may store a negative count or
 * duration.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * Summary of a track queue: how many tracks, their total duration (seconds) and when the queue last
 * changed (ms).
 */
public class TracksCountDurationTimestamp implements Serializable {

    /**
     * Fixed serial version, so serialized forms stay readable between builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private int tracksCount;
    private long tracksDuration;
    private long changeTimestamp;

    public TracksCountDurationTimestamp() {
    }

    public int getTracksCount() { return tracksCount; }
    public void setTracksCount(int tracksCount) { this.tracksCount = tracksCount; }

    public long getTracksDuration() { return tracksDuration; }
    public void setTracksDuration(long tracksDuration) { this.tracksDuration = tracksDuration; }

    public long getChangeTimestamp() { return changeTimestamp; }
    public void setChangeTimestamp(long changeTimestamp) { this.changeTimestamp = changeTimestamp; }
}
