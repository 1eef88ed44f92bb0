/*
 * Keeps start and end as text and parses them again on every check, so a bad value is not rejected
 * when set but makes the period match nothing. hasPeriodTargetTime turns a Date into a local
 * minute of day and asks each period in turn. containsMinuteOfDay does the range test using
 * parseMinuteOfDay. Equality compares the raw texts, so "1:00" and "01:00" are different periods
 * even though they cover the same minutes.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One daily time window in which a silent app update may be installed: start and end as local
 * "HH:mm" times. A window whose end is before its start runs over midnight ("22:00"-"03:00").
 * The start minute is inside the window, the end minute is not. Equal start and end mean the whole
 * day.
 * <p>
 * JSON (local API and stored settings): {"start":"01:00","end":"05:00"}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneAutoUpdPeriod {

    private String start = "";
    private String end = "";

    public OneAutoUpdPeriod() {
    }

    public OneAutoUpdPeriod(String start, String end) {
        this.start = start;
        this.end = end;
    }

    /**
     * True when the local time of day of targetTime lies in at least one of the periods. Periods
     * with an unreadable time are skipped; an empty or null list gives false.
     */
    public static boolean hasPeriodTargetTime(List<OneAutoUpdPeriod> periods, Date targetTime) {
        if (periods == null || targetTime == null) {
            return false;
        }
        // Calendar.getInstance uses the default time zone, so the same Date can fall inside or
        // outside a window depending on the device's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(targetTime);
        // For example, 14:35 gives 14*60+35 = 875.
        int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (OneAutoUpdPeriod period : periods) {
            if (period != null && period.containsMinuteOfDay(minuteOfDay)) {
                return true;
            }
        }
        return false;
    }

    /** Minute of day (0..1439) of a "HH:mm" text, or -1 when it cannot be read. */
    public static int parseMinuteOfDay(String hhmm) {
        if (hhmm == null) {
            return -1;
        }
        // Only the first two parts count, so "10:30:15" reads as 10:30.
        String[] parts = hhmm.trim().split(":");
        if (parts.length < 2) {
            return -1;
        }
        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = Integer.parseInt(parts[1].trim());
            // "24:00" is accepted and maps to 0 through the modulo below (24*60 % 1440 = 0), while
            // "24:01" and "7:60" give -1.
            if (hours < 0 || hours > 24 || minutes < 0 || minutes > 59 || (hours == 24 && minutes != 0)) {
                return -1;
            }
            return (hours * 60 + minutes) % (24 * 60);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @JsonIgnore
    public boolean isValid() {
        // containsMinuteOfDay does not call this; it makes the same check itself.
        return parseMinuteOfDay(start) >= 0 && parseMinuteOfDay(end) >= 0;
    }

    protected boolean containsMinuteOfDay(int minuteOfDay) {
        int startMin = parseMinuteOfDay(start);
        int endMin = parseMinuteOfDay(end);
        if (startMin < 0 || endMin < 0) {
            return false;
        }
        // For example, "00:00"-"24:00" parses to 0 and 0, so that period covers the whole day.
        if (startMin == endMin) {
            return true;
        }
        // Start before end is a same-day window; otherwise the window wraps. For example,
        // "22:00"-"03:00" is 1320 and 180, so 23:00 (1380) and 02:00 (120) match but 12:00 (720)
        // does not.
        if (startMin < endMin) {
            // For example, "01:00"-"05:00" gives 60 up to but not including 300, so 04:59 is in
            // and 05:00 is out.
            return minuteOfDay >= startMin && minuteOfDay < endMin;
        }
        // over midnight
        return minuteOfDay >= startMin || minuteOfDay < endMin;
    }

    public String getStart() { return start; }
    public void setStart(String start) { this.start = start; }

    public String getEnd() { return end; }
    public void setEnd(String end) { this.end = end; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OneAutoUpdPeriod that = (OneAutoUpdPeriod) o;
        return Objects.equals(start, that.start) && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        // Shows the raw texts, for example "01:00-05:00".
        return start + "-" + end;
    }
}
