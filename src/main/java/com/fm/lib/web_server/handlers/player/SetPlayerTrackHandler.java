/*
 * Handles a user's request to play one specific track. After the auth, system and player-ready
 * checks pass, it first asks the main player to reset its pausing state and rebuild its queues. It
 * then resolves the track_id parameter to a stored track and picks the first cached playlist that
 * holds that track. If the track is available and its stream is cached, it wraps both in a
 * user-sourced PlayerTrack, puts it in the one-click queue and posts a play event to
 * CustomPlayerOperationsThread. Every failure goes back as an ErrorResponse JSON body, which still
 * carries HTTP status OK.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.core.AnyPlaylist;
import com.fm.core.CustomPlayerAction;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.CustomPlayerActionSource;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

/* Handler for set player track */
public class SetPlayerTrackHandler extends AbstractHandler implements RequestHandler {

    /* ======================================== CONSTANTS ================================== */

    private static final String TAG = SetPlayerTrackHandler.class.getName();

    /* ======================================== RUNTIME ================================== */

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) throws Throwable {
        // check errors
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .checkPlayerReady()
                .getErrorResponse();
        // The checks run in chain order, and the first failing check supplies this response, so
        // nothing below runs for an unauthorised request or a player that is not ready.
        if (err != null) return err;

        // reset
        CustomPlayer mainPlayer = Provider.getAppWrapper().getPlayer();
        // The player can be absent here, and then the reset step is skipped and the request goes
        // on to the track lookup.
        if (mainPlayer != null) {
            boolean resetedRebuilded = mainPlayer.resetJackPausingFlagFtRebuildQueuesFtPlayNextIfNeed(CustomPlayerActionSource.SET_PLAYER_TRACK_HANDLER_serve1);
            // A false result from the combined reset/rebuild/play-next call adds a 100 ms pause
            // before the lookup; a true result continues at once.
            if (!resetedRebuilded) {
                sleep(100);
            }
        }

        // work
        String trackIdent = TrackUtils.normalizeTrackIdent(session.getParms().get("track_id"));
        // The ident is normalized before the emptiness test, so a value that normalizes to empty
        // is rejected with code 410 just like an absent one.
        if (StringUtils.isEmpty(trackIdent)) return ErrorResponse.createHttpResponse(ErrorResponse.ERR_INVALID_PARAMS_ERROR, "empty parameter: track_id");

        // track
        PlaylistBaseTrack track = Provider.getAppWrapper().getDbApi().getDbApiRead().getTrackByIdent(trackIdent);
        // An ident with no stored track gets code 404 inside a JSON body, not an HTTP 404.
        if (track == null) {
            return ErrorResponse.createHttpResponse(ErrorResponse.ERR_DATA_NOT_FOUND, String.format("track not found by id [%s]", trackIdent));
        }

        // playlist
        List<AnyPlaylist> allPlaylists = getRuntimeCache().getAllPlaylistsClone();
        // The scan runs over a clone of the cached playlist list, and the first playlist for which
        // getRealPlaylistId gives a non-empty id wins. For a track in playlists A and B, list
        // order alone decides which one is used.
        AnyPlaylist playlistOfTrack = null;
        for (AnyPlaylist anyPlaylist : allPlaylists) {
            String realPlaylistId = getDbApiRead().getRealPlaylistId(track, anyPlaylist);
            if (!StringUtils.isEmpty(realPlaylistId)) {
                playlistOfTrack = anyPlaylist;
                break;
            }
        }

        // A known track that sits in no cached playlist is reported as not found as well, with a
        // message that names the playlist lookup.
        if (playlistOfTrack == null) {
            NanoHTTPD.Response response = ErrorResponse.createHttpResponse(ErrorResponse.ERR_DATA_NOT_FOUND, String.format("Playlist of track not found by track ident [%s]", trackIdent));
            return response;
        }

        // work
        PlayerTrack playerTrack = new PlayerTrack(track, playlistOfTrack, PlayerTrackSource.USER, 0, 0L, 0L, null, null, null, false);
        // Both flags must be true to play. For example, available = true and cached = false logs
        // an error with both flags and answers 404 with the "not cached" text.
        boolean newTrackAvailable = TrackUtils.isAvailable(playerTrack.track, RuntimeCache.getInstance());
        boolean cached = Provider.getAppWrapper().getDbApi().getDbApiRead().isStreamCached(playerTrack.track);
        if (newTrackAvailable && cached) {
            tryPlayTrack(playerTrack);
            // Playback is handed to CustomPlayerOperationsThread as an event, so the success reply
            // only confirms that the play request was posted; the 100 ms pause comes before that
            // reply.
            sleep(100);
            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", new SuccessResponse().getAsJson());
        }
        String message = String.format("The newTrack id [%s] is not available to play! ", trackIdent)
                + String.format("\n newTrackAvailable = %s, cached = %s", newTrackAvailable, cached);
        Exception exception = new Exception(message);
        // The exception is built only to carry the message into the error log and is never thrown.
        Provider.getAppLogger().logError(TAG, null, exception);
        return ErrorResponse.createHttpResponse(ErrorResponse.ERR_DATA_NOT_FOUND, String.format("The track id [%s] is not cached!", trackIdent));
    }

    /* ======================================== ACTIONS ================================== */

    protected void tryPlayTrack(PlayerTrack playerTrack) {
        // play usual track imm
        if (playerTrack.getContentType().isMainContent()) {
            // Only main-content tracks are queued. The track goes into the one-click queue before
            // the PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE action is posted, so the action finds it
            // there when the operations thread runs it.
            getQueuesContainer().setTrackToOneUserClickQueueAsSafe(playerTrack);
            CustomPlayerAction customPlayerAction = new CustomPlayerAction(CustomPlayerActionType.PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE, CustomPlayerActionSource.SET_PLAYER_TRACK_HANDLER_serve2);
            CustomPlayerOperationsThread.getInstance().addEvent(customPlayerAction);
        } else if (playerTrack.getContentType().equals(ContentType.VIDEO_BACKGROUND)) {
        }
    }

    /* ======================================== GETTERS ================================== */

    protected QueuesContainer getQueuesContainer() {
        // The container is looked up through Provider on every call rather than held in a field.
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }

    /* ======================================== GETTERS ================================== */

    @Override
    protected DbApi getDbApi() {
        // Resolved from Provider's app wrapper on each call, so the handler keeps no database
        // reference of its own.
        return Provider.getAppWrapper().getDbApi();
    }

    /**
     * Used by the playlist scan in serve; it chains through getDbApi, so both always reach the
     * same DbApi.
     */
    @Override
    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }
}
