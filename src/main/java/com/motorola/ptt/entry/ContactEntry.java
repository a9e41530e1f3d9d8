/*
 * A phone-contact entry that also records its contact id, whether it is new, and a lookup key from
 * which the lookup URI is built lazily.
 */
package com.motorola.ptt.entry;

import android.net.Uri;
import android.provider.ContactsContract;

public class ContactEntry extends Entry {

    private final boolean mIsNew;
    private final long mContactId;
    private String mLookupKey;

    public ContactEntry(String name, String address, String photoUri, long contactId, boolean isNew) {
        super(name, address, photoUri);
        mIsNew = isNew;
        mContactId = contactId;
    }

    /**
     * Dropping the cached URI makes the next getLookupUri rebuild it from this key.
     */
    void setLookupKey(String lookup) {
        mLookupKey = lookup;
        mLookupUri = null;
    }

    @Override
    public Uri getLookupUri() {
        if (mLookupUri == null && mLookupKey != null) {
            mLookupUri = ContactsContract.Contacts.getLookupUri(mContactId, mLookupKey);
        }

        return mLookupUri;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public long getContactId() {
        return mContactId;
    }
}
