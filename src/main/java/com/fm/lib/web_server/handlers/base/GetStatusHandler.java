/*
 * Returns a status snapshot to an authenticated client after a fixed two-second wait. The snapshot
 * covers network state, the active download and download queue totals, the user queue totals, the
 * current and next player tracks, the quality settings change time and every current alert. Change
 * timestamps are copied from the download queue, the user queues and the quality settings. Any
 * throwable during gathering is logged, and serve then returns null instead of a response.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.Alert;
import com.fm.core.DownloadQueueItem;
import com.fm.core.DownloadingTrack;
import com.fm.core.PlayerTrack;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.NetworkState;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.service.DownloadService;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.lib.utils.ApplicationAlertsMonitor;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.StatusResponse;
import com.fm.libcore4all.utils.ThreadUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class GetStatusHandler extends AbstractHandler implements RequestHandler {
    private static final String TAG = GetStatusHandler.class.getName();

    @Override
    public NanoHTTPD.Response serve(FmWebServer wwwServer, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(wwwServer, session)
                .getErrorResponse();
        if (err != null) {
            return err;
        }

        // Every authenticated status reply is delayed by at least 2000 ms before any data is read.
        ThreadUtils.getInstance().safeSleep(2000L);

        // Stays null if gathering throws, and that null is what serve returns.
        NanoHTTPD.Response result = null;
        try {
            StatusResponse response = new StatusResponse();

            NetworkState networkState;

            // Offline wins over the allowed-time check; online outside the allowed time gives
            // ONLY_URGENT.
            if (!AppManager.getInstance().isOnline()) {
                networkState = NetworkState.OFFLINE;
            } else if (!Config.getInstance().checkNetworkAllowedTime(System.currentTimeMillis())) {
                networkState = NetworkState.ONLY_URGENT;
            } else {
                networkState = NetworkState.ONLINE;
            }

            DownloadQueue downloadQueue = Provider.getAppWrapper().getDownloadQueue();

            DownloadQueueItem downloadQueueItem = DownloadService.getInstance().getDownloadQueueItem();
            // active_track is filled only while an item with a downloading track exists; its
            // track_type is always 0.
            if (downloadQueueItem != null && downloadQueueItem.getDownloadingTrack() != null) {

                DownloadingTrack downloadingTrack = downloadQueueItem.getDownloadingTrack();

                response.data.download_queue.active_track.track_id = downloadingTrack.getTrack().getTrackIdent();
                response.data.download_queue.active_track.track_name = downloadingTrack.getTrack().name;
                response.data.download_queue.active_track.artist_name = downloadingTrack.getTrack().artist;
                response.data.download_queue.active_track.track_size = downloadingTrack.getDataSize();
                response.data.download_queue.active_track.done_percent = downloadingTrack.getPercentDone();
                response.data.download_queue.active_track.track_type = 0;
            }

            response.data.download_queue.network = networkState.getId();
            response.data.download_queue.track_count = downloadQueue.getSize();
            // Size is sent in bytes, unlike the megabyte figures in the information handler.
            response.data.download_queue.track_size = downloadQueue.getDataSizeInBytes();
            response.data.download_queue.change_timestamp = downloadQueue.getChangeTime();

            TracksCountDurationTimestamp tracksInfo = getQueuesWrapper().getUserFtScheduleQueuesTracksCountDurationTimestamp();

            response.data.player_queue.user_track_count = tracksInfo.getTracksCount();
            // The duration is cast to int, truncating any fractional part.
            response.data.player_queue.user_track_duration = (int) tracksInfo.getTracksDuration();
            response.data.player_queue.change_timestamp = tracksInfo.getChangeTimestamp();

            CustomPlayer player = Provider.getAppWrapper().getPlayer();
            PlayerTrack playerTrack = Provider.getAppWrapper().getCurrentPlayerTrack();

            // Without a player, the player section, including next_track, keeps its default
            // values.
            if (player != null) {
                response.data.player.active = !player.isStopped();

                response.data.player.fade_enabled = player.getFadeEnabled();
                response.data.player.paused = player.isPause();

                if (playerTrack != null && playerTrack.track != null) {
                    response.data.player.active_track.track_id = playerTrack.track.getTrackIdent();
                    response.data.player.active_track.track_name = playerTrack.track.name;
                    response.data.player.active_track.artist_name = playerTrack.track.artist;
                    // With fading on, the pure duration is reported; otherwise the track's own
                    // durationSeconds is used.
                    response.data.player.active_track.track_duration = (int) (player.getFadeEnabled() ? playerTrack.getPureDurationSec() : playerTrack.track.durationSeconds);
                    // Milliseconds are truncated to whole seconds, e.g. 125900 ms gives 125.
                    response.data.player.active_track.position = (int) (player.getCurrentTimeMsec() / 1000);

                    // Announcement tracks report type 1 instead of their content type id.
                    if (playerTrack.isAnnounceTrack()) {
                        response.data.player.active_track.track_type = 1;
                    } else {
                        response.data.player.active_track.track_type = playerTrack.getContentType().getId();
                    }

                }

                // The next track is the first entry of the total main queue; position is always
                // reported as 0.
                PlayerTrack nextTrack =  getQueuesWrapper().getTotalMainQueueFirst();

                if (nextTrack != null && nextTrack.track != null) {
                    response.data.player.next_track.track_id = nextTrack.track.getTrackIdent();
                    response.data.player.next_track.track_name = nextTrack.track.name;
                    response.data.player.next_track.artist_name = nextTrack.track.artist;
                    response.data.player.next_track.track_duration = (int) (nextTrack.track.durationSeconds);
                    response.data.player.next_track.position = 0;

                    if (nextTrack != null) {
                        if (nextTrack.isAnnounceTrack()) {
                            response.data.player.next_track.track_type = 1;
                        } else {
                            response.data.player.next_track.track_type = nextTrack.getContentType().getId();
                        }
                    } else {
                        response.data.player.next_track.track_type = ContentType.UNKNOWN.getId();
                    }
                }
            }

            // Lets the client compare against the quality settings change time.
            response.data.quality.change_timestamp = getRuntimeCache().getQualitySettingsChangeTimestamp();


            // System alerts are refreshed first so that the map read next reflects the current
            // state.
            ApplicationAlertsMonitor.updateSystemAlerts();
            Map<ApplicationAlertsEnum, Alert> allAlrts = Provider.getAppWrapper().getAlerts().getAllAlerts();

            // Each alert in the map becomes one response entry, with its code looked up from its
            // enum value.
            for (Alert alert :allAlrts.values()) {
                response.addAlert(ApplicationAlerts.getAlertCode(alert.applicationAlertsEnum), alert.text, alert.subtype.getId(), alert.data);
            }

            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }

        return result;
    }

    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }

}
