/*
 * Holds one audio order as a plain bean that the JSON mapper fills and writes through its getters
 * and setters, skipping unknown properties on read. The four-argument constructor stamps the local
 * creation time, which convertLocalDateTimeMsToFormattedStr later renders with DATE_TIME_FORMAT;
 * the no-argument constructor leaves it at 0 for the mapper to set. failedDescr may stay null, so
 * text consumers use getFailedDescrAsNotNullStr, which is kept out of the JSON so it adds no extra
 * property. The order log exists from construction and is recreated on read if it was set to null.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AudioOrderCommandStateEnum;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One audio order (a listener's track request) received as an AUDIO_ORDER server command.
 * serverId is the command id, identForSearchTrackMetaInfo the audio id from the command params;
 * trackIdent is filled once the track info was found on the server. localDateTimeMs is the local
 * creation time. Stored by the database layer (the order log as JSON).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioOrder {

    /**
     * Millisecond pattern; for example 1500 ms after the epoch, formatted in UTC, gives 1970-01-01
     * 00:00:01.500.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Null until setId is called, since no constructor sets it.
     */
    private Long id;
    private Long serverId;
    private String identForSearchTrackMetaInfo;
    private String trackIdent;
    private AudioOrderCommandStateEnum commandState;
    private boolean vip;
    private long localDateTimeMs;
    private String failedDescr;
    private OrderLog orderLog = new OrderLog();

    public AudioOrder() {
    }

    /**
     * The long serverId is boxed into the Long field, and localDateTimeMs comes from the wall
     * clock, so it marks when this object was built.
     */
    public AudioOrder(long serverId, String identForSearchTrackMetaInfo, AudioOrderCommandStateEnum commandState, boolean vip) {
        this.serverId = serverId;
        this.identForSearchTrackMetaInfo = identForSearchTrackMetaInfo;
        this.commandState = commandState;
        this.vip = vip;
        this.localDateTimeMs = System.currentTimeMillis();
    }

    /** Text for the order log naming the failing place and the order's server id. */
    public static String makeErrorMessage(String place, Long audioOrderServerId) {
        // A null id prints as "null"; for example ("play", 7) gives "play: error for audio order
        // with server id (commandId) = 7".
        return String.format("%s: error for audio order with server id (commandId) = %s", place, audioOrderServerId);
    }

    public String convertLocalDateTimeMsToFormattedStr() {
        // Builds a new formatter on each call because SimpleDateFormat holds mutable state and is
        // not thread-safe; the JVM's default time zone applies.
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(localDateTimeMs));
    }

    @JsonIgnore
    public String getFailedDescrAsNotNullStr() {
        return failedDescr == null ? "" : failedDescr;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Long getServerId() { return serverId; }
    public void setServerId(Long serverId) { this.serverId = serverId; }

    public String getIdentForSearchTrackMetaInfo() { return identForSearchTrackMetaInfo; }
    public void setIdentForSearchTrackMetaInfo(String identForSearchTrackMetaInfo) { this.identForSearchTrackMetaInfo = identForSearchTrackMetaInfo; }

    public String getTrackIdent() { return trackIdent; }
    public void setTrackIdent(String trackIdent) { this.trackIdent = trackIdent; }

    public AudioOrderCommandStateEnum getCommandState() { return commandState; }
    public void setCommandState(AudioOrderCommandStateEnum commandState) { this.commandState = commandState; }

    public boolean isVip() { return vip; }
    public void setVip(boolean vip) { this.vip = vip; }

    public long getLocalDateTimeMs() { return localDateTimeMs; }
    public void setLocalDateTimeMs(long localDateTimeMs) { this.localDateTimeMs = localDateTimeMs; }

    public String getFailedDescr() { return failedDescr; }
    public void setFailedDescr(String failedDescr) { this.failedDescr = failedDescr; }

    public OrderLog getOrderLog() {
        // Covers a null passed to setOrderLog or read from JSON, so callers always get an
        // OrderLog.
        if (orderLog == null) {
            orderLog = new OrderLog();
        }
        return orderLog;
    }
    public void setOrderLog(OrderLog orderLog) { this.orderLog = orderLog; }
}
