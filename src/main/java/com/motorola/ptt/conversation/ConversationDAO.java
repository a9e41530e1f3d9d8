package com.motorola.ptt.conversation;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO (data access object) class for Conversation instances.
 */
public class ConversationDAO {

    /**
     * Projection (list of columns) to be used in queries in order to retrieve interesting conversations data.
     */
    public static final String[] CONVERSATION_PROJECTION =
            {
                    "_id",
                    "address",
                    "crowd_id",
                    "last_event_timestamp"
            };

    /**
     * Column order must match RecentConversationProjectionIndexes, since rows are read by
     * position. Position 0 ("_id") is the conversation id (Id) and position 13 ("media_id") is the
     * media id (MediaId).
     */
    public static final String[] RECENT_CONVERSATION_PROJECTION =
            {
                    "_id",
                    "address",
                    "last_event_timestamp",
                    "duration",
                    "direction",
                    "missed",
                    "type",
                    "subtype",
                    "originator_address",
                    "control_message_data",
                    "is_new",
                    "alias",
                    "owner_address",
                    "media_id",
                    "remote_id",
                    "text",
                    "path"
            };

    /**
     * Each ordinal is the column position in CONVERSATION_PROJECTION, so reordering either the
     * enum or the array breaks every cursor read.
     */
    public enum ConversationProjectionIndexes {
        Id,
        Address,
        CrowdId,
        LastEventTimestamp
    }

    /**
     * Each ordinal is the column position in RECENT_CONVERSATION_PROJECTION. MediaId (13) reads
     * the "media_id" column.
     */
    public enum RecentConversationProjectionIndexes {
        Id,
        Address,
        Timestamp,
        Duration,
        Direction,
        Missed,
        Type,
        Subtype,
        OriginatorAddress,
        ControlMessageData,
        IsNew,
        CrowdAlias,
        CrowdOwner,
        MediaId,
        MediaRemoteId,
        Text,
        Path
    }

    /**
     * Add a new Conversation instance to the repository.
     * @param context The current context
     * @param conversation The Conversation instance to be persisted
     * @return True if succeded, false otherwise
     */
    public boolean addConversation(Context context, Conversation conversation) {

        // The insert returns null when no row was created, and then the conversation keeps its
        // previous id.
        Uri conversationUri = context.getContentResolver().insert(
                NdmContract.CONVERSATION_URI, getContentValues(conversation));

        if (conversationUri != null) {
            conversation.setId(ContentUris.parseId(conversationUri));
        }

        // Success needs both a returned URI and a non-negative parsed id.
        return conversationUri != null && conversation.getId() >= 0;
    }

    /**
     * Get a Conversation instance by address
     * @param context The current context
     * @param address The address which identifies the conversation
     * @param create Whether to create the conversation if it does not exist
     * @return The Conversation instance found or null if there's no matching conversation and none was created
     */
    public Conversation getConversation(Context context, String address, boolean create) {

        Conversation conversation = null;

        // The conversation is looked up by address through a query parameter, not a selection
        // clause.
        Uri uri = NdmContract.CONVERSATION_URI
                .buildUpon()
                .appendQueryParameter("address", address)
                .build();

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    uri, CONVERSATION_PROJECTION, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                conversation = ConversationDAO.getConversation(cursor);
            } else if(create) {
                conversation = new Conversation();
                conversation.setAddress(address);

                if (PttUtils.isValidCrowdAddress(address)) {
                    conversation.setCrowdId(new CrowdDAO().getCrowd(context, address, false).getId());
                }

                // If the insert fails, the existing row is read back instead. Passing create=false
                // means this recursion runs at most once, and it may still return null.
                if (!addConversation(context, conversation)) {
                    conversation = getConversation(context, address, false);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    public Conversation getConversation(Context context, String address) {

        return getConversation(context, address, true);

    }

    /**
     * Get a Conversation instance
     * @param context The current context
     * @param id The ID which identifies the Conversation entity in the repository
     * @return The Conversation instance or null if the conversation ID does not exist
     */
    public Conversation getConversation(Context context, long id) {

        Conversation conversation = null;

        Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, id);

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    uri, CONVERSATION_PROJECTION, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                conversation = ConversationDAO.getConversation(cursor);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }


    /**
     * Updates an existing conversation in the database
     * @param context The current Context
     * @param conversation The conversation data object to be updated
     * @return True in case of success, false otherwise
     */
    public boolean updateConversation(Context context, Conversation conversation) {

        Uri uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation.getId());
        // The stored row is read first so that a newer timestamp written elsewhere is not
        // overwritten by this older in-memory copy.
        refreshConversation(context, conversation);
        return context.getContentResolver().
                update(uri, getContentValues(conversation), null, null) == 1;
    }

    /**
     * Refreshes conversation data object with important database changes made outside this DAO context
     * @param context The context
     * @param conversation The conversation data object
     */
    private void refreshConversation(Context context, Conversation conversation) {

        Conversation savedConversation;
        Uri uri;
        Cursor cursor = null;

        try {
            uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation.getId());
            cursor = context.getContentResolver().query(uri, CONVERSATION_PROJECTION, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                savedConversation = getConversation(cursor);

                // Stored values win only when the stored timestamp is strictly newer. Then both
                // the timestamp and the crowd id are taken from the database; otherwise the
                // in-memory values are kept.
                if (savedConversation.getLastEventTimestamp() > conversation.getLastEventTimestamp()) {
                    conversation.setLastEventTimestamp(savedConversation.getLastEventTimestamp());
                    conversation.setCrowdId(savedConversation.getCrowdId());
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes all conversations information from the database
     * @param context The current Context
     */
    public void deleteAllConversations(Context context) {

        // This is used as a flag: 1 while every delete has succeeded, 0 after the first failure.
        int successfullyDeleted = 1;
        Uri uri;

        ContentManager cm = ContentManager.getInstance();

        if(cm != null) {
            // Cached files are cleared before any row is deleted, even if the later deletes fail.
            cm.clearCacheFiles();
        }

        Cursor cursor = context.getContentResolver().query(
                NdmContract.CONVERSATION_EVENTS_URI,
                ConversationEventDAO.EVENT_PROJECTION,
                null, null, null);

        try {
            if (cursor != null) {
                ConversationEventDAO dao = new ConversationEventDAO();
                // On an empty cursor, isAfterLast() is already true, so the loop does not run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Once a delete has failed, the short-circuit skips deleteEvent for all
                    // remaining events.
                    if (successfullyDeleted == 0 || !dao.deleteEvent(context, dao.getEvent(cursor))) {
                        successfullyDeleted = 0;
                    }

                    cursor.moveToNext();
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The conversations table is cleared only if every event delete succeeded.
        if(successfullyDeleted != 0) {
            uri = NdmContract.CONVERSATION_URI;
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Deletes a conversations information from the database
     * @param context The current Context
     * @param conversation The conversation data object to be deleted
     * @return True in case of a successful delete database operation, false otherwise
     */
    public boolean deleteConversation(Context context, Conversation conversation) {

        int successfullyDeleted = 1;
        Uri uri;
        String[] selectionArgs = new String[] { String.valueOf(conversation.getId()) };

        Cursor cursor = null;

        try {

            // Only events that reference media, location or live location rows are deleted one by
            // one here. Other events of the conversation are not touched by this loop.
            cursor = context.getContentResolver().query(
                    NdmContract.CONVERSATION_EVENTS_URI,
                    ConversationEventDAO.EVENT_PROJECTION,
                    "conversation_id = ? AND " +
                    "(" +
                        "media_id IS NOT NULL OR " +
                        "location_id IS NOT NULL OR " +
                        "live_location_id IS NOT NULL" +
                    ")",
                    selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {

                ConversationEventDAO dao = new ConversationEventDAO();

                while (!cursor.isAfterLast()) {

                    // After the first failure, the remaining events are skipped and the flag stays
                    // 0.
                    if (successfullyDeleted == 0 || !dao.deleteEvent(context, dao.getEvent(cursor))) {
                        successfullyDeleted = 0;
                    }

                    cursor.moveToNext();
                }
            }

            uri = ContentUris.withAppendedId(NdmContract.CONVERSATION_URI, conversation.getId());

            // The conversation row is deleted only if every event delete succeeded. The result is
            // true only when exactly one row was removed.
            return successfullyDeleted != 0 && context.getContentResolver().delete(uri, null, null) == 1;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Persist the crowd information related to a conversation
     * @param context The current Context
     * @param conversation The Conversation instance
     * @param crowdId The crowd ID
     */
    public void setCrowdId(Context context, Conversation conversation, long crowdId) {
        // Refreshing first may replace the crowd id with the stored one when the stored row is
        // newer. The comparison then runs against that value, and a write happens only on a
        // change.
        refreshConversation(context, conversation);

        if(conversation.getCrowdId() != crowdId) {
            conversation.setCrowdId(crowdId);
            updateConversation(context, conversation);
        }
    }

    /**
     * Creates a ContentValues instance from a Conversation instance
     * @param conversation The Conversation instance
     * @return The resultant ContentValues instance
     */
    private static ContentValues getContentValues(Conversation conversation) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("address",
                conversation.getAddress());

        contentValues.put("last_event_timestamp",
                conversation.getLastEventTimestamp());

        // A negative crowd id means no crowd, so the column is left out of the values entirely.
        if (conversation.getCrowdId() >= 0) {
            contentValues.put("crowd_id",
                    conversation.getCrowdId());
        }

        return contentValues;
    }

    /**
     * Retrieves a conversation instance from a database query cursor
     * @param cursor The cursor
     * @return The resultant conversation instance
     */
    public static Conversation getConversation(Cursor cursor) {

        Conversation conversation = new Conversation();
        conversation.setId(cursor.getLong(ConversationProjectionIndexes.Id.ordinal()));
        conversation.setAddress(cursor.getString(ConversationProjectionIndexes.Address.ordinal()));

        // A NULL crowd_id leaves the crowd id at the Conversation default.
        if (!cursor.isNull(ConversationProjectionIndexes.CrowdId.ordinal()))
            conversation.setCrowdId(cursor.getLong(ConversationProjectionIndexes.CrowdId.ordinal()));

        conversation.setLastEventTimestamp(
                cursor.getLong(ConversationProjectionIndexes.LastEventTimestamp.ordinal()));

        return conversation;
    }

    public static RecentConversation getRecentConversation(Cursor cursor) {

        RecentConversation c = new RecentConversation();
        c.setAddress(cursor.getString(RecentConversationProjectionIndexes.Address.ordinal()));
        c.setControlMessageData(cursor.getString(RecentConversationProjectionIndexes.ControlMessageData.ordinal()));
        c.setCrowdAlias(cursor.getString(RecentConversationProjectionIndexes.CrowdAlias.ordinal()));
        c.setCrowdOwnerAddress(cursor.getString(RecentConversationProjectionIndexes.CrowdOwner.ordinal()));
        // Direction and type are stored as enum ordinals. Reordering EventDirection or EventType
        // changes the meaning of stored rows, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        c.setDirection(ConversationEvent.EventDirection.values()[cursor.getInt(
                RecentConversationProjectionIndexes.Direction.ordinal())]);
        c.setDuration(cursor.getLong(RecentConversationProjectionIndexes.Duration.ordinal()));
        c.setHasNewEvents(cursor.getInt(RecentConversationProjectionIndexes.IsNew.ordinal()) > 0);
        c.setMissed(cursor.getInt(RecentConversationProjectionIndexes.Missed.ordinal()) > 0);
        c.setOriginatorAddress(cursor.getString(RecentConversationProjectionIndexes.OriginatorAddress.ordinal()));
        c.setSubtype(cursor.getInt(RecentConversationProjectionIndexes.Subtype.ordinal()));
        c.setTimestamp(cursor.getLong(RecentConversationProjectionIndexes.Timestamp.ordinal()));
        c.setType(ConversationEvent.EventType.values()[cursor.getInt(
                RecentConversationProjectionIndexes.Type.ordinal())]);

        // The media columns are read only when the row has a media id. Otherwise getMedia() stays
        // unset.
        if(!cursor.isNull(RecentConversationProjectionIndexes.MediaId.ordinal())) {

            RemoteMedia media = new RemoteMedia();
            media.setId(cursor.getLong(
                    RecentConversationProjectionIndexes.MediaId.ordinal()));

            media.setRemoteId(cursor.getString(RecentConversationProjectionIndexes.MediaRemoteId.ordinal()));
            media.setText(cursor.getString(RecentConversationProjectionIndexes.Text.ordinal()));
            media.setPath(cursor.getString(RecentConversationProjectionIndexes.Path.ordinal()));
            c.setMedia(media);
        }

        return c;
    }


    public List<RecentConversation> getRecentConversationList(Context context){
        List<RecentConversation> recents = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Rows are sorted newest first, and the list keeps that order.
            cursor = context.getContentResolver().query(NdmContract.CONVERSATION_MOST_RECENT_URI, RECENT_CONVERSATION_PROJECTION,
                    null,
                    null,
                    "last_event_timestamp DESC");

            if (cursor != null) {
                // The permission is checked once per call. Without it, no contact lookup is done
                // and the raw addresses are shown as names.
                boolean hasReadContactsPermission = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                while (cursor.moveToNext()) {
                    //Populate data from result
                    RecentConversation c = ConversationDAO.getRecentConversation(cursor);
                    String originatorAddress = c.getOriginatorAddress();
                    String ownerAddress = c.getCrowdOwnerAddress();
                    // Names are set only when there is an originator. If the owner address is
                    // empty or no contact matches, the owner name is the owner address itself,
                    // possibly null or empty.
                    if (originatorAddress != null) { //We have an answer
                        Contact contact = hasReadContactsPermission ? ContactLoadUtils.loadContact(context, originatorAddress) : null;
                        Contact owner = hasReadContactsPermission && !TextUtils.isEmpty(ownerAddress) ?
                                ContactLoadUtils.loadContact(context, ownerAddress)
                                : null;
                        c.setOriginatorName(contact != null ? contact.getDisplayName() : originatorAddress);
                        c.setCrowdOwnerName(owner != null ? owner.getDisplayName() : ownerAddress);
                    }

                    //Store final result
                    recents.add(c);
                }
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return recents;
    }

    public Conversation getLastCaller(Context context) {
        Conversation conversation = null;
        Cursor cursor = context.getContentResolver().query(NdmContract.CONVERSATION_LAST_CALLER, CONVERSATION_PROJECTION , null,null,null);
        try {
            // On a fresh cursor, moveToNext() moves to the first row; only that row is used.
            if (cursor != null && cursor.moveToNext()) {

                conversation = getConversation(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversation;
    }
}
