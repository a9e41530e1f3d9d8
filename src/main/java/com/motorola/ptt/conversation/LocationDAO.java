/*
 * Persists LocationInfo rows through the content resolver at NdmContract.LOCATION_URI and rebuilds
 * them from query cursors. A location receives its id on insert, and updates run only for a
 * location that already has one.
 */
package com.motorola.ptt.conversation;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;

public class LocationDAO {
    /** The projection to use on queries that read a location from the database. */
    public static final String[] LOCATION_PROJECTION = {
            "_id",
            "remote_id",
            "latitude",
            "longitude"
    };

    /**
     * Each ordinal is a column position in LOCATION_PROJECTION, so the two must be kept in the
     * same order.
     */
    private enum LocationProjectionIndexes {
        Id,
        RemoteId,
        Latitude,
        Longitude
    }

    /**
     * The new row id is parsed from the returned URI and written back into the location; a null
     * URI returns false and leaves the id as it was.
     */
    boolean addLocation(Context context, LocationInfo location) {
        Uri locationUri = context.getContentResolver().insert(NdmContract.LOCATION_URI,
                getContentValues(location));

        if (locationUri != null) {
            location.setId(ContentUris.parseId(locationUri));
        }

        return locationUri != null && location.getId() >= 0;
    }

    boolean deleteLocation(Context context, Long locationId) {
        boolean deleted = false;
        Uri selectedPlaceUri = ContentUris.withAppendedId(NdmContract.LOCATION_URI, locationId);

        int count = context.getContentResolver().delete(selectedPlaceUri, null, null);
        // Succeeds only when exactly one row was removed; zero means no row had that id.
        if (count == 1) {
            deleted = true;
        }
        return deleted;
    }

    public boolean updateLocation(Context context, LocationInfo location) {
        boolean updated = false;

        // A negative id, such as the -1 a new LocationInfo starts with, means the row was never
        // inserted, so nothing is sent and false is returned.
        if (location.getId() >= 0) {
            Uri selectedMediaUri = ContentUris.withAppendedId(NdmContract.LOCATION_URI, location.getId());

            int count = context.getContentResolver().update(selectedMediaUri, getContentValues(location),
                    null, null);

            if (count == 1) {
                updated = true;
            }
        }

        return updated;
    }

    private static ContentValues getContentValues(LocationInfo location) {
        ContentValues values = new ContentValues();
        values.put("remote_id", location.getRemoteId());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        return values;
    }

    /**
     * Reads the row the cursor is already on without moving it, so the caller must position the
     * cursor and must have queried with LOCATION_PROJECTION.
     */
    public static LocationInfo getLocation(Cursor cursor) {
        LocationInfo location = new LocationInfo();
        location.setId(cursor.getLong(LocationProjectionIndexes.Id.ordinal()));
        location.setRemoteId(cursor.getString(LocationProjectionIndexes.RemoteId.ordinal()));
        location.setCoordinates(cursor.getDouble(LocationProjectionIndexes.Latitude.ordinal()),
                cursor.getDouble(LocationProjectionIndexes.Longitude.ordinal()));

        return location;
    }
}
