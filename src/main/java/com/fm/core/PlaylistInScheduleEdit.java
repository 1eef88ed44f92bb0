/*
 * Bundles a playlist for the schedule editor with its cover image bytes, like count and local
 * flag; of these, the shown methods read back only the playlist id.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * A playlist as the schedule editor shows it: the playlist, its cover image, likes and whether it
 * is a local playlist.
 */
public class PlaylistInScheduleEdit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serialized along with this object, so its class must be serializable for that to succeed.
     */
    private AnyPlaylistForScheduleEdit playlist;
    /**
     * The constructor and the setter keep the caller's array itself, not a copy.
     */
    private byte[] playlistImageAsBytes;
    private int likeCount = 0;
    private boolean localPlaylist = false;

    public PlaylistInScheduleEdit() {
    }

    public PlaylistInScheduleEdit(AnyPlaylistForScheduleEdit playlist, byte[] playlistImageAsBytes) {
        this.playlist = playlist;
        this.playlistImageAsBytes = playlistImageAsBytes;
    }

    /** Id of the playlist, null without playlist. */
    public String getPlaylistId() {
        // Reads the public id field of the playlist.
        return playlist == null ? null : playlist.id;
    }

    public void setPlaylist(AnyPlaylistForScheduleEdit playlist) { this.playlist = playlist; }

    public void setPlaylistImageAsBytes(byte[] playlistImageAsBytes) { this.playlistImageAsBytes = playlistImageAsBytes; }

    public void setLikeCount(int likeCount) { this.likeCount = likeCount; }

    public void setLocalPlaylist(boolean localPlaylist) { this.localPlaylist = localPlaylist; }
}
