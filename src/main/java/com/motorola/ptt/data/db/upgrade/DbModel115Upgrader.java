/*
 * Moves a version-114 database to version 115. upgrade first requires the stored version to be
 * exactly 114. It then rebuilds the media table with name, size and thumbnail_path columns and
 * recreates conversation_events_view so the view exposes those columns. Finally it runs
 * movePathToThumbnail, which needs the new thumbnail_path column and so must come after the
 * rebuild. The version is written last, so if any step throws, the database keeps reporting 114.
 */
package com.motorola.ptt.data.db.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.frameworks.logger.OLog;

import java.security.InvalidParameterException;

final class DbModel115Upgrader implements IDbUpgrader {
    private static final String TAG = DbModel115Upgrader.class.getSimpleName();

    /**
     * Only a database whose version equals this value is accepted, and the upgrade then writes
     * MIN_VERSION + 1, which is 115.
     */
    private static final int MIN_VERSION = 114;

    private static final String MEDIA_TABLE_TEMP = "media_temp";
    private static final String MEDIA_TABLE = "media";
    private static final String CONVERSATION_EVENTS_TABLE = "conversation_events";
    private static final String STATUS_TABLE = "status";
    private static final String LOCATION_TABLE = "location";
    private static final String MYINFO_TABLE = "myinfo";
    private static final String CONVERSATION_EVENTS_VIEW = CONVERSATION_EVENTS_TABLE + "_view";

    /**
     * Holds several statements, each ended by a semicolon, that are passed together to
     * DbUtils.executeSqlScript: create media_temp, copy _id, remote_id, text and path into it,
     * drop media and rename the copy into its place. Because _id is copied unchanged, existing
     * conversation_events.media_id values still point at the same rows. The name, size and
     * thumbnail_path columns have no default, so every copied row starts with them NULL.
     */
    private static final String MIGRATE_MEDIA_TABLE =
            "CREATE TABLE " + MEDIA_TABLE_TEMP + " ("
                    + MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + MediaColumns.REMOTE_ID + " TEXT, "
                    + MediaColumns.TEXT + " TEXT, "
                    + MediaColumns.PATH + " TEXT, "
                    + MediaColumns.SIZE + " INTEGER, "
                    + MediaColumns.NAME + " TEXT, "
                    + MediaColumns.THUMBNAIL_PATH + " TEXT );"
                    + "INSERT INTO " + MEDIA_TABLE_TEMP + " (" + MediaColumns._ID + ", "
                    + MediaColumns.REMOTE_ID + ", " + MediaColumns.TEXT + ", "
                    + MediaColumns.PATH + ") SELECT " + MediaColumns._ID + ", "
                    + MediaColumns.REMOTE_ID + ", " + MediaColumns.TEXT + ", "
                    + MediaColumns.PATH + " FROM " + MEDIA_TABLE + ";"
                    + "DROP TABLE " + MEDIA_TABLE + ";"
                    + "ALTER TABLE " + MEDIA_TABLE_TEMP + " RENAME TO " + MEDIA_TABLE + ";";

    /**
     * Recreates the view over conversation events with LEFT JOINs, so an event still appears when
     * it has no location, media, myinfo or status row, with those columns NULL. Columns that would
     * clash get aliases: the two remote_id columns become location_remote_id and media_remote_id,
     * and the status row's _id and address become status_id and status_address. Status is joined
     * on the event id, so an event with several status rows gives one view row per status row.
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
                    + "s." + StatusColumns.STATUS
                    + " FROM " + CONVERSATION_EVENTS_TABLE + " AS e "
                    + "LEFT JOIN " + LOCATION_TABLE + " AS l ON e." + ConversationEventColumns.LOCATION_ID + " = l." + LocationColumns._ID + " "
                    + "LEFT JOIN " + MEDIA_TABLE + " AS m ON e." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID + " "
                    + "LEFT JOIN " + MYINFO_TABLE + " AS mi ON e." + ConversationEventColumns.MYINFO_ID + " = mi." + MyInfoColumns._ID + " "
                    + "LEFT JOIN " + STATUS_TABLE + " AS s ON e." + ConversationEventColumns._ID + " = s." + StatusColumns.CONVERSATION_EVENT_ID + "";

    /**
     * Finds media rows that belong to incoming image events whose status row is pending. The WHERE
     * conditions test columns of e and s, so a media row with no matching event or status drops
     * out despite the LEFT JOINs. The numbers come from ordinal(): Incoming is 0, Media is 2 and
     * Image is 2. Reordering constants in the enums below therefore changes which rows match.
     */
    private static final String SELECT_INCOMING_PENDING_IMAGES =
            "SELECT m." + MediaColumns._ID + ", m." + MediaColumns.PATH + " "
                    + "FROM " + MEDIA_TABLE +" AS m "
                    + " LEFT JOIN " + CONVERSATION_EVENTS_TABLE + " AS e "
                    + " ON e." + ConversationEventColumns.MEDIA_ID + " = m." + MediaColumns._ID + " "
                    + "LEFT JOIN " +  STATUS_TABLE + " AS s "
                    + " ON s." + StatusColumns.CONVERSATION_EVENT_ID + " = e." + ConversationEventColumns._ID + " "
                    + "WHERE e." + ConversationEventColumns.DIRECTION
                    + " = " + EventDirection.Incoming.ordinal() +" "
                    + "AND e." + ConversationEventColumns.TYPE + " = " + EventType.Media.ordinal()+ " "
                    + "AND e." + ConversationEventColumns.SUBTYPE + " = " + EventMediaSubtype.Image.ordinal() + " "
                    + "AND s." + StatusColumns.STATUS + " = " + EventStatus.Status.Pending.ordinal();

    /**
     * Column names of the media table as rebuilt above; _ID comes from BaseColumns as "_id".
     */
    private interface MediaColumns extends BaseColumns {
        public static final String REMOTE_ID = "remote_id";
        public static final String TEXT = "text";
        public static final String PATH = "path";
        public static final String NAME = "name";
        public static final String SIZE = "size";
        public static final String THUMBNAIL_PATH = "thumbnail_path";
    }

    interface LocationColumns extends BaseColumns {
        public static final String REMOTE_ID = "remote_id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
    }

    public interface MyInfoColumns extends BaseColumns {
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

    interface StatusColumns extends BaseColumns {
        public static final String CONVERSATION_EVENT_ID = "conversation_event_id";
        public static final String ADDRESS = "address";
        public static final String STATUS = "status";
    }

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

    /**
     * Only each constant's position matters in this file, because SELECT_INCOMING_PENDING_IMAGES
     * embeds ordinal() values rather than names.
     */
    public enum EventDirection {
        Incoming,
        Outgoing,
    }

    /**
     * Media is at position 2, which is the type value the pending-image query matches.
     */
    public enum EventType {
        Call, Alert, Media, Control, Location
    }

    /**
     * Image is at position 2, which is the subtype value the pending-image query matches.
     */
    public enum EventMediaSubtype {
        TextOnly,
        VoiceNote,
        Image,
        File
    }

    /**
     * For each row returned by SELECT_INCOMING_PENDING_IMAGES, copies the path into thumbnail_path
     * and sets path to NULL, updating the media row chosen by its _id. A row whose path was
     * already NULL ends with both columns NULL. When no row matches, the loop does nothing.
     */
    private void movePathToThumbnail(SQLiteDatabase db) {
        Cursor c = db.rawQuery(SELECT_INCOMING_PENDING_IMAGES, null);

        if (c != null) {
            try {
                // A single ContentValues object is reused for every row and emptied after each
                // update.
                ContentValues cv = new ContentValues();

                while(c.moveToNext()) {
                    // Column 1 is m.path and column 0 is m._id, following the order of the SELECT
                    // list.
                    cv.put(MediaColumns.THUMBNAIL_PATH, c.getString(1));
                    cv.putNull(MediaColumns.PATH);
                    db.update(MEDIA_TABLE, cv, MediaColumns._ID + " = "
                            + c.getInt(0), null);
                    cv.clear();
                }
            } finally {
                // The finally block closes the cursor even when an update throws.
                c.close();
            }
        }
    }

    @Override
    public void upgrade(SQLiteDatabase db) {
        // Any version other than 114, higher or lower, is rejected with InvalidParameterException
        // before anything changes, so this class only ever applies the single step from 114 to
        // 115.
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException("Database version different "
                    + "from expected, expected: " + MIN_VERSION + " got: "
                    + db.getVersion());
        }

        OLog.i(TAG, "onUpgrade, upgrading to db version " + (MIN_VERSION + 1));
        DbUtils.executeSqlScript(db, MIGRATE_MEDIA_TABLE);
        // The view is rebuilt after the media table so that it can select the new name, size and
        // thumbnail_path columns.
        DbUtils.executeSqlScript(db, MIGRATE_CONVERSATION_EVENTS_VIEW);

        movePathToThumbnail(db);

        db.setVersion(MIN_VERSION + 1);
    }
}
