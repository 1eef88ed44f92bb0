package com.fm.cache.core.interfaces;

import java.io.File;

/**
 * The configuration values the cache-control module needs. Each call reads the current value.
 */
public interface IConfigCC {

    /** @return the root folder of the file cache */
    File getFileCacheFolder();

    /** @return bytes the cache may take in all */
    long getAvailableCacheSize();

    /** @return bytes the audio-order tracks may take */
    long getAvailableOrderCacheSize();

    /** @return megabytes of the disk that must always stay free */
    long getAlwaysFreeDiskSpacePlaceInMb();

    /** @return after this many seconds without use an order track counts as unused */
    int getUnusedOrderTrackLifeTimeInSeconds();

    /** @return the tracks planned for this many hours ahead are never removed to free space */
    int getPlayingQueueDurationForNotClearHours();
}
