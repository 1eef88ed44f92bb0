/*
 * Adapts the application's database access to the IDbApiReadCC interface by forwarding each query
 * method to the DbApiRead held by the current DbApi. The instance keeps no state. Each call
 * resolves the DbApi again through Provider.getAppWrapper(), so the adapter follows whatever DbApi
 * the app wrapper holds at that moment. Results, nulls and thrown exceptions come straight back
 * from DbApiRead, with no translation or caching here.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.core.interfaces.IDbApiReadCC;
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
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Has only a no-argument constructor and no fields, so any number of instances can be created and
 * they all behave the same.
 */
public class      IDbApiReadCCImpl
             implements IDbApiReadCC
{

    public IDbApiReadCCImpl()
    {
    }

    /**
     * The DbApi is looked up on every call rather than stored, so a DbApi later swapped in the app
     * wrapper is used by the next query.
     */
    public DbApi getDbApi(){

        return Provider.getAppWrapper().getDbApi();
    }
    public DbApiRead getDbApiRead(){

        return getDbApi().getDbApiRead();
    }
    /**
     * The writer is resolved through the same DbApi lookup as the reader, so both always come from
     * the same DbApi instance for a given call.
     */
    public DbApiWrite getDbApiWrite(){

        return getDbApi().getDbApiWrite();
    }
    public StatInfo getCachedTracksSizeStats()
    {
        return getDbApiRead().getCachedTracksSizeStats();
    }
    public StatInfo getCachedTracksStats()
    {
        return getDbApiRead().getCachedTracksStats();
    }
    public ConfigSetting getConfigSettingAsSafe()
    {
        return getDbApiRead().getConfigSettingAsSafe();
    }
    public List<String> getPlaylistIdentsToDelete() throws Throwable
    {
        return getDbApiRead().getPlaylistIdentsToDelete();
    }
    /**
     * The logger, mapper, online-play flag and row limit are passed unchanged to DbApiRead, which
     * decides how they shape the returned orders.
     */
    public List<AudioOrder> getNextOrderTrackToPlay(IAppLogger appLogger, ObjectMapper objectMapper, boolean tryPlayOnlineForOrders, int limit)
    {
        return getDbApiRead().getNextOrderTrackToPlay(appLogger, objectMapper, tryPlayOnlineForOrders, limit);
    }
    public PlaylistBaseTrack getTrackByIdent(String ident)
    {
        return getDbApiRead().getTrackByIdent(ident);
    }
    public <T extends AnyPlaylist> List<T> getPlaylistsByTypes(List<AbstractPlaylistTypeStrEnum> types) throws Throwable
    {
        return getDbApiRead().getPlaylistsByTypes(types);
    }
    public AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist playlist)
    {
        return getDbApiRead().loadPlaylistTracksAsSafe(playlist);
    }
    public AnyPlaylist loadPlaylistTracks(AnyPlaylist playlist) throws Throwable
    {
        return getDbApiRead().loadPlaylistTracks(playlist);
    }
    /**
     * The forceRecalc flag is passed through unchanged, and DbApiRead decides whether the totals
     * are computed again.
     */
    public Map<String, TotalLoadedInfo> getTotalLoaded(boolean forceRecalc)
    {
        return getDbApiRead().getTotalLoaded(forceRecalc);
    }
    public boolean isTrackBelongToAdvert(String trackIdent) throws Throwable
    {
        return getDbApiRead().isTrackBelongToAdvert(trackIdent);
    }
    public <T extends AnyPlaylist> List<T> getPlaylistsByIdents(List<String> playlistIdents) throws Throwable
    {
        return getDbApiRead().getPlaylistsByIdents(playlistIdents);
    }
    /**
     * Passes the candidate playlists and the track ident to DbApiRead unchanged and returns its
     * boolean as is.
     */
    public boolean isTrackEnableToDel(List<? extends AnyPlaylist> playlistsToDel, String trackIdent) throws Throwable
    {
        return getDbApiRead().isTrackEnableToDel(playlistsToDel, trackIdent);
    }
    public List<PlaylistBaseTrack> getAllTracks(TrackLoadedStateEnum trackLoadedStateEnum) throws Throwable
    {
        return getDbApiRead().getAllTracks(trackLoadedStateEnum);
    }
    public StatInfo getTotalAndCachedTracksSizes(Collection<PlaylistBaseTrack> collection)
    {
        return getDbApiRead().getTotalAndCachedTracksSizes(collection);
    }
    public boolean isStreamCached(PlaylistBaseTrack track)
    {
        return getDbApiRead().isStreamCached(track);
    }
    public PlaylistBaseTrack getStreamCacheInfo(String streamIdent)
    {
        return getDbApiRead().getStreamCacheInfo(streamIdent);
    }
    /**
     * The lifetime value is forwarded unchanged, and the returned map is whatever DbApiRead
     * builds, with no filtering here.
     */
    public Map<String, Long> getUnusedTracks(int unusedOrderTrackLifeTimeInSeconds)
    {
        return getDbApiRead().getUnusedTracks(unusedOrderTrackLifeTimeInSeconds);
    }
    public OrderTrackCache loadAllOrderTracks(TrackLoadedStateEnum trackLoadedStateEnum) throws Throwable
    {
        return getDbApiRead().loadAllOrderTracks(trackLoadedStateEnum);
    }
    public List<AudioOrder> getAudioOrderByStates(IAppLogger appLogger, ObjectMapper objectMapper, List<AudioOrderCommandStateEnum> states) throws Throwable
    {
        return getDbApiRead().getAudioOrderByStates(appLogger, objectMapper, states);
    }
}
