/*
 * Checks DbUtils.executeSqlScript on an in-memory database: a script of several statements runs
 * them all, and a failing statement undoes the statements before it.
 */
package com.motorola.ptt.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {
    private SQLiteDatabase db;

    @Before
    public void open() {
        // create(null) makes a new in-memory database for each test, so table t never carries over
        // between tests.
        db = SQLiteDatabase.create(null);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void scriptRunsEveryStatement() {
        DbUtils.executeSqlScript(db, "CREATE TABLE t (a INTEGER); INSERT INTO t VALUES (1); INSERT INTO t VALUES (2)");
        assertEquals(2, count());
    }

    @Test
    public void failingStatementRollsBackTheWholeScript() {
        DbUtils.executeSqlScript(db, "CREATE TABLE t (a INTEGER)");
        try {
            DbUtils.executeSqlScript(db, "INSERT INTO t VALUES (1); INSERT INTO missing VALUES (2)");
            fail("the second statement names no table");
        } catch (SQLException expected) {
            // The first INSERT ran but was rolled back, so t has no rows; the table survives
            // because it was created by a separate, earlier call.
            assertEquals(0, count());
        }
    }

    private int count() {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM t", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
