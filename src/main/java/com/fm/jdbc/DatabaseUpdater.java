/*
 * Builds and rebuilds the SQLite tables of the player database through the platform's
 * SQLITE.DatabaseUpdater callbacks. onCreate runs the statements from createStatements in list
 * order. onUpgrade drops every table named by an SqlTable constant and then calls onCreate, so
 * every upgrade ends in an empty schema of the current shape. deleteDeprecatedTablesAsSafe is
 * called on its own with a DbApi and removes any other user table. The table-name constants are
 * package-visible and DbApiRead imports them statically, so the SQL in both classes names the same
 * tables.
 */
package com.fm.jdbc;

import com.fm.core.enums.SqlTable;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.SQLITE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the schema of the player database (version 43): one table per {@link SqlTable}
 * constant. There were no earlier versions of this schema, so a database with an older stored
 * version is not migrated: its tables of these names are dropped and made anew.
 */
public class DatabaseUpdater implements SQLITE.DatabaseUpdater {

    private static final String TAG = DatabaseUpdater.class.getName();

    /**
     * Each name is read from SqlTable once, when the class loads. Changing an SqlTable name
     * renames the table both in the DDL and in every DbApiRead query. A table still stored under
     * the previous name is then one that deleteDeprecatedTablesAsSafe treats as deprecated.
     */
    static final String TRACK = SqlTable.TABLE_TRACK.getName();
    static final String PLAYLIST = SqlTable.TABLE_PLAYLIST.getName();
    static final String PLAYLIST_TRACK = SqlTable.TABLE_PLAYLIST_TRACK.getName();
    static final String SCHEDULE_AD = SqlTable.TABLE_SCHEDULE_AD.getName();
    static final String PLAYING_LOG = SqlTable.TABLE_PLAYING_LOG.getName();
    static final String AUDIO_ORDER = SqlTable.TABLE_AUDIO_ORDER.getName();
    static final String COMMANDS_FROM_LK = SqlTable.TABLE_COMMANDS_FROM_LK.getName();
    static final String CONFIG_SETTING = SqlTable.TABLE_CONFIG_SETTING.getName();
    static final String QUALITY_OPTIONS = SqlTable.TABLE_QUALITY_OPTIONS.getName();
    static final String SOUND_OPTIONS = SqlTable.TABLE_SOUND_OPTIONS.getName();
    static final String WORK_FLAGS = SqlTable.TABLE_WORK_FLAGS.getName();
    static final String REQUESTS_TO_CHANGE_CONTENT_QUALITY = SqlTable.TABLE_REQUESTS_TO_CHANGE_CONTENT_QUALITY.getName();

    /** Tables that SQLite or Android keep in every database; never dropped. */
    private static final String ANDROID_METADATA = "android_metadata";

    /**
     * May be null; info and logError then log nothing.
     */
    private volatile IAppLogger appLogger;

    public DatabaseUpdater(IAppLogger appLogger) {
        this.appLogger = appLogger;
    }

    @Override
    public void onCreate(SQLITE.SQLITEDatabaseHelper db) throws Exception {
        // Statements run in list order, so each CREATE INDEX follows the CREATE TABLE it needs. A
        // failing statement throws out of onCreate, and no later statement runs.
        for (String sql : createStatements()) {
            db.execSQL(sql);
        }
        info("database schema created");
    }

    @Override
    public void onUpgrade(SQLITE.SQLITEDatabaseHelper db, int oldVersion, int newVersion) throws Exception {
        // The ints are formatted through %s; for example, 40 and 43 give "database version 40 is
        // older than 43 ...".
        info(String.format("database version %s is older than %s and is not known: its tables are made anew",
                oldVersion, newVersion));
        // Only SqlTable names are dropped; tables of other names stay and are left to
        // deleteDeprecatedTablesAsSafe. Dropping first is needed because every CREATE in
        // createStatements has IF NOT EXISTS and would otherwise keep a table of the old shape.
        // SQLite drops a table's indexes together with it.
        for (SqlTable table : SqlTable.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + table.getName());
        }
        // Rebuilds the empty current schema; data of the dropped tables is not carried over.
        onCreate(db);
    }

    /**
     * Drops every table of the database that no {@link SqlTable} constant names (tables left by
     * earlier versions). Failures are logged.
     */
    public void deleteDeprecatedTablesAsSafe(DbApi dbApi) {
        try {
            // Names are compared in lower case because SQLite table names are case-insensitive, so
            // a stored "Track" matches a constant "track".
            Set<String> known = new HashSet<>();
            for (SqlTable table : SqlTable.values()) {
                known.add(table.getName().toLowerCase());
            }
            SQLITE.SQLITEDatabaseHelper db = dbApi.getDbHelper();
            // sqlite_master has one row per table with type 'table'. Views, indexes and triggers
            // have other types and are not picked up.
            List<Map<String, Object>> rows = db.query("SELECT name FROM sqlite_master WHERE type = ?", "table");
            // Every name is collected before the first DROP, so no drop runs while rows are still
            // being examined.
            List<String> deprecated = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                String name = DbApi.getString(row, "name");
                // A row without a name is skipped rather than dropped.
                if (name == null) {
                    continue;
                }
                String lower = name.toLowerCase();
                // The sqlite_ prefix covers SQLite's own tables, such as sqlite_sequence, which
                // AUTOINCREMENT creates and which cannot be dropped.
                if (known.contains(lower) || lower.startsWith("sqlite_") || lower.equals(ANDROID_METADATA)) {
                    continue;
                }
                deprecated.add(name);
            }
            // Doubling each quote keeps the name a single quoted identifier: a"b becomes "a""b".
            for (String name : deprecated) {
                // A table name cannot be a parameter; the name comes from sqlite_master and is quoted.
                db.execSQL("DROP TABLE IF EXISTS \"" + name.replace("\"", "\"\"") + "\"");
                info("deprecated table dropped: " + name);
            }
        } catch (Throwable ex) {
            // Any failure, including one partway through the drop loop, ends the method. Tables
            // dropped before it stay dropped, the rest remain, and nothing is thrown to the
            // caller.
            logError("deleteDeprecatedTablesAsSafe", ex);
        }
    }

    /**
     * Returns the DDL in run order, each CREATE TABLE before the indexes on it. Flags are INTEGER
     * 0 or 1 and times are INTEGER milliseconds. Stored objects sit in a NOT NULL json column
     * beside the columns DbApiRead filters, joins or sums on. With AUTOINCREMENT, SQLite never
     * reuses the id of a deleted row, so ORDER BY id in DbApiRead gives insertion order.
     */
    static List<String> createStatements() {
        List<String> sql = new ArrayList<>();
        // A track: the whole PlaylistBaseTrack as JSON, plus the values that are searched and summed.
        sql.add("CREATE TABLE IF NOT EXISTS " + TRACK + " ("
                + "ident TEXT PRIMARY KEY NOT NULL, "
                + "name TEXT, "
                + "artist TEXT, "
                + "loaded INTEGER NOT NULL DEFAULT 0, "
                + "has_error INTEGER NOT NULL DEFAULT 0, "
                + "data_size INTEGER NOT NULL DEFAULT 0, "
                + "json TEXT NOT NULL)");
        // A playlist without its tracks (AnyPlaylist as JSON).
        sql.add("CREATE TABLE IF NOT EXISTS " + PLAYLIST + " ("
                + "ident TEXT PRIMARY KEY NOT NULL, "
                + "type TEXT, "
                + "json TEXT NOT NULL)");
        // The tracks of a playlist in playlist order and in its shuffled order.
        sql.add("CREATE TABLE IF NOT EXISTS " + PLAYLIST_TRACK + " ("
                + "playlist_ident TEXT NOT NULL, "
                + "position INTEGER NOT NULL, "
                + "track_ident TEXT NOT NULL, "
                + "shuffle_position INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (playlist_ident, position))");
        // The PLAYLIST_TRACK key is (playlist_ident, position), so the same track may sit at
        // several positions of one playlist, and shuffle_position defaults to 0. This index serves
        // the DbApiRead lookups by track_ident, such as the NOT EXISTS checks for unused tracks
        // and isTrackEnableToDel.
        sql.add("CREATE INDEX IF NOT EXISTS " + PLAYLIST_TRACK + "_track_idx ON " + PLAYLIST_TRACK + " (track_ident)");
        // content_ident is the track ident that isTrackBelongToAdvert and the unused-track query
        // compare with the TRACK ident.
        sql.add("CREATE TABLE IF NOT EXISTS " + SCHEDULE_AD + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "play_date_time INTEGER NOT NULL, "
                + "content_ident TEXT, "
                + "json TEXT NOT NULL)");
        // Serves the play_date_time range of loadScheduleAd.
        sql.add("CREATE INDEX IF NOT EXISTS " + SCHEDULE_AD + "_time_idx ON " + SCHEDULE_AD + " (play_date_time)");
        // content_kind holds ContentKind.name() values, and record_duration_sec is summed per
        // kind.
        sql.add("CREATE TABLE IF NOT EXISTS " + PLAYING_LOG + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "content_kind TEXT NOT NULL, "
                + "local_data_time_ms INTEGER NOT NULL DEFAULT 0, "
                + "record_duration_sec INTEGER NOT NULL DEFAULT 0, "
                + "json TEXT NOT NULL)");
        // Matches getPlayingLogsByContentKindFtPortion, which filters on content_kind and then
        // reads in id order up to a limit.
        sql.add("CREATE INDEX IF NOT EXISTS " + PLAYING_LOG + "_kind_idx ON " + PLAYING_LOG + " (content_kind, id)");
        // command_state holds AudioOrderCommandStateEnum.name() values. vip is 0 or 1 and sorts
        // vip orders first. local_date_time_ms is compared with now minus an age.
        sql.add("CREATE TABLE IF NOT EXISTS " + AUDIO_ORDER + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id INTEGER, "
                + "track_ident TEXT, "
                + "command_state TEXT, "
                + "vip INTEGER NOT NULL DEFAULT 0, "
                + "local_date_time_ms INTEGER NOT NULL DEFAULT 0, "
                + "json TEXT NOT NULL)");
        // Serves getAudioOrderByServerId.
        sql.add("CREATE INDEX IF NOT EXISTS " + AUDIO_ORDER + "_server_idx ON " + AUDIO_ORDER + " (server_id)");
        // Serves the track_ident filters and subqueries of DbApiRead on audio orders.
        sql.add("CREATE INDEX IF NOT EXISTS " + AUDIO_ORDER + "_track_idx ON " + AUDIO_ORDER + " (track_ident)");
        // server_id defaults to 0 and has no index; getCommandsFromLkByServerId takes the lowest
        // id among equal server ids.
        sql.add("CREATE TABLE IF NOT EXISTS " + COMMANDS_FROM_LK + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id INTEGER NOT NULL DEFAULT 0, "
                + "json TEXT NOT NULL)");
        // name is the primary key, so each setting has at most one value.
        sql.add("CREATE TABLE IF NOT EXISTS " + CONFIG_SETTING + " ("
                + "name TEXT PRIMARY KEY NOT NULL, "
                + "value TEXT)");
        // One row (id 1).
        sql.add("CREATE TABLE IF NOT EXISTS " + QUALITY_OPTIONS + " ("
                + "id INTEGER PRIMARY KEY, "
                + "json TEXT NOT NULL)");
        sql.add("CREATE TABLE IF NOT EXISTS " + SOUND_OPTIONS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "json TEXT NOT NULL)");
        // There is no json column here; getAllWorkFlags reads the two time columns directly.
        sql.add("CREATE TABLE IF NOT EXISTS " + WORK_FLAGS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "last_success_sending_local_time_ms INTEGER NOT NULL DEFAULT 0, "
                + "last_success_last_announce_update_time_ms INTEGER NOT NULL DEFAULT 0)");
        // quality_content_type sits beside the json, but DbApiRead reads only id and json from
        // this table.
        sql.add("CREATE TABLE IF NOT EXISTS " + REQUESTS_TO_CHANGE_CONTENT_QUALITY + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "quality_content_type TEXT, "
                + "json TEXT NOT NULL)");
        return sql;
    }

    /**
     * Reads the volatile field once, so the null check and the call see the same logger.
     */
    private void info(String message) {
        IAppLogger logger = appLogger;
        if (logger != null) {
            logger.info(TAG, message);
        }
    }

    /**
     * Same pattern as info; with a null logger the error is dropped silently.
     */
    private void logError(String message, Throwable ex) {
        IAppLogger logger = appLogger;
        if (logger != null) {
            logger.logError(TAG, message, ex);
        }
    }
}
