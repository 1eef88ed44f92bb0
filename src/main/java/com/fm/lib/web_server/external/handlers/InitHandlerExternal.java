/*
 * Answers the init request without any auth check: it builds an InitResponseExternal, sets its
 * data.auth.authorization flag to true and returns it serialized as JSON with status OK.
 */
package com.fm.lib.web_server.external.handlers;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.external.model.InitResponseExternal;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class InitHandlerExternal implements RequestHandler {
    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) {

        InitResponseExternal respObj = new InitResponseExternal();
        respObj.data.auth.authorization = true;
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", respObj.getAsJson());
    }
}
