/*
 * Changes the content quality. After the auth and system checks, it reads the quality parameter as
 * a numeric id, maps it with ContentQualityEnum.createById and passes it to DataUpdater with
 * SECOND_SCREEN as the source. Failures in that step are only logged, so every non-empty parameter
 * gets an OK reply.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.BuildConfigHelper;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.PlaybackLimitSource;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.updater.DataUpdater;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class SetQualityHandler implements RequestHandler {

    private static final String TAG = SetQualityHandler.class.getName();

    public SetQualityHandler() {
    }

    @Override
    public NanoHTTPD.Response serve(FmWebServer fmWebServer, NanoHTTPD.IHTTPSession session) throws java.lang.Throwable {

        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(fmWebServer, session)
                .checkSystem()
                .getErrorResponse();

        if (errorResponse != null) {
            return errorResponse;
        }

        String quality = session.getParms().get("quality");

        // Only an absent or empty quality value is rejected, with status 410.
        if (StringUtils.isEmpty(quality)) {
            return ErrorResponse.createHttpResponse(410, "empty parameter: quality");
        }

        try {
            // A non-numeric value such as "hd" makes Integer.valueOf throw NumberFormatException.
            // The catch logs it, and the OK reply is still sent.
            ContentQualityEnum contentQualityEnumNew = ContentQualityEnum.createById(Integer.valueOf(quality));
            DataUpdater.updateQualityBySSOrServerAsSafe(contentQualityEnumNew, PlaybackLimitSource.SECOND_SCREEN);
        } catch (java.lang.Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }

        // The reply is an empty SuccessResponse whether or not the quality was applied.
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                , "application/json"
                , new SuccessResponse().getAsJson());
    }

    protected BuildConfigHelper getBuildConfigHelper() {
        return BuildConfigHelper.getInstance();
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * Overridable logger accessor used by the catch in serve.
     */
    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
