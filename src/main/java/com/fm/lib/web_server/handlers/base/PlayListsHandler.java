/*
 * Lists the user playlists from the runtime cache as JSON, optionally filtered by one or more
 * playlist_type values, with summed track counts and sizes. After the auth and system checks, the
 * not-used figures come from the database totals map. The raw query string is then scanned for
 * type values. Finally the sorted playlist clones are walked, and every match is added and
 * counted. The total and cached sums cover only the playlists that pass the filter.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.AnyPlaylist;
import com.fm.core.TotalLoadedInfo;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.LocalPlayListsResponse;
import com.fm.lib.web_server.model.PlaylistObject;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayListsHandler implements RequestHandler {
    /**
     * Compared with the name part of each name=value pair in the raw query string.
     */
    private static final String PLAYLIST_TYPE_PARAM_NAME = "playlist_type";

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) throws Exception {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }
        LocalPlayListsResponse response = new LocalPlayListsResponse();

        // The counters start at zero because the loop below only adds to them.
        response.data.total_count = 0;
        response.data.cached_count = 0;
        response.data.total_size = 0L;
        response.data.cached_size = 0L;

        Map<String, TotalLoadedInfo> totalLoadedTracks = Provider.getAppWrapper().getDbApi().getDbApiRead().getTotalLoaded(false);

            // A missing "NOT_USED_TRACKS" entry gives a count of 0 and a size of 0.
            TotalLoadedInfo ti = totalLoadedTracks.get("NOT_USED_TRACKS");
            response.data.not_used_count = ti != null ? ti.count : 0;
            response.data.not_used_size = ti != null ? ti.size : 0L;

        List<AnyPlaylist> list = RuntimeCache.getInstance().getFullSortedUserPlaylistsClone();

        // the playlist_type parameter may be repeated, so the raw query string is parsed
        List<Integer> types = new ArrayList<>();
        // With no query string the types list stays empty, and every playlist is listed.
        if (session.getQueryParameterString() != null) {
            String[] params = session.getQueryParameterString().split("&");
            for (String param : params) {
                if (param.split("=")[0].equals(PLAYLIST_TYPE_PARAM_NAME)) {
                    // For example, "playlist_type=1&x=2&playlist_type=3" yields types [1, 3], and
                    // each value is parsed with Integer.valueOf.
                    types.add(Integer.valueOf(param.split("=")[1]));
                }
            }
        }

        for (AnyPlaylist playlist : list) {
            PlaylistObject playlistData = new PlaylistObject(playlist, false);
            // An empty types list keeps every playlist. Otherwise a playlist is kept only if its
            // type equals one of the parsed values.
            if (types.isEmpty() || types.contains(playlistData.type)) {
                response.data.playlist_list.add(playlistData);
                // Each kept playlist adds its track and downloaded figures to the four totals.
                response.data.total_count += playlistData.track_count;
                response.data.total_size += playlistData.track_size;
                response.data.cached_count += playlistData.downloaded_track_count;
                response.data.cached_size += playlistData.downloaded_track_size;
            }
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

}
