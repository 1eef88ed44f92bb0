/*
 * Builds a fixed set of 60 test announcements and wraps each one as a TrackResponseObject.
 * createScheduledAdListForTests refills the shared trackCache with one generated track per
 * announcement. As a result, every announcement's content id names a track that is in the cache
 * when createAnnouncesForTest hands that cache to each TrackResponseObject. Each step first calls
 * ThreadType.checkNoVisualThread.
 */
package com.fm.lib.core;

import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TrackCache;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.lib.web_server.model.TrackResponseObject;
import com.fm.libcore4all.core.ThreadType;

import java.util.ArrayList;
import java.util.List;

public class AnnounceTrackCacheTest1 {

    private static final String TRACK_ID_PREFIX = "track_id_";

    /**
     * Shared by both builders; createScheduledAdListForTests clears and refills it on every call,
     * so tracks from an earlier run do not survive.
     */
    private TrackCache trackCache = new TrackCache();

    public List<TrackResponseObject> createAnnouncesForTest() throws Throwable {
        ThreadType.checkNoVisualThread();

        //здесь мы заранее НЕ готовим хэшмап из -треков-
        List<TrackResponseObject> result = new ArrayList<>();
        List<ScheduledAd> announces = createScheduledAdListForTests();
        for (ScheduledAd item : announces) {
            result.add(new TrackResponseObject(item, trackCache));
        }
        return result;
    }

    protected List<ScheduledAd> createScheduledAdListForTests() throws Throwable {
        ThreadType.checkNoVisualThread();

        int count = 60;
        List<ScheduledAd> announces = new ArrayList<>();
        long currTimeStart = System.currentTimeMillis();
        int playTypeFlag = -1;
        trackCache.clear();
        for (int i = 0; i < count; i++) {
            PlaylistBaseTrack playlistBaseTrack = createPlaylistBaseTrack(i);
            trackCache.add(playlistBaseTrack);
            ScheduledAd scheduledAd = new ScheduledAd();
            scheduledAd.setContentIdOrAudionId(playlistBaseTrack.getTrackIdent());
            // Cycles 0, 1, 2, ... up to the number of ScheduledAdPlayType values and wraps to 0.
            // It starts from -1, so the first ad gets 0 (PLAY_TYPE_BREAK); only indices 0 to 2 set
            // a play type.
            playTypeFlag++;
            if (playTypeFlag >= ScheduledAdPlayType.values().length) {
                playTypeFlag = 0;
            }
            if (playTypeFlag == 0) {
                scheduledAd.setPlayType(ScheduledAdPlayType.PLAY_TYPE_BREAK);
            } else if (playTypeFlag == 1) {
                scheduledAd.setPlayType(ScheduledAdPlayType.PLAY_TYPE_MUTE);
            } else if (playTypeFlag == 2) {
                scheduledAd.setPlayType(ScheduledAdPlayType.PLAY_TYPE_END_TRACK);
            }
            // Adds 97 seconds before setting, so ad i plays at the start time plus 97000*(i+1) ms:
            // the first at +97 s, the 60th at +5820 s.
            currTimeStart += 97000;
            scheduledAd.setPlayDateTime(currTimeStart);
            announces.add(scheduledAd);
        }
        return announces;
    }

    protected PlaylistBaseTrack createPlaylistBaseTrack(int i) throws Throwable {
        ThreadType.checkNoVisualThread();

        PlaylistBaseTrack playlistBaseTrack = new PlaylistBaseTrack();
        playlistBaseTrack.ident = TRACK_ID_PREFIX + i;
        playlistBaseTrack.artist = "aome artist_" + i;
        playlistBaseTrack.name = "track name _" + i;
        playlistBaseTrack.durationSeconds = 150 + i;
        // The real file size is one more than the expected size, e.g. track 3 gets 503 and 504.
        playlistBaseTrack.trackQualityDescrMustBe.fileSize = 500 + i;
        playlistBaseTrack.trackQualityDescrReal.fileSize = 500 + 1 + i;
        return playlistBaseTrack;
    }

}
