/*
 * Returns, as player-queue JSON, the ads scheduled from now until 12 hours ahead, for an
 * authenticated caller that also passes checkSystem. Each ScheduledAd is wrapped in a
 * TrackResponseObject together with the runtime announce track cache, in the order the adverts
 * queue returned them.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.ScheduledAd;
import com.fm.core.TrackCache;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.core.AdvertsQueueCommon;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.PlayerQueueResponse;
import com.fm.lib.web_server.model.TrackResponseObject;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;
import java.util.List;

public class AdQueueHandler extends AbstractHandler implements RequestHandler {

    /**
     * Holds milliseconds, not seconds: 12 * 60 * 60 * 1000 = 43,200,000, which is 12 hours. It
     * fits in an int and is added to epoch milliseconds below.
     */
    public static final int ANNOUNCE_QUEUE_LIMIT_SEC = 12 * 60 * 60 * 1000;

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) throws Exception {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }

        PlayerQueueResponse response = new PlayerQueueResponse();
        // A single timestamp bounds both ends, so the window is exactly the limit wide.
        Date startTime = new Date();
        List<ScheduledAd> adQueue = AdvertsQueueCommon.getInstance().getAdsForPeriodForSS(startTime.getTime(), startTime.getTime() + ANNOUNCE_QUEUE_LIMIT_SEC);
        TrackCache adTrackCache = RuntimeCache.getInstance().getAnnounceTrackCache();

        for (ScheduledAd item : adQueue) {
            response.data.queue.add(new TrackResponseObject(item, adTrackCache));
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }
}
