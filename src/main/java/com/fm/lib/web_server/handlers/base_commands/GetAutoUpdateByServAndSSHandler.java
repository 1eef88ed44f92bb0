/*
 * Returns the stored auto-update settings as JSON to an authenticated HTTP client. The auth check
 * runs first and can end the request with its own response. Otherwise the settings are read from
 * the runtime cache's config, serialized and sent with status 200.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.AutoUpdateSettings;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;

import fi.iki.elonen.NanoHTTPD;

public class GetAutoUpdateByServAndSSHandler extends AbstractHandler implements RequestHandler {

    private final static String TAG = GetAutoUpdateByServAndSSHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        // A non-null response from the checker means the auth check failed, and it is returned
        // unchanged.
        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(server, session)
                .getErrorResponse();

        if (errorResponse != null) {
            return errorResponse;
        }

        NanoHTTPD.Response result = null;
        try{
            //load update settings from config
            AutoUpdateSettings autoUpdateSettings =  getRuntimeCache().getConfigSetting().getAutoUpdateSettings();
            String info = AutoUpdateSettings.convertInfoToJsonStrObjAsSafe(getAppLogger(), getObjectMapper(), autoUpdateSettings);
            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", info);
        }
        catch(Throwable ex){
            getAppLogger().logError(TAG, "", ex);

            // Catching Throwable turns even Errors from config loading or serialization into a 500
            // instead of letting them escape serve, and the exception's text goes into the
            // response body.
            String errAsStr = getConvertUtils().convertThrowableToString(ex);
            result = ErrorResponse.createHttpResponse(500, "Error: something wrong!\n" +
                    errAsStr);
        }

        return result;
    }
}
