/*
 * Holds the separate queues that feed the main sound player and merges them, after every change,
 * into one indexed snapshot that the player reads. Writers replace or edit a single queue under
 * the shared lock and then call reBuildTotalMainQueue, which flattens the queues in priority order
 * into a new TotalMainQueue. Readers take copies under the same lock. When a track starts,
 * removeFirstByTotalMainQueue uses the queue id stamped on its TotalMainQTrack to take it out of
 * the queue it came from. The AsSafe methods catch and log every error instead of throwing.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.core.interfaces.IAppWrapper;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All queues of the main (sound) player and the total main queue built from them. The total main
 * queue lists what plays next, in this priority:
 * over-important (external API) tracks, audio orders (vip first), interrupting announces,
 * non-interrupting announces, the one-click user track, the user queue, then the scheduled queue
 * (silence tracks of the schedule keep SILENCE_QUEUE). Every change of a queue rebuilds the total
 * main queue at once. All queues are guarded by one lock.
 */
public class QueuesContainer {

    private static final String TAG = QueuesContainer.class.getName();

    /**
     * How many ready orders are taken into the order queue at most.
     */
    public static final int ORDERS_LIMIT = 20;

    /**
     * One monitor guards all seven queues and the snapshot. Java monitors are reentrant, so
     * methods that hold it can call reBuildTotalMainQueue, which locks again.
     */
    private final Object lock = new Object();

    private final IAppLogger appLogger;
    private final IPlayerQueueChecker playerQueueChecker;

    /**
     * These five queues store TotalMainQTrack wrappers made when a track is added. The user and
     * scheduled queues below store bare PlayerTracks, which get a fresh wrapper on every rebuild.
     */
    private final QItemsFtTime<TotalMainQTrack> overImportantQueue = new QItemsFtTime<>();
    private final QItemsFtTime<TotalMainQTrack> orderQueue = new QItemsFtTime<>();
    private final QItemsFtTime<TotalMainQTrack> announcesInterruptedQueue = new QItemsFtTime<>();
    private final QItemsFtTime<TotalMainQTrack> announcesNoInterruptedQueue = new QItemsFtTime<>();
    private final QItemsFtTime<TotalMainQTrack> oneUserClickQueue = new QItemsFtTime<>();
    private final QItemsFtTime<PlayerTrack> userQueue = new QItemsFtTime<>();
    private final QItemsFtTime<PlayerTrack> scheduledQueue = new QItemsFtTime<>();

    /**
     * Each rebuild replaces this as a whole and never edits it in place; it is volatile so the new
     * reference is visible to other threads.
     */
    private volatile TotalMainQueue totalMainQueue = new TotalMainQueue();

    public QueuesContainer(IAppLogger appLogger, IPlayerQueueChecker playerQueueChecker) {
        this.appLogger = appLogger;
        this.playerQueueChecker = playerQueueChecker;
    }

    //------------------------------------ total main queue ------------------------------------//

    public void reBuildTotalMainQueue() {
        synchronized (lock) {
            // The order of the addAll calls is the play priority: earlier queues come first in the
            // snapshot.
            List<TotalMainQTrack> tracks = new ArrayList<>();
            tracks.addAll(overImportantQueue);
            tracks.addAll(orderQueue);
            tracks.addAll(announcesInterruptedQueue);
            tracks.addAll(announcesNoInterruptedQueue);
            tracks.addAll(oneUserClickQueue);
            for (PlayerTrack playerTrack : userQueue) {
                tracks.add(createTotalMainQTrack(playerTrack, PrivacyQueueEnum.USER_QUEUE));
            }
            for (PlayerTrack playerTrack : scheduledQueue) {
                // Silence entries of the schedule are tagged SILENCE_QUEUE;
                // removeFirstByTotalMainQueue and putBackToHeadAsSafe still treat them as
                // scheduled tracks.
                PrivacyQueueEnum queueId = isSilence(playerTrack) ? PrivacyQueueEnum.SILENCE_QUEUE : PrivacyQueueEnum.SCHEDULED_QUEUE;
                tracks.add(createTotalMainQTrack(playerTrack, queueId));
            }
            // Indexes run across the whole merged list. For example, with one order, two user
            // tracks and three scheduled tracks, the order gets 0, the user tracks 1 and 2, and
            // the scheduled tracks 3 to 5. The wrappers of the first five queues are the same
            // objects stored in those queues, so their stored index changes too.
            for (int i = 0; i < tracks.size(); i++) {
                tracks.get(i).setIndex(i);
            }
            totalMainQueue = new TotalMainQueue(tracks);
        }
    }

    public TotalMainQueue cloneTotalMainQueue() {
        synchronized (lock) {
            return totalMainQueue.cloneMe();
        }
    }

    public TotalMainQTrack getFirstTrackOfTotalMainQueue() {
        synchronized (lock) {
            return totalMainQueue.getFirst();
        }
    }

    /**
     * Takes a track that starts playing out of the queue it came from (its queue id tells which):
     * the first entry of that queue with the same track ident is removed, then the total main
     * queue is rebuilt. Returns false when no such entry exists.
     */
    public boolean removeFirstByTotalMainQueue(TotalMainQTrack track) {
        boolean removed = false;
        // A null track, a track without a player track, or one without a queue id removes nothing,
        // skips the rebuild and returns false.
        if (track != null && track.getPlayerTrack() != null && track.getQueueId() != null) {
            synchronized (lock) {
                PrivacyQueueEnum queueId = track.getQueueId();
                if (queueId == PrivacyQueueEnum.OVER_IMPORTANT_QUEUE) {
                    removed = removeFirstTotalByIdent(overImportantQueue, track);
                } else if (queueId == PrivacyQueueEnum.ORDERS_QUEUE) {
                    removed = removeFirstTotalByIdent(orderQueue, track);
                } else if (queueId == PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED) {
                    removed = removeFirstTotalByIdent(announcesInterruptedQueue, track);
                } else if (queueId == PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED) {
                    removed = removeFirstTotalByIdent(announcesNoInterruptedQueue, track);
                } else if (queueId == PrivacyQueueEnum.USER_QUEUE) {
                    // USER_QUEUE covers both the one-click entry and the user queue, because
                    // setTrackToOneUserClickQueueAsSafe tags the click with that id. The click is
                    // tried first because it sits ahead of the user queue.
                    removed = removeFirstTotalByIdent(oneUserClickQueue, track);
                    if (!removed) {
                        removed = removeFirstPlayerTrackByIdent(userQueue, track.getPlayerTrack().track.ident);
                    }
                } else if (queueId == PrivacyQueueEnum.SCHEDULED_QUEUE || queueId == PrivacyQueueEnum.SILENCE_QUEUE) {
                    // Schedule entries match by track ident alone, so when the same track appears
                    // twice, only the earliest entry is removed.
                    removed = removeFirstPlayerTrackByIdent(scheduledQueue, track.getPlayerTrack().track.ident);
                }
                // The snapshot is rebuilt even when nothing was removed.
                reBuildTotalMainQueue();
            }
        }
        return removed;
    }

    /**
     * Puts a track that was cut short (e.g. by "previous") back at the head of its user or
     * scheduled queue, so it plays again. Tracks of other queues are not put back.
     */
    public void putBackToHeadAsSafe(TotalMainQTrack track) {
        try {
            if (track != null && track.getPlayerTrack() != null) {
                synchronized (lock) {
                    if (track.getQueueId() == PrivacyQueueEnum.USER_QUEUE) {
                        // Index 0 puts the track ahead of everything else in that queue. Its old
                        // wrapper is not kept; the rebuild makes a new one.
                        userQueue.add(0, track.getPlayerTrack());
                    } else if (track.getQueueId() == PrivacyQueueEnum.SCHEDULED_QUEUE
                            || track.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE) {
                        scheduledQueue.add(0, track.getPlayerTrack());
                    }
                    // Rebuilt even when the queue id matched neither queue and nothing was put
                    // back.
                    reBuildTotalMainQueue();
                }
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    /**
     * Empties every queue and leaves an empty snapshot; each queue's change time is stamped even
     * if that queue was already empty.
     */
    public void clear() {
        synchronized (lock) {
            overImportantQueue.clear();
            orderQueue.clear();
            announcesInterruptedQueue.clear();
            announcesNoInterruptedQueue.clear();
            oneUserClickQueue.clear();
            userQueue.clear();
            scheduledQueue.clear();
            reBuildTotalMainQueue();
        }
    }

    //------------------------------------ over important / one click ------------------------------------//

    /**
     * The track replaces whatever waited in the over-important queue.
     */
    public void setTrackToOverImportantQueueAsSafe(PlayerTrack playerTrack) {
        try {
            if (playerTrack != null) {
                synchronized (lock) {
                    // Clearing first keeps at most one over-important track. A null track leaves
                    // both the queue and the snapshot untouched.
                    overImportantQueue.clear();
                    overImportantQueue.add(createTotalMainQTrack(playerTrack, PrivacyQueueEnum.OVER_IMPORTANT_QUEUE));
                    reBuildTotalMainQueue();
                }
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    public TotalMainQTrack getFirstTrackOfOverImportantQueue() {
        synchronized (lock) {
            return overImportantQueue.isEmpty() ? null : overImportantQueue.get(0);
        }
    }

    /**
     * The track a user clicked to play now; it replaces an earlier click not yet played.
     */
    public void setTrackToOneUserClickQueueAsSafe(PlayerTrack playerTrack) {
        try {
            if (playerTrack != null) {
                synchronized (lock) {
                    oneUserClickQueue.clear();
                    // Tagged USER_QUEUE rather than with an id of its own, which is why
                    // removeFirstByTotalMainQueue searches here before the user queue.
                    oneUserClickQueue.add(createTotalMainQTrack(playerTrack, PrivacyQueueEnum.USER_QUEUE));
                    reBuildTotalMainQueue();
                }
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    public TotalMainQTrack getFirstTrackOfOneUserClickQueue() {
        synchronized (lock) {
            return oneUserClickQueue.isEmpty() ? null : oneUserClickQueue.get(0);
        }
    }

    //------------------------------------ orders ------------------------------------//

    public List<TotalMainQTrack> cloneOrderQueue() {
        synchronized (lock) {
            // A plain list copy whose entries are the same wrapper objects held in the queue.
            return new ArrayList<TotalMainQTrack>(orderQueue);
        }
    }

    /**
     * Reloads the order queue from the database: the orders ready to play, vip orders first, each
     * group in the database's order. Orders whose track is unknown are left out. Errors are logged.
     */
    public void fastRebuildOrderQueueAsSafe() {
        try {
            // All database work runs before the lock is taken, so a slow query does not hold up
            // other queue calls; only the swap of the queue's content is locked.
            IDbApiReadQh dbApiRead = QhModuleInitializer.getInstance().getiDbApiRead();
            ConfigSetting configSetting = dbApiRead.getConfigSettingAsSafe();
            // Online playing stays off when the settings can't be read.
            boolean tryPlayOnline = configSetting != null && configSetting.isUseOnlinePlayingForOrders();
            List<AudioOrder> audioOrders = dbApiRead.getNextOrderTrackToPlay(appLogger, getObjectMapper(), tryPlayOnline, ORDERS_LIMIT);
            List<TotalMainQTrack> orderTracks = createOrderTracks(dbApiRead, audioOrders, tryPlayOnline);
            synchronized (lock) {
                // If anything above throws, execution never reaches this point and the old order
                // queue stays in place.
                orderQueue.clear();
                orderQueue.addAll(orderTracks);
                reBuildTotalMainQueue();
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    protected List<TotalMainQTrack> createOrderTracks(IDbApiReadQh dbApiRead, List<AudioOrder> audioOrders, boolean tryPlayOnline) {
        List<TotalMainQTrack> vip = new ArrayList<>();
        List<TotalMainQTrack> noVip = new ArrayList<>();
        if (audioOrders != null) {
            IFileCache fileCache = QhModuleInitializer.getInstance().getiFileCache();
            for (AudioOrder audioOrder : audioOrders) {
                if (audioOrder == null) {
                    continue;
                }
                // Orders whose ident finds no track are skipped, so the result can hold fewer than
                // ORDERS_LIMIT tracks.
                PlaylistBaseTrack track = dbApiRead.getTrackByIdent(audioOrder.getTrackIdent());
                if (track == null) {
                    continue;
                }
                boolean cached = fileCache != null && fileCache.isStreamCached(track);
                // Online play is requested only when the stream is not cached and online playing
                // is allowed; a missing file cache counts as not cached.
                boolean needToPlayOnline = !cached && tryPlayOnline;
                AnyPlaylist playlist = new AnyPlaylist();
                playlist.id = AbstractPlaylistTypeStrEnum.ORDER_PLAYLIST_ID.getId();
                playlist.type = AbstractPlaylistTypeStrEnum.ORDER_PLAYLIST_ID.getId();
                PlayerTrack playerTrack = new PlayerTrack(track, playlist, PlayerTrackSource.AUDIO_ORDER, 0, 0, 0,
                        null, audioOrder, null, needToPlayOnline);
                TotalMainQTrack totalMainQTrack = createTotalMainQTrack(playerTrack, PrivacyQueueEnum.ORDERS_QUEUE);
                if (audioOrder.isVip()) {
                    vip.add(totalMainQTrack);
                } else {
                    noVip.add(totalMainQTrack);
                }
            }
        }
        // Vip tracks come first and each group keeps its input order. For example, orders A, vip
        // B, C, vip D give B, D, A, C.
        vip.addAll(noVip);
        return vip;
    }

    //------------------------------------ announces ------------------------------------//

    /**
     * Puts ads whose time has come into the announce queues: a "break" ad interrupts the current
     * track, any other play type waits for its end. Returns how many ads were added.
     */
    public int insertDueAnnouncesAsSafe(long nowMs) {
        int count = 0;
        try {
            // Ads are fetched outside the lock. An empty result adds nothing and skips the
            // rebuild.
            List<PlayerTrack> dueAds = getAdvertsQueueCommon().takeDueAdsAsPlayerTracks(nowMs);
            if (!dueAds.isEmpty()) {
                synchronized (lock) {
                    for (PlayerTrack adTrack : dueAds) {
                        // Only PLAY_TYPE_BREAK goes to the interrupting queue, which ranks above
                        // the non-interrupting queue in the snapshot.
                        if (adTrack.scheduledAd.getPlayType() == ScheduledAdPlayType.PLAY_TYPE_BREAK) {
                            announcesInterruptedQueue.add(createTotalMainQTrack(adTrack, PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED));
                        } else {
                            announcesNoInterruptedQueue.add(createTotalMainQTrack(adTrack, PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED));
                        }
                        count++;
                    }
                    // One rebuild runs after all ads are added rather than one per ad.
                    reBuildTotalMainQueue();
                }
            }
        } catch (Throwable ex) {
            logError(ex);
        }
        return count;
    }

    public void clearAllAnnounces() {
        synchronized (lock) {
            announcesInterruptedQueue.clear();
            announcesNoInterruptedQueue.clear();
            reBuildTotalMainQueue();
        }
    }

    //------------------------------------ user queue ------------------------------------//

    /**
     * Replaces the user queue. Unavailable tracks are dropped (silence tracks are kept). The
     * classCaller is only used for logging.
     */
    public void setUserTracksAsSafe(List<PlayerTrack> playerTracks, Object classCaller) {
        try {
            // The check runs before the lock is taken and before the queue is cleared, so a
            // failing check leaves the current user queue unchanged.
            List<PlayerTrack> checked = checkTracks(playerTracks);
            synchronized (lock) {
                userQueue.clear();
                userQueue.addAll(checked);
                reBuildTotalMainQueue();
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    public QItemsFtTime<PlayerTrack> getUserQueueTracks() {
        synchronized (lock) {
            // A copy that keeps the change time; edits to it do not reach the queue.
            return userQueue.cloneMe();
        }
    }

    public int getUserQueueSize() {
        synchronized (lock) {
            return userQueue.size();
        }
    }

    public TracksCountDurationTimestamp getUserQueueTracksCountDurationTimestamp() {
        synchronized (lock) {
            return createTracksCountDurationTimestamp(userQueue);
        }
    }

    //------------------------------------ scheduled queue ------------------------------------//

    /**
     * Replaces the scheduled queue (the main schedule director's tracks). Unavailable tracks are
     * dropped (silence tracks are kept).
     */
    public void setScheduledTracksAsSafe(List<PlayerTrack> playerTracks) {
        try {
            // Follows the same flow as setUserTracksAsSafe: availability is checked outside the
            // lock, and a failure keeps the old queue.
            List<PlayerTrack> checked = checkTracks(playerTracks);
            synchronized (lock) {
                scheduledQueue.clear();
                scheduledQueue.addAll(checked);
                reBuildTotalMainQueue();
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    public QItemsFtTime<PlayerTrack> getScheduledQueueTracks() {
        synchronized (lock) {
            return scheduledQueue.cloneMe();
        }
    }

    public int getScheduledQueueSize() {
        synchronized (lock) {
            return scheduledQueue.size();
        }
    }

    public int getScheduledQueueSizeWOSilenceTracks() {
        int result = 0;
        synchronized (lock) {
            for (PlayerTrack playerTrack : scheduledQueue) {
                if (!isSilence(playerTrack)) {
                    result++;
                }
            }
        }
        return result;
    }

    public TracksCountDurationTimestamp getScheduledQueueTracksCountDurationTimestamp() {
        synchronized (lock) {
            return createTracksCountDurationTimestamp(scheduledQueue);
        }
    }

    /**
     * First track with this ident in the user queue, else in the scheduled queue, else null.
     */
    public PlayerTrack findTrackInUserFtScheduleQueues(String trackIdent) {
        synchronized (lock) {
            // The user queue wins: when both queues hold the ident, the user queue's entry is
            // returned.
            PlayerTrack result = findByIdent(userQueue, trackIdent);
            if (result == null) {
                result = findByIdent(scheduledQueue, trackIdent);
            }
            return result;
        }
    }

    //------------------------------------ helpers ------------------------------------//

    protected List<PlayerTrack> checkTracks(List<PlayerTrack> playerTracks) {
        // Keeps the input order and asks the checker only about real tracks. Nulls and silence
        // tracks are left out of the check; then the input is walked again, keeping silence tracks
        // and the tracks the checker returned. Example: [silence S, A, null, B] with the checker
        // returning [B] gives [S, B]. Without a checker, every non-null track is kept.
        List<PlayerTrack> result = new ArrayList<>();
        if (playerTracks != null) {
            List<PlayerTrack> toCheck = new ArrayList<>();
            for (PlayerTrack playerTrack : playerTracks) {
                if (playerTrack != null && !isSilence(playerTrack)) {
                    toCheck.add(playerTrack);
                }
            }
            List<PlayerTrack> available = playerQueueChecker != null ? playerQueueChecker.checkPlayerTracks(toCheck) : toCheck;
            for (PlayerTrack playerTrack : playerTracks) {
                // contains compares with equals, so every input entry equal to a returned track is
                // kept, duplicates included.
                if (playerTrack != null && (isSilence(playerTrack) || available.contains(playerTrack))) {
                    result.add(playerTrack);
                }
            }
        }
        return result;
    }

    protected static boolean isSilence(PlayerTrack playerTrack) {
        // A null entry counts as not silence.
        return playerTrack != null && playerTrack.isSilence();
    }

    protected static PlayerTrack findByIdent(List<PlayerTrack> playerTracks, String trackIdent) {
        for (PlayerTrack playerTrack : playerTracks) {
            // Returns the earliest match; entries without a track are skipped.
            if (playerTrack != null && playerTrack.track != null && ObjectUtils.nullSafeEquals(playerTrack.track.ident, trackIdent)) {
                return playerTrack;
            }
        }
        return null;
    }

    protected static boolean removeFirstTotalByIdent(List<TotalMainQTrack> queue, TotalMainQTrack track) {
        Iterator<TotalMainQTrack> iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (TotalMainQueue.isSameTrack(iterator.next(), track)) {
                iterator.remove();
                // Stops after the first match, so later duplicates stay in the queue.
                return true;
            }
        }
        return false;
    }

    protected static boolean removeFirstPlayerTrackByIdent(List<PlayerTrack> queue, String trackIdent) {
        Iterator<PlayerTrack> iterator = queue.iterator();
        while (iterator.hasNext()) {
            PlayerTrack playerTrack = iterator.next();
            if (playerTrack != null && playerTrack.track != null && ObjectUtils.nullSafeEquals(playerTrack.track.ident, trackIdent)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    protected static TotalMainQTrack createTotalMainQTrack(PlayerTrack playerTrack, PrivacyQueueEnum queueId) {
        // Sets no index; reBuildTotalMainQueue assigns the indexes.
        TotalMainQTrack totalMainQTrack = new TotalMainQTrack();
        totalMainQTrack.setQueueId(queueId);
        totalMainQTrack.setPlayerTrack(playerTrack);
        return totalMainQTrack;
    }

    protected static TracksCountDurationTimestamp createTracksCountDurationTimestamp(QItemsFtTime<PlayerTrack> queue) {
        // Callers hold the lock, so the count, total seconds and change time all describe the same
        // state of the queue.
        TracksCountDurationTimestamp result = new TracksCountDurationTimestamp();
        result.setTracksCount(queue.size());
        result.setTracksDuration(QItemsFtTime.getTotalDurationByListSec(queue));
        result.setChangeTimestamp(queue.getChangeTime());
        return result;
    }

    protected AdvertsQueueCommon getAdvertsQueueCommon() {
        return AdvertsQueueCommon.getInstance();
    }

    protected ObjectMapper getObjectMapper() {
        IAppWrapper appWrapper = QhModuleInitializer.getInstance().getiAppWrapper();
        // Without an app wrapper, each call makes a new default ObjectMapper.
        return appWrapper != null ? appWrapper.getJacksonMapper() : new ObjectMapper();
    }

    protected void logError(Throwable ex) {
        // With no logger, errors are dropped silently.
        if (appLogger != null) {
            appLogger.logError(TAG, "", ex);
        }
    }
}
