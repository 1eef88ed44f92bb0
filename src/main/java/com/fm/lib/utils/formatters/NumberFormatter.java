/*
 * Static helpers that turn a count of seconds into clock-style strings with two-digit zero-padded
 * fields, and a millisecond timestamp into a time or a date in the default time zone.
 */
package com.fm.lib.utils.formatters;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Форматтирование чисел
 */
public class NumberFormatter {
    /**
     * Отформатировать время в [hh:]mm:ss
     * @param duration время в секундах
     * @return отформатированное время
     */
    public static String formatMmSsWithOptionalHours(long duration) {
        String result = "";
        // The hours field is added only from 3600 seconds up: 3725 gives 01:02:05, while 125 gives
        // 02:05.
        if (duration / 3600 > 0) {
            result = String.format("%02d:", duration / 3600);
        }
        result = result + String.format("%02d:%02d", (duration % 3600) / 60, (duration % 60));
        return result;
    }

    /**
     * Отформатировать время в hh:mm
     * @param duration время в секундах
     * @return отформатированное время
     */
    public static String formatHhMm(long duration) {
        // Hours are not wrapped at 24, so 90000 seconds gives 25:00; leftover seconds are dropped,
        // not rounded.
        String result = String.format("%02d:%02d", duration / 3600, (duration % 3600) / 60);
        return result;
    }

    /**
     * Отформатировать время в hh:mm:ss
     * @param duration время в секундах
     * @return отформатированное время
     */
    public static String formatHhMmSs(long duration) {
        String result = String.format("%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60));
        return result;
    }

    /**
     * Отформатировать время в HH:mm
     * @param date время
     * @return отформатированное время
     */
    public static String formatHhMmTime(long date) {
        // A new SimpleDateFormat is built on every call, so no instance is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(new Date(date));
    }

    /**
     * Отформатировать дату в dd.MM.yyyy
     * @param date дата
     * @return отформатированная дата
     */
    public static String formatDdMmYyyy(long date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return dateFormat.format(new Date(date));
    }
}
