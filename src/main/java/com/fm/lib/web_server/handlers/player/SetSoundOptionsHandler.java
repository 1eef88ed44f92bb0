/*
 * Serves an authenticated request that replaces the sound options. The POST body is read as JSON,
 * mapped to a SoundOptions object, copied through cloneAsSafe and applied to the shared sound
 * cache, after which the main presenter refreshes its forms. Any failure after the auth check is
 * logged and returned as a forbidden response that carries the exception text.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.core.SoundOptions;
import com.fm.lib.app.Provider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.mappers.SoundOptionJsonMapper;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.providers.SoundCacheProvider;

import fi.iki.elonen.NanoHTTPD;

/* Handler for setting sound options */
public class SetSoundOptionsHandler extends AbstractHandler implements RequestHandler {

    /* ======================================== CONSTANTS ================================== */

    private static final String TAG = SetSoundOptionsHandler.class.getName();

    /* ======================================== RUNTIME ================================== */

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {

        // A non-null error response from the auth check ends the request before the body is read.
        NanoHTTPD.Response result = RequestChecker.start().checkAuth(server, session).getErrorResponse();
        if (result != null) {
            return result;
        }
        try {

            session.getParms();

            // The body length comes from the content-length header; if that header is absent,
            // Long.parseLong receives null and throws, and the catch turns this into a forbidden
            // response.
            byte[] bytes = getFilesUtilsAll().convertPOSTInputStreamToBytes(getAppLogger(), session.getInputStream()
                    , Long.parseLong(session.getHeaders().get("content-length")));
            String postStr = getFilesUtilsAll().convertBytesToString(bytes);

            SoundOptionJsonMapper soundOptionJsonMapper = new SoundOptionJsonMapper();
            SoundOptions soundOptionsToApply = soundOptionJsonMapper.map(postStr);
            SoundOptions soundOptionsToApplyCloned = SoundOptions.cloneAsSafe(getAppLogger(), soundOptionsToApply);

            getSoundCacheProvider().applyNewSoundOptions(soundOptionsToApplyCloned, true);

            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse().getAsJson());

            // This runs after the OK response is built, so if it throws, the catch replaces that
            // response even though the new options are already applied.
            Provider.getAppWrapper().getMainPresenter().updateSoundOptionsAtForms();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
            String error = ConvertUtils.getInstance().convertThrowableToString(ex);
            result = server.getForbiddenResponse(error);
        }
        return result;
    }

    /* ======================================== GETTERS ================================== */

    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }
}
