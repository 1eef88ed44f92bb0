/*
 * Records a server lookup of the order's track as a start time, an end time, the local state and
 * the identifier found. Each field is a plain property, so the start can be set before the request
 * and the end and identifier after it.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

/**
 * Order log stage: the track info of the order was asked from the server. orderTrackIdent stays
 * null when nothing was found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogStageGetOrderTrackInfo {

    private OrderLogDblTime timeStart;
    /**
     * Null until set, so a stored row with a start and no end is one where only the start was
     * recorded.
     */
    private OrderLogDblTime timeEnd;
    private AudioOrderCommandStateEnum localState;
    private String orderTrackIdent;

    public OrderLogStageGetOrderTrackInfo() {
    }

    public OrderLogDblTime getTimeStart() { return timeStart; }
    public void setTimeStart(OrderLogDblTime timeStart) { this.timeStart = timeStart; }

    public OrderLogDblTime getTimeEnd() { return timeEnd; }
    public void setTimeEnd(OrderLogDblTime timeEnd) { this.timeEnd = timeEnd; }

    public AudioOrderCommandStateEnum getLocalState() { return localState; }
    public void setLocalState(AudioOrderCommandStateEnum localState) { this.localState = localState; }

    public String getOrderTrackIdent() { return orderTrackIdent; }
    public void setOrderTrackIdent(String orderTrackIdent) { this.orderTrackIdent = orderTrackIdent; }
}
