/*
 * Schema step from version 113 to 114 that moves per-conversation and per-media state onto events
 * and separate tables. upgrade runs a fixed series of SQL scripts and two cursor-driven passes.
 * The order matters because later steps drop columns that earlier steps read: has_new_event is
 * read to fill conversation_events.is_new before conversation is rebuilt without it, and
 * media.status is copied into the new status table before media is rebuilt without it. Location
 * then moves off ordinary events: location-sharing control events are deleted, and each remaining
 * event with a location gets its own Location event. The step ends by setting version 114.
 */
package com.motorola.ptt.data.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

class DbModel114Upgrader implements IDbUpgrader {
    private final static String TAG = "DbModel114Upgrader";

    /**
     * Only version this step accepts; upgrade leaves the database at MIN_VERSION + 1, that is 114.
     */
    private static final int MIN_VERSION = 113;

    /**
     * Bounds of the control subtypes removed by REMOVE_LOCATION_CONTROL_EVENTS; the range is
     * inclusive, so 6000, 6001 and 6002 all match.
     */
    private static final int LOCATION_SHARING_ACTIVATED = 6000;
    private static final int LOCATION_SHARING_WAITING = 6002;

    private static final String NEW_EVENTS_VIEW = "new_events";
    private static final String CONVERSATION_EVENTS_VIEW = "conversation_events_view";
    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";
    private static final String STATUS_TABLE = "status";
    private static final String CROWD_TABLE = "crowd";
    private static final String LOCATION_TABLE = "location";
    private static final String MEDIA_TABLE = "media";
    private static final String LOCATION_TABLE_TEMP = "location_temp";
    private static final String MEDIA_TABLE_TEMP = "media_temp";
    private static final String CONVERSATION_TABLE = "conversation";
    private static final String CONVERSATION_TABLE_TEMP = "conversation_temp";

    private interface ConversationColumns extends BaseColumns {
        String ADDRESS = "address";

        String CROWD_ID = "crowd_id";

        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";
    }

    /**
     * Columns of conversation as it is at version 113. HAS_NEW_EVENT exists only there and is read
     * by SELECT_LAST_NEW_EVENT before REMOVE_CONVERSATION_COLUMNS drops it.
     */
    private interface OldConversationColumns extends BaseColumns {
        String ADDRESS = "address";

        String CROWD_ID = "crowd_id";

        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";

        String HAS_NEW_EVENT = "has_new_event";
    }

    private interface ConversationEventColumns extends BaseColumns {
        String DIRECTION = "direction";
        String DURATION = "duration";
        String MISSED = "missed";
        String TIMESTAMP = "timestamp";
        String TYPE = "type";
        String SUBTYPE = "subtype";
        String ORIGINATOR_ADDRESS = "originator_address";
        String CONTROL_MESSAGE_DATA = "control_message_data";
        String IS_NEW = "is_new";
        String CONVERSATION_ID = "conversation_id";
        String LOCATION_ID = "location_id";
        String MYINFO_ID = "myinfo_id";
        String MEDIA_ID = "media_id";
    }

    private interface LocationColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    private interface StatusColumns extends BaseColumns {
        String CONVERSATION_EVENT_ID = "conversation_event_id";

        String ADDRESS = "address";
        String STATUS = "status";
    }

    /**
     * STATUS names the version-113 media column that MIGRATE_STATUS_INFO reads before the media
     * table is rebuilt without it.
     */
    private interface MediaColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String TEXT = "text";
        String PATH = "path";
        String STATUS = "status";
    }

    // IMPORTANT: Add new values in the end
    // Never remove existing values on this enum without changing its SQL table as well
    private enum EventType {
        /**
         * Rows store these as ordinals: Call 0, Alert 1, Media 2, Control 3, Location 4.
         * Reordering would change what existing type values mean.
         */
        Call,
        Alert,
        Media,
        Control,
        Location
    }
    /**
     * Also stored by ordinal: Incoming is 0 and Outgoing is 1. splitLocationEvents writes 0.
     */
    public enum EventDirection {
        Incoming,
        Outgoing
    }

    /**
     * Rebuilds media without its status column by creating a copy, dropping the old table and
     * renaming the copy. Keeping _id values keeps event media_id references matching. path becomes
     * UNIQUE, so old rows sharing a non-null path would make the copy fail and abort the upgrade.
     */
    private static final String REMOVE_STATUS_COLUMN_FROM_MEDIA_TABLE =
            "CREATE TABLE " + MEDIA_TABLE_TEMP + "(" +
                    MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MediaColumns.REMOTE_ID + " TEXT, " +
                    MediaColumns.TEXT + " TEXT, " +
                    MediaColumns.PATH + " TEXT UNIQUE" +
                    ");" +
                    "INSERT INTO " + MEDIA_TABLE_TEMP + "( " +
                    MediaColumns._ID + ", " +
                    MediaColumns.REMOTE_ID + ", " +
                    MediaColumns.TEXT + ", " +
                    MediaColumns.PATH +
                    ") SELECT " +
                    MediaColumns._ID + ", " +
                    MediaColumns.REMOTE_ID + ", " +
                    MediaColumns.TEXT + ", " +
                    MediaColumns.PATH +
                    " FROM " + MEDIA_TABLE + ";" +
                    "DROP TABLE " + MEDIA_TABLE +";" +
                    "ALTER TABLE " + MEDIA_TABLE_TEMP + " RENAME TO " + MEDIA_TABLE + ";";

    /**
     * Rebuilds location the same way but copies only _id, latitude and longitude, so every copied
     * row has remote_id NULL. The NOT NULL columns make the copy fail if any old row lacks a
     * coordinate.
     */
    private static final String UPDATE_LOCATION_TABLE =
            "CREATE TABLE " + LOCATION_TABLE_TEMP + "(" +
                    LocationColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    LocationColumns.REMOTE_ID + " TEXT, " +
                    LocationColumns.LATITUDE + " REAL NOT NULL, " +
                    LocationColumns.LONGITUDE + " REAL NOT NULL" +
                    ");" +
                    "INSERT INTO " + LOCATION_TABLE_TEMP + "( " +
                    LocationColumns._ID + ", " +
                    LocationColumns.LATITUDE + ", " +
                    LocationColumns.LONGITUDE +
                    ") SELECT " +
                    LocationColumns._ID + ", " +
                    LocationColumns.LATITUDE + ", " +
                    LocationColumns.LONGITUDE +
                    " FROM " + LOCATION_TABLE + ";" +
                    "DROP TABLE " + LOCATION_TABLE +";" +
                    "ALTER TABLE " + LOCATION_TABLE_TEMP + " RENAME TO " + LOCATION_TABLE + ";";

    /**
     * DEFAULT 0 fills the new NOT NULL column for existing rows; populateIsNewColumn then sets 1
     * on selected events.
     */
    private static final String ADD_IS_NEW_COLUMN =
            "ALTER TABLE " + CONVERSATION_EVENTS_TABLE + " ADD COLUMN " + ConversationEventColumns.IS_NEW + " INTEGER NOT NULL DEFAULT 0;";

    /**
     * Rebuilds conversation with only _id, address, crowd_id and last_event_timestamp, dropping
     * has_new_event and any other version-113 column. Keeping _id values keeps event
     * conversation_id links intact.
     */
    private static final String REMOVE_CONVERSATION_COLUMNS =
            "CREATE TABLE " + CONVERSATION_TABLE_TEMP + " (" +
                    ConversationColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ConversationColumns.ADDRESS + " TEXT NOT NULL UNIQUE, " +
                    ConversationColumns.CROWD_ID + " INTEGER REFERENCES " + CROWD_TABLE + " ON DELETE CASCADE, " +
                    ConversationColumns.LAST_EVENT_TIMESTAMP + " INTEGER" +
                    ");" +
                    "INSERT INTO " + CONVERSATION_TABLE_TEMP + "( " +
                    ConversationColumns._ID + ", " +
                    ConversationColumns.ADDRESS + ", " +
                    ConversationColumns.CROWD_ID + ", " +
                    ConversationColumns.LAST_EVENT_TIMESTAMP +
                    ") SELECT " +
                    ConversationColumns._ID + ", " +
                    ConversationColumns.ADDRESS + ", " +
                    ConversationColumns.CROWD_ID + ", " +
                    ConversationColumns.LAST_EVENT_TIMESTAMP +
                    " FROM " + CONVERSATION_TABLE + ";" +
                    "DROP TABLE " + CONVERSATION_TABLE +";" +
                    "ALTER TABLE " + CONVERSATION_TABLE_TEMP + " RENAME TO " + CONVERSATION_TABLE + ";";

    /**
     * With Control at ordinal 3, this deletes rows where type = 3 and subtype lies between 6000
     * and 6002 inclusive.
     */
    private static final String REMOVE_LOCATION_CONTROL_EVENTS =
            "DELETE FROM " + CONVERSATION_EVENTS_TABLE +
                    " WHERE " + ConversationEventColumns.TYPE + " = " + EventType.Control.ordinal() +
                    " AND " + ConversationEventColumns.SUBTYPE + " >= " + LOCATION_SHARING_ACTIVATED +
                    " AND " + ConversationEventColumns.SUBTYPE + " <= " + LOCATION_SHARING_WAITING;

    /**
     * Lists only events with is_new = 1 joined to their conversation. The LEFT JOIN keeps events
     * without media, which get NULL media columns.
     */
    private static final String CREATE_NEW_EVENTS_VIEW =
            "CREATE VIEW " + NEW_EVENTS_VIEW + " AS " +
                    "SELECT e." + BaseColumns._ID + ", " +
                    "e." + ConversationEventColumns.CONVERSATION_ID + ", " +
                    "c." + ConversationColumns.ADDRESS + ", " +
                    "e." + ConversationEventColumns.MISSED + ", " +
                    "e." + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", " +
                    "e." + ConversationEventColumns.TIMESTAMP + ", " +
                    "e." + ConversationEventColumns.TYPE + ", " +
                    "e." + ConversationEventColumns.SUBTYPE + ", " +
                    "e." + ConversationEventColumns.ORIGINATOR_ADDRESS + ", " +
                    "e." + ConversationEventColumns.IS_NEW + ", " +
                    "c." + OldConversationColumns.CROWD_ID + ", " +
                    "e." + ConversationEventColumns.MYINFO_ID + ", " +
                    "e." + ConversationEventColumns.MEDIA_ID + ", " +
                    "m." + MediaColumns.REMOTE_ID + ", " +
                    "m." + MediaColumns.TEXT + ", " +
                    "m." + MediaColumns.PATH + " " +
                    "FROM " + CONVERSATION_TABLE + " as c" + " JOIN " + CONVERSATION_EVENTS_TABLE + " as e " +
                    " ON c." + BaseColumns._ID + " = e." + ConversationEventColumns.CONVERSATION_ID +
                    " LEFT JOIN " + MEDIA_TABLE + " as m " +
                    " ON e." + ConversationEventColumns.MEDIA_ID + " = m." + BaseColumns._ID +
                    " WHERE " + ConversationEventColumns.IS_NEW + " = 1" +
                    ";";

    private static final String CREATE_STATUS_TABLE = "CREATE TABLE " + STATUS_TABLE + " (" +
            StatusColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            StatusColumns.CONVERSATION_EVENT_ID + " NOT NULL REFERENCES " + CONVERSATION_EVENTS_TABLE + " ON DELETE CASCADE, " +
            StatusColumns.ADDRESS+ " TEXT NOT NULL, " +
            StatusColumns.STATUS + " INTEGER NOT NULL" +
            ");";

    /**
     * The inner joins give one status row per event that has both a media row and a conversation,
     * carrying the conversation address and the media row's status. Events without media get no
     * status row.
     */
    private static final String MIGRATE_STATUS_INFO =
            "INSERT INTO " + STATUS_TABLE + " (" +
                    StatusColumns.CONVERSATION_EVENT_ID + ", " +
                    StatusColumns.ADDRESS+ ", " +
                    StatusColumns.STATUS +
                    ") SELECT ce." + BaseColumns._ID + ", " +
                    " c." + ConversationColumns.ADDRESS + ", " +
                    " m." + MediaColumns.STATUS +
                    " FROM " + CONVERSATION_EVENTS_TABLE + " AS ce " +
                    " JOIN " + MEDIA_TABLE + " AS m " +
                    " ON ce." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID +
                    " JOIN " + CONVERSATION_TABLE + " AS c " +
                    " ON c." + BaseColumns._ID + " = ce." + ConversationEventColumns.CONVERSATION_ID +
                    ";";

    /**
     * Produces one row per event and status row: an event with two status rows appears twice, and
     * one with none appears once with NULL status columns.
     */
    private static final String CREATE_CONVERSATION_EVENTS_VIEW =
            "CREATE VIEW " + CONVERSATION_EVENTS_VIEW + " AS" +
                    " SELECT e._id, e.direction, e.duration, e.missed, e.timestamp, e.type, e.subtype, " +
                    "e.originator_address, e.control_message_data, e.is_new, e.conversation_id, " +
                    "l._id AS location_id, mi._id AS myinfo_id, " +
                    "m._id AS media_id, l.remote_id AS location_remote_id, " +
                    "l.latitude, l.longitude, " +
                    "m.remote_id AS media_remote_id, m.text, m.path," +
                    " s._id AS status_id, s.address AS status_address, s.status" +

                    " FROM " + CONVERSATION_EVENTS_TABLE + " AS e LEFT JOIN " + LOCATION_TABLE + " AS l ON e." + ConversationEventColumns.LOCATION_ID + " = l." + BaseColumns._ID +
                    " LEFT JOIN " + MEDIA_TABLE + " AS m ON e." + ConversationEventColumns.MEDIA_ID + " = m." + BaseColumns._ID +
                    " LEFT JOIN myinfo AS mi ON e." + ConversationEventColumns.MYINFO_ID + " = mi." + BaseColumns._ID +
                    " LEFT JOIN " + STATUS_TABLE + " AS s ON e." + BaseColumns._ID + " = s." + StatusColumns.CONVERSATION_EVENT_ID;

    /**
     * For each conversation with has_new_event = 1, returns the events whose timestamp equals its
     * last_event_timestamp. If two events share that timestamp, both are returned and both become
     * new.
     */
    private static final String SELECT_LAST_NEW_EVENT =
            "SELECT e." + ConversationEventColumns._ID +
                    " FROM " + CONVERSATION_TABLE + " AS c" +
                    " JOIN " + CONVERSATION_EVENTS_TABLE + " AS e" +
                    " ON c." + ConversationColumns._ID + " = e." + ConversationEventColumns.CONVERSATION_ID +
                    " where c." + OldConversationColumns.HAS_NEW_EVENT + " = 1" +
                    " AND c." + ConversationColumns.LAST_EVENT_TIMESTAMP + " = e." + ConversationEventColumns.TIMESTAMP +
                    ";";

    /**
     * Finds events that carry a location. Rows with NULL location_id fail the <> test and are
     * skipped, as are rows holding -1.
     */
    private static final String SELECT_PTT_WITH_LOCATIONS =
            "SELECT " + ConversationEventColumns.CONVERSATION_ID + ", " +
                    ConversationEventColumns.LOCATION_ID + ", " +
                    ConversationEventColumns.TIMESTAMP +
                    " FROM " + CONVERSATION_EVENTS_TABLE +
                    " WHERE " + ConversationEventColumns.LOCATION_ID + "<> -1" +
                    ";";

    @Override
    public void upgrade(SQLiteDatabase db) {
        // Refusing any version other than 113 keeps the column drops and table rebuilds below from
        // running against an unexpected schema.
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different from expected, expected: " + MIN_VERSION + " got: " + db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version 114");

        // Do upgrade
        DbUtils.executeSqlScript(db, ADD_IS_NEW_COLUMN);
        // Must run before REMOVE_CONVERSATION_COLUMNS, whose rebuild drops the has_new_event
        // column this reads.
        populateIsNewColumn(db);
        DbUtils.executeSqlScript(db, REMOVE_CONVERSATION_COLUMNS);
        DbUtils.executeSqlScript(db, CREATE_NEW_EVENTS_VIEW);
        DbUtils.executeSqlScript(db, CREATE_STATUS_TABLE);
        // Copies media status now, because the media rebuild on the next line removes that column.
        DbUtils.executeSqlScript(db, MIGRATE_STATUS_INFO);
        DbUtils.executeSqlScript(db, REMOVE_STATUS_COLUMN_FROM_MEDIA_TABLE);
        DbUtils.executeSqlScript(db, UPDATE_LOCATION_TABLE);
        DbUtils.executeSqlScript(db, CREATE_CONVERSATION_EVENTS_VIEW);
        // The location-sharing control events are deleted first, so splitLocationEvents only sees
        // the events that remain.
        DbUtils.executeSqlScript(db, REMOVE_LOCATION_CONTROL_EVENTS);
        splitLocationEvents(db);

        db.setVersion(MIN_VERSION + 1);
    }

    /**
     * Collects the ids from SELECT_LAST_NEW_EVENT and sets is_new = 1 on them in a single UPDATE.
     * For example, ids 4 and 9 build the list '4','9' and the clause _id IN ('4','9'). With no
     * ids, the list is a single empty quoted string.
     */
    private void populateIsNewColumn(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(SELECT_LAST_NEW_EVENT, null);
        if (cursor != null) {
            try {
                List<Long> ids = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    ids.add(eventId);
                }

                String idList = "'" + TextUtils.join("','", ids) + "'";

                ContentValues values = new ContentValues();
                values.put(ConversationEventColumns.IS_NEW, 1);
                db.update(CONVERSATION_EVENTS_TABLE, values, BaseColumns._ID + " IN (" + idList + ")", null);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * For every event holding a location, inserts a separate incoming Location event in the same
     * conversation, with the same location_id and a timestamp one higher so it sorts just after
     * the original. For example, an event at 1000 with location 7 gains a type-4 event at 1001
     * pointing to location 7. Afterwards, location_id is set to NULL on every event whose type is
     * not Location, leaving the new events as the only holders.
     */
    private void splitLocationEvents(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery(SELECT_PTT_WITH_LOCATIONS, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put(ConversationEventColumns.CONVERSATION_ID, cursor.getLong(0));
                    values.put(ConversationEventColumns.DIRECTION, EventDirection.Incoming.ordinal());
                    values.put(ConversationEventColumns.LOCATION_ID, cursor.getLong(1));
                    values.put(ConversationEventColumns.TIMESTAMP, cursor.getLong(2) + 1);
                    values.put(ConversationEventColumns.TYPE, EventType.Location.ordinal());
                    values.put(ConversationEventColumns.SUBTYPE, 0);

                    db.insert(CONVERSATION_EVENTS_TABLE, null, values);
                }

                ContentValues values = new ContentValues();
                values.putNull(ConversationEventColumns.LOCATION_ID);
                db.update(CONVERSATION_EVENTS_TABLE, values, ConversationEventColumns.TYPE + " <> " + EventType.Location.ordinal(), null);
            } finally {
                cursor.close();
            }
        }
    }
}
