/*
 * Each source holds a fixed priority id, returned by getId.
 */
package com.fm.core.enums;

/**
 * Who set the playback limit (or the content quality). The id is stored in the config settings
 * ("playback_limit_source"); a lower id wins: a source may overwrite only a stored source whose
 * id is not lower than its own (AppWrapper, DataUpdater). Keep the ids and their order stable.
 */
public enum PlaybackLimitSource {
    /**
     * For example, SECOND_SCREEN (id 1) may overwrite any stored source, while DEFAULT (id 4) may
     * overwrite only a stored DEFAULT.
     */
    SECOND_SCREEN(1),
    CONFIG_LOCAL(2),
    PARAMETER_FROM_BACKEND(3),
    DEFAULT(4);

    private final int id;

    PlaybackLimitSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
