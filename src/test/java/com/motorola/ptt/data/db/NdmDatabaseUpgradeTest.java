/*
 * Writes an old call log by hand and lets the content provider's first query trigger its
 * migration, then reads the result through the provider and the Room profile DAO. Both tests keep
 * the same order: wait for MainApp's start-up thread, close and delete the current ndm.db, lay
 * down the legacy file at version 103, and only then create the provider. Queries run through
 * SignedInRest.onWorker, and tearDown stops SignedInRest after each test.
 */
package com.motorola.ptt.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.db.upgrade.newDataModelUpgrader.OldDataModelUpgrader;
import com.motorola.ptt.data.provider.NdmContentProvider;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.repository.SignedInRest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An update over an old release: its call log database (iden_call_log.db, version 103) is renamed and
 * upgraded step by step to the current ndm.db when the new process's provider first opens it; the calls
 * become conversations with their events, and the subscriber's own info moves into the Room profile.
 */
@RunWith(RobolectricTestRunner.class)
public class NdmDatabaseUpgradeTest {

    @After
    public void tearDown() throws Exception {
        SignedInRest.stop();
    }

    /** The start-up probe of MainApp opens ndm.db on its own thread; it finishes before the old file is laid down. */
    private static void awaitStartUpProbe() throws InterruptedException {
        // Looks through every live thread for a frame from a nested or anonymous MainApp class,
        // then joins that thread for at most 10000 ms; the break stops scanning the rest of its
        // stack once it matches.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(MainApp.class.getName() + "$")) {
                    thread.join(10000);
                    break;
                }
            }
        }
    }

    /** The old release's call log, its calls table as version 103 made it, still empty. */
    private static SQLiteDatabase oldCallLog(File legacy) {
        // openOrCreateDatabase fails if the parent directory is missing, so the databases
        // directory is created first.
        legacy.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        old.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
                + "duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, "
                + "subtype INTEGER, auxdata TEXT)");
        return old;
    }

    /**
     * Inserts one call row, with "new" and "subtype" fixed at 0; auxData is either null or the
     * own-info intent URI.
     */
    private static void call(SQLiteDatabase db, String number, int type, int numberType, long date, int duration,
            String auxData) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("numbertype", numberType);
        values.put("date", date);
        values.put("duration", duration);
        values.put("new", 0);
        values.put("subtype", 0);
        values.put("auxdata", auxData);
        db.insert("calls", null, values);
    }

    /**
     * Reads one named column from every row as strings, and always closes the cursor, even when
     * the column is missing and getColumnIndexOrThrow throws.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    @Test
    public void anOldCallLogBecomesConversationsAndTheOwnInfoAProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        awaitStartUpProbe();
        DispatchUser.closeDatabase();
        // With ndm.db gone, the helper has no current database to open when the provider starts.
        app.deleteDatabase("ndm.db");
        // The own dispatch id equals the second field of the own-info string and the key the
        // profile is looked up by below.
        MainApp.getInstance().getIpDispatch().setDispatchId("55*100*1");
        long now = System.currentTimeMillis();
        // The own info is packed as a string extra and serialised with toUri(0) so that it fits
        // the auxdata text column.
        String ownInfo = new Intent().putExtra("motorola.intent.extra.MYINFO_XMPP",
                "Alice;55*100*1;55*100*9;+5511990000001;2;;;alice@company.example;1;;").toUri(0);

        File legacy = app.getDatabasePath("iden_call_log.db");
        SQLiteDatabase old = oldCallLog(legacy);
        // Calls from 60 s and 30 s ago; sorting by timestamp puts them in this order, so the
        // expected directions follow these two rows.
        call(old, "55*100*2", 1, 1001, now - 60000, 30, null);
        call(old, "55*100*3", 2, 1004, now - 30000, 12, ownInfo);
        // Version 103 is the starting point for the step-by-step upgrade.
        old.setVersion(103);
        old.close();

        // The new release's process creates its provider, whose database helper finds the old file.
        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);
        List<String> addresses = SignedInRest.onWorker(() -> column(app.getContentResolver()
                .query(NdmContract.CONVERSATION_URI, null, null, null, "address"), "address"));
        // Sorting by address puts 55*100*2 before 55*100*3; one conversation per called number.
        assertEquals(List.of("55*100*2", "55*100*3"), addresses);
        // The legacy file must no longer exist under its old name.
        assertFalse(legacy.exists());
        List<String> events = SignedInRest.onWorker(() -> column(app.getContentResolver().query(
                NdmContract.CONVERSATION_EVENTS_VIEW_URI, null, null, null, "timestamp"), "direction"));
        assertEquals(List.of("0", "1"), events);

        ProfileView own = SignedInRest.onWorker(() -> AppDatabase.getInstance(app).profileDao().selectProfile("55*100*1"));
        assertEquals("Alice", own.getProfile().getName());
        assertEquals("alice@company.example", own.getEmails().get(0).getEmail());
        assertEquals("55*100*9", own.getUfmis().get(0).getUfmi());
    }

    @Test
    public void aCallWithAnEmptyLocationStillBecomesAConversation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        awaitStartUpProbe();
        DispatchUser.closeDatabase();
        app.deleteDatabase("ndm.db");
        long now = System.currentTimeMillis();

        SQLiteDatabase old = oldCallLog(app.getDatabasePath("iden_call_log.db"));
        call(old, "55*100*2", 1, 1001, now - 60000, 30, null);
        old.setVersion(103);
        // The old release's last steps (up to 111) add location_data, which this call left empty.
        new OldDataModelUpgrader().upgrade(old);
        old.execSQL("UPDATE calls SET location_data = ''");
        old.close();

        Robolectric.setupContentProvider(NdmContentProvider.class, NdmContract.AUTHORITY);
        List<String> addresses = SignedInRest.onWorker(() -> column(app.getContentResolver()
                .query(NdmContract.CONVERSATION_URI, null, null, null, "address"), "address"));
        assertEquals(List.of("55*100*2"), addresses);
    }
}
