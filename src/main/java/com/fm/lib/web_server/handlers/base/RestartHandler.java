/*
 * Restarts the application through AppManager when an authenticated request arrives. Unlike the
 * other handlers, it runs only the auth check and skips the system check. It logs a freshly
 * created exception so a stack trace is recorded, schedules the restart with two delays, and
 * replies with plain text at once.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class RestartHandler extends AbstractHandler implements RequestHandler {

    private static final int DELAY_CLOSE = 500;
    private static final int DELAY_RESTART = 4500;

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).getErrorResponse();
        if (err != null) {
            return err;
        }

        // The exception is created only for logging and is never thrown.
        getAppLogger().logError("RestartHandlerExternal class, restarting player", "", new Exception("RestartHandlerExternal"));

        AppManager.getInstance().restartApp(AppCloseSource.restartHandlerInner, DELAY_CLOSE, DELAY_RESTART);

        // The message reports the sum of both delays, 500 + 4500, which gives "Restarting player
        // in 5000 ms".
        return new NanoHTTPD.Response(String.format("Restarting player in %d ms", DELAY_CLOSE + DELAY_RESTART));
    }

}
