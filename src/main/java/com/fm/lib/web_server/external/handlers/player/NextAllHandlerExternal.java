package com.fm.lib.web_server.external.handlers.player;

import com.fm.core.CustomPlayerAction;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.lib.app.Provider;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.SuccessResponse;

import fi.iki.elonen.NanoHTTPD;

/**
 * Asks the player to skip to the next track and answers OK without confirming that it did.
 */
public class NextAllHandlerExternal extends AbstractHandler implements RequestHandler {
    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response errorResponse = RequestChecker.start().checkAuth(server,session).checkSystem().checkPlayerReady().getErrorResponse();
        if(errorResponse != null) return errorResponse;
        //------------------
        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        // A null player still gets an OK response; no event is queued.
        if(player != null) {
            // The event is handled later on the operations thread; the short sleep below only
            // gives it a head start.
            CustomPlayerAction customPlayerAction = new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT,
                    CustomPlayerActionSource.NEXT_ALL_HANDLER_EXTERNAL_serve);
            CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
        }
        //-----------------
        sleep(100);
        //-----------------
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                "application/json",
                new SuccessResponse().getAsJson());
    }


}
