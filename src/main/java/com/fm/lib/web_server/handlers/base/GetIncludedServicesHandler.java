/*
 * Reports to an authenticated client whether audio ordering and announcements are enabled, as
 * integers converted from the runtime cache flags. If reading or converting the flags throws, the
 * error is logged and a fresh response marked SUCCESS_WRONG is sent instead. Both outcomes are
 * returned with HTTP 200, so clients must check the success field.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.BaseResponse;
import com.fm.lib.web_server.model.IncludedServicesResponse;
import com.fm.providers.SoundCacheProvider;

import fi.iki.elonen.NanoHTTPD;

public class GetIncludedServicesHandler extends AbstractHandler implements RequestHandler {
    private static final String TAG = GetIncludedServicesHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer wwwServer, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result = null;
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(wwwServer, session)
                .getErrorResponse();
        if (err != null) {
            result = err;
        } else {
            IncludedServicesResponse response = new IncludedServicesResponse();
            try {
                response.data.order = getConvertUtils().convertBooleanToInt(getRuntimeCache().isEnableAudioOrder());
                response.data.announce = getConvertUtils().convertBooleanToInt(getRuntimeCache().isEnableAnnounce());
                response.success = BaseResponse.SUCCESS_OK;
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
                // A new object is built so that a flag set before the failure is not sent with the
                // failure response.
                response = new IncludedServicesResponse();
                response.success = BaseResponse.SUCCESS_WRONG;
            }
            String includedServicesAsJsonStr = response.getAsJson();
            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", includedServicesAsJsonStr);
        }

        return result;
    }

    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

}
