/*
 * After the auth check passes, reports the device UID from SystemUtils wrapped in a
 * SuccessResponse JSON body. If the check fails, the checker's error response is returned instead.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.utils.SystemUtils;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.SuccessResponse;

import fi.iki.elonen.NanoHTTPD;

public class GetMachineKeyHandler extends AbstractHandler implements RequestHandler {

    private static final String TAG = GetMachineKeyHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response result = null;
        RequestChecker requestChecker = RequestChecker.start();
        result = requestChecker.checkAuth(ws, session)
                .getErrorResponse();
        if (result == null) {

            String deviceUID = SystemUtils.getDeviceUID();
            // The message carries a label: an id of abc123 yields "deviceUID: abc123", which
            // SuccessResponse then serializes as JSON.
            String message = "deviceUID: " + deviceUID;
            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                    , "application/json"
                    , new SuccessResponse(message).getAsJson());
        }
        return result;
    }
}
