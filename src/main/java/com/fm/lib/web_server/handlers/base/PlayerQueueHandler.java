/*
 * Serves the player's upcoming queue as JSON, giving each track an estimated start time. serve
 * builds the response with createPlayerQueueResponseOld. There the start clock is set to when the
 * current track should end, user queue tracks follow with cumulative start times, and scheduled
 * tracks are added until the running total reaches one hour. If building fails, the error is
 * logged and serve returns null instead of an error response. createPlayerQueueResponseNewAsSafe
 * is a separate builder that takes its list from TrackListPaneDataProvider and catches its own
 * errors.
 */
package com.fm.lib.web_server.handlers.base;

import com.fm.core.PlayerTrack;
import com.fm.core.TrackFtFlagCurrPlaying;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.lib.app.Provider;
import com.fm.lib.core.QItemsFtTime;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesWrapper;
import com.fm.lib.provider.TrackListPaneDataProvider;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.PlayerQueueResponse;
import com.fm.lib.web_server.model.TrackResponseObject;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import fi.iki.elonen.NanoHTTPD;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class PlayerQueueHandler implements RequestHandler {

    private static final String TAG = PlayerQueueHandler.class.getName();

    protected QueuesWrapper getQueuesWrapper() {
        return Provider.getAppWrapper().getQueuesWrapper();
    }

    protected QueuesContainer getQueuesContainer() {
        return getQueuesWrapper().getQueuesContainer();
    }

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session).checkSystem().getErrorResponse();
        if (err != null) {
            return err;
        }
        NanoHTTPD.Response result = null;
        PlayerQueueResponse response = null;
        try {
            // This builder may throw, and the catch below logs the error and leaves result null.
            response = createPlayerQueueResponseOld();

            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", response.getAsJson());
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
        // Null when the builder threw, and also when the response could not be constructed.
        return result;
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }


    /**
     * Starts the clock at the current time rather than at the end of the playing track. Any
     * Throwable is logged, and the response built so far is returned.
     */
    protected PlayerQueueResponse createPlayerQueueResponseNewAsSafe() {
        PlayerQueueResponse response = new PlayerQueueResponse();

        try {
            boolean devMode = false;

            TrackListPaneDataProvider trackListPaneDataProvider = new TrackListPaneDataProvider();
            // The list comes from createQueueToShowWOFirstCurrPlayingTrack with devMode false.
            List<TrackFtFlagCurrPlaying> tracksToShow = trackListPaneDataProvider.createQueueToShowWOFirstCurrPlayingTrack(devMode);

            TracksCountDurationTimestamp userTracksInfo = getQueuesWrapper().getQueuesContainer().getUserQueueTracksCountDurationTimestamp();
            response.data.user_track_count = userTracksInfo.getTracksCount();
            response.data.user_track_duration = userTracksInfo.getTracksDuration();
            response.data.change_timestamp = userTracksInfo.getChangeTimestamp();

            Calendar startTime = new GregorianCalendar();
            for (TrackFtFlagCurrPlaying trackFtFlagCurrPlaying : tracksToShow) {
                PlayerTrack playerTrack = trackFtFlagCurrPlaying.getTotalMainQTrack().getPlayerTrack();

                response.data.queue.add(new TrackResponseObject(playerTrack, startTime.getTime(), 0));
                // Each track pushes the next start time forward by its duration, cast to int
                // seconds.
                startTime.add(Calendar.SECOND, (int) playerTrack.track.durationSeconds);
            }
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }

        return response;
    }

    /**
     * The builder serve uses. It throws to its caller, which then returns null.
     */
    protected PlayerQueueResponse createPlayerQueueResponseOld() throws Throwable {
        PlayerQueueResponse response = new PlayerQueueResponse();

        // If nothing is playing, the start time stays at the current time.
        Calendar startTime = new GregorianCalendar();
        PlayerTrack playerTrack = Provider.getAppWrapper().getCurrentPlayerTrack();

        int playerPosition;

        // queue starts once the currently playing track ends
        if (playerTrack != null) {
            playerPosition = (int) Provider.getAppWrapper().getPlayer().getCurrentTimeMsec();
            startTime = new GregorianCalendar();
            // For example, 30 s into a 200 s track the queue starts at now − 30 s + 200 s, which
            // is now + 170 s.
            startTime.add(Calendar.MILLISECOND, -playerPosition);
            startTime.add(Calendar.SECOND, (int) playerTrack.track.durationSeconds);
        }

        // The user queue count, duration and change timestamp are copied into the response as
        // reported.
        TracksCountDurationTimestamp userTracksInfo = getQueuesWrapper().getQueuesContainer().getUserQueueTracksCountDurationTimestamp();
        response.data.user_track_count = userTracksInfo.getTracksCount();
        response.data.user_track_duration = userTracksInfo.getTracksDuration();
        response.data.change_timestamp = userTracksInfo.getChangeTimestamp();

        QItemsFtTime<PlayerTrack> userQueueTracks = getQueuesContainer().getUserQueueTracks();
        for (PlayerTrack item : userQueueTracks) {
            // Each user track gets the current clock as its start time, and the clock then moves
            // past it.
            response.data.queue.add(new TrackResponseObject(item, startTime.getTime(), 0));

            startTime.add(Calendar.SECOND, (int) item.track.durationSeconds);
        }

        // Only user queue tracks are summed here, and this sum decides whether scheduled tracks
        // are appended.
        long userQueueDurationSec = QItemsFtTime.getTotalDurationByListSec(userQueueTracks);

        // if user queue is shorter than an hour, add scheduled tracks to it
        if (userQueueDurationSec < 3600L) {
            QItemsFtTime<PlayerTrack> scheduledTracks = getQueuesContainer().getScheduledQueueTracks();
            for (PlayerTrack scheduledPlayerTrack : scheduledTracks) {
                response.data.queue.add(new TrackResponseObject(scheduledPlayerTrack, startTime.getTime(), 0));

                startTime.add(Calendar.SECOND, (int) scheduledPlayerTrack.track.durationSeconds);
                //update userQueueDurationSec here
                userQueueDurationSec += scheduledPlayerTrack.track.durationSeconds;
                //then check duration again
                if (userQueueDurationSec >= 3600L) {
                    // The track that crosses the hour is still included. For example, with a 3000
                    // s user queue and 400 s scheduled tracks, two are added, giving 3000 + 400 +
                    // 400 = 3800 s.
                    break;
                }
            }
        }

        return response;
    }

}
