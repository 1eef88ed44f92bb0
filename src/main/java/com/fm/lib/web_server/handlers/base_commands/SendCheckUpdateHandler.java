/*
 * Handles a request to check for updates right away. After the auth and system checks pass, it
 * hands two events to background tasks: one to the playback statistics sender and one urgent
 * check-update event. It then replies at once with a localized success message, so the reply does
 * not wait for either task to act.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.CheckUpdateTaskEventEnumWithCommand;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.service.tasks.CheckUpdateTask;
import com.fm.lib.service.tasks.PlayBackStatisticSenderTask;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.SuccessResponse;

import fi.iki.elonen.NanoHTTPD;

public class SendCheckUpdateHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer fmWebServer, NanoHTTPD.IHTTPSession ihttpSession) throws Exception {

        // The checks run in the order chained. Any failure yields a ready error response that is
        // returned unchanged, and success yields null.
        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(fmWebServer, ihttpSession)
                .checkSystem()
                .getErrorResponse();
        if (errorResponse != null) {
            return errorResponse;
        }

        // A null event is given to this task, so whatever it does with it is decided inside the
        // task.
        PlayBackStatisticSenderTask.getInstance().addEvent(null);

        CheckUpdateTask.getInstance().addEvent(new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.CHECK_UPDATE_URGENT, null));

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                , "application/json"
                , new SuccessResponse(Localization.getString(StringKeyFm.info_message_send_request)).getAsJson());
    }

}
