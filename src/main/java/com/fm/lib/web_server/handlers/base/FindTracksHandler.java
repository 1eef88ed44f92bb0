/*
 * Answers a track search: after the auth and system checks, it validates content_type and
 * condition, loads matching tracks from the local database, and, if asked, also searches through
 * the API client. Each local track is added to a FindResponse first. Then each API result whose id
 * is not already among the local tracks is turned into a stream track and appended. The list is
 * returned as JSON.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.Audio;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.QualityFtMappedVal;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.QualityContentType;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.FindResponse;
import com.fm.lib.web_server.model.PlaylistObject;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class FindTracksHandler implements RequestHandler {
    /**
     * Passed as the limit to both the database search and the API search.
     */
    private static final int SEARCH_LIMIT = 100;

    @Override
    public NanoHTTPD.Response serve(FmWebServer wwwServer, NanoHTTPD.IHTTPSession session) throws Throwable {
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(wwwServer, session)
                .checkSystem()
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        String content_type = session.getParms().get("content_type");
        // checkEmpty supplies "music" as the fallback, so only "karaoke" and "music" (any case) go
        // on; any other value returns 410.
        content_type = StringUtils.checkEmpty(content_type, "music");
        ContentType contentType;
        if (content_type.equalsIgnoreCase("karaoke")) {
            contentType = ContentType.KARAOKE;
        } else if (content_type.equalsIgnoreCase("music")) {
            contentType = ContentType.MUSIC;
        } else {
            return ErrorResponse.createHttpResponse(410, "unknown value for parameter: content_type");
        }

        String condition = session.getParms().get("condition");
        if (StringUtils.isEmpty(condition)) {
            return ErrorResponse.createHttpResponse(410, "empty parameter: condition");
        }

        String server_param = session.getParms().get("server");
        // Only the text "true", in any case, turns on the API search; "1" or "yes" leave it off.
        boolean needServerFind = !StringUtils.isEmpty(server_param)
                && server_param.equalsIgnoreCase("true");

        FindResponse response = new FindResponse();

        List<PlaylistBaseTrack> tracks = Provider.getAppWrapper().getDbApi().getDbApiRead().loadFindTracks(condition, SEARCH_LIMIT);
        for (PlaylistBaseTrack track : tracks) {
            PlaylistObject.PlaylistTrackObject tracksData = new PlaylistObject.PlaylistTrackObject(track, -1);
            response.data.list.add(tracksData);
        }

        // API results are compared only against the local list, so a track found both locally and
        // remotely is listed once, as the local entry.
        if (needServerFind) {
            List<Audio> audios = null;
            try {
                audios = Provider.getAppWrapper().getApiClient().searchForTrack(contentType, condition, SEARCH_LIMIT);

                for (Audio audio : audios) {
                    // An audio without an id cannot be matched against local tracks, so it is
                    // dropped.
                    if (StringUtils.isEmpty(audio.id)) continue;
                    // Matching ignores case, so a local ident "AB12" hides an API result with id
                    // "ab12".
                    if (findTrack(tracks, audio.id) == -1) {
                        // Both fallback qualities are read from the runtime cache for each
                        // unmatched audio and then combined with the audio's own data to pick the
                        // stream quality.
                        QualityFtMappedVal audioNotAnnounceQuality = getRuntimeCache().determineContentQuality(QualityContentType.AUDIO_NOT_ANNOUNCES, null);
                        QualityFtMappedVal videoNotAnnounceQuality = getRuntimeCache().determineContentQuality(QualityContentType.VIDEO_NOT_ANNOUNCES, null);
                        QualityFtMappedVal qualityValue = Audio.determineQualityByAudio(audio, audioNotAnnounceQuality, videoNotAnnounceQuality);
                        PlaylistBaseTrack track = audio.asStream(Provider.getAppLogger(), qualityValue);
                        // asStream can yield null; such audios are left out of the response.
                        if (track != null) {
                            PlaylistObject.PlaylistTrackObject tracksData = new PlaylistObject.PlaylistTrackObject(track, -1);
                            response.data.list.add(tracksData);
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure during the API search returns 512 with the exception message, and
                // the local results already collected are not sent.
                return ErrorResponse.createHttpResponse(512, e.getMessage());
            }
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

    protected RuntimeCache getRuntimeCache() {
        return RuntimeCache.getInstance();
    }

    /**
     * Linear, case-insensitive scan over track idents; returns the first matching index, or -1 if
     * none matches.
     */
    private int findTrack(List<PlaylistBaseTrack> list, String trackIdent) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getTrackIdent().equalsIgnoreCase(trackIdent)) {
                return i;
            }
        }
        return -1;
    }
}
