/*
 * Count and byte total of cached playlist tracks, both zero until set.
 */
package com.fm.core;

/**
 * How many tracks of a playlist are in the cache and their size in bytes.
 */
public class TotalLoadedInfo {

    public int count = 0;
    public long size = 0;

    public TotalLoadedInfo() {
    }

    public TotalLoadedInfo(int count, long size) {
        this.count = count;
        this.size = size;
    }
}
