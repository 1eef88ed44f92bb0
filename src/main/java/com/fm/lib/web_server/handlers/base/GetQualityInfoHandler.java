/*
 * Lists every ContentQualityEnum constant for an authenticated client, as its enum name and its id
 * written as a string. serve calls createQualityInfoResponseAsSafe, which logs any throwable from
 * createQualityInfoResponse and rethrows it as an Exception whose message holds the converted
 * throwable text. On success the list is sent as JSON with HTTP 200.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.enums.ContentQualityEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.QualityInfoResponse;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.ConvertUtils;

import fi.iki.elonen.NanoHTTPD;

public class GetQualityInfoHandler implements RequestHandler {
    private static final String TAG = GetQualityInfoHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer wwwServer, NanoHTTPD.IHTTPSession session) throws Exception {
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(wwwServer, session)
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        QualityInfoResponse response = createQualityInfoResponseAsSafe(wwwServer);

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

    /**
     * Converts Errors as well as exceptions into a plain Exception, so serve's declared throws
     * clause covers every failure.
     */
    protected QualityInfoResponse createQualityInfoResponseAsSafe(FmWebServer wwwServer) throws Exception {
        QualityInfoResponse result = null;
        try {
            result = createQualityInfoResponse(wwwServer);
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
            String exAsStr = ConvertUtils.getInstance().convertThrowableToString(ex);
            throw new Exception(exAsStr);
        }
        return result;
    }

    protected QualityInfoResponse createQualityInfoResponse(FmWebServer wwwServer) throws Throwable {
        // Guards against building the list on the visual thread.
        ThreadType.checkNoVisualThread();
        QualityInfoResponse response = new QualityInfoResponse();

        // Entries follow the enum's declaration order, since values() returns constants in that
        // order.
        for (ContentQualityEnum contentQuality:ContentQualityEnum.values()) {
            String alias = contentQuality.name();
            String id = String.valueOf(contentQuality.getId());
            response.data.contentQualities.add( new QualityInfoResponse.ContentQuality(alias, id) );
        }

        return response;
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }
}
