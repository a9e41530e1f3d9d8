/*
 * Moves a version-116 database to version 117. upgrade checks that the version is exactly 116 and
 * then rebuilds conversation_events with REFERENCES clauses to conversation, location, myinfo and
 * media. It next deletes media, location and myinfo rows that no event points to. The version is
 * set to 117 only after all four scripts have returned.
 */
package com.motorola.ptt.data.db.upgrade;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

public final class DbModel117Upgrader implements IDbUpgrader{
    private static final String TAG = DbModel117Upgrader.class.getSimpleName();

    private static final int MIN_VERSION = 116;

    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";
    private static final String CONVERSATION_TABLE = "conversation";
    private static final String CONVERSATION_EVENTS_TABLE_TEMP = CONVERSATION_EVENTS_TABLE
            + "_temp";
    private static final String MEDIA_TABLE = "media";
    private static final String LOCATION_TABLE = "location";
    private static final String MYINFO_TABLE = "myinfo";

    /**
     * Builds conversation_events_temp with the new constraints, copies every listed column
     * including _id, drops the old table and renames the copy. Deleting a conversation, location
     * or myinfo row cascades to its events, while deleting a media row sets media_id to NULL.
     * These clauses act only when SQLite foreign-key enforcement is on for the connection.
     * myinfo_id and media_id are declared without a type, so copied values keep the type they were
     * stored with.
     */
    private static final String MIGRATE_MEDIA_TABLE =
            "CREATE TABLE " + CONVERSATION_EVENTS_TABLE_TEMP + " ("
                    + ConversationEventColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ConversationEventColumns.DIRECTION + " INTEGER NOT NULL, "
                    + ConversationEventColumns.DURATION + " INTEGER, "
                    + ConversationEventColumns.MISSED + " INTEGER NOT NULL DEFAULT 0, "
                    + ConversationEventColumns.TIMESTAMP + " INTEGER NOT NULL, "
                    + ConversationEventColumns.TYPE + " INTEGER NOT NULL, "
                    + ConversationEventColumns.SUBTYPE + " INTEGER NOT NULL, "
                    + ConversationEventColumns.ORIGINATOR_ADDRESS + " TEXT, "
                    + ConversationEventColumns.CONTROL_MESSAGE_DATA + " TEXT, "
                    + ConversationEventColumns.IS_NEW + " INTEGER NOT NULL DEFAULT 0, "
                    + ConversationEventColumns.CONVERSATION_ID + " INTEGER NOT NULL REFERENCES "
                    + CONVERSATION_TABLE + " ON DELETE CASCADE, "
                    + ConversationEventColumns.LOCATION_ID + " INTEGER REFERENCES "
                    + LOCATION_TABLE + " ON DELETE CASCADE, "
                    + ConversationEventColumns.MYINFO_ID + " REFERENCES "
                    + MYINFO_TABLE + " ON DELETE CASCADE, "
                    + ConversationEventColumns.MEDIA_ID + " REFERENCES "
                    + MEDIA_TABLE + " ON DELETE SET NULL ON UPDATE CASCADE);"
                    + "INSERT INTO " + CONVERSATION_EVENTS_TABLE_TEMP + " ("
                    + ConversationEventColumns._ID + ", "
                    + ConversationEventColumns.DIRECTION + ", "
                    + ConversationEventColumns.DURATION + ", "
                    + ConversationEventColumns.MISSED + ", "
                    + ConversationEventColumns.TIMESTAMP + ", "
                    + ConversationEventColumns.TYPE + ", "
                    + ConversationEventColumns.SUBTYPE + ", "
                    + ConversationEventColumns.ORIGINATOR_ADDRESS + ", "
                    + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", "
                    + ConversationEventColumns.IS_NEW + ", "
                    + ConversationEventColumns.CONVERSATION_ID + ", "
                    + ConversationEventColumns.LOCATION_ID + ", "
                    + ConversationEventColumns.MYINFO_ID + ", "
                    + ConversationEventColumns.MEDIA_ID + ") "
                    + " SELECT "
                    + ConversationEventColumns._ID + ", "
                    + ConversationEventColumns.DIRECTION + ", "
                    + ConversationEventColumns.DURATION + ", "
                    + ConversationEventColumns.MISSED + ", "
                    + ConversationEventColumns.TIMESTAMP + ", "
                    + ConversationEventColumns.TYPE + ", "
                    + ConversationEventColumns.SUBTYPE + ", "
                    + ConversationEventColumns.ORIGINATOR_ADDRESS + ", "
                    + ConversationEventColumns.CONTROL_MESSAGE_DATA + ", "
                    + ConversationEventColumns.IS_NEW + ", "
                    + ConversationEventColumns.CONVERSATION_ID + ", "
                    + ConversationEventColumns.LOCATION_ID + ", "
                    + ConversationEventColumns.MYINFO_ID + ", "
                    + ConversationEventColumns.MEDIA_ID
                    + " FROM " + CONVERSATION_EVENTS_TABLE + ";"
                    + "DROP TABLE " + CONVERSATION_EVENTS_TABLE + ";"
                    + "ALTER TABLE " + CONVERSATION_EVENTS_TABLE_TEMP +
                    " RENAME TO " + CONVERSATION_EVENTS_TABLE + ";";

    /**
     * Deletes media rows whose _id no event references. The IS NOT NULL filter is needed because a
     * single NULL in a NOT IN list makes the test NULL for every row, and then nothing would be
     * deleted. For example, media ids 1, 2 and 3 with events pointing at 1 and 3 deletes 2; with
     * no events at all, every media row is deleted. The cast turns each stored id into an integer
     * before the comparison, so a text '7' matches _id 7.
     */
    private static final String DELETE_ORPHAN_MEDIA =
            "DELETE FROM " + MEDIA_TABLE + " WHERE _id NOT IN (SELECT cast("
                    + ConversationEventColumns.MEDIA_ID + " AS INTEGER) FROM "
                    + CONVERSATION_EVENTS_TABLE + " WHERE " + ConversationEventColumns.MEDIA_ID + " IS NOT NULL)";

    /**
     * Uses the same pattern for location rows. The removed rows are unreferenced, so the ON DELETE
     * CASCADE on location_id deletes no events.
     */
    private static final String DELETE_ORPHAN_LOCATION =
            "DELETE FROM " + LOCATION_TABLE + " WHERE _id NOT IN (SELECT cast("
                    + ConversationEventColumns.LOCATION_ID + " AS INTEGER) FROM "
                    + CONVERSATION_EVENTS_TABLE + " WHERE " + ConversationEventColumns.LOCATION_ID + " IS NOT NULL)";

    /**
     * Uses the same pattern for myinfo rows, removing those that no event's myinfo_id names.
     */
    private static final String DELETE_ORPHAN_MYINFO =
            "DELETE FROM " + MYINFO_TABLE + " WHERE _id NOT IN (SELECT cast("
                    + ConversationEventColumns.MYINFO_ID + " AS INTEGER) FROM "
                    + CONVERSATION_EVENTS_TABLE + " WHERE " + ConversationEventColumns.MYINFO_ID + " IS NOT NULL)";

    public interface ConversationEventColumns extends BaseColumns {
        public static final String DIRECTION = "direction";
        public static final String DURATION = "duration";
        public static final String MISSED = "missed";
        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE = "type";
        public static final String SUBTYPE = "subtype";
        public static final String ORIGINATOR_ADDRESS = "originator_address";
        public static final String CONTROL_MESSAGE_DATA = "control_message_data";

        public static final String CONVERSATION_ID = "conversation_id";
        public static final String LOCATION_ID = "location_id";
        public static final String MEDIA_ID = "media_id";
        public static final String MYINFO_ID = "myinfo_id";
        public static final String IS_NEW = "is_new";

        public static final String SECTION_TIMESTAMP = "section_timestamp";
        public static final String TECHNOLOGY = "technology";
    }

    @Override
    public void upgrade(SQLiteDatabase db) {
        // Any version other than exactly 116 stops the upgrade before any table is touched.
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different " +
                    "from expected, expected: " + MIN_VERSION + " got: " +
                    db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version " + (MIN_VERSION + 1));

        DbUtils.executeSqlScript(db, MIGRATE_MEDIA_TABLE);
        DbUtils.executeSqlScript(db, DELETE_ORPHAN_MEDIA);
        DbUtils.executeSqlScript(db, DELETE_ORPHAN_LOCATION);
        DbUtils.executeSqlScript(db, DELETE_ORPHAN_MYINFO);

        db.setVersion(MIN_VERSION + 1);
    }
}
