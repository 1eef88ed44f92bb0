/*
 * Stores the hours of the day in which network use is allowed. After the auth and system checks,
 * it reads a JSON body from postData or the query string and maps it to
 * SetNetworkAllowedHoursRequest. It collects the hour of every section marked allowed into a set.
 * That set replaces the allowed hours in Config, which is saved before an empty success reply is
 * sent.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.lib.web_server.model.requests.SetNetworkAllowedHoursRequest;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SetNetworkAllowedHoursHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer fmWebServer, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(fmWebServer, session)
                .checkSystem()
                .getErrorResponse();

        if (errorResponse != null) {
            return errorResponse;
        }

        SetNetworkAllowedHoursRequest setNetworkAllowedHoursRequest;

        try {

            Map<String, String> bodyParams = new HashMap<>();
            session.parseBody(bodyParams);

            String postBody = bodyParams.get("postData");

            // fall back to the query string when no post data was sent
            if (StringUtils.isEmpty(postBody)) {
                postBody = session.getQueryParameterString();
            }

            if (StringUtils.isEmpty(postBody)) {
                // An empty body and a mapping error both return 504 before Config is touched.
                return ErrorResponse.createHttpResponse(504, "error parsing json body: body is empty");
            }

            setNetworkAllowedHoursRequest = Provider.getAppWrapper().getJacksonMapper().readValue(postBody, SetNetworkAllowedHoursRequest.class);
        } catch (Exception e) {
            return ErrorResponse.createHttpResponse(504, "error parsing json body: " + e.getMessage());
        }

        // Sections with allowed false are skipped, and repeated hours collapse. For example, 8
        // allowed, 9 not allowed and 8 allowed again give the set {8}.
        HashSet<Integer> result = new HashSet<>();

        // This loop lies outside the try, so a missing data or hours section throws out of serve
        // rather than giving a 504.
        for (SetNetworkAllowedHoursRequest.HourSection item : setNetworkAllowedHoursRequest.data.hours) {
            if (!item.allowed) {
                continue;
            }

            if (!result.contains(item.hour)) {
                result.add(item.hour);
            }
        }

        Config cfg = Config.getInstance();
        // If no section is allowed, an empty set is stored and saved.
        cfg.setNetworkAllowedHours(result);
        cfg.save();

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                , "application/json"
                , new SuccessResponse().getAsJson());
    }

}
