/*
 * Persists Capabilities records through the content provider at NdmContract.CAPABILITIES_URI,
 * converting between rows and objects. The bits are stored as a decimal string in type_bitmask and
 * parsed back into a BigInteger on read. The optional Omicron failure fields are written only when
 * not -1 and read only when the column is non-null, so -1 means absent in both directions.
 * updateCapabilities targets the row id that addCapabilities assigned, so an object must be
 * inserted or read before it can be updated.
 */
package com.motorola.ptt.capabilities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;

import java.math.BigInteger;

public class CapabilitiesDao {

    /**
     * Column order must match CapabilitiesProjectionIndexes, because the row reader finds each
     * column by enum ordinal.
     */
    private static final String[] CAPABILITIES_PROJECTION = new String[]{
            "_id",
            "address",
            "type_bitmask",
            "timestamp",
            "omicron_call_fail_count",
            "omicron_call_fail_timestamp"
    };

    /**
     * The address travels as a URI query parameter rather than a selection clause. Only the first
     * returned row is used, and the result is null when there is no cursor or no row.
     */
    public Capabilities getCapabilities(final Context context, final String address) {
        Capabilities capabilities = null;

        final Uri uri = NdmContract.CAPABILITIES_URI.buildUpon()
                .appendQueryParameter("address", address)
                .build();

        final Cursor cursor =
                context.getContentResolver().query(uri, CAPABILITIES_PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    capabilities = getCapabilities(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return capabilities;
    }

    public boolean addCapabilities(final Context context, final Capabilities capabilities) {
        final ContentValues contentValues = getContentValues(capabilities);
        final Uri uri = context.getContentResolver().insert(NdmContract.CAPABILITIES_URI,
                contentValues);

        if (uri != null) {
            // ContentUris.parseId reads the last path segment as the row id, giving -1 when the
            // URI has none.
            capabilities.setId(ContentUris.parseId(uri));
        }

        // Success needs both a returned URI and a parsed id other than -1.
        return uri != null && capabilities.getId() != -1L;
    }

    public boolean updateCapabilities(final Context context, final Capabilities capabilities) {
        // An object that was never stored still has id -1, which yields a URI ending in /-1.
        final Uri uri =
                ContentUris.withAppendedId(NdmContract.CAPABILITIES_URI, capabilities.getId());

        final ContentValues contentValues = getContentValues(capabilities);

        // Reports success only when exactly one row changed.
        return context.getContentResolver().update(uri, contentValues, null, null) == 1;
    }

    public int clearCapabilities(final Context context) {
        return context.getContentResolver().delete(NdmContract.CAPABILITIES_URI, null, null);
    }

    private ContentValues getContentValues(Capabilities capabilities) {
        final ContentValues cv = new ContentValues();
        cv.put("address", capabilities.getAddress());
        // toString gives the decimal value of the object's own bits, not of any override set.
        cv.put("type_bitmask", capabilities.toString());
        cv.put("timestamp", capabilities.getTimeStamp());
        // The -1 sentinels are left out of the values rather than stored as -1.
        if (capabilities.getOmicronCallFailCount() != -1) {
            cv.put("omicron_call_fail_count",
                    capabilities.getOmicronCallFailCount());
        }
        if (capabilities.getOmicronCallFailTimestamp() != -1L) {
            cv.put("omicron_call_fail_timestamp",
                    capabilities.getOmicronCallFailTimestamp());
        }

        return cv;
    }

    private Capabilities getCapabilities(Cursor cursor) {
        final Capabilities capabilities =
                new Capabilities(cursor.getString(CapabilitiesProjectionIndexes.Address.ordinal()));
        capabilities.setId(cursor.getLong(CapabilitiesProjectionIndexes.Id.ordinal()));

        final String capBitmask = cursor.getString(CapabilitiesProjectionIndexes.Bitmask.ordinal());
        // Parses the stored decimal string. A non-numeric value makes the BigInteger constructor
        // throw NumberFormatException.
        final BigInteger capBitmaskNumber = new BigInteger(capBitmask);
        capabilities.setCapBitmask(capBitmaskNumber);

        capabilities.setTimeStamp(cursor.getLong(CapabilitiesProjectionIndexes.Timestamp.ordinal()));

        // Null columns keep the -1 defaults from the constructor.
        if (!cursor.isNull(CapabilitiesProjectionIndexes.OmicronCallFailCount.ordinal())) {
            capabilities.setOmicronCallFailCount(
                    cursor.getInt(CapabilitiesProjectionIndexes.OmicronCallFailCount.ordinal()));
        }

        if (!cursor.isNull(CapabilitiesProjectionIndexes.OmicronCallFailTimestamp.ordinal())) {
            capabilities.setOmicronCallFailTimestamp(
                    cursor.getLong(CapabilitiesProjectionIndexes.OmicronCallFailTimestamp.ordinal()));
        }

        return capabilities;
    }

    /**
     * Each ordinal is a column position in CAPABILITIES_PROJECTION, so reordering either one
     * breaks reads.
     */
    private enum CapabilitiesProjectionIndexes {
        Id,
        Address,
        Bitmask,
        Timestamp,
        OmicronCallFailCount,
        OmicronCallFailTimestamp
    }
}
