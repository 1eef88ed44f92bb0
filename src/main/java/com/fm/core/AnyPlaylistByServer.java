/*
 * Maps the backend's playlist-with-audios JSON and turns it into a local AnyPlaylist. The public
 * entry points ask the runtime cache once for the current audio and video quality, taking pending
 * change requests into account. They then hand each playlist to convert, which turns every audio
 * into a track of the matching quality and drops audios without a usable file as well as repeated
 * idents. Conversion ends with updateTotalInfo, so the local totals come from the tracks rather
 * than from the server's duration and count_content.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.QualityContentType;
import com.fm.lib.cache.RuntimeCache;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its audios as the backend sends it (playlist info, update-schedule command).
 * JSON (backend): {"id": "12", "name": "...", "type": "&lt;AbstractPlaylistTypeStrEnum id, optional&gt;",
 * "duration": 3600, "count_content": 10, "shuffle": 0|1, "cover": {"files": {"src": "..."}},
 * "cover_extension": "jpg", "list_content": [Audio, ...]}
 * (the tracks come as "list_content", the part the client asks for with with=list_content_meta)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnyPlaylistByServer implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = AnyPlaylistByServer.class.getName();

    public String id = "";
    public String name = "";
    public String type = "";
    public long duration = 0;
    public int count_content = 0;
    public int shuffle = 0;
    public Cover cover;
    public String cover_extension;
    /**
     * The backend sends the tracks under list_content, and this annotation binds them to audios.
     */
    @JsonProperty("list_content")
    public ArrayList<Audio> audios = new ArrayList<>();

    public AnyPlaylistByServer() {
    }

    /**
     * Converts to a local playlist: audios become tracks in the quality the runtime cache determines
     * (pending change requests first). Audios that give no track are skipped. A missing type becomes
     * USER_TYPE. Returns null for null.
     */
    public static AnyPlaylist convertByAnyPlaylistByServer(IAppLogger appLogger, RuntimeCache runtimeCache,
                                                           List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality,
                                                           AnyPlaylistByServer playlistByServer) throws Throwable {
        if (playlistByServer == null) {
            return null;
        }
        // Both qualities are decided before converting, so every track of the playlist uses the
        // same choice.
        QualityFtMappedVal audioQuality = runtimeCache.determineContentQuality(QualityContentType.AUDIO_NOT_ANNOUNCES, lastRequestsToChangeContentQuality);
        QualityFtMappedVal videoQuality = runtimeCache.determineContentQuality(QualityContentType.VIDEO_NOT_ANNOUNCES, lastRequestsToChangeContentQuality);
        return convert(appLogger, playlistByServer, audioQuality, videoQuality);
    }

    public static List<AnyPlaylist> convertByAnyPlaylistByServerList(IAppLogger appLogger, RuntimeCache runtimeCache,
                                                                     List<RequestsToChangeContentQuality> lastRequestsToChangeContentQuality,
                                                                     List<AnyPlaylistByServer> playlistsByServer) throws Throwable {
        List<AnyPlaylist> result = new ArrayList<>();
        // For a null or empty input the runtime cache is not asked at all, and an empty list is
        // returned.
        if (playlistsByServer != null && !playlistsByServer.isEmpty()) {
            QualityFtMappedVal audioQuality = runtimeCache.determineContentQuality(QualityContentType.AUDIO_NOT_ANNOUNCES, lastRequestsToChangeContentQuality);
            QualityFtMappedVal videoQuality = runtimeCache.determineContentQuality(QualityContentType.VIDEO_NOT_ANNOUNCES, lastRequestsToChangeContentQuality);
            for (AnyPlaylistByServer item : playlistsByServer) {
                if (item != null) {
                    // Null entries are skipped. Non-null entries keep their order, and each yields
                    // exactly one playlist.
                    result.add(convert(appLogger, item, audioQuality, videoQuality));
                }
            }
        }
        return result;
    }

    /** Conversion with the qualities already chosen. */
    public static AnyPlaylist convert(IAppLogger appLogger, AnyPlaylistByServer item,
                                      QualityFtMappedVal audioQuality, QualityFtMappedVal videoQuality) {
        AnyPlaylist playlist = new AnyPlaylist();
        // The id is copied as is and may be null. The name falls back to an empty string.
        playlist.id = item.id;
        playlist.name = item.name == null ? "" : item.name;
        playlist.type = (item.type == null || item.type.isEmpty()) ? AbstractPlaylistTypeStrEnum.USER_TYPE.getId() : item.type;
        // Only a shuffle value of exactly 1 means shuffled.
        playlist.shuffled = item.shuffle == 1;
        // The cover url is taken from the nested cover object; what a missing source gives depends
        // on Cover.getSrcOrNull.
        playlist.setCoverUrl(Cover.getSrcOrNull(item.cover));
        playlist.setCoverExtension(item.cover_extension);
        TrackList tracks = new TrackList();
        if (item.audios != null) {
            for (Audio audio : item.audios) {
                if (audio == null) {
                    continue;
                }
                QualityFtMappedVal quality = Audio.determineQualityByAudio(audio, audioQuality, videoQuality);
                PlaylistBaseTrack track = audio.asStream(appLogger, quality);
                // A null track, from an audio with no id or no file, is skipped. For a repeated
                // ident the first audio wins.
                if (track != null && tracks.findTrack(track.getTrackIdent()) == -1) {
                    tracks.add(track);
                }
            }
        }
        playlist.setTracks(new TrackListFtPlaylistTracks(tracks));
        playlist.updateTotalInfo();
        return playlist;
    }
}
