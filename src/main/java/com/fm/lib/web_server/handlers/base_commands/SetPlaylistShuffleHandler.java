/*
 * Sets or clears the shuffle flag of one playlist. After the auth and system checks, it reads the
 * playlist_id and shuffle parameters and gets the playlist from getPlaylistCloneById. It sets the
 * playlist's shuffled field and writes the playlist metadata through the database write API, so
 * the stored metadata, not the cache lookup, is what records the change.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.AnyPlaylist;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class SetPlaylistShuffleHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer fmWebServer, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(fmWebServer, session)
                .checkSystem()
                .getErrorResponse();

        if (errorResponse != null) {
            return errorResponse;
        }

        String playlistId = session.getParms().get("playlist_id");
        String shuffle = session.getParms().get("shuffle");

        // A missing parameter gives 410 and an unknown playlist gives 404, both before anything is
        // written.
        if (StringUtils.isEmpty(playlistId)) {
            return ErrorResponse.createHttpResponse(410, "empty parameter: playlist_id");
        }

        if (StringUtils.isEmpty(shuffle)) {
            return ErrorResponse.createHttpResponse(410, "empty parameter: shuffle");
        }

        AnyPlaylist playlist = RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
        if (playlist == null) {
            return ErrorResponse.createHttpResponse(404, String.format("playlist not found by id [%s]", playlistId));
        }

        // Any value other than true, in any letter case, turns shuffle off; for example, "yes"
        // stores false.
        playlist.shuffled = shuffle.equalsIgnoreCase("true");

        // The save runs inside a block synchronized on the DbApiWrite returned by the getter.
        synchronized (getDbApiWrite()) {
            getDbApiWrite().savePlaylistMetaAsSafe(playlist);
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                , "application/json"
                , new SuccessResponse().getAsJson());
    }

    protected DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }
    
}
