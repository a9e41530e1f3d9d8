/*
 * Prepares an outgoing location upload whose body is JSON rather than a file. The constructor puts
 * "latitude;longitude" into the metadata, for example "51.5;-0.12". It serialises the metadata to
 * bytes once, and those bytes are then streamed to the v2/location route as application/json.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.location.Location;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidPayloadException;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

class LocationContentRequestData extends AbstractContentRequestData {

    private static final String TAG = "LocationContentRequestData";
    private static final String LOCATION = "location";
    private final byte[] mMetaDataBytes;

    private static final String LOCATION_ROUTE = "v2/location";

    LocationContentRequestData(String destinationJid, String id, Location data) throws InvalidUserException, InvalidPayloadException {
        super(destinationJid, id);

        mMetaData.put(LOCATION, data.getLatitude() + ";" + data.getLongitude());
        try {
            mMetaDataBytes = buildMetaDataJson().toString().getBytes();
        } catch (JSONException e) {

            OLog.e(TAG, "Can't build meta-data JSON for creating payload stream", e);
            throw new InvalidPayloadException(e);
        }
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.LOCATION;
    }

    @Override
    public String getUploadRoute() {
        return LOCATION_ROUTE;
    }

    @Override
    public String getHandshakeRoute() {
        return null;
    }

    /**
     * Every call wraps the same stored bytes in a fresh stream, so the body restarts from the
     * first byte each time it is opened.
     */
    @Override
    InputStream openInputStream(long rangeStart) throws IOException {
        return new ByteArrayInputStream(mMetaDataBytes);
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }
}
