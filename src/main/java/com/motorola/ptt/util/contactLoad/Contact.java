/*
 * Immutable value object for a contact: a UFMI, an optional name, and optional lookup, photo and
 * thumbnail URIs. The full constructor trims the name and turns a blank one into null, so
 * getDisplayName falls back to the UFMI. equals and hashCode cover all five fields and call
 * methods on the UFMI directly, so they need a non-null UFMI.
 */
package com.motorola.ptt.util.contactLoad;

import android.content.Context;
import android.net.Uri;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.media.image.ImageUtils;
import com.motorola.ptt.profile.ProfileUtils;

import java.io.File;
import java.util.Objects;

public final class Contact {

    private final String mName;

    private final String mUfmi;

    private final Uri mLookupUri;

    private final Uri mPhotoUri;

    private final Uri mThumbnailUri;

    public Contact(String ufmi) {
        this(null, ufmi);
    }

    public Contact(String name, String ufmi) {
        this(name, ufmi, null, null, null);
    }

    public Contact(String name,
            String ufmi,
            Uri lookupUri,
            Uri photoUri,
            Uri thumbnailUri) {

        // The name is normalized before storing: " Ann " is stored as "Ann", and "   " or ""
        // becomes null, so a blank name never hides the UFMI.
        if (name != null) {
            name = name.trim();
            if (name.isEmpty()) {
                name = null;
            }
        }

        mName = name;
        mUfmi = ufmi;
        mLookupUri = lookupUri;
        mPhotoUri = photoUri;
        mThumbnailUri = thumbnailUri;
    }

    /**
     * Builds the local user's contact. The photo URI comes from the profile image file and the
     * UFMI from the dispatch id. No name is set, so the display name is the UFMI.
     */
    public static Contact getMeContact(Context context) {
        Uri photoUri = ImageUtils.getUriFromFile(context,
                new File(ProfileUtils.getMyProfile().getImagePath(context)));

        String ufmi = MainApp.getInstance().getIpDispatch().getDispatchId();
        return new Contact(null, ufmi, null, photoUri, null);
    }

    public String getName() {
        return mName;
    }

    public String getUfmi() {
        return mUfmi;
    }

    /**
     * The name wins when present. new Contact("Ann", "12*34").getDisplayName() gives "Ann", and
     * new Contact("12*34") gives "12*34".
     */
    public String getDisplayName() {
        return mName == null ? mUfmi : mName;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Contact contact = (Contact) o;

        // Uses mUfmi.equals directly, while the optional fields go through Objects.equals, which
        // treats two nulls as equal.
        if (!mUfmi.equals(contact.mUfmi))
            return false;
        if (!Objects.equals(mLookupUri, contact.mLookupUri))
            return false;
        if (!Objects.equals(mPhotoUri, contact.mPhotoUri))
            return false;
        if (!Objects.equals(mName, contact.mName))
            return false;
        return Objects.equals(mThumbnailUri, contact.mThumbnailUri);
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31, with null fields adding 0. Objects that are
        // equal under equals therefore hash the same.
        int result = (mName != null ? mName.hashCode() : 0);
        result = 31 * result + mUfmi.hashCode();
        result = 31 * result + (mLookupUri != null ? mLookupUri.hashCode() : 0);
        result = 31 * result + (mPhotoUri != null ? mPhotoUri.hashCode() : 0);
        result = 31 * result + (mThumbnailUri != null ? mThumbnailUri.hashCode() : 0);
        return result;
    }
}
