/*
 * Returns a newly built, default RegistrationResponse as JSON with HTTP 200 for every request,
 * without an auth check and without reading any parameters.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.RegistrationResponse;

import fi.iki.elonen.NanoHTTPD;

public class GetRegistrationHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer wwwServer, NanoHTTPD.IHTTPSession session) {
        RegistrationResponse response = new RegistrationResponse();

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }
}
