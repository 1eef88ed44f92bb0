package com.fm.core.interfaces;

/**
 * Lets the queue module ask whether a cache upgrade (conversion of the cached files) is running.
 */
public interface ICacheConverter {

    /**
     * @return true while a cache upgrade runs; tracks must not be read from the cache meanwhile
     */
    boolean getCacheUpdatingInProgress();
}
