/*
 * Binds each source to a fixed snake_case string, returned by getName.
 */
package com.fm.core.enums;

/**
 * Who put a track into the player: the user, the external API, the main or background schedule,
 * the ad queues (ANNOUNCE) or an audio order. The name goes to the backend as the track source of
 * the monitor state (MainTrackInfo, BackTrackInfo) and, lower-cased, into the playback log: keep
 * it stable.
 */
public enum PlayerTrackSource {
    USER("user"),
    API_EXTERNAL_TRACK("api_external_track"),
    MAIN_SCHEDULE("main_schedule"),
    BACK_SCHEDULE("back_schedule"),
    ANNOUNCE("announce"),
    AUDIO_ORDER("audio_order");

    /**
     * This field is separate from Enum.name(): for MAIN_SCHEDULE, getName() gives main_schedule
     * while name() gives MAIN_SCHEDULE, so values for the backend and the log must come from
     * getName().
     */
    private final String name;

    PlayerTrackSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
