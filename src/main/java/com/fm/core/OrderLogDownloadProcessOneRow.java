/*
 * One entry in the capped download-attempt list: when the row was written, the start and end of
 * the download, the order's local state, whether the download succeeded and the player flags at
 * that moment. Every field is a plain JSON property that starts null or false, so a partly filled
 * row still serialises.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

/** One download attempt of the order track. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogDownloadProcessOneRow {

    /**
     * The time the row was logged, kept apart from the download start and end times below.
     */
    private OrderLogDblTime time;
    private OrderLogDblTime startDownloadingTime;
    private OrderLogDblTime endDownloadingTime;
    private AudioOrderCommandStateEnum localState;
    /**
     * Defaults to false, so a row written before the outcome is known reads as unsuccessful.
     */
    private boolean successDownloading;
    private OrderLogPlayerStates playerStates;

    public OrderLogDownloadProcessOneRow() {
    }

    public OrderLogDblTime getTime() { return time; }
    public void setTime(OrderLogDblTime time) { this.time = time; }

    public OrderLogDblTime getStartDownloadingTime() { return startDownloadingTime; }
    public void setStartDownloadingTime(OrderLogDblTime startDownloadingTime) { this.startDownloadingTime = startDownloadingTime; }

    public OrderLogDblTime getEndDownloadingTime() { return endDownloadingTime; }
    public void setEndDownloadingTime(OrderLogDblTime endDownloadingTime) { this.endDownloadingTime = endDownloadingTime; }

    public AudioOrderCommandStateEnum getLocalState() { return localState; }
    public void setLocalState(AudioOrderCommandStateEnum localState) { this.localState = localState; }

    public boolean isSuccessDownloading() { return successDownloading; }
    public void setSuccessDownloading(boolean successDownloading) { this.successDownloading = successDownloading; }

    public OrderLogPlayerStates getPlayerStates() { return playerStates; }
    public void setPlayerStates(OrderLogPlayerStates playerStates) { this.playerStates = playerStates; }
}
