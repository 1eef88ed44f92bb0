/*
 * Lists the audio order queue as JSON for an authenticated caller that passes checkSystem. Tracks
 * from the queues container's cloneOrderQueue are converted one by one. Entries the factory cannot
 * convert are dropped, and at most 50 converted entries are kept. total.count reports the size of
 * the returned list.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.TotalMainQTrack;
import com.fm.lib.app.Provider;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.AudioOrderQueueResponse;
import com.fm.lib.web_server.model.AudioOrderTrackResponseObject;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class AudioOrderQueueHandler implements RequestHandler {

    private static final String TAG = AudioOrderQueueHandler.class.getName();
    private static final int MAX_QUEUE_SIZE = 50;

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }

        AudioOrderQueueResponse response = new AudioOrderQueueResponse();

        List<TotalMainQTrack> orderTracks = getQueuesContainer().cloneOrderQueue();
        if (!CollectionUtilsFm.isEmpty(orderTracks)) {
            for (TotalMainQTrack totalMainQTrack : orderTracks) {
                AudioOrderTrackResponseObject aoTrack = AudioOrderTrackResponseObject.createByTotalMainQTrack(totalMainQTrack);
                if (aoTrack != null) {
                    response.data.list.add(aoTrack);
                    // The limit test runs only after a successful add, so null conversions never
                    // use up a slot and the list stops at exactly MAX_QUEUE_SIZE.
                    if (response.data.list.size() >= MAX_QUEUE_SIZE) break;
                }
            }
        }

        // Counts the returned entries, not the full queue: with 80 convertible queued tracks, this
        // is 50.
        response.total.count = response.data.list.size();

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    /**
     * Protected, so a subclass can supply another QueuesContainer instead of the app wrapper's.
     */
    protected QueuesContainer getQueuesContainer() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer();
    }
}
