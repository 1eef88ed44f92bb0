/*
 * Turns the time elapsed since a moment into a localized phrase counting seconds, minutes, hours
 * or days. The Date overload measures the gap against the current clock, and the millisecond
 * overload picks the largest unit that fits and fills that unit's pattern with a truncated count.
 */
package com.fm.lib.utils.formatters;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;

import java.util.Date;

public class LastDatetimeFormatter {
    public static final long ONE_MINUTE = 60 * 1000;
    public static final long ONE_HOUR = 60 * 60 * 1000;
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * 365 days in milliseconds is larger than an int can hold, so this product needs the long
     * literal; the smaller constants fit in int.
     */
    public static final long ONE_YEAR = 365L * 24 * 60 * 60 * 1000;

    public static String format(Date date) {
        long diffTime = System.currentTimeMillis() - date.getTime();
        return format(diffTime);
    }

    public static String format(final long diff) {
        // A gap of zero or less (a moment now or in the future) and a gap of a year or more both
        // give the unknown text. Example: 90,000 ms is under ONE_HOUR, so the minutes pattern gets
        // 90,000 / 60,000 = 1.
        if(diff<=0){
            return Localization.getString(StringKeyFm.last_date_format_unknown);
        }
        if (diff < ONE_MINUTE) {
            return String.format(Localization.getString(StringKeyFm.last_date_format_sec), diff / 1000);
        }
        if (diff < ONE_HOUR) {
            return String.format(Localization.getString(StringKeyFm.last_date_format_min), diff / ONE_MINUTE);
        }
        if (diff < ONE_DAY) {
            return String.format(Localization.getString(StringKeyFm.last_date_format_hh), diff / ONE_HOUR);
        }
        if (diff < ONE_YEAR) {
            return String.format(Localization.getString(StringKeyFm.last_date_format_dd), diff / ONE_DAY);
        }
        return Localization.getString(StringKeyFm.last_date_format_unknown);
    }
}
