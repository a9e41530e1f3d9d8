/*
 * Moves a version-115 database to version 116. After checking that the stored version is exactly
 * 115, upgrade adds a timestamp column to status and recreates conversation_events_view so the
 * view exposes that column. It then rebuilds the capabilities table with stricter column rules and
 * a text type_bitmask. The view step must follow the status change because the view selects
 * s.timestamp. The version is written only after all three scripts have returned.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

class DbModel116Upgrader implements IDbUpgrader {
    private static final String TAG = DbModel116Upgrader.class.getSimpleName();

    /**
     * The exact version this upgrader accepts; it leaves the database at MIN_VERSION + 1, which is
     * 116.
     */
    private static final int MIN_VERSION = 115;

    private static final String STATUS_TABLE = "status";
    private static final String MEDIA_TABLE = "media";
    private static final String CAPABILITIES_TABLE = "capabilities";
    /**
     * Evaluates to "capabilities_temp", the name the rebuilt table has until the final rename.
     */
    private static final String CAPABILITIES_TABLE_TEMP = "capabilities_" + "temp";
    private static final String LOCATION_TABLE = "location";
    private static final String MYINFO_TABLE = "myinfo";
    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";
    private static final String CONVERSATION_EVENTS_VIEW = CONVERSATION_EVENTS_TABLE + "_view";

    /**
     * SQLite allows ADD COLUMN with NOT NULL only when a non-null default is given, so every
     * existing status row receives 0.
     */
    private static final String MIGRATE_STATUS_TABLE =
            "ALTER TABLE " + STATUS_TABLE + " ADD COLUMN " + StatusColumns.TIMESTAMP + " INTEGER NOT NULL DEFAULT 0;";

    /**
     * Creates capabilities_temp, copies every row across with the same _id, drops capabilities and
     * renames the copy. type_bitmask is copied through CAST ... AS TEXT, so an integer 5 is stored
     * as the text '5'. The new table forbids a NULL address, timestamp or type_bitmask and forbids
     * duplicate addresses. CAST leaves NULL as NULL, so any old row that breaks one of these rules
     * makes the INSERT fail.
     */
    private static final String MIGRATE_CAPABILITIES_TABLE =
            "CREATE TABLE " + CAPABILITIES_TABLE_TEMP + " (" + CapabilitiesColumns._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CapabilitiesColumns.ADDRESS + " TEXT NOT NULL UNIQUE, "
                    + CapabilitiesColumns.TIMESTAMP + " INTEGER NOT NULL, "
                    + CapabilitiesColumns.TYPE_BITMASK + " TEXT NOT NULL, "
                    + CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + " INTEGER, "
                    + CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + " INTEGER"
                    + ");INSERT INTO " + CAPABILITIES_TABLE_TEMP + " ("
                    + CapabilitiesColumns._ID + ", " + CapabilitiesColumns.ADDRESS + ", "
                    + CapabilitiesColumns.TIMESTAMP + ", " + CapabilitiesColumns.TYPE_BITMASK + ", "
                    + CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + ", " + CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + ") "
                    + "SELECT " + CapabilitiesColumns._ID + ", " + CapabilitiesColumns.ADDRESS + ", "
                    + CapabilitiesColumns.TIMESTAMP + ", "
                    + "CAST (" + CapabilitiesColumns.TYPE_BITMASK + " AS TEXT), "
                    + CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + ", "
                    + CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + " FROM "
                    + CAPABILITIES_TABLE + ";"
                    + "DROP TABLE " + CAPABILITIES_TABLE + ";"
                    + "ALTER TABLE " + CAPABILITIES_TABLE_TEMP + " RENAME TO " + CAPABILITIES_TABLE + ";";


    /**
     * Uses the same joins as the version-115 view and adds the status row's timestamp. It is
     * aliased to status_timestamp because e.timestamp already uses the name timestamp. The LEFT
     * JOINs keep events that lack related rows, and an event with several status rows appears once
     * per status row.
     */
    private static final String MIGRATE_CONVERSATION_EVENTS_VIEW =
            "DROP VIEW IF EXISTS " + CONVERSATION_EVENTS_VIEW + ";"
                    + "CREATE VIEW " + CONVERSATION_EVENTS_VIEW + " AS SELECT "
                    + "e." + ConversationEventColumns._ID + ", "
                    + "e." + ConversationEventColumns.DIRECTION + ", "
                    + "e." + ConversationEventColumns.DURATION + ", "
                    + "e." + ConversationEventColumns.MISSED + ", "
                    + "e." + ConversationEventColumns.TIMESTAMP + ", "
                    + "e." + ConversationEventColumns.TYPE + ", "
                    + "e." + ConversationEventColumns.SUBTYPE + ", "
                    + "e." + ConversationEventColumns.ORIGINATOR_ADDRESS + ", "
                    + "e." + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", "
                    + "e." + ConversationEventColumns.IS_NEW + ", "
                    + "e." + ConversationEventColumns.CONVERSATION_ID + ", "
                    + "l." + LocationColumns._ID + " AS " + ConversationEventColumns.LOCATION_ID + ", "
                    + "mi." + MyInfoColumns._ID + " AS " + ConversationEventColumns.MYINFO_ID + ", "
                    + "m." + MediaColumns._ID + " AS " + ConversationEventColumns.MEDIA_ID + ", "
                    + "l." + LocationColumns.REMOTE_ID + " AS location_" + LocationColumns.REMOTE_ID + ", "
                    + "l." + LocationColumns.LATITUDE + ", "
                    + "l." + LocationColumns.LONGITUDE + ", "
                    + "m." + MediaColumns.REMOTE_ID + " AS media_" + MediaColumns.REMOTE_ID + ", "
                    + "m." + MediaColumns.TEXT + ", "
                    + "m." + MediaColumns.PATH + ", "
                    + "m." + MediaColumns.NAME + ", "
                    + "m." + MediaColumns.SIZE + ", "
                    + "m." + MediaColumns.THUMBNAIL_PATH + ", "
                    + "s." + StatusColumns._ID + " AS status" + StatusColumns._ID + ", "
                    + "s." + StatusColumns.ADDRESS + " AS status_" + StatusColumns.ADDRESS + ", "
                    + "s." + StatusColumns.TIMESTAMP + " AS status_" + StatusColumns.TIMESTAMP + ", "
                    + "s." + StatusColumns.STATUS
                    + " FROM " + CONVERSATION_EVENTS_TABLE + " AS e "
                    + "LEFT JOIN " + LOCATION_TABLE + " AS l ON e." + ConversationEventColumns.LOCATION_ID + " = l." + LocationColumns._ID + " "
                    + "LEFT JOIN " + MEDIA_TABLE + " AS m ON e." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID + " "
                    + "LEFT JOIN " + MYINFO_TABLE + " AS mi ON e." + ConversationEventColumns.MYINFO_ID + " = mi." + MyInfoColumns._ID + " "
                    + "LEFT JOIN " + STATUS_TABLE + " AS s ON e." + ConversationEventColumns._ID + " = s." + StatusColumns.CONVERSATION_EVENT_ID + "";

    /**
     * Column names of capabilities as created above; the two omicron columns are copied without
     * change.
     */
    private interface CapabilitiesColumns extends BaseColumns {
        public static final String ADDRESS = "address";
        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE_BITMASK = "type_bitmask";
        public static final String OMICRON_CALL_FAIL_COUNT = "omicron_call_fail_count";
        public static final String OMICRON_CALL_FAIL_TIMESTAMP = "omicron_call_fail_timestamp";
    }

    private interface LocationColumns extends BaseColumns {
        public static final String REMOTE_ID = "remote_id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
    }

    private interface MediaColumns extends BaseColumns {
        public static final String REMOTE_ID = "remote_id";
        public static final String TEXT = "text";
        public static final String PATH = "path";
        public static final String NAME = "name";
        public static final String SIZE = "size";
        public static final String THUMBNAIL_PATH = "thumbnail_path";
        public static final String STATUS = "status";
    }

    private interface MyInfoColumns extends BaseColumns {
        public static final String NAME = "name";
        public static final String PHONE1 = "phone1";
        public static final String PHONE1_TYPE = "phone1_type";
        public static final String MAIL1 = "mail1";
        public static final String MAIL1_TYPE = "mail1_type";
        public static final String PHONE2 = "phone2";
        public static final String PHONE2_TYPE = "phone2_type";
        public static final String MAIL2 = "mail2";
        public static final String MAIL2_TYPE = "mail2_type";
        public static final String TALKGROUP = "talkgroup";
        public static final String PTT1 = "ptt1";
        public static final String PTT2 = "ptt2";
    }

    private interface ConversationEventColumns extends BaseColumns {
        public static final String DIRECTION = "direction";
        public static final String DURATION = "duration";
        public static final String MISSED = "missed";
        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE = "type";
        public static final String SUBTYPE = "subtype";
        public static final String ORIGINATOR_ADDRESS = "originator_address";
        public static final String IS_NEW = "is_new";
        public static final String CONTROL_MESSAGE_DATA = "control_message_data";

        public static final String CONVERSATION_ID = "conversation_id";
        public static final String LOCATION_ID = "location_id";
        public static final String MEDIA_ID = "media_id";
        public static final String MYINFO_ID = "myinfo_id";

        public static final String SECTION_TIMESTAMP = "section_timestamp";
        public static final String TECHNOLOGY = "technology";
    }

    /**
     * TIMESTAMP is the column that MIGRATE_STATUS_TABLE adds.
     */
    private interface StatusColumns extends BaseColumns {
        public static final String ADDRESS = "address";
        public static final String CONVERSATION_EVENT_ID = "conversation_event_id";
        public static final String STATUS = "status";
        public static final String TIMESTAMP = "timestamp";
    }

    @Override
    public void upgrade(SQLiteDatabase db) {
        // Any version other than exactly 115 stops the upgrade with InvalidParameterException
        // before anything changes.
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different " +
                    "from expected, expected: " + MIN_VERSION + " got: " +
                    db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version " + (MIN_VERSION + 1));
        DbUtils.executeSqlScript(db, MIGRATE_STATUS_TABLE);
        DbUtils.executeSqlScript(db, MIGRATE_CONVERSATION_EVENTS_VIEW);
        // The capabilities rebuild runs last and does not touch any table the view reads.
        DbUtils.executeSqlScript(db, MIGRATE_CAPABILITIES_TABLE);

        db.setVersion(MIN_VERSION + 1);
    }
}
