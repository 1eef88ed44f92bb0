/*
 * Wraps one queued track with its context and derives playback decisions from it: content type,
 * fade, which volume level applies and how many seconds remain after the start offset. Announce,
 * order and external-API status come from which optional fields are set, not from a stored flag;
 * setting scheduledAd or audioOrder alone changes the track's kind and its volume level. The copy
 * constructor duplicates the track and the ad but shares everything else. Equality compares
 * identifiers, the source, the offset and the online flag. The hash uses a subset of those values,
 * so equal tracks share a hash.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.PlayerTrackSource;

import java.io.Serializable;

/**
 * A track as a player queue holds it: the track, the playlist it was taken from, who queued it and,
 * for announces, orders and external API tracks, what it belongs to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerTrack implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Which volume level of the sound options applies to the track (see {@link #getSoundVolTrackType()}). */
    public static final int SOUND_VOL_TRACK_TYPE_MAIN_SOUND = 0;
    public static final int SOUND_VOL_TRACK_TYPE_ANNOUNCES = 1;
    public static final int SOUND_VOL_TRACK_TYPE_ORDERS = 2;

    /**
     * Null is allowed; every derived value below checks for it and gives UNKNOWN, 0 seconds or
     * NULL in log text.
     */
    public PlaylistBaseTrack track;
    public AnyPlaylist playlist;
    /**
     * Defaults to USER, so the no-arg constructor used by Jackson yields a user track unless the
     * JSON sets a source.
     */
    public PlayerTrackSource playerTrackSource = PlayerTrackSource.USER;
    /** Position (ms) to start the track from. */
    public int offsetMs = 0;
    public long currSuccessSwitchedTracksCount = 0;
    /** When the player last tried to start this track (ms), 0 when never. */
    public long tryStartPlayingTimeMs = 0;
    /** Set for announce tracks. */
    public ScheduledAd scheduledAd;
    /** Set for tracks of audio orders. */
    public AudioOrder audioOrder;
    /** Set for tracks started through the external API. */
    @JsonIgnore
    public transient ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger;
    /** The track must be streamed instead of played from the cache. */
    public boolean needToPlayOnline = false;

    /**
     * Used by Jackson; fields keep their defaults (USER source, zero offset, not online) until
     * set.
     */
    public PlayerTrack() {
    }

    /**
     * Stores every value as given, including the logger, which is transient and so dropped by Java
     * serialisation, and is also ignored by Jackson.
     */
    public PlayerTrack(PlaylistBaseTrack track, AnyPlaylist playlist, PlayerTrackSource playerTrackSource, int offsetMs,
                       long currSuccessSwitchedTracksCount, long tryStartPlayingTimeMs, ScheduledAd scheduledAd,
                       AudioOrder audioOrder, ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger,
                       boolean needToPlayOnline) {
        this.track = track;
        this.playlist = playlist;
        this.playerTrackSource = playerTrackSource;
        this.offsetMs = offsetMs;
        this.currSuccessSwitchedTracksCount = currSuccessSwitchedTracksCount;
        this.tryStartPlayingTimeMs = tryStartPlayingTimeMs;
        this.scheduledAd = scheduledAd;
        this.audioOrder = audioOrder;
        this.apiExtSetPlayerTrackLogger = apiExtSetPlayerTrackLogger;
        this.needToPlayOnline = needToPlayOnline;
    }

    /**
     * Copy: the track and the scheduled ad are copied, so editing the copy leaves the original alone;
     * playlist, order and logger are shared.
     */
    public PlayerTrack(PlayerTrack other) {
        // The retry fields currSuccessSwitchedTracksCount and tryStartPlayingTimeMs are copied as
        // values, so the copy keeps the original's start-attempt timing.
        this(other.track == null ? null : other.track.clone(), other.playlist, other.playerTrackSource, other.offsetMs,
                other.currSuccessSwitchedTracksCount, other.tryStartPlayingTimeMs,
                other.scheduledAd == null ? null : other.scheduledAd.clone(), other.audioOrder,
                other.apiExtSetPlayerTrackLogger, other.needToPlayOnline);
    }

    public PlaylistBaseTrack getTrack() {
        return track;
    }

    public PlayerTrackSource getPlayerTrackSource() {
        return playerTrackSource;
    }

    /** Content type of the track; SILENCE for a track of the silence playlist; UNKNOWN without track. */
    @JsonIgnore
    public ContentType getContentType() {
        if (track == null) {
            return ContentType.UNKNOWN;
        }
        // Checked before the track's own type, so a silence track reports SILENCE whatever its
        // stored content type is.
        if (isSilence()) {
            return ContentType.SILENCE;
        }
        return track.getContentType();
    }

    /** A track of the silence playlist (same rule as AbstractPlaylistTypeStrEnum.isSilenceTrack). */
    @JsonIgnore
    public boolean isSilence() {
        return AbstractPlaylistTypeStrEnum.isSilenceTrack(this);
    }

    @JsonIgnore
    public boolean isAnnounceTrack() {
        // Announce status depends only on scheduledAd being set, and order status only on
        // audioOrder; both can be set at once.
        return scheduledAd != null;
    }

    @JsonIgnore
    public boolean isAudioOrderTrack() {
        return audioOrder != null;
    }

    @JsonIgnore
    public boolean isApiExternalTrackPlaying() {
        // True only for the API_EXTERNAL_TRACK source, whether or not apiExtSetPlayerTrackLogger
        // is set.
        return playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK;
    }

    public boolean isNeedToPlayOnline() {
        return needToPlayOnline;
    }

    /** Length of the track, seconds (0 without track). */
    @JsonIgnore
    public long getDurationSec() {
        // The full track length with no offset subtracted; getPureDurationSec accounts for the
        // offset.
        return track == null ? 0 : track.durationSeconds;
    }

    /** No fade in/out for silence, announces and video. */
    @JsonIgnore
    public boolean getFadeDisabled() {
        // Short-circuits on silence and announce, so getContentType is reached only for other
        // tracks.
        return isSilence() || isAnnounceTrack() || getContentType().isVideo();
    }

    /** Volume level to apply: orders, announces, otherwise the main sound. */
    @JsonIgnore
    public int getSoundVolTrackType() {
        // Orders are tested first, so a track that carries both an order and an announce uses the
        // orders level.
        if (isAudioOrderTrack()) {
            return SOUND_VOL_TRACK_TYPE_ORDERS;
        }
        if (isAnnounceTrack()) {
            return SOUND_VOL_TRACK_TYPE_ANNOUNCES;
        }
        return SOUND_VOL_TRACK_TYPE_MAIN_SOUND;
    }

    /** Seconds left to play from the start offset to the end of the track. */
    @JsonIgnore
    public long getPureDurationSec() {
        if (track == null) {
            return 0;
        }
        // Negative offsets count as 0; for example, 180 s with offsetMs 45500 gives 180000 - 45500
        // = 134500 ms, which integer division returns as 134 s.
        long ms = track.durationSeconds * 1000L - Math.max(0, offsetMs);
        // An offset past the end gives a negative value, which is clamped to 0.
        return Math.max(0, ms / 1000L);
    }

    /** One-line description for logs; "null" for null. */
    public static String getPlayerTrackInfoToLog(PlayerTrack playerTrack) {
        if (playerTrack == null) {
            return "null";
        }
        // Fields are joined in a fixed order separated by "; ". A null track prints NULL for its
        // ident, name and artist and 0 for its duration.
        StringBuilder sb = new StringBuilder();
        PlaylistBaseTrack t = playerTrack.track;
        sb.append("track_ident = ").append(t == null ? "NULL" : t.getTrackIdent());
        sb.append("; track_name = ").append(t == null ? "NULL" : t.name);
        sb.append("; artist = ").append(t == null ? "NULL" : t.artist);
        sb.append("; duration_sec = ").append(t == null ? 0 : t.durationSeconds);
        sb.append("; playlist_id = ").append(playerTrack.playlist == null ? "NULL" : playerTrack.playlist.getId());
        sb.append("; source = ").append(playerTrack.playerTrackSource);
        sb.append("; offsetMs = ").append(playerTrack.offsetMs);
        sb.append("; announce = ").append(playerTrack.isAnnounceTrack());
        sb.append("; order = ").append(playerTrack.isAudioOrderTrack());
        sb.append("; online = ").append(playerTrack.needToPlayOnline);
        return sb.toString();
    }

    /** Same track (ident), same playlist (id), same source, start offset, order and online flag. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayerTrack)) return false;
        PlayerTrack that = (PlayerTrack) o;
        // Orders are compared by equals on whatever getId returns, so two order objects with the
        // same id count as the same.
        return offsetMs == that.offsetMs
                && needToPlayOnline == that.needToPlayOnline
                && playerTrackSource == that.playerTrackSource
                && eq(trackIdent(), that.trackIdent())
                && eq(playlistId(), that.playlistId())
                && eq(orderId(), that.orderId());
    }

    @Override
    public int hashCode() {
        // Uses only the track ident, the playlist id and the offset, all of which equals also
        // compares, so equal tracks always get equal hashes.
        String ident = trackIdent();
        String pl = playlistId();
        int h = ident == null ? 0 : ident.hashCode();
        h = 31 * h + (pl == null ? 0 : pl.hashCode());
        // offsetMs is added as an int; any overflow simply wraps, which does no harm to a hash.
        h = 31 * h + offsetMs;
        return h;
    }

    private String trackIdent() {
        return track == null ? null : track.getTrackIdent();
    }

    private String playlistId() {
        return playlist == null ? null : playlist.getId();
    }

    private Object orderId() {
        return audioOrder == null ? null : audioOrder.getId();
    }

    private static boolean eq(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and null never equals a non-null value.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // Delegates to the log helper, so the two outputs differ only in the wrapper.
        return "PlayerTrack{" + getPlayerTrackInfoToLog(this) + "}";
    }
}
