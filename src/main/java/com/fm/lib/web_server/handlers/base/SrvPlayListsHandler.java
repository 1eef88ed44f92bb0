/*
 * Lists the playlists held on the remote server, leaves out ad playlists, and gives each one the
 * local downloaded-track count. After the auth and system checks, the server list is fetched, and
 * any failure there becomes status 512 with the message. Local totals keyed by playlist id are
 * then read from the database. Each remaining item becomes a PlaylistObject, and its downloaded
 * count is taken from that map.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.TotalLoadedInfo;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.lib.api.model.SrvPlaylistListResponse;
import com.fm.lib.api.model.playlist.SrvPlaylist;
import com.fm.lib.app.Provider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.PlayListsResponse;
import com.fm.lib.web_server.model.PlaylistObject;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class SrvPlayListsHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }

        SrvPlaylistListResponse srvResponse;
        try {
            srvResponse = Provider.getAppWrapper().getApiClient().loadServerPlaylists();
        } catch (Exception e) {
            return ErrorResponse.createHttpResponse(512, e.getMessage());
        }

        Map<String, TotalLoadedInfo> totalLoadedTracks = Provider.getAppWrapper().getDbApi().getDbApiRead().getTotalLoaded(false);

        PlayListsResponse response = new PlayListsResponse();
        for (SrvPlaylist item : srvResponse.data.list) {
            // ad playlists are not listed
            if (!item.type.equalsIgnoreCase(AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId())) {
                PlaylistObject playlistObj = new PlaylistObject(item);

                TotalLoadedInfo li = totalLoadedTracks.get(playlistObj.id);
                // A playlist with no local totals entry reports 0 downloaded tracks.
                playlistObj.downloaded_track_count = (li == null ? 0 : li.count);

                response.data.list.add(playlistObj);
            }
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

}
