/*
 * Adapts the database writer to the IDbApiWriteCC interface, routing track-info saves and the
 * deletion of playlists, tracks and advert schedules to DbApiWrite. The DbApi is fetched from
 * Provider.getAppWrapper() on each call, so the instance holds no connection or writer.
 */
package com.fm.lib.core;

import com.fm.cache.core.interfaces.IDbApiWriteCC;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TrackQualityDescr;
import com.fm.core.enums.SaveTrackOperation;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;

public class      IDbApiWriteCCImpl
             implements IDbApiWriteCC
{

    public IDbApiWriteCCImpl()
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
    /**
     * This method and saveTrackInfo below forward the same three arguments to the same
     * DbApiWrite.saveTrackInfo call, so either can be used with the same effect.
     */
    public PlaylistBaseTrack saveTrackInfoByTrackIdent(String trackIdent, SaveTrackOperation operation, TrackQualityDescr trackQualityDescrMustBeWhenSuccess)
    {
        return getDbApiWrite().saveTrackInfo(trackIdent, operation, trackQualityDescrMustBeWhenSuccess);
    }
    public PlaylistBaseTrack saveTrackInfo(String trackIdent, SaveTrackOperation operation, TrackQualityDescr trackQualityDescrMustBeWhenSuccess)
    {
        return getDbApiWrite().saveTrackInfo(trackIdent, operation, trackQualityDescrMustBeWhenSuccess);
    }
    public boolean saveTrackInfoWhenStoCheck(String trackIdent, boolean loaded, boolean hasError)
    {
        return getDbApiWrite().saveTrackInfoWhenStoCheck(trackIdent, loaded, hasError);
    }
    public void deletePlaylistAsSafe(String ident)
    {
        getDbApiWrite().deletePlaylistAsSafe(ident);
    }
    public void deleteTrack(String trackIdent) throws Throwable
    {
        getDbApiWrite().deleteTrack(trackIdent);
    }
    /**
     * The advert schedule playlists and their tracks are removed by two separate calls. Nothing
     * here enforces an order between them, so a caller that needs both chooses the order.
     */
    public void deleteSchedulesAdvertsPlaylists() throws Throwable
    {
        getDbApiWrite().deleteSchedulesAdvertsPlaylists();
    }
    public void deleteSchedulesAdvertsPlaylistsTracks() throws Throwable
    {
        getDbApiWrite().deleteSchedulesAdvertsPlaylistsTracks();
    }
}
