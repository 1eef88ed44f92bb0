/*
 * Records a failed attempt to play the order track: the time, the local state, the player flags
 * and an error text. OrderLog keeps a single instance of this stage, so filling it again
 * overwrites the earlier failure's values.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

/** Order log stage: playing the order track failed. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogStagePlayUnSuccess {

    private OrderLogDblTime stageTime;
    private AudioOrderCommandStateEnum localState;

    private OrderLogPlayerStates playerStates;
    /**
     * Free text. When it is null, the NON_EMPTY server JSON leaves the key out.
     */
    private String error;

    public OrderLogPlayerStates getPlayerStates() { return playerStates; }
    public void setPlayerStates(OrderLogPlayerStates playerStates) { this.playerStates = playerStates; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    public OrderLogStagePlayUnSuccess() {
    }

    public OrderLogDblTime getStageTime() { return stageTime; }
    public void setStageTime(OrderLogDblTime stageTime) { this.stageTime = stageTime; }

    public AudioOrderCommandStateEnum getLocalState() { return localState; }
    public void setLocalState(AudioOrderCommandStateEnum localState) { this.localState = localState; }
}
