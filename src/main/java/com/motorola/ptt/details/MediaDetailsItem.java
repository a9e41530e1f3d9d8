/*
 * Holds one recipient's event status together with contact details and a media-capability flag,
 * which the loader fills in and the adapter reads. Only the event status is fixed at construction.
 */
package com.motorola.ptt.details;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.ptt.conversation.EventStatus;

final class MediaDetailsItem {

    @NonNull
    private final EventStatus mEventStatus;
    private boolean mIsMediaCapable;
    private String mName;
    private Uri mPhotoUri;
    private Uri mLookupUri;

    MediaDetailsItem(@NonNull final EventStatus eventStatus) {
        mEventStatus = eventStatus;
    }

    @NonNull
    public EventStatus getEventStatus() {
        return mEventStatus;
    }

    @NonNull
    public String getDisplayName() {
        // Falls back to the status address when no contact name was set or the name is empty; for
        // example, a recipient with no matching contact displays its address.
        return !TextUtils.isEmpty(mName) ? mName : mEventStatus.getAddress();
    }

    @Nullable
    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    void setName(final String name) {
        mName = name;
    }

    void setPhotoUri(Uri photoUri) {
        mPhotoUri = photoUri;
    }

    public void setLookupUri(@Nullable final Uri lookupUri) {
        mLookupUri = lookupUri;
    }

    @Nullable
    public Uri getLookupUri() {
        return mLookupUri;
    }

    public boolean isMediaCapable() {
        return mIsMediaCapable;
    }

    public void setIsMediaCapable(boolean isMediaCapable) {
        this.mIsMediaCapable = isMediaCapable;
    }
}
