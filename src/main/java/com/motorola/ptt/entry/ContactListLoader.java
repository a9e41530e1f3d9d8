/*
 * loadInBackground hands back the list built by the inherited loadContacts, or a new empty list
 * when the inherited mHasContactPermission flag is false.
 */
package com.motorola.ptt.entry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the contacts that have a PTT number; empty without the contacts permission.
 */
public class ContactListLoader extends AbstractContactListLoader {

    public ContactListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        return mHasContactPermission ? loadContacts() : new ArrayList<Entry>();
    }
}
