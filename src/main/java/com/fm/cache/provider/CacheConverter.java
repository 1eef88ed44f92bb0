package com.fm.cache.provider;

import com.fm.core.interfaces.ICacheConverter;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Knows whether a cache upgrade (conversion of the cached files to a new layout) is running.
 * While one runs, tracks must neither be downloaded nor read from the cache; the download
 * service and the queue module ask {@link #getCacheUpdatingInProgress()} (the queue module through
 * {@link ICacheConverter}).
 */
public class CacheConverter implements ICacheConverter {

    private static final String TAG = CacheConverter.class.getName();

    private static volatile CacheConverter instance;

    /** upgrades running now */
    private final AtomicInteger running = new AtomicInteger(0);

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

    @Override
    public boolean getCacheUpdatingInProgress() {
        return running.get() > 0;
    }

    /**
     * Runs a cache upgrade on the calling thread; {@link #getCacheUpdatingInProgress()} answers
     * true until it ends, also when it throws.
     *
     * @return what the upgrade returns
     */
    public <T> T runCacheUpdating(Callable<T> upgrade) throws Exception {
        running.incrementAndGet();
        try {
            return upgrade.call();
        } finally {
            running.decrementAndGet();
        }
    }
}
