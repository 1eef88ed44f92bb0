/*
 * Serves one playlist and its tracks as JSON, chosen by the playlist_id query parameter. serve
 * first runs the auth and system checks, then validates the id. For id "0" it builds a playlist
 * object with no playlist and fills it with tracks from the read database API. Any other id is
 * looked up as a clone in the runtime cache. Any Throwable raised after the checks is logged and
 * answered with status 450 and the throwable's text, using getAppLogger and getConvertUtils, which
 * a subclass can override.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import com.fm.jdbc.DbApi;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.PlayListTracksResponse;
import com.fm.lib.web_server.model.PlaylistObject;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class PlayListTracksHandler implements RequestHandler {

    private static final String TAG = PlayListTracksHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        // A non-null response means a check failed, and it is returned as is before any parameter
        // is read.
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }

        NanoHTTPD.Response responseResult = null;
        // Filled only in the catch block, where it becomes the body of the 450 response.
        String errText = "";

        try {
            String playlistId = session.getParms().get("playlist_id");
            if (StringUtils.isEmpty(playlistId)) {
                // Any id that StringUtils.isEmpty rejects is answered with status 410, before the
                // database or cache is touched.
                responseResult = ErrorResponse.createHttpResponse(410, "empty parameter: playlist_id");
                return responseResult;
            }

            PlayListTracksResponse response = new PlayListTracksResponse();
            // "0" stands for tracks that belong to no playlist
            if (playlistId.equals("0")) {
                // The tracks are added one at a time below, each with -1 as the second argument to
                // addTrack.
                response.data = new PlaylistObject(null, true);

                List<PlaylistBaseTrack> tracks = Provider.getAppWrapper().getDbApi().getDbApiRead().loadNoPlaylistTracks();
                for (PlaylistBaseTrack track : tracks) {
                    response.data.addTrack(track, -1);
                }
            } else {
                AnyPlaylist playlist = RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
                if (playlist == null) {
                    // An unknown id gives 404 and echoes the id, for example id 17 gives "playlist
                    // not found by id [17]".
                    return ErrorResponse.createHttpResponse(404, String.format("playlist not found by id [%s]", playlistId));
                } else {
                    response.data = new PlaylistObject(playlist, true);
                }
            }
            // The body is whatever getAsJson produces from the filled response, sent with status
            // 200.
            responseResult = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
            return responseResult;
        } catch (Throwable ex) {
            // Catching Throwable also turns Errors, not only exceptions, into the 450 reply.
            errText = getConvertUtils().convertThrowableToString(ex);
            getAppLogger().logError(TAG, "", ex);

            responseResult = ErrorResponse.createHttpResponse(450, errText);
            return responseResult;
        }
    }

    /**
     * The protected accessors return the shared instances and can be overridden.
     */
    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    protected DbApi getDbApi() { return Provider.getAppWrapper().getDbApi(); }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

}
