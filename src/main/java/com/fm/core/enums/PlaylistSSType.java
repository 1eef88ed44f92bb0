/*
 * Each type holds a fixed id returned by getId, so TYPE_BACK_PLAYLIST reports 4 wherever it stands
 * in the list.
 */
package com.fm.core.enums;

/**
 * Playlist type as the local HTTP API ("second screen") reports it in a playlist's "type":
 * keep the ids stable.
 */
public enum PlaylistSSType {
    TYPE_MAIN_PLAYLIST(0),
    TYPE_AD_PLAYLIST(1),
    TYPE_SEARCH_PLAYLIST(2),
    TYPE_USER_PLAYLIST(3),
    TYPE_BACK_PLAYLIST(4);

    private final int id;

    PlaylistSSType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
