/*
 * Adds a contacts-provider observer and a contacts-permission check to the generic entry loader.
 * The observer watches the Contacts URI and its descendant URIs. Any change calls
 * onContentChanged, which reloads while the loader is started or flags the change for its next
 * start.
 */
package com.motorola.ptt.entry;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;

import androidx.core.content.ContextCompat;

import java.util.List;

abstract class AbstractContactListLoader extends GenericEntryLoader<List<Entry>> {

    protected final ContentObserver mContactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    boolean mHasContactPermission;

    AbstractContactListLoader(Context context) {
        super(context);
    }

    @Override
    protected void registerObservers() {
        ContentResolver cr = getContext().getContentResolver();
        cr.registerContentObserver(
                Contacts.CONTENT_URI, true, mContactObserver);
    }

    @Override
    protected void unregisterObservers() {
        ContentResolver cr = getContext().getContentResolver();
        cr.unregisterContentObserver(mContactObserver);
    }

    @Override
    protected void onStartLoading() {
        // Refreshed before super.onStartLoading() because that call may force a background load,
        // which then reads the current grant.
        mHasContactPermission = ContextCompat.checkSelfPermission(getContext(),
                 Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        super.onStartLoading();
    }
}
