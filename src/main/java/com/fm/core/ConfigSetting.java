/*
 * Wraps a name-to-text map of settings and turns its values into typed results on demand, parsing
 * again on every call rather than caching. The map is copied on construction and in setParams, so
 * the caller's map is not shared, but getParams returns the internal map itself. Numbers, flags
 * and objects are read through parseLong, parseBoolean and parseJson. Each of these maps missing,
 * blank or bad text to a default instead of throwing. One shared ObjectMapper, which ignores
 * unknown properties, writes and reads the object-valued settings.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.enums.PlaybackLimitSource;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's stored settings: name/value rows of the config-settings table (server settings
 * under the server's names, plus the player's own). Values are text; object values
 * (AutoUpdateGroup, UpdateAppFileInfo) are stored as their JSON text. The typed getters read a
 * row and fall back to the default when it is missing or unreadable.
 * <p>
 * The database layer builds it with {@link #ConfigSetting(Map)} from all rows and stores a value
 * with {@link #convertValueToStoredStr(Object)}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigSetting {

    public static final String PLAYBACK_LIMIT_MS = "playback_limit_ms";
    public static final String PLAYBACK_LIMIT_SOURCE = "playback_limit_source";
    public static final String FADE_ENABLED = "fade_enabled";
    public static final String USE_ONLINE_PLAYING_FOR_ORDERS = "use_online_playing_for_orders";
    public static final String EXTERNAL_SECRET_KEY = "external_secret_key";
    public static final String AUTO_UPDATE_GROUP_BY_SERV = "AUTO_UPDATE_GROUP_BY_SERV";
    public static final String AUTO_UPDATE_GROUP_BY_SS = "AUTO_UPDATE_GROUP_BY_SS";
    public static final String UPDATE_APP_FILE_INFO = "UpdateAppFileInfo";

    /** 540,000,000 ms = 150 h, the default playback limit. */
    public static final long DEFAULT_PLAYBACK_LIMIT_MS = 540_000_000L;
    public static final int DEFAULT_FADE_ENABLED = 1;

    private static final String TAG = ConfigSetting.class.getSimpleName();

    /**
     * One shared mapper is reused for all reads and writes; because it ignores unknown properties,
     * stored JSON with extra fields still reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Map<String, String> params = new HashMap<>();

    public ConfigSetting() {
    }

    public ConfigSetting(Map<String, String> params) {
        setParams(params);
    }

    /** Text stored for a value: null stays null, text as is, any other object as JSON. */
    public static String convertValueToStoredStr(Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        // Jackson write errors reach the caller, which is why the method declares throws
        // Exception.
        return MAPPER.writeValueAsString(value);
    }

    /**
     * True when a downloaded update file is known whose version is newer than the installed one.
     * A null setting or any error gives false (the error is logged).
     */
    public static boolean isNewAppVersionAvailableToInstall(IAppLogger appLogger, ConfigSetting configSetting) {
        boolean result = false;
        try {
            if (configSetting != null) {
                UpdateAppFileInfo info = configSetting.getUpdateAppFileInfo();
                // Versions are compared only for a downloaded file; otherwise the result stays
                // false and no versions are read.
                if (info.isUpdateAppFileDownloaded()) {
                    // The installed version comes from the build settings' version_name, not from
                    // the stored rows.
                    Version installed = new Version(BuildConfigHelper.getInstance().getVersionName());
                    Version downloaded = new Version(info.getDisplayVersion());
                    result = Version.versionChangedByBothVersions(appLogger, downloaded, installed);
                }
            }
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
        return result;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params == null ? new HashMap<String, String>() : new HashMap<>(params);
    }

    @JsonIgnore
    public String getParameter(String name) {
        // Returns null for a missing name; the typed getters below rely on that to pick their
        // defaults.
        return params.get(name);
    }

    @JsonIgnore
    public long getPlaybackLimitMs() {
        // For example "3600000" gives 3,600,000, while "abc" or a missing row gives 540,000,000.
        return parseLong(getParameter(PLAYBACK_LIMIT_MS), DEFAULT_PLAYBACK_LIMIT_MS);
    }

    /** Id of the PlaybackLimitSource that set the limit; DEFAULT when none is stored. */
    @JsonIgnore
    public Integer getPlaybackLimitSource() {
        // The parsed long is narrowed to int before boxing; for example "2" gives 2.
        return (int) parseLong(getParameter(PLAYBACK_LIMIT_SOURCE), PlaybackLimitSource.DEFAULT.getId());
    }

    /** 1 (fades on) or 0; 1 when none is stored. */
    @JsonIgnore
    public Integer getFadeEnabled() {
        return (int) parseLong(getParameter(FADE_ENABLED), DEFAULT_FADE_ENABLED);
    }

    /** Server setting "use_online_playing_for_orders": "1" or "true" turns it on. */
    @JsonIgnore
    public boolean isUseOnlinePlayingForOrders() {
        return parseBoolean(getParameter(USE_ONLINE_PLAYING_FOR_ORDERS));
    }

    /** Server setting "external_secret_key" for the external API; "" when not set. */
    @JsonIgnore
    public String getExternalSecretKey() {
        String value = getParameter(EXTERNAL_SECRET_KEY);
        return value == null ? "" : value;
    }

    @JsonIgnore
    public AutoUpdateSettings getAutoUpdateSettings() {
        // Each group is null when its row is missing or unreadable; AutoUpdateSettings then
        // applies its defaults and precedence.
        AutoUpdateGroup byServ = parseJson(getParameter(AUTO_UPDATE_GROUP_BY_SERV), AutoUpdateGroup.class);
        AutoUpdateGroup bySS = parseJson(getParameter(AUTO_UPDATE_GROUP_BY_SS), AutoUpdateGroup.class);
        return new AutoUpdateSettings(byServ, bySS);
    }

    /** Never null: the stored info or the default (no update known). */
    @JsonIgnore
    public UpdateAppFileInfo getUpdateAppFileInfo() {
        UpdateAppFileInfo info = parseJson(getParameter(UPDATE_APP_FILE_INFO), UpdateAppFileInfo.class);
        return info != null ? info : UpdateAppFileInfo.createDefault();
    }

    protected static long parseLong(String value, long defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // " 42 " is trimmed and gives 42; "4.2" or a value beyond long range throws
            // NumberFormatException and gives the default.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    protected static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        // Only "1", or "true" in any case, counts as on after trimming; "yes", "0" and "2" are
        // off.
        return trimmed.equals("1") || trimmed.equalsIgnoreCase("true");
    }

    protected static <T> T parseJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // Any read error, whether bad JSON or a type mismatch, gives null, the same result as
            // a missing row.
            return MAPPER.readValue(json, clazz);
        } catch (Exception ex) {
            return null;
        }
    }
}
