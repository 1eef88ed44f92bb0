/*
 * Byte totals for a track set, with the not-cached part derived from the other two.
 */
package com.fm.core;

/** Sizes in bytes of a set of tracks: all of them, the cached part and the not-cached part. */
public class StatInfo {

    public long total = 0;
    public long cached = 0;
    public long notCached = 0;

    public StatInfo() {
    }

    /** notCached is total - cached. */
    public StatInfo(long total, long cached) {
        this.total = total;
        this.cached = cached;
        // Example: total 1000 and cached 400 give notCached 600.
        this.notCached = total - cached;
    }
}
