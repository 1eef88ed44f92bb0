/*
 * Resets the PIN from a numeric reset key for a caller holding a live login session. The
 * login_token header must name an unexpired session, and reset_key must parse to an int of at
 * least 10000000. A PIN hash is derived from the key and checked with checkResetPinToken, then
 * applied through the private session. The login session is then renewed, all sessions are killed
 * with its token passed, and the renewed token is set as the cookie. There is no localhost branch
 * here.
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

public class ResetPinHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        String login_token = session.getHeaders().get("login_token");
        UserSession userSession = server.getUserSession(login_token);
        if (userSession == null) {
            return ErrorResponse.createHttpResponse(403, "login session not found");
        }
        if (userSession.checkExpired() != 0) {
            server.killUserSession(userSession.token);
            return ErrorResponse.createHttpResponse(403, "Access denied, login session is killed by timeout");
        }

        String reset_key = session.getParms().get("reset_key");
        if (StringUtils.isEmpty(reset_key)) {
            return ErrorResponse.createHttpResponse(410, "empty parameter: reset_key");
        }

        // Unparsable input, including values beyond int range, falls back to 0, so the range check
        // below rejects it with the same 410 as a negative or too-short key.
        int resetKey;
        try {
            resetKey = Integer.parseInt(reset_key);
        } catch (Exception ignore) {
            resetKey = 0;
        }

        if (resetKey < 10000000) {
            return ErrorResponse.createHttpResponse(410, "invalid parameter value: reset_key");
        }

        String newMd5Pin = extractMd5Pin(resetKey);

        NanoHTTPD.Response err = RequestChecker.start().checkResetPinToken(session, newMd5Pin).getErrorResponse();
        if (err != null) {
            return err;
        }

        try {
            Provider.getAppWrapper().getPrivateSession().changePin(newMd5Pin);
        } catch (Throwable ex) {
            return ErrorResponse.createHttpResponse(500, "system error: " + ex.getMessage());
        }

        userSession = server.renewUserSession(userSession.token);
        if (userSession == null) {
            return ErrorResponse.createHttpResponse(403, "login session not found");
        }

        server.killAllUserSessions(userSession.token);
        sleep(100);

        session.getCookies().set(new FmWebServer.ExtCookie("token", userSession.token));

        NanoHTTPD.Response response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse(Localization.getString(StringKeyFm.info_message_change_pin)).getAsJson());
        return response;
    }

    /**
     * Divides the key by 3.14 as a double, truncates the result, and hashes its last six decimal
     * digits with StringUtils.md5. Example: 10000000 / 3.14 = 3184713.37, truncated to 3184713,
     * last six digits 184713. Keys of at least 10000000 always give a quotient of seven or more
     * digits, so the substring start is never negative.
     */
    private String extractMd5Pin(int resetKey) {
        int key = (int) (resetKey / 3.14);
        String code = Integer.toString(key);
        return StringUtils.md5(code.substring(code.length() - 6));
    }
}
