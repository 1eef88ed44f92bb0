/*
 * Holds the silent-update groups from the server and from the second screen; either may be null
 * when it was never set. getAutoUpdateGroupResult decides which one applies, giving the second
 * screen precedence, so a locally set group hides any server group. The two per-source getters
 * fall back to a fresh default group instead of null. convertInfoToJsonStrObjAsSafe puts all three
 * views into one JSON object for the local API.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Silent-update settings from both sources. The result is the second screen's group when one was
 * set locally, otherwise the server's, otherwise AutoUpdateGroup.createDefault().
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoUpdateSettings {

    private static final String TAG = AutoUpdateSettings.class.getSimpleName();

    private AutoUpdateGroup autoUpdateGroupByServ;
    private AutoUpdateGroup autoUpdateGroupBySS;

    public AutoUpdateSettings() {
    }

    public AutoUpdateSettings(AutoUpdateGroup autoUpdateGroupByServ, AutoUpdateGroup autoUpdateGroupBySS) {
        this.autoUpdateGroupByServ = autoUpdateGroupByServ;
        this.autoUpdateGroupBySS = autoUpdateGroupBySS;
    }

    /** Never null: the server group or, when the server set none, the default group. */
    public AutoUpdateGroup getAutoUpdateGroupByServ() {
        // Creates a new default object on every call, so changes made to a returned default are
        // not kept.
        return autoUpdateGroupByServ != null ? autoUpdateGroupByServ : AutoUpdateGroup.createDefault();
    }

    public void setAutoUpdateGroupByServ(AutoUpdateGroup autoUpdateGroupByServ) { this.autoUpdateGroupByServ = autoUpdateGroupByServ; }

    /** Never null: the second screen's group or, when none was set, the default group. */
    public AutoUpdateGroup getAutoUpdateGroupBySS() {
        return autoUpdateGroupBySS != null ? autoUpdateGroupBySS : AutoUpdateGroup.createDefault();
    }

    public void setAutoUpdateGroupBySS(AutoUpdateGroup autoUpdateGroupBySS) { this.autoUpdateGroupBySS = autoUpdateGroupBySS; }

    @JsonIgnore
    public AutoUpdateGroup getAutoUpdateGroupResult() {
        // Example: with no second-screen group and a server group that is off, the server group is
        // returned; with both null the result is enabled with 01:00-05:00.
        if (autoUpdateGroupBySS != null) {
            return autoUpdateGroupBySS;
        }
        if (autoUpdateGroupByServ != null) {
            return autoUpdateGroupByServ;
        }
        return AutoUpdateGroup.createDefault();
    }

    /**
     * JSON object text {"byServ":{..},"bySS":{..},"result":{..}} for the local API. Null settings
     * or a write error give "{}" (the error is logged).
     */
    public static String convertInfoToJsonStrObjAsSafe(IAppLogger appLogger, ObjectMapper objectMapper, AutoUpdateSettings settings) {
        String result = "{}";
        try {
            if (settings != null) {
                // LinkedHashMap keeps the written keys in the order byServ, bySS, result.
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("byServ", settings.getAutoUpdateGroupByServ());
                map.put("bySS", settings.getAutoUpdateGroupBySS());
                map.put("result", settings.getAutoUpdateGroupResult());
                result = objectMapper.writeValueAsString(map);
            }
        } catch (Throwable ex) {
            // Catching Throwable means any failure, including a null mapper, still yields "{}";
            // appLogger must not be null here, or logging the failure itself throws.
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }
}
