/*
 * Replaces the user track queue with the tracks named in a JSON request. After the auth and system
 * checks, the body comes from postData or the query string and is mapped to SetPlayerQueueRequest.
 * Each entry is resolved to a PlayerTrack by trying three sources in order: a track that
 * findTrackInUserFtScheduleQueues finds (copied), the entry's playlist from the runtime cache, and
 * then the database. Unresolved entries are dropped, and the rest are handed to the queues
 * container in request order. The reply carries how many were accepted.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.lib.web_server.model.requests.SetPlayerQueueRequest;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetPlayerQueueHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer fmWebServer, NanoHTTPD.IHTTPSession session) {

        NanoHTTPD.Response errorResponse = RequestChecker.start()
                .checkAuth(fmWebServer, session)
                .checkSystem()
                .getErrorResponse();

        if (errorResponse != null) {
            return errorResponse;
        }

        SetPlayerQueueRequest setPlayerQueueRequest;

        try {

            Map<String, String> bodyParams = new HashMap<>();
            session.parseBody(bodyParams);
            String postBody = bodyParams.get("postData");

            // fall back to the query string when no post data was sent
            if (StringUtils.isEmpty(postBody)) {
                postBody = session.getQueryParameterString();
            }

            if (StringUtils.isEmpty(postBody)) {
                return ErrorResponse.createHttpResponse(504, "error parsing json body: body is empty");
            }

            setPlayerQueueRequest = Provider.getAppWrapper().getJacksonMapper().readValue(postBody, SetPlayerQueueRequest.class);
        } catch (Exception e) {
            return ErrorResponse.createHttpResponse(504, "error parsing json body: " + e.getMessage());
        }

        //prepare user tracks
        List<PlayerTrack> actualUserTracks = new ArrayList<>();

        for (SetPlayerQueueRequest.TrackSection item : setPlayerQueueRequest.data.queue) {

            // The normalized id is used for the silence check and for the playlist and database
            // lookups, while the queue lookup just below gets the raw track_id.
            String trackId = TrackUtils.normalizeTrackIdent(item.track_id);
            PlayerTrack playerTrack = getQueuesWrapper().getQueuesContainer().findTrackInUserFtScheduleQueues(item.track_id);
            if (playerTrack != null) {
                playerTrack = new PlayerTrack(playerTrack); //do clone for not have edited by user tracks!!!
            } else if (false == AbstractPlaylistTypeStrEnum.isSilenceTrack(trackId)) {
                // the track is not a silence track and was not found in the queues

                PlaylistBaseTrack playlistTrack = null;

                // look up the track in its own playlist first
                AnyPlaylist anyPlaylist = RuntimeCache.getInstance().getPlaylistCloneById(item.playlist.playlist_id);
                // A null playlist leaves anyPlaylist null, so a track found only in the database
                // is built with no playlist.
                if (anyPlaylist != null) {
                    int index = anyPlaylist.getTracks().getTrackList().findTrack(trackId);
                    // findTrack returns -1 when the id is absent; otherwise the element at that
                    // index is cast to PlaylistBaseTrack.
                    if (index != -1) {
                        playlistTrack = (PlaylistBaseTrack) anyPlaylist.getTracks().getTrackList().get(index);
                    }
                }

                if (playlistTrack == null) {
                    playlistTrack = Provider.getAppWrapper().getDbApi().getDbApiRead().getTrackByIdent(trackId);
                }

                if (playlistTrack != null) {

                    // Tracks built here get USER as their source, with zero and null for the
                    // remaining constructor arguments.
                    playerTrack = new PlayerTrack(
                            playlistTrack
                            , anyPlaylist
                            , PlayerTrackSource.USER
                            , 0
                            , 0L
                            , 0L
                            , null
                            , null
                            , null
                            , false);
                }
            }

            // Entries found nowhere, and silence tracks that are not already in the queues, are
            // skipped without an error.
            if (playerTrack != null) {
                actualUserTracks.add(playerTrack);
            }

        }

        // An empty result leaves the current user queue unchanged, yet the reply is still OK with
        // a count of 0.
        if (false == actualUserTracks.isEmpty()) {
            debugPrintQueue(actualUserTracks);
            getQueuesWrapper().getQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK
                , "application/json"
                , new SuccessResponse(actualUserTracks.size(), 0L).getAsJson());
    }

    /**
     * Overridable accessor for the app's QueuesWrapper, used both for the lookup and for the final
     * replacement.
     */
    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }

    private void debugPrintQueue(List<PlayerTrack> result) {
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }

}
