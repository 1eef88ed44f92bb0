/*
 * Starts clearing all caches through CacheManager, tagged with this handler as the initiator, and
 * replies with a localized confirmation. Unlike the other handlers, it checks auth plus an auth
 * token from the session instead of the system check.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.cache.start.CacheManager;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.SuccessResponse;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public class ClearCacheHandler extends AbstractHandler implements RequestHandler {

    @Override
    public Response serve(FmWebServer server, IHTTPSession session) {
        Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkAuthToken(session)
                .getErrorResponse();
        if (err != null) {
            return err;
        }
        // The success message is returned right after the clean is requested; no result of the
        // call is checked.
        CacheManager.getInstance().cleanAllAsync(ClearCacheEventInitiator.ClearCacheHandler_execute, null);
        return new Response(Response.Status.OK, "application/json",
                new SuccessResponse(Localization.getString(StringKeyFm.info_message_clear_cache)).getAsJson());
    }

}
