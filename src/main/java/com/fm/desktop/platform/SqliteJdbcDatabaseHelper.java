package com.fm.desktop.platform;

import com.fm.libcore4all.core.interfaces.SQLITE;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The desktop database: one SQLite file in a given folder, reached through sqlite-jdbc over a
 * single connection. The contract is the one written on {@link SQLITE}. All statements share the
 * one connection under one lock; a transaction keeps the lock from begin to end, so other threads
 * wait until it is over.
 */
public class SqliteJdbcDatabaseHelper implements SQLITE.SQLITEDatabaseHelper {

    private final File folder;
    /**
     * Reentrant so a thread already inside a transaction can run statements, and init can call its
     * own methods, without deadlocking.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * One entry per open transaction level of the owning thread: whether that level was marked
     * successful.
     */
    private final Deque<Boolean> transactionLevels = new ArrayDeque<>();
    /**
     * Cleared when any level ends unmarked and checked only when the outermost level ends; each
     * outermost begin resets it to true.
     */
    private boolean allLevelsSuccessful;
    /**
     * Changed only under the lock, and volatile so connection() on any thread sees the latest
     * value.
     */
    private volatile Connection connection;
    private volatile File databaseFile;

    public SqliteJdbcDatabaseHelper(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean databaseExists(String databaseName) {
        return new File(folder, databaseName).isFile();
    }

    @Override
    public void init(String databaseName, int version, SQLITE.DatabaseUpdater updater) throws Exception {
        lock.lock();
        try {
            // Throws only when the folder is missing and cannot be created.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new SQLITE.SQLITEException("cannot create database folder " + folder, null);
            }
            File file = new File(folder, databaseName);
            // The new connection is opened before the old one is closed, so if opening fails the
            // old one stays in place.
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            close();
            connection = conn;
            databaseFile = file;

            // SQLite starts a new file at user_version 0, which is why 0 means create; e.g. a
            // stored 2 with version 4 calls onUpgrade(this, 2, 4).
            int oldVersion = getVersion();
            if (oldVersion == version) {
                return;
            }
            if (oldVersion > version) {
                throw new SQLITE.SQLITEException("cannot downgrade database " + databaseName + " from version "
                        + oldVersion + " to " + version, null);
            }
            // The updater's work and the version bump share one transaction, so if the updater
            // throws, endTransaction rolls back and the stored version stays old.
            beginTransaction();
            try {
                if (oldVersion == 0) {
                    updater.onCreate(this);
                } else {
                    updater.onUpgrade(this, oldVersion, version);
                }
                // PRAGMA takes no parameters; version is an int, so nothing but digits goes in.
                execSQL("PRAGMA user_version = " + version);
                setTransactionSuccessful();
            } finally {
                endTransaction();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public File getFullPathToDatabase() {
        return databaseFile;
    }

    @Override
    public int getVersion() {
        List<Map<String, Object>> rows = query("PRAGMA user_version");
        return ((Number) rows.get(0).values().iterator().next()).intValue();
    }

    @Override
    public void execSQL(String sql, Object... args) {
        lock.lock();
        try (PreparedStatement st = prepare(sql, args)) {
            st.execute();
        } catch (SQLException e) {
            throw failure(sql, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Map<String, Object>> query(String sql, Object... args) {
        lock.lock();
        try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            int columns = meta.getColumnCount();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= columns; i++) {
                    Object value = rs.getObject(i);
                    // Small integer types are widened to Long and Float to Double, so integer
                    // columns always come back as Long and float columns as Double.
                    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                        value = ((Number) value).longValue();
                    } else if (value instanceof Float) {
                        value = ((Float) value).doubleValue();
                    }
                    // Keyed by column label, so an alias such as SELECT count(*) AS n gives key n.
                    // LinkedHashMap keeps the column order, and a repeated label keeps only the
                    // last value.
                    row.put(meta.getColumnLabel(i), value);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw failure(sql, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long insert(String sql, Object... args) {
        lock.lock();
        try {
            int changed;
            try (PreparedStatement st = prepare(sql, args)) {
                changed = st.executeUpdate();
            }
            // When nothing was inserted, e.g. INSERT OR IGNORE meeting a duplicate, the method
            // returns -1 instead of an older rowid.
            if (changed == 0) {
                return -1;
            }
            // Read under the same lock on the same connection, so no other insert through this
            // helper can come in between and change the rowid.
            try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int updateDelete(String sql, Object... args) {
        lock.lock();
        try (PreparedStatement st = prepare(sql, args)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        try {
            // Only the outermost begin turns off auto-commit and resets the success flag; inner
            // levels only push an entry.
            if (transactionLevels.isEmpty()) {
                connection().setAutoCommit(false);
                allLevelsSuccessful = true;
            }
            // Each level starts unmarked, so a level ended without setTransactionSuccessful makes
            // the whole transaction roll back.
            transactionLevels.push(Boolean.FALSE);
        } catch (SQLException e) {
            // On failure the lock taken above is released before throwing, because no
            // endTransaction will follow.
            lock.unlock();
            throw failure("BEGIN", e);
        }
    }

    @Override
    public void setTransactionSuccessful() {
        // The lock check ties the call to the thread that began the transaction.
        if (!lock.isHeldByCurrentThread() || transactionLevels.isEmpty()) {
            throw new IllegalStateException("no transaction is open on this thread");
        }
        // Replaces the top entry, so only the innermost open level is marked.
        transactionLevels.pop();
        transactionLevels.push(Boolean.TRUE);
    }

    @Override
    public void endTransaction() {
        if (!lock.isHeldByCurrentThread() || transactionLevels.isEmpty()) {
            throw new IllegalStateException("no transaction is open on this thread");
        }
        try {
            // Example: outer begin, inner begin, inner marked and ended, outer ended unmarked. The
            // outer pop clears allLevelsSuccessful, and the outermost end then rolls back the work
            // of both levels.
            if (!transactionLevels.pop()) {
                allLevelsSuccessful = false;
            }
            if (transactionLevels.isEmpty()) {
                Connection conn = connection();
                try {
                    if (allLevelsSuccessful) {
                        conn.commit();
                    } else {
                        conn.rollback();
                    }
                } finally {
                    // Auto-commit is turned back on even when commit or rollback fails, so later
                    // plain statements do not run inside an open transaction.
                    conn.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw failure(allLevelsSuccessful ? "COMMIT" : "ROLLBACK", e);
        } finally {
            // Releases the hold taken by the matching beginTransaction at every level, so the lock
            // count goes back down in step with the levels.
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            Connection conn = connection;
            // The field is cleared before closing, so even if close throws, later calls fail with
            // "not open" instead of using a closed connection.
            connection = null;
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            throw failure("close", e);
        } finally {
            lock.unlock();
        }
    }

    private Connection connection() {
        Connection conn = connection;
        if (conn == null) {
            throw new IllegalStateException("database is not open: call init first");
        }
        return conn;
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement st = connection().prepareStatement(sql);
        try {
            // A null args array binds nothing. Parameters are 1-based, so args[0] fills the first
            // "?".
            for (int i = 0; args != null && i < args.length; i++) {
                bind(st, i + 1, args[i]);
            }
        } catch (SQLException e) {
            // Closed here on a bind failure, because the caller's try-with-resources never
            // receives the statement.
            st.close();
            throw e;
        }
        return st;
    }

    private static void bind(PreparedStatement st, int index, Object value) throws SQLException {
        if (value == null) {
            st.setNull(index, java.sql.Types.NULL);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, since SQLite has no boolean type.
            st.setLong(index, ((Boolean) value) ? 1L : 0L);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            st.setLong(index, ((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            st.setDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            st.setBytes(index, (byte[]) value);
        } else if (value instanceof String) {
            st.setString(index, (String) value);
        } else {
            st.setObject(index, value);
        }
    }

    private static SQLITE.SQLITEException failure(String sql, SQLException e) {
        return new SQLITE.SQLITEException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }
}
