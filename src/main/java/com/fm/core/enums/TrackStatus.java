/*
 * Each status holds a fixed id returned by getId, so CACHED reports 2 even if the constants are
 * reordered.
 */
package com.fm.core.enums;

/**
 * Download status of a track as the local HTTP API reports it ("track_status"): SERVER - known
 * only on the server, NOT_DOWNLOADED - waiting or downloading, CACHED - in the cache, ERROR -
 * download failed. Keep the ids stable.
 */
public enum TrackStatus {
    SERVER(0),
    NOT_DOWNLOADED(1),
    CACHED(2),
    ERROR(3);

    private final int id;

    TrackStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
