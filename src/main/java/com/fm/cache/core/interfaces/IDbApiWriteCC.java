/*
 * The database writes of the cache module. CacheManager deletes rows during a full clean or a
 * garbage pass, and marks rows not loaded when it removes only the files.
 */
package com.fm.cache.core.interfaces;

import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TrackQualityDescr;
import com.fm.core.enums.SaveTrackOperation;

/**
 * Database writes of the cache-control module.
 */
public interface IDbApiWriteCC {

    PlaylistBaseTrack saveTrackInfoByTrackIdent(String trackIdent, SaveTrackOperation operation,
                                                TrackQualityDescr trackQualityDescrMustBeWhenSuccess);

    /**
     * Stores the cache state of a track (loaded, not loaded, loading error).
     */
    PlaylistBaseTrack saveTrackInfo(String trackIdent, SaveTrackOperation operation,
                                    TrackQualityDescr trackQualityDescrMustBeWhenSuccess);

    boolean saveTrackInfoWhenStoCheck(String trackIdent, boolean loaded, boolean hasError);

    /**
     * cleaningGarbage calls this for every ident marked for deletion, even when that playlist's
     * tracks could not be loaded.
     */
    void deletePlaylistAsSafe(String ident);

    /** Deletes the track's row. */
    void deleteTrack(String trackIdent) throws Throwable;

    /**
     * During a full clean CacheManager calls this right after
     * deleteSchedulesAdvertsPlaylistsTracks.
     */
    void deleteSchedulesAdvertsPlaylists() throws Throwable;

    void deleteSchedulesAdvertsPlaylistsTracks() throws Throwable;
}
