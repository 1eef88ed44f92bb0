/*
 * After the auth check passes, logs the restart request and asks AppManager to restart the app
 * with a 500 ms close delay and a 4500 ms restart delay. The reply names the combined delay.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class RestartHandlerExternal extends AbstractHandler implements RequestHandler {

    private static final int DELAY_CLOSE = 500;
    private static final int DELAY_RESTART = 4500;

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(ws, session)
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        // The Exception is created only to attach a stack trace to the log entry; it is never
        // thrown.
        getAppLogger().logError("RestartHandlerExternal class, restarting player", "", new Exception("RestartHandlerExternal"));
        AppManager.getInstance().restartApp(AppCloseSource.restartHandlerExternal, DELAY_CLOSE, DELAY_RESTART);

        // The reported total is 500 + 4500 = 5000 ms.
        String message = String.format("Restarting player in %d ms"
                , DELAY_CLOSE + DELAY_RESTART);
        return new NanoHTTPD.Response(message);
    }
}
