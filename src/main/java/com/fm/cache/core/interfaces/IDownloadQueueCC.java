/*
 * CacheManager clears this queue before a full clean removes any track.
 */
package com.fm.cache.core.interfaces;

/**
 * The queue of tracks waiting to be downloaded.
 */
public interface IDownloadQueueCC {

    /** @return true when the track was queued and is removed now */
    boolean remove(String trackIdent);

    void clear();
}
