/*
 * Turns a login token into a cookie session. After RequestChecker's login-token check, a remote
 * caller's login_token header must name an existing, unexpired user session. That session is
 * renewed and its token is set as the token cookie. Localhost callers skip the session steps and
 * get a plain success JSON.
 */
package com.fm.lib.web_server.handlers.auth;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.lib.web_server.model.UserSession;

import fi.iki.elonen.NanoHTTPD;

public class LoginHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuthLoginToken(session).getErrorResponse();
        if (err != null) {
            return err;
        }

        if (!RequestChecker.isLocalHost(session)) {
            String login_token = session.getHeaders().get("login_token");
            UserSession userSession = server.getUserSession(login_token);
            if (userSession == null) {
                return ErrorResponse.createHttpResponse(403, "login session not found");
            }
            // Any nonzero checkExpired result counts as expired, and the session is killed before
            // the timeout 403 is returned.
            if (userSession.checkExpired() != 0) {
                server.killUserSession(userSession.token);
                return ErrorResponse.createHttpResponse(403, "Access denied, login session is killed by timeout");
            }

            userSession = server.renewUserSession(userSession.token);
            if (userSession == null) {
                return ErrorResponse.createHttpResponse(403, "login session not found");
            }
            // The cookie takes the token returned by renewUserSession, not the login_token header
            // value.
            session.getCookies().set(new FmWebServer.ExtCookie("token", userSession.token));
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse().getAsJson());
    }
}
