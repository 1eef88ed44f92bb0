/*
 * Holds the single database helper, the Jackson mapper and the logger shared by DbApiRead and
 * DbApiWrite, and builds both in the constructor, passing the reader to the writer. Beside those
 * getters it offers the helpers every query relies on. chunks and placeholders build IN lists
 * within the platform's bound-variable limit. toJson and fromJson handle the json columns.
 * getString, getLong, getBoolean and firstLong read the row maps the helper returns. Conversion
 * failures surface as the unchecked SQLITEException.
 */
package com.fm.jdbc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.SQLITE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The player's local database: one SQLite database reached through the platform's
 * {@link SQLITE.SQLITEDatabaseHelper}, with the reads in {@link DbApiRead} and the writes in
 * {@link DbApiWrite}. The schema is made by {@link DatabaseUpdater}.
 * <p>
 * Objects that are stored whole are kept as Jackson JSON in a "json" column; the values that
 * queries filter or sort on are kept in columns of their own. Callers serialize their writes by
 * locking the object {@link #getDbApiWrite()} returns.
 */
public class DbApi {

    private static final String TAG = DbApi.class.getName();

    /** Bound variables per statement on Android, whose older SQLite allows at most 999. */
    private static final int MAX_ARGS_ANDROID = 900;
    /** Bound variables per statement elsewhere (sqlite-jdbc allows 32766). */
    private static final int MAX_ARGS_DESKTOP = 10000;

    private final SQLITE.SQLITEDatabaseHelper dbHelper;
    /**
     * Volatile, so a logger set by setAppLogger is seen by every thread that logs afterwards.
     */
    private volatile IAppLogger appLogger;
    /**
     * Never null, because the constructor falls back to a plain ObjectMapper.
     */
    private final ObjectMapper objectMapper;
    /**
     * Chooses the IN-list size returned by getMaxArgsPerStatement.
     */
    private final boolean androidOs;
    private final DbApiRead dbApiRead;
    private final DbApiWrite dbApiWrite;

    public DbApi(SQLITE.SQLITEDatabaseHelper dbHelper, IAppLogger appLogger, ObjectMapper objectMapper, boolean androidOs) {
        this.dbHelper = dbHelper;
        this.appLogger = appLogger;
        this.objectMapper = objectMapper != null ? objectMapper : new ObjectMapper();
        this.androidOs = androidOs;
        // The reader is built first because DbApiWrite takes it as an argument.
        this.dbApiRead = new DbApiRead(this);
        this.dbApiWrite = new DbApiWrite(this, dbApiRead);
    }

    public void setAppLogger(IAppLogger appLogger) {
        this.appLogger = appLogger;
    }

    public DbApiRead getDbApiRead() {
        return dbApiRead;
    }

    public DbApiWrite getDbApiWrite() {
        return dbApiWrite;
    }

    // ------------------------------------------------------------------ shared by read and write

    SQLITE.SQLITEDatabaseHelper getDbHelper() {
        return dbHelper;
    }

    IAppLogger getAppLogger() {
        return appLogger;
    }

    /**
     * Reads the field once, so a concurrent setAppLogger(null) cannot slip between the check and
     * the call.
     */
    void logError(String tag, String message, Throwable ex) {
        IAppLogger logger = appLogger;
        if (logger != null) {
            logger.logError(tag, message, ex);
        }
    }

    /** How many values go into one "IN (...)" list. */
    int getMaxArgsPerStatement() {
        return androidOs ? MAX_ARGS_ANDROID : MAX_ARGS_DESKTOP;
    }

    /** The list cut into parts no longer than {@link #getMaxArgsPerStatement()}. */
    <T> List<List<T>> chunks(Collection<T> values) {
        // Fills each list up to the limit and then starts a new one. For example, 2000 values on
        // Android (limit 900) give lists of 900, 900 and 200. The collection's order is kept. An
        // empty collection gives no list at all, so callers run no query.
        List<List<T>> result = new ArrayList<>();
        int max = getMaxArgsPerStatement();
        List<T> current = new ArrayList<>();
        for (T value : values) {
            current.add(value);
            if (current.size() >= max) {
                result.add(current);
                current = new ArrayList<>();
            }
        }
        if (!current.isEmpty()) {
            result.add(current);
        }
        return result;
    }

    /** "?, ?, ?" for count values. */
    static String placeholders(int count) {
        // placeholders(3) gives "?, ?, ?", and placeholders(0) gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        return sb.toString();
    }

    String toJson(ObjectMapper mapper, Object value) {
        try {
            // A null mapper falls back to the shared one. writer().without(...) configures a new
            // ObjectWriter and leaves the mapper unchanged. With FAIL_ON_EMPTY_BEANS off, a value
            // with no properties is written as {} instead of failing.
            return (mapper != null ? mapper : objectMapper).writer()
                    .without(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                    .writeValueAsString(value);
        } catch (Exception ex) {
            // Jackson's checked exceptions are wrapped in the unchecked SQLITEException, so
            // callers see a single failure type.
            throw new SQLITE.SQLITEException("cannot convert " + value.getClass().getSimpleName() + " to JSON", ex);
        }
    }

    String toJson(Object value) {
        return toJson(objectMapper, value);
    }

    /** The value as a JSON object tree. */
    ObjectNode toJsonObject(Object value) {
        String json = toJson(value);
        try {
            // A value that serializes to something other than an object, such as an array, fails
            // this cast; the ClassCastException is caught below and wrapped like a parse failure.
            return (ObjectNode) objectMapper.readTree(json);
        } catch (Exception ex) {
            throw new SQLITE.SQLITEException("cannot convert " + value.getClass().getSimpleName() + " to a JSON object", ex);
        }
    }

    <T> T fromJson(ObjectMapper mapper, String json, Class<T> clazz) {
        // A NULL json column reads as a null object rather than an error.
        if (json == null) {
            return null;
        }
        try {
            // With FAIL_ON_UNKNOWN_PROPERTIES off, JSON carrying fields the class lacks is still
            // read, and those fields are ignored.
            return (mapper != null ? mapper : objectMapper).readerFor(clazz)
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(json);
        } catch (Exception ex) {
            throw new SQLITE.SQLITEException("cannot read " + clazz.getSimpleName() + " from JSON", ex);
        }
    }

    <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(objectMapper, json, clazz);
    }

    ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    static String getString(Map<String, Object> row, String column) {
        // Any non-null value becomes text through toString, so an INTEGER column yields its
        // digits.
        Object value = row.get(column);
        return value == null ? null : value.toString();
    }

    static long getLong(Map<String, Object> row, String column) {
        Object value = row.get(column);
        // NULL and any value that is not a Number, such as text, read as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    static boolean getBoolean(Map<String, Object> row, String column) {
        // Any non-zero number is true; NULL and 0 are false.
        return getLong(row, column) != 0L;
    }

    /** The first column of the first row as a number, 0 when there is no row or it is NULL. */
    static long firstLong(List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0L;
        }
        // Takes whichever value the row map yields first, so it suits single-column results such
        // as SELECT COUNT(*) or SUM(...).
        Object value = rows.get(0).values().iterator().next();
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
