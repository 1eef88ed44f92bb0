/*
 * Groups the database contract in one interface: DatabaseUpdater, which a caller implements to
 * create and migrate the schema; SQLITEDatabaseHelper, which each platform implements to run SQL;
 * and SQLITEException for failures. A caller may first ask databaseExists, must call init once
 * with its updater, and only then use the statement and transaction methods. Schema building
 * happens only inside init, on the same helper the updater receives.
 */
package com.fm.libcore4all.core.interfaces;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The platform's SQLite database, as the shared library sees it. Each platform supplies one
 * {@link SQLITEDatabaseHelper} through {@code PlatformWrapper.getDatabaseHelper()}; the database
 * layer ({@code com.fm.jdbc.DbApi}) runs all its SQL through it.
 *
 * <p>Contract of {@link SQLITEDatabaseHelper}:
 * <ul>
 * <li>{@code databaseExists(name)} tells whether a database file of that name is already in the
 * helper's folder; {@code init(name, version, updater)} opens (creating if needed) that file and
 * brings its schema to {@code version}: a new database (stored version 0) gets
 * {@link DatabaseUpdater#onCreate}, an older one gets {@link DatabaseUpdater#onUpgrade}; both run in
 * one transaction, after which the stored version ({@code PRAGMA user_version}) is {@code version}.
 * A stored version above {@code version} fails init. Every other method needs a finished init.</li>
 * <li>SQL takes its values as {@code ?} parameters, bound in order from {@code args}: {@code null}
 * binds NULL, Integer/Long/Short/Byte bind as integer, Boolean as 1/0, Float/Double as real,
 * byte[] as blob, String as text; anything else is bound as JDBC {@code setObject} binds it.</li>
 * <li>{@code execSQL} runs a statement that returns no rows (DDL, PRAGMA writes...);
 * {@code insert} runs an INSERT and returns the rowid of the inserted row, or -1 when no row was
 * inserted (e.g. {@code INSERT OR IGNORE} that ignored it); {@code updateDelete} runs an UPDATE or
 * DELETE and returns the number of rows changed; {@code query} runs a SELECT and returns every row
 * as a map from column label to value, in column order: INTEGER values come back as Long, REAL as
 * Double, TEXT as String, BLOB as byte[], NULL as null.</li>
 * <li>Transactions follow the Android pattern: {@code beginTransaction(); try { ...;
 * setTransactionSuccessful(); } finally { endTransaction(); }}. While a thread holds a transaction,
 * other threads' statements wait for it to end. Transactions nest: the outermost
 * {@code endTransaction} commits only if every level was marked successful, else it rolls back.</li>
 * <li>Failures of SQL are thrown as the unchecked {@link SQLITEException}.</li>
 * <li>{@code getVersion()} returns the stored schema version; {@code getFullPathToDatabase()} the
 * file of the opened database; {@code close()} closes it.</li>
 * </ul>
 */
public interface SQLITE {

    /**
     * Builds and migrates the schema; called by {@link SQLITEDatabaseHelper#init} inside a
     * transaction, with the helper itself to run SQL on.
     */
    interface DatabaseUpdater {
        /**
         * The database is new: create every table of the current version.
         */
        void onCreate(SQLITEDatabaseHelper db) throws Exception;

        /**
         * The stored schema is {@code oldVersion}, older than {@code newVersion}: migrate it.
         */
        void onUpgrade(SQLITEDatabaseHelper db, int oldVersion, int newVersion) throws Exception;
    }

    /**
     * The single object a platform hands out for all SQL; DbApi goes through it for every
     * statement.
     */
    interface SQLITEDatabaseHelper {
        /**
         * The only method besides init that may run before init.
         */
        boolean databaseExists(String databaseName);

        /**
         * A failing updater or a stored version newer than version makes this throw, leaving the
         * other methods unusable.
         */
        void init(String databaseName, int version, DatabaseUpdater updater) throws Exception;

        File getFullPathToDatabase();

        /**
         * After a successful init this equals the version passed to init.
         */
        int getVersion();

        /**
         * The values follow as varargs, one per ?, so two placeholders take two trailing
         * arguments.
         */
        void execSQL(String sql, Object... args);

        List<Map<String, Object>> query(String sql, Object... args);

        /**
         * Compare the result with -1 to tell an ignored INSERT OR IGNORE from a real insert.
         */
        long insert(String sql, Object... args);

        /**
         * For example, a DELETE whose WHERE matches three rows returns 3, and one that matches
         * none returns 0.
         */
        int updateDelete(String sql, Object... args);

        /**
         * Statements on other threads wait while this transaction is open, so keep it short.
         */
        void beginTransaction();

        void setTransactionSuccessful();

        /**
         * Must run in a finally block; when nested, an inner level left unmarked makes the
         * outermost end roll back even if the outer level was marked.
         */
        void endTransaction();

        void close();
    }

    /**
     * A failure of the database, carrying the driver's exception as cause.
     */
    class SQLITEException extends RuntimeException {
        /**
         * Keeps the driver's exception as the cause, so its details stay reachable through
         * getCause.
         */
        public SQLITEException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
