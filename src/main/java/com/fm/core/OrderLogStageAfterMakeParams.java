/*
 * Records the moment the player finished building playback parameters for the order: the time, the
 * local state, the player flags, whether to stream, the resulting url and the segment count. The
 * accessors carry no logic, so callers set what they know and leave the rest.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

/** Order log stage: playing parameters (url, online flag, segment count) were built. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogStageAfterMakeParams {

    private OrderLogDblTime stageTime;
    private AudioOrderCommandStateEnum localState;

    private OrderLogPlayerStates playerStates;
    /**
     * Defaults to false, which matches playing from the cache in PlayerTrack's meaning of the same
     * flag.
     */
    private boolean needToPlayOnline;
    private String paramsUrl;
    /**
     * A boxed Long so it can stay null when no segment count is known; a plain long would read 0.
     */
    private Long mediaSegmentCount;

    public OrderLogPlayerStates getPlayerStates() { return playerStates; }
    public void setPlayerStates(OrderLogPlayerStates playerStates) { this.playerStates = playerStates; }

    public boolean isNeedToPlayOnline() { return needToPlayOnline; }
    public void setNeedToPlayOnline(boolean needToPlayOnline) { this.needToPlayOnline = needToPlayOnline; }

    public String getParamsUrl() { return paramsUrl; }
    public void setParamsUrl(String paramsUrl) { this.paramsUrl = paramsUrl; }

    public Long getMediaSegmentCount() { return mediaSegmentCount; }
    public void setMediaSegmentCount(Long mediaSegmentCount) { this.mediaSegmentCount = mediaSegmentCount; }

    public OrderLogStageAfterMakeParams() {
    }

    public OrderLogDblTime getStageTime() { return stageTime; }
    public void setStageTime(OrderLogDblTime stageTime) { this.stageTime = stageTime; }

    public AudioOrderCommandStateEnum getLocalState() { return localState; }
    public void setLocalState(AudioOrderCommandStateEnum localState) { this.localState = localState; }
}
