/*
 * Computes a snapshot of cache space and track counts once, in the constructor, and picks a
 * CashedStateEnum from it. After that, the public fields and both state getters only read this
 * snapshot. Space figures come from the configuration, a measure of the cache folder and the disk;
 * track figures come from the database. Subclasses can override the protected getters to supply
 * other sources.
 */
package com.fm.cache.provider;

import com.fm.cache.core.enums.CashedStateEnum;
import com.fm.cache.core.interfaces.IConfigCC;
import com.fm.cache.core.interfaces.IDbApiReadCC;
import com.fm.cache.start.CacheManager;
import com.fm.cache.start.CcModuleInitializer;
import com.fm.core.StatInfo;

import java.io.File;

/**
 * The state of the cache at the moment of construction, for the monitoring report. Sizes are in
 * bytes.
 */
public class CacheInfoProvider {

    /**
     * Bytes per megabyte, used to turn the always-free reserve from megabytes into bytes.
     */
    private static final long MB = 1024L * 1024L;

    /** space allowed for the cache (limit from the settings) */
    public long allocatedSizeForCacheFolder;
    /** space the cache can really have: the limit, or less when the disk cannot give it */
    public long availableSizeForCacheFolder;
    /** part of the available space not used yet */
    public long freeSizeForCacheFolder;
    /** space the cache folder takes */
    public long usedSizeForCacheFolder;
    /** free space of the disk */
    public long diskFreeSize;
    /** size of all tracks to cache */
    public long totalTrackSize;
    /** size of the tracks cached */
    public long allCcachedTrackSize;

    private boolean allTracksCached;
    private CashedStateEnum cacheState;

    public CacheInfoProvider() {
        IConfigCC config = getConfig();
        File cacheFolder = config.getFileCacheFolder();
        // Walks the whole cache folder through CacheManager.getUsedSpace, which also refreshes
        // that manager's remembered value.
        usedSizeForCacheFolder = getCacheManager().getUsedSpace(cacheFolder);
        allocatedSizeForCacheFolder = config.getAvailableCacheSize();
        diskFreeSize = getDiskFreeSpace(cacheFolder);
        // Free disk space beyond the reserve: 3 GB usable with a 1024 MB reserve gives 2 GB. It is
        // never negative.
        long diskCanGive = Math.max(0L, diskFreeSize - config.getAlwaysFreeDiskSpacePlaceInMb() * MB);
        // With a 10 GB limit, 4 GB used and 2 GB the disk can give, the cache can really have
        // min(10, 4 + 2) = 6 GB.
        availableSizeForCacheFolder = Math.min(allocatedSizeForCacheFolder, usedSizeForCacheFolder + diskCanGive);
        // Continuing the example, 6 GB available minus 4 GB used leaves 2 GB free. A cache already
        // above its available space gives 0, not a negative number.
        freeSizeForCacheFolder = Math.max(0L, availableSizeForCacheFolder - usedSizeForCacheFolder);

        StatInfo sizes = getDbApiRead().getCachedTracksSizeStats();
        if (sizes != null) {
            totalTrackSize = sizes.total;
            allCcachedTrackSize = sizes.cached;
        }
        StatInfo counts = getDbApiRead().getCachedTracksStats();
        // Missing counts are read as all tracks cached, which rules out both error states.
        allTracksCached = counts == null || counts.cached >= counts.total;

        cacheState = determineCacheState(diskCanGive);
    }

    /**
     * Errors count only while tracks are missing; then warnings; then whether all are cached.
     */
    protected CashedStateEnum determineCacheState(long diskCanGive) {
        CashedStateEnum result;
        // Disk exhaustion is tested before the cache limit, so when both are hit the disk error
        // wins.
        if (!allTracksCached && diskCanGive <= 0) {
            result = CashedStateEnum.CACHE_STATE_ERROR_DISK_SIZE;
        } else if (!allTracksCached && freeSizeForCacheFolder <= 0) {
            result = CashedStateEnum.CACHE_STATE_ERROR_CACHE_SIZE;
        } else if (totalTrackSize > allocatedSizeForCacheFolder) {
            result = CashedStateEnum.CACHE_STATE_WARN_CACHE_SIZE;
        } else if (allocatedSizeForCacheFolder > usedSizeForCacheFolder + diskCanGive) {
            result = CashedStateEnum.CACHE_STATE_WARN_DISK_SIZE;
        } else if (allTracksCached) {
            result = CashedStateEnum.CACHE_STATE_ALL_TRACKS_DOWNLOADED;
        } else {
            result = CashedStateEnum.CACHE_STATE_DOWNLOAD_TRACKS;
        }
        return result;
    }

    public CashedStateEnum getCacheState() {
        return cacheState;
    }

    /**
     * @return the coarse state for the monitoring report: 1 all tracks cached, 0 downloading
     * (warnings included), -1 an error stops the caching
     */
    public int getCacheStateForMonitorStateSenderTask() {
        int result = 0;
        if (cacheState == CashedStateEnum.CACHE_STATE_ERROR_CACHE_SIZE
                || cacheState == CashedStateEnum.CACHE_STATE_ERROR_DISK_SIZE) {
            result = -1;
        } else if (allTracksCached) {
            // Warning states map to 1 when all tracks are cached and stay 0 otherwise.
            result = 1;
        }
        return result;
    }

    protected long getDiskFreeSpace(File cacheFolder) {
        // File.getUsableSpace gives 0 when the path names no partition, which makes diskCanGive 0.
        return cacheFolder.getUsableSpace();
    }

    protected CacheManager getCacheManager() {
        return CacheManager.getInstance();
    }

    protected IConfigCC getConfig() {
        return CcModuleInitializer.getInstance().getConfig();
    }

    protected IDbApiReadCC getDbApiRead() {
        return CcModuleInitializer.getInstance().getDbApiRead();
    }
}
