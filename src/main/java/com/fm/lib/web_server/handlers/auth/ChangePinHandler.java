/*
 * Changes the device PIN for an authorized caller and then resets the web sessions. The request
 * must pass RequestChecker's auth and auth-token checks and carry a 32-character new_pin; only
 * then is the PIN changed through the private session. For any caller other than localhost, the
 * cookie token is renewed and written back. All user sessions are then killed, with the renewed
 * token passed (or null for localhost), and a localized success JSON is returned.
 */
package com.fm.lib.web_server.handlers.auth;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.lib.web_server.model.UserSession;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class ChangePinHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkAuthToken(session).getErrorResponse();
        if (err != null) {
            return err;
        }

        // Parameter errors use status 410: first a missing or empty new_pin, then any length other
        // than 32. For example, a 31-character value is rejected before the PIN is touched.
        String newMd5Pin = session.getParms().get("new_pin");
        if (StringUtils.isEmpty(newMd5Pin)) {
            return ErrorResponse.createHttpResponse(410, "empty parameter: new_pin");
        }

        if (newMd5Pin.length() != 32) {
            return ErrorResponse.createHttpResponse(410, "invalid parameter value: new_pin length not equal 32");
        }

        // Any Throwable from the PIN change becomes a 500 whose text carries the exception
        // message.
        try {
            Provider.getAppWrapper().getPrivateSession().changePin(newMd5Pin);
        } catch (Throwable ex) {
            return ErrorResponse.createHttpResponse(500, "system error: " + ex.getMessage());
        }
        // The PIN is already changed here, so a failed renewal below returns 403 and clears the
        // cookie without undoing the change.
        UserSession userSession = null;
        if (!RequestChecker.isLocalHost(session)) {
            String token = session.getCookies().read("token");
            userSession = server.renewUserSession(token);
            if (userSession == null) {
                return createSessionNotFoundError(session);
            }
            session.getCookies().set(new FmWebServer.ExtCookie("token", userSession.token));
        }

        server.killAllUserSessions(userSession != null ? userSession.token : null);

        sleep(100);

        NanoHTTPD.Response response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse(Localization.getString(StringKeyFm.info_message_change_pin)).getAsJson());
        return response;
    }

    private NanoHTTPD.Response createSessionNotFoundError(NanoHTTPD.IHTTPSession session) {
        session.getCookies().delete("token");
        return ErrorResponse.createHttpResponse(403, "user session not found");
    }
}
