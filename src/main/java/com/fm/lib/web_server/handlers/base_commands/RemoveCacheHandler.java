/*
 * Frees cached track files for a playlist, a single track or all unused tracks. After the auth and
 * system checks, exactly one case runs, chosen in the order playlist_id, track_id, garbage=true;
 * clear_all is refused, and anything else gets a 410. Removal is handed to CacheManager's ...Async
 * methods, so the sizes reported come from the database or from the map CacheManager returns, not
 * from files already deleted. The reply carries a localized message plus a count and a byte total,
 * which only the garbage case fills in.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.cache.start.CacheManager;
import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TrackList;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.SerializationUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoveCacheHandler extends AbstractHandler implements RequestHandler {

    private final static String TAG = RemoveCacheHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        //check auth params
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if(err!=null) return err;

        // These stay zero in the playlist and track cases, so only the garbage case reports a
        // non-zero count and size in the JSON.
        long totalSize = 0;
        int totalCount = 0;

        //URI=/remove_cache?playlist_id=playlistId#4
        String playlistId = session.getParms().get("playlist_id");
        // Only track_id is normalized; playlist_id is looked up exactly as sent.
        String trackId = TrackUtils.normalizeTrackIdent(session.getParms().get("track_id"));
        String garbage = session.getParms().get("garbage");
        String clearAll = session.getParms().get("clear_all");
        // Stays empty when track_id names a track with no stream cache info, and the reply is then
        // still OK.
        String info = "";

        if(!StringUtils.isEmpty(playlistId)){
            //case: remove cache for playlist
            AnyPlaylist playlist = RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
            if(playlist==null) {
                return ErrorResponse.createHttpResponse(404,
                        String.format("playlist not found by id [%s]", playlistId));
            }

            // The scheduled ad playlist is protected: its cache is never cleared through this
            // handler.
            if(playlist.getId().equals(AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId())){
                return ErrorResponse.createHttpResponse(405,
                        Localization.getString(StringKeyFm.info_message_err_remove_schedulled_Ad_playlist));
            }

            List<String> tracksToDel = getTracksIdentsByPlaylistAsSafe(playlist);
            // The size is read from the database before the asynchronous removal is queued, so it
            // reflects what is cached now.
            long sizeOfCachedTracks = getDbApiRead().getSizeByTracks(tracksToDel);

            CacheManager.getInstance()
                    .removeTracksFromCacheOnlyAsync(Config.getFileCacheFolder(),
                                            tracksToDel,
                                            ClearCacheEventInitiator.RemoveCacheHandler_execute0,
                                            null);

            // Bytes are divided by 1048576 with integer division, so 5,767,168 bytes are reported
            // as 5 mb.
            info = String.format("Playlist cache was cleared for %s mb.", sizeOfCachedTracks/1048576);
        }
        else if(!StringUtils.isEmpty(trackId)){
            //case: remove cache for track_id
            PlaylistBaseTrack ti = Provider.getAppWrapper().getDbApi().getDbApiRead().getStreamCacheInfo(trackId);
            // Without cache info for the track, nothing is removed and no message is set.
            if(ti != null) {
                CacheManager.getInstance()
                        .removeTracksFromCacheOnlyAsync(Config.getFileCacheFolder(),
                                ConvertUtils.getInstance().convertElementsToList(new String[]{trackId}),
                                ClearCacheEventInitiator.RemoveCacheHandler_execute1,
                                null);

                info = String.format(Localization.getString(StringKeyFm.info_message_remove_track_cache), ti.getDataSize()/1048576);
            }
        }
        else if(!StringUtils.isEmpty(garbage) && garbage.equalsIgnoreCase("true")){
            //case: remove unused cache
            Map<String, Long> unusedTracks = CacheManager.getInstance()
                    .cleanUnusedTracksAsync(Config.getFileCacheFolder(),
                            ClearCacheEventInitiator.RemoveCacheHandler_execute2);

            // The map's values are summed and its entries counted: e.g. values 3,000,000 and
            // 2,500,000 give totalCount 2, totalSize 5,500,000 and 5 in the message.
            for(Long size : unusedTracks.values()){
                totalSize += size;
            }

            totalCount = unusedTracks.size();
            info = String.format(Localization.getString(StringKeyFm.info_message_remove_cache),
                    totalCount,
                    (totalSize/1048576));
        }
        else if(!StringUtils.isEmpty(clearAll) && clearAll.equalsIgnoreCase("true")){
            // clear_all is recognized only to point the caller to another method.
            return ErrorResponse.createHttpResponse(410, "parameter [clear_all] not supported, use [clear_cache] method");
        }
        else{
            //сюда так же заходим, если пользователь забыл написать параметр
            return ErrorResponse.createHttpResponse(410, "empty parameters");
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                "application/json",
                new com.fm.lib.web_server.model.SuccessResponse(info, totalCount, totalSize).getAsJson());
    }


    /**
     * Собирает идентификаторы треков плейлиста по его копии с загруженными треками.
     * @param playlist - плейлист
     * @return - список id треков (при ошибке - то, что успели собрать)
     */
    protected List<String> getTracksIdentsByPlaylistAsSafe(AnyPlaylist playlist) {
        List<String> trackIdents = null;
        try{
            // The list is created first inside the try, so the method returns it, empty or partly
            // filled, even when a later step throws; it is empty for a null playlist.
            trackIdents = new ArrayList<>();

            if(playlist != null){
                // Tracks are loaded into a clone made by SerializationUtils, not into the playlist
                // that was passed in.
                AnyPlaylist playlistDouble = (AnyPlaylist) SerializationUtils.getInstance().clone(playlist, true);

                playlistDouble = getDbApiRead().loadPlaylistTracks(playlistDouble);
                TrackList tracks = playlistDouble.getTracks().getTrackList();
                // A null track list leaves the result empty and does not fail.
                if(tracks != null){
                    for(PlaylistBaseTrack track : tracks){
                        trackIdents.add(track.getTrackIdent());
                    }
                }
            }
        }
        catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }

        return trackIdents;
    }

}
