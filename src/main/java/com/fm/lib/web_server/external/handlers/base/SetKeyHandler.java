/*
 * After the standard auth check passes, delegates to SetKeyHandlerExpTest.setKeyProcCore, which
 * validates the key parameter and applies it. Either the auth error or that method's response is
 * returned.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class SetKeyHandler extends AbstractHandler implements RequestHandler {


    private static final String TAG = SetKeyHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result = null;
        {
            RequestChecker requestChecker = RequestChecker.start();
            // Uses checkAuth, whereas SetKeyHandlerExpTest's own endpoint uses
            // checkAuthForTestsMethods.
            result = requestChecker .checkAuth(ws, session)
                     .getErrorResponse();
        }
        if (result == null) {
            result = SetKeyHandlerExpTest.setKeyProcCore(session);
        }
        return result;
    }
}
