/*
 * A plain mutable holder of cache figures: CacheManager.createCacheOverviewToShow fills it through
 * the setters and callers read it back through the getters, with no computing of its own. The path
 * starts as an empty string and every number as zero, so any field the filler leaves unset reads
 * as that default.
 */
package com.fm.cache.core;

/**
 * Snapshot of the cache for the local control API: folder, track counts and sizes, space.
 * Sizes are whole megabytes (rounded down).
 */
public class CacheOverviewToShow {

    /**
     * CacheManager sets this to the absolute path of the configured cache folder.
     */
    private String pathToCacheFolder = "";
    private long allTracksCount;
    private long cachedTracksCount;
    /**
     * Filled from the database's byte total divided by 1,048,576, so 1,572,864 bytes shows as 1.
     */
    private long allTracksInMb;
    private long cachedTracksInMb;
    /**
     * CacheManager takes the smaller of two amounts: what the cache limit leaves and what the disk
     * has free beyond its reserve. It is never below zero.
     */
    private long availableSpaceInMb;
    private long cacheSpaceLimitInMb;

    public CacheOverviewToShow() {
    }

    public String getPathToCacheFolder() {
        return pathToCacheFolder;
    }

    public void setPathToCacheFolder(String pathToCacheFolder) {
        this.pathToCacheFolder = pathToCacheFolder;
    }

    /** @return number of all tracks known to the database */
    public long getAllTracksCount() {
        return allTracksCount;
    }

    public void setAllTracksCount(long allTracksCount) {
        this.allTracksCount = allTracksCount;
    }

    /** @return number of the tracks that are cached */
    public long getCachedTracksCount() {
        return cachedTracksCount;
    }

    public void setCachedTracksCount(long cachedTracksCount) {
        this.cachedTracksCount = cachedTracksCount;
    }

    public long getAllTracksInMb() {
        return allTracksInMb;
    }

    public void setAllTracksInMb(long allTracksInMb) {
        this.allTracksInMb = allTracksInMb;
    }

    public long getCachedTracksInMb() {
        return cachedTracksInMb;
    }

    public void setCachedTracksInMb(long cachedTracksInMb) {
        this.cachedTracksInMb = cachedTracksInMb;
    }

    /** @return space the cache can still take */
    public long getAvailableSpaceInMb() {
        return availableSpaceInMb;
    }

    public void setAvailableSpaceInMb(long availableSpaceInMb) {
        this.availableSpaceInMb = availableSpaceInMb;
    }

    /** @return space allowed for the cache in all */
    public long getCacheSpaceLimitInMb() {
        return cacheSpaceLimitInMb;
    }

    public void setCacheSpaceLimitInMb(long cacheSpaceLimitInMb) {
        this.cacheSpaceLimitInMb = cacheSpaceLimitInMb;
    }
}
