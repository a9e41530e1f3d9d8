/*
 * Collects the names that the SQLite schema and the content URIs share: one authority, the table
 * and view names, a set of string keys, per-table column names, and Uri constants built by string
 * concatenation. The column interfaces hold only String constants. DbConstants concatenates these
 * same constants into its CREATE statements, so changing a value here also changes the database
 * column name. Each Uri is BASE_URI plus a table or view name, or a sub-path under
 * CONVERSATION_EVENTS_URI or CONVERSATION_URI. The derived ones depend on the static
 * initialisation order noted at those bases.
 */
package com.motorola.ptt.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class NdmContract {

	public static final String AUTHORITY = "com.motorola.ptt.data.v2.com.motorola.mototalk";
	public static final String BASE_URI = "content://" + AUTHORITY + "/";
	
	/**
	 * Interface fields are implicitly public static final. The two *_VIEW names are SQL views, not
	 * tables, so DbConstants creates them with CREATE VIEW and drops them with DROP VIEW.
	 */
	public interface TableNames {
	    public static final String MYINFO_TABLE = "myinfo";
	    public static final String CROWD_TABLE = "crowd";
	    public static final String CROWD_MEMBER_TABLE = "crowd_member";
	    public static final String NEW_CONTACTS_TABLE = "new_contacts";
	    public static final String CAPABILITIES_TABLE = "capabilities";
	    public static final String CAMPAIGN_TABLE = "campaign";

	    public static final String CONVERSATION_EVENTS_TABLE = "conversation_events";
	    public static final String CONVERSATION_TABLE = "conversation";
	    public static final String MEDIA_TABLE = "media";
	    public static final String LOCATION_TABLE = "location";
	    public static final String LIVE_LOCATION_TABLE = "live_location";
	    public static final String STATUS_TABLE = "status";
	    public static final String NEW_EVENTS_VIEW = "new_events";
	    public static final String CONVERSATION_EVENTS_VIEW = "conversation_events_view";
	}
	
	/**
	 * Plain string keys. MEDIA_REMOTE_ID carries the raw media column name remote_id, whereas
	 * LOCATION_REMOTE_ID equals the location_remote_id alias used in conversation_events_view.
	 */
	public interface QueryParams {
	    String CONVERSATION_ID = "conversation_id";
	    String EVENT_TYPE = "event_type";
	    String ADDRESS = "address";
	    String MEDIA_ID = "media_id";
	    String MEDIA_REMOTE_ID = "remote_id";
	    String MEDIA_PATH = "media_path";
	    String LOCATION_REMOTE_ID = "location_remote_id";
	    String LIVE_LOCATION_ID = "live_location_id";
	    String EVENT_STATUS = "event_status";
	    String CONVERSATION_EVENT_ID = "conversation_event_id";
	}
	
	/**
	 * Extending BaseColumns adds _ID ("_id") and _COUNT, so every column interface here has the
	 * row-id name Android cursor adapters require without redeclaring it. Each *_TYPE column pairs
	 * with the value column of the same prefix, such as mail1 and mail1_type.
	 */
	public interface MyInfoColumns extends BaseColumns {
	    public static final String NAME = "name";
	    public static final String TALKGROUP = "talkgroup";
	    public static final String MAIL1 = "mail1";
	    public static final String MAIL1_TYPE = "mail1_type";
	    public static final String MAIL2 = "mail2";
	    public static final String MAIL2_TYPE = "mail2_type";
	    public static final String PHONE1 = "phone1";
	    public static final String PHONE1_TYPE = "phone1_type";
	    public static final String PHONE2 = "phone2";
	    public static final String PHONE2_TYPE = "phone2_type";
	    public static final String PTT1 = "ptt1";
	    public static final String PTT2 = "ptt2";
	}
	
    /**
     * DbConstants makes address unique and owner_address and version required; is_active and
     * voice_note_enabled default to 0 when an insert omits them.
     */
    public interface CrowdColumns extends BaseColumns {
        public static final String ALIAS = "alias";
        public static final String ALIAS_NORMALIZED = "alias_normalized";
        public static final String ADDRESS = "address";
        public static final String OWNER_ADDRESS = "owner_address";
        public static final String VERSION = "version";
        public static final String IS_ACTIVE = "is_active";
        public static final String AUTO_VOICE_NOTE_ENABLED = "voice_note_enabled";
    }

    /**
     * Inherits every CrowdColumns name, so one interface can read both the crowd fields and
     * number_members from a single row.
     */
    public interface CrowdWithMembersCountColumns extends CrowdColumns {
        public static final String NUMBER_OF_MEMBERS = "number_members";
    }

    /**
     * DbConstants makes crowd_id required and the pair (crowd_id, address) unique, so one address
     * may belong to several crowds but only once to each.
     */
    public interface CrowdMemberColumns extends BaseColumns {
        public static final String ANDROID_CONTACT_ID = "android_contact_id";
        public static final String ADDRESS = "address";
        public static final String CROWD_ID = "crowd_id";
    }
    
    public interface NewContactColumns extends BaseColumns {
        public static final String NEW_CONTACT_ID = "contact_id";
    }
	
    /**
     * address is unique in the table, so there is at most one capabilities row per address.
     * type_bitmask is stored as TEXT, not INTEGER.
     */
    public interface CapabilitiesColumns extends BaseColumns {
        public static final String ADDRESS = "address";
        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE_BITMASK = "type_bitmask";
        public static final String OMICRON_CALL_FAIL_COUNT = "omicron_call_fail_count";
        public static final String OMICRON_CALL_FAIL_TIMESTAMP = "omicron_call_fail_timestamp";
    }
    
    public interface CampaignColumns extends BaseColumns {
        public static final String CAMPAIGN_ID = "campaign_id";
    }

    /*================================
     * Text/Media data storage
     */
    
    public interface ConversationColumns extends BaseColumns {
        String ADDRESS = "address";
        String CROWD_ID = "crowd_id";
        String LAST_EVENT_TIMESTAMP = "last_event_timestamp";
    }

    /**
     * media_id, location_id and live_location_id each point at one row of media, location or
     * live_location. Deleting that media row sets media_id to null, while deleting a location or
     * live_location row deletes the event, provided SQLite foreign keys are enforced.
     */
    public interface ConversationEventColumns extends BaseColumns {
        String CONVERSATION_ID = "conversation_id";
        String DIRECTION = "direction";
        String DURATION = "duration";
        String MISSED = "missed";
        String TIMESTAMP = "timestamp";
        String SECTION_TIMESTAMP = "section_timestamp";
        String TYPE = "type";
        String SUBTYPE = "subtype";
        String TECHNOLOGY = "technology";
        String ORIGINATOR_ADDRESS = "originator_address";
        String CONTROL_MESSAGE_DATA = "control_message_data";
        String IS_NEW = "is_new";
        String MEDIA_ID = "media_id";
        String LOCATION_ID = "location_id";
        String LIVE_LOCATION_ID = "live_location_id";
        String NUMBER_OF_STREAMED = "number_of_streamed";
    }

    /**
     * Names the 15 columns of the new_events view in the order it selects them. address and
     * crowd_id come from the conversation row; remote_id, text and path come from media and are
     * null for an event with no media. _ID is redeclared with the same "_id" value as
     * BaseColumns._ID.
     */
    public interface NewEventsColumns extends BaseColumns {
        String _ID = "_id";
        String CONVERSATION_ID = "conversation_id";
        String ADDRESS = "address";
        String MISSED = "missed";
        String CONTROL_MESSAGE_DATA = "control_message_data";
        String TIMESTAMP = "timestamp";
        String TYPE = "type";
        String SUBTYPE = "subtype";
        String ORIGINATOR_ADDRESS = "originator_address";
        String IS_NEW = "is_new";
        String CROWD_ID = "crowd_id";
        String MEDIA_ID = "media_id";
        String MEDIA_REMOTE_ID = "remote_id";
        String TEXT = "text";
        String PATH = "path";
    }

    public interface MediaColumns extends BaseColumns {
        /**
         * Same name as LocationColumns.REMOTE_ID, so conversation_events_view renames the two to
         * media_remote_id and location_remote_id to keep them apart in one row.
         */
        String REMOTE_ID = "remote_id";
        String TEXT = "text";
        String PATH = "path";
        String NAME = "name";
        String THUMBNAIL_PATH = "thumbnail_path";
        String SIZE = "size";
        String STATUS = "status";
    }

    public interface LocationColumns extends BaseColumns {
        String REMOTE_ID = "remote_id";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }
    
    public interface LiveLocationColumns extends BaseColumns {
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String LAST_UPDATED = "last_updated";
        String DURATION = "duration";
        String SESSION_NUMBER = "session_number";
    }

    /**
     * conversation_event_id is not unique, so one event can have several status rows;
     * conversation_events_view then returns that event once per status row.
     */
    public interface StatusColumns extends BaseColumns {
        String CONVERSATION_EVENT_ID = "conversation_event_id";
        String ADDRESS = "address";
        String TIMESTAMP = "timestamp";
        String STATUS = "status";
    }

    /**
     * Adds the column names produced by conversation_events_view. Aliases such as
     * live_location_latitude, status_timestamp and status_id separate columns whose names repeat
     * across the joined tables (latitude, timestamp, _id). LIVE_LOCATION_ID repeats the inherited
     * value unchanged.
     */
    public interface ConversationEventsViewColumns extends ConversationEventColumns {
        String LOCATION_REMOTE_ID = "location_remote_id";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String MEDIA_REMOTE_ID = "media_remote_id";
        String TEXT = "text";
        String PATH = "path";
        String NAME = "name";
        String SIZE = "size";
        String THUMBNAIL_PATH = "thumbnail_path";
        String STATUS = "status";
        String STATUS_ID ="status_id";
        String STATUS_ADDRESS = "status_address";
        String STATUS_TIMESTAMP = "status_timestamp";
        String LIVE_LOCATION_ID = "live_location_id";
        String LIVE_LOCATION_LATITUDE = "live_location_latitude";
        String LIVE_LOCATION_LONGITUDE = "live_location_longitude";
        String SESSION_NUMBER = "session_number";
        String LIVE_LOCATION_DURATION = "live_location_duration";
        String LAST_UPDATED = "last_updated";
    }
    
	/**
     * Contract for capabilities database
     */
    public static final Uri CAPABILITIES_URI = Uri.parse(BASE_URI + TableNames.CAPABILITIES_TABLE);

    public static final Uri CAMPAIGN_URI = Uri.parse(BASE_URI + TableNames.CAMPAIGN_TABLE);
    
    /**
     * Contract for Crowd database
     */
    public static final Uri CROWDS_URI = Uri.parse(BASE_URI + TableNames.CROWD_TABLE);
    public static final Uri CROWDS_WITH_MEMBERS_COUNT_URI =
            Uri.parse(BASE_URI + TableNames.CROWD_TABLE + "_WITH_MEMBERS_COUNT");
    public static final Uri CROWDS_MEMBER_URI =
            Uri.parse(BASE_URI + TableNames.CROWD_MEMBER_TABLE);

    
    public static final Uri CONVERSATION_EVENTS_URI = Uri.parse(BASE_URI + TableNames.CONVERSATION_EVENTS_TABLE);
    
    public static final Uri LOCATION_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/location");
    
    public static final Uri MYINFO_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/myinfo");

    public static final Uri MEDIA_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/media");
    
    public static final Uri CONVERSATION_EVENTS_NEWEST_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/newest");
    
    /**
     * Base for CONVERSATION_MOST_RECENT_URI and CONVERSATION_LAST_CALLER, so it must stay declared
     * above them for the same initialisation-order reason as CONVERSATION_EVENTS_URI.
     */
    public static final Uri CONVERSATION_URI = Uri.parse(BASE_URI + TableNames.CONVERSATION_TABLE);
    
    public static final Uri CONVERSATION_MOST_RECENT_URI = Uri.parse(CONVERSATION_URI + "/recents");
    
	public static final Uri CONVERSATION_LAST_CALLER = Uri.parse(CONVERSATION_URI + "/last_caller");
    
    public static final Uri CONVERSATION_EVENTS_VIEW_URI = Uri.parse(BASE_URI + TableNames.CONVERSATION_EVENTS_VIEW);
    
    public static final Uri NEW_CONTACTS_URI = Uri.parse(BASE_URI + TableNames.NEW_CONTACTS_TABLE);
    
    /**
     * Uses the new_events view name, whose rows are limited to events with is_new = 1.
     */
    public static final Uri NEW_EVENTS_URI = Uri.parse(BASE_URI + TableNames.NEW_EVENTS_VIEW);
    
    public static final Uri EVENT_STATUS_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/status");

    public static final Uri LIVE_LOCATION_URI = Uri.parse(CONVERSATION_EVENTS_URI + "/live_location");
}
