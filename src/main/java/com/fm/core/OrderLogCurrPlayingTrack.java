/*
 * Snapshot of the player position as a plain JSON bean: the track identifier, the privacy queue
 * name and the position and length in milliseconds.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The track the player was on when an order log row was written. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogCurrPlayingTrack {

    private String trackIdent;
    /**
     * Kept as a String rather than an enum, so parsing accepts any name.
     */
    private String privacyQueueEnum;
    /**
     * Both millisecond fields are 0 when never set, which reads the same as a real zero.
     */
    private long playPositionMs;
    private long durationMs;

    public OrderLogCurrPlayingTrack() {
    }

    public String getTrackIdent() { return trackIdent; }
    public void setTrackIdent(String trackIdent) { this.trackIdent = trackIdent; }

    public String getPrivacyQueueEnum() { return privacyQueueEnum; }
    public void setPrivacyQueueEnum(String privacyQueueEnum) { this.privacyQueueEnum = privacyQueueEnum; }

    public long getPlayPositionMs() { return playPositionMs; }
    public void setPlayPositionMs(long playPositionMs) { this.playPositionMs = playPositionMs; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
}
