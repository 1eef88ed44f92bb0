/*
 * Answers every query of the player database as SQL over the tables named in DatabaseUpdater and
 * turns the helper's row maps into domain objects. Most objects are read from the json column,
 * with the row id copied in afterwards. Counts and sizes come from aggregates over the plain
 * columns. Long ident lists are split by DbApi.chunks so each statement stays within the
 * bound-variable limit. getTotalLoaded keeps its last result until resetTotalLoaded drops it, and
 * a write counter keeps a count that overlapped a write out of that cache.
 */
package com.fm.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.CommandsFromLk;
import com.fm.core.ConfigSetting;
import com.fm.core.ExportTrackInfo;
import com.fm.core.OrderTrackCache;
import com.fm.core.PlayingLog;
import com.fm.core.PlayingLogTime;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.QualityOptions;
import com.fm.core.RequestsToChangeContentQuality;
import com.fm.core.ScheduledAd;
import com.fm.core.SoundOptions;
import com.fm.core.StatInfo;
import com.fm.core.TotalLoadedInfo;
import com.fm.core.TrackCache;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.WorkFlags;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.ContentKind;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.core.enums.SqlTable;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.SQLITE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import static com.fm.jdbc.DatabaseUpdater.AUDIO_ORDER;
import static com.fm.jdbc.DatabaseUpdater.COMMANDS_FROM_LK;
import static com.fm.jdbc.DatabaseUpdater.CONFIG_SETTING;
import static com.fm.jdbc.DatabaseUpdater.PLAYING_LOG;
import static com.fm.jdbc.DatabaseUpdater.PLAYLIST;
import static com.fm.jdbc.DatabaseUpdater.PLAYLIST_TRACK;
import static com.fm.jdbc.DatabaseUpdater.QUALITY_OPTIONS;
import static com.fm.jdbc.DatabaseUpdater.REQUESTS_TO_CHANGE_CONTENT_QUALITY;
import static com.fm.jdbc.DatabaseUpdater.SCHEDULE_AD;
import static com.fm.jdbc.DatabaseUpdater.SOUND_OPTIONS;
import static com.fm.jdbc.DatabaseUpdater.TRACK;
import static com.fm.jdbc.DatabaseUpdater.WORK_FLAGS;

/**
 * Reads of the player database. Methods whose name ends in AsSafe log a failure and return a
 * default; the others let the failure (an unchecked {@link SQLITE.SQLITEException}) reach the caller.
 */
public class DbApiRead {

    private static final String TAG = DbApiRead.class.getName();

    /** Key of {@link #getTotalLoaded(boolean)} for the cached tracks that nothing uses. */
    public static final String NOT_USED_TRACKS = "NOT_USED_TRACKS";

    /** Playlist types that schedule updates and announce updates write. */
    static final List<String> SCHEDULE_AND_ADVERT_TYPES = Arrays.asList(
            AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId(),
            AbstractPlaylistTypeStrEnum.BACK_SCHEDULE.getId(),
            AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId());

    /** Orders that still wait to be played. */
    static final List<AudioOrderCommandStateEnum> NOT_FINISHED_ORDER_STATES = Arrays.asList(
            AudioOrderCommandStateEnum.IN_WORK,
            AudioOrderCommandStateEnum.IN_WORK_DELIVERED);

    /**
     * Quality options live in one row with this fixed id, which getQualityOptionsRowId shares with
     * the package.
     */
    private static final int QUALITY_OPTIONS_ROW_ID = 1;

    private final DbApi dbApi;
    /** Result of the last getTotalLoaded; dropped by every write to tracks or playlists. */
    private volatile Map<String, TotalLoadedInfo> totalLoadedCache;
    /** Counts those writes, so that a count made while one happened is not kept. */
    private final AtomicLong writeGeneration = new AtomicLong();

    DbApiRead(DbApi dbApi) {
        this.dbApi = dbApi;
    }

    private SQLITE.SQLITEDatabaseHelper db() {
        return dbApi.getDbHelper();
    }

    /**
     * The counter is bumped and the cache cleared under the same lock getTotalLoaded takes to
     * store its result. A count begun before this call can therefore never be stored after it.
     */
    void resetTotalLoaded() {
        synchronized (writeGeneration) {
            writeGeneration.incrementAndGet();
            totalLoadedCache = null;
        }
    }

    // ================================================================== tracks

    /** The stored track, or null when there is none. */
    public PlaylistBaseTrack getTrackByIdent(String ident) {
        // A null ident returns null without running a query.
        if (ident == null) {
            return null;
        }
        List<Map<String, Object>> rows = db().query("SELECT json FROM " + TRACK + " WHERE ident = ?", ident);
        // ident is the primary key, so there is at most one row.
        return rows.isEmpty() ? null : readTrack(rows.get(0));
    }

    /** The stored track with its cache state (loaded, error, quality on disk), or null. */
    public PlaylistBaseTrack getStreamCacheInfo(String streamIdent) {
        // The cache state comes only from the stored JSON; the loaded column is not applied here,
        // unlike in isStreamCached.
        return getTrackByIdent(streamIdent);
    }

    /** True when the database holds the track as loaded into the cache. */
    public boolean isStreamCached(PlaylistBaseTrack track) {
        if (track == null || track.getTrackIdent() == null) {
            return false;
        }
        // Reads only the loaded column, not the JSON; a missing row counts as not cached.
        List<Map<String, Object>> rows = db().query("SELECT loaded FROM " + TRACK + " WHERE ident = ?", track.getTrackIdent());
        return !rows.isEmpty() && DbApi.getBoolean(rows.get(0), "loaded");
    }

    /** All tracks (ALL) or the ones not in the cache (NOT_CACHED), by ident. */
    public List<PlaylistBaseTrack> getAllTracks(TrackLoadedStateEnum trackLoadedStateEnum) {
        String sql = "SELECT json FROM " + TRACK;
        // Every value other than NOT_CACHED, null included, returns all tracks.
        if (trackLoadedStateEnum == TrackLoadedStateEnum.NOT_CACHED) {
            sql += " WHERE loaded = 0";
        }
        return readTracks(db().query(sql + " ORDER BY ident"));
    }

    /** total = bytes of all tracks, cached = bytes of the cached ones. */
    public StatInfo getCachedTracksSizeStats() {
        // SUM over no rows is NULL, so COALESCE turns an empty table into 0. An aggregate without
        // GROUP BY always yields exactly one row, which makes rows.get(0) safe to call. For
        // example, a loaded 10 MB track and an unloaded 4 MB track give total 14 MB and cached 10
        // MB.
        List<Map<String, Object>> rows = db().query("SELECT COALESCE(SUM(data_size), 0) AS total, "
                + "COALESCE(SUM(CASE WHEN loaded = 1 THEN data_size ELSE 0 END), 0) AS cached FROM " + TRACK);
        return new StatInfo(DbApi.getLong(rows.get(0), "total"), DbApi.getLong(rows.get(0), "cached"));
    }

    /** total = number of all tracks, cached = number of the cached ones. */
    public StatInfo getCachedTracksStats() {
        // Same single-row aggregate: COUNT(*) counts all tracks, and the CASE sum counts those
        // with loaded = 1.
        List<Map<String, Object>> rows = db().query("SELECT COUNT(*) AS total, "
                + "COALESCE(SUM(CASE WHEN loaded = 1 THEN 1 ELSE 0 END), 0) AS cached FROM " + TRACK);
        return new StatInfo(DbApi.getLong(rows.get(0), "total"), DbApi.getLong(rows.get(0), "cached"));
    }

    /** Bytes of the cached tracks among the given idents. */
    public long getSizeByTracks(List<String> trackIdents) {
        long size = 0;
        if (trackIdents == null) {
            return size;
        }
        // The LinkedHashSet drops duplicate idents, so a track is summed once even when the list
        // spans several chunks; a, a, b sums a and b once each. Unknown or unloaded idents add
        // nothing.
        for (List<String> part : dbApi.chunks(new LinkedHashSet<>(trackIdents))) {
            size += DbApi.firstLong(db().query("SELECT COALESCE(SUM(data_size), 0) FROM " + TRACK
                    + " WHERE loaded = 1 AND ident IN (" + DbApi.placeholders(part.size()) + ")", part.toArray()));
        }
        return size;
    }

    /**
     * total = bytes of the given tracks (each ident once), cached = bytes of those the database
     * holds as cached.
     */
    public StatInfo getTotalAndCachedTracksSizes(Collection<PlaylistBaseTrack> tracks) {
        long total = 0;
        long cached = 0;
        if (tracks == null) {
            return new StatInfo(total, cached);
        }
        Set<String> idents = new LinkedHashSet<>();
        for (PlaylistBaseTrack track : tracks) {
            // Set.add returns false for an ident seen before, so its size is added once. total
            // uses the sizes on the given objects, while cached uses the data_size stored in the
            // database. For example, A (3), A again and B (5), with only A cached and stored with
            // size 3, give total 8 and cached 3.
            if (track != null && track.getTrackIdent() != null && idents.add(track.getTrackIdent())) {
                total += track.getDataSize();
            }
        }
        for (List<String> part : dbApi.chunks(idents)) {
            cached += DbApi.firstLong(db().query("SELECT COALESCE(SUM(data_size), 0) FROM " + TRACK
                    + " WHERE loaded = 1 AND ident IN (" + DbApi.placeholders(part.size()) + ")", part.toArray()));
        }
        return new StatInfo(total, cached);
    }

    /** Tracks that no playlist holds, by artist and name. */
    public List<PlaylistBaseTrack> loadNoPlaylistTracks() {
        // Only PLAYLIST_TRACK is checked, so a track held only by planned announces or audio
        // orders still counts as having no playlist.
        return readTracks(db().query("SELECT json FROM " + TRACK + " t WHERE NOT EXISTS "
                + "(SELECT 1 FROM " + PLAYLIST_TRACK + " pt WHERE pt.track_ident = t.ident) ORDER BY artist, name, ident"));
    }

    /** At most limit tracks whose name or artist contains condition (any case), or whose ident is condition. */
    public List<PlaylistBaseTrack> loadFindTracks(String condition, int limit) {
        // A null condition becomes the empty string. Its pattern %% matches every non-null name or
        // artist, so up to limit tracks come back.
        String text = condition == null ? "" : condition.trim();
        // The backslash is escaped first so that the backslashes added for % and _ are not
        // doubled. For example, 50%_off becomes %50\%\_off%, which matches that literal text
        // inside a name.
        String like = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // like is bound twice, once per column. text is bound for the exact ident match, and limit
        // is bound last.
        return readTracks(db().query("SELECT json FROM " + TRACK
                        + " WHERE name LIKE ? ESCAPE '\\' OR artist LIKE ? ESCAPE '\\' OR ident = ?"
                        + " ORDER BY artist, name, ident LIMIT ?",
                like, like, text, limit));
    }

    /** ident, name and artist of every track, by artist and name. */
    public List<ExportTrackInfo> exportAllTracks() {
        return readExportInfos(db().query("SELECT ident, name, artist FROM " + TRACK + " ORDER BY artist, name, ident"));
    }

    /** ident, name and artist of the playlist's tracks, in playlist order. */
    public List<ExportTrackInfo> exportPlaylistTracks(String playlistId) {
        // The inner JOIN leaves out playlist rows whose track has no TRACK row. A track at several
        // positions appears once per position.
        return readExportInfos(db().query("SELECT t.ident AS ident, t.name AS name, t.artist AS artist FROM "
                + PLAYLIST_TRACK + " pt JOIN " + TRACK + " t ON t.ident = pt.track_ident"
                + " WHERE pt.playlist_ident = ? ORDER BY pt.position", playlistId));
    }

    /** True when an announce playlist or a planned announce holds the track. */
    public boolean isTrackBelongToAdvert(String trackIdent) {
        // Checks announce playlists first and queries SCHEDULE_AD only when none of them holds the
        // track; LIMIT 1 stops each query at the first hit.
        List<Map<String, Object>> rows = db().query("SELECT 1 FROM " + PLAYLIST_TRACK + " pt JOIN " + PLAYLIST
                        + " p ON p.ident = pt.playlist_ident WHERE pt.track_ident = ? AND p.type = ? LIMIT 1",
                trackIdent, AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId());
        if (!rows.isEmpty()) {
            return true;
        }
        return !db().query("SELECT 1 FROM " + SCHEDULE_AD + " WHERE content_ident = ? LIMIT 1", trackIdent).isEmpty();
    }

    /** True when no playlist other than playlistsToDel holds the track. */
    public boolean isTrackEnableToDel(List<? extends AnyPlaylist> playlistsToDel, String trackIdent) {
        // Null playlists in the list are skipped, and a null list means no playlist is being
        // deleted.
        Set<String> toDel = new HashSet<>();
        if (playlistsToDel != null) {
            for (AnyPlaylist playlist : playlistsToDel) {
                if (playlist != null) {
                    toDel.add(playlist.getId());
                }
            }
        }
        List<Map<String, Object>> rows = db().query("SELECT DISTINCT playlist_ident FROM " + PLAYLIST_TRACK
                + " WHERE track_ident = ?", trackIdent);
        for (Map<String, Object> row : rows) {
            // One other playlist is enough to refuse. For example, a track in P1 and P2 with only
            // P1 to delete gives false. A track in no playlist gives true.
            if (!toDel.contains(DbApi.getString(row, "playlist_ident"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cached tracks that no playlist and no planned announce holds and that no audio order asked
     * for during the last unusedOrderTrackLifeTimeInSeconds: ident to bytes, the longest unused first.
     */
    public Map<String, Long> getUnusedTracks(int unusedOrderTrackLifeTimeInSeconds) {
        // Multiplying by 1000L does the arithmetic in long, so large second counts do not overflow
        // an int. For example, 3600 seconds puts the border one hour (3,600,000 ms) before now.
        long border = System.currentTimeMillis() - unusedOrderTrackLifeTimeInSeconds * 1000L;
        // The last_order subquery gives each track's newest order time. A track never ordered has
        // NULL, which COALESCE turns into 0, so such tracks come first, followed by those ordered
        // longest ago. The third NOT EXISTS removes tracks ordered at or after the border.
        List<Map<String, Object>> rows = db().query("SELECT t.ident AS ident, t.data_size AS data_size,"
                + " (SELECT MAX(o.local_date_time_ms) FROM " + AUDIO_ORDER + " o WHERE o.track_ident = t.ident) AS last_order"
                + " FROM " + TRACK + " t WHERE t.loaded = 1"
                + " AND NOT EXISTS (SELECT 1 FROM " + PLAYLIST_TRACK + " pt WHERE pt.track_ident = t.ident)"
                + " AND NOT EXISTS (SELECT 1 FROM " + SCHEDULE_AD + " s WHERE s.content_ident = t.ident)"
                + " AND NOT EXISTS (SELECT 1 FROM " + AUDIO_ORDER + " o WHERE o.track_ident = t.ident AND o.local_date_time_ms >= ?)"
                + " ORDER BY COALESCE(last_order, 0), t.ident", border);
        // The LinkedHashMap keeps the query's order for the caller.
        Map<String, Long> result = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            result.put(DbApi.getString(row, "ident"), DbApi.getLong(row, "data_size"));
        }
        return result;
    }

    /** The tracks of the announce playlists. */
    public TrackCache loadAllAnnounceTracks() {
        TrackCache result = new TrackCache();
        // Rows are ordered by playlist ident, then by position within each playlist. A track that
        // sits at several announce positions is passed to add once per position.
        List<Map<String, Object>> rows = db().query("SELECT t.json AS json FROM " + PLAYLIST_TRACK + " pt JOIN " + PLAYLIST
                        + " p ON p.ident = pt.playlist_ident JOIN " + TRACK + " t ON t.ident = pt.track_ident"
                        + " WHERE p.type = ? ORDER BY p.ident, pt.position",
                AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId());
        for (PlaylistBaseTrack track : readTracks(rows)) {
            result.add(track);
        }
        return result;
    }

    /** The tracks that audio orders point to (NOT_CACHED: only those not in the cache). */
    public OrderTrackCache loadAllOrderTracks(TrackLoadedStateEnum trackLoadedStateEnum) {
        // EXISTS counts a track once, however many orders in whatever state point to it.
        String sql = "SELECT t.json AS json FROM " + TRACK + " t WHERE EXISTS (SELECT 1 FROM " + AUDIO_ORDER
                + " o WHERE o.track_ident = t.ident)";
        if (trackLoadedStateEnum == TrackLoadedStateEnum.NOT_CACHED) {
            sql += " AND t.loaded = 0";
        }
        OrderTrackCache result = new OrderTrackCache();
        for (PlaylistBaseTrack track : readTracks(db().query(sql + " ORDER BY t.ident"))) {
            result.add(track);
        }
        return result;
    }

    // ================================================================== playlists

    /** Puts every playlist (without tracks) into the map by id and returns the map. */
    public HashMap<String, AnyPlaylist> getAllPlaylists(HashMap<String, AnyPlaylist> playlists) {
        // The caller's map is filled and returned. Entries of other ids stay, and an existing id
        // is overwritten.
        HashMap<String, AnyPlaylist> result = playlists != null ? playlists : new HashMap<String, AnyPlaylist>();
        for (AnyPlaylist playlist : readPlaylists(db().query("SELECT json FROM " + PLAYLIST + " ORDER BY ident"))) {
            result.put(playlist.getId(), playlist);
        }
        return result;
    }

    /** The playlist (without tracks), or null. */
    public AnyPlaylist getPlaylistByIdent(String ident) {
        List<AnyPlaylist> playlists = readPlaylists(db().query("SELECT json FROM " + PLAYLIST + " WHERE ident = ?", ident));
        return playlists.isEmpty() ? null : playlists.get(0);
    }

    /** The stored playlists (without tracks) among the given idents. */
    @SuppressWarnings("unchecked")
    public <T extends AnyPlaylist> List<T> getPlaylistsByIdents(List<String> playlistIdents) {
        List<T> result = new ArrayList<>();
        if (playlistIdents == null) {
            return result;
        }
        // Duplicate idents are removed first. The result is in ident order within each chunk, not
        // in the requested order, and idents without a row are simply missing.
        for (List<String> part : dbApi.chunks(new LinkedHashSet<>(playlistIdents))) {
            for (AnyPlaylist playlist : readPlaylists(db().query("SELECT json FROM " + PLAYLIST + " WHERE ident IN ("
                    + DbApi.placeholders(part.size()) + ") ORDER BY ident", part.toArray()))) {
                result.add((T) playlist);
            }
        }
        return result;
    }

    /** The playlists (without tracks) of the given types. */
    @SuppressWarnings("unchecked")
    public <T extends AnyPlaylist> List<T> getPlaylistsByTypes(List<AbstractPlaylistTypeStrEnum> types) {
        List<T> result = new ArrayList<>();
        // An empty type list returns at once, since placeholders(0) would produce an empty IN
        // list; the type list is not chunked.
        if (types == null || types.isEmpty()) {
            return result;
        }
        List<Object> ids = new ArrayList<>();
        for (AbstractPlaylistTypeStrEnum type : types) {
            ids.add(type.getId());
        }
        for (AnyPlaylist playlist : readPlaylists(db().query("SELECT json FROM " + PLAYLIST + " WHERE type IN ("
                + DbApi.placeholders(ids.size()) + ") ORDER BY ident", ids.toArray()))) {
            result.add((T) playlist);
        }
        return result;
    }

    /**
     * Schedule and announce playlists that hold no track any more: an update never stores such a
     * playlist, so they are left over and may go.
     */
    public List<String> getPlaylistIdentsToDelete() {
        // Playlists of other types are kept even when they hold no track.
        List<Map<String, Object>> rows = db().query("SELECT ident FROM " + PLAYLIST + " p WHERE p.type IN ("
                        + DbApi.placeholders(SCHEDULE_AND_ADVERT_TYPES.size()) + ") AND NOT EXISTS (SELECT 1 FROM "
                        + PLAYLIST_TRACK + " pt WHERE pt.playlist_ident = p.ident) ORDER BY ident",
                SCHEDULE_AND_ADVERT_TYPES.toArray());
        List<String> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            result.add(DbApi.getString(row, "ident"));
        }
        return result;
    }

    /** Sets the playlist's tracks from the database, in playlist order; returns the same playlist. */
    public AnyPlaylist loadPlaylistTracks(AnyPlaylist playlist) {
        if (playlist == null) {
            return null;
        }
        // Tracks come from PLAYLIST_TRACK joined to TRACK, so a position whose track has no TRACK
        // row is left out.
        playlist.setTracks(new TrackListFtPlaylistTracks(loadTrackList(playlist.getId(), "pt.position")));
        return playlist;
    }

    /** As {@link #loadPlaylistTracks}; a failure is logged and the playlist is returned as it was. */
    public AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist playlist) {
        try {
            return loadPlaylistTracks(playlist);
        } catch (Throwable ex) {
            dbApi.logError(TAG, "loadPlaylistTracksAsSafe", ex);
            // The playlist keeps the tracks it had before, since setTracks runs only after the
            // query succeeds.
            return playlist;
        }
    }

    /**
     * Sets the playlist's shuffled tracks from the database, in shuffled order; returns the same
     * playlist. A failure is logged and the playlist is returned as it was.
     */
    public AnyPlaylist loadPlaylistTracksShuffleAsSafe(AnyPlaylist playlist) {
        try {
            if (playlist != null) {
                // Rows are sorted by shuffle_position with position as the tie-break. When no
                // shuffle positions were written (all 0), the shuffled list equals playlist order.
                playlist.setShuffledTracks(new TrackListFtPlaylistTracks(loadTrackList(playlist.getId(), "pt.shuffle_position")));
            }
        } catch (Throwable ex) {
            dbApi.logError(TAG, "loadPlaylistTracksShuffleAsSafe", ex);
        }
        return playlist;
    }

    /**
     * Cached tracks and their bytes by playlist id, plus {@link #NOT_USED_TRACKS} for the cached
     * tracks that no playlist and no audio order holds. The result is kept until tracks or
     * playlists are written; forceRecalc counts anew anyway.
     */
    public Map<String, TotalLoadedInfo> getTotalLoaded(boolean forceRecalc) {
        // Reads the volatile field once, so the null check and the returned copy use the same map.
        Map<String, TotalLoadedInfo> result = totalLoadedCache;
        if (forceRecalc || result == null) {
            // The counter is read before the queries run. If resetTotalLoaded runs meanwhile, the
            // numbers may mix old and new data; the check below keeps them out of the cache but
            // still returns them.
            long generation = writeGeneration.get();
            result = new HashMap<>();
            // DISTINCT over (playlist, track) counts a track once per playlist. For example, a
            // loaded 5 MB track at positions 0 and 3 of P gives P a count of 1 and a size of 5 MB.
            // Playlists without loaded tracks get no entry.
            List<Map<String, Object>> rows = db().query("SELECT playlist_ident, COUNT(*) AS cnt, COALESCE(SUM(data_size), 0) AS size"
                    + " FROM (SELECT DISTINCT pt.playlist_ident AS playlist_ident, t.ident AS ident, t.data_size AS data_size"
                    + " FROM " + PLAYLIST_TRACK + " pt JOIN " + TRACK + " t ON t.ident = pt.track_ident WHERE t.loaded = 1)"
                    + " GROUP BY playlist_ident");
            for (Map<String, Object> row : rows) {
                result.put(DbApi.getString(row, "playlist_ident"),
                        new TotalLoadedInfo((int) DbApi.getLong(row, "cnt"), DbApi.getLong(row, "size")));
            }
            // Unlike getUnusedTracks, this query does not consult planned announces, and audio
            // orders of any age count as a use.
            List<Map<String, Object>> notUsed = db().query("SELECT COUNT(*) AS cnt, COALESCE(SUM(data_size), 0) AS size FROM "
                    + TRACK + " t WHERE t.loaded = 1"
                    + " AND NOT EXISTS (SELECT 1 FROM " + PLAYLIST_TRACK + " pt WHERE pt.track_ident = t.ident)"
                    + " AND NOT EXISTS (SELECT 1 FROM " + AUDIO_ORDER + " o WHERE o.track_ident = t.ident)");
            result.put(NOT_USED_TRACKS, new TotalLoadedInfo((int) DbApi.getLong(notUsed.get(0), "cnt"),
                    DbApi.getLong(notUsed.get(0), "size")));
            synchronized (writeGeneration) {
                // The result is stored only when no write happened since the counter was read.
                if (generation == writeGeneration.get()) {
                    totalLoadedCache = result;
                }
            }
        }
        // A copy is returned, so changes made by the caller never reach the cached map.
        return new HashMap<>(result);
    }

    /**
     * The stored playlist that holds the track: for a complex playlist the first of its ordinary
     * playlists that does, otherwise the playlist itself if it does; "" when none.
     */
    public String getRealPlaylistId(PlaylistBaseTrack track, AnyPlaylist playlist) {
        List<String> ids = getAllRealPlaylistIds(track, playlist);
        // Returns the empty string, not null, when no candidate holds the track.
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /** Every stored playlist, as in {@link #getRealPlaylistId}, that holds the track. */
    public List<String> getAllRealPlaylistIds(PlaylistBaseTrack track, AnyPlaylist playlist) {
        List<String> result = new ArrayList<>();
        if (track == null || playlist == null || track.getTrackIdent() == null) {
            return result;
        }
        // For a COMPLEX playlist the candidates are its ordinary playlist ids, in the order
        // AnyPlaylist returns them; any other type is its own only candidate.
        List<String> candidates = playlist.getPlaylistType() == PlaylistTypeEnum.COMPLEX
                ? AnyPlaylist.getOrdinaryPlaylistIdsByComplexPlaylist(playlist)
                : Arrays.asList(playlist.getId());
        for (String candidate : candidates) {
            // Runs one query per candidate. Null and repeated candidates are skipped, and the
            // result keeps candidate order.
            if (candidate != null && !result.contains(candidate) && !db().query("SELECT 1 FROM " + PLAYLIST_TRACK
                    + " WHERE playlist_ident = ? AND track_ident = ? LIMIT 1", candidate, track.getTrackIdent()).isEmpty()) {
                result.add(candidate);
            }
        }
        return result;
    }

    // ================================================================== announces

    /** The announces planned from timeStart to timeEnd (ms, both included), earliest first. */
    public List<ScheduledAd> loadScheduleAd(long timeStart, long timeEnd) {
        // Both bounds are inclusive. Rows at the same time come in id order, which is the order
        // they were written.
        List<Map<String, Object>> rows = db().query("SELECT json FROM " + SCHEDULE_AD
                + " WHERE play_date_time >= ? AND play_date_time <= ? ORDER BY play_date_time, id", timeStart, timeEnd);
        List<ScheduledAd> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            result.add(dbApi.fromJson(DbApi.getString(row, "json"), ScheduledAd.class));
        }
        return result;
    }

    // ================================================================== playing log

    /** Number of playing-log rows of the kind; 0 on failure (logged). */
    public long getPlayingLogRecsCountByContentKindAsSafe(ContentKind contentKind) {
        // A null contentKind fails on name() inside the try and returns 0, just like a database
        // error.
        try {
            return DbApi.firstLong(db().query("SELECT COUNT(*) FROM " + PLAYING_LOG + " WHERE content_kind = ?",
                    contentKind.name()));
        } catch (Throwable ex) {
            dbApi.logError(TAG, "getPlayingLogRecsCountByContentKindAsSafe", ex);
            return 0L;
        }
    }

    /** The oldest portion rows of the kind, oldest first; each carries its row id. */
    public List<PlayingLog> getPlayingLogsByContentKindFtPortion(ContentKind contentKind, int portion) {
        // The oldest rows are those with the lowest AUTOINCREMENT id; the PLAYING_LOG index on
        // (content_kind, id) serves this filter and order.
        List<Map<String, Object>> rows = db().query("SELECT id, json FROM " + PLAYING_LOG
                + " WHERE content_kind = ? ORDER BY id LIMIT ?", contentKind.name(), portion);
        List<PlayingLog> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            PlayingLog playingLog = dbApi.fromJson(DbApi.getString(row, "json"), PlayingLog.class);
            // The id comes from the row and overrides any id held in the JSON.
            playingLog.setId(DbApi.getLong(row, "id"));
            result.add(playingLog);
        }
        return result;
    }

    /** Playing time (ms) of the audio and of the video rows in the playing log, i.e. not yet sent. */
    public PlayingLogTime getMaxPlayingTimeOfAudioAndVideo() {
        List<Map<String, Object>> rows = db().query("SELECT content_kind, COALESCE(SUM(record_duration_sec), 0) AS sec FROM "
                + PLAYING_LOG + " GROUP BY content_kind");
        long audioMs = 0;
        long videoMs = 0;
        for (Map<String, Object> row : rows) {
            // Seconds become milliseconds in long arithmetic.
            long ms = DbApi.getLong(row, "sec") * 1000L;
            // VIDEO is assigned because GROUP BY gives it a single row, while every other kind is
            // added to audio. For example, AUDIO 120 s, another kind 30 s and VIDEO 60 s give
            // audio 150000 ms and video 60000 ms.
            if (ContentKind.VIDEO.name().equals(DbApi.getString(row, "content_kind"))) {
                videoMs = ms;
            } else {
                audioMs += ms;
            }
        }
        return new PlayingLogTime(audioMs, videoMs);
    }

    /** Row count of the table named tableName (one of the {@link SqlTable} names). */
    public long getRecordCountForAnyTable(String tableName) {
        // A table name cannot be bound as a parameter, so it is checked against the SqlTable names
        // before it enters the SQL.
        return DbApi.firstLong(db().query("SELECT COUNT(*) FROM " + checkedTableName(tableName)));
    }

    static String checkedTableName(String tableName) {
        for (SqlTable table : SqlTable.values()) {
            // The match is exact and case-sensitive.
            if (table.getName().equals(tableName)) {
                return table.getName();
            }
        }
        // Any other name, null included, throws before a query runs.
        throw new IllegalArgumentException("unknown table: " + tableName);
    }

    // ================================================================== audio orders

    /** The order with this row id, or null. */
    public AudioOrder getAudioOrderById(IAppLogger appLogger, ObjectMapper objectMapper, Long id) {
        // objectMapper reads the JSON; a null one falls back to the shared mapper.
        List<AudioOrder> orders = readAudioOrders(objectMapper, db().query("SELECT id, json FROM " + AUDIO_ORDER
                + " WHERE id = ?", id));
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** The order of the server command serverId, or null. */
    public AudioOrder getAudioOrderByServerId(IAppLogger appLogger, ObjectMapper objectMapper, Long serverId) {
        // Several orders may share a server id; the lowest row id wins.
        List<AudioOrder> orders = readAudioOrders(objectMapper, db().query("SELECT id, json FROM " + AUDIO_ORDER
                + " WHERE server_id = ? ORDER BY id LIMIT 1", serverId));
        return orders.isEmpty() ? null : orders.get(0);
    }

    /** The orders in any of the states, oldest first. */
    public List<AudioOrder> getAudioOrderByStates(IAppLogger appLogger, ObjectMapper objectMapper,
                                                  List<AudioOrderCommandStateEnum> states) {
        // No states means no query and an empty list.
        if (states == null || states.isEmpty()) {
            return new ArrayList<>();
        }
        // Null states are skipped, and the names bind as the IN list.
        Object[] names = stateNames(states);
        return readAudioOrders(objectMapper, db().query("SELECT id, json FROM " + AUDIO_ORDER + " WHERE command_state IN ("
                + DbApi.placeholders(names.length) + ") ORDER BY id", names));
    }

    /** The orders in any of the states whose track is one of the tracks, oldest first. */
    public List<AudioOrder> getAudioOrderByTracks(IAppLogger appLogger, ObjectMapper objectMapper,
                                                  List<PlaylistBaseTrack> tracks, List<AudioOrderCommandStateEnum> states) {
        List<AudioOrder> result = new ArrayList<>();
        if (tracks == null || tracks.isEmpty() || states == null || states.isEmpty()) {
            return result;
        }
        // Track idents are deduplicated and nulls dropped before chunking.
        Set<String> idents = new LinkedHashSet<>();
        for (PlaylistBaseTrack track : tracks) {
            if (track != null && track.getTrackIdent() != null) {
                idents.add(track.getTrackIdent());
            }
        }
        Object[] names = stateNames(states);
        for (List<String> part : dbApi.chunks(idents)) {
            // The bind order must match the SQL: state names first, then this chunk's idents.
            List<Object> args = new ArrayList<>(Arrays.asList(names));
            args.addAll(part);
            result.addAll(readAudioOrders(objectMapper, db().query("SELECT id, json FROM " + AUDIO_ORDER
                    + " WHERE command_state IN (" + DbApi.placeholders(names.length) + ") AND track_ident IN ("
                    + DbApi.placeholders(part.size()) + ") ORDER BY id", args.toArray())));
        }
        return result;
    }

    /** Orders still waiting to be played that arrived more than outdateTimeInSeconds ago, oldest first. */
    public List<AudioOrder> getAllOutdatedAudioOrders(IAppLogger appLogger, ObjectMapper objectMapper, int outdateTimeInSeconds) {
        // Same long arithmetic as in getUnusedTracks. For example, 600 s selects orders whose
        // local_date_time_ms is strictly earlier than ten minutes ago.
        long border = System.currentTimeMillis() - outdateTimeInSeconds * 1000L;
        Object[] names = stateNames(NOT_FINISHED_ORDER_STATES);
        List<Object> args = new ArrayList<>(Arrays.asList(names));
        args.add(border);
        return readAudioOrders(objectMapper, db().query("SELECT id, json FROM " + AUDIO_ORDER + " WHERE command_state IN ("
                + DbApi.placeholders(names.length) + ") AND local_date_time_ms < ? ORDER BY id", args.toArray()));
    }

    /**
     * At most limit orders that wait to be played and know their track, vip orders first, then
     * oldest first. Unless tryPlayOnlineForOrders, only orders whose track is in the cache.
     */
    public List<AudioOrder> getNextOrderTrackToPlay(IAppLogger appLogger, ObjectMapper objectMapper,
                                                    boolean tryPlayOnlineForOrders, int limit) {
        Object[] names = stateNames(NOT_FINISHED_ORDER_STATES);
        List<Object> args = new ArrayList<>(Arrays.asList(names));
        String sql = "SELECT o.id AS id, o.json AS json FROM " + AUDIO_ORDER + " o WHERE o.command_state IN ("
                + DbApi.placeholders(names.length) + ") AND o.track_ident IS NOT NULL AND o.track_ident <> ''";
        // Without online play, an order qualifies only when its track has a TRACK row with loaded
        // = 1. With online play, any order naming a track qualifies.
        if (!tryPlayOnlineForOrders) {
            sql += " AND EXISTS (SELECT 1 FROM " + TRACK + " t WHERE t.ident = o.track_ident AND t.loaded = 1)";
        }
        // limit is bound last because LIMIT ? ends the SQL.
        args.add(limit);
        // vip DESC puts vip 1 before 0, and within each group the lowest id, the oldest order,
        // comes first.
        return readAudioOrders(objectMapper, db().query(sql + " ORDER BY o.vip DESC, o.id LIMIT ?", args.toArray()));
    }

    // ================================================================== server commands

    /** All stored commands, oldest first. */
    public List<CommandsFromLk> getAllCommandsFromLk() {
        return readCommands(db().query("SELECT id, json FROM " + COMMANDS_FROM_LK + " ORDER BY id"));
    }

    /** The command with this row id, or null. */
    public CommandsFromLk getCommandsFromLkById(Long id) {
        List<CommandsFromLk> commands = readCommands(db().query("SELECT id, json FROM " + COMMANDS_FROM_LK + " WHERE id = ?", id));
        return commands.isEmpty() ? null : commands.get(0);
    }

    /** The command with this server id, or null. */
    public CommandsFromLk getCommandsFromLkByServerId(long serverId) {
        // server_id is not unique, so the lowest row id is taken.
        List<CommandsFromLk> commands = readCommands(db().query("SELECT id, json FROM " + COMMANDS_FROM_LK
                + " WHERE server_id = ? ORDER BY id LIMIT 1", serverId));
        return commands.isEmpty() ? null : commands.get(0);
    }

    // ================================================================== settings

    /** All stored settings; empty settings on failure (logged). */
    public ConfigSetting getConfigSettingAsSafe() {
        try {
            // name is the table's primary key, so no setting overwrites another.
            Map<String, String> params = new HashMap<>();
            for (Map<String, Object> row : db().query("SELECT name, value FROM " + CONFIG_SETTING)) {
                params.put(DbApi.getString(row, "name"), DbApi.getString(row, "value"));
            }
            return new ConfigSetting(params);
        } catch (Throwable ex) {
            dbApi.logError(TAG, "getConfigSettingAsSafe", ex);
            return new ConfigSetting();
        }
    }

    /** The stored quality options; new options when none are stored or on failure (logged). */
    public QualityOptions getQualityOptionsAsSafe() {
        try {
            List<Map<String, Object>> rows = db().query("SELECT json FROM " + QUALITY_OPTIONS + " WHERE id = ?",
                    QUALITY_OPTIONS_ROW_ID);
            // Only the row with QUALITY_OPTIONS_ROW_ID is read; other rows are ignored.
            if (!rows.isEmpty()) {
                return dbApi.fromJson(DbApi.getString(rows.get(0), "json"), QualityOptions.class);
            }
        } catch (Throwable ex) {
            dbApi.logError(TAG, "getQualityOptionsAsSafe", ex);
        }
        // Reached both when no row exists and after a logged failure.
        return new QualityOptions();
    }

    /**
     * Gives package code the row id that getQualityOptionsAsSafe reads.
     */
    static int getQualityOptionsRowId() {
        return QUALITY_OPTIONS_ROW_ID;
    }

    /** All stored sound options by id; empty on failure (logged). */
    public List<SoundOptions> getSoundOptionsAsSafe() {
        try {
            return readSoundOptions(db().query("SELECT id, json FROM " + SOUND_OPTIONS + " ORDER BY id"));
        } catch (Throwable ex) {
            dbApi.logError(TAG, "getSoundOptionsAsSafe", ex);
            return new ArrayList<>();
        }
    }

    /** The sound options with this id; null when there are none or on failure (logged). */
    public SoundOptions getSoundOptionsAsSafeById(Long id) {
        try {
            List<SoundOptions> options = readSoundOptions(db().query("SELECT id, json FROM " + SOUND_OPTIONS + " WHERE id = ?", id));
            return options.isEmpty() ? null : options.get(0);
        } catch (Throwable ex) {
            dbApi.logError(TAG, "getSoundOptionsAsSafeById", ex);
            return null;
        }
    }

    /** All work-flag rows by id. */
    public List<WorkFlags> getAllWorkFlags() {
        List<WorkFlags> result = new ArrayList<>();
        for (Map<String, Object> row : db().query("SELECT id, last_success_sending_local_time_ms,"
                + " last_success_last_announce_update_time_ms FROM " + WORK_FLAGS + " ORDER BY id")) {
            WorkFlags workFlags = new WorkFlags();
            // Built field by field from the columns, since this table has no json column.
            workFlags.setId(DbApi.getLong(row, "id"));
            workFlags.setLastSuccessSendingLocalTimeMs(DbApi.getLong(row, "last_success_sending_local_time_ms"));
            workFlags.setLastSuccessLastAnnounceUpdateTimeMs(DbApi.getLong(row, "last_success_last_announce_update_time_ms"));
            result.add(workFlags);
        }
        return result;
    }

    /** The stored requests by id; onlyLast: only the last request of each content category. */
    public List<RequestsToChangeContentQuality> getAllRequestsToChangeContentQuality(boolean onlyLast) {
        List<RequestsToChangeContentQuality> result = new ArrayList<>();
        for (Map<String, Object> row : db().query("SELECT id, json FROM " + REQUESTS_TO_CHANGE_CONTENT_QUALITY + " ORDER BY id")) {
            RequestsToChangeContentQuality request = dbApi.fromJson(DbApi.getString(row, "json"), RequestsToChangeContentQuality.class);
            request.setId(DbApi.getLong(row, "id"));
            result.add(request);
        }
        // The filter receives every request in id order.
        return onlyLast ? RequestsToChangeContentQuality.getLastRequestsForAllQualities(result) : result;
    }

    // ================================================================== row readers

    private TrackList loadTrackList(String playlistId, String orderColumn) {
        // orderColumn is concatenated into the SQL; within this class it is only ever pt.position
        // or pt.shuffle_position. pt.position after it breaks ties.
        return new TrackList(readTracks(db().query("SELECT t.json AS json FROM " + PLAYLIST_TRACK + " pt JOIN " + TRACK
                + " t ON t.ident = pt.track_ident WHERE pt.playlist_ident = ? ORDER BY " + orderColumn + ", pt.position", playlistId)));
    }

    private PlaylistBaseTrack readTrack(Map<String, Object> row) {
        // A NULL json column gives a null track.
        return dbApi.fromJson(DbApi.getString(row, "json"), PlaylistBaseTrack.class);
    }

    private List<PlaylistBaseTrack> readTracks(List<Map<String, Object>> rows) {
        List<PlaylistBaseTrack> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            result.add(readTrack(row));
        }
        return result;
    }

    private List<AnyPlaylist> readPlaylists(List<Map<String, Object>> rows) {
        List<AnyPlaylist> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            result.add(dbApi.fromJson(DbApi.getString(row, "json"), AnyPlaylist.class));
        }
        return result;
    }

    private static List<ExportTrackInfo> readExportInfos(List<Map<String, Object>> rows) {
        List<ExportTrackInfo> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            result.add(new ExportTrackInfo(DbApi.getString(row, "ident"), DbApi.getString(row, "name"),
                    DbApi.getString(row, "artist")));
        }
        return result;
    }

    private List<AudioOrder> readAudioOrders(ObjectMapper objectMapper, List<Map<String, Object>> rows) {
        List<AudioOrder> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            AudioOrder audioOrder = dbApi.fromJson(objectMapper, DbApi.getString(row, "json"), AudioOrder.class);
            // The row id replaces any id taken from the JSON.
            audioOrder.setId(DbApi.getLong(row, "id"));
            result.add(audioOrder);
        }
        return result;
    }

    private List<CommandsFromLk> readCommands(List<Map<String, Object>> rows) {
        List<CommandsFromLk> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            CommandsFromLk command = dbApi.fromJson(DbApi.getString(row, "json"), CommandsFromLk.class);
            command.setId(DbApi.getLong(row, "id"));
            result.add(command);
        }
        return result;
    }

    private List<SoundOptions> readSoundOptions(List<Map<String, Object>> rows) {
        List<SoundOptions> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            SoundOptions options = dbApi.fromJson(DbApi.getString(row, "json"), SoundOptions.class);
            options.setId(DbApi.getLong(row, "id"));
            result.add(options);
        }
        return result;
    }

    /**
     * Returns Object[] so the names can go straight into a query's bind arguments. Null states are
     * left out, so the array may be shorter than the list.
     */
    static Object[] stateNames(List<AudioOrderCommandStateEnum> states) {
        List<Object> names = new ArrayList<>();
        for (AudioOrderCommandStateEnum state : states) {
            if (state != null) {
                names.add(state.name());
            }
        }
        return names.toArray();
    }
}
