/*
 * Stops the main player after the auth and system checks pass. Any Throwable thrown by stop() is
 * logged and swallowed, so the client gets the same success JSON whether or not stopping worked. A
 * 100 ms pause comes before the reply.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.lib.app.Provider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.SuccessResponse;

import fi.iki.elonen.NanoHTTPD;

/* Handler to stop player  */
public class StopHandler extends AbstractHandler implements RequestHandler {


    /* ======================================== CONSTANTS ================================== */

    private static final String TAG = StopHandler.class.getName();

    /* ======================================== RUNTIME ================================== */

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        // check errors
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        // Only a failed check stops the handler before the player is reached.
        if (err != null) return err;

        // work
        try {
            // Wrapped so that a failing stop() cannot turn into an error response.
            Provider.getAppWrapper().getPlayer().stop();
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }

        // Reached on both the success path and the logged-failure path.
        sleep(100);

        // ret
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse().getAsJson());
    }
}
