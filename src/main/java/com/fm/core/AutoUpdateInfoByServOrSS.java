/*
 * Turns silent-update input into public fields and converts it to the stored AutoUpdateGroup.
 * createByValueOnly parses the server's period text, while the mapper fills the fields straight
 * from second-screen JSON. convertToAutoUpdateGroup then copies either form into a new group.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Silent-update settings as they arrive: from the second screen (local API POST body) or from the
 * server's "player_auto_update_period" setting.
 * <p>
 * JSON (local API POST): {"enableAutoUpdate":true,"periods":[{"start":"01:00","end":"05:00"}]}
 * <br>
 * Value (backend setting "player_auto_update_period"): periods as "HH:mm-HH:mm" separated by ','
 * or ';', e.g. "01:00-05:00,13:00-14:00". A non-empty value turns silent update on; an empty value
 * turns it off. Unreadable periods are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoUpdateInfoByServOrSS {

    public boolean enableAutoUpdate;
    public List<OneAutoUpdPeriod> periods = new ArrayList<>();

    public AutoUpdateInfoByServOrSS() {
    }

    public static AutoUpdateInfoByServOrSS createByValueOnly(String value) {
        AutoUpdateInfoByServOrSS result = new AutoUpdateInfoByServOrSS();
        String trimmed = value == null ? "" : value.trim();
        // On or off is decided from the text alone, so a value whose periods are all unreadable
        // still turns silent update on, with an empty period list.
        result.enableAutoUpdate = !trimmed.isEmpty();
        if (!trimmed.isEmpty()) {
            for (String onePeriod : trimmed.split("[,;]")) {
                // "01:00-05:00" splits into two parts and is kept if valid; "01:00" alone or
                // "1-2-3" gives another count and is skipped.
                String[] startEnd = onePeriod.trim().split("-");
                if (startEnd.length == 2) {
                    OneAutoUpdPeriod period = new OneAutoUpdPeriod(startEnd[0].trim(), startEnd[1].trim());
                    if (period.isValid()) {
                        result.periods.add(period);
                    }
                }
            }
        }
        return result;
    }

    public static AutoUpdateGroup convertToAutoUpdateGroup(AutoUpdateInfoByServOrSS info) {
        AutoUpdateGroup group = new AutoUpdateGroup();
        // A null info gives a group with update off and no periods.
        if (info != null) {
            group.setEnableAutoUpdate(info.enableAutoUpdate);
            group.setAutoUpdPeriods(info.periods);
        }
        return group;
    }
}
