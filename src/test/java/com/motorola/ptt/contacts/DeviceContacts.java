/*
 * Stands in for the contacts provider under Robolectric, backed by an in-memory SQLite table named
 * data whose columns are ContactsContract fields. install registers it for
 * ContactsContract.AUTHORITY, and addPhone goes through the same insert the app uses, which copies
 * the raw contact id into contact_id. query routes phone-filter URIs to an exact number match, a
 * plain data URI to the caller's selection, and anything else to an empty cursor; delete and
 * update apply the selection to the table whatever the URI.
 */
package com.motorola.ptt.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider, which Robolectric lacks: its data table (one raw contact per
 * contact, ids alike) for the queries, inserts and deletes the app makes on Data.CONTENT_URI, and
 * Phone.CONTENT_FILTER_URI answering the phone rows of exactly that number; other contacts URIs
 * answer with no rows.
 */
public class DeviceContacts extends ContentProvider {
    private SQLiteDatabase mDb;

    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null cursor factory gives a database with no file behind it, gone when the provider
        // is.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, in_visible_group INTEGER DEFAULT 1,"
                + " lookup TEXT, display_name TEXT, photo_uri TEXT, photo_thumb_uri TEXT)");
        return true;
    }

    /** A phone row of the contact; type and label as the app's discovered rows carry them. */
    public void addPhone(long contactId, String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, contactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put(Phone.LABEL, label);
        insert(Data.CONTENT_URI, values);
    }

    /**
     * Only a URI whose one path segment is "data" counts, so data/5 falls through to the empty
     * cursor; get(0) throws on a URI with no path segments.
     */
    private static boolean isData(Uri uri) {
        return "data".equals(uri.getPathSegments().get(0)) && uri.getPathSegments().size() == 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The filter URI carries the number as its last segment; matching is exact string
        // equality, so a differently formatted number finds no row, and the caller's selection and
        // arguments are not used.
        if (uri.toString().startsWith(Phone.CONTENT_FILTER_URI + "/")) {
            return mDb.query("data", projection, Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ?",
                    new String[]{Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()}, null, null, sortOrder);
        }
        if (!isData(uri)) {
            // An empty cursor still needs column names; "_id" stands in when the caller asked for
            // none.
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
        return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // contact_id is set to the raw contact id, so the two ids coincide; a missing raw contact
        // id leaves contact_id null.
        row.put(Data.CONTACT_ID, values.getAsLong(Data.RAW_CONTACT_ID));
        // The returned URI ends in the new row id, or in -1 when the insert fails.
        return ContentUris.withAppendedId(Data.CONTENT_URI, mDb.insert("data", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("data", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("data", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
