package com.fm.core;

import java.io.Serializable;

/**
 * A track of a schedule player queue (main or back video) together with the time it is planned to
 * start (ms).
 */
public class AnyScheduleQueueTrack implements Serializable {

    private static final long serialVersionUID = 1L;

    private PlayerTrack playerTrack;
    private long plannedStartTimeMs;

    public AnyScheduleQueueTrack() {
    }

    public AnyScheduleQueueTrack(PlayerTrack playerTrack, long plannedStartTimeMs) {
        this.playerTrack = playerTrack;
        this.plannedStartTimeMs = plannedStartTimeMs;
    }

    public PlayerTrack getPlayerTrack() { return playerTrack; }
    public void setPlayerTrack(PlayerTrack playerTrack) { this.playerTrack = playerTrack; }

    public long getPlannedStartTimeMs() { return plannedStartTimeMs; }
    public void setPlannedStartTimeMs(long plannedStartTimeMs) { this.plannedStartTimeMs = plannedStartTimeMs; }
}
