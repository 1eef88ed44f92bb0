/*
 * Formats a byte count as whole megabytes below one gigabyte (1024^3 bytes) and as fractional
 * gigabytes from there on, using localized patterns.
 */
package com.fm.lib.utils.formatters;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;

/**
 * Форматтирование размера
 */
public class SizeFormatter {
    private static final long ONE_MB = 1024 * 1024;
    private static final long ONE_GB = 1024 * 1024 * 1024;

    public static String format(long size) {
        // Megabytes are truncated: 1,572,864 bytes gives 1, while 1,610,612,736 bytes takes the
        // double branch and passes 1.5.
        if (size < ONE_GB) {
            return String.format(Localization.getString(StringKeyFm.size_format_mb), (size / ONE_MB));
        } else {
            return String.format(Localization.getString(StringKeyFm.size_format_gb),
                    (double) size / (double) ONE_GB);
        }
    }
}
