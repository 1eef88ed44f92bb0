/*
 * The database reads the cache module needs. CacheManager, CacheInfoProvider and
 * ClearCacheProvider all get an implementation through CcModuleInitializer. Methods that declare
 * Throwable pass database failures up to their callers.
 */
package com.fm.cache.core.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.OrderTrackCache;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.StatInfo;
import com.fm.core.TotalLoadedInfo;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Database reads of the cache-control module (tracks, playlists, audio orders, cache statistics).
 */
public interface IDbApiReadCC {

    /** @return total = bytes of all tracks, cached = bytes of the cached ones */
    StatInfo getCachedTracksSizeStats();

    /** @return total = number of all tracks, cached = number of the cached ones */
    StatInfo getCachedTracksStats();

    ConfigSetting getConfigSettingAsSafe();

    /** @return idents of the playlists marked for deletion */
    List<String> getPlaylistIdentsToDelete() throws Throwable;

    List<AudioOrder> getNextOrderTrackToPlay(IAppLogger appLogger, ObjectMapper objectMapper,
                                             boolean tryPlayOnlineForOrders, int limit);

    /** @return the track row, or null when there is none */
    PlaylistBaseTrack getTrackByIdent(String ident);

    <T extends AnyPlaylist> List<T> getPlaylistsByTypes(List<AbstractPlaylistTypeStrEnum> types) throws Throwable;

    /**
     * cleaningGarbage uses this and falls back to the playlist it passed in when the result is
     * null.
     */
    AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist playlist);

    /**
     * ClearCacheProvider uses this and also falls back to the given playlist on a null result;
     * exceptions propagate to it.
     */
    AnyPlaylist loadPlaylistTracks(AnyPlaylist playlist) throws Throwable;

    Map<String, TotalLoadedInfo> getTotalLoaded(boolean forceRecalc);

    /**
     * Asked for every candidate when space is freed, so advert tracks are never removed to make
     * room for a download.
     */
    boolean isTrackBelongToAdvert(String trackIdent) throws Throwable;

    <T extends AnyPlaylist> List<T> getPlaylistsByIdents(List<String> playlistIdents) throws Throwable;

    /**
     * @return true when no playlist other than playlistsToDel holds the track
     */
    boolean isTrackEnableToDel(List<? extends AnyPlaylist> playlistsToDel, String trackIdent) throws Throwable;

    /**
     * CacheManager passes ALL here and filters on the track's loaded flag itself where that
     * matters.
     */
    List<PlaylistBaseTrack> getAllTracks(TrackLoadedStateEnum trackLoadedStateEnum) throws Throwable;

    StatInfo getTotalAndCachedTracksSizes(Collection<PlaylistBaseTrack> collection);

    boolean isStreamCached(PlaylistBaseTrack track);

    PlaylistBaseTrack getStreamCacheInfo(String streamIdent);

    /**
     * @return ident to size in bytes of the cached tracks unused for that many seconds
     */
    Map<String, Long> getUnusedTracks(int unusedOrderTrackLifeTimeInSeconds);

    OrderTrackCache loadAllOrderTracks(TrackLoadedStateEnum trackLoadedStateEnum) throws Throwable;

    List<AudioOrder> getAudioOrderByStates(IAppLogger appLogger, ObjectMapper objectMapper,
                                           List<AudioOrderCommandStateEnum> states) throws Throwable;
}
