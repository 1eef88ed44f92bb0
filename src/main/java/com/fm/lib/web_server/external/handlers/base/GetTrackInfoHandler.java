/*
 * Looks up one track by the track_id query parameter and returns it as a one-item FindResponse
 * list. A request must pass both the auth check and the system check. The id is normalized before
 * the read-only database lookup, and when no track is found the reply is a 404 error that names
 * the id.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.core.PlaylistBaseTrack;
import com.fm.lib.app.Provider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.FindResponse;
import com.fm.lib.web_server.model.PlaylistObject;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD;

public class GetTrackInfoHandler extends AbstractHandler implements RequestHandler {





    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(ws, session)
                .checkSystem()
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        // The id is normalized before use, so the 404 message shows the normalized form rather
        // than the raw parameter.
        String trackId = TrackUtils.normalizeTrackIdent(session.getParms().get("track_id"));

        PlaylistBaseTrack track = Provider.getAppWrapper().getDbApi().getDbApiRead().getTrackByIdent(trackId);
        if (track == null) {
            return ErrorResponse.createHttpResponse(404, String.format("track not found by id [%s]", trackId));
        }

        // The track is wrapped with -1 as the second constructor argument and then added as the
        // only entry of the response list.
        PlaylistObject.PlaylistTrackObject trackData =
                new PlaylistObject.PlaylistTrackObject(track, -1);


        FindResponse response = new FindResponse();
        response.data.list.add(trackData);
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }
}
