/*
 * Reuses TrackCache unchanged; the subclass only gives order tracks their own type and
 * serialVersionUID.
 */
package com.fm.core;

/**
 * Tracks of audio orders (loaded from the database by loaded state). JSON (DB): tracks.
 */
public class OrderTrackCache extends TrackCache {

    private static final long serialVersionUID = 1L;

    public OrderTrackCache() {
        super();
    }
}
