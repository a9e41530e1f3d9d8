/*
 * Exposes the app's push-to-talk SQLite data (conversations, their events, crowds and members,
 * media, locations, capabilities, statuses and related tables) through one ContentProvider
 * authority. A static UriMatcher turns each incoming URI into an integer code, and a parallel
 * SparseArray turns that same code into the FROM text: a plain table name or a join expression.
 * query() uses the code to add WHERE fragments, projection maps, ordering and limits before
 * running an SQLiteQueryBuilder. insert(), delete() and update() use the same lookup as a plain
 * table name and then notify the URI so that cursors registered in query() reload.
 */
package com.motorola.ptt.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;

public class NdmContentProvider extends ContentProvider {
    private static final String TAG = NdmContentProvider.class.getSimpleName();

    /**
     * Shared helper from NdmDatabaseHelper.getInstance, set in onCreate only when a context
     * exists; every CRUD method opens its database through it on each call.
     */
    private NdmDatabaseHelper dbHelper;

    // Uris
    private static final int LOCATION = 0;
    /**
     * Match codes are used as keys by both sUriMatcher and sUriMatchTableArray, so each must be
     * unique and must differ from UriMatcher.NO_MATCH (-1), which unknown URIs return; *_ID codes
     * are the single-row form of the collection code beside them.
     */
    private static final int LOCATION_ID = 7;
    private static final int CROWD_MEMBER = 2;
    private static final int CROWD_MEMBER_ID = 9;
    private static final int CAPABILITIES = 3;
    private static final int CAPABILITIES_ID = 10;
    private static final int CONVERSATION = 4;
    private static final int CONVERSATION_MEDIA = 12;
    private static final int CONVERSATION_MOST_RECENT = 13;
    private static final int CONVERSATION_EVENTS = 5;
    private static final int CONVERSATION_EVENTS_VIEW = 27;
    private static final int NEW_EVENTS = 24;
    private static final int CONVERSATION_ID = 11;
    private static final int CONVERSATION_EVENTS_ID = 14;
    private static final int CONVERSATION_EVENTS_NEWEST = 15;
    private static final int CROWD = 6;
    private static final int CROWD_ID = 16;
    private static final int CONVERSATION_LAST_CALLER = 28;
    private static final int CAMPAIGN = 17;    
    private static final int CROWD_WITH_MEMBERS_COUNT = 18;
    private static final int CROWD_WITH_MEMBERS_COUNT_ID = 19;
    private static final int MEDIA = 20;
    private static final int MEDIA_ID = 21;
    private static final int NEW_CONTACT = 22;
    private static final int NEW_CONTACT_ID = 23;
    private static final int EVENT_STATUS = 25;
    private static final int EVENT_STATUS_ID = 26;
    private static final int LIVE_LOCATION = 29;
    private static final int LIVE_LOCATION_ID = 30;

    /**
     * Inner-joins each crowd with a per-crowd count of crowd_member rows exposed as
     * number_members; because the join is inner, a crowd with no member rows drops out of the
     * result.
     */
    private static final String JOIN_CROWD_WITH_MEMBERS_COUNT = " inner join "
            + "(select crowd_member.crowd_id as crowd_id, count(crowd_member._id) as number_members from crowd_member GROUP BY crowd_id )"
            + " on crowd_id = crowd._id";

    /**
     * Joins events to the conversation alias "c", so it only works after text that aliases
     * conversation as c, as the CONVERSATION_LAST_CALLER table entry does.
     */
    private static final String JOIN_LAST_CALLER_CONVERSATION = " inner join "
            + "conversation_events"
            + " on "
            + "conversation_events"
            + "." + "conversation_id"
            + " = " + "c"
            + "." + "_id";

    /**
     * Used for both the collection path and its "/#" form, so the two registrations always agree.
     */
    private static final String CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX = "crowd_WITH_MEMBERS_COUNT";
    /**
     * FROM clause per match code, passed to SQLiteQueryBuilder.setTables in query() and used as
     * the table argument in insert, delete and update; join entries therefore only make sense for
     * query().
     */
    private static final SparseArray<String> sUriMatchTableArray = new SparseArray<String>();
    /**
     * Root node starts as NO_MATCH, so any URI not added below matches -1 and reaches the default
     * branch of each switch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        // All paths share one authority; a "#" segment only matches digits, which is why the id
        // cases can paste getLastPathSegment() straight into SQL.
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation", CONVERSATION);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation/#",
                CONVERSATION_ID);

        // "media", "recents" and "last_caller" are not digits, so these literal paths never match
        // the conversation/# pattern.
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation/media",
                CONVERSATION_MEDIA);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation/recents",
                CONVERSATION_MOST_RECENT);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation/last_caller",
                CONVERSATION_LAST_CALLER);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events",
                CONVERSATION_EVENTS);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/#",
                CONVERSATION_EVENTS_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
        		"conversation_events/newest",
        		CONVERSATION_EVENTS_NEWEST);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events_view",
                CONVERSATION_EVENTS_VIEW);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "new_events",
                NEW_EVENTS);

        // Although registered under conversation_events, the location, media, status and
        // live_location paths map to their own tables in sUriMatchTableArray.
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/location",
                LOCATION);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/location/#",
                LOCATION_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "crowd_member",
                CROWD_MEMBER);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "crowd_member/#",
                CROWD_MEMBER_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "crowd",
                CROWD);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "crowd/#",
                CROWD_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX,
                CROWD_WITH_MEMBERS_COUNT);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                CROWD_WITH_MEMBERS_COUNT_URI_SUFFIX + "/#",
                CROWD_WITH_MEMBERS_COUNT_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "capabilities",
                CAPABILITIES);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "capabilities/#",
                CAPABILITIES_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "campaign",
                CAMPAIGN);
       
        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/media",
                MEDIA);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/media/#",
                MEDIA_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "new_contacts",
                NEW_CONTACT);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "new_contacts/#",
                NEW_CONTACT_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/status",
                EVENT_STATUS);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/status/#",
                EVENT_STATUS_ID);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/live_location",
                LIVE_LOCATION);

        sUriMatcher.addURI("com.motorola.ptt.data.v2.com.motorola.mototalk",
                "conversation_events/live_location/#",
                LIVE_LOCATION_ID);

        // Codes registered in the matcher but absent here (CONVERSATION_MEDIA etc. are present;
        // every code is covered) must stay in step with the matcher, since a missing entry would
        // hand setTables or db.insert a null table.
        sUriMatchTableArray.put(LOCATION, "location");
        sUriMatchTableArray.put(LOCATION_ID, "location");
        sUriMatchTableArray.put(CROWD_MEMBER, "crowd_member");
        sUriMatchTableArray.put(CROWD_MEMBER_ID, "crowd_member");
        sUriMatchTableArray.put(CAPABILITIES, "capabilities");
        sUriMatchTableArray.put(CAPABILITIES_ID, "capabilities");
        sUriMatchTableArray.put(CONVERSATION, "conversation");

        // Aliasing conversation as c is required by JOIN_LAST_CALLER_CONVERSATION, which refers to
        // c._id.
        sUriMatchTableArray.put(CONVERSATION_LAST_CALLER,
                "conversation" + " as " + "c" + " " + JOIN_LAST_CALLER_CONVERSATION
        );

        // Yields one row per event that has media, pairing the conversation (c), the event (e) and
        // its media row (m); events without media_id drop out because both joins are inner.
        sUriMatchTableArray.put(CONVERSATION_MEDIA, "conversation" + " as " + "c"
                + " join "
                + "conversation_events" + " as " + "e"
                + " on " +
                "e" + "." + "conversation_id" + "=" + "c"
                + "." + "_id"
                + " join "
                + "media" + " as " + "m"
                + " on " +
                "e" + "." + "media_id" + " = " + "m" + "." + "_id");

        // The subquery groups events by conversation and selects max(timestamp); SQLite fills the
        // bare columns of such a group from the row holding that maximum, so e is each
        // conversation's newest event. Left joins keep conversations with no crowd or no media,
        // returning nulls for cr and m columns.
        sUriMatchTableArray.put( CONVERSATION_MOST_RECENT, "conversation" + " as c" + " join (select *, max(" + "timestamp" + ")" +
                " from " + "conversation_events" + " group by " +
                "conversation_id" + ") as e" + " on e." + "conversation_id" +
                "=c." + "_id"
                + " left join "
                + "crowd" + " as cr on c." + "crowd_id" + " = cr." + "_id"
                + " left join "
                + "media" + " as m on e." + "media_id" + " = m." + "_id" );

        sUriMatchTableArray.put(NEW_EVENTS, "new_events");
        sUriMatchTableArray.put(CONVERSATION_ID, "conversation");
        sUriMatchTableArray.put(CONVERSATION_EVENTS, "conversation_events");
        sUriMatchTableArray.put(CONVERSATION_EVENTS_ID, "conversation_events");
        sUriMatchTableArray.put(CONVERSATION_EVENTS_NEWEST, "conversation_events");
        sUriMatchTableArray.put(CONVERSATION_EVENTS_VIEW, "conversation_events_view");
        sUriMatchTableArray.put(CROWD, "crowd");
        sUriMatchTableArray.put(CROWD_ID, "crowd");

        sUriMatchTableArray.put(MEDIA, "media");
        sUriMatchTableArray.put(MEDIA_ID, "media");
        sUriMatchTableArray.put(CAMPAIGN, "campaign");
        // Both the collection and the id form use the same join; the id form adds "_id = n" in
        // query().
        sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT, "crowd"
                + JOIN_CROWD_WITH_MEMBERS_COUNT );
        sUriMatchTableArray.put(CROWD_WITH_MEMBERS_COUNT_ID, "crowd"
                + JOIN_CROWD_WITH_MEMBERS_COUNT );
        sUriMatchTableArray.put(NEW_CONTACT, "new_contacts");
        sUriMatchTableArray.put(NEW_CONTACT_ID, "new_contacts");
        sUriMatchTableArray.put(EVENT_STATUS, "status");
        sUriMatchTableArray.put(EVENT_STATUS_ID, "status");
        sUriMatchTableArray.put(LIVE_LOCATION, "live_location");
        sUriMatchTableArray.put(LIVE_LOCATION_ID, "live_location");
    }

    /**
     * Always reports success; when no context is available the helper stays null.
     */
    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            dbHelper = NdmDatabaseHelper.getInstance(getContext());
        }
        return true;
    }

    /**
     * Closes the shared helper; the CRUD methods below reach the database only through it.
     */
    @Override
    public void shutdown() {
        dbHelper.close();
    }

    /**
     * Builds the query from the URI code: each case may add WHERE text with appendWhere, replace
     * the ordering, set a limit or install a projection map, and the common tail sets the FROM
     * clause and runs it. Caller selection is ANDed by SQLiteQueryBuilder with the appended WHERE
     * text.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase db;
        // A Resources.NotFoundException from opening the database is logged and turned into a null
        // cursor, so callers must handle null.
        try {
            db = dbHelper.getReadableDatabase();
        } catch (Resources.NotFoundException e) {
            String errorMessage = "Resource not found:\n" + e.getMessage();
            OLog.e(TAG, errorMessage);
            return null;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = sortOrder;
        String limit = null;
        // Only set by the events view case, so the conversation_events case it falls into knows
        // whether its own condition needs a leading AND.
        boolean whereAppended = false;
        Map<String, String> projectionMap = null;

        switch (sUriMatcher.match(uri)) {
            // These collections take no URI filter; the caller's selection, order and projection
            // pass through unchanged.
            case LOCATION:
            case CROWD_MEMBER:
            case CROWD:
            case CAMPAIGN:
            case CROWD_WITH_MEMBERS_COUNT:
            case NEW_CONTACT:
                break;
            case CONVERSATION:
            {
                // The address query parameter is quoted by appendWhereEscapeString, so any text is
                // compared as a literal; an empty or absent value means no filter.
                String addressParam = uri.getQueryParameter("address");
                if (!TextUtils.isEmpty(addressParam)) {
                    qb.appendWhere("address" + " = ");
                    qb.appendWhereEscapeString(addressParam);
                }
                break;
            }
            // "#" guarantees a numeric last segment, e.g. conversation/42 becomes "_id = 42".
            case CONVERSATION_ID:
            case CONVERSATION_EVENTS_ID:
                qb.appendWhere("_id" + " = " + uri.getLastPathSegment());
                break;

            // The three joined tables share column names such as _id, so the map rewrites each
            // requested name to one qualified column; here _id is the media row's id, not the
            // conversation's, and a null projection selects every mapped column.
            case CONVERSATION_MEDIA:
                projectionMap = new HashMap<String, String>();
                projectionMap.put("_id", "m"+"." + "_id");
                projectionMap.put("address", "c"+"." + "address");
                projectionMap.put("last_event_timestamp", "c" + "." + "last_event_timestamp");

                projectionMap.put("duration", "e"+"." +
                        "duration");
                projectionMap.put("direction", "e"+"." + "direction");
                projectionMap.put("missed", "e"+"." + "missed");
                projectionMap.put("type", "e"+"." + "type");
                projectionMap.put("subtype", "e"+"." + "subtype");
                projectionMap.put("originator_address", "e"+"." + "originator_address");
                projectionMap.put("control_message_data", "e"+"." + "control_message_data");

                projectionMap.put("path", "m"+"." + "path");
                projectionMap.put("remote_id", "m"+"." + "remote_id");
                projectionMap.put("status", "m"+"." + "status");
                projectionMap.put("text", "m"+"." + "text");
                projectionMap.put("thumbnail_path", "m"+"." + "thumbnail_path");

                qb.setProjectionMap(projectionMap);
                break;

            // Defaults to newest first by the joined event's timestamp; _id is the conversation id
            // and media id is exposed separately as media_id.
            case CONVERSATION_MOST_RECENT:

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "timestamp" + " DESC";
                }else {
                    orderBy = sortOrder;
                }

                projectionMap = new HashMap<String, String>();
                projectionMap.put("_id", "c" + "." + "_id");
                projectionMap.put("address", "c" + "." + "address");
                projectionMap.put("last_event_timestamp", "c" + "." + "last_event_timestamp");
                projectionMap.put("duration", "e"+"." + "duration");
                projectionMap.put("direction", "e"+"." + "direction");
                projectionMap.put("missed", "e"+"." + "missed");
                projectionMap.put("is_new", "e"+"." + "is_new");
                projectionMap.put("type", "e"+"." + "type");
                projectionMap.put("subtype", "e"+"." + "subtype");
                projectionMap.put("originator_address", "e"+"." + "originator_address");
                projectionMap.put("control_message_data", "e"+"." + "control_message_data");
                projectionMap.put("alias", "cr"+"." + "alias");
                projectionMap.put("owner_address", "cr"+"." + "owner_address");
                projectionMap.put("media_id", "m"+"." + "_id");
                projectionMap.put("remote_id", "m"+"." + "remote_id");
                projectionMap.put("text", "m"+"." + "text");
                projectionMap.put("path", "m"+"." + "path");
                qb.setProjectionMap(projectionMap);
                break;
            // Only the default order is set here; a caller's sortOrder is already in orderBy.
            case NEW_EVENTS:
            	if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "timestamp" + " DESC";
                }
                break;
            // Single-row lookups, e.g. crowd/3 gives "_id = 3" on the crowd table, or on the
            // crowd-with-count join for the count variant.
            case LOCATION_ID:
            case CROWD_MEMBER_ID:
            case CAPABILITIES_ID:
            case CROWD_ID:
            case CROWD_WITH_MEMBERS_COUNT_ID:
            case MEDIA_ID:
            case NEW_CONTACT_ID:
            case EVENT_STATUS_ID:
            case LIVE_LOCATION_ID:
            	qb.appendWhere("_id" + " = " + uri.getLastPathSegment());
            	break;
            // With an address the query is narrowed to that address and capped at one row; without
            // it every capabilities row is returned.
            case CAPABILITIES:
            {
                String addressParam = uri.getQueryParameter("address");
                if (!TextUtils.isEmpty(addressParam)) {
                    qb.appendWhere("address" + " = ");
                    qb.appendWhereEscapeString(addressParam);
                    limit = "1";
                }
            }
            break;
            // Returns at most one event, the latest by timestamp, optionally limited to one
            // conversation; a non-numeric conversation_id throws NumberFormatException before any
            // SQL runs, and any caller sortOrder is overridden.
            case CONVERSATION_EVENTS_NEWEST:
            {
            	String conversationId = uri.getQueryParameter("conversation_id");
            	if (!TextUtils.isEmpty(conversationId)) {
            		qb.appendWhere("conversation_id" + " = " + Long.parseLong(conversationId));
            	}
            	orderBy = "timestamp" + " DESC";
            	limit = "1";
            }
            break;
            // Each present parameter adds an escaped equality on the media table.
            case MEDIA:
            {
            	String remoteId = uri.getQueryParameter("remote_id");
            	if (!TextUtils.isEmpty(remoteId)) {
            		qb.appendWhere("remote_id" + " = ");
            		qb.appendWhereEscapeString(remoteId);
            	}
            	String mediaPath = uri.getQueryParameter("media_path");
            	if (!TextUtils.isEmpty(mediaPath)) {
            		qb.appendWhere("path" + " = ");
            		qb.appendWhereEscapeString(mediaPath);
            	}
            }
            break;
            // Only the first non-empty parameter in the order location, media, status, live
            // location is applied; the others are ignored, e.g. remote_id=abc with event_status=2
            // filters on media_remote_id = 'abc' only.
            case CONVERSATION_EVENTS_VIEW:
            {
                String locationRemoteId = uri.getQueryParameter("location_remote_id");
                String mediaRemoteId = uri.getQueryParameter("remote_id");
                String statusRemoteId = uri.getQueryParameter("event_status");
                String liveLocationRemoteId = uri.getQueryParameter("live_location_id");
                if (!TextUtils.isEmpty(locationRemoteId)) {
                    qb.appendWhere("location_remote_id" + " = ");
                    qb.appendWhereEscapeString(locationRemoteId);
                } else if (!TextUtils.isEmpty(mediaRemoteId)) {
                    qb.appendWhere("media_remote_id" + " = ");
                    qb.appendWhereEscapeString(mediaRemoteId);
                } else if (!TextUtils.isEmpty(statusRemoteId)) {
                    qb.appendWhere("status" + " = ");
                    qb.appendWhereEscapeString(statusRemoteId);
                } else if (!TextUtils.isEmpty(liveLocationRemoteId)) {
                    qb.appendWhere("live_location_id" + " = ");
                    qb.appendWhereEscapeString(liveLocationRemoteId);
                }
                // True exactly when one of the branches above appended a condition, so the
                // fall-through adds " AND " only then.
                whereAppended = !TextUtils.isEmpty(locationRemoteId) || !TextUtils.isEmpty(mediaRemoteId)
                        || !TextUtils.isEmpty(statusRemoteId) || !TextUtils.isEmpty(liveLocationRemoteId);
            }
            // falls through to the conversation events filter and ordering
            case CONVERSATION_EVENTS:
            {
                // Example through the view: ?remote_id=abc&conversation_id=5 yields
                // "media_remote_id = 'abc' AND conversation_id = 5"; the id is parsed as a long,
                // so non-numeric input throws NumberFormatException.
                String conversationId = uri.getQueryParameter("conversation_id");

                if (!TextUtils.isEmpty(conversationId)) {
                    qb.appendWhere((whereAppended ? " AND " : "") + "conversation_id" + " = " + Long.parseLong(conversationId));
                }

                // Events default to oldest first, the reverse of NEW_EVENTS and
                // CONVERSATION_EVENTS_NEWEST.
                if(TextUtils.isEmpty(sortOrder)) {
                    orderBy = "timestamp" + " ASC";
                }else {
                    orderBy = sortOrder;
                }
            }
            break;
            // Finds the conversation of the most recent non-missed call: events are filtered to
            // the Call type with missed = 0, sorted newest first and cut to one row, and only
            // conversation columns are exposed through the map.
            case CONVERSATION_LAST_CALLER:
                projectionMap = new HashMap<String, String>();
                projectionMap.put("_id", "c" + "." + "_id");
                projectionMap.put("address", "c" + "." + "address");
                projectionMap.put("crowd_id", "c" + "." + "crowd_id");
                projectionMap.put("last_event_timestamp", "c" + "." + "last_event_timestamp");
                qb.setProjectionMap(projectionMap);
                // Stores the enum ordinal, so this filter depends on the declaration order of
                // ConversationEvent.EventType matching the values written to the type column.
                qb.appendWhere("conversation_events"
                        + "." + "type" +
                        " = " + ConversationEvent.EventType.Call.ordinal());
                qb.appendWhere(" AND "
                        + "conversation_events"
                        + "." + "missed" +
                        " = 0" );
                orderBy = "timestamp" + " DESC";
                limit = "1";
                break;
            // Filters status rows by event id, by address, or by both.
            case EVENT_STATUS:
            {
                String eventId = uri.getQueryParameter("conversation_event_id");
                if (!TextUtils.isEmpty(eventId)) {
                    qb.appendWhere("conversation_event_id" + " = " + Long.parseLong(eventId));
                }
                String address = uri.getQueryParameter("address");
                if (!TextUtils.isEmpty(address)) {
                    // The AND is added only when the event id condition was appended before, e.g.
                    // both parameters give "conversation_event_id = 8 AND address = '…'".
                    qb.appendWhere((TextUtils.isEmpty(eventId) ? "" : " AND ") + "address" + " = ");
                    qb.appendWhereEscapeString(address);
                }
            }
            break;
            // Any code without a case here, including LIVE_LOCATION, throws
            // IllegalArgumentException even though the matcher recognizes it.
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // Re-matches the URI to pick the FROM text; the code is the same one the switch used.
        qb.setTables(sUriMatchTableArray.get(sUriMatcher.match(uri)));

        // Reapplies the map chosen in the switch, which controls how projection names are
        // rewritten.
        if (projectionMap != null) {
            qb.setProjectionMap(projectionMap);
        }
        // groupBy and having are always null; orderBy holds either the caller's sortOrder or the
        // case's override, and limit is null unless a case set it.
        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                orderBy,
                limit
                );
        assert getContext() != null;
        // Registers the cursor on the request URI so the notifyChange calls in insert, update and
        // delete for that URI make it reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Only base collection URIs are accepted; id URIs and the join-based read URIs throw
     * IllegalArgumentException. The new row id is appended to the request URI, e.g. crowd with id
     * 12 returns crowd/12.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Uri newUri;
        switch (sUriMatcher.match(uri)) {
            case CONVERSATION:
            case CONVERSATION_EVENTS:
            case CROWD_MEMBER:
            case CROWD:
            case LOCATION:
            case CAPABILITIES:
            case CAMPAIGN:
            case MEDIA:
            case NEW_CONTACT:
            case EVENT_STATUS:
            case LIVE_LOCATION:
                // SQLiteDatabase.insert returns -1 when the row cannot be inserted; that value is
                // appended to the URI as is and the change is still notified.
                long id = db.insert(sUriMatchTableArray.get(sUriMatcher.match(uri)), null, values);
                newUri = ContentUris.withAppendedId(uri, id);
                break;

            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // Observers of the collection URI, including cursors from query(), are told to reload.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return newUri;
    }

    /**
     * Id URIs delete one row, optionally narrowed further by the caller's where; collection URIs
     * pass the caller's where through, and a null where deletes every row of the table. Returns
     * the count from SQLiteDatabase.delete.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalWhere = where;
        switch (sUriMatcher.match(uri)) {
            case CONVERSATION_ID:
            case CROWD_ID:
            case LOCATION_ID:
            case CAPABILITIES_ID:
            case CROWD_MEMBER_ID:
            case MEDIA_ID:
            case CONVERSATION_EVENTS_ID:
            case NEW_CONTACT_ID:
            case EVENT_STATUS_ID:
            case LIVE_LOCATION_ID:
                // Example: crowd_member/7 with where "crowd_id=3" becomes "_id=7 AND crowd_id=3";
                // whereArgs are still bound against the caller's part.
                finalWhere = "_id" + "=" +uri.getLastPathSegment();
                if (!TextUtils.isEmpty(where)) {
                    finalWhere += " AND " + where;
                }
                break;
            case CONVERSATION_EVENTS:
                // With a media_id parameter the events whose media_id matches are removed and the
                // caller's where is replaced, not combined; a non-numeric value throws
                // NumberFormatException.
                String mediaId = uri.getQueryParameter("media_id");
                if (!TextUtils.isEmpty(mediaId)) {
                    finalWhere = "media_id"+"="+Long.parseLong(mediaId);
                }
                break;
            // No URI-derived condition; the caller's where and whereArgs are used unchanged.
            case CONVERSATION:
            case CAPABILITIES:
            case CAMPAIGN:
            case CROWD_MEMBER:
            case LOCATION:
            case CROWD:
            case MEDIA:
            case NEW_CONTACT:
            case EVENT_STATUS:
            case LIVE_LOCATION:
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // The table comes from the same match lookup as in query(), so only plain-table entries
        // reach here.
        int deleted = db.delete(sUriMatchTableArray.get(sUriMatcher.match(uri)), finalWhere, whereArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deleted;
    }

    /**
     * Same URI rules as delete(), except that conversation_events can be narrowed by
     * conversation_id and the caller's where is ANDed with it. A Resources.NotFoundException while
     * opening the database is logged and reported as zero rows updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Resources.NotFoundException e) {
            OLog.e(TAG, "Unexpected error");
            return 0;
        }

        // Stays null for collection URIs and for conversation_events without conversation_id, in
        // which case the caller's where is used as given.
        String finalWhere = null;

        switch (sUriMatcher.match(uri)) {
            case CONVERSATION_ID:
            case CONVERSATION_EVENTS_ID:
            case CROWD_MEMBER_ID:
            case CAPABILITIES_ID:
            case CROWD_ID:
            case LOCATION_ID:
            case MEDIA_ID:
            case EVENT_STATUS_ID:
            case LIVE_LOCATION_ID:
            case NEW_CONTACT_ID:
                finalWhere = "_id" + "=" +uri.getLastPathSegment();
                break;
            case CONVERSATION_EVENTS:

                // Parsed as a long so only a number is placed in the SQL; a non-numeric value
                // throws NumberFormatException.
                String conversationId = uri.getQueryParameter("conversation_id");
                if (!TextUtils.isEmpty(conversationId)) {
                    finalWhere = "conversation_id"+"="+Long.parseLong(conversationId);
                }
                break;
            case CAMPAIGN:
            case LOCATION:
            case CONVERSATION:
            case CAPABILITIES:
            case CROWD_MEMBER:
            case CROWD:
            case MEDIA:
            case NEW_CONTACT:
            case EVENT_STATUS:
            case LIVE_LOCATION:
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // Example: conversation_events?conversation_id=5 with where "is_new=1" becomes
        // "conversation_id=5 AND is_new=1".
        if(!TextUtils.isEmpty(finalWhere) && !TextUtils.isEmpty(where)) {
            finalWhere += " AND " + where;
        }

        // A URI-derived condition replaces the caller's where, which it already contains when both
        // were present.
        if (!TextUtils.isEmpty(finalWhere)) {
            where = finalWhere;
        }

        // Notifies the request URI even when no row changed, so registered cursors reload after
        // every call.
        int updated = db.update(sUriMatchTableArray.get(sUriMatcher.match(uri)), values, where, whereArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updated;
    }

    /**
     * No MIME types are declared for any URI; callers get null for every request.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

}
