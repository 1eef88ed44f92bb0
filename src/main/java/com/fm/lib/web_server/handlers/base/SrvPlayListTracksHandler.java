/*
 * Fetches one playlist from the remote server through the API client and returns it with its
 * tracks as JSON. After the auth and system checks, an empty playlist_id gets status 410. A
 * failure of the server call, including a missing data or item field, gets status 512 with the
 * exception message. The fetched playlist is converted to AnyPlaylist, its totals are updated, and
 * it is wrapped for display. Errors after the server call propagate out of serve.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.AnyPlaylist;
import com.fm.core.AnyPlaylistByServer;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.PlayListTracksResponse;
import com.fm.lib.web_server.model.PlaylistObject;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class SrvPlayListTracksHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }

        String playlistId = session.getParms().get("playlist_id");
        if (StringUtils.isEmpty(playlistId)) {
            return ErrorResponse.createHttpResponse(410, "empty parameter: playlist_id");
        }

        AnyPlaylistByServer playlistByServer = null;
        try {
            // Only this call and the field access are guarded, so a null data or item also ends in
            // the 512 reply.
            playlistByServer = Provider.getAppWrapper().getApiClient().loadServerPlaylistInfo(playlistId).data.item;
        } catch (Throwable e) {
            return ErrorResponse.createHttpResponse(512, e.getMessage());
        }

        AnyPlaylist playlist = AnyPlaylistByServer.convertByAnyPlaylistByServer(Provider.getAppLogger(), RuntimeCache.getInstance(), null, playlistByServer);
        // Runs before the display object is created from the playlist.
        playlist.updateTotalInfo();

        PlayListTracksResponse response = new PlayListTracksResponse();
        response.data = PlaylistObject.createPlaylistObjectForShowTracksFromServer(playlist);

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

}
