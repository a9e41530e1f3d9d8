package com.motorola.ptt.frameworks.dispatch.internal.attachments;

import android.location.Location;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;

/**
 * Holds an incoming location attachment, which carries no file. The Location is supplied after
 * construction through setLocation.
 */
public class LocationContentRemoteData extends AbstractContentRemoteData {

    private Location mLocation;

    public LocationContentRemoteData(String originatorJid) throws InvalidUserException {
        super(originatorJid);
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location loc) {
        mLocation = loc;
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.LOCATION;
    }

    /**
     * Reads latitude and longitude from the stored Location, so setLocation must be called before
     * this.
     */
    @Override
    public String toString() {
        return LocationContentRemoteData.class.getSimpleName() + "["
                + "mOriginatorJid=" + getOriginatorJid() + ", "
                + "mId=" + getId() + ", "
                + "mLocation=(" + getLocation().getLatitude() + " - " + getLocation().getLongitude() + ")]";
    }
}
