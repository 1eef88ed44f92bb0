/*
 * Picks scheduled ads from the database and hands each due ad out once as a player track.
 * takeDueAdsAsPlayerTracks reads ads due in the last two minutes through getAdsForPeriodForSS,
 * drops those already in takenAds, and builds tracks only for ads whose audio is cached. The
 * singleton's takenAds is shared by all callers and guarded by its own lock. The database, cache,
 * localization and logger come from QhModuleInitializer, and the protected hooks let a subclass
 * replace them.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ads (announces) by their schedule: lists the ads of a period and hands out each ad once when its
 * play time has come, so the queues can insert it.
 */
public class AdvertsQueueCommon {

    private static final String TAG = AdvertsQueueCommon.class.getName();

    /**
     * An ad whose play time passed more than this long ago (app was off, player was blocked...) is
     * not played any more.
     */
    public static final long MAX_AD_DELAY_MS = 2 * 60 * 1000L;

    /**
     * Created eagerly; the constructor is protected, so subclasses can still be made.
     */
    private static final AdvertsQueueCommon instance = new AdvertsQueueCommon();

    /**
     * key of an ad already handed out -> its play time; pruned once the play time is out of the delay window.
     */
    private final Map<String, Long> takenAds = new HashMap<>();

    /**
     * Orders by play time only; ads with the same time keep their load order because
     * Collections.sort is stable.
     */
    private static final Comparator<ScheduledAd> BY_TIME_ASC = new Comparator<ScheduledAd>() {
        @Override
        public int compare(ScheduledAd o1, ScheduledAd o2) {
            return Long.compare(o1.getTimestamp(), o2.getTimestamp());
        }
    };

    public static AdvertsQueueCommon getInstance() {
        return instance;
    }

    protected AdvertsQueueCommon() {
    }

    /**
     * Ads planned in [startTimeMs, endTimeMs], earliest first. Never null; a read failure gives an
     * empty list and is logged.
     */
    public List<ScheduledAd> getAdsForPeriodForSS(long startTimeMs, long endTimeMs) {
        List<ScheduledAd> result = new ArrayList<>();
        try {
            List<ScheduledAd> ads = getDbApiRead().loadScheduleAd(startTimeMs, endTimeMs);
            if (ads != null) {
                for (ScheduledAd ad : ads) {
                    // Whatever loadScheduleAd returns is filtered again by the bounds, both
                    // inclusive, and null entries are dropped.
                    if (ad != null && ad.getTimestamp() >= startTimeMs && ad.getTimestamp() <= endTimeMs) {
                        result.add(ad);
                    }
                }
            }
            // Sorting the filtered copy leaves the list returned by the database untouched.
            Collections.sort(result, BY_TIME_ASC);
        } catch (Throwable ex) {
            logError(ex);
        }
        return result;
    }

    /**
     * Ads whose play time is in (nowMs - MAX_AD_DELAY_MS, nowMs] and which were not handed out
     * before, earliest first, as player tracks. Each ad is handed out once; an ad whose track is
     * missing or not cached is skipped (and counted as handed out).
     */
    public List<PlayerTrack> takeDueAdsAsPlayerTracks(long nowMs) {
        List<PlayerTrack> result = new ArrayList<>();
        // Window example: nowMs = 1,000,000 gives a start of 880,001, so ads at 880,001 through
        // 1,000,000 are due, and an ad exactly 120,000 ms old is already out. The read happens
        // before the lock is taken, so database time is not spent holding it.
        List<ScheduledAd> dueAds = getAdsForPeriodForSS(nowMs - MAX_AD_DELAY_MS + 1, nowMs);
        synchronized (takenAds) {
            // Pruning drops keys whose time is at or before nowMs - MAX_AD_DELAY_MS, the same ads
            // the read window already excludes, so takenAds stays small and no key is forgotten
            // while its ad can still be read.
            pruneTakenAds(nowMs);
            for (ScheduledAd ad : dueAds) {
                String key = createKey(ad);
                if (!takenAds.containsKey(key)) {
                    // The key is recorded before the track is built, so an ad without a cached
                    // track is not retried on later calls within the window.
                    takenAds.put(key, ad.getTimestamp());
                    PlayerTrack playerTrack = createAdPlayerTrack(ad);
                    if (playerTrack != null) {
                        result.add(playerTrack);
                    }
                }
            }
        }
        return result;
    }

    protected void pruneTakenAds(long nowMs) {
        Iterator<Map.Entry<String, Long>> iterator = takenAds.entrySet().iterator();
        while (iterator.hasNext()) {
            // With nowMs = 1,000,000, an entry at 880,000 is removed and one at 880,001 is kept,
            // matching the read window's lower bound.
            if (iterator.next().getValue() <= nowMs - MAX_AD_DELAY_MS) {
                iterator.remove();
            }
        }
    }

    protected String createKey(ScheduledAd ad) {
        // The same content at two times gives two keys, so an ad scheduled twice is handed out
        // twice; the same content and time loaded again gives one key.
        return ad.getContentIdOrAudionId() + "@" + ad.getTimestamp();
    }

    protected PlayerTrack createAdPlayerTrack(ScheduledAd ad) {
        PlayerTrack result = null;
        PlaylistBaseTrack track = getDbApiRead().getTrackByIdent(ad.getContentIdOrAudionId());
        if (track != null) {
            IFileCache fileCache = QhModuleInitializer.getInstance().getiFileCache();
            // A missing cache counts as not cached, so no track is made.
            boolean cached = fileCache != null && fileCache.isStreamCached(track);
            if (cached) {
                // Each handed-out ad gets its own announce playlist, built with the current
                // localization.
                AnyPlaylist playlist = AnyPlaylist.createAnnouncePlaylist(BaseMainBackScheduleDirector.toLocalization(getLocalization()));
                result = new PlayerTrack(track, playlist, PlayerTrackSource.ANNOUNCE, 0, 0, 0, ad, null, null, false);
            }
        }
        return result;
    }

    protected IDbApiReadQh getDbApiRead() {
        return QhModuleInitializer.getInstance().getiDbApiRead();
    }

    protected ILocalization getLocalization() {
        return QhModuleInitializer.getInstance().getiLocalization();
    }

    protected void logError(Throwable ex) {
        IAppLogger appLogger = QhModuleInitializer.getInstance().getAppLogger();
        // With no logger set, the error is dropped without a trace.
        if (appLogger != null) {
            appLogger.logError(TAG, "", ex);
        }
    }
}
