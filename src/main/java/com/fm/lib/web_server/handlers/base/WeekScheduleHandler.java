/*
 * Returns a seven-day schedule list as JSON once the auth and system checks pass. The content
 * comes entirely from the ScheduleListResponse constructor, called with argument 7.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ScheduleListResponse;

import fi.iki.elonen.NanoHTTPD;

public class WeekScheduleHandler implements RequestHandler {

    private static final int QUEUE_LIMIT = 50;

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }

        // TodayScheduleHandler builds the same response type with 1.
        ScheduleListResponse response = new ScheduleListResponse(7);
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

}
