/*
 * Turns Date values into fixed-pattern texts in the JVM's default time zone, adds one
 * locale-dependent title text, and cuts a time down to the start of its day; all methods are
 * static and keep no state.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.ILocalization;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date texts in the local time zone.
 */
public class DateFormatter {

    private DateFormatter() {
    }

    /**
     * e.g. "2024-03-01 14:05:09".
     */
    public static String formatDateTime(Date date) {
        // A new SimpleDateFormat is built per call because one instance cannot be shared between
        // threads; HH is the 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * e.g. "14:05".
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }

    /**
     * The date alone for URL parameters, e.g. "2024-03-01".
     */
    public static String formatUrlDateOnly(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Date and time for a title, in the application's locale (long date, short time).
     */
    public static String formatDateTimeTitle(ILocalization localization, Date date) {
        // The locale comes from the localization object, so the same date reads differently per
        // application language, while the time zone is still the JVM default.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, localization.getLocaleByAppManager()).format(date);
    }

    /**
     * The start (00:00:00.000) of the day that holds timeMs.
     */
    public static Calendar calendarTrimTime(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
