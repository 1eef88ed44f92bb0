/*
 * Builds a JSON snapshot of system, download, player, cache and settings state for an
 * authenticated client. serve calls createInformationResponseAsSafe, which calls
 * createInformationResponse; any throwable raised while gathering is logged and rethrown as a
 * plain Exception carrying the converted throwable text. The data is read from shared singletons:
 * AppManager, Config, the Provider app wrapper, Session, CacheManager and the runtime cache.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.cache.core.CacheOverviewToShow;
import com.fm.cache.start.CacheManager;
import com.fm.core.BuildConfigHelper;
import com.fm.core.PlayerTrack;
import com.fm.core.QualityOptions;
import com.fm.core.enums.NetworkState;
import com.fm.lib.api.model.Session;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.utils.NetUtils;
import com.fm.lib.utils.SystemUtils;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.InformationResponse;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.OSValidator;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;

public class GetInformationHandler extends AbstractHandler implements RequestHandler {
    private static final String TAG = GetInformationHandler.class.getName();
    /**
     * Bytes per megabyte; integer division truncates, e.g. 1,572,864 bytes gives 1.
     */
    private static final long MB_SIZE = 1024 * 1024;

    @Override
    public NanoHTTPD.Response serve(FmWebServer wwwServer, NanoHTTPD.IHTTPSession session) throws Exception {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(wwwServer, session).getErrorResponse();
        if (err != null) {
            return err;
        }

        InformationResponse response = createInformationResponseAsSafe(wwwServer);

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

    /**
     * Turns any Throwable, including Errors, into an Exception whose message is the converted
     * throwable text, so serve only has to declare Exception.
     */
    protected InformationResponse createInformationResponseAsSafe(FmWebServer wwwServer) throws Exception {
        InformationResponse result = null;
        try {
            result = createInformationResponse(wwwServer);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
            String exAsStr = ConvertUtils.getInstance().convertThrowableToString(ex);
            throw new Exception(exAsStr);
        }
        return result;
    }

    protected InformationResponse createInformationResponse(FmWebServer wwwServer) throws Throwable {
        // Guards against building the snapshot on the visual thread.
        ThreadType.checkNoVisualThread();
        InformationResponse response = new InformationResponse();
        NetworkState networkState;

        // Offline takes precedence; when online but outside the allowed network time, the state is
        // ONLY_URGENT.
        if (!AppManager.getInstance().isOnline()) {
            networkState = NetworkState.OFFLINE;
        } else if (!Config.getInstance().checkNetworkAllowedTime(System.currentTimeMillis())) {
            networkState = NetworkState.ONLY_URGENT;
        } else {
            networkState = NetworkState.ONLINE;
        }

        // system_info
        response.data.system_info.version = BuildConfigHelper.getInstance().getVersionName();
        // The public host combines the server's host with the configured port, while local_host
        // always uses localhost with that same port.
        response.data.system_info.host = wwwServer.getHost() + ":" + Config.getInstance().getPort();
        response.data.system_info.cabinet_host = BuildConfigHelper.getInstance().getCabinetHost();
        response.data.system_info.local_host = "localhost:" + Config.getInstance().getPort();

        // download_state
        DownloadQueue downloadQueue = Provider.getAppWrapper().getDownloadQueue();
        response.data.download_state.network = networkState.getId();
        response.data.download_state.track_count = downloadQueue.getSize();
        response.data.download_state.track_size_mb = downloadQueue.getDataSizeInBytes() / MB_SIZE;

        // player_state
        CustomPlayer player = Provider.getAppWrapper().getPlayer();
        PlayerTrack playerTrack = Provider.getAppWrapper().getCurrentPlayerTrack();

        // Without a player, every player_state field keeps its default value, including the
        // session-based ones below.
        if (player != null) {
            response.data.player_state.active = !player.isStopped();

            if (playerTrack != null && playerTrack.track != null) {
                response.data.player_state.track_name = playerTrack.track.name;
                response.data.player_state.artist_name = playerTrack.track.artist;
                response.data.player_state.track_type = playerTrack.getContentType().getId();
            }

            // Milliseconds elapsed since NetUtils.lastOnlineTime.
            response.data.player_state.network_time = SystemUtils.getSystemTime() - new Date(NetUtils.lastOnlineTime).getTime();
            // The network warning is 1 while offline, regardless of how long ago the device was
            // last online.
            response.data.player_state.is_warning.network_time = AppManager.getInstance().isOnline() ? 0 : 1;

            // Session values are read only once AppManager reports that it is initialized.
            if (AppManager.getInstance().initialized()) {
                Session session = Session.getInstance();
                Date lastUpdateDate = new Date(session.lastUpdateClientTime);
                // If the last update time lies in the future, update_time is negative; the
                // absolute value below still raises the warning once the gap exceeds seven days in
                // either direction.
                response.data.player_state.update_time = SystemUtils.getSystemTime() - lastUpdateDate.getTime();
                // warn when the last update is more than 7 days away
                response.data.player_state.is_warning.update_time = java.lang.Math.abs(SystemUtils.getSystemTime() - lastUpdateDate.getTime()) > 604800000L ? 1 : 0;
                response.data.player_state.statistic_time = session.playbackTimeSinceLastUpdate;
                // The warning compares the current time minus the playback time against 8640000000
                // ms, which is 100 days.
                long pastTime = java.lang.System.currentTimeMillis() - session.playbackTimeSinceLastUpdate;
                response.data.player_state.is_warning.statistic_time = pastTime > 8640000000L ? 1 : 0;

                response.data.player_state.up_time = AppManager.getInstance().getUpTime();
                // The up-time warning is always reported as 0.
                response.data.player_state.is_warning.up_time = 0;
            }

        }

        // cache_state and settings
        CacheManager cacheManager = CacheManager.getInstance();
        CacheOverviewToShow cacheOverviewToShow = cacheManager.createCacheOverviewToShow();

        response.data.cache_state.folder = cacheOverviewToShow.getPathToCacheFolder();

        OSValidator.getInstance().isWindows();
        // The trimmed web version name decides the cache field layout: " 3.1 " selects the new
        // layout, while "2.9" or a null name (converted to empty) select the older one.
        boolean useNewSS = false;
        String ssVersionName = getConvertUtils().convertNullToEmptyString(getBuildConfigHelper().getWwwVersionName());
        ssVersionName = ssVersionName.trim();
        if (ssVersionName.toLowerCase().startsWith("3.")) {
            useNewSS = true;
        }

        // Both branches fill the same fields and differ only in which cache figure goes into each.
        if (useNewSS) {
            // ss3
            response.data.cache_state.downloaded_track_size_mb = cacheOverviewToShow.getCachedTracksInMb();
            response.data.cache_state.track_size_mb = cacheOverviewToShow.getAllTracksInMb();
        } else {
            // older versions expect the values swapped
            response.data.cache_state.downloaded_track_size_mb = cacheOverviewToShow.getAllTracksInMb();
            response.data.cache_state.track_size_mb = cacheOverviewToShow.getCachedTracksInMb();
        }

        if (useNewSS) {
            // ss3
            response.data.cache_state.downloaded_track_count = cacheOverviewToShow.getCachedTracksCount();
            response.data.cache_state.track_count = cacheOverviewToShow.getAllTracksCount();
        } else {
            // older versions expect the values swapped
            response.data.cache_state.downloaded_track_count = cacheOverviewToShow.getAllTracksCount();
            response.data.cache_state.track_count = cacheOverviewToShow.getCachedTracksCount();
        }
        // Available space and the configured limit are sent in megabytes and do not depend on the
        // version layout.
        response.data.cache_state.cache_allowed_size_mb = cacheOverviewToShow.getAvailableSpaceInMb();
        response.data.cache_state.cache_limit_size_mb = cacheOverviewToShow.getCacheSpaceLimitInMb();

        Config config = Config.getInstance();

        QualityOptions currQualityOpts = getRuntimeCache().getQualityOptions();
        // The current audio quality id is sent as a string.
        response.data.settings.quality = String.valueOf(currQualityOpts.getAudio().getCurrValueBySS().getId());

        // One entry per hour from 0 to 23, each carrying whether network use is allowed in that
        // hour.
        for (int i = 0; i < 24; i++) {
            response.data.settings.network_allowed_hours.add(new InformationResponse.AllowedHour(i, config.checkNetworkAllowedHour(i)));
        }

        return response;
    }
}
