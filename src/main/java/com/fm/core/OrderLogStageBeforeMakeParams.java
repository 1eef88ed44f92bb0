/*
 * Records the moment before playback parameters are built: the time, the order's local state and
 * the player flags, as a plain JSON bean. Its fields are the same as the first three of the
 * after-build stage, so the two can be compared to see what changed in between.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

/** Order log stage: the player is about to build playing parameters for the order track. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogStageBeforeMakeParams {

    private OrderLogDblTime stageTime;
    private AudioOrderCommandStateEnum localState;

    private OrderLogPlayerStates playerStates;

    public OrderLogPlayerStates getPlayerStates() { return playerStates; }
    public void setPlayerStates(OrderLogPlayerStates playerStates) { this.playerStates = playerStates; }

    public OrderLogStageBeforeMakeParams() {
    }

    public OrderLogDblTime getStageTime() { return stageTime; }
    public void setStageTime(OrderLogDblTime stageTime) { this.stageTime = stageTime; }

    public AudioOrderCommandStateEnum getLocalState() { return localState; }
    public void setLocalState(AudioOrderCommandStateEnum localState) { this.localState = localState; }
}
