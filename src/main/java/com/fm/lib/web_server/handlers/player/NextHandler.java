/*
 * Handles a "next track" request. Once the auth, system and player-ready checks pass, the player
 * first runs its reset-and-rebuild step. Only if that step did nothing and the current track may
 * be skipped is a PLAY_NEXT action queued on CustomPlayerOperationsThread. The reply is always the
 * same success JSON, so it does not tell the caller whether a skip was queued.
 */
package com.fm.lib.web_server.handlers.player;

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

public class NextHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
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

            // The two action sources, serve1 here and serve2 on the queued event, let the player
            // side tell which step of this handler triggered an action.
            boolean resetedRebuilded = player.resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed(CustomPlayerActionSource.NEXT_HANDLER_serve1);

            // A true result means the reset step already acted, so no PLAY_NEXT is added and one
            // request never produces both. canSkipOrSetPauseCurrentTrack is consulted only when
            // that step returned false.
            if(!resetedRebuilded && player.canSkipOrSetPauseCurrentTrack()) {
                CustomPlayerAction customPlayerAction = new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT, CustomPlayerActionSource.NEXT_HANDLER_serve2);
                CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
            }

        }

        // The delay runs on every path past the checks, including a null player.
        sleep(100);

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,"application/json", new SuccessResponse().getAsJson());
    }


}
