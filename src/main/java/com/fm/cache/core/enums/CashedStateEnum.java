/*
 * Six cache states, each with a fixed numeric id from 0 to 5 that rises with severity.
 * CacheInfoProvider picks one of them, and the monitoring report uses the ids.
 */
package com.fm.cache.core.enums;

/**
 * State of the track cache, as reported to the backend's monitoring (the id) and shown as the
 * cache alert. Ordered from good to bad.
 */
public enum CashedStateEnum {
    /** every track that should be cached is cached */
    CACHE_STATE_ALL_TRACKS_DOWNLOADED(0),
    /** some tracks are still to be downloaded, and there is room for them */
    CACHE_STATE_DOWNLOAD_TRACKS(1),
    /** the tracks to cache are larger than the space allowed for the cache */
    CACHE_STATE_WARN_CACHE_SIZE(2),
    /** the space allowed for the cache is larger than the disk can give */
    CACHE_STATE_WARN_DISK_SIZE(3),
    /** tracks are missing and the space allowed for the cache is used up */
    CACHE_STATE_ERROR_CACHE_SIZE(4),
    /** tracks are missing and the disk has no free space left beyond its reserve */
    CACHE_STATE_ERROR_DISK_SIZE(5);

    /**
     * The id is fixed per constant and does not depend on ordinal(), so the reported number stays
     * the same if the constants are reordered.
     */
    private final int id;

    CashedStateEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
