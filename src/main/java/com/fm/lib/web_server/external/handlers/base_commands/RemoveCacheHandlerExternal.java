package com.fm.lib.web_server.external.handlers.base_commands;

import com.fm.cache.start.CacheManager;
import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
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
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * Handles a cache removal request; the first non-empty parameter decides the single action, in the
 * order playlist_id, track_id, garbage, clear_all.
 */
public class RemoveCacheHandlerExternal extends AbstractHandler implements RequestHandler {
    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        //1. check client
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server,session)
                .checkSystem()
                .getErrorResponse();
        // A failed auth or system check returns its response before any parameter is read.
        if (err != null) return err;
        //-------------
        int totalCount = 0;
        long totalSize = 0;
        //2. input parameters
        String playlistId = session.getParms().get("playlist_id");
        String trackId = session.getParms().get("track_id");
        String garbage = session.getParms().get("garbage");
        String clearAll = session.getParms().get("clear_all");
        //----
        String info = "";
        //----
        if(!StringUtils.isEmpty(playlistId)) {
            // The playlist name is read from this clone before deletion, so the message can still
            // show it.
            AnyPlaylist playlist = RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
            if(playlist == null) return ErrorResponse.createHttpResponse(404, String.format("playlist not found by id [%s]",playlistId));
            info = String.format(Localization.getString(StringKeyFm.info_message_remove_playlist),playlist.getName());
            //remove from db
            RuntimeCache.getInstance().deletePlaylistFromDbAndCache(playlistId);
        }else if(!StringUtils.isEmpty(trackId)) {
            PlaylistBaseTrack ti = Provider.getAppWrapper().getDbApi().getDbApiRead().getStreamCacheInfo(trackId);
            if(ti == null) return ErrorResponse.createHttpResponse(404, String.format("track not found by id [%s]",trackId));
            // Removal runs asynchronously, so the response does not wait for the files to go; the
            // size shown comes from the db record read above.
            CacheManager.getInstance().removeTracksFromCacheOnlyAsync(Config.getFileCacheFolder(),
                    ConvertUtils.getInstance().convertElementsToList(new String[]{trackId}),
                    ClearCacheEventInitiator.RemoveCacheHandlerExternal_execute0,null);
            // Integer division to whole megabytes, e.g. 5 767 168 bytes gives 5; anything under 1
            // MB shows 0.
            info = String.format(Localization.getString(StringKeyFm.info_message_remove_track_cache),
                    ti.getDataSize() / (1024L*1024));
        }else if(!StringUtils.isEmpty(garbage) && garbage.equalsIgnoreCase("true")) {
            Map<String,Long> unusedTracks = CacheManager.getInstance().
                    cleanUnusedTracksAsync(Config.getFileCacheFolder(), ClearCacheEventInitiator.RemoveCacheHandlerExternal_execute1);
            // The entry count becomes totalCount and the values are summed into totalSize, e.g.
            // three entries of 2 097 152 give 3 and 6 291 456 bytes, shown as 6 MB.
            for(Long size : unusedTracks.values()) {
                totalSize+= size.longValue();
            }
            totalCount = unusedTracks.size();
            info = String.format(Localization.getString(StringKeyFm.info_message_remove_cache),
                    totalCount,
                    totalSize / (1024*1024));
        }else if(!StringUtils.isEmpty(clearAll) && clearAll.equalsIgnoreCase("true")) {
            // clear_all is checked only when the parameters above are empty, and it is always
            // refused.
            return ErrorResponse.createHttpResponse(410, "parameter [clear_all] not supported, use [clear_cache] method");
        }else {
            return ErrorResponse.createHttpResponse(410, "empty parameters");
        }
        // totalCount and totalSize stay 0 unless the garbage branch ran.
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse(info, totalCount, totalSize).getAsJson());
    }

}
