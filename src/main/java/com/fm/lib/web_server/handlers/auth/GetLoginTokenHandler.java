/*
 * Issues a login token with no request checks. For a remote caller, a new user session is created
 * and its token is returned as login_token in JSON. Localhost callers get the response as
 * constructed, and no session is created.
 */
package com.fm.lib.web_server.handlers.auth;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.GetLoginTokenResponse;

import fi.iki.elonen.NanoHTTPD;

public class GetLoginTokenHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        GetLoginTokenResponse response = new GetLoginTokenResponse();
        if (!RequestChecker.isLocalHost(session)) {
            response.login_token = server.createUserSession().token;
        }

        NanoHTTPD.Response httpResponse = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
        return httpResponse;
    }
}
