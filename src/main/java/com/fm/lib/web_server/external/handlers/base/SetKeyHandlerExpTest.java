/*
 * Sets a license key from the key parameter, both as its own endpoint and as shared static code
 * for SetKeyHandler and ReleaseFtSetKeyHandler. serve gates on checkAuthForTestsMethods and then
 * calls setKeyProcCore, which validates the parameter and calls setKeyProcCoreAfterCheckAsSafe to
 * apply it. Failures while applying the key come back as 450 responses rather than as exceptions.
 */
package com.fm.lib.web_server.external.handlers.base;

import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class SetKeyHandlerExpTest extends AbstractHandler implements RequestHandler {


    private static final String TAG = SetKeyHandlerExpTest.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer ws, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result = null;
        {
            RequestChecker requestChecker = RequestChecker.start();
            result = requestChecker.checkAuthForTestsMethods(ws, session)
                     .getErrorResponse();
        }
        if (result == null) {
            result = setKeyProcCore(session);
        }
        return result;
    }

    public static NanoHTTPD.Response setKeyProcCore(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result;
        String key = session.getParms().get("key");
        // An absent key and an empty key give the same 410. A non-empty key that fails
        // checkLicenseKeyString gets a 410 that echoes the value back.
        if (key == null || key.isEmpty()) {
            result = ErrorResponse.createHttpResponse(410, "empty parameter: key");
        } else if (!StringUtils.checkLicenseKeyString(key)) {
            result = ErrorResponse.createHttpResponse(410, String.format("incorrect value for parameter \"key\": %s", key));
        } else {
            result = setKeyProcCoreAfterCheckAsSafe(key);
        }
        return result;
    }

    public static NanoHTTPD.Response setKeyProcCoreAfterCheckAsSafe(String key) {
        NanoHTTPD.Response result = null;
        try {
            // Runs first inside the try, so if it throws, Config is left untouched and the 450
            // error below is returned.
            ThreadType.checkNoVisualThread();
            // Autocheck is turned off and saved before the key is submitted, so it stays off on
            // disk even if onSubmitLicenseKey throws.
            Config.getInstance().params.autocheckLicenseKey = false;
            Config.getInstance().save();
            Provider
                    .getAppWrapper()
                    .getMainPresenter()
                    .onSubmitLicenseKey(key);

            result = new NanoHTTPD.Response(String.format("Key %s was successfully set\n", key));
        } catch (Throwable ex) {
            // Any Throwable is logged and converted into a 450 response whose text holds the
            // throwable as a string.
            getAppLogger().logError(TAG, "", ex);
            String errAsStr = ConvertUtils.getInstance().convertThrowableToString(ex);
            result = ErrorResponse
                    .createHttpResponse(450, "error: " + errAsStr);
        }
        return result;
    }
}
