/*
 * Accepts a user's support request. After the auth and system checks, it reads a JSON body and
 * maps it to SupportRequest with the app's Jackson mapper. It then passes the request text to the
 * logs sender task as a USER-type send. The localized success reply is built right after the event
 * is queued, so it never reports whether the logs were actually sent.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.enums.SendLogsType;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.core.LogsSenderParams;
import com.fm.lib.service.tasks.LogsSenderTask;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.lib.web_server.model.requests.SupportRequest;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

public class SendSupportRequestHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer fmWebServer, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(fmWebServer, session)
                .checkSystem()
                .getErrorResponse();

        if (errorResponse != null) {
            return errorResponse;
        }

        String requestText;
        try {

            Map<String, String> bodyParams = new HashMap<>();
            // For a body that is not a form, NanoHTTPD's parseBody stores the raw body under the
            // postData key, which is read next.
            session.parseBody(bodyParams);

            String postBody = bodyParams.get("postData");

            // fall back to the query string when no post data was sent
            if (StringUtils.isEmpty(postBody)) {
                postBody = session.getQueryParameterString();
            }

            if (StringUtils.isEmpty(postBody)) {
                // An empty body and a JSON failure both give status 504 with the reason in the
                // message, and nothing is queued in either case.
                return ErrorResponse.createHttpResponse(504, "error parsing json body: body is empty");
            }

            SupportRequest supportRequest = Provider.getAppWrapper().getJacksonMapper().readValue(postBody, SupportRequest.class);
            // A body without a data section throws here and is caught below like a parse error,
            // giving a 504 with the exception message.
            requestText = supportRequest.data.request_text;
        } catch (Exception e) {
            return ErrorResponse.createHttpResponse(504, "error parsing json body: " + e.getMessage());
        }

        // The text is passed with a null third argument, and this is the only point where the
        // request reaches the logs sender.
        LogsSenderTask.getInstance().addEvent(new LogsSenderParams(SendLogsType.USER, requestText, null));

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                , "application/json"
                , new SuccessResponse(Localization.getString(StringKeyFm.info_message_send_request)).getAsJson());
    }

}
