/*
 * Starts the main player and then posts a PLAY_NEXT action to CustomPlayerOperationsThread, so the
 * next track is picked on that thread rather than in the request. Only the auth and system checks
 * run here; the player-ready check used by track selection is not part of the chain. A 100 ms
 * pause separates posting the event from the success reply.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.core.CustomPlayerAction;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.lib.app.Provider;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.SuccessResponse;

import fi.iki.elonen.NanoHTTPD;

/* Handler to start player  */
public class StartHandler extends AbstractHandler implements RequestHandler {

    /* ======================================== RUNTIME ================================== */

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        // check errors
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        // A failed auth or system check returns before the player is touched.
        if (err != null) return err;

        // work
        Provider.getAppWrapper().getPlayer().start();

        // play next track
        CustomPlayerAction customPlayerAction = new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT, CustomPlayerActionSource.START_HANDLER_serve);
        // start() runs before this event is posted, so the player is already started when the
        // operations thread handles PLAY_NEXT.
        CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);

        // The reply reports only that start ran and the event was queued, not that a track is
        // playing.
        sleep(100);

        // ret
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse().getAsJson());
    }
}
