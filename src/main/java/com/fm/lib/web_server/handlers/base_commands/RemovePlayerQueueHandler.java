/*
 * Empties the user part of the player queue and reports what was dropped. After the auth and
 * system checks, it reads the user queue's track count and total duration from the
 * QueuesContainer. It then replaces the user tracks with an empty list and returns a localized
 * message with the count, plus the duration in the JSON.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;

/**
 *  Работаем с очередью плеера
 */
public class RemovePlayerQueueHandler extends AbstractHandler implements RequestHandler {

    /**
     * Single access point to the app's QueuesWrapper; serve makes every queue call through it, so
     * a subclass can supply another wrapper by overriding it.
     */
    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {

        //check auth params
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if(err!=null) return err;

        String playlistId = session.getParms().get("playlist_id");
        String trackId = TrackUtils.normalizeTrackIdent(session.getParms().get("track_id"));
        String clear_all = session.getParms().get("clear_all");

        /*
         * очищается только пользовательская очередь, параметры запроса на результат не влияют
         */

        int totalCount = getQueuesWrapper().getQueuesContainer().getUserQueueSize();
        // The count and the duration must be captured before the user tracks are replaced below;
        // otherwise both would describe the emptied queue.
        long totalDuration = getQueuesWrapper().getQueuesContainer().getUserQueueTracksCountDurationTimestamp().getTracksDuration();

        // Setting a new, empty list is what clears the user queue.
        getQueuesWrapper().getQueuesContainer().setUserTracksAsSafe(new ArrayList<>(), null);

        // One track gives a fixed message, and any other count, including 0, goes into the plural
        // message; the duration only appears in the JSON, as the third SuccessResponse value,
        // where the other handlers put a byte size.
        String info = totalCount == 1 ? Localization.getString(StringKeyFm.info_message_remove_player_queue_one) :
                String.format(Localization.getString(StringKeyFm.info_message_remove_player_queue),
                        totalCount);

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                "application/json",
                new com.fm.lib.web_server.model.SuccessResponse(info, totalCount, totalDuration).getAsJson());
    }
}
