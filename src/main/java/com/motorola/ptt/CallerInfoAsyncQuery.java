/*
 * Looks up caller details for a contact URI or a number on a background AsyncQueryHandler and
 * hands a CallerInfo to a listener. Each startQuery call creates a fresh instance, wraps the
 * listener and cookie in a CookieWrapper tagged EVENT_NEW_QUERY, and queues the query. The worker
 * handler runs real queries but bounces listener and end-of-queue messages straight back without
 * touching the content resolver. On the first result, onQueryComplete builds mCallerInfo, queues
 * an end-of-queue marker and notifies the listener; when the marker returns, release() clears the
 * handler's context, URI and result. The number-based overload builds its selection on the
 * contacts data table, and its shape depends on DeviceProfile.mPttCapable.
 */
package com.motorola.ptt;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

public class CallerInfoAsyncQuery {

    /**
     * Event codes carried in CookieWrapper.event; the worker handler and onQueryComplete branch on
     * them to tell real queries from marker messages.
     */
    private static final int EVENT_ADD_LISTENER = 2;
    private static final int EVENT_NEW_QUERY = 1;
    private static final int EVENT_END_OF_QUEUE = 3;
    private static final String LOG_TAG = "CallerInfoAsyncQuery";
    private CallerInfoAsyncQueryHandler mHandler;
    private static final int CROWD_ID = 0;
    /**
     * Crowd cursors are read by fixed position, so the address must be column 1, the alias column
     * 2 and the member count column 3.
     */
    private static final int CROWD_ADDRESS_INDEX = 1;
    private static final int CROWD_ALIAS_INDEX = 2;
    private static final int CROWD_MEMBER_COUNT = 3;

    public static class QueryPoolException extends SQLException {

        public QueryPoolException(String error) {
            super(error);
        }
    }

    /**
     * Holds per-query state: allocate sets the context and URI, the first completion fills
     * mCallerInfo, and release clears all three.
     */
    private class CallerInfoAsyncQueryHandler extends AsyncQueryHandler {

        private CallerInfo mCallerInfo;
        private Context mQueryContext;
        private Uri mQueryUri;

        /**
         * Overriding the worker factory lets listener and end-of-queue messages skip the content
         * resolver.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new CallerInfoWorkerHandler(looper);
        }

        private CallerInfoAsyncQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            CookieWrapper cw = (CookieWrapper) cookie;

            if (cw == null) {
                OLog.w(LOG_TAG, "onQueryComplete, cookie is null so "
                        + "ignoring onQueryComplete request");
                return;
            }

            // The marker comes back only after the messages queued before it, so releasing here
            // happens once the real query has been delivered.
            if (cw.event == EVENT_END_OF_QUEUE) {
                release();
                return;
            }

            // First result: build the caller info and queue the end-of-queue marker.
            if (mCallerInfo == null) {
                // Reaching here after release() has cleared the context or URI throws
                // QueryPoolException.
                if (mQueryContext == null || mQueryUri == null) {
                    throw new QueryPoolException("Bad context or query uri, "
                            + "or CallerInfoAsyncQuery already released.");
                }
                if (cw.isCrowdGroup) {
                    mCallerInfo = CallerInfo.getCallerInfoFromCrowdGroup(mQueryContext, mQueryUri,
                            cursor);
                } else {
                    mCallerInfo = CallerInfo.getCallerInfo(mQueryContext, mQueryUri, cursor);
                }

                CookieWrapper endMarker = new CookieWrapper();
                endMarker.event = EVENT_END_OF_QUEUE;
                // The marker carries no URI; the worker sees EVENT_END_OF_QUEUE and replies
                // without querying.
                startQuery(token, endMarker, null, null, null, null, null);
            }

            if (cw.listener != null) {
                // The listener gets the caller's own cookie, unwrapped, plus the shared
                // mCallerInfo.
                cw.listener.onQueryComplete(token, cw.cookie, mCallerInfo);
            }
        }

        protected class CallerInfoWorkerHandler extends AsyncQueryHandler.WorkerHandler {

            public CallerInfoWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                AsyncQueryHandler.WorkerArgs args = (AsyncQueryHandler.WorkerArgs) msg.obj;
                // A cookie that is not a CookieWrapper would fail this cast; this class always
                // passes wrappers or null.
                CookieWrapper cw = (CookieWrapper) args.cookie;

                if (cw == null) {
                    // Normal request
                    super.handleMessage(msg);
                } else {
                    switch (cw.event) {
                        case EVENT_NEW_QUERY:
                            // New Query
                            super.handleMessage(msg);
                            break;
                        case EVENT_ADD_LISTENER:
                        case EVENT_END_OF_QUEUE:
                            // Setting the listener or end-of-queue marker:
                            // pass straight back to the handler.
                            Message reply = args.handler.obtainMessage(msg.what);
                            reply.obj = args;
                            reply.arg1 = msg.arg1;
                            reply.sendToTarget();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the listener, the caller's cookie and the event code through the AsyncQueryHandler
     * in place of a plain cookie.
     */
    private static final class CookieWrapper {
        public OnQueryCompleteListener listener;
        public Object cookie;
        public int event;
        public String number;
        public boolean isCrowdGroup;
    }

    public static final class CallerInfo {

        private static final String TAG = "CallerInfo";
        public String name;
        public String phoneNumber;
        public String numberLabel;
        public int numberType;
        /**
         * -1 marks that no contact id column was found for the queried URI.
         */
        public long person_id = -1;
        public int crowdGroupMembersCount;

        public CallerInfo() {
        }

        /**
         * Reads only the first row; absent columns leave name, number, label and id at their
         * defaults. The cursor is closed here, and a null or empty cursor yields a CallerInfo with
         * defaults only.
         */
        public static CallerInfo getCallerInfo(Context context, Uri contactRef, Cursor cursor) {
            CallerInfo info = new CallerInfo();
            info.numberType = 0;
            info.numberLabel = null;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex;
                    // Look for the name
                    columnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        info.name = cursor.getString(columnIndex);
                    }

                    // Look for the number
                    columnIndex = cursor.getColumnIndex(PhoneLookup.NUMBER);
                    if (columnIndex != -1) {
                        info.phoneNumber = cursor.getString(columnIndex);
                    }

                    columnIndex = cursor.getColumnIndex(PhoneLookup.LABEL);
                    if (columnIndex != -1) {
                        // Label and type are set together, and only when both columns exist, so
                        // numberType 0 with a null label means neither was found.
                        int typeColumnIndex = cursor.getColumnIndex(PhoneLookup.TYPE);
                        if (typeColumnIndex != -1) {
                            info.numberType = cursor.getInt(typeColumnIndex);
                            info.numberLabel = cursor.getString(columnIndex);
                        }
                    }

                    // look for the person ID.
                    columnIndex = getColumnIndexForPersonId(contactRef, cursor);
                    if (columnIndex != -1) {
                        info.person_id = cursor.getLong(columnIndex);
                    } else {
                        OLog.e(TAG, "getCallerInfo, couldn't find person_id column for " + contactRef);
                    }
                }
                // Closed whether or not a row was present, so callers must not reuse the cursor.
                cursor.close();
            }

            // Treat an empty name as missing.
            info.name = normalize(info.name);

            return info;
        }

        public static CallerInfo getCallerInfoFromCrowdGroup(Context context, Uri crowdGroupRef,
                Cursor cursor) {
            CallerInfo info = new CallerInfo();
            info.numberType = 0;
            info.numberLabel = null;
            info.crowdGroupMembersCount = 0;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Indexes come from the CROWD_* constants rather than column names.
                    info.phoneNumber = cursor.getString(CROWD_ADDRESS_INDEX);
                    info.name = cursor.getString(CROWD_ALIAS_INDEX);
                    info.crowdGroupMembersCount = cursor.getInt(CROWD_MEMBER_COUNT);
                }
                cursor.close();
            }

            info.name = normalize(info.name);

            return info;
        }

        /**
         * Maps "" to null and returns null or non-empty strings unchanged, so callers only need a
         * null check.
         */
        private static String normalize(String s) {
            if (s == null || s.length() > 0) {
                return s;
            } else {
                return null;
            }
        }

        // Picks the contact id column that matches the kind of content URI queried.
        private static int getColumnIndexForPersonId(Uri contactRef, Cursor cursor) {
            String columnName = null;
            String url = contactRef.toString();
            if (url.startsWith("content://com.android.contacts/data/phones")) {
                columnName = Phone.CONTACT_ID;
            } else if (url.startsWith("content://com.android.contacts/data")) {
                columnName = Data.CONTACT_ID;
            } else if (url.startsWith("content://com.android.contacts/phone_lookup")) {
                columnName = PhoneLookup._ID;
            } else {
                OLog.e(TAG, "getColumnIndexForPersonId, unexpected prefix for contactRef '" + url
                        + "'");
            }
            // An unknown prefix yields -1, which getCallerInfo logs and leaves person_id at -1.
            return (columnName != null) ? cursor.getColumnIndex(columnName) : -1;
        }
    }

    public interface OnQueryCompleteListener {

        void onQueryComplete(int token, Object cookie, CallerInfo ci);
    }

    /**
     * URI overload: queries the URI as given, with no projection, selection or sort order.
     */
    public static CallerInfoAsyncQuery startQuery(int token, Context context, Uri contactRef,
            OnQueryCompleteListener listener, Object cookie) {
        CallerInfoAsyncQuery c = new CallerInfoAsyncQuery();
        c.allocate(context, contactRef);

        CookieWrapper cw = new CookieWrapper();
        cw.listener = listener;
        cw.cookie = cookie;
        cw.event = EVENT_NEW_QUERY;
        // allocate must run first, since it creates mHandler and throws on a null context or URI
        // before any query is queued.
        c.mHandler.startQuery(token, cw, contactRef, null, null, null, null);

        return c;
    }

    public static CallerInfoAsyncQuery startQuery(int token, Context context, String number,
            OnQueryCompleteListener listener, Object cookie) {
        // Number lookups always query the generic data table and filter by MIME type in the
        // selection.
        Uri contactRef = Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "data");
        StringBuilder selection = new StringBuilder();

        if (DeviceProfile.mPttCapable) {
            // SQL AND binds tighter than OR, so this matches (phone type AND number) OR (custom
            // group type AND number); inserting at 0 into the empty builder is the same as
            // appending.
            selection.insert(
                    0,
                    ContactsContract.CommonDataKinds.Phone.MIMETYPE
                            + "='"
                            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            + "' AND "
                            + ContactsContract.CommonDataKinds.Phone.NUMBER
                            + "='"
                            + Uri.encode(number)
                            + "' OR "
                            + ContactsContract.Data.MIMETYPE
                            + "='"
                            + "vnd.android.cursor.item/IdenTalkGroup"
                            + "' AND "
                            + ContactsContract.CommonDataKinds.Phone.NUMBER
                            + "='"
                            + Uri.encode(number) + "'");

        } else {
            // The non-PTT selection starts as the OR of two MIME types; the number test is then
            // prepended and the closing parenthesis appended, giving NUMBER='n' AND (mimetype=...
            // OR mimetype=...).
            selection.append(ContactsContract.Data.MIMETYPE + "='"
                    + "vnd.android.cursor.item/vnd.iden20.profile" + "' OR "
                    + ContactsContract.Data.MIMETYPE + "='"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");

            // Uri.encode would turn '#' into %23, so numbers starting with '#' are compared raw,
            // with single quotes doubled; e.g. #1'2 becomes '#1''2'.
            boolean isPPcall = number.startsWith("#");

            if (isPPcall) {
                // The raw number goes into an SQL literal, so quotes are doubled.
                selection.insert(0, ContactsContract.CommonDataKinds.Phone.NUMBER + "='"
                        + number.replace("'", "''") + "' AND (");
            } else {
                selection.insert(0, ContactsContract.CommonDataKinds.Phone.NUMBER + "='"
                        + Uri.encode(number) + "' AND (");
            }

            selection.append(")");
        }

        CallerInfoAsyncQuery c = new CallerInfoAsyncQuery();
        c.allocate(context, contactRef);

        CookieWrapper cw = new CookieWrapper();
        cw.listener = listener;
        cw.cookie = cookie;
        cw.number = number;
        cw.event = EVENT_NEW_QUERY;
        c.mHandler.startQuery(token, cw, //
                contactRef, // Uri
                null, // Projection
                selection.toString(), // Selection
                null, // selectionArgs
                People.DISPLAY_NAME + " COLLATE LOCALIZED ASC"); // Sort order

        return c;
    }

    private void allocate(Context context, Uri contactRef) {
        // Fails fast with QueryPoolException so a bad argument surfaces at startQuery rather than
        // in onQueryComplete.
        if ((context == null) || (contactRef == null)) {
            throw new QueryPoolException("Bad context or query uri.");
        }
        mHandler = new CallerInfoAsyncQueryHandler(context);
        mHandler.mQueryContext = context;
        mHandler.mQueryUri = contactRef;
    }

    /**
     * Once mHandler is null, this instance cannot start or finish another query.
     */
    private void release() {
        mHandler.mQueryContext = null;
        mHandler.mQueryUri = null;
        mHandler.mCallerInfo = null;
        mHandler = null;
    }
}
