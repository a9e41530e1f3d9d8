/*
 * Migrates a version 111 SQLite database to version 112 by reshaping the old calls, threads, crowd
 * and capabilities tables into a conversation-based model. upgrade first cleans and normalizes old
 * rows with SQL scripts and builds the new tables, some under _NEW names beside the old ones. It
 * then calls migrateEvents, which reads every remaining calls row joined to its new conversation
 * and writes conversation_events rows plus linked media, location and myinfo rows. Helper methods
 * turn the old type, numbertype, subtype and auxData fields into new type and subtype integers,
 * using the static lookup tables and the nested constants. Old tables are dropped and the _NEW
 * tables renamed only after the event migration, and the version is set to 112 last.
 */
package com.motorola.ptt.data.db.upgrade.newDataModelUpgrader;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.motorola.ptt.data.db.DbUtils;
import com.motorola.ptt.data.db.upgrade.IDbUpgrader;
import com.motorola.ptt.frameworks.logger.OLog;

import java.net.URISyntaxException;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class DbModel112Upgrader implements IDbUpgrader {

    private static final String TAG = "DbModel112Upgrader";
    /**
     * The only source version upgrade accepts; any other version makes upgrade throw before the
     * database is touched.
     */
    private static final int MIN_VERSION = 111;
    /**
     * Maps old crowd event subtypes to new EventControlSubtype values: old 5001 becomes 5000, 5002
     * becomes 5001, while 5004 and 5005 keep their numbers; old 5003 is not a key because
     * getAffiliationSubType decides it from auxData.
     */
    private static final SparseIntArray crowdAffiliationMap = new SparseIntArray();
    /**
     * Old talkgroup subtype 4001 becomes 4000 (TalkgroupJoined) and 4002 becomes 4001
     * (TalkgroupLeft); SparseIntArray.get yields 0 for any other key.
     */
    private static final SparseIntArray talkgroupAffiliationMap = new SparseIntArray();
    /**
     * Maps the old event type to an EventDirection ordinal, so the stored direction is 0 for
     * incoming and 1 for outgoing; old types 4 and 5 are not keys and read back as 0.
     */
    private static final SparseIntArray typeDirectionMap = new SparseIntArray();
    /**
     * Maps the old numbertype to an EventCallSubtype ordinal: 1001, 1002 and 1004 give Private
     * (0), 1003 gives Talkgroup (1), 1008 gives Crowd (2), 1007 gives FullDuplex (3), and any
     * other numbertype reads back as 0.
     */
    private static final SparseIntArray numberTypeCallSubTypeMap = new SparseIntArray();
    static {
        // Old crowd event subtypes
        crowdAffiliationMap.put(5001,
                DBModel112Constants.EventControlSubtype.CrowdCallJoined.getValue());
        crowdAffiliationMap.put(5002,
                DBModel112Constants.EventControlSubtype.CrowdCallLeft.getValue());
        crowdAffiliationMap.put(5005,
                DBModel112Constants.EventControlSubtype.CrowdCallDeleted.getValue());
        crowdAffiliationMap.put(5004,
                DBModel112Constants.EventControlSubtype.CrowdCallAliasChanged.getValue());
        // Old talkgroup event subtypes
        talkgroupAffiliationMap.put(4001,
                DBModel112Constants.EventControlSubtype.TalkgroupJoined.getValue());
        talkgroupAffiliationMap.put(4002,
                DBModel112Constants.EventControlSubtype.TalkgroupLeft.getValue());
        // Old event types: 1 incoming, 3 missed, 2 outgoing
        typeDirectionMap.put(1,
                DBModel112Constants.EventDirection.Incoming.ordinal());
        typeDirectionMap.put(3,
                DBModel112Constants.EventDirection.Incoming.ordinal());
        typeDirectionMap.put(2,
                DBModel112Constants.EventDirection.Outgoing.ordinal());

        // Old number types
        numberTypeCallSubTypeMap.put(1001,
                DBModel112Constants.EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(1004,
                DBModel112Constants.EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(1002,
                DBModel112Constants.EventCallSubtype.Private.ordinal());
        numberTypeCallSubTypeMap.put(1003,
                DBModel112Constants.EventCallSubtype.Talkgroup.ordinal());
        numberTypeCallSubTypeMap.put(1007,
                DBModel112Constants.EventCallSubtype.FullDuplex.ordinal());
        numberTypeCallSubTypeMap.put(1008,
                DBModel112Constants.EventCallSubtype.Crowd.ordinal());
    }

    /**
     * Runs the migration in a fixed order: each later script reads tables or values an earlier one
     * prepared, and the old tables must still exist until migrateEvents has read calls.
     */
    @Override
    public void upgrade(SQLiteDatabase db) {
        // Anything but exactly 111 is rejected with InvalidParameterException, so the caller must
        // bring the database to 111 before this runs.
        if (db.getVersion() != MIN_VERSION) {
            throw new InvalidParameterException(
                    "Database version different from expected, expected: "
                            + MIN_VERSION + " got: " + db.getVersion());
        }

        // The next scripts prepare the old data. Orphaned calls and talkgroup (1006) events
        // outside subtypes 4000 to 4003 are deleted. The '#' prefix goes on both calls and
        // threads, so calls.number still matches conversation.address in the later join. NULL
        // acquire times and feature bits become 0 because the new capabilities columns are NOT
        // NULL. GROUP BY number keeps one row per number because address is UNIQUE. crowd_NEW
        // keeps the old _id, so crowd_member crowd_id values stay valid.
        OLog.i(TAG, "onUpgrade, upgrading to db version 112");

        // Delete all events whose thread no longer exists
        // and delete all talkgroup events whose subtype is not a talkgroup affiliation
        DbUtils.executeSqlScript(db,
                "DELETE FROM calls WHERE thread_id NOT IN (SELECT _id FROM threads);"
                        + " DELETE FROM calls WHERE numbertype = 1006"
                        + " AND subtype NOT BETWEEN 4000 AND 4003;");

        // Add "#" prefix to all TalkGroup threads and events
        DbUtils.executeSqlScript(db,
                "UPDATE calls SET number='#'||number"
                        + " WHERE (numbertype = 1003 OR numbertype = 1006) AND number NOT LIKE '#%';"
                        + "UPDATE threads SET number='#'||number"
                        + " WHERE (numbertype = 1003 OR numbertype = 1006) AND number NOT LIKE '#%';");

        // Create temporary capabilities table to be used as migration to the new DB Model
        DbUtils.executeSqlScript(db,
                "CREATE TABLE capabilities_NEW ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "address TEXT NOT NULL UNIQUE, "
                        + "timestamp INTEGER NOT NULL, "
                        + "type_bitmask INTEGER NOT NULL, "
                        + "omicron_call_fail_count INTEGER, "
                        + "omicron_call_fail_timestamp INTEGER"
                        + ");"

                        // Initialize capability_acquire_time if null
                        + "UPDATE capabilities SET capability_acquire_time = 0"
                        + " WHERE capability_acquire_time IS NULL;"

                        // Initialize feature_capabilities if null
                        + "UPDATE capabilities SET feature_capabilities = 0"
                        + " WHERE feature_capabilities IS NULL;"

                        // Migrate old capabilities table to new capabilities table
                        + "INSERT INTO capabilities_NEW (address, timestamp, type_bitmask,"
                        + " omicron_call_fail_count, omicron_call_fail_timestamp)"
                        + " SELECT number, capability_acquire_time, feature_capabilities,"
                        + " om_fail_count, om_fail_time"
                        + " FROM capabilities"
                        + " WHERE number IS NOT NULL GROUP BY number;");

        // Create temporary Crowd table.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE crowd_NEW ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "alias TEXT, "
                        + "alias_normalized TEXT, "
                        + "address TEXT NOT NULL UNIQUE, "
                        + "owner_address TEXT NOT NULL, "
                        + "version INTEGER NOT NULL, "
                        + "is_active INTEGER NOT NULL DEFAULT 0"
                        + ");"

                        // Migrate old crowd table to new crowd table
                        + "INSERT INTO crowd_NEW (_id, alias, alias_normalized, address,"
                        + " owner_address, version, is_active)"
                        + " SELECT _id, alias, alias_normalized, server_id, owner_id, version, active"
                        + " FROM crowd;");

        // Create temporary CrowdMember table.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE crowd_member_NEW ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "address TEXT, "
                        + "crowd_id INTEGER NOT NULL REFERENCES crowd ON DELETE CASCADE, "
                        + "android_contact_id INTEGER,"
                        + "UNIQUE (crowd_id, address)"
                        + ");"

                        // Migrate old crowd_member table to new crowd_member table
                        + "INSERT INTO crowd_member_NEW (address, crowd_id)"
                        + " SELECT ufmi, crowd_id"
                        + " FROM crowd_member;");

        // One conversation row is made per threads row with a number. The LEFT JOIN on crowd_NEW
        // fills crowd_id only where the number equals a crowd address and leaves it NULL
        // otherwise. NULL new values are set to 0 first because has_new_event is NOT NULL.
        // share_location is read from the old capabilities table, which must still exist at this
        // point.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE conversation ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "address TEXT NOT NULL, "
                        + "android_contact_id INTEGER, "
                        + "crowd_id INTEGER REFERENCES crowd ON DELETE CASCADE, "
                        + "last_event_timestamp INTEGER, "
                        + "has_new_event INTEGER NOT NULL DEFAULT 0, "
                        + "share_location_enabled INTEGER NOT NULL DEFAULT 0"
                        + ");"

                        // Initialize new if null
                        + "UPDATE threads SET new = 0 WHERE new IS NULL;"

                        // Migrate old threads table to new conversation table (except share_location info
                        // which doesn't have a place there).
                        + "INSERT INTO conversation (address, crowd_id, last_event_timestamp, has_new_event)"
                        + " SELECT t.number, c._id, t.date, t.new"
                        + " FROM threads as t "
                        + " LEFT JOIN crowd_NEW as c"
                        + " ON c.address = t.number"
                        + " WHERE t.number IS NOT NULL;"

                        // Migrate share_location field to conversation model. If any user has
                        // share_location. Migrate share_location enables field of conversation for such user.
                        + "UPDATE conversation SET share_location_enabled = 1"
                        + " WHERE conversation.address IN (SELECT capabilities.number"
                        + " FROM conversation, capabilities"
                        + " WHERE capabilities.number = conversation.address"
                        + " AND capabilities.share_location = 1);");

        // conversation_events is the target of migrateEvents. Its location_id, myinfo_id and
        // media_id point at the tables created next, which migrateEvents fills before inserting
        // each event that links to them.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE conversation_events ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "direction INTEGER NOT NULL, "
                        + "duration INTEGER, "
                        + "missed INTEGER NOT NULL DEFAULT 0, "
                        + "timestamp INTEGER NOT NULL, "
                        + "type INTEGER NOT NULL, "
                        + "subtype INTEGER NOT NULL, "
                        + "originator_address TEXT, "
                        + "control_message_data TEXT, "
                        + "conversation_id INTEGER NOT NULL REFERENCES conversation ON DELETE CASCADE, "
                        + "location_id INTEGER REFERENCES location ON DELETE CASCADE, "
                        + "myinfo_id REFERENCES myinfo ON DELETE CASCADE, "
                        + "media_id REFERENCES media ON DELETE CASCADE ON UPDATE CASCADE"
                        + ");");

        // Filled by migrateEvents from old location_data, with one row per event that has a
        // latitude:longitude pair.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE location ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "country TEXT, "
                        + "state TEXT, "
                        + "city TEXT, "
                        + "description TEXT, "
                        + "latitude REAL NOT NULL, "
                        + "longitude REAL NOT NULL"
                        + ");");

        // Filled by insertMyInfo with contact details from private events whose numbertype is
        // 1004; this migration never writes the talkgroup column.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE myinfo ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name TEXT, "
                        + "ptt1 TEXT, "
                        + "ptt2 TEXT, "
                        + "phone1 TEXT, "
                        + "phone1_type TEXT, "
                        + "phone2 TEXT, "
                        + "phone2_type TEXT, "
                        + "mail1 TEXT, "
                        + "mail1_type TEXT, "
                        + "mail2 TEXT, "
                        + "mail2_type TEXT, "
                        + "talkgroup INTEGER"
                        + ");");

        // Filled by migrateEvents for voice-note events (subtype 3001). Because path is UNIQUE, a
        // second event with the same auxData path gets no media row and no media_id.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE media("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "remote_id TEXT, "
                        + "text TEXT, "
                        + "path TEXT UNIQUE, "
                        + "status INTEGER"
                        + ");");

        // Created empty; this upgrader inserts no campaign rows.
        DbUtils.executeSqlScript(db,
                "CREATE TABLE campaign ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "campaign_id TEXT NOT NULL UNIQUE"
                        + ");");

        // Must run after conversation and the new target tables exist, because its query joins
        // calls with conversation and its inserts fill those tables, and before the drops below,
        // because it reads calls.
        migrateEvents(db);

        // Drop old tables
        DbUtils.executeSqlScript(db,
                "DROP TABLE capabilities;"
                        + "DROP TABLE calls;"
                        + "DROP TABLE crowd;"
                        + "DROP TABLE crowd_member;"
                        + "DROP TABLE addresses;"
                        + "DROP TABLE threads;");

        // The renames happen only after the drops, because each new name is the name of a dropped
        // old table.
        DbUtils.executeSqlScript(db,
                "ALTER TABLE capabilities_NEW RENAME TO capabilities;"
                        + "ALTER TABLE crowd_NEW RENAME TO crowd;"
                        + "ALTER TABLE crowd_member_NEW RENAME TO crowd_member;");

        // Update db version
        db.setVersion(112);
    }

    /**
     * Copies each calls row into conversation_events; for each row it may first insert a media,
     * location or myinfo row, then links the event to the returned row id.
     */
    @SuppressWarnings("resource")
    private void migrateEvents(SQLiteDatabase db) {
        Cursor callCursor = null;
        try {

            // All inserts made by the loop are committed together; an exception anywhere makes
            // endTransaction in the finally block roll all of them back.
            db.beginTransaction();

            /**
             * IMPORTANT : THE CURSOR VALUES DEPEND ON THE [SELECTION] ARGUMENT
             * SO IF YOU CHANGE THE SELECTION PLEASE REVIEW [MigrateEventsCallQueryIndex].
             */
            String selection = "SELECT conv._id as conversation_id"
                    + ", call.type"
                    + ", call.subtype"
                    + ", call.date"
                    + ", call.duration"
                    + ", call.crowd_orig_id"
                    + ", call.auxdata"
                    + ", call.vnid"
                    + ", call.status"
                    + ", call.location_data"
                    + ", call.numbertype"
                    + " FROM calls"
                    + " as call "
                    + " LEFT JOIN conversation as conv"
                    + " ON conv.address"
                    + " = call.number;";

            // The LEFT JOIN keeps calls rows whose number has no conversation, so the
            // conversation_id column can be NULL in the cursor.
            callCursor = db.rawQuery(selection, null);

			if (callCursor != null) {
				// One ContentValues object is reused for the media, location, myinfo and event
				// inserts, which is why each use clears it first.
				ContentValues values = new ContentValues();

				while (callCursor.moveToNext()) {
					long conversationId;
					int type;
					int subtype;
					long date;
					long duration;
					String originator;
					String auxData;
					String vnid;
					int status;
					boolean locationInfo;
					boolean isPrivateNotInAddressbook;
					int numbertype;
					String locationInfoS;
					// -1 means no linked row. It matches what SQLiteDatabase.insert returns on
					// failure, so a failed side insert simply leaves the link column out of the
					// event.
					long mediaId = -1;
					long locationId = -1;
					long myInfoId = -1;

					// Reading cursor
					conversationId = callCursor
							.getLong(IOldDataModelConstants.MigrateEventsCallQueryIndex.CONVERSATION_ID
									.ordinal());
					type = callCursor
							.getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.TYPE.ordinal());
					subtype = callCursor.getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.SUBTYPE
							.ordinal());
					date = callCursor
							.getLong(IOldDataModelConstants.MigrateEventsCallQueryIndex.DATE.ordinal());
					duration = callCursor
							.getLong(IOldDataModelConstants.MigrateEventsCallQueryIndex.DURATION
									.ordinal());
					originator = callCursor
							.getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.CROWD_ORIG_ID
									.ordinal());
					auxData = callCursor
							.getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.AUX_DATA.ordinal());
					vnid = callCursor
							.getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.VNID.ordinal());
					status = callCursor
							.getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.STATUS.ordinal());
					locationInfoS = callCursor
							.getString(IOldDataModelConstants.MigrateEventsCallQueryIndex.LOCATION_DATA
									.ordinal());
					numbertype = callCursor.getInt(IOldDataModelConstants.MigrateEventsCallQueryIndex.NUMBER_TYPE.ordinal());
					// Only location_data holding both a latitude and a longitude part counts.
					locationInfo = locationInfoS != null && locationInfoS.split(":").length > 1;
					// 1004: private number not saved in the address book
					isPrivateNotInAddressbook = numbertype == 1004;

					// 3001: GPS voice note subtype
					boolean isMediaEvent = subtype == 3001;

					// Voice-note events get a media row: vnid becomes remote_id, auxData becomes
					// the file path, and the old status is kept.
					if (isMediaEvent) {
						values.clear();
						values.put("remote_id", vnid);
						values.put("path", auxData);
						values.put("status", status);
						mediaId = db
								.insert("media", null, values);
					}

					if (locationInfo) {
						// Expects "latitude:longitude", e.g. "12.5:-3.4" gives latitude "12.5" and
						// longitude "-3.4". Values that do not split into two parts are skipped
						// above, so no location row is stored for them.
						String[] locationData = locationInfoS.split(":");
						// Clearing drops any media columns left from the insert above, which the
						// location table does not have.
						values.clear();
						// The parts are stored as strings; SQLite's REAL column affinity converts
						// numeric text such as "12.5" into a number.
						values.put("latitude",
								locationData[0]);
						values.put("longitude",
								locationData[1]);
						locationId = db
								.insert("location", null, values);
					}

					// Private numbers outside the address book (1004) carry contact details in
					// auxData; insertMyInfo stores them and returns -1 when it stores nothing.
					if (isPrivateNotInAddressbook) {
						myInfoId = insertMyInfo(db, values, auxData);
					}

					// Old type 1 or 3 gives 0 (Incoming) and type 2 gives 1 (Outgoing); the
					// location and control types 4 and 5 are not mapped and read back as 0.
					long direction = typeDirectionMap.get(type);
					ConversationType callType = getCallType(type, numbertype, subtype, auxData);

					// Clearing here removes the location or myinfo columns left by the side
					// inserts before the event row is built.
					values.clear();
					values.put("conversation_id", conversationId);
					values.put("type", callType.getType());
					values.put("subtype", callType.getSubType());

					// 3: missed event
					if (type == 3) {
						// Old type 3 already maps to Incoming, so this flag is what separates a
						// missed event from a plain incoming type 1 event.
						values.put("missed", 1);
					}

					// myinfo_id is set only when insertMyInfo stored a row; otherwise the column
					// stays NULL.
					if (myInfoId != -1) {
						values.put("myinfo_id", myInfoId);
					}

					values.put("direction", direction);
					values.put("timestamp", date);
					values.put("duration", duration);

					if (mediaId != -1) {
						values.put("media_id", mediaId);
					}

					if (locationId != -1) {
						values.put("location_id", locationId);
					}

					// For Control events, the originator read from crowd_orig_id is replaced by
					// the address parsed from auxData. For control subtypes other than crowd user
					// added or removed this gives null, so no originator_address is written.
					if (callType.getType() == DBModel112Constants.EventType.Control.ordinal()) {
						originator = getCrowdOriginatorAddress(callType, auxData);
					}

					// Try to update originator address
					if (!TextUtils.isEmpty(originator)) {
						values.put("originator_address", originator);
					}

					// Try to update control_message_data
					String controlMessageData = getNewAlias(callType, auxData);
					// Only alias-change events get control_message_data, which holds the new alias
					// taken from auxData.
					if (!TextUtils.isEmpty(controlMessageData)) {
						values.put("control_message_data", controlMessageData);
					}

					// The returned row id is not checked; SQLiteDatabase.insert reports failure by
					// returning -1 rather than throwing, so one failing row does not stop the
					// loop.
					db.insert("conversation_events", null, values);
				}
			}

            // Reached only when the loop finishes without an exception; without this call,
            // endTransaction rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The cursor is closed after the transaction ends, whether it committed or rolled
            // back.
            if (callCursor != null) {
                callCursor.close();
            }
        }

    }

    /**
     * Returns the "aliasChanged" value only for CrowdCallAliasChanged (5004) events; for example
     * auxData {"aliasChanged":"Team B"} gives "Team B". Other subtypes, a missing key, or JSON
     * that does not parse give null, and a parse error is logged.
     */
    private String getNewAlias(ConversationType callType, String auxData) {
        String newAlias = null;
        if (callType.getSubType() == DBModel112Constants.EventControlSubtype.CrowdCallAliasChanged.getValue()) {
            try {
                JSONObject jObject = new JSONObject(auxData);
                if (jObject.has("aliasChanged")) {
                    newAlias = jObject.getString("aliasChanged");
                }
            } catch (JSONException e) {
                OLog.e(TAG, e.getMessage());
            }
        }

        return newAlias;
    }

    /**
     * For crowd user added (5002) or removed (5003) events, reads "add" if present and otherwise
     * "remove" from the auxData JSON, then trims at '@', so {"add":"alice@host"} gives "alice".
     * Other subtypes give null, and so does JSON that fails to parse or lacks both keys, after the
     * error is logged.
     */
    private String getCrowdOriginatorAddress(ConversationType callType, String auxData) {
        String originator = null;
        if (callType.getSubType() == DBModel112Constants.EventControlSubtype.CrowdCallUserAdded.getValue()
                || callType.getSubType() == DBModel112Constants.EventControlSubtype.CrowdCallUserRemoved.getValue()) {
            try {
                JSONObject jObject = new JSONObject(auxData);
                if (jObject.has("add")) {
                    originator = jObject.getString("add");
                } else {
                    originator = jObject.getString("remove");
                }
            } catch (JSONException e) {
                OLog.e(TAG, e.getMessage());
            }
        }

        // Keep only the user address, dropping everything from '@' on.
        return originator != null && !TextUtils.isEmpty(originator) ? originator.split("@")[0] :
                originator;
    }

    /**
     * Parses auxData as an intent URI and reads the MYINFO_XMPP extra, a ';'-separated list in the
     * fixed order name, ptt1, ptt2, phone1, phone1 type, phone2, phone2 type, mail1, mail1 type,
     * mail2, mail2 type. Returns the new myinfo row id, or -1 when the extra is empty or absent,
     * the URI does not parse, or the insert fails.
     */
    private long insertMyInfo(SQLiteDatabase db, ContentValues values, String auxData) {
        long insertedEventId = -1;
        try {
            // This clears the caller's shared ContentValues, so the caller cannot rely on its
            // contents after the call.
            values.clear();
            Intent intent = Intent.parseUri(auxData, 0);
            String private_xmpp =
                    intent.getStringExtra("motorola.intent.extra.MYINFO_XMPP");
            // TextUtils.isEmpty covers both a missing extra (null) and an empty one; neither
            // produces a myinfo row.
            if (!TextUtils.isEmpty(private_xmpp)) {
                String splitedData[] = TextUtils.split(private_xmpp, ";");
                String name = splitedData[0];
                String ptt1 = splitedData[1];
                String ptt2 = splitedData[2];
                String phone1 = splitedData[3];
                String phone1Type = splitedData[4];
                String phone2 =
                        splitedData[5];
                String phone2Type = splitedData[6];
                String email1 = splitedData[7];
                String email1Type = splitedData[8];
                String email2 = splitedData[9];
                String email2Type = splitedData[10];
                // Empty fields are left out, so their columns stay NULL instead of holding empty
                // strings.
                if (!TextUtils.isEmpty(name)) {
                    values.put("name", name);
                }
                if (!TextUtils.isEmpty(ptt1)) {
                    values.put("ptt1", ptt1);
                }
                if (!TextUtils.isEmpty(ptt2)) {
                    values.put("ptt2", ptt2);
                }
                if (!TextUtils.isEmpty(phone1)) {
                    values.put("phone1", phone1);
                }
                if (!TextUtils.isEmpty(phone1Type)) {
                    values.put("phone1_type", phone1Type);
                }
                if (!TextUtils.isEmpty(phone2)) {
                    values.put("phone2", phone2);
                }
                if (!TextUtils.isEmpty(phone2Type)) {
                    values.put("phone2_type", phone2Type);
                }
                if (!TextUtils.isEmpty(email1)) {
                    values.put("mail1", email1);
                }
                if (!TextUtils.isEmpty(email1Type)) {
                    values.put("mail1_type", email1Type);
                }
                if (!TextUtils.isEmpty(email2)) {
                    values.put("mail2", email2);
                }
                if (!TextUtils.isEmpty(email2Type)) {
                    values.put("mail2_type", email2Type);
                }
                insertedEventId = db.insert("myinfo", null, values);
            }
        } catch (URISyntaxException e) {
            OLog.e(TAG, "insertMyInfo exception " + e.getMessage());
        }
        return insertedEventId;
    }

    /**
     * The checks run in order and the first match wins. Subtype 3001 becomes Media/VoiceNote (2,
     * 1) whatever the numbertype. Numbertype 1002 becomes Alert with subtype Private (1, 0). Old
     * types 4 and 5 become Control with a subtype from getControlSubType. Everything else becomes
     * a Call with its subtype from numberTypeCallSubTypeMap, so numbertype 1003 gives (0, 1).
     */
    private ConversationType getCallType(int type, int numbertype, int subtype, String auxData) {
        ConversationType callType;
        // 3001: GPS voice note subtype
        if (subtype == 3001) {
            callType = new ConversationType(DBModel112Constants.EventType.Media.ordinal(),
                    DBModel112Constants.EventMediaSubtype.VoiceNote.ordinal());
        } else if (numbertype == 1002) {
            // 1002: alert message
            callType = new ConversationType(DBModel112Constants.EventType.Alert.ordinal(),
                    numberTypeCallSubTypeMap.get(numbertype));
        } else if (type == 5 || type == 4) {
            // 5: location event, 4: control message event
            int controlType = getControlSubType(type, numbertype, subtype, auxData);
            callType = new ConversationType(DBModel112Constants.EventType.Control.ordinal(), controlType);
        } else {
            callType = new ConversationType(DBModel112Constants.EventType.Call.ordinal(),
                    numberTypeCallSubTypeMap.get(numbertype));
        }
        return callType;
    }

    /**
     * Reached only for old types 4 and 5 through getCallType; any other eventType would return -1.
     */
    private int getControlSubType(int eventType, int numberType, int fortiusEventSubtype,
            String auxData) {
        int controlType = -1;
        switch (eventType) {
            case 5: // location event
                controlType = getLocationSubType(auxData);
                break;
            case 4: // control message event
                controlType = getAffiliationSubType(numberType, fortiusEventSubtype, auxData);
                break;
        }
        return controlType;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. So auxData "true" gives
     * 6000, any other text such as "yes" gives 6001, and null auxData gives 6002.
     */
    private int getLocationSubType(String auxData) {
        int locationType;
        if (auxData != null) {
            boolean isLocationSharing = Boolean.parseBoolean(auxData);
            if (isLocationSharing) {
                locationType = DBModel112Constants.EventControlSubtype.LocationSharingActivated.getValue();
            } else {
                locationType = DBModel112Constants.EventControlSubtype.LocationSharingDeactivated.getValue();
            }
        } else {
            locationType = DBModel112Constants.EventControlSubtype.LocationSharingWaiting.getValue();
        }
        return locationType;
    }

    /**
     * Crowd events (1008) with old subtype 5003 become user added (5002) when the auxData JSON has
     * "add", and user removed (5003) otherwise; unparsable JSON is logged and leaves -1. Other
     * crowd subtypes and talkgroup events (1006) go through their maps, where unmapped keys give
     * 0. Any other numbertype gives -1.
     */
    private int getAffiliationSubType(int numberType, int fortiusEventSubtype, String auxData) {
        int affiliationSubType = -1;
        switch (numberType) {
            case 1008: // crowd number type
                // 5003: crowd member update event
                if (fortiusEventSubtype == 5003) {
                    try {
                        JSONObject newAffiliation =
                                new JSONObject(auxData);
                        affiliationSubType = newAffiliation.has("add")
                                ? DBModel112Constants.EventControlSubtype.CrowdCallUserAdded.getValue()
                                : DBModel112Constants.EventControlSubtype.CrowdCallUserRemoved.getValue();
                    } catch (JSONException e) {
                        OLog.e(TAG, e.getMessage());
                    }
                } else {
                    affiliationSubType = crowdAffiliationMap.get(fortiusEventSubtype);
                }
                break;
            case 1006: // talkgroup event
                affiliationSubType = talkgroupAffiliationMap.get(fortiusEventSubtype);
                break;
        }
        return affiliationSubType;
    }

    /**
     * Holds the new event type (an EventType ordinal) and its subtype (an ordinal, or an
     * EventControlSubtype value for Control) as produced by getCallType and read by migrateEvents
     * and the JSON helpers.
     */
    class ConversationType {
        private final int mType;
        private final int mSubType;

        public ConversationType(int type, int subType) {
            mType = type;
            mSubType = subType;
        }

        public int getType() {
            return mType;
        }

        public int getSubType() {
            return mSubType;
        }
    }

    /**
     * Defines the values written into the new tables. EventType, EventCallSubtype,
     * EventMediaSubtype and EventDirection are stored by ordinal, so reordering their constants
     * would change the stored integers; EventControlSubtype stores its explicit value instead.
     */
    interface DBModel112Constants {

        /** Base value for CrowdAffiliation ControlSubTypes **/
        public static final int CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE = 5000;

        /** Base value for Talkgroup Affiliation ControlSubTypes **/
        public static final int CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE = 4000;

        /** Base value for Location ControlSubTypes **/
        public static final int CONTROL_SUBTYPE_LOCATION_BASE = 6000;

        /**
         * Event types. Control events cover:
         * <br> - Talkgroup Affiliation</>
         * <br> - Crowd Affiliation</>
         * <br> - Location</>
         */
        public enum EventType {
            Call,
            Alert,
            Media,
            Control
        }

        public enum EventCallSubtype {
            Private,
            Talkgroup,
            Crowd,
            FullDuplex
        }

        public enum EventMediaSubtype {
            TextOnly, VoiceNote
        }

        public enum EventDirection {
            Incoming,
            Outgoing
        }

        /**
         * Each value is its group's base plus an offset; for example CrowdCallUserAdded is 5000 +
         * 2 = 5002 and LocationSharingWaiting is 6000 + 2 = 6002.
         */
        public enum EventControlSubtype {
            TalkgroupJoined(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 0),
            TalkgroupLeft(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 1),
            CrowdCallJoined(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 0),
            CrowdCallLeft(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 1),
            CrowdCallUserAdded(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 2),
            CrowdCallUserRemoved(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 3),
            CrowdCallAliasChanged(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 4),
            CrowdCallDeleted(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 5),
            LocationSharingActivated(CONTROL_SUBTYPE_LOCATION_BASE + 0),
            LocationSharingDeactivated(CONTROL_SUBTYPE_LOCATION_BASE + 1),
            LocationSharingWaiting(CONTROL_SUBTYPE_LOCATION_BASE + 2);

            private final int value;
            /**
             * Reverse lookup from value to constant, filled once when the enum class initializes.
             */
            static final SparseArray<EventControlSubtype> sEnumMapping = new SparseArray<EventControlSubtype>();

            static {
                for (EventControlSubtype subtype : EventControlSubtype.values()) {
                    sEnumMapping.put(subtype.getValue(), subtype);
                }
            }

            private EventControlSubtype(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * Adds an int lookup beside the generated valueOf(String); an unknown value such as
             * 4002 returns null because SparseArray.get returns null for absent keys.
             */
            public static EventControlSubtype valueOf(int value) {
                return sEnumMapping.get(value);
            }
        }
    }
}
