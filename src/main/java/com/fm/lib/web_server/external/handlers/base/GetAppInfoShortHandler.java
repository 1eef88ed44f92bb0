/*
 * Returns a short text report of versions and hosts once the auth check passes. The report has
 * four labelled lines, taken from the build-config helper and the runtime Config, and each line
 * ends with a newline.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.config.Config;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

public class GetAppInfoShortHandler extends AbstractHandler implements RequestHandler {

    private static final String TAG = GetAppInfoShortHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response result = null;
        RequestChecker requestChecker = RequestChecker.start();
        // A null error response means the auth check passed; any non-null value is returned as it
        // is.
        result = requestChecker.checkAuth(ws, session)
             .getErrorResponse();
        if (result == null) {

            StringBuilder sb = new StringBuilder();
            sb.append("versionName: " + getBuildConfigHelper().getVersionName());
            sb.append("\n").append("wwwVersionName: " + getBuildConfigHelper().getWwwVersionName());
            sb.append("\n").append("host from buildConfig: " + getBuildConfigHelper().getHost());
            // Shows the main domain that Config actually holds next to the build-config host
            // above, so the two values can be compared in one reply.
            sb.append("\n").append("really using host from externalConfig.json: " + Config.getInstance().getMainDomain());
            sb.append("\n");

            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", sb.toString());
        }
        return result;
    }
}
