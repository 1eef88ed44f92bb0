/*
 * Starts or resets a background playlist export over HTTP. After the auth and system checks,
 * "start=true" launches ExportImport.PlaylistExporter on its own thread unless the
 * export-in-progress alert is already raised. "clear=true" drops both the in-progress and the done
 * alerts so that a new export can be requested. The application alerts are the only state this
 * handler shares with the exporter.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.core.ExportImport;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class ExportPlaylistsHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        //check auth params
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if(err!=null) return err;

        //1. begin
        {
            // Both flags are read first, but "start" is tested first, so a request with start=true
            // and clear=true only starts an export.
            String clear = session.getParms().get("clear");
            String start = session.getParms().get("start");

            if(!StringUtils.isEmpty(start) && start.equalsIgnoreCase("true")){
                // The in-progress alert works as the lock: while it exists, a second export is
                // refused with 405 and does not run alongside the first.
                if(Provider.getAppWrapper().getAlerts()
                        .exists(ApplicationAlertsEnum.EXPORT_PLAYLIST_PROCESS_ALERT)){
                    return ErrorResponse.createHttpResponse(405,
                            Localization.getString(StringKeyFm.info_message_err_export_playlist));
                }

                // executeThread returns at once, so the OK reply below only confirms that the
                // export was launched, not that it has finished.
                new ExportImport.PlaylistExporter().executeThread();

                return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                        "application/json",
                        new com.fm.lib.web_server.model.SuccessResponse(
                                Localization.getString(StringKeyFm.info_message_start_export_playlists)).getAsJson());
            }

            /**
             * 2. processing of "clear" command
             * только обнуляем состояния
             */
            if(!StringUtils.isEmpty(clear) && clear.equalsIgnoreCase("true")){
                // Both alerts are cleared, so the next start request passes the in-progress check
                // and any earlier done state is gone.
                Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_PROCESS_ALERT);
                Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_DONE_ALERT);

                return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                        "application/json",
                        new com.fm.lib.web_server.model.SuccessResponse().getAsJson());
            }
        }

        // Reached when neither flag equals "true" (case-insensitive), including when both are
        // missing.
        return ErrorResponse.createHttpResponse(410, "empty parameters");
    }
}
