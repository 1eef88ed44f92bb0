/*
 * Maps each table constant to its lower-case table name, read through getName rather than name().
 */
package com.fm.core.enums;

/**
 * Tables of the player's local database; the name is the table name. The database layer creates
 * one table per constant, so the names must stay stable once a database exists.
 * TABLE_PLAYING_LOG and TABLE_SCHEDULE_AD are named by the code directly; the others hold the
 * records the DbApi reads and writes.
 */
public enum SqlTable {
    /**
     * Each name is the snake_case constant minus its TABLE_ prefix: TABLE_PLAYLIST_TRACK maps to
     * playlist_track, and TABLE_COMMANDS_FROM_LK maps to commands_from_lk.
     */
    TABLE_TRACK("track"),
    TABLE_PLAYLIST("playlist"),
    TABLE_PLAYLIST_TRACK("playlist_track"),
    TABLE_SCHEDULE_AD("schedule_ad"),
    TABLE_PLAYING_LOG("playing_log"),
    TABLE_AUDIO_ORDER("audio_order"),
    TABLE_COMMANDS_FROM_LK("commands_from_lk"),
    TABLE_CONFIG_SETTING("config_setting"),
    TABLE_QUALITY_OPTIONS("quality_options"),
    TABLE_SOUND_OPTIONS("sound_options"),
    TABLE_WORK_FLAGS("work_flags"),
    TABLE_REQUESTS_TO_CHANGE_CONTENT_QUALITY("requests_to_change_content_quality");

    private final String name;

    SqlTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
