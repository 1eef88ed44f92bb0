/*
 * Records when the order command was received and the order's local state at that point, as the
 * first stage in the order log.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

/** Order log stage: the order command was received and stored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogStageReceiveCmd {

    /**
     * Both fields start null and stay so until the receiving code sets them.
     */
    private OrderLogDblTime stageTime;
    private AudioOrderCommandStateEnum localState;

    public OrderLogStageReceiveCmd() {
    }

    public OrderLogDblTime getStageTime() { return stageTime; }
    public void setStageTime(OrderLogDblTime stageTime) { this.stageTime = stageTime; }

    public AudioOrderCommandStateEnum getLocalState() { return localState; }
    public void setLocalState(AudioOrderCommandStateEnum localState) { this.localState = localState; }
}
