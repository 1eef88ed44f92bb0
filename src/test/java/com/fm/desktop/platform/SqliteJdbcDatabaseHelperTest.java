/*
 * Tests SqliteJdbcDatabaseHelper on files in a temporary folder, with a fresh helper for each
 * test. The recording Updater shows which schema callbacks init triggered. The first test runs
 * create, reopen at the same version, upgrade and a refused downgrade on one file. The second test
 * shows that a nested transaction level left unmarked discards the whole outer transaction.
 */
package com.fm.desktop.platform;

import com.fm.libcore4all.core.interfaces.SQLITE;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The desktop database helper: schema creation and upgrade through the updater, and nested
 * transactions.
 */
public class SqliteJdbcDatabaseHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SqliteJdbcDatabaseHelper helper;

    /**
     * Version 1 has table t; version 2 adds column extra. Records the calls it got.
     */
    static class Updater implements SQLITE.DatabaseUpdater {
        /**
         * The same Updater is reused across the reopen in the first test, so this list shows every
         * callback on that file in order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(SQLITE.SQLITEDatabaseHelper db) {
            calls.add("create");
            db.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, score REAL, data BLOB, flag INTEGER)");
        }

        @Override
        public void onUpgrade(SQLITE.SQLITEDatabaseHelper db, int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + "->" + newVersion);
            // The upgrade adds the column without checking versions, so it fits only the 1 to 2
            // step.
            db.execSQL("ALTER TABLE t ADD COLUMN extra TEXT");
        }
    }

    @Before
    public void setUp() {
        // The helper is only pointed at the folder here; no database exists until init.
        helper = new SqliteJdbcDatabaseHelper(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // The first test has already closed helper when this runs, so close must tolerate a second
        // call.
        helper.close();
    }

    @Test
    public void initCreatesThenUpgradesAndRefusesDowngrade() throws Exception {
        // The database file does not exist before init creates it.
        assertFalse(helper.databaseExists("player.db"));
        Updater updater = new Updater();
        helper.init("player.db", 1, updater);
        assertTrue(helper.databaseExists("player.db"));
        assertEquals(1, helper.getVersion());
        helper.close();

        // A new helper on the same folder reads the stored version back from the file.
        SqliteJdbcDatabaseHelper reopened = new SqliteJdbcDatabaseHelper(tmp.getRoot());
        // Reopening at the stored version 1 must call neither callback; the calls list below
        // proves it.
        reopened.init("player.db", 1, updater);
        reopened.init("player.db", 2, updater);
        assertEquals(2, reopened.getVersion());
        assertEquals(java.util.Arrays.asList("create", "upgrade 1->2"), updater.calls);
        // This UPDATE fails unless the upgrade really added column extra.
        reopened.execSQL("UPDATE t SET extra = ?", "column added by the upgrade");

        try {
            // The AssertionError from fail is not an SQLITEException, so a downgrade that succeeds
            // still fails the test.
            reopened.init("player.db", 1, updater);
            fail("a downgrade must fail");
        } catch (SQLITE.SQLITEException expected) {
            // refused
        } finally {
            reopened.close();
        }
    }

    @Test
    public void transactionCommitsOnlyWhenEveryLevelSucceeded() throws Exception {
        helper.init("player.db", 1, new Updater());

        // One level marked successful: "kept" is committed when endTransaction runs.
        helper.beginTransaction();
        try {
            helper.insert("INSERT INTO t (name) VALUES (?)", "kept");
            helper.setTransactionSuccessful();
        } finally {
            helper.endTransaction();
        }

        // The outer level is marked successful and the inner one is not. The result holds only
        // "kept", so the "outer" row is rolled back along with the inner one.
        helper.beginTransaction();
        try {
            helper.insert("INSERT INTO t (name) VALUES (?)", "outer");
            helper.beginTransaction();
            try {
                helper.insert("INSERT INTO t (name) VALUES (?)", "inner, not marked successful");
            } finally {
                // Ending an unmarked inner level must not throw; the outer level still runs to its
                // own end.
                helper.endTransaction();
            }
            helper.setTransactionSuccessful();
        } finally {
            helper.endTransaction();
        }

        // Rows come back in insertion order through the AUTOINCREMENT id.
        List<Map<String, Object>> rows = helper.query("SELECT name FROM t ORDER BY id");
        assertEquals(1, rows.size());
        assertEquals("kept", rows.get(0).get("name"));
    }
}
