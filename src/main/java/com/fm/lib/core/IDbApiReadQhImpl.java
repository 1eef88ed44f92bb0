/*
 * Adapts the database reader to the IDbApiReadQh interface. It forwards each query to DbApiRead,
 * including audio orders by id, shuffled playlist track loading and scheduled adverts in a time
 * window. Like the other adapters in this package, it keeps no state and resolves the DbApi again
 * through Provider.getAppWrapper() on every call, so it reaches the app wrapper's current
 * instance.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;

public class      IDbApiReadQhImpl
             implements IDbApiReadQh
{

    public IDbApiReadQhImpl()
    {
    }

    public DbApi getDbApi(){

        return Provider.getAppWrapper().getDbApi();
    }
    public DbApiRead getDbApiRead(){

        return getDbApi().getDbApiRead();
    }
    public DbApiWrite getDbApiWrite(){

        return getDbApi().getDbApiWrite();
    }
    public List<AudioOrder> getNextOrderTrackToPlay(IAppLogger appLogger, ObjectMapper objectMapper, boolean tryPlayOnlineForOrders, int limit)
    {
        return getDbApiRead().getNextOrderTrackToPlay(appLogger, objectMapper, tryPlayOnlineForOrders, limit);
    }
    /**
     * The id is a boxed Long and is forwarded without a null check, so null handling is left to
     * DbApiRead.
     */
    public AudioOrder getAudioOrderById(IAppLogger appLogger, ObjectMapper objectMapper, Long id) throws Throwable
    {
        return getDbApiRead().getAudioOrderById(appLogger, objectMapper, id);
    }
    public PlaylistBaseTrack getTrackByIdent(String ident)
    {
        return getDbApiRead().getTrackByIdent(ident);
    }
    public AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist playlist)
    {
        return getDbApiRead().loadPlaylistTracksAsSafe(playlist);
    }
    public AnyPlaylist loadPlaylistTracksShuffleAsSafe(AnyPlaylist playlist)
    {
        return getDbApiRead().loadPlaylistTracksShuffleAsSafe(playlist);
    }
    /**
     * The start and end bounds are passed to DbApiRead as given. Their unit, and whether the ends
     * are inclusive, are decided there.
     */
    public List<ScheduledAd> loadScheduleAd(long timeStart, long timeEnd)
    {
        return getDbApiRead().loadScheduleAd(timeStart, timeEnd);
    }
    public ConfigSetting getConfigSettingAsSafe()
    {
        return getDbApiRead().getConfigSettingAsSafe();
    }
}
