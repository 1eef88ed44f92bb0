/*
 * Clears one application alert named by the alert request parameter, after the auth and system
 * checks pass. A missing or empty parameter gives a 410 error, as does a name that
 * ApplicationAlerts maps to UNKNOWN_ALERT. Otherwise the alert is cleared through the app's alert
 * holder and an empty success JSON is returned.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class ClearAlertHandler extends AbstractHandler implements RequestHandler {

    @Override
    public Response serve(FmWebServer server, IHTTPSession session) {
        Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if (err != null) {
            return err;
        }
        String alert = (String) session.getParms().get("alert");
        if (!StringUtils.isEmpty(alert)) {
            ApplicationAlertsEnum alertId = ApplicationAlerts.getAlertId(alert);
            // Unrecognized names are rejected here, so clearAlert is only ever called with a known
            // alert id.
            if (alertId == ApplicationAlertsEnum.UNKNOWN_ALERT) {
                return ErrorResponse.createHttpResponse(410, "unknown alert id");
            }
            Provider.getAppWrapper().getAlerts().clearAlert(alertId);
        } else {
            return ErrorResponse.createHttpResponse(410, "empty parameters");
        }
        return new Response(Response.Status.OK, "application/json",
                new SuccessResponse().getAsJson());
    }

}
