/*
 * After the auth check passes, calls ReleaseKeyHelper.releaseKey with two null arguments, so no
 * follow-up callback is given, and replies with a fixed success message.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.utils.ReleaseKeyHelper;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class ReleaseKeyHandler extends AbstractHandler implements RequestHandler {


    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(ws, session)
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        // Nothing here waits for or inspects the outcome of the release; the reply text does not
        // depend on it.
        ReleaseKeyHelper.releaseKey(null, null);

        String message = "Key was successfully released \n";
        return new NanoHTTPD.Response(message);
    }
}
