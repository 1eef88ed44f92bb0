/*
 * A process-wide flag, held by a lazily created singleton, that tells whether a cache upgrade is
 * running. One side sets it, and the download and queue code poll it.
 */
package com.fm.cache.provider;

import com.fm.core.interfaces.ICacheConverter;

/**
 * Knows whether a cache upgrade (conversion of the cached files to a new layout) is running.
 * While one runs, tracks must neither be downloaded nor read from the cache; the download
 * service and the queue module ask {@link #getCacheUpdatingInProgress()} (the queue module through
 * {@link ICacheConverter}). RuntimeCacheLoader marks the one-off converters of
 * com.fm.lib.cache.converters as running while they work.
 */
public class CacheConverter implements ICacheConverter {

    private static final String TAG = CacheConverter.class.getName();

    /**
     * Declared volatile so that the double-checked creation in getInstance hands every thread a
     * fully built instance.
     */
    private static volatile CacheConverter instance;

    protected CacheConverter() {
    }

    public static CacheConverter getInstance() {
        if (instance == null) {
            synchronized (CacheConverter.class) {
                if (instance == null) {
                    instance = new CacheConverter();
                }
            }
        }
        return instance;
    }

    /**
     * Declared volatile so that a change made on one thread is seen by pollers on other threads
     * without locking.
     */
    private volatile boolean cacheUpdatingInProgress = false;

    public void setCacheUpdatingInProgress(boolean cacheUpdatingInProgress) {
        this.cacheUpdatingInProgress = cacheUpdatingInProgress;
    }

    @Override
    public boolean getCacheUpdatingInProgress() {
        return cacheUpdatingInProgress;
    }
}
