/*
 * Turns player fading on or off from the "enabled" query parameter after the auth and system
 * checks. Unlike most player handlers it does not require the player to be ready. It replies with
 * success even when no player exists.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class SetPlayerFadeHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        String enabled = session.getParms().get("enabled");
        if (StringUtils.isEmpty(enabled)) {
            // An absent or empty value is rejected with status 410 before the player is looked up.
            return ErrorResponse.createHttpResponse(410, "empty parameter: enabled");
        }

        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        if (player != null) {
            // Any value other than "false", in any letter case, enables fading: "FALSE" disables
            // it, while "0" or "no" enable it.
            boolean fadeEnabled = !enabled.equalsIgnoreCase("false");
            player.setFadeEnabled(fadeEnabled, true);
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,"application/json", new SuccessResponse().getAsJson());
    }



    public static DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    public static DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

}
