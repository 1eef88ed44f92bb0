/*
 * Models a playlist of any kind as a mutable bean that Jackson reads and writes, with null-guarded
 * setters and JSON-ignored derived getters. Totals (count, duration, size) are kept in public
 * fields and are recomputed from the track list by updateTotalInfo, which addTrack and every
 * factory call after changing tracks. The static factories build the special playlists (announces,
 * search, silence, complex schedule blocks). The list helpers find and merge playlists by id, and
 * a comparator orders playlists by id.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A playlist of any kind (user, search result, announces, main/back schedule, silence, complex).
 * {@link #type} holds the id of an {@link AbstractPlaylistTypeStrEnum}.
 * JSON (backend, PlaylistListResponse.items / PlaylistInfoResponseAntique.item, and DB): id, name, type,
 * shuffled, durationAudio, totalCount, totalSize, coverUrl, coverExtension, lastReShufflingTimeMs,
 * playlistType (SIMPLE/COMPLEX), ordinaryPlaylistIds, tracks {trackList, playlistTracks}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnyPlaylist implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Silence track length used when no duration is given. */
    public static final int DEFAULT_SILENCE_DURATION_SEC = 30 * 60;

    /** Orders playlists by id ascending: numeric ids by value, numeric before others, others as text. */
    public static final Comparator<AnyPlaylist> COMPLEX_PLAYLIST_COMPARATOR_BY_ID_ASC = new ComparatorByIdAsc();

    /**
     * The id, name and type start as empty strings, not null, but the public fields and setters
     * still accept null, so the helpers below check for it.
     */
    public String id = "";
    public String name = "";
    public String type = "";
    public boolean shuffled = false;
    /** Total duration of the tracks, seconds. */
    public long durationAudio = 0;
    public int totalCount = 0;
    /** Total size of the tracks, bytes. */
    public long totalSize = 0;

    private String coverUrl = null;
    private String coverExtension = null;
    private long lastReShufflingTimeMs = 0;
    /**
     * New and deserialized playlists are SIMPLE unless JSON or createComplexPlaylist sets COMPLEX.
     */
    private PlaylistTypeEnum playlistType = PlaylistTypeEnum.SIMPLE;
    /** For a COMPLEX playlist: ids of the ordinary playlists it is built of, ascending. */
    private List<String> ordinaryPlaylistIds = new ArrayList<>();

    /**
     * The setters turn null into a fresh empty holder, so code that goes through them can call
     * getTrackList without a null check.
     */
    private TrackListFtPlaylistTracks tracks = new TrackListFtPlaylistTracks();
    private TrackListFtPlaylistTracks shuffledTracks = new TrackListFtPlaylistTracks();

    public AnyPlaylist() {
    }

    public AnyPlaylist(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    // ------------------------------------------------------------------ accessors

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /** The type as enum, or null when {@link #type} names no known type. */
    @JsonIgnore
    public AbstractPlaylistTypeStrEnum getTypeAsEnum() {
        // Scans the enum values in order and returns the first whose id equals type; a null or
        // unknown type gives null.
        if (type != null) {
            for (AbstractPlaylistTypeStrEnum item : AbstractPlaylistTypeStrEnum.values()) {
                if (type.equals(item.getId())) {
                    return item;
                }
            }
        }
        return null;
    }

    public PlaylistTypeEnum getPlaylistType() { return playlistType; }
    public void setPlaylistType(PlaylistTypeEnum playlistType) { this.playlistType = playlistType; }

    public List<String> getOrdinaryPlaylistIds() { return ordinaryPlaylistIds; }
    public void setOrdinaryPlaylistIds(List<String> ordinaryPlaylistIds) {
        // Null becomes a new empty list, so readers of ordinaryPlaylistIds need not check for
        // null.
        this.ordinaryPlaylistIds = ordinaryPlaylistIds == null ? new ArrayList<String>() : ordinaryPlaylistIds;
    }

    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

    public String getCoverExtension() { return coverExtension; }
    public void setCoverExtension(String coverExtension) { this.coverExtension = coverExtension; }

    public long getLastReShufflingTimeMs() { return lastReShufflingTimeMs; }
    public void setLastReShufflingTimeMs(long lastReShufflingTimeMs) { this.lastReShufflingTimeMs = lastReShufflingTimeMs; }

    public TrackListFtPlaylistTracks getTracks() { return tracks; }
    public void setTracks(TrackListFtPlaylistTracks tracks) {
        this.tracks = tracks == null ? new TrackListFtPlaylistTracks() : tracks;
    }

    public TrackListFtPlaylistTracks getShuffledTracks() { return shuffledTracks; }
    public void setShuffledTracks(TrackListFtPlaylistTracks shuffledTracks) {
        this.shuffledTracks = shuffledTracks == null ? new TrackListFtPlaylistTracks() : shuffledTracks;
    }

    public int getTotalCount() { return totalCount; }

    /** Total duration, seconds. */
    @JsonIgnore
    public long getTotalDuration() { return durationAudio; }

    /** Total size, bytes. */
    @JsonIgnore
    public long getDataSize() { return totalSize; }

    /** Recounts count, duration and size from the loaded tracks. */
    public void updateTotalInfo() {
        // Counts only from tracks, never from shuffledTracks, and skips null entries. For example,
        // two tracks of 200 s and 100 s give totalCount 2 and durationAudio 300.
        int count = 0;
        long duration = 0;
        long size = 0;
        for (PlaylistBaseTrack track : tracks.getTrackList()) {
            if (track != null) {
                count++;
                duration += track.durationSeconds;
                size += track.getDataSize();
            }
        }
        totalCount = count;
        durationAudio = duration;
        totalSize = size;
    }

    /** Inserts a track at index (clamped into the list), unless the playlist holds its ident already. */
    public void addTrack(int index, PlaylistBaseTrack track) {
        if (track == null) {
            return;
        }
        TrackList list = tracks.getTrackList();
        // A track whose ident is already present is dropped silently, and the totals stay
        // unchanged.
        if (list.findTrack(track.getTrackIdent()) != -1) {
            return;
        }
        // Clamps the position into 0..size. For example, with 4 tracks an index of -3 inserts at
        // 0, and an index of 10 appends at 4.
        int pos = Math.max(0, Math.min(index, list.size()));
        list.add(pos, track);
        // Writes the list back into the holder after inserting, then refreshes the totals so they
        // match the new track.
        tracks.setTrackList(list);
        updateTotalInfo();
    }

    // ------------------------------------------------------------------ factories

    /** The playlist holding every announce track; its id and type are AD_PLAYLIST_TYPE_AND_ID. */
    public static AnyPlaylist createAnnouncePlaylist(ILocalization localization) {
        // The id doubles as the type. The name is the fixed text "Announces", and no tracks are
        // added.
        String id = AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId();
        return new AnyPlaylist(id, "Announces", id);
    }

    /** The (empty) playlist that collects tracks found by search. */
    public static AnyPlaylist createSearchResultPlaylist() {
        String id = AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID.getId();
        return new AnyPlaylist(id, "Search", id);
    }

    /**
     * A playlist with one silence track of the given length (non-positive: 30 minutes). Playlist id,
     * type and track ident are SILENCE_PLAYLIST_ID.
     */
    public static AnyPlaylist createSilencePlaylist(ILocalization localization, int durationSec) {
        String id = AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID.getId();
        // Without localization the title is empty, and that title names both the playlist and its
        // single track.
        String title = localization == null ? "" : localization.getStringByKey(StringKeyFm.silence);
        AnyPlaylist playlist = new AnyPlaylist(id, title, id);
        PlaylistBaseTrack track = new PlaylistBaseTrack();
        track.ident = id;
        track.name = title;
        track.artist = "";
        // A duration of 0 or less falls back to 1800 seconds, which is 30 * 60.
        track.durationSeconds = durationSec > 0 ? durationSec : DEFAULT_SILENCE_DURATION_SEC;
        track.contentType = ContentType.SILENCE.getId();
        // The silence track is marked loaded up front.
        track.loaded = true;
        TrackList list = new TrackList();
        list.add(track);
        playlist.setTracks(new TrackListFtPlaylistTracks(list));
        playlist.updateTotalInfo();
        return playlist;
    }

    /**
     * A COMPLEX playlist for a schedule block made of several playlists: id is the block id (or the
     * member ids joined by "_"), its tracks are the members' tracks in member order without doubles.
     */
    public static AnyPlaylist createComplexPlaylist(List<AnyPlaylist> sortedOrdinaryPlaylists, ScheduleBlock scheduleBlock) {
        AnyPlaylist result = new AnyPlaylist();
        // A complex playlist always takes the MAIN_SCHEDULE type, whatever types its members have.
        result.playlistType = PlaylistTypeEnum.COMPLEX;
        result.type = AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId();
        List<String> ids = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        TrackList allTracks = new TrackList();
        if (sortedOrdinaryPlaylists != null) {
            // Null members are skipped. Ids, names and tracks follow the input order, so the
            // caller must pass the list already sorted to keep ordinaryPlaylistIds ascending.
            for (AnyPlaylist playlist : sortedOrdinaryPlaylists) {
                if (playlist == null) {
                    continue;
                }
                ids.add(playlist.getId());
                if (names.length() > 0) {
                    names.append(" + ");
                }
                names.append(playlist.getName());
                TrackList.addTracksWODoubles(playlist.getTracks().getTrackList(), allTracks);
            }
        }
        String blockId = scheduleBlock == null ? null : scheduleBlock.id;
        // An empty or missing block id falls back to the joined member ids. For example, members
        // "3" and "7" give id "3_7", and no members give an empty id.
        result.id = (blockId == null || blockId.isEmpty()) ? join(ids, "_") : blockId;
        result.name = names.toString();
        result.ordinaryPlaylistIds = ids;
        if (scheduleBlock != null) {
            // Only a shuffle value of exactly 1 turns shuffling on. Without a block, shuffled
            // stays false.
            result.shuffled = scheduleBlock.shuffle == 1;
        }
        result.setTracks(new TrackListFtPlaylistTracks(allTracks));
        result.updateTotalInfo();
        return result;
    }

    // ------------------------------------------------------------------ list helpers

    /** First playlist with this id, or null. */
    public static AnyPlaylist getPlaylistById(List<AnyPlaylist> playlists, String id) {
        // A null list or null id gives null. Null entries are skipped, and when ids repeat the
        // first match wins.
        if (playlists != null && id != null) {
            for (AnyPlaylist playlist : playlists) {
                if (playlist != null && id.equals(playlist.getId())) {
                    return playlist;
                }
            }
        }
        return null;
    }

    public static boolean isContainsPlaylistById(List<AnyPlaylist> playlists, AnyPlaylist playlist) {
        return playlist != null && getPlaylistById(playlists, playlist.getId()) != null;
    }

    /** Appends to target each playlist of source whose id target does not hold yet; returns target. */
    public static List<AnyPlaylist> addPlaylistsWODoubles(List<AnyPlaylist> source, List<AnyPlaylist> target) {
        // A null target is replaced by a new list, which is then returned. Otherwise the caller's
        // list is changed in place.
        List<AnyPlaylist> result = target == null ? new ArrayList<AnyPlaylist>() : target;
        if (source != null) {
            for (AnyPlaylist playlist : source) {
                // The check runs against the growing result, so a repeated id within source itself
                // is also added only once.
                if (playlist != null && !isContainsPlaylistById(result, playlist)) {
                    result.add(playlist);
                }
            }
        }
        return result;
    }

    /** Member ids of a complex playlist (a copy); empty for any other playlist. */
    public static List<String> getOrdinaryPlaylistIdsByComplexPlaylist(AnyPlaylist complexPlaylist) {
        // Returns a new list every time, so changing the result never alters the playlist. A
        // SIMPLE playlist gives an empty list even when it holds ids.
        List<String> result = new ArrayList<>();
        if (complexPlaylist != null && complexPlaylist.playlistType == PlaylistTypeEnum.COMPLEX
                && complexPlaylist.ordinaryPlaylistIds != null) {
            result.addAll(complexPlaylist.ordinaryPlaylistIds);
        }
        return result;
    }

    /**
     * An empty list gives an empty string, and null parts are appended as the text "null".
     */
    private static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "AnyPlaylist{id=" + id + ", name=" + name + ", type=" + type + ", playlistType=" + playlistType + "}";
    }

    private static class ComparatorByIdAsc implements Comparator<AnyPlaylist>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(AnyPlaylist a, AnyPlaylist b) {
            // Ids that parse as numbers sort by value before all others. For example, "10", "abc"
            // and "9" sort as "9", "10", "abc". Non-numeric ids compare as text, with null treated
            // as empty.
            Long na = asLong(a.getId());
            Long nb = asLong(b.getId());
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
            if (na != null) {
                return -1;
            }
            if (nb != null) {
                return 1;
            }
            String sa = a.getId() == null ? "" : a.getId();
            String sb = b.getId() == null ? "" : b.getId();
            return sa.compareTo(sb);
        }

        private static Long asLong(String s) {
            if (s == null) {
                return null;
            }
            try {
                // Surrounding spaces are trimmed, so " 5" counts as 5. A value beyond the long
                // range throws NumberFormatException and is therefore compared as text.
                return Long.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
