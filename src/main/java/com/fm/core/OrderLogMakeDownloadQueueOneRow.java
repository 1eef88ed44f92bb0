/*
 * One entry in the capped queue-rebuild list. It holds the log time, the queue length, the order's
 * position in that queue, the track being downloaded at the time, the order's local state and the
 * player flags. It is a plain Jackson bean whose nested objects stay null until set.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

/** One rebuild of the download queue as seen by an order: its position and the queue size. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogMakeDownloadQueueOneRow {

    private OrderLogDblTime time;
    /**
     * Read together with myIndexInDownloadQueue, it records where in the rebuilt queue the order
     * stood and how long that queue was.
     */
    private long downloadQueueCount;
    /**
     * A long that is 0 when never set, so an unset row cannot be told apart from a recorded 0.
     */
    private long myIndexInDownloadQueue;
    /**
     * Stays null unless a current download is attached to the row.
     */
    private OrderLogCurrDownloadingTrack currDownloadingTrack;
    private AudioOrderCommandStateEnum localState;
    private OrderLogPlayerStates playerStates;

    public OrderLogMakeDownloadQueueOneRow() {
    }

    public OrderLogDblTime getTime() { return time; }
    public void setTime(OrderLogDblTime time) { this.time = time; }

    public long getDownloadQueueCount() { return downloadQueueCount; }
    public void setDownloadQueueCount(long downloadQueueCount) { this.downloadQueueCount = downloadQueueCount; }

    public long getMyIndexInDownloadQueue() { return myIndexInDownloadQueue; }
    public void setMyIndexInDownloadQueue(long myIndexInDownloadQueue) { this.myIndexInDownloadQueue = myIndexInDownloadQueue; }

    public OrderLogCurrDownloadingTrack getCurrDownloadingTrack() { return currDownloadingTrack; }
    public void setCurrDownloadingTrack(OrderLogCurrDownloadingTrack currDownloadingTrack) { this.currDownloadingTrack = currDownloadingTrack; }

    public AudioOrderCommandStateEnum getLocalState() { return localState; }
    public void setLocalState(AudioOrderCommandStateEnum localState) { this.localState = localState; }

    public OrderLogPlayerStates getPlayerStates() { return playerStates; }
    public void setPlayerStates(OrderLogPlayerStates playerStates) { this.playerStates = playerStates; }
}
