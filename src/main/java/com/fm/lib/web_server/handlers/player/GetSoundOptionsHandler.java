/*
 * Serves the current sound options as JSON, read from SoundCacheProvider, and always answers 200.
 * If the provider throws anything, the error is logged and SoundOptions.createDefaultInstance() is
 * sent instead, so a caller never gets a failure status from this endpoint.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.core.SoundOptions;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.GetSoundOptionsResponse;
import com.fm.providers.SoundCacheProvider;

import fi.iki.elonen.NanoHTTPD;

public class GetSoundOptionsHandler extends AbstractHandler implements RequestHandler {

    private static final String TAG = GetSoundOptionsHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        GetSoundOptionsResponse getSoundOptionsResponse = new GetSoundOptionsResponse();
        try{
            // Throwable, not just Exception, is caught here, so even errors raised while reading
            // the options fall through to the default instance.
            getSoundOptionsResponse.data.soundOptions = getSoundCacheProvider().getCurrSoundOptionsAsSafe();
        }catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
            getSoundOptionsResponse.data.soundOptions = SoundOptions.createDefaultInstance();
        }
        String soundOptionsAsJsonStr  = getSoundOptionsResponse.getAsJson();
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,"application/json", soundOptionsAsJsonStr);
    }

    /**
     * serve reaches the provider only through this accessor, so a subclass can supply another
     * provider.
     */
    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }
}
