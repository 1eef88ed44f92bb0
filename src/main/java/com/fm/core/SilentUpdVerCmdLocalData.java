/*
 * Holds notes from a stored UPDATE_VERSION command, written to JSON before installing and read
 * back after a restart. The two static converters wrap Jackson and catch every Throwable. They
 * report failure as "" or null instead of throwing, so callers test the result, typically with
 * isEmpty, rather than catching.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import org.json.JSONObject;

/**
 * What the player notes in a stored UPDATE_VERSION command before installing: the version
 * installed before the update and the version being installed. After a restart this shows
 * whether the update already took place.
 * <p>
 * JSON (local data of the stored command): {"installedVersionBeforeUpdate":"3.0.1.600","newVersion":"3.0.1.700"}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SilentUpdVerCmdLocalData {

    private static final String TAG = SilentUpdVerCmdLocalData.class.getSimpleName();

    private String installedVersionBeforeUpdate = "";
    private String newVersion = "";

    public SilentUpdVerCmdLocalData() {
    }

    /** True for null or when no new version is noted. */
    public static boolean isEmpty(SilentUpdVerCmdLocalData localData) {
        // Only newVersion is checked: a blank or whitespace-only newVersion makes the data empty
        // even when installedVersionBeforeUpdate is set.
        return localData == null || localData.newVersion == null || localData.newVersion.trim().isEmpty();
    }

    /** JSON text, or "" on error (logged). */
    public static String convertToJsonAsSafe(IAppLogger appLogger, ObjectMapper objectMapper, SilentUpdVerCmdLocalData localData) {
        String result = "";
        try {
            // A null localData yields "" without touching the mapper, the same result as a
            // failure.
            if (localData != null) {
                result = objectMapper.writeValueAsString(localData);
            }
        } catch (Throwable ex) {
            // Callers must pass a non-null appLogger, since it is called here whenever
            // serialization throws.
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    /** Reads the stored JSON object; null for a null/empty object or on error (logged). */
    public static SilentUpdVerCmdLocalData convertFromJSONObjectAsSafe(IAppLogger appLogger, ObjectMapper objectMapper, JSONObject jsonObject) {
        SilentUpdVerCmdLocalData result = null;
        try {
            // An empty object {} gives null rather than an instance with empty fields, so isEmpty
            // treats it the same as missing data.
            if (jsonObject != null && jsonObject.length() > 0) {
                // Re-serializes the org.json object to text and parses that with Jackson; keys
                // this class lacks are ignored.
                result = objectMapper.readValue(jsonObject.toString(), SilentUpdVerCmdLocalData.class);
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    public String getInstalledVersionBeforeUpdate() { return installedVersionBeforeUpdate; }
    public void setInstalledVersionBeforeUpdate(String installedVersionBeforeUpdate) { this.installedVersionBeforeUpdate = installedVersionBeforeUpdate; }

    public String getNewVersion() { return newVersion; }
    public void setNewVersion(String newVersion) { this.newVersion = newVersion; }
}
