/*
 * Pairs a queue entry with a flag marking the track that plays now, so a list view can highlight
 * it. Both fields are plain values without checks, and the no-argument constructor leaves the
 * entry null and the flag false.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A queue entry to show, flagged when it is the track playing now.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackFtFlagCurrPlaying implements Serializable {

    private static final long serialVersionUID = 1L;

    private TotalMainQTrack totalMainQTrack;
    private boolean currPlaying;

    public TrackFtFlagCurrPlaying() {
    }

    /**
     * Keeps the given entry itself, not a copy.
     */
    public TrackFtFlagCurrPlaying(TotalMainQTrack totalMainQTrack, boolean currPlaying) {
        this.totalMainQTrack = totalMainQTrack;
        this.currPlaying = currPlaying;
    }

    public TotalMainQTrack getTotalMainQTrack() { return totalMainQTrack; }
    public void setTotalMainQTrack(TotalMainQTrack totalMainQTrack) { this.totalMainQTrack = totalMainQTrack; }

    public boolean isCurrPlaying() { return currPlaying; }
    public void setCurrPlaying(boolean currPlaying) { this.currPlaying = currPlaying; }
}
