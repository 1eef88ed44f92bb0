/*
 * Owns the main queues container and the background-video queues container, which are built with
 * the same queue checker and logger, and offers combined views over them. The constructor runs
 * QhModuleInit.init before creating the containers. Adapters registered during init therefore see
 * no containers until construction finishes. The fields are volatile, so other threads see the
 * assigned references.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.lib.app.Provider;

public class QueuesWrapper {

    /**
     * 60 × 60 = 3600 seconds.
     */
    public static final int QUEUE_LIMIT_SEC = 60 * 60;// 1 hour

    private volatile QueuesContainer queuesContainer;

    private volatile QueuesContainerBackVideo queuesContainerBackVideo;

    private volatile IPlayerQueueChecker iPlayerQueueChecker;

    /**
     * Order matters: the module is initialised first, then both containers are created with the
     * same checker.
     */
    public QueuesWrapper(IPlayerQueueChecker iPlayerQueueChecker) throws Throwable {

        this.iPlayerQueueChecker = iPlayerQueueChecker;
        QhModuleInit qhModuleInit = new QhModuleInit();
        qhModuleInit.init();
        this.queuesContainer = new QueuesContainer(Provider.getAppLogger(), iPlayerQueueChecker);
        this.queuesContainerBackVideo = new QueuesContainerBackVideo(Provider.getAppLogger(), iPlayerQueueChecker);
    }

    /**
     * Counts only the scheduled queue; user-queue tracks are not included.
     */
    public int getPlayerQueueCount() {
        int count = 0;
        count = this.queuesContainer.getScheduledQueueSize();
        return count;
    }

    public PlayerTrack getTotalMainQueueFirst() {
        PlayerTrack result = null;
        TotalMainQTrack totalMainQTrack = this.queuesContainer.getFirstTrackOfTotalMainQueue();
        if (totalMainQTrack != null) {
            result = totalMainQTrack.getPlayerTrack();
        }
        return result;
    }


    /**
     * Clears the main container first, then the background-video container.
     */
    public void clearAllQueues() {
        queuesContainer.clear();
        queuesContainerBackVideo.clear();
    }

    /**
     * Adds up the counts and durations of the user and scheduled queues and keeps the later change
     * timestamp. For example, user 3 tracks at timestamp 100 plus scheduled 5 tracks at timestamp
     * 250 gives 8 tracks at timestamp 250.
     */
    public TracksCountDurationTimestamp getUserFtScheduleQueuesTracksCountDurationTimestamp() {
        TracksCountDurationTimestamp result = new TracksCountDurationTimestamp();
        TracksCountDurationTimestamp userQueueTracksInfo = this.getQueuesContainer().getUserQueueTracksCountDurationTimestamp();
        TracksCountDurationTimestamp scheduledQueueTracksInfo = this.getQueuesContainer().getScheduledQueueTracksCountDurationTimestamp();

        long maxChangeTime = userQueueTracksInfo.getChangeTimestamp();
        if(scheduledQueueTracksInfo.getChangeTimestamp() > maxChangeTime) {
            maxChangeTime = scheduledQueueTracksInfo.getChangeTimestamp();
        }

        result.setTracksCount(userQueueTracksInfo.getTracksCount() + scheduledQueueTracksInfo.getTracksCount());
        result.setTracksDuration(userQueueTracksInfo.getTracksDuration() + scheduledQueueTracksInfo.getTracksDuration());
        result.setChangeTimestamp(maxChangeTime);

        return result;
    }

    public QueuesContainer getQueuesContainer() {
        return queuesContainer;
    }

    public QueuesContainerBackVideo getQueuesContainerBackVideo() {
        return queuesContainerBackVideo;
    }
}
