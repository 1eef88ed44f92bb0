/*
 * Closes the application on request. After the auth check passes, it asks AppManager to close with
 * a 500 ms delay and replies with a plain message that names that delay.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class CloseAppHandlerExternal extends AbstractHandler implements RequestHandler {

    private static final int DELAY_MILLIS = 500;

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(ws, session)
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        // The same DELAY_MILLIS constant feeds both the close call and the reply text, so changing
        // it keeps them in step; for example, 500 gives "Shutdown player in 500 ms".
        AppManager.getInstance().closeApplicationWithState2(AppCloseSource.shutdownHandlerExternal, DELAY_MILLIS);

        String message = String.format("Shutdown player in %d ms", DELAY_MILLIS);
        return new NanoHTTPD.Response(message);
    }
}
