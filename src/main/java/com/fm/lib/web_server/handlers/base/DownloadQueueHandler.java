/*
 * Reports the download queue as JSON for an authenticated caller that passes checkSystem. The
 * total count, byte size and change time come from the whole queue. The track list holds at most
 * 50 entries, built only from items that have both a downloading track and track info. Missing
 * track info is loaded from the database's stream cache info and stored on the item before use.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.DownloadQueueItem;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TrackInfo;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.TrackStatus;
import com.fm.lib.app.Provider;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.DownloadQueueResponse;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class DownloadQueueHandler implements RequestHandler {

    private static final int QUEUE_LIMIT = 50;

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }

        DownloadQueueResponse response = new DownloadQueueResponse();
        DownloadQueue downloadQueue = Provider.getAppWrapper().getDownloadQueue();

        List<DownloadQueueItem> items = downloadQueue.getQueueAsClone();
        // total_count is the size of the whole queue, including items skipped below and items past
        // QUEUE_LIMIT, so it can exceed the number of listed tracks.
        response.data.total_count = items.size();
        response.data.total_size = downloadQueue.getDataSizeInBytes();
        response.data.change_timestamp = downloadQueue.getChangeTime();

        for (DownloadQueueItem item : items) {
            DownloadQueueResponse.TrackSection trackData = new DownloadQueueResponse.TrackSection();

            if (item.getDownloadingTrack() == null || item.getDownloadingTrack().getTrack() == null) {
                continue;
            }

            // Looks up the cached stream info by track ident. If found, a TrackInfo built from it
            // is set on the item and used for the status below; if nothing is found, the item is
            // skipped.
            if (item.getTrackInfo() == null) {
                PlaylistBaseTrack playlistBaseTrack = Provider.getAppWrapper().getDbApi().getDbApiRead().getStreamCacheInfo(item.getTrackIdent());
                if (playlistBaseTrack != null) {
                    TrackInfo trackInfo = new TrackInfo(playlistBaseTrack);
                    item.setTrackInfo(trackInfo);
                }
            }

            if (item.getTrackInfo() == null) {
                continue;
            }

            PlaylistBaseTrack track = item.getDownloadingTrack().getTrack();
            if (track == null) {
                continue;
            }

            trackData.track_id = item.getTrackIdent();
            trackData.track_name = track.name;
            trackData.artist_name = track.artist;

            // Every listed entry is typed as music. Its status is ERROR when the track info
            // reports an error, otherwise NOT_DOWNLOADED.
            trackData.track_type = ContentType.MUSIC.getId();
            trackData.track_status = item.getTrackInfo().hasError()
                    ? TrackStatus.ERROR.getId()
                    : TrackStatus.NOT_DOWNLOADED.getId();

            trackData.track_size = track.getDataSizeMustBe();
            trackData.track_duration = (int) track.durationSeconds;

            response.data.queue.add(trackData);

            // Checked after each add, so the list never holds more than QUEUE_LIMIT entries;
            // skipped items do not count toward it.
            if (response.data.queue.size() >= QUEUE_LIMIT) {
                break;
            }
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }
}
