/*
 * Handles an authenticated HTTP request that puts either a whole playlist or a single track into
 * the download queue and answers with a localized JSON summary. serve chooses the path:
 * playlist_id wins over track_id. Each path first looks in local data (runtime cache or database)
 * and otherwise loads from the server API and persists what it gets. It then resets the download
 * state of tracks not yet loaded, hands the tracks to the shared DownloadQueueTask and asks it to
 * rebuild. Any Throwable on either path becomes a 512 error response with the exception message.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.AnyPlaylist;
import com.fm.core.AnyPlaylistByServer;
import com.fm.core.Audio;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.QualityFtMappedVal;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.QualityContentType;
import com.fm.core.enums.SaveTrackOperation;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.service.tasks.DownloadQueueTask;
import com.fm.lib.updater.DataUpdater;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.TrackUtils;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.ArrayList;
import java.util.List;

public class AddDownloadQueueHandler extends AbstractHandler implements RequestHandler {

    private static final String TAG = AddDownloadQueueHandler.class.getName();

    @Override
    public Response serve(FmWebServer server, IHTTPSession session) {
        // Auth and system checks run first; the first failing check's response is returned
        // unchanged and no parameters are read.
        Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if (err != null) {
            return err;
        }
        String playlistId = (String)session.getParms().get("playlist_id");
        String trackId = (String)session.getParms().get("track_id");
        trackId = TrackUtils.normalizeTrackIdent(trackId);
        String add_first = (String)session.getParms().get("add_first");
        // Only the literal value "true", in any letter case, turns on addFirst; a missing or any
        // other value queues at the end.
        boolean addFirst = !StringUtils.isEmpty(add_first) && add_first.equalsIgnoreCase("true");
        Response result = null;
        // When both parameters are given, the playlist path runs and track_id is ignored; when
        // neither is given, the single-track path answers with a 410 error.
        if (!StringUtils.isEmpty(playlistId)) {
            result = addWholePlaylistToDownload(playlistId, addFirst);
        } else {
            result = addOneTrackToDownload(trackId, addFirst);
        }
        return result;
    }

    /**
     * Builds the success body; count and size go into the JSON unchanged, and only the text
     * message changes with the count.
     */
    protected Response createNanoHTTPDResponseSuccess(int totalCount, long totalSize) {
        String info;
        // Zero and negative counts share the "zero" message, so a playlist whose tracks were all
        // rejected by the queue still returns HTTP OK.
        if (totalCount <= 0) {
            info = Localization.getString(StringKeyFm.info_message_add_download_queue_zero);
        } else if (totalCount == 1) {
            info = Localization.getString(StringKeyFm.info_message_add_download_queue_one);
        } else {
            // size is reported in megabytes
            info = String.format(Localization.getString(StringKeyFm.info_message_add_download_queue),
                    totalCount, totalSize / 1048576L);
        }
        Response result = new Response(Response.Status.OK, "application/json",
                new SuccessResponse(info, totalCount, totalSize).getAsJson());
        return result;
    }

    /**
     * Count and size cover only the tracks that addUserTracksToDownloadModel reports as added, not
     * every track of the playlist.
     */
    protected Response addWholePlaylistToDownload(String playlistId, boolean addFirst) {
        Response result = null;
        int totalCount = 0;
        long totalSize = 0;
        try {
            // A clone from the runtime cache is used first; the server round trip and the local
            // save happen only when the id is not cached.
            AnyPlaylist playlist = RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
            if(playlist == null) {
                playlist = getPlaylistFromServerAndSaveToUs(playlistId);
            }
            List<PlaylistBaseTrack> tracks = clearWrongDownloadCounters(playlist);
            List<PlaylistBaseTrack> addedTracks = getDownloadQueueTask().addUserTracksToDownloadModel(tracks, addFirst);
            // The rebuild event is raised after the tracks are in the model, so the queue task
            // sees the new entries when it rebuilds.
            getDownloadQueueTask().addEventToReBuild();
            for(PlaylistBaseTrack track : addedTracks) {
                totalCount ++;
                totalSize += track.getDataSize();
            }
            result = createNanoHTTPDResponseSuccess(totalCount, totalSize);
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "", e);
            result = ErrorResponse.createHttpResponse(512, e.getMessage());
        }
        return result;
    }

    /**
     * Loads the playlist's tracks from the database, then marks each track whose loaded flag is
     * false as not loaded without errors. It reloads afterwards so the returned list carries the
     * updated state. With an empty or null track list nothing is written and the list is returned
     * as loaded.
     */
    protected List<PlaylistBaseTrack> clearWrongDownloadCounters(AnyPlaylist playlist) {
        Provider.getAppWrapper().getDbApi().getDbApiRead().loadPlaylistTracksAsSafe(playlist);
        List<PlaylistBaseTrack> tracks = playlist.getTracks().getTrackList();
        if(!CollectionUtilsFm.isEmpty(tracks)) {
            for(PlaylistBaseTrack playlistBaseTrack : tracks) {
                if(!playlistBaseTrack.loaded) {
                    PlaylistBaseTrack trackInfo = getDbApiRead().getStreamCacheInfo(playlistBaseTrack.getTrackIdent());
                    // Writes are serialized by locking the DbApiWrite object that getDbApiWrite
                    // returns, the same lock used by every write in these handlers.
                    synchronized(getDbApiWrite()) {
                        getDbApiWrite().saveTrackInfo(trackInfo.ident, SaveTrackOperation.STO_TRACK_IS_NOT_LOADED_WO_ERRORS, null);
                    }
                }
            }
            // The second load replaces the track objects whose state was just changed in the
            // database with fresh copies.
            Provider.getAppWrapper().getDbApi().getDbApiRead().loadPlaylistTracksAsSafe(playlist);
            tracks = playlist.getTracks().getTrackList();
        }
        return tracks;
    }

    /**
     * Fetches the playlist from the server, converts it into a local playlist and forces its type
     * to the user type. It corrects the tracks' loaded flags, saves it to the database and adds it
     * to the runtime cache. Any API or conversion failure propagates to
     * addWholePlaylistToDownload.
     */
    protected AnyPlaylist getPlaylistFromServerAndSaveToUs(String playlistId) throws Throwable {
        AnyPlaylistByServer anyPlaylistByServer = Provider.getAppWrapper().getApiClient().loadServerPlaylistInfo(playlistId).data.item;
        AnyPlaylist srvPlaylist = AnyPlaylistByServer.convertByAnyPlaylistByServer(Provider.getAppLogger(), RuntimeCache.getInstance(),
                null, anyPlaylistByServer);
        srvPlaylist.type = AbstractPlaylistTypeStrEnum.USER_TYPE.getId();
        srvPlaylist.setTracks(DataUpdater.correctLoadedForTracksExt(srvPlaylist.getTracks()));
        synchronized(getDbApiWrite()) {
            getDbApiWrite().savePlaylist(srvPlaylist);
        }
        getRuntimeCache().putUserPlaylist(srvPlaylist);
        return srvPlaylist;
    }

    /**
     * Loads one audio item from the server, turns it into a stream track and inserts it at the
     * head of the search-result playlist. That playlist is put back into the runtime cache and
     * saved, so the track now exists locally.
     */
    protected PlaylistBaseTrack getTracksFromServer(String trackId) throws Throwable {
        PlaylistBaseTrack track = null;
        Audio audio = (Audio)Provider.getAppWrapper().getApiClient().loadTrackFunc.apply(trackId);
        // The server id is normalized the same way serve normalizes track_id, so both forms of the
        // identifier match.
        audio.id = TrackUtils.normalizeTrackIdent(audio.id);
        // Quality is chosen from the audio itself, with the configured qualities for non-announced
        // audio and video content as inputs.
        QualityFtMappedVal audioNotAnnounceQuality = getRuntimeCache().determineContentQuality(QualityContentType.AUDIO_NOT_ANNOUNCES, null);
        QualityFtMappedVal videoNotAnnounceQuality = getRuntimeCache().determineContentQuality(QualityContentType.VIDEO_NOT_ANNOUNCES, null);
        QualityFtMappedVal qualityValue = Audio.determineQualityByAudio(audio, audioNotAnnounceQuality, videoNotAnnounceQuality);
        track = audio.asStream(getAppLogger(), qualityValue);
        AnyPlaylist searchPlayList = getRuntimeCache().getSearchResultPlaylistClone();
        Provider.getAppWrapper().getDbApi().getDbApiRead().loadPlaylistTracksAsSafe(searchPlayList);
        searchPlayList.addTrack(0, track);
        getRuntimeCache().putUserPlaylist(searchPlayList);
        synchronized (getDbApiWrite()) {
            getDbApiWrite().savePlaylistAsSafe(searchPlayList);
        }
        return track;
    }

    /**
     * Uses the local track when the database has it and fetches it from the server otherwise.
     * Counts and sizes it only when the queue task actually accepts it. An empty trackId gives
     * 410, and any failure gives 512.
     */
    protected Response addOneTrackToDownload(String trackId, boolean addFirst) {
        Response result = null;
        int totalCount = 0;
        long totalSize = 0;
        if (!StringUtils.isEmpty(trackId)) {
            try {
                PlaylistBaseTrack track = getDbApiRead().getTrackByIdent(trackId);
                if(track == null) {
                    track = getTracksFromServer(trackId);
                }
                // Cache state is read again by track ident, so a track loaded from the server is
                // checked the same way as a local one.
                PlaylistBaseTrack trackInfo = getDbApiRead().getStreamCacheInfo(track.getTrackIdent());
                boolean cached = trackInfo.loaded;
                if(!cached) {
                    synchronized(getDbApiWrite()) {
                        getDbApiWrite().saveTrackInfo(trackInfo.ident, SaveTrackOperation.STO_TRACK_IS_NOT_LOADED_WO_ERRORS, null);
                    }
                     // Re-reads the track after the state change so the object queued below
                     // carries the reset values, not the stale ones.
                     track = getDbApiRead().getTrackByIdent(trackId);
                }
                List<PlaylistBaseTrack> tracksToDownload = new ArrayList<>();
                tracksToDownload.add(track);
                List<PlaylistBaseTrack> addedTracks = getDownloadQueueTask().addUserTracksToDownloadModel(tracksToDownload, addFirst);
                getDownloadQueueTask().addEventToReBuild();
                // The count follows the returned list, so it is 0 when the queue task rejects the
                // track; the size is then left at 0 as well.
                totalCount = addedTracks.size();
                if(!CollectionUtilsFm.isEmpty(addedTracks)) {
                    totalSize = track.getDataSize();
                }
                result = createNanoHTTPDResponseSuccess(totalCount, totalSize);
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "", e);
                result = ErrorResponse.createHttpResponse(512, e.getMessage());
            }
        } else {
            result = ErrorResponse.createHttpResponse(410, "empty parameters");
        }
        return result;
    }

    /**
     * Download queue, database API and its read/write views are resolved on each call through
     * singletons or the Provider; nothing is held in fields.
     */
    protected DownloadQueueTask getDownloadQueueTask() {
        return DownloadQueueTask.getInstance();
    }

    @Override
    protected DbApiWrite getDbApiWrite() {
        return getDbApi().getDbApiWrite();
    }

    @Override
    protected DbApiRead getDbApiRead() {
        return getDbApi().getDbApiRead();
    }

    @Override
    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

}
