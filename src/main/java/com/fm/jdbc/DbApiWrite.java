/*
 * Persists the player's tracks, playlists with their ordered and shuffled track links, audio
 * orders, server commands, playing logs and settings through the helper that dbApi.getDbHelper()
 * returns. Most objects are stored whole as JSON, with a few fields copied into columns so they
 * can be queried. Writes that touch several rows go through inTransaction. Read-modify-write
 * methods fetch the current row via dbApiRead inside that same transaction. Insert methods copy
 * the new row id back onto the caller's object. After any change to tracks, playlists, playlist
 * links or audio orders the code calls dbApiRead.resetTotalLoaded.
 */
package com.fm.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.CommandsFromLk;
import com.fm.core.ConfigSetting;
import com.fm.core.PlayingLog;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.QualityOptions;
import com.fm.core.RequestsToChangeContentQuality;
import com.fm.core.ScheduledAd;
import com.fm.core.SoundOptions;
import com.fm.core.TrackQualityDescr;
import com.fm.core.WorkFlags;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.ContentKind;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.SaveTrackOperation;
import com.fm.core.enums.SqlTable;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.SQLITE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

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
 * Writes of the player database. Each method that writes several rows does so in one
 * transaction. Callers serialize their read-modify-write steps by locking this object. Methods
 * whose name ends in AsSafe log a failure and return false; the others let it reach the caller.
 */
public class DbApiWrite {

    /**
     * Tag passed to dbApi.logError by every AsSafe method and by the config-setting write.
     */
    private static final String TAG = DbApiWrite.class.getName();

    /** Playlist properties that live in the playlist_track rows, not in the playlist's JSON. */
    private static final String[] PLAYLIST_TRACK_PROPERTIES = {"tracks", "shuffledTracks"};

    /**
     * Source of the database helper, JSON conversion, logging, id chunking and SQL placeholder
     * lists.
     */
    private final DbApi dbApi;
    /**
     * Used to read rows before changing them, and told via resetTotalLoaded when track, playlist,
     * link or order rows change.
     */
    private final DbApiRead dbApiRead;
    /**
     * One shared generator for every shuffle, so repeated reshuffles draw from the same sequence.
     */
    private final Random random = new Random();

    /**
     * Package-private, so the instance comes from this package rather than from callers.
     */
    DbApiWrite(DbApi dbApi, DbApiRead dbApiRead) {
        this.dbApi = dbApi;
        this.dbApiRead = dbApiRead;
    }

    public DbApiRead getDbApiRead() {
        return dbApiRead;
    }

    /**
     * Fetches the helper from dbApi on every call instead of keeping it in a field.
     */
    private SQLITE.SQLITEDatabaseHelper db() {
        return dbApi.getDbHelper();
    }

    /** Runs work in one transaction: all of it is stored, or nothing. */
    private void inTransaction(Runnable work) {
        // If work throws, setTransactionSuccessful is skipped, but endTransaction still runs in
        // the finally block and the exception reaches the caller. The anonymous Runnables in this
        // class therefore pass results out through one-element arrays, since they can only capture
        // final locals.
        SQLITE.SQLITEDatabaseHelper db = db();
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ================================================================== tracks

    /** Stores the track whole (a track of the same ident is replaced). */
    public void saveTrack(PlaylistBaseTrack track) {
        writeTrack(track);
        // Runs after the write, so dbApiRead is reset only once the new row is in place.
        dbApiRead.resetTotalLoaded();
    }

    /**
     * Stores the outcome of a download for the stored track: STO_LOADED marks it cached without
     * error and records trackQualityDescrMustBeWhenSuccess (when given) as the variant on disk;
     * STO_TRACK_WITH_LOADING_ERROR marks it not cached with an error and counts the failure;
     * STO_TRACK_IS_NOT_LOADED_WO_ERRORS marks it not cached, clears the error and the failure
     * count and forgets the variant on disk. Returns the updated track, or null when none is stored.
     */
    public PlaylistBaseTrack saveTrackInfo(final String trackIdent, final SaveTrackOperation operation,
                                           final TrackQualityDescr trackQualityDescrMustBeWhenSuccess) {
        final PlaylistBaseTrack[] result = new PlaylistBaseTrack[1];
        inTransaction(new Runnable() {
            @Override
            public void run() {
                // The read happens inside the transaction, so no other write can fall between
                // reading the row and replacing it.
                PlaylistBaseTrack track = dbApiRead.getTrackByIdent(trackIdent);
                if (track == null) {
                    // The transaction still commits, having written nothing, and result[0] stays
                    // null, which is what the caller receives.
                    return;
                }
                if (operation == SaveTrackOperation.STO_LOADED) {
                    track.loaded = true;
                    track.hasError = false;
                    track.countWrongDownloadTimes = 0;
                    track.wrongDownloadTime = 0;
                    if (trackQualityDescrMustBeWhenSuccess != null) {
                        // Keeps a clone rather than the caller's object, so later changes to the
                        // argument do not alter the stored track. When the argument is null, the
                        // previous variant on disk is kept.
                        track.trackQualityDescrReal = trackQualityDescrMustBeWhenSuccess.clone();
                    }
                } else if (operation == SaveTrackOperation.STO_TRACK_WITH_LOADING_ERROR) {
                    track.loaded = false;
                    track.hasError = true;
                    // Counts up from the stored value: a track that has failed twice and fails
                    // again is written with 3.
                    track.countWrongDownloadTimes++;
                    track.wrongDownloadTime = System.currentTimeMillis();
                } else if (operation == SaveTrackOperation.STO_TRACK_IS_NOT_LOADED_WO_ERRORS) {
                    track.loaded = false;
                    track.hasError = false;
                    track.countWrongDownloadTimes = 0;
                    track.wrongDownloadTime = 0;
                    // A fresh descriptor replaces the old one instead of null, so later readers of
                    // the JSON always find an object.
                    track.trackQualityDescrReal = new TrackQualityDescr();
                }
                // Any other operation, including null, writes the track back with no change.
                writeTrack(track);
                result[0] = track;
            }
        });
        // Runs even when no track was found, and after the transaction has ended.
        dbApiRead.resetTotalLoaded();
        return result[0];
    }

    /** Sets the cached and error flags of the stored track; false when none is stored. */
    public boolean saveTrackInfoWhenStoCheck(final String trackIdent, final boolean loaded, final boolean hasError) {
        final boolean[] result = new boolean[1];
        inTransaction(new Runnable() {
            @Override
            public void run() {
                PlaylistBaseTrack track = dbApiRead.getTrackByIdent(trackIdent);
                if (track != null) {
                    track.loaded = loaded;
                    track.hasError = hasError;
                    writeTrack(track);
                    result[0] = true;
                }
            }
        });
        dbApiRead.resetTotalLoaded();
        return result[0];
    }

    /** Deletes the track's row (playlists keep their links to it). */
    public void deleteTrack(String trackIdent) {
        // Link rows in playlist_track that point to this ident are left in place.
        db().updateDelete("DELETE FROM " + TRACK + " WHERE ident = ?", trackIdent);
        dbApiRead.resetTotalLoaded();
    }

    private void writeTrack(PlaylistBaseTrack track) {
        // The name, artist, flags and size are copied into columns for queries. The JSON column
        // holds the whole object, and the copies must be rewritten together with it, which every
        // caller here does.
        db().execSQL("INSERT OR REPLACE INTO " + TRACK + " (ident, name, artist, loaded, has_error, data_size, json)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                track.getTrackIdent(), track.name, track.artist, track.loaded, track.hasError, track.getDataSize(),
                dbApi.toJson(track));
    }

    // ================================================================== playlists

    /**
     * Stores the playlist with its tracks: the playlist row, every track whole, and the links in
     * the playlist's order with a new shuffled order. Earlier links of the playlist are replaced.
     */
    public void savePlaylist(final AnyPlaylist playlist) {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                // The playlist row is written first. All its old links are then dropped, so no
                // position from a longer earlier list survives.
                writePlaylistMeta(playlist);
                db().updateDelete("DELETE FROM " + PLAYLIST_TRACK + " WHERE playlist_ident = ?", playlist.getId());
                List<PlaylistBaseTrack> tracks = new ArrayList<>();
                // Null entries are skipped before positions are numbered. For example, [a, null,
                // b] gives a position 0 and b position 1, and the shuffle covers 2 entries, so
                // positions stay contiguous from 0.
                for (PlaylistBaseTrack track : playlist.getTracks().getTrackList()) {
                    if (track != null) {
                        tracks.add(track);
                    }
                }
                // shuffle.get(i) becomes the shuffle_position of position i. Because the list is a
                // permutation of 0..n-1, every shuffle position occurs exactly once per playlist.
                List<Integer> shuffle = shuffledPositions(tracks.size());
                for (int i = 0; i < tracks.size(); i++) {
                    PlaylistBaseTrack track = tracks.get(i);
                    // Each track row is replaced with the object's own values, including its
                    // loaded and has_error flags.
                    writeTrack(track);
                    db().execSQL("INSERT INTO " + PLAYLIST_TRACK + " (playlist_ident, position, track_ident, shuffle_position)"
                            + " VALUES (?, ?, ?, ?)", playlist.getId(), i, track.getTrackIdent(), shuffle.get(i));
                }
            }
        });
        dbApiRead.resetTotalLoaded();
    }

    /** As {@link #savePlaylist}; false on failure (logged). */
    public boolean savePlaylistAsSafe(AnyPlaylist playlist) {
        try {
            savePlaylist(playlist);
            return true;
        } catch (Throwable ex) {
            dbApi.logError(TAG, "savePlaylistAsSafe", ex);
            return false;
        }
    }

    /** Stores the playlist's own values (name, shuffle flag...) without touching its tracks; false on failure (logged). */
    public boolean savePlaylistMetaAsSafe(AnyPlaylist playlist) {
        try {
            // A single statement, so no transaction is opened; the playlist's link rows are not
            // read or changed.
            writePlaylistMeta(playlist);
            return true;
        } catch (Throwable ex) {
            dbApi.logError(TAG, "savePlaylistMetaAsSafe", ex);
            return false;
        }
    }

    /** Deletes the playlist and its links (the tracks stay); false on failure (logged). */
    public boolean deletePlaylistAsSafe(final String ident) {
        try {
            inTransaction(new Runnable() {
                @Override
                public void run() {
                    // Links are removed before the playlist row, and both deletions are committed
                    // together or not at all.
                    db().updateDelete("DELETE FROM " + PLAYLIST_TRACK + " WHERE playlist_ident = ?", ident);
                    db().updateDelete("DELETE FROM " + PLAYLIST + " WHERE ident = ?", ident);
                }
            });
            dbApiRead.resetTotalLoaded();
            return true;
        } catch (Throwable ex) {
            dbApi.logError(TAG, "deletePlaylistAsSafe: " + ident, ex);
            return false;
        }
    }

    /** Deletes the links of the main, background and announce playlists. */
    public void deleteSchedulesAdvertsPlaylistsTracks() {
        // The subquery finds the playlists by their type. It must run before
        // deleteSchedulesAdvertsPlaylists, because once those rows are gone it matches nothing and
        // the links would stay. The two methods do not share a transaction.
        db().updateDelete("DELETE FROM " + PLAYLIST_TRACK + " WHERE playlist_ident IN (SELECT ident FROM " + PLAYLIST
                + " WHERE type IN (" + DbApi.placeholders(DbApiRead.SCHEDULE_AND_ADVERT_TYPES.size()) + "))",
                DbApiRead.SCHEDULE_AND_ADVERT_TYPES.toArray());
        dbApiRead.resetTotalLoaded();
    }

    /** Deletes the main, background and announce playlists. */
    public void deleteSchedulesAdvertsPlaylists() {
        // Link rows are not touched here; callers wanting them gone call
        // deleteSchedulesAdvertsPlaylistsTracks first.
        db().updateDelete("DELETE FROM " + PLAYLIST + " WHERE type IN ("
                + DbApi.placeholders(DbApiRead.SCHEDULE_AND_ADVERT_TYPES.size()) + ")", DbApiRead.SCHEDULE_AND_ADVERT_TYPES.toArray());
        dbApiRead.resetTotalLoaded();
    }

    /** Gives the playlist's tracks a new shuffled order and stores currTimeMs as its reshuffle time. */
    public void reshuffleTracksByPlaylist(final AnyPlaylist playlist, final long currTimeMs) {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                // Reads the existing positions in order, so a new shuffle can be given out without
                // rewriting the links themselves.
                List<Map<String, Object>> rows = db().query("SELECT position FROM " + PLAYLIST_TRACK
                        + " WHERE playlist_ident = ? ORDER BY position", playlist.getId());
                // The new order is a permutation of 0..n-1 whatever the stored positions are. For
                // example, with 3 rows and the shuffle [2, 0, 1], position 0 gets shuffle position
                // 2. With no rows, only the time is stored.
                List<Integer> shuffle = shuffledPositions(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    db().updateDelete("UPDATE " + PLAYLIST_TRACK + " SET shuffle_position = ? WHERE playlist_ident = ? AND position = ?",
                            shuffle.get(i), playlist.getId(), DbApi.getLong(rows.get(i), "position"));
                }
                // The time is written onto the stored copy, not the caller's object, so unsaved
                // changes to the caller's playlist are not stored along with it. When no playlist
                // row exists, nothing is written.
                AnyPlaylist stored = dbApiRead.getPlaylistByIdent(playlist.getId());
                if (stored != null) {
                    stored.setLastReShufflingTimeMs(currTimeMs);
                    writePlaylistMeta(stored);
                }
                // The caller's object gets the same time, so it matches the stored row even when
                // that row is missing.
                playlist.setLastReShufflingTimeMs(currTimeMs);
            }
        });
    }

    private void writePlaylistMeta(AnyPlaylist playlist) {
        ObjectNode node = dbApi.toJsonObject(playlist);
        // The track lists are dropped from the JSON because the links are kept in playlist_track
        // rows. Jackson's remove(Collection) deletes all the named fields at once.
        node.remove(Arrays.asList(PLAYLIST_TRACK_PROPERTIES));
        // type is a separate column so that the schedule and advert deletions can select playlists
        // by it.
        db().execSQL("INSERT OR REPLACE INTO " + PLAYLIST + " (ident, type, json) VALUES (?, ?, ?)",
                playlist.getId(), playlist.type, node.toString());
    }

    /** A random order of 0..count-1. */
    private List<Integer> shuffledPositions(int count) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            positions.add(i);
        }
        // A count of 0 yields an empty list, so callers' loops do nothing.
        Collections.shuffle(positions, random);
        return positions;
    }

    // ================================================================== announces, logs, any table

    /** Adds the planned announces; false on failure (logged). */
    public boolean saveScheduleAd(final List<ScheduledAd> scheduledAds) {
        try {
            inTransaction(new Runnable() {
                @Override
                public void run() {
                    // If any insert throws, all the ads of this call are rolled back and false is
                    // returned.
                    for (ScheduledAd ad : scheduledAds) {
                        db().insert("INSERT INTO " + SCHEDULE_AD + " (play_date_time, content_ident, json) VALUES (?, ?, ?)",
                                ad.getTimestamp(), ad.getContentIdOrAudionId(), dbApi.toJson(ad));
                    }
                }
            });
            return true;
        } catch (Throwable ex) {
            dbApi.logError(TAG, "saveScheduleAd", ex);
            return false;
        }
    }

    /** Deletes every row of the table. */
    public void clearAnyTable(SqlTable table) {
        // The name is joined into the SQL text rather than bound, and is passed through
        // DbApiRead.checkedTableName first.
        db().updateDelete("DELETE FROM " + DbApiRead.checkedTableName(table.getName()));
        // Only these four tables lead to the dbApiRead reset, matching the other methods that
        // change tracks, playlists, links or orders.
        if (table == SqlTable.TABLE_TRACK || table == SqlTable.TABLE_PLAYLIST || table == SqlTable.TABLE_PLAYLIST_TRACK
                || table == SqlTable.TABLE_AUDIO_ORDER) {
            dbApiRead.resetTotalLoaded();
        }
    }

    /** Adds the playing-log rows; each gets its row id. */
    public void playingLogInsert(final List<PlayingLog> playingLogs) {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                for (PlayingLog playingLog : playingLogs) {
                    ContentType contentType = playingLog.getContentType();
                    // VIDEO only when a content type is present and reports isVideo; a null type
                    // is logged as AUDIO.
                    ContentKind kind = contentType != null && contentType.isVideo() ? ContentKind.VIDEO : ContentKind.AUDIO;
                    long id = db().insert("INSERT INTO " + PLAYING_LOG + " (content_kind, local_data_time_ms, record_duration_sec, json)"
                                    + " VALUES (?, ?, ?, ?)", kind.name(), playingLog.getLocalDataTimeMs(),
                            playingLog.getRecordDurationSec(), dbApi.toJson(playingLog));
                    // The id is set as soon as each row is inserted. If a later insert throws and
                    // the transaction rolls back, earlier objects keep ids whose rows were not
                    // stored.
                    playingLog.setId(id);
                }
            }
        });
    }

    public void deletePlayingLogByIds(List<Long> ids) {
        deleteByIds(PLAYING_LOG, ids);
    }

    // ================================================================== audio orders

    /** Adds the order; it gets its row id. */
    public void audioOrderInsert(IAppLogger appLogger, ObjectMapper objectMapper, AudioOrder audioOrder) {
        // Uses the ObjectMapper given by the caller for the JSON column. The state column holds
        // the enum's name, or null.
        long id = db().insert("INSERT INTO " + AUDIO_ORDER + " (server_id, track_ident, command_state, vip, local_date_time_ms, json)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", audioOrder.getServerId(), audioOrder.getTrackIdent(),
                stateName(audioOrder.getCommandState()), audioOrder.isVip(), audioOrder.getLocalDateTimeMs(),
                dbApi.toJson(objectMapper, audioOrder));
        audioOrder.setId(id);
        dbApiRead.resetTotalLoaded();
    }

    /** Stores each order over its row (by id). */
    public void audioOrderUpdate(final IAppLogger appLogger, final ObjectMapper objectMapper, final List<AudioOrder> audioOrders) {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                for (AudioOrder audioOrder : audioOrders) {
                    // Matches by id. An order whose id has no row changes nothing and raises no
                    // error.
                    db().updateDelete("UPDATE " + AUDIO_ORDER + " SET server_id = ?, track_ident = ?, command_state = ?, vip = ?,"
                                    + " local_date_time_ms = ?, json = ? WHERE id = ?", audioOrder.getServerId(), audioOrder.getTrackIdent(),
                            stateName(audioOrder.getCommandState()), audioOrder.isVip(), audioOrder.getLocalDateTimeMs(),
                            dbApi.toJson(objectMapper, audioOrder), audioOrder.getId());
                }
            }
        });
        dbApiRead.resetTotalLoaded();
    }

    /**
     * Marks the order of the server command DONE when it still waits to be played (IN_WORK or
     * IN_WORK_DELIVERED); true when it did.
     */
    public boolean setStateDoneByAudioOrderServerId(final IAppLogger appLogger, final ObjectMapper objectMapper, final Long serverId) {
        final boolean[] result = new boolean[1];
        inTransaction(new Runnable() {
            @Override
            public void run() {
                // Read and update run in one transaction, so the state check and the DONE write
                // cannot be split by another write.
                AudioOrder audioOrder = dbApiRead.getAudioOrderByServerId(appLogger, objectMapper, serverId);
                // Returns false both when no order has this server id and when its state is
                // already outside NOT_FINISHED_ORDER_STATES.
                if (audioOrder != null && DbApiRead.NOT_FINISHED_ORDER_STATES.contains(audioOrder.getCommandState())) {
                    audioOrder.setCommandState(AudioOrderCommandStateEnum.DONE);
                    List<AudioOrder> orders = new ArrayList<>();
                    orders.add(audioOrder);
                    // audioOrderUpdate begins and ends its own transaction inside this one, and
                    // calls resetTotalLoaded before the outer transaction ends.
                    audioOrderUpdate(appLogger, objectMapper, orders);
                    result[0] = true;
                }
            }
        });
        return result[0];
    }

    public void deleteAudioOrderByIds(List<Long> ids) {
        deleteByIds(AUDIO_ORDER, ids);
        // Runs even when ids is null or empty and nothing was deleted.
        dbApiRead.resetTotalLoaded();
    }

    private static String stateName(AudioOrderCommandStateEnum state) {
        // Null-safe, so an order without a state is stored with a null column.
        return state == null ? null : state.name();
    }

    // ================================================================== server commands

    /** Adds the commands; each gets its row id. Returns true. */
    public boolean insertCommandsFromLk(final List<CommandsFromLk> commands) {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                for (CommandsFromLk command : commands) {
                    // Only server_id is kept as a column; the rest of the command is in the JSON.
                    long id = db().insert("INSERT INTO " + COMMANDS_FROM_LK + " (server_id, json) VALUES (?, ?)",
                            command.getServerId(), dbApi.toJson(command));
                    command.setId(id);
                }
            }
        });
        // Always true when it returns; a failed insert rolls back the batch and the exception
        // reaches the caller.
        return true;
    }

    /** Stores each command over its row (by id); true when every one had a row. */
    public boolean updateCommandsFromLk(final List<CommandsFromLk> commands) {
        // Starts true and only ever goes to false. For example, if the second of three commands
        // has no row, the result is false, but the first and third are still updated and
        // committed.
        final boolean[] all = {true};
        inTransaction(new Runnable() {
            @Override
            public void run() {
                for (CommandsFromLk command : commands) {
                    int changed = db().updateDelete("UPDATE " + COMMANDS_FROM_LK + " SET server_id = ?, json = ? WHERE id = ?",
                            command.getServerId(), dbApi.toJson(command), command.getId());
                    if (changed == 0) {
                        all[0] = false;
                    }
                }
            }
        });
        return all[0];
    }

    /** Deletes the rows of the commands (by id). */
    public void deleteCommandsFromLk(List<CommandsFromLk> commands) {
        List<Long> ids = new ArrayList<>();
        for (CommandsFromLk command : commands) {
            // Null commands and commands without an id are skipped; if none remain, deleteByIds
            // returns at once.
            if (command != null && command.getId() != null) {
                ids.add(command.getId());
            }
        }
        deleteByIds(COMMANDS_FROM_LK, ids);
    }

    // ================================================================== settings

    /**
     * Stores value (text as is, objects as JSON) under parameter; with needSetToDefault the stored
     * value is removed, so the setting's default applies. False on failure (logged with caller).
     */
    public boolean updateParameterInConfigSettingsAsSafe(String parameter, Object value, boolean needSetToDefault, String caller) {
        try {
            if (needSetToDefault) {
                // With needSetToDefault the value argument is ignored; deleting a name that is not
                // stored is not an error.
                db().updateDelete("DELETE FROM " + CONFIG_SETTING + " WHERE name = ?", parameter);
            } else {
                // ConfigSetting.convertValueToStoredStr turns the value into the text stored under
                // the name, replacing any earlier row for it.
                db().execSQL("INSERT OR REPLACE INTO " + CONFIG_SETTING + " (name, value) VALUES (?, ?)",
                        parameter, ConfigSetting.convertValueToStoredStr(value));
            }
            return true;
        } catch (Throwable ex) {
            dbApi.logError(TAG, String.format("updateParameterInConfigSettingsAsSafe: parameter = %s, caller = %s", parameter, caller), ex);
            return false;
        }
    }

    /** Stores the quality options (one row). */
    public void updateQualityOptions(QualityOptions qualityOptions) {
        // Always the row id from DbApiRead.getQualityOptionsRowId, so each call replaces that
        // single row.
        db().execSQL("INSERT OR REPLACE INTO " + QUALITY_OPTIONS + " (id, json) VALUES (?, ?)",
                DbApiRead.getQualityOptionsRowId(), dbApi.toJson(qualityOptions));
    }

    /** Adds the sound options; they get their row id (a given id is kept). */
    public void soundOptionsInsert(SoundOptions soundOptions) {
        // Whatever id insert reports is copied back onto the object, overwriting the id it had.
        long id = db().insert("INSERT INTO " + SOUND_OPTIONS + " (id, json) VALUES (?, ?)",
                soundOptions.getId(), dbApi.toJson(soundOptions));
        soundOptions.setId(id);
    }

    /** Stores the sound options over their row (by id). */
    public void soundOptionsUpdate(SoundOptions soundOptions) {
        // Only the JSON is rewritten; when no row has this id, nothing changes.
        db().updateDelete("UPDATE " + SOUND_OPTIONS + " SET json = ? WHERE id = ?", dbApi.toJson(soundOptions), soundOptions.getId());
    }

    /** Stores the flags over their row, or adds a row (which gives them their id) when they have none. */
    public void saveWorkFlags(WorkFlags workFlags) {
        // Only the two timestamps are stored; there is no JSON column for these flags.
        if (workFlags.getId() == null) {
            long id = db().insert("INSERT INTO " + WORK_FLAGS + " (last_success_sending_local_time_ms,"
                            + " last_success_last_announce_update_time_ms) VALUES (?, ?)",
                    workFlags.getLastSuccessSendingLocalTimeMs(), workFlags.getLastSuccessLastAnnounceUpdateTimeMs());
            workFlags.setId(id);
        } else {
            // With an id, the row of that id is replaced, or created when it was deleted.
            db().execSQL("INSERT OR REPLACE INTO " + WORK_FLAGS + " (id, last_success_sending_local_time_ms,"
                            + " last_success_last_announce_update_time_ms) VALUES (?, ?, ?)", workFlags.getId(),
                    workFlags.getLastSuccessSendingLocalTimeMs(), workFlags.getLastSuccessLastAnnounceUpdateTimeMs());
        }
    }

    public void deleteWorkFlagsByIds(List<Long> ids) {
        deleteByIds(WORK_FLAGS, ids);
    }

    /** Adds the requests; each gets its row id. */
    public void insertRequestsToChangeContentQuality(final List<RequestsToChangeContentQuality> requests) {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                for (RequestsToChangeContentQuality request : requests) {
                    // The quality type is stored as the enum's name, or null, next to the JSON.
                    long id = db().insert("INSERT INTO " + REQUESTS_TO_CHANGE_CONTENT_QUALITY + " (quality_content_type, json) VALUES (?, ?)",
                            request.getQualityContentType() == null ? null : request.getQualityContentType().name(),
                            dbApi.toJson(request));
                    request.setId(id);
                }
            }
        });
    }

    public void deleteRequestsToChangeContentQualityByIds(List<Long> ids) {
        deleteByIds(REQUESTS_TO_CHANGE_CONTENT_QUALITY, ids);
    }

    private void deleteByIds(final String table, List<Long> ids) {
        // Null or empty ids return before any statement or transaction is started.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // dbApi.chunks splits the ids into parts. Each part is deleted with its own IN list of as
        // many placeholders as it has ids, and all parts are deleted in one transaction, so a
        // failure deletes none of them.
        final List<List<Long>> parts = dbApi.chunks(ids);
        inTransaction(new Runnable() {
            @Override
            public void run() {
                for (List<Long> part : parts) {
                    db().updateDelete("DELETE FROM " + table + " WHERE id IN (" + DbApi.placeholders(part.size()) + ")", part.toArray());
                }
            }
        });
    }
}
