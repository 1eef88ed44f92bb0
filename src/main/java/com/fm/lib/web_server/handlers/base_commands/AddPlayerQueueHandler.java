/*
 * Handles an authenticated HTTP request that adds to the user's player queue either a whole cached
 * playlist, one track found in some cached playlist, or a 30-minute silence item. It takes the
 * current user queue from the shared queues container, changes it and always writes it back with
 * setUserTracksAsSafe, even when no parameter matched. Before a playlist or a track is added, the
 * queue is first filled with scheduled tracks until it reaches one hour. The reply gives the
 * resulting queue size and total duration in seconds, with a localized message.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TrackList;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.QItemsFtTime;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.List;

public class AddPlayerQueueHandler extends AbstractHandler implements RequestHandler {

    private static final int MINUTES_30_IN_SEC = 1800;

    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }

    @Override
    public Response serve(FmWebServer server, IHTTPSession session) throws Throwable {
        Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if (err != null) {
            return err;
        }
        String playlistId = (String) session.getParms().get("playlist_id");
        String trackIdent = (String) session.getParms().get("track_id");
        trackIdent = TrackUtils.normalizeTrackIdent(trackIdent);
        String silence = (String) session.getParms().get("silence");
        String add_first = (String) session.getParms().get("add_first");
        boolean addFirst = !StringUtils.isEmpty(add_first) && add_first.equalsIgnoreCase("true");
        QItemsFtTime<PlayerTrack> userQueueTracks = getQueuesWrapper().getQueuesContainer().getUserQueueTracks();
        // Parameters are tried in order playlist_id, track_id, silence; only the first non-empty
        // one is acted on.
        if (!StringUtils.isEmpty(playlistId)) {
            // Unlike the download handler, the playlist must already be in the runtime cache;
            // nothing is fetched from the server here.
            AnyPlaylist playlistToAdd = RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
            if (playlistToAdd == null) {
                return ErrorResponse.createHttpResponse(404,
                        String.format("playlist not found by id [%s]", playlistId)
                );
            }
            userQueueTracks = tryAddTracksOfWholePlaylist(userQueueTracks, playlistToAdd);
        } else if (!StringUtils.isEmpty(trackIdent)) {
            PlaylistBaseTrack track = Provider.getAppWrapper().getDbApi().getDbApiRead().getTrackByIdent(trackIdent);
            if (track == null) {
                return ErrorResponse.createHttpResponse(404,
                        String.format("track not found by id [%s]", trackIdent)
                );
            }
            List<AnyPlaylist> allPlaylists = getRuntimeCache().getAllPlaylistsClone();
            AnyPlaylist playlistOfTrack = null;
            // Linear scan over every cached playlist; the first one for which the database reports
            // a real playlist id for this track becomes its owner, so a track in several playlists
            // is tied to the earliest in the list.
            for (AnyPlaylist anyPlaylist : allPlaylists) {
                String realPlaylistId = getDbApiRead().getRealPlaylistId(track, anyPlaylist);
                if (!StringUtils.isEmpty(realPlaylistId)) {
                    playlistOfTrack = anyPlaylist;
                    break;
                }
            }
            if (playlistOfTrack == null) {
                return ErrorResponse.createHttpResponse(404,
                        String.format("Playlist of track not found by track ident [%s]", trackIdent)
                );
            }
            userQueueTracks = tryAddOneTrack(userQueueTracks, track, playlistOfTrack, addFirst);
        } else if (!StringUtils.isEmpty(silence)) {
            userQueueTracks = add30minutesOfSilence(userQueueTracks, addFirst);
        }
        getQueuesWrapper().getQueuesContainer().setUserTracksAsSafe(userQueueTracks, null);
        // The count and duration describe the whole queue after the change, including the
        // scheduled top-up tracks, not only what this request added.
        int totalCount = userQueueTracks.size();
        long totalDurationSec = QItemsFtTime.getTotalDurationByListSec(userQueueTracks);
        String info;
        if (totalCount <= 0) {
            info = Localization.getString(StringKeyFm.info_message_add_player_queue_zero);
        } else if (totalCount == 1) {
            info = Localization.getString(StringKeyFm.info_message_add_player_queue_one);
        } else {
            // duration is reported in minutes
            info = String.format(Localization.getString(StringKeyFm.info_message_add_player_queue),
                    totalCount, totalDurationSec / 60L);
        }
        return new Response(Response.Status.OK, "application/json",
                new SuccessResponse(info, totalCount, totalDurationSec).getAsJson());
    }

    /**
     * Tracks that TrackUtils.isAvailable rejects leave the queue untouched, and in that case the
     * one-hour top-up is not run either.
     */
    protected QItemsFtTime<PlayerTrack> tryAddOneTrack(QItemsFtTime<PlayerTrack> userQueueTracks,
                                                       PlaylistBaseTrack track, AnyPlaylist playlistOfTrack,
                                                       boolean addFirst) throws Throwable {
        // Guards against being called on the visual thread, as createPlayerTrackToAdd does too.
        ThreadType.checkNoVisualThread();
        if (TrackUtils.isAvailable(track, RuntimeCache.getInstance())) {
            PlayerTrack playerTrackToAdd = createPlayerTrackToAdd(track, playlistOfTrack);
            if (playerTrackToAdd != null) {
                // The top-up runs before the insert, so with addFirst the track lands ahead of the
                // scheduled fill, and without it the track follows that fill.
                userQueueTracks = createUserQueueFor60MinutesIfNeed(userQueueTracks);
                if (addFirst) {
                    userQueueTracks.add(0, playerTrackToAdd);
                } else {
                    userQueueTracks.add(playerTrackToAdd);
                }
            }
        }
        return userQueueTracks;
    }

    protected PlayerTrack createPlayerTrackToAdd(PlaylistBaseTrack track, AnyPlaylist playlistOfTrack)
            throws Throwable {
        ThreadType.checkNoVisualThread();
        PlayerTrack playerTrackToAdd = null;
        boolean cached = true;
        if (cached) {
            // The new player track is marked as coming from the user, with the remaining numeric
            // and object arguments left at 0, null and false.
            playerTrackToAdd = new PlayerTrack(track, playlistOfTrack, PlayerTrackSource.USER, 0, 0, 0, null, null, null, false);
        }
        return playerTrackToAdd;
    }

    /**
     * Loads the playlist's tracks and their shuffle data, fills the queue to an hour with
     * scheduled tracks, then appends every available track in list order. There is no addFirst
     * option here: playlist tracks always go after the existing queue and the scheduled fill.
     */
    protected QItemsFtTime<PlayerTrack> tryAddTracksOfWholePlaylist(QItemsFtTime<PlayerTrack> userQueueTracks,
                                                                    AnyPlaylist playlistToAdd) {
        Provider.getAppWrapper().getDbApi().getDbApiRead().loadPlaylistTracksAsSafe(playlistToAdd);
        Provider.getAppWrapper().getDbApi().getDbApiRead().loadPlaylistTracksShuffleAsSafe(playlistToAdd);
        // The tracks are copied into a new TrackList, so the loop walks a separate list rather
        // than the playlist's own.
        TrackList tracks = new TrackList();
        tracks.addAll(playlistToAdd.getTracks().getTrackList());
        userQueueTracks = createUserQueueFor60MinutesIfNeed(userQueueTracks);
        for (int i = 0; i < tracks.size(); i++) {
            PlaylistBaseTrack playlistBaseTrack = tracks.get(i);
            if (TrackUtils.isAvailable(tracks.get(i), RuntimeCache.getInstance())) {
                boolean cached = true;
                if (cached) {
                    userQueueTracks.add(new PlayerTrack(playlistBaseTrack, playlistToAdd, PlayerTrackSource.USER, 0, 0, 0,
                            null, null, null, false));
                }
            }
        }
        return userQueueTracks;
    }

    // tops up the user queue with scheduled tracks until it covers at least one hour
    protected QItemsFtTime<PlayerTrack> createUserQueueFor60MinutesIfNeed(
            QItemsFtTime<PlayerTrack> userQueueTracks) {
        // Worked case: queue at 3000 s and scheduled tracks of 240, 300 and 200 s give totals
        // 3240, 3540 and then 3740. All three are added, and the loop stops once 3600 s is reached
        // or passed.
        long durationSec = QItemsFtTime.getTotalDurationByListSec(userQueueTracks);
        if (durationSec < 3600L) {
            QItemsFtTime<PlayerTrack> scheduledQueueTracks = getQueuesWrapper().getQueuesContainer().getScheduledQueueTracks();
            // If the scheduled queue runs out first, the user queue simply ends up shorter than an
            // hour.
            for (PlayerTrack scheduledTrack : scheduledQueueTracks) {
                userQueueTracks.add(scheduledTrack);
                durationSec += scheduledTrack.track.durationSeconds;
                if (durationSec >= 3600L) {
                    break;
                }
            }
        }
        return userQueueTracks;
    }

    /**
     * Builds a one-track silence playlist of 1800 seconds and puts its first track at index 0 of
     * the queue, with no one-hour top-up.
     */
    protected QItemsFtTime<PlayerTrack> add30minutesOfSilence(
            QItemsFtTime<PlayerTrack> userQueueTracks, boolean addFirst) {
        AnyPlaylist silencePlaylist = AnyPlaylist.createSilencePlaylist(Localization.instance, MINUTES_30_IN_SEC);
        TrackList trackList = silencePlaylist.getTracks().getTrackList();
        PlaylistBaseTrack playlistBaseTrack = trackList.get(0);
        PlayerTrack silencePlayerTrack = new PlayerTrack(playlistBaseTrack, silencePlaylist,
                PlayerTrackSource.USER, 0, 0, 0, null, null, null, false);
        userQueueTracks.add(0, silencePlayerTrack);
        return userQueueTracks;
    }

    @Override
    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    @Override
    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

}
