/*
 * Plain holder for a stored location, with its database id, remote id and coordinates, plus a
 * converter to a Maps LatLng.
 */
package com.motorola.ptt.conversation;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    private long mId;
    private String mRemoteId;
    private double mLatitude;
    private double mLongitude;

    public LocationInfo() {
        // -1 marks a location not yet stored; LocationDAO.updateLocation skips such objects, and
        // addLocation replaces the value with the new row id.
        mId = -1;
    }

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setCoordinates(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }
}
