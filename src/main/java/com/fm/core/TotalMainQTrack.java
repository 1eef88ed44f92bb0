/*
 * Entry of the combined main queue, pairing a player track with its source queue and display
 * index. clone gives an independent copy for editing, and the label helper builds display text
 * from the track and its playlist. Equality covers all three fields, so the same track at another
 * index is a different entry.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.io.Serializable;

/**
 * One entry of the total main queue: a player track, the queue it came from and its position in
 * the list shown to the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TotalMainQTrack implements Serializable {

    private static final long serialVersionUID = 1L;

    private PrivacyQueueEnum queueId;
    private PlayerTrack playerTrack;
    /**
     * -1 until a position is assigned.
     */
    private int index = -1;

    public TotalMainQTrack() {
    }

    public PrivacyQueueEnum getQueueId() { return queueId; }
    public void setQueueId(PrivacyQueueEnum queueId) { this.queueId = queueId; }

    public PlayerTrack getPlayerTrack() { return playerTrack; }
    public void setPlayerTrack(PlayerTrack playerTrack) { this.playerTrack = playerTrack; }

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }

    /** Copy with its own PlayerTrack (and track) so that editing it leaves the source alone; null for null. */
    public static TotalMainQTrack clone(TotalMainQTrack source) {
        if (source == null) {
            return null;
        }
        TotalMainQTrack copy = new TotalMainQTrack();
        copy.queueId = source.queueId;
        copy.index = source.index;
        // queueId and index are plain values, so only the player track needs its own copy.
        copy.playerTrack = source.playerTrack == null ? null : new PlayerTrack(source.playerTrack);
        return copy;
    }

    /** "artist - name (playlist)" of the track for labels and logs; "" for null. */
    public static String createTextForArtistFtPlaylistLabel(ILocalization localization, TotalMainQTrack track) {
        // A missing entry, player track or track gives "".
        if (track == null || track.playerTrack == null || track.playerTrack.track == null) {
            return "";
        }
        PlaylistBaseTrack t = track.playerTrack.track;
        StringBuilder sb = new StringBuilder();
        // Artist is added only when non-empty: artist "A", name "N" and playlist "P" give "A - N
        // (P)"; without an artist the result is "N (P)".
        if (t.artist != null && !t.artist.isEmpty()) {
            sb.append(t.artist).append(" - ");
        }
        // A null name adds nothing, so with no artist and no playlist the result is "".
        sb.append(t.name == null ? "" : t.name);
        AnyPlaylist playlist = track.playerTrack.playlist;
        // The playlist name is added only when it is non-null and non-empty.
        if (playlist != null && playlist.getName() != null && !playlist.getName().isEmpty()) {
            sb.append(" (").append(playlist.getName()).append(")");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TotalMainQTrack)) return false;
        TotalMainQTrack that = (TotalMainQTrack) o;
        // Relies on PlayerTrack.equals for the track part.
        return index == that.index
                && queueId == that.queueId
                && (playerTrack == null ? that.playerTrack == null : playerTrack.equals(that.playerTrack));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping the hash consistent with it.
        int h = queueId == null ? 0 : queueId.hashCode();
        h = 31 * h + index;
        h = 31 * h + (playerTrack == null ? 0 : playerTrack.hashCode());
        return h;
    }

    @Override
    public String toString() {
        return "TotalMainQTrack{queue=" + queueId + ", index=" + index + ", " + PlayerTrack.getPlayerTrackInfoToLog(playerTrack) + "}";
    }
}
