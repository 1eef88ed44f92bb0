/*
 * After the auth check passes, returns the build-config helper's full toString text followed by
 * one newline. If the check fails, the checker's error response is returned unchanged.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class GetBuildConfigFullHandler extends AbstractHandler implements RequestHandler {


    private static final String TAG = GetBuildConfigFullHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response result = null;
        {
            RequestChecker requestChecker = RequestChecker.start();
            result = requestChecker.checkAuth(ws, session)
                 .getErrorResponse();
        }
        if (result == null) {

            String message = getBuildConfigHelper().toString();
            message += "\n";
            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", message);
        }
        return result;
    }

}
