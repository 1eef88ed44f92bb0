/*
 * Volume settings exchanged with the local API and the database under snake_case names set on the
 * accessors. New and default instances start every level at DEFAULT_VOLUME with a null id.
 * cloneAsSafe makes a field-by-field copy, so a caller can change levels without touching the
 * instance it came from.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Volume levels in percent (0..100): general, and per kind of content (orders, announces, main
 * sound). Stored in the database; the default instance has every level at 100.
 * <p>
 * JSON (local API, same names as the POST body of set-sound-options):
 * {"id":1,"volume_general":100,"volume_orders":100,"volume_announces":100,"volume_main_sound":100}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundOptions {

    private static final String TAG = SoundOptions.class.getSimpleName();

    /**
     * Also the starting value of all four levels.
     */
    public static final int DEFAULT_VOLUME = 100;

    /**
     * Boxed, so it can be null; the default instance has no id and its JSON carries null.
     */
    private Long id;
    private int volumeGeneral = DEFAULT_VOLUME;
    private int volumeOrders = DEFAULT_VOLUME;
    private int volumeAnnounces = DEFAULT_VOLUME;
    private int volumeMainSound = DEFAULT_VOLUME;

    public SoundOptions() {
    }

    /**
     * Same result as the no-argument constructor: every level 100, no id.
     */
    public static SoundOptions createDefaultInstance() {
        return new SoundOptions();
    }

    /** A copy, or null for null or on error (logged). */
    public static SoundOptions cloneAsSafe(IAppLogger appLogger, SoundOptions soundOptions) {
        SoundOptions result = null;
        try {
            // A null source returns null; the copy shares only the boxed id, which is immutable.
            if (soundOptions != null) {
                result = new SoundOptions();
                result.id = soundOptions.id;
                result.volumeGeneral = soundOptions.volumeGeneral;
                result.volumeOrders = soundOptions.volumeOrders;
                result.volumeAnnounces = soundOptions.volumeAnnounces;
                result.volumeMainSound = soundOptions.volumeMainSound;
            }
        } catch (Throwable ex) {
            // A null logger is tolerated here, so failures are then dropped silently.
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
        return result;
    }

    @JsonProperty("id")
    public Long getId() { return id; }
    @JsonProperty("id")
    public void setId(Long id) { this.id = id; }

    @JsonProperty("volume_general")
    public int getVolumeGeneral() { return volumeGeneral; }
    /**
     * Setters store the value as given; nothing in this class clamps it to 0..100.
     */
    @JsonProperty("volume_general")
    public void setVolumeGeneral(int volumeGeneral) { this.volumeGeneral = volumeGeneral; }

    @JsonProperty("volume_orders")
    public int getVolumeOrders() { return volumeOrders; }
    @JsonProperty("volume_orders")
    public void setVolumeOrders(int volumeOrders) { this.volumeOrders = volumeOrders; }

    @JsonProperty("volume_announces")
    public int getVolumeAnnounces() { return volumeAnnounces; }
    @JsonProperty("volume_announces")
    public void setVolumeAnnounces(int volumeAnnounces) { this.volumeAnnounces = volumeAnnounces; }

    @JsonProperty("volume_main_sound")
    public int getVolumeMainSound() { return volumeMainSound; }
    @JsonProperty("volume_main_sound")
    public void setVolumeMainSound(int volumeMainSound) { this.volumeMainSound = volumeMainSound; }
}
