/*
 * Holds the PlayerTrack of one schedule queue entry, readable through its getter.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * A track of a schedule player queue (main or back video).
 */
public class AnyScheduleQueueTrack implements Serializable {

    private static final long serialVersionUID = 1L;

    private PlayerTrack playerTrack;

    public AnyScheduleQueueTrack() {
    }

    public PlayerTrack getPlayerTrack() { return playerTrack; }
}
