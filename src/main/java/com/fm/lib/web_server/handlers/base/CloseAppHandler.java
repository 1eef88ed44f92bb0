/*
 * Shuts the player down on request from an authenticated caller, with
 * AppCloseSource.CloseAppHandler as the close source and a 500 ms delay. The reply text, "Shutdown
 * player in 500 ms", is built from the same DELAY_MILLIS constant.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class CloseAppHandler extends AbstractHandler implements RequestHandler {

    private static final int DELAY_MILLIS = 500;

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).getErrorResponse();
        if (err != null) {
            return err;
        }

        AppManager.getInstance().closeApplicationWithState2(AppCloseSource.CloseAppHandler, DELAY_MILLIS);
        return new NanoHTTPD.Response(String.format("Shutdown player in %d ms", DELAY_MILLIS));
    }
}
