/*
 * Overwrites the external JSON config file with an authenticated request's body, then asks
 * AppManager to restart the app. The auth check runs first, and the body is parsed, written, and
 * answered with a text message before the restart call.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.core.enums.AppCloseSource;
import com.fm.lib.app.AppManager;
import com.fm.lib.config.Config;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class SetExternalConfigHandler extends AbstractHandler implements RequestHandler {


    private static final String TAG = SetExternalConfigHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response result = RequestChecker.start().checkAuth(ws, session).getErrorResponse();
        // A failed auth check leaves the file untouched.
        if (result != null) {
            return result;
        }

        String postBody = parsePostBodyAsSafe(session);

        // Measured with String.length(), so the count in the reply is UTF-16 chars, not bytes
        // written.
        int newDataLength = postBody.length();
        File configFile = new File(Config.getFullPathToExternalConfigJson());
        configFile = configFile.getCanonicalFile();

        getFilesUtilsAll().writeTxtFileAsSafe(getAppLogger()
                , configFile.getAbsolutePath(), new StringBuilder(postBody));

        String message = String.format("New data [newDataLength = %s symbols] was saved to file: %s"
                , newDataLength, configFile.getAbsolutePath());
        // The 1000 millisec stated here mirrors DELAY_CLOSE; change both together.
        message += "\nThe player will be restarted in 1000 millisec";

        result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", message);

        int DELAY_CLOSE = 1000;
        int DELAY_RESTART = 4500;
        // The response is built before this call and returned after it.
        AppManager.getInstance().restartApp(AppCloseSource.restartHandlerInner, DELAY_CLOSE, DELAY_RESTART);

        return result;
    }
}
