/*
 * Returns the external JSON config file to authenticated callers as an OK application/json
 * response; when the auth check produces an error response, that response is returned and the file
 * is not read.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.config.Config;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class GetExternalConfigHandler extends AbstractHandler implements RequestHandler {


    private static final String TAG = GetExternalConfigHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response result = RequestChecker.start().checkAuth(ws, session).getErrorResponse();

        // A null error response means the auth check passed.
        if (result == null) {

            File configFile = new File(Config.getFullPathToExternalConfigJson());
            configFile = configFile.getCanonicalFile();

            String jsonStr = getFilesUtilsAll().getFileAsString(getAppLogger(), configFile);
            // The file text is followed by two newlines in the response body.
            jsonStr += "\n\n";

            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", jsonStr);
        }
        return result;
    }
}
