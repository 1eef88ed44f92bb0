/*
 * Mutable row object: a nullable Long id plus two epoch-millisecond timestamps that stay 0 until
 * they are set. Jackson builds it through the no-argument constructor and the setters and skips
 * unknown keys.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One row of work flags kept in the database: when playback statistics were last sent
 * successfully and when the announce schedule was last updated successfully (epoch ms, 0 = never).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkFlags {

    /**
     * Boxed, so it is null until setId is called.
     */
    private Long id;
    private long lastSuccessSendingLocalTimeMs = 0;
    private long lastSuccessLastAnnounceUpdateTimeMs = 0;

    public WorkFlags() {
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public long getLastSuccessSendingLocalTimeMs() { return lastSuccessSendingLocalTimeMs; }
    public void setLastSuccessSendingLocalTimeMs(long lastSuccessSendingLocalTimeMs) { this.lastSuccessSendingLocalTimeMs = lastSuccessSendingLocalTimeMs; }

    public long getLastSuccessLastAnnounceUpdateTimeMs() { return lastSuccessLastAnnounceUpdateTimeMs; }
    public void setLastSuccessLastAnnounceUpdateTimeMs(long lastSuccessLastAnnounceUpdateTimeMs) { this.lastSuccessLastAnnounceUpdateTimeMs = lastSuccessLastAnnounceUpdateTimeMs; }
}
