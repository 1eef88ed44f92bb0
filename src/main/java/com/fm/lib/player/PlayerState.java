/*
 * Snapshot of what a CustomPlayer is doing, its paused flag plus current song, playlist and track
 * source, kept in plain fields for JSON serialization under the ID name.
 */
package com.fm.lib.player;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY) // PlayerStateFormatter writes the fields
public class PlayerState {
    public static final String TAG = "PlayerState";
    public static final String ID = "player.state.json";
    protected boolean isPaused;
    protected String songName;
    protected String songId;
    protected String playlistName;
    protected String playlistId;
    protected String source;

    public PlayerState() {
    }

    public PlayerState(CustomPlayer player) {
        // A missing player counts as paused, so a snapshot taken with no player still reads as
        // stopped.
        isPaused = player == null || !player.isPlaying();

        PlayerTrack playerTrack = null;
        if (player != null && player.getCurrentTrack() != null)  {
            playerTrack = player.getCurrentTrack().getPlayerTrack();
        }

        AnyPlaylist playlist = playerTrack != null ? playerTrack.playlist : null;
        // Absent values are stored as the literal text "null", not a Java null, so serialized
        // output carries a string there.
        playlistId = playlist != null ? playlist.getId() : "null";
        playlistName = playlist != null ? playlist.getName() : "null";
        songId = playerTrack != null ? playerTrack.track.ident : "null";
        songName = playerTrack != null ? playerTrack.track.name : "null";
        source = playerTrack != null ? playerTrack.playerTrackSource.name() : "null";
    }
}
