/*
 * Reads and writes per-address event statuses through the content resolver at
 * NdmContract.EVENT_STATUS_URI. A status is stored as the ordinal of EventStatus.Status and
 * decoded with values(), so the stored numbers depend on the enum's declaration order. addStatus
 * inserts one row per entry of an event's status map, updateStatus first looks up the ids of
 * matching rows and then updates them in one statement, and resetTransferringStatus moves every
 * Transferring row back to Pending.
 */
package com.motorola.ptt.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.List;

public final class EventStatusDAO {

    private static final String TAG = "EventStatusDAO";

    private static final String[] STATUS_PROJECTION = {
            "_id",
            "conversation_event_id",
            "address",
            "status",
            "timestamp"
    };

    /**
     * Each constant's ordinal is a column index into STATUS_PROJECTION, so the two lists must stay
     * in the same order.
     */
    private enum StatusProjectionIndexes {
        Id,
        ConversationEventId,
        Address,
        Status,
        Timestamp,
    }

    /**
     * Rows are filtered by passing the event id as a query parameter for the provider to apply; a
     * null cursor yields an empty list rather than null.
     */
    public List<EventStatus> getEventStatusFrom(Context context, long eventId) {
        Uri statusUri = NdmContract.EVENT_STATUS_URI.buildUpon()
                .appendQueryParameter("conversation_event_id",
                        String.valueOf(eventId))
                .build();

        Cursor c = context.getContentResolver().query(statusUri,
                STATUS_PROJECTION, null, null, null);

        List<EventStatus> result;
        if (c != null) {
            try {
                result = new ArrayList<EventStatus>(c.getCount());

                while (c.moveToNext()) {
                    EventStatus status = new EventStatus();
                    status.setId(c.getLong(StatusProjectionIndexes.Id.ordinal()));
                    status.setAddress(c.getString(StatusProjectionIndexes.Address.ordinal()));
                    // The stored integer is an ordinal: a stored 4 decodes to Transferring, whose
                    // order field is 2, and a value outside 0 to 12 throws
                    // ArrayIndexOutOfBoundsException.
                    status.setStatus(EventStatus.Status.values()[c.getInt(
                            StatusProjectionIndexes.Status.ordinal())]);
                    status.setTimestamp(c.getLong(StatusProjectionIndexes.Timestamp.ordinal()));
                    result.add(status);
                }
            } finally {
                c.close();
            }
        } else {
            result = new ArrayList<EventStatus>();
        }

        return result;
    }

    /**
     * Writes one row per map entry in a single bulkInsert and reports success only if the provider
     * says exactly that many rows were inserted; each row's timestamp is the insert time, not the
     * timestamp held in the EventStatus.
     */
    boolean addStatus(Context context, ConversationEvent event) {
        int size = event.getEventStatusMap().size();
        ContentValues[] insertStatusValues = new ContentValues[size];
        int index = 0;

        for (EventStatus eventStatus : event.getEventStatusMap().values()) {
            insertStatusValues[index] = getInsertValues(eventStatus);
            index++;
        }

        int insertedCount = context.getContentResolver().bulkInsert(NdmContract.EVENT_STATUS_URI,
                insertStatusValues);

        return insertedCount == size;
    }

    /**
     * A null or empty address leaves out the address filter, so every status row of the event is
     * updated; otherwise only the row for that address is.
     */
    public boolean updateStatus(Context context, ConversationEvent event,
                                String address, EventStatus.Status status, long timestamp) {
        Uri.Builder builder = NdmContract.EVENT_STATUS_URI.buildUpon().appendQueryParameter(
                "conversation_event_id",
                String.valueOf(event.getId()));

        if(!TextUtils.isEmpty(address)) {
            builder.appendQueryParameter(
                    "address", address);
        }

        Uri uriToQuery = builder.build();

        // Collect the ids of the matching rows, then update them all in a single statement.
        Cursor c = context.getContentResolver().query(uriToQuery,
                new String[] { "_id"},
                null,
                null,
                null);

        boolean updated = false;
        if (c != null) {
            try {
                int count = c.getCount();
                // When no rows match, nothing is written and false is returned.
                if (count > 0) {
                    Long idsList[] = new Long[c.getCount()];

                    int cursorIndex = 0;
                    while (c.moveToNext()) {
                        idsList[cursorIndex] = c.getLong(0);
                        cursorIndex++;
                    }

                    // The ids are joined into the selection, so rows 4, 5 and 6 give _id IN
                    // (4,5,6). The in-memory event is changed through setStatus only when every
                    // matched row was updated, which keeps it in step with the database.
                    int updatedCount = context.getContentResolver().update(
                            NdmContract.EVENT_STATUS_URI,
                            getContentValues(status, timestamp),
                            "_id IN ("
                                    + TextUtils.join(",", idsList) + ")",
                            null);

                    updated = updatedCount == count;
                    if(updated) {
                        event.setStatus(status, address);
                    }
                }
            } finally {
                c.close();
            }
        }

        return updated;
    }

    /**
     * Updates every address of the event and stamps the current time.
     */
    public boolean updateStatus(Context context, ConversationEvent event, EventStatus.Status status) {
        return updateStatus(context, event, null, status, System.currentTimeMillis());
    }

    /**
     * Moves every row still marked Transferring back to Pending with a fresh timestamp, matching
     * on the ordinal passed as a string argument. A Resources.NotFoundException is logged and then
     * rethrown to the caller.
     */
    public void resetTransferringStatus(Context context) throws Resources.NotFoundException {
        try {
            OLog.i(TAG, "Context packge name: " + context.getPackageName());
            ContentValues values = new ContentValues();
            values.put("status", EventStatus.Status.Pending.ordinal());
            values.put("timestamp", System.currentTimeMillis());

            context.getContentResolver().update(
                    NdmContract.EVENT_STATUS_URI,
                    values,
                    "status=?",
                    new String[] {Integer.toString(EventStatus.Status.Transferring.ordinal())});
        } catch (Resources.NotFoundException e) {
            OLog.e(TAG, "Unexpected error");
            throw e;
        }

    }

    /**
     * The status goes in as its ordinal, the form getEventStatusFrom decodes.
     */
    private static ContentValues getContentValues(EventStatus.Status status, long timeStamp) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        values.put("timestamp", timeStamp);
        return values;
    }

    private static ContentValues getInsertValues(EventStatus eventStatus) {
        ContentValues values = getContentValues(eventStatus.getStatus(), System.currentTimeMillis());
        values.put("conversation_event_id", eventStatus.getConversationEventId());
        values.put("address", eventStatus.getAddress());
        return values;
    }
}
