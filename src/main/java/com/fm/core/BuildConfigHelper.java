/*
 * Loads the build properties resource once, at class initialisation, into one shared instance and
 * serves typed values from it. Every getter goes through getString, which trims the value and
 * turns a missing key into "", so getBoolean, getEnum and getVersionCode parse that text and fall
 * back to false, null or 0. The protected constructor and loadProperties let a subclass supply its
 * own Properties. A missing or unreadable resource throws during static initialisation, which
 * surfaces as ExceptionInInitializerError on first use and NoClassDefFoundError after that.
 */
package com.fm.core;

import com.fm.core.enums.AudioPlayerTypeInLinux;
import com.fm.core.enums.AudioPlayerTypeInWin;
import com.fm.core.enums.VideoPlayerTypeInLinux;
import com.fm.core.enums.VideoPlayerTypeInWin;
import com.fm.libcore4all.core.enums.DesignVersion;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The build's settings (brand, version, backend host, debug switches, player kinds), read once from
 * the resource {@value #RESOURCE}. Missing switches are off; a missing version code is 0; a missing
 * or unknown enum name gives null (no such setting).
 */
public class BuildConfigHelper {

    public static final String RESOURCE = "/com/fm/core/build-config.properties";

    private static final BuildConfigHelper INSTANCE = new BuildConfigHelper(loadProperties());

    private final Properties properties;

    protected BuildConfigHelper(Properties properties) {
        this.properties = properties;
    }

    public static BuildConfigHelper getInstance() {
        return INSTANCE;
    }

    protected static Properties loadProperties() {
        Properties properties = new Properties();
        // try-with-resources closes the stream whether loading succeeds or throws.
        try (InputStream in = BuildConfigHelper.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("build settings resource is missing: " + RESOURCE);
            }
            // Reads through a UTF-8 reader rather than load(InputStream), which would decode as
            // ISO-8859-1, so non-Latin values survive.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (RuntimeException ex) {
            // Rethrown unchanged so that the missing-resource exception above is not wrapped again
            // by the next catch.
            throw ex;
        } catch (Exception ex) {
            // Checked I/O errors become an unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException("build settings resource cannot be read: " + RESOURCE, ex);
        }
        return properties;
    }

    protected String getString(String key) {
        String value = properties.getProperty(key);
        return value == null ? "" : value.trim();
    }

    protected boolean getBoolean(String key) {
        // parseBoolean ignores case and is false for anything but "true", so "yes" or "1" means
        // off.
        return Boolean.parseBoolean(getString(key));
    }

    protected <E extends Enum<E>> E getEnum(Class<E> enumClass, String key) {
        String name = getString(key);
        // The match is exact and case-sensitive on the constant name, so a differently cased
        // spelling gives null.
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    public String getBrandName() { return getString("brand_name"); }

    public String getVersionName() { return getString("version_name"); }

    public int getVersionCode() {
        try {
            // Empty or non-numeric text such as "7a" gives 0 instead of throwing.
            return Integer.parseInt(getString("version_code"));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The last dotted part of the version name ("3.0.1.700" gives "700"). */
    public String getVersionNameLastNumberAndroid() {
        String versionName = getVersionName();
        int lastDot = versionName.lastIndexOf('.');
        // Without a dot the whole name is returned, and a trailing dot as in "3.0." gives "".
        return lastDot >= 0 ? versionName.substring(lastDot + 1) : versionName;
    }

    public String getWwwVersionName() { return getString("www_version_name"); }

    public DesignVersion getDesignVersion() { return getEnum(DesignVersion.class, "design_version"); }

    /** The backend host (host[:port]); the default of Config.getMainDomain(). */
    public String getHost() { return getString("host"); }

    public String getCabinetHost() { return getString("cabinet_host"); }

    public String getReleaseGroup() { return getString("release_group"); }

    public String getSupportEmail() { return getString("support_email"); }

    public String getSupportPhone() { return getString("support_phone"); }

    public boolean isDebug() { return getBoolean("debug"); }

    public boolean isEnableCrushForDebug() { return getBoolean("enable_crush_for_debug"); }

    public boolean isEnableVideoContent() { return getBoolean("enable_video_content"); }

    public boolean isEnableWebSocketsByDefault() { return getBoolean("enable_web_sockets_by_default"); }

    public boolean isNeedGui() { return getBoolean("need_gui"); }

    public boolean isService() { return getBoolean("service"); }

    public AudioPlayerTypeInWin getAudioPlayerTypeInWin() { return getEnum(AudioPlayerTypeInWin.class, "audio_player_type_in_win"); }

    public VideoPlayerTypeInWin getVideoPlayerTypeInWin() { return getEnum(VideoPlayerTypeInWin.class, "video_player_type_in_win"); }

    public AudioPlayerTypeInLinux getAudioPlayerTypeInLinux() { return getEnum(AudioPlayerTypeInLinux.class, "audio_player_type_in_linux"); }

    public VideoPlayerTypeInLinux getVideoPlayerTypeInLinux() { return getEnum(VideoPlayerTypeInLinux.class, "video_player_type_in_linux"); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BuildConfigHelper{");
        // The TreeSet sorts the keys so the dump order is stable; values appear trimmed, as the
        // getters see them.
        for (String key : new java.util.TreeSet<>(properties.stringPropertyNames())) {
            sb.append("\n  ").append(key).append(" = ").append(getString(key));
        }
        return sb.append("\n}").toString();
    }
}
