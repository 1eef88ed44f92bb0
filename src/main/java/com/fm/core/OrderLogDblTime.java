/*
 * Stores one instant both as epoch milliseconds and as formatted text. Only the long constructor
 * derives the text; the no-arg constructor and the setters let Jackson restore both values exactly
 * as saved.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A moment kept twice ("double"): as epoch milliseconds and as readable local text, so logs sent
 * to the server and the local database stay readable without conversion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLogDblTime {

    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private long timeMs;
    private String timeStr = "";

    public OrderLogDblTime() {
    }

    public OrderLogDblTime(long timeMs) {
        this.timeMs = timeMs;
        // A new SimpleDateFormat is created on each call and uses the default time zone; for
        // example, 1500 ms in a UTC zone gives 1970-01-01 00:00:01.500.
        this.timeStr = new SimpleDateFormat(TIME_FORMAT).format(new Date(timeMs));
    }

    public long getTimeMs() {
        return timeMs;
    }

    /**
     * Sets only the number and leaves timeStr unchanged, so each JSON key is restored on its own
     * without reformatting.
     */
    public void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    /**
     * Ignored by Jackson so that these alias getters do not add extra timeMsAsLong and timeAsStr
     * keys.
     */
    @JsonIgnore
    public long getTimeMsAsLong() {
        return timeMs;
    }

    @JsonIgnore
    public String getTimeAsStr() {
        return timeStr;
    }

    @Override
    public String toString() {
        return timeStr;
    }
}
