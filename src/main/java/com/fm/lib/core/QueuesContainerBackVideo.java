/*
 * Keeps the queues of the silent background video player and flattens them, after every change,
 * into an indexed TotalMainQueueBackVideo snapshot, reusing QueuesContainer's static helpers for
 * wrapping, matching and removal. When an ad without sound starts, removeFirstByTotalMainQueue
 * asks the video presenter which back video is showing. It stores that video, with its play
 * position, in the recover queue, which the snapshot lists first.
 * clearOneRecoverQueueBackVideoIfNeed is called with the switch count before each switch and drops
 * that recover track once its chance to play has passed. One lock guards all the state.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.lib.core.interfaces.IVideoPlayerPresenter;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues of the background video player (no sound) and the total queue built from them, in this
 * priority: the one recover track (the back video an ad cut off, to be resumed), ads shown without
 * sound, then the back schedule (silence tracks keep SILENCE_QUEUE, the rest BACK_VIDEO_QUEUE).
 * Every change rebuilds the total queue.
 */
public class QueuesContainerBackVideo {

    private static final String TAG = QueuesContainerBackVideo.class.getName();

    /**
     * Marks that no switch count has been recorded yet for the current recover track.
     */
    private static final long NO_SWITCH_COUNT = -1L;

    private final Object lock = new Object();

    private final IAppLogger appLogger;
    private final IPlayerQueueChecker playerQueueChecker;

    private final QItemsFtTime<TotalMainQTrack> oneRecoverQueue = new QItemsFtTime<>();
    private final QItemsFtTime<TotalMainQTrack> advertsWOSoundQueue = new QItemsFtTime<>();
    private final QItemsFtTime<PlayerTrack> backScheduledQueue = new QItemsFtTime<>();

    /**
     * Switch count at which the recover track was stored; it is dropped after the switch that
     * follows.
     */
    private long recoverSwitchCount = NO_SWITCH_COUNT;

    /**
     * Each rebuild replaces this as a whole; it is volatile so readers outside the lock see the
     * latest snapshot.
     */
    private volatile TotalMainQueueBackVideo totalMainQueueBackVideo = new TotalMainQueueBackVideo();

    public QueuesContainerBackVideo(IAppLogger appLogger, IPlayerQueueChecker playerQueueChecker) {
        this.appLogger = appLogger;
        this.playerQueueChecker = playerQueueChecker;
    }

    public void reBuildTotalMainQueueBackVideo() {
        synchronized (lock) {
            List<TotalMainQTrack> tracks = new ArrayList<>();
            tracks.addAll(oneRecoverQueue);
            tracks.addAll(advertsWOSoundQueue);
            for (PlayerTrack playerTrack : backScheduledQueue) {
                // Entries are used without a null check; setBackScheduledTracksAsSafe drops nulls
                // before they reach the queue.
                PrivacyQueueEnum queueId = playerTrack.isSilence() ? PrivacyQueueEnum.SILENCE_QUEUE : PrivacyQueueEnum.BACK_VIDEO_QUEUE;
                tracks.add(QueuesContainer.createTotalMainQTrack(playerTrack, queueId));
            }
            // Indexes run over the merged list, so a recover track, when present, always has index
            // 0.
            for (int i = 0; i < tracks.size(); i++) {
                tracks.get(i).setIndex(i);
            }
            totalMainQueueBackVideo = new TotalMainQueueBackVideo(tracks);
        }
    }

    public TotalMainQueueBackVideo cloneTotalMainQueueBackVideo() {
        synchronized (lock) {
            return totalMainQueueBackVideo.cloneMe();
        }
    }

    /**
     * Takes a track that starts playing out of its queue. When an ad without sound starts over a
     * back video, that video (with its position) goes to the recover queue so it resumes after the ad.
     */
    public boolean removeFirstByTotalMainQueue(TotalMainQTrack track) {
        boolean removed = false;
        if (track != null && track.getPlayerTrack() != null && track.getQueueId() != null) {
            synchronized (lock) {
                PrivacyQueueEnum queueId = track.getQueueId();
                if (queueId == PrivacyQueueEnum.ONE_RECOVER_QUEUE_BACK_VIDEO) {
                    removed = QueuesContainer.removeFirstTotalByIdent(oneRecoverQueue, track);
                } else if (queueId == PrivacyQueueEnum.ADVERT_BACK_VIDEO_WO_SOUND_QUEUE) {
                    removed = QueuesContainer.removeFirstTotalByIdent(advertsWOSoundQueue, track);
                    if (removed) {
                        // This runs only when the ad actually left its queue.
                        // storeRecoverTrackAsSafe changes the recover queue without locking and
                        // relies on the lock held here. The rebuild below then adds the stored
                        // track to the snapshot.
                        storeRecoverTrackAsSafe();
                    }
                } else if (queueId == PrivacyQueueEnum.BACK_VIDEO_QUEUE || queueId == PrivacyQueueEnum.SILENCE_QUEUE) {
                    removed = QueuesContainer.removeFirstPlayerTrackByIdent(backScheduledQueue, track.getPlayerTrack().track.ident);
                }
                reBuildTotalMainQueueBackVideo();
            }
        }
        return removed;
    }

    protected void storeRecoverTrackAsSafe() {
        try {
            IVideoPlayerPresenter presenter = QhModuleInitializer.getInstance().getiVideoPlayerPresenter();
            if (presenter != null) {
                TotalMainQTrack current = presenter.getCurrentBackgroundTrack();
                // Only a scheduled back video is stored. If a silence entry, a recover track or an
                // ad is playing at that moment, nothing is stored and any earlier recover track
                // stays.
                if (current != null && current.getPlayerTrack() != null
                        && current.getQueueId() == PrivacyQueueEnum.BACK_VIDEO_QUEUE) {
                    PlayerTrack playerTrack = current.getPlayerTrack();
                    // A new PlayerTrack with the same track, playlist, source and online flag,
                    // whose start position is the presenter's current time in milliseconds.
                    PlayerTrack recover = new PlayerTrack(playerTrack.track, playerTrack.playlist, playerTrack.playerTrackSource,
                            (int) presenter.getCurrentTimeMsec(), 0, 0, null, null, null, playerTrack.isNeedToPlayOnline());
                    oneRecoverQueue.clear();
                    oneRecoverQueue.add(QueuesContainer.createTotalMainQTrack(recover, PrivacyQueueEnum.ONE_RECOVER_QUEUE_BACK_VIDEO));
                    // Resetting the switch count lets the next clearOneRecoverQueueBackVideoIfNeed
                    // call record a fresh count for this track.
                    recoverSwitchCount = NO_SWITCH_COUNT;
                }
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    /**
     * Called before every switch with the count of successful switches so far. The recover track
     * may be played at the switch after the one that stored it; later on it is stale and dropped.
     */
    public void clearOneRecoverQueueBackVideoIfNeed(long successSwitchedTracksCount) {
        synchronized (lock) {
            if (!oneRecoverQueue.isEmpty()) {
                // The first call after storing only records the count. Example: after storing,
                // calls with 5, 6 and 7 record 5, then keep the track at 6, then drop it at 7
                // because 7 is greater than 5 + 1.
                if (recoverSwitchCount == NO_SWITCH_COUNT) {
                    recoverSwitchCount = successSwitchedTracksCount;
                } else if (successSwitchedTracksCount > recoverSwitchCount + 1) {
                    oneRecoverQueue.clear();
                    recoverSwitchCount = NO_SWITCH_COUNT;
                    reBuildTotalMainQueueBackVideo();
                }
            }
        }
    }

    public void clearAllAnnounces() {
        synchronized (lock) {
            advertsWOSoundQueue.clear();
            reBuildTotalMainQueueBackVideo();
        }
    }

    /**
     * Replaces the back schedule queue; unavailable tracks are dropped (silence tracks are kept).
     */
    public void setBackScheduledTracksAsSafe(List<PlayerTrack> playerTracks) {
        try {
            List<PlayerTrack> checked = new ArrayList<>();
            if (playerTracks != null) {
                for (PlayerTrack playerTrack : playerTracks) {
                    // Each track is checked on its own, outside the lock. With no checker, every
                    // non-null track is kept, and a failing check leaves the old queue in place.
                    if (playerTrack != null && (playerTrack.isSilence()
                            || playerQueueChecker == null || playerQueueChecker.isTrackAvailable(playerTrack))) {
                        checked.add(playerTrack);
                    }
                }
            }
            synchronized (lock) {
                backScheduledQueue.clear();
                backScheduledQueue.addAll(checked);
                reBuildTotalMainQueueBackVideo();
            }
        } catch (Throwable ex) {
            logError(ex);
        }
    }

    public List<PlayerTrack> getBackScheduledQueueAllTracks() {
        synchronized (lock) {
            // A plain copy without the change time, unlike the copy of the scheduled queue that
            // QueuesContainer hands out.
            return new ArrayList<PlayerTrack>(backScheduledQueue);
        }
    }

    public int getBackScheduledQueueSizeWOSilenceTracks() {
        int result = 0;
        synchronized (lock) {
            for (PlayerTrack playerTrack : backScheduledQueue) {
                if (!playerTrack.isSilence()) {
                    result++;
                }
            }
        }
        return result;
    }

    public void clear() {
        synchronized (lock) {
            oneRecoverQueue.clear();
            advertsWOSoundQueue.clear();
            backScheduledQueue.clear();
            // Reset together with the queues so that a later recover track starts with a fresh
            // count.
            recoverSwitchCount = NO_SWITCH_COUNT;
            reBuildTotalMainQueueBackVideo();
        }
    }

    protected void logError(Throwable ex) {
        if (appLogger != null) {
            appLogger.logError(TAG, "", ex);
        }
    }
}
