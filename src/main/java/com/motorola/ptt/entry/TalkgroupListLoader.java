/*
 * Same shape as ContactListLoader, but the list comes from the inherited loadTalkgroups; without
 * mHasContactPermission it returns a new empty list without calling it.
 */
package com.motorola.ptt.entry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the contacts whose number is a talkgroup (#1 to #255); empty without the contacts
 * permission.
 */
public class TalkgroupListLoader extends AbstractContactListLoader {

    public TalkgroupListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        return mHasContactPermission ? loadTalkgroups() : new ArrayList<Entry>();
    }
}
