/*
 * Maps each playlist type to its stored string id and offers null-tolerant checks for silence. The
 * isSilenceTrack overloads build on each other: a TotalMainQTrack is checked through its
 * PlayerTrack, a PlayerTrack through its playlist's type or its track, and a track through its
 * contentType or its ident. Each returns false for null.
 */
package com.fm.core.enums;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;

/**
 * Playlist types. The id is the playlist's "type" as stored in the database; for the playlists
 * that exist once (search, silence, order, ad) it is also the playlist's id. "ad" is the type the
 * backend gives ad playlists. Keep the ids stable.
 * <p>
 * Silence tracks are the tracks of the silence playlist: their content type is
 * {@link ContentType#SILENCE} or their ident starts with the silence playlist's id.
 */
public enum AbstractPlaylistTypeStrEnum {
    MAIN_SCHEDULE("main_schedule"),
    BACK_SCHEDULE("back_schedule"),
    USER_TYPE("user"),
    SEARCH_PLAYLIST_ID("search"),
    AD_PLAYLIST_TYPE_AND_ID("ad"),
    SILENCE_PLAYLIST_ID("silence"),
    ORDER_PLAYLIST_ID("order");

    private final String id;

    AbstractPlaylistTypeStrEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static boolean isSilencePlayList(AnyPlaylist playlist) {
        return playlist != null && SILENCE_PLAYLIST_ID.id.equals(playlist.getType());
    }

    public static boolean isSilenceTrack(String trackIdent) {
        // A prefix test: "silence_5" counts, and so does any other ident that begins with
        // "silence".
        return trackIdent != null && trackIdent.startsWith(SILENCE_PLAYLIST_ID.id);
    }

    public static boolean isSilenceTrack(PlaylistBaseTrack track) {
        // contentType is compared as a number with the SILENCE id (2), so the field holds
        // ContentType ids.
        return track != null
                && (track.contentType == ContentType.SILENCE.getId() || isSilenceTrack(track.getTrackIdent()));
    }

    public static boolean isSilenceTrack(PlayerTrack playerTrack) {
        // Either test is enough: a track in the silence playlist counts even when its own type and
        // ident do not mark it.
        return playerTrack != null
                && (isSilencePlayList(playerTrack.playlist) || isSilenceTrack(playerTrack.track));
    }

    public static boolean isSilenceTrack(TotalMainQTrack totalMainQTrack) {
        return totalMainQTrack != null && isSilenceTrack(totalMainQTrack.getPlayerTrack());
    }
}
