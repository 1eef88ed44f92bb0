/*
 * Seeks within the current track to a position given in whole seconds by the "position" query
 * parameter, after the auth, system and player-ready checks.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.lib.app.Provider;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class SetPlayerPositionHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) throws Throwable {

        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .checkPlayerReady()
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        if (player != null) {
            // The parameter is read and validated only when the current track may be skipped.
            // Otherwise, or when there is no player, a missing or bad position still gets the
            // success reply.
            if (player.canSkipOrSetPauseCurrentTrack()) {

                String position = session.getParms().get("position");
                if (StringUtils.isEmpty(position)) {
                    return ErrorResponse.createHttpResponse(410, "empty parameter: position");
                }

                // Integer.parseInt accepts only a plain decimal integer, so "12.5" or " 12" get
                // the 410 invalid-value response. A negative value such as "-5" passes through.
                // For example, "90" becomes 90 here and 90000 in the seek below.
                int positionValue = 0;
                try {
                    positionValue = Integer.parseInt(position);
                } catch (Exception e) {
                    return ErrorResponse.createHttpResponse(410, "invalid parameter value: position");
                }

                // position is given in seconds, seek expects milliseconds
                Provider.getAppWrapper().getPlayer().seekAsync(positionValue * 1000, false);

            }
        }

        // The delay is taken on every path past the checks, including when no seek was made.
        sleep (100 );

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,"application/json", new SuccessResponse().getAsJson());
    }

}
