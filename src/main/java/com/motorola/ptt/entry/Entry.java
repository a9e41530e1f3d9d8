/*
 * A named list item with an address, a lazily parsed photo URI and an optional contact lookup URI.
 * Entries sort by name, or by address when the name is empty. Two entries are equal when their
 * addresses match and their base items are equal.
 */
package com.motorola.ptt.entry;

import android.net.Uri;
import android.text.TextUtils;

import java.text.Collator;

public class Entry extends NamedListItem implements Comparable<Entry> {

    private String mAddress;
    private String mPhotoUriString;
    private Uri mPhotoUri;
    /**
     * Package-private so that ContactEntry can cache its built lookup URI here.
     */
    Uri mLookupUri;

    public Entry(String name, String address) {
        this(name, address, null);
    }

    public Entry(String name, String address, String photoUri) {
        this(0, name, address, photoUri);
    }

    protected Entry(int id, String name, String address, String photoUri) {
        super(id, name);
        mAddress = address;
        mPhotoUriString = photoUri;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    public void setLookupUri(Uri lookupUri) {
        mLookupUri = lookupUri;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public Uri getPhoto() {
        if (mPhotoUri == null) {
            // A missing photo string becomes the shared Uri.EMPTY, which loadContacts tests by
            // reference to tell photo-less contacts apart.
            mPhotoUri = mPhotoUriString == null ?
                    Uri.EMPTY : Uri.parse(mPhotoUriString);
        }

        return mPhotoUri;
    }

    public void setPhoto(Uri photoUri) {
        mPhotoUri = photoUri;
        mPhotoUriString = null;
    }

    public String getDisplayName() {
        return TextUtils.isEmpty(mName) ? mAddress : mName;
    }

    private String getCompareName() {
        return TextUtils.isEmpty(mName) ? mAddress : mName.toLowerCase();
    }

    @Override
    public int compareTo(Entry another) {
        Collator localeCollator = Collator.getInstance();
        // PRIMARY strength ignores case and accent differences, so "émile" and "Emile" compare as
        // equal.
        localeCollator.setStrength(Collator.PRIMARY);
        return localeCollator.compare(getCompareName(), another.getCompareName());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Entry)) {
            return false;
        }

        Entry another = (Entry) obj;
        return mAddress.equals(another.mAddress) && super.equals(another);
    }
}
