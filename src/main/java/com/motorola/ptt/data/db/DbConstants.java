/*
 * Holds the SQLite schema as SQL strings assembled from NdmContract's table and column constants:
 * one CREATE statement per table, two CREATE VIEW statements, and a DROP_ALL_TABLES script. The
 * views join each event with its conversation, media, location, live-location and status rows.
 * DROP_ALL_TABLES is a semicolon-separated script in the form DbUtils.executeSqlScript takes; that
 * method splits it and runs the pieces in one transaction. Foreign keys cascade deletes from crowd
 * to conversation and crowd_member, from conversation to conversation_events, and from events to
 * status. SQLite enforces them only when foreign key support is enabled on the connection.
 */
package com.motorola.ptt.data.db;

import com.motorola.ptt.data.NdmContract;

/**
 * Package-private, so only classes in this package see these strings; every field is implicitly
 * public static final.
 */
interface DbConstants {
  
    /**
     * Table names outside NdmContract.TableNames that DROP_ALL_TABLES also removes. CAPABILITIES,
     * CROWD and CROWD_MEMBER have the same values as the current names.
     */
    interface OldTableNames {
        public static final String CTHREADS = "threads";
        public static final String CADDRESSES = "addresses";
        
        public static final String CALLS = "calls";
        public static final String CAPABILITIES = "capabilities";
        public static final String CROWD = "crowd";
        public static final String CROWD_MEMBER = "crowd_member";
    }
    
    /**
     * Every statement uses IF EXISTS, so the script runs on a database holding any subset of these
     * objects. capabilities, crowd and crowd_member are dropped twice because the old and current
     * names match, and the second drop does nothing. Each statement ends with ';', the separator
     * executeSqlScript splits on; the final ';' leaves a trailing empty piece, which String.split
     * discards.
     */
    static final String DROP_ALL_TABLES = "DROP TABLE IF EXISTS "
            + NdmContract.TableNames.CAPABILITIES_TABLE     + ";"
    	    + "DROP TABLE IF EXISTS " + OldTableNames.CALLS + ";"
    	    + "DROP TABLE IF EXISTS " + OldTableNames.CROWD + ";"
    	    + "DROP TABLE IF EXISTS " + OldTableNames.CROWD_MEMBER + ";"
            + "DROP TABLE IF EXISTS " + OldTableNames.CADDRESSES + ";"
            + "DROP TABLE IF EXISTS " + OldTableNames.CTHREADS + ";"
    	    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.CONVERSATION_TABLE + ";"
    	    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.CONVERSATION_EVENTS_TABLE + ";"
		    + "DROP VIEW  IF EXISTS " + NdmContract.TableNames.NEW_EVENTS_VIEW + ";"
				    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.MEDIA_TABLE + ";"
			    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.LOCATION_TABLE + ";"
		    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.CROWD_TABLE + ";"
			    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.CROWD_MEMBER_TABLE + ";"
		    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.CAPABILITIES_TABLE + ";"
		    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.NEW_CONTACTS_TABLE + ";"
		    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.STATUS_TABLE + ";"
		    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.CAMPAIGN_TABLE + ";"
		    + "DROP VIEW  IF EXISTS " + NdmContract.TableNames.CONVERSATION_EVENTS_VIEW + ";"
		    + "DROP TABLE IF EXISTS " + NdmContract.TableNames.LIVE_LOCATION_TABLE + ";";


    /**
     * address is UNIQUE, so inserting a second row for the same address fails unless the caller
     * uses a conflict algorithm such as replace. AUTOINCREMENT here and in the other tables stops
     * SQLite from reusing the _id of a deleted row.
     */
    String CREATE_CAPABILITIES_TABLE = "CREATE TABLE "
        + NdmContract.TableNames.CAPABILITIES_TABLE + " ("
        + NdmContract.CapabilitiesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + NdmContract.CapabilitiesColumns.ADDRESS + " TEXT NOT NULL UNIQUE, "
        + NdmContract.CapabilitiesColumns.TIMESTAMP + " INTEGER NOT NULL, "
        + NdmContract.CapabilitiesColumns.TYPE_BITMASK + " TEXT NOT NULL, "
        + NdmContract.CapabilitiesColumns.OMICRON_CALL_FAIL_COUNT + " INTEGER, "
        + NdmContract.CapabilitiesColumns.OMICRON_CALL_FAIL_TIMESTAMP + " INTEGER);";

    /**
     * campaign_id is unique TEXT, so the same campaign identifier can be stored only once.
     */
    String CREATE_CAMPAIGN_TABLE = "CREATE TABLE "
            + NdmContract.TableNames.CAMPAIGN_TABLE + " ("
            + NdmContract.CampaignColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NdmContract.CampaignColumns.CAMPAIGN_ID + " TEXT NOT NULL UNIQUE);";
    
    /**
     * address is unique, so there is one conversation per address. crowd_id is nullable; with no
     * column list, REFERENCES crowd points at crowd's primary key _id. Deleting a crowd deletes
     * its conversation, and through the events table's own cascade, that conversation's events.
     */
    String CREATE_CONVERSATION_TABLE = "CREATE TABLE "
		    + NdmContract.TableNames.CONVERSATION_TABLE + " ("
		    + NdmContract.ConversationColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NdmContract.ConversationColumns.ADDRESS + " TEXT NOT NULL UNIQUE, "
            + NdmContract.ConversationColumns.CROWD_ID + " INTEGER REFERENCES "
            + NdmContract.TableNames.CROWD_TABLE + " ON DELETE CASCADE, "
            + NdmContract.ConversationColumns.LAST_EVENT_TIMESTAMP + " INTEGER);";
    
    /**
     * alias and alias_normalized are the only optional columns. address must be unique across
     * crowds, and an insert that omits is_active or voice_note_enabled stores 0.
     */
    String CREATE_CROWD_TABLE = "CREATE TABLE " + NdmContract.TableNames.CROWD_TABLE + " (" 
            + NdmContract.CrowdColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NdmContract.CrowdColumns.ALIAS + " TEXT, "
            + NdmContract.CrowdColumns.ALIAS_NORMALIZED + " TEXT, "
            + NdmContract.CrowdColumns.ADDRESS + " TEXT NOT NULL UNIQUE, "
            + NdmContract.CrowdColumns.OWNER_ADDRESS + " TEXT NOT NULL, "
		    + NdmContract.CrowdColumns.VERSION + " INTEGER NOT NULL, "
		    + NdmContract.CrowdColumns.IS_ACTIVE + " INTEGER NOT NULL DEFAULT 0, "
		    + NdmContract.CrowdColumns.AUTO_VOICE_NOTE_ENABLED + " INTEGER NOT NULL DEFAULT 0);";

    /**
     * UNIQUE(crowd_id, address) rejects the same address twice in one crowd. Because SQLite treats
     * NULLs as distinct in a UNIQUE constraint, several members with a null address can still
     * share one crowd. Deleting the crowd removes its member rows.
     */
    String CREATE_CROWD_MEMBER_TABLE = "CREATE TABLE " + NdmContract.TableNames.CROWD_MEMBER_TABLE + " ("
            +  NdmContract.CrowdMemberColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            +  NdmContract.CrowdMemberColumns.ADDRESS + " TEXT, "
            +  NdmContract.CrowdMemberColumns.CROWD_ID + " INTEGER NOT NULL REFERENCES "
            +  NdmContract.TableNames.CROWD_TABLE  + " ON DELETE CASCADE, "
            +  NdmContract.CrowdMemberColumns.ANDROID_CONTACT_ID + " INTEGER,"
            + "UNIQUE (" + NdmContract.CrowdMemberColumns.CROWD_ID + ", " + NdmContract.CrowdMemberColumns.ADDRESS + "));";

    /**
     * contact_id is unique, so each contact id is listed at most once.
     */
    String CREATE_NEW_CONTACTS_TABLE = "CREATE TABLE " + NdmContract.TableNames.NEW_CONTACTS_TABLE + " ("
            +  NdmContract.NewContactColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            +  NdmContract.NewContactColumns.NEW_CONTACT_ID + " INTEGER NOT NULL UNIQUE);";

    /**
     * Every column except _id is nullable, so a row may carry only text, only a path, or both.
     * When a media row is deleted, events pointing at it keep their row with media_id set to null.
     */
    String CREATE_MEDIA_TABLE = "CREATE TABLE " + NdmContract.TableNames.MEDIA_TABLE + "("
            + NdmContract.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + NdmContract.MediaColumns.REMOTE_ID + " TEXT, "
            + NdmContract.MediaColumns.TEXT + " TEXT, "
            + NdmContract.MediaColumns.PATH + " TEXT, "
            + NdmContract.MediaColumns.SIZE + " INTEGER, "
            + NdmContract.MediaColumns.NAME + " TEXT, "
            + NdmContract.MediaColumns.THUMBNAIL_PATH + " TEXT );";
    
	/**
	 * latitude and longitude are REAL and required; remote_id may be null.
	 */
	String CREATE_LOCATION_TABLE = "CREATE TABLE " + NdmContract.TableNames.LOCATION_TABLE
            + " ("
            + NdmContract.LocationColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NdmContract.LocationColumns.REMOTE_ID + " TEXT, "
            + NdmContract.LocationColumns.LATITUDE + " REAL NOT NULL, "
            + NdmContract.LocationColumns.LONGITUDE + " REAL NOT NULL);";
	
	/**
	 * duration is required, last_updated defaults to 0 when omitted, and session_number is stored
	 * as TEXT.
	 */
	String CREATE_LIVE_LOCATION_TABLE = "CREATE TABLE " + NdmContract.TableNames.LIVE_LOCATION_TABLE
            + " ("
            + NdmContract.LiveLocationColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NdmContract.LiveLocationColumns.LATITUDE + " REAL NOT NULL, "
            + NdmContract.LiveLocationColumns.LONGITUDE + " REAL NOT NULL, "
            + NdmContract.LiveLocationColumns.LAST_UPDATED + " INTEGER NOT NULL DEFAULT 0, "
            + NdmContract.LiveLocationColumns.DURATION + " INTEGER NOT NULL, "
            + NdmContract.LiveLocationColumns.SESSION_NUMBER + " TEXT);";

    /**
     * conversation_event_id has no declared type and is not unique, so any number of status rows
     * may belong to one event. All of them are deleted with that event. timestamp defaults to 0.
     */
    String CREATE_STATUS_TABLE = "CREATE TABLE " + NdmContract.TableNames.STATUS_TABLE
            + " ("
            + NdmContract.StatusColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NdmContract.StatusColumns.CONVERSATION_EVENT_ID + " NOT NULL REFERENCES "
            + NdmContract.TableNames.CONVERSATION_EVENTS_TABLE + " ON DELETE CASCADE, "
            + NdmContract.StatusColumns.ADDRESS + " TEXT NOT NULL, "
            + NdmContract.StatusColumns.STATUS + " INTEGER NOT NULL, "
            + NdmContract.StatusColumns.TIMESTAMP + " INTEGER NOT NULL DEFAULT 0);";

    /**
     * direction, timestamp, type and subtype are required; missed and is_new default to 0.
     * Deleting the conversation, the location or the live_location row removes the event, while
     * deleting media only nulls media_id. media_id has no declared type, and ON UPDATE CASCADE
     * rewrites it if the media _id changes.
     */
    String CREATE_CONVERSATION_EVENTS_TABLE = "CREATE TABLE "
            + NdmContract.TableNames.CONVERSATION_EVENTS_TABLE + " ("
            + NdmContract.ConversationEventColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NdmContract.ConversationEventColumns.DIRECTION + " INTEGER NOT NULL, "
            + NdmContract.ConversationEventColumns.DURATION + " INTEGER, "
            + NdmContract.ConversationEventColumns.MISSED + " INTEGER NOT NULL DEFAULT 0, "
            + NdmContract.ConversationEventColumns.TIMESTAMP + " INTEGER NOT NULL, "
            + NdmContract.ConversationEventColumns.TYPE + " INTEGER NOT NULL, "
            + NdmContract.ConversationEventColumns.SUBTYPE + " INTEGER NOT NULL, "
            + NdmContract.ConversationEventColumns.ORIGINATOR_ADDRESS + " TEXT, "
            + NdmContract.ConversationEventColumns.CONTROL_MESSAGE_DATA + " TEXT, "
            + NdmContract.ConversationEventColumns.IS_NEW + " INTEGER NOT NULL DEFAULT 0, "
            + NdmContract.ConversationEventColumns.CONVERSATION_ID + " INTEGER NOT NULL REFERENCES "
            + NdmContract.TableNames.CONVERSATION_TABLE + " ON DELETE CASCADE, "
            + NdmContract.ConversationEventColumns.LOCATION_ID + " INTEGER REFERENCES "
            + NdmContract.TableNames.LOCATION_TABLE + " ON DELETE CASCADE, "
            + NdmContract.ConversationEventColumns.MEDIA_ID + " REFERENCES "
            + NdmContract.TableNames.MEDIA_TABLE
            + " ON DELETE SET NULL ON UPDATE CASCADE, "
            + NdmContract.ConversationEventColumns.LIVE_LOCATION_ID + " INTEGER REFERENCES "
            + NdmContract.TableNames.LIVE_LOCATION_TABLE + " ON DELETE CASCADE, "
            + NdmContract.ConversationEventColumns.NUMBER_OF_STREAMED + " INTEGER );";

    /**
     * The inner JOIN keeps only events whose conversation row exists. The LEFT JOIN keeps events
     * without media, leaving remote_id, text and path null. The unqualified is_new in WHERE is
     * unambiguous because only conversation_events has that column. The 15 selected columns match
     * NewEventsColumns in name and order.
     */
    String CREATE_NEW_EVENTS_VIEW = "CREATE VIEW "
            + NdmContract.TableNames.NEW_EVENTS_VIEW + " AS"
            + " SELECT"
            + " e." + NdmContract.ConversationEventColumns._ID + ", " // 0,
            + "e." + NdmContract.ConversationEventColumns.CONVERSATION_ID + ", " // 1,
            + "c." + NdmContract.ConversationColumns.ADDRESS + ", " // 2,
            + "e." + NdmContract.ConversationEventColumns.MISSED + ", " // 3,
            + "e." + NdmContract.ConversationEventColumns.CONTROL_MESSAGE_DATA + ", " // 4,
            + "e." + NdmContract.ConversationEventColumns.TIMESTAMP + ", " // 5,
            + "e." + NdmContract.ConversationEventColumns.TYPE + ", " // 6,
            + "e." + NdmContract.ConversationEventColumns.SUBTYPE + ", " // 7,
            + "e." + NdmContract.ConversationEventColumns.ORIGINATOR_ADDRESS + ", " // 8,
            + "e." + NdmContract.ConversationEventColumns.IS_NEW + ", " // 9,
            + "c." + NdmContract.ConversationColumns.CROWD_ID + ", " // 10,
            + "e." + NdmContract.ConversationEventColumns.MEDIA_ID + ", " // 11,
            + "m." + NdmContract.MediaColumns.REMOTE_ID + ", " // 12,
            + "m." + NdmContract.MediaColumns.TEXT + ", " // 13,
            + "m." + NdmContract.MediaColumns.PATH // 14
            + " FROM " + NdmContract.TableNames.CONVERSATION_TABLE + " as c"
            + " JOIN " + NdmContract.TableNames.CONVERSATION_EVENTS_TABLE + " as e "
            + " ON c." + NdmContract.ConversationColumns._ID + " = e." + NdmContract.ConversationEventColumns.CONVERSATION_ID
            + " LEFT JOIN " + NdmContract.TableNames.MEDIA_TABLE + " as m "
            + " ON e." + NdmContract.ConversationEventColumns.MEDIA_ID + " = m." + NdmContract.MediaColumns._ID
            + " WHERE is_new = 1;";
    
    /**
     * No WHERE clause, so every event appears at least once. Because status is LEFT JOINed and not
     * unique, an event with 3 status rows appears 3 times and an event with none appears once with
     * null status columns. l._id is selected instead of e.location_id, so a location_id whose row
     * is missing reads as null. "m." + LocationColumns._ID still resolves to m._id because both
     * constants are "_id". This string has no trailing ';'.
     */
    String CREATE_CONVERSATION_EVENTS_VIEW = "CREATE VIEW " + NdmContract.TableNames.CONVERSATION_EVENTS_VIEW + " AS"
            + " SELECT"
            + " e." + NdmContract.ConversationEventColumns._ID + ", "
            + "e." + NdmContract.ConversationEventColumns.DIRECTION + ", "
            + "e." + NdmContract.ConversationEventColumns.DURATION + ", "
            + "e." + NdmContract.ConversationEventColumns.MISSED + ", "
            + "e." + NdmContract.ConversationEventColumns.TIMESTAMP + ", "
            + "e." + NdmContract.ConversationEventColumns.TYPE + ", "
            + "e." + NdmContract.ConversationEventColumns.SUBTYPE + ", "
            + "e." + NdmContract.ConversationEventColumns.ORIGINATOR_ADDRESS + ", "
            + "e." + NdmContract.ConversationEventColumns.CONTROL_MESSAGE_DATA + ", "
            + "e." + NdmContract.ConversationEventColumns.IS_NEW + ", "
            + "e." + NdmContract.ConversationEventColumns.CONVERSATION_ID + ", "
            + "e." + NdmContract.ConversationEventColumns.NUMBER_OF_STREAMED + ", "
            + "l." + NdmContract.LocationColumns._ID + " AS " + NdmContract.ConversationEventsViewColumns.LOCATION_ID + ", "
            + "m." + NdmContract.LocationColumns._ID + " AS " + NdmContract.ConversationEventsViewColumns.MEDIA_ID + ", "
            + "ll." + NdmContract.LiveLocationColumns._ID + " AS " + NdmContract.ConversationEventsViewColumns.LIVE_LOCATION_ID + ", "
            + "ll." + NdmContract.LiveLocationColumns.LATITUDE + " AS " + NdmContract.ConversationEventsViewColumns.LIVE_LOCATION_LATITUDE + ", "
            + "ll." + NdmContract.LiveLocationColumns.LONGITUDE + " AS " + NdmContract.ConversationEventsViewColumns.LIVE_LOCATION_LONGITUDE + ", "
            + "ll." + NdmContract.LiveLocationColumns.SESSION_NUMBER + ", "
            + "ll." + NdmContract.LiveLocationColumns.DURATION + " AS " + NdmContract.ConversationEventsViewColumns.LIVE_LOCATION_DURATION + ", "
            + "ll." + NdmContract.LiveLocationColumns.LAST_UPDATED + ", "
            + "l." + NdmContract.LocationColumns.REMOTE_ID + " AS " + NdmContract.ConversationEventsViewColumns.LOCATION_REMOTE_ID + ", "
            + "l." + NdmContract.LocationColumns.LATITUDE + ", "
            + "l." + NdmContract.LocationColumns.LONGITUDE + ", "
            + "m." + NdmContract.MediaColumns.REMOTE_ID + " AS " + NdmContract.ConversationEventsViewColumns.MEDIA_REMOTE_ID + ", "
            + "m." + NdmContract.MediaColumns.TEXT + ", "
            + "m." + NdmContract.MediaColumns.PATH + ", "
            + "m." + NdmContract.MediaColumns.NAME + ", "
            + "m." + NdmContract.MediaColumns.SIZE + ", "
            + "m." + NdmContract.MediaColumns.THUMBNAIL_PATH + ", "
            + "s." + NdmContract.StatusColumns._ID + " AS " + NdmContract.ConversationEventsViewColumns.STATUS_ID + ", "
            + "s." + NdmContract.StatusColumns.ADDRESS + " AS " + NdmContract.ConversationEventsViewColumns.STATUS_ADDRESS + ", "
            + "s." + NdmContract.StatusColumns.TIMESTAMP + " AS " + NdmContract.ConversationEventsViewColumns.STATUS_TIMESTAMP + ", "
            + "s." + NdmContract.StatusColumns.STATUS
            + " FROM " + NdmContract.TableNames.CONVERSATION_EVENTS_TABLE + " AS e"
            + " LEFT JOIN " + NdmContract.TableNames.LOCATION_TABLE + " AS l"
            + " ON e." + NdmContract.ConversationEventColumns.LOCATION_ID + " = l." + NdmContract.LocationColumns._ID
            + " LEFT JOIN " + NdmContract.TableNames.MEDIA_TABLE + " AS m"
            + " ON e." + NdmContract.ConversationEventColumns.MEDIA_ID + " = m." + NdmContract.MediaColumns._ID
            + " LEFT JOIN " + NdmContract.TableNames.STATUS_TABLE + " AS s"
            + " ON e." + NdmContract.ConversationEventColumns._ID + " = s." + NdmContract.StatusColumns.CONVERSATION_EVENT_ID
            + " LEFT JOIN " + NdmContract.TableNames.LIVE_LOCATION_TABLE + " AS ll"
            + " ON e." + NdmContract.ConversationEventColumns.LIVE_LOCATION_ID + " = ll." + NdmContract.LiveLocationColumns._ID;


}
