/*
 * Opens the app's SQLite database through a shared helper, moving a database file kept under an
 * older name into place before first use. A fresh database gets the full schema from createTables.
 * An existing one is raised one version step at a time by upgraders chosen from its current
 * version. If a step throws, onUpgrade stops and sets mFailedUpgrade, and the onOpen that follows
 * drops all tables and views, rebuilds the schema and resets a stored preference, so a failed
 * upgrade ends in an empty current-schema database. Foreign keys are switched on whenever the
 * connection is writable and outside a transaction.
 */
package com.motorola.ptt.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.data.db.upgrade.DbUpgraderFactory;
import com.motorola.ptt.data.db.upgrade.IDbUpgrader;
import com.motorola.ptt.data.db.upgrade.exception.DbUpgradeException;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;

public class NdmDatabaseHelper extends SQLiteOpenHelper {
    private final static String TAG = "NdmDatabaseHelper";
    /**
     * Name of the file used by earlier installs; the constructor renames it to DATABASE_NAME so
     * its rows and stored version carry over.
     */
    private final static String OLD_DATABASE_NAME = "iden_call_log.db";
    private final static String DATABASE_NAME = "ndm.db";
    /**
     * Target schema version: onCreate builds this schema directly, while an older stored version
     * makes onUpgrade step through upgraders until the database reports this value.
     */
    private final static int DATABASE_VERSION = 120;

    /**
     * Shared helper for ordinary contexts; the test contexts checked in getInstance never use it.
     */
    private static NdmDatabaseHelper sSingleton;

    /**
     * Set by onUpgrade when an upgrader throws and read by onOpen, which runs afterwards during
     * the same open and then wipes and recreates the schema; onOpen clears it again whatever the
     * outcome.
     */
    private boolean mFailedUpgrade;

    /**
     * SQLiteOpenHelper does not open the file when it is constructed, so the rename below happens
     * before the first open reads ndm.db. For example, an old file at version 112 becomes ndm.db
     * and the next open upgrades it from 112.
     */
    private NdmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        File oldDb = context.getDatabasePath(OLD_DATABASE_NAME);
        if (oldDb.exists()) {
            File newDb = context.getDatabasePath(DATABASE_NAME);
            oldDb.renameTo(newDb);
        }
    }

    /**
     * Returns a new helper on every call for the two test context classes named below, so each
     * test gets its own database. Any other context gets the single shared instance, created under
     * a class lock the first time; later calls return that instance whatever context they pass.
     */
    public static NdmDatabaseHelper getInstance(Context context) {
        if ((context.getClass().getName().equals("android.test.IsolatedContext") || context.getClass().getName().equals("android.test.RenamingDelegatingContext"))) {
            // If running a test case - use an isolated Db.
            return new NdmDatabaseHelper(context);
        } else {
        	// Checked again inside the lock so two threads that both pass the first check still
        	// create only one helper.
        	if (sSingleton == null) {
        		synchronized (NdmDatabaseHelper.class) {
        			if (sSingleton == null) {
                    	sSingleton = new NdmDatabaseHelper(context);
        			}
        		}
        	}
        	
            return sSingleton;
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs after onCreate or onUpgrade within the same open, so a failure flagged during
        // upgrade is handled here on that same open.
        super.onOpen(db);
        enableFkConstraints(db);

        if (mFailedUpgrade) {
            // Recovery: drop everything the schema may contain, build the current schema from
            // scratch, then set preference_last_xmpp_detach to 0 in the app's default preferences.
            try {
                dropTables(db);
                onCreate(db);
                PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                        .edit().putLong("preference_last_xmpp_detach", 0L).apply();
            } catch (Exception e) {
                // A failure during recovery is only reported to Crashlytics and not rethrown, so
                // the open itself still completes.
                FirebaseCrashlytics.getInstance().log("6DB clear-up failed after a failed attempt to upgrade the db.");
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // Cleared in finally so the wipe runs at most once per failed upgrade, even when
                // the wipe itself throws.
                mFailedUpgrade = false;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        OLog.v(TAG, "onCreate");
        enableFkConstraints(db);
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        enableFkConstraints(db);

        // Each pass picks the upgrader for the version the database reports now, and each upgrader
        // must raise that version with setVersion or this loop never ends. For example, stored
        // version 112 runs the step that sets 113, then the step for 113, and so on up to
        // newVersion. oldVersion is not read; the loop uses the live version after each step.
        while (db.getVersion() < newVersion) {
            DbUpgraderFactory factory = new DbUpgraderFactory();
            IDbUpgrader upgrader;
            try {
                upgrader = factory.getDbUpgrader(db.getVersion());
            } catch (DbUpgradeException e) {
                // A version with no upgrader is rethrown unchecked, which aborts the open rather
                // than setting the wipe flag.
                throw new IllegalStateException(e);
            }
            try {
                upgrader.upgrade(db);
            } catch (Throwable ex) {
                OLog.e(TAG, "Failed to upgrade database, clearing all data.", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
                mFailedUpgrade = true;
                break;
            }
        }
    }

    /**
     * Uses IF EXISTS on every name, so a database left at any intermediate version is cleared
     * without errors about missing tables or views.
     */
    private void dropTables(SQLiteDatabase db) {
        DbUtils.executeSqlScript(db,
                "DROP TABLE IF EXISTS capabilities;" +
                "DROP TABLE IF EXISTS calls;" +
                "DROP TABLE IF EXISTS crowd;" +
                "DROP TABLE IF EXISTS crowd_member;" +
                "DROP TABLE IF EXISTS addresses;" +
                "DROP TABLE IF EXISTS threads;" +
                "DROP TABLE IF EXISTS conversation;" +
                "DROP TABLE IF EXISTS conversation_events;" +
                "DROP VIEW  IF EXISTS new_events;" +
                "DROP TABLE IF EXISTS media;" +
                "DROP TABLE IF EXISTS location;" +
                "DROP TABLE IF EXISTS crowd;" +
                "DROP TABLE IF EXISTS crowd_member;" +
                "DROP TABLE IF EXISTS capabilities;" +
                "DROP TABLE IF EXISTS new_contacts;" +
                "DROP TABLE IF EXISTS status;" +
                "DROP TABLE IF EXISTS campaign;" +
                "DROP VIEW  IF EXISTS conversation_events_view;" +
                "DROP TABLE IF EXISTS live_location;"
        );
    }

    /**
     * Called at the start of onOpen, onCreate and onUpgrade. SQLiteOpenHelper runs onCreate and
     * onUpgrade inside its own transaction, so there the guard skips the call and the onOpen call
     * is the one that takes effect.
     */
    private void enableFkConstraints(SQLiteDatabase db) {
        // FK constraints cannot be enabled while in a transaction
        if (!db.isReadOnly() && !db.inTransaction()) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Builds the current schema. Delete rules chain through it when foreign keys are on: deleting
     * a crowd removes its crowd_member and conversation rows, a removed conversation removes its
     * conversation_events, and a removed event removes its status rows. Deleting a location or
     * live_location row removes the events that point to it, while deleting a media row only sets
     * media_id to NULL. In conversation_events_view an event appears once per status row, or once
     * with NULL status columns if it has none.
     */
    private void createTables(SQLiteDatabase db) {
        // Location Table
        db.execSQL("CREATE TABLE location (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_id TEXT, " +
                "latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL);"
        );

        // Capabilities Table
        db.execSQL("CREATE TABLE capabilities (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "address TEXT NOT NULL UNIQUE, " +
                "timestamp INTEGER NOT NULL, " +
                "type_bitmask TEXT NOT NULL, " +
                "omicron_call_fail_count INTEGER, " +
                "omicron_call_fail_timestamp INTEGER);"
        );

        // Crowd Table
        db.execSQL("CREATE TABLE crowd (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "alias TEXT, " +
                "alias_normalized TEXT, " +
                "address TEXT NOT NULL UNIQUE, " +
                "owner_address TEXT NOT NULL, " +
                "version INTEGER NOT NULL, " +
                "is_active INTEGER NOT NULL DEFAULT 0, " +
                "voice_note_enabled INTEGER NOT NULL DEFAULT 0);"
        );

        // Crowd Member Table
        db.execSQL("CREATE TABLE crowd_member (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "address TEXT, " +
                "crowd_id INTEGER NOT NULL REFERENCES crowd ON DELETE CASCADE, " +
                "android_contact_id INTEGER," +
                "UNIQUE (crowd_id, address));"
        );

        // Live Location Table
        db.execSQL("CREATE TABLE live_location (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "latitude REAL NOT NULL, " +
                "longitude REAL NOT NULL, " +
                "last_updated INTEGER NOT NULL DEFAULT 0, " +
                "duration INTEGER NOT NULL, " +
                "session_number TEXT);"
        );

        // Conversation Table
        db.execSQL("CREATE TABLE conversation (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "address TEXT NOT NULL UNIQUE, " +
                "crowd_id INTEGER REFERENCES crowd ON DELETE CASCADE, " +
                "last_event_timestamp INTEGER" +
                ");"
        );

        // Conversation Events Table
        db.execSQL("CREATE TABLE conversation_events (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "direction INTEGER NOT NULL, " +
                "duration INTEGER, " +
                "missed INTEGER NOT NULL DEFAULT 0, " +
                "timestamp INTEGER NOT NULL, " +
                "type INTEGER NOT NULL, " +
                "subtype INTEGER NOT NULL, " +
                "originator_address TEXT, " +
                "control_message_data TEXT, " +
                "is_new INTEGER NOT NULL DEFAULT 0, " +
                "conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE, " +
                "location_id INTEGER REFERENCES location ON DELETE CASCADE, " +
                "media_id REFERENCES media ON DELETE SET NULL ON UPDATE CASCADE, " +
                "live_location_id INTEGER REFERENCES live_location ON DELETE CASCADE, " +
                "number_of_streamed INTEGER " +
                ");"
        );

        // Media Table
        db.execSQL("CREATE TABLE media(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remote_id TEXT, " +
                "text TEXT, " +
                "path TEXT, " +
                "size INTEGER, " +
                "name TEXT, " +
                "thumbnail_path TEXT " +
                ");"
        );

        // Create new events VIEW
        db.execSQL("CREATE VIEW new_events AS " +
                "SELECT e._id, e.conversation_id, c.address, e.missed, e.control_message_data, e.timestamp, e.type, " +
                "e.subtype, e.originator_address, e.is_new, c.crowd_id, e.media_id, m.remote_id, m.text, m.path " +
                "FROM conversation as c JOIN conversation_events as e " +
                " ON c._id = e.conversation_id " +
                "LEFT JOIN media as m " +
                " ON e.media_id = m._id " +
                "WHERE is_new = 1" +
                ";"
        );

        // Campaign Table
        db.execSQL("CREATE TABLE campaign (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "campaign_id TEXT NOT NULL UNIQUE);"
        );

        // New contacts table
        db.execSQL("CREATE TABLE new_contacts (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "contact_id INTEGER NOT NULL UNIQUE);"
        );

        // Create Status Table
        db.execSQL("CREATE TABLE status (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "conversation_event_id NOT NULL REFERENCES conversation_events ON DELETE CASCADE, " +
                "address TEXT NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "timestamp INTEGER NOT NULL DEFAULT 0" +
                ");"
        );

        // Conversation events view
        db.execSQL("CREATE VIEW conversation_events_view AS" +
                " SELECT e._id, e.direction, e.duration, e.missed, e.timestamp, e.type, e.subtype, e.originator_address," +
                " e.control_message_data, e.is_new, e.conversation_id, e.number_of_streamed," +
                " l._id AS location_id, m._id AS media_id," +
                " ll._id AS live_location_id, ll.latitude AS live_location_latitude, ll.longitude AS live_location_longitude," +
                " ll.session_number, ll.duration AS live_location_duration, ll.last_updated," +
                " l.remote_id AS location_remote_id, l.latitude, l.longitude," +
                " m.remote_id AS media_remote_id, m.text, m.path, m.name, m.size, m.thumbnail_path," +
                " s._id AS status_id, s.address AS status_address, s.timestamp AS status_timestamp, s.status" +
                " FROM conversation_events AS e LEFT JOIN location AS l ON e.location_id = l._id" +
                " LEFT JOIN media AS m ON e.media_id = m._id" +
                " LEFT JOIN status AS s ON e._id = s.conversation_event_id" +
                " LEFT JOIN live_location AS ll ON e.live_location_id = ll._id"
        );
    }
}
