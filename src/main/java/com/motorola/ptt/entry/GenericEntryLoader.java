/*
 * Caches the last delivered result of an AsyncTaskLoader and provides the queries that subclasses
 * use for the three entry kinds. onStartLoading registers the subclass observers, hands back any
 * cached list at once, and forces a new load when nothing is cached or a content change was
 * flagged; onReset and onCanceled drop the cache. loadContacts and loadTalkgroups query phone
 * numbers in the contacts provider, sorted by display name, and loadCrowds reads active crowds
 * through CrowdDAO. Each loop stops early when the background load is canceled, and a null cursor
 * yields an empty list.
 */
package com.motorola.ptt.entry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import androidx.loader.content.AsyncTaskLoader;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericEntryLoader<T> extends AsyncTaskLoader<T> {

    /**
     * Last delivered result; null means nothing is cached, which forces a load on the next start.
     */
    private T mData;

    public GenericEntryLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        registerObservers();

        // Cached data is shown at once even when a reload follows, so the list does not appear
        // empty in the meantime.
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        super.deliverResult(data);

        // Cached after delivery so that a later restart can redeliver it without querying again.
        mData = data;
    }

    @Override
    protected void onReset() {
        mData = null;

        unregisterObservers();
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);

        // Clears the cache, so the next start forces a fresh load.
        mData = null;
    }

    protected abstract void registerObservers();

    protected abstract void unregisterObservers();

    protected List<Entry> loadContacts() {
        // Without private-fleet capability, a number must contain at least two '*' characters with
        // at least one character before, between and after them, for example "1*2*3"; with the
        // capability, PttUtils supplies the LIKE pattern. Numbers that contain a comma are
        // excluded, and each row must still pass isValidPttAddress.
        boolean secondaryCapable = CapabilityManager.getInstance(getContext()).isSelfPrivateFleetCapable();
        // Ids of contacts listed as new; an entry is flagged new when its contact id is in this
        // list.
        List<Long> newContactsIds = new NewContactDAO().getAllNewContacts(getContext());
        List<Entry> entries;

        Uri uri = Phone.CONTENT_URI;
        String[] projection =
                {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_THUMBNAIL_URI, Contacts.LOOKUP_KEY};
        String selection =
                "(" + Phone.MIMETYPE + " = 'vnd.android.cursor.item/phone_v2' OR " +
                        Phone.MIMETYPE + " = 'vnd.android.cursor.item/vnd.iden20.profile') AND " +
                        Phone.NUMBER + " LIKE" + (!secondaryCapable ? "'_%*_%*_%'" : PttUtils.getFleetMask()) +
                        " AND " +
                        Phone.NUMBER + " NOT LIKE '%,%' ";
        String[] selectionArgs = null;
        String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED";

        Cursor contactsCursor = getContext().getContentResolver()
                .query(uri, projection, selection, selectionArgs, sortOrder);

        if (contactsCursor != null) {
            entries = new ArrayList<>(contactsCursor.getCount());

            // Each row is compared only with the last kept entry, so a repeat is merged only when
            // the name sort places it right after its match. Two entries count as equal when they
            // have the same address and equal base items.
            ContactEntry prevContact = null;
            try {
                while (contactsCursor.moveToNext()) {
                    if (isLoadInBackgroundCanceled()) {
                        break;
                    }

                    String numberStr = contactsCursor.getString(2);
                    if (PttUtils.isValidPttAddress(numberStr)) {
                        boolean duplicate = false;
                        long contactId = contactsCursor.getLong(0);
                        ContactEntry entry = new ContactEntry(contactsCursor.getString(1), numberStr,
                                contactsCursor.getString(3), contactId, newContactsIds.contains(contactId));
                        entry.setLookupKey(contactsCursor.getString(4));

                        // On the first row, equals returns false because prevContact is null. If a
                        // repeat has a photo that the kept entry lacks, its photo and lookup URI
                        // move to the kept entry, and the repeat itself is dropped.
                        if (entry.equals(prevContact)) {
                            if (entry.getPhoto() != Uri.EMPTY && prevContact.getPhoto() == Uri.EMPTY) {
                                prevContact.setPhoto(entry.getPhoto());
                                prevContact.setLookupUri(entry.getLookupUri());
                            }

                            duplicate = true;
                        }

                        if (!duplicate) {
                            entries.add(entry);
                            prevContact = entry;
                        }
                    }
                }
            } finally {
                contactsCursor.close();
            }
        } else {
            entries = new ArrayList<>();
        }

        return entries;
    }

    List<Entry> loadTalkgroups() {
        List<Entry> entries;

        Uri uri = Phone.CONTENT_URI;
        String[] projection =
                {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_THUMBNAIL_URI, Contacts.LOOKUP_KEY};
        // Keeps numbers that are '#' followed by one to three digits: a single digit from 1 to 9,
        // any two digits, or three digits from 000 to 255. For example, "#7", "#07" and "#255"
        // pass, while "#256" and "#0" do not. The length check allows the same 2 to 4 characters.
        String selection =
                "(" + Phone.MIMETYPE + " = 'vnd.android.cursor.item/phone_v2' OR " +
                        Phone.MIMETYPE + " = 'vnd.android.cursor.item/vnd.iden20.profile') AND " +
                        "(" +
                        Phone.NUMBER + " GLOB '#[1-9]'" + " OR " +
                        Phone.NUMBER + " GLOB '#[0-9][0-9]'" + " OR " +
                        Phone.NUMBER + " GLOB '#[0-1][0-9][0-9]'" + " OR " +
                        Phone.NUMBER + " GLOB '#2[0-4][0-9]'" + " OR " +
                        Phone.NUMBER + " GLOB '#25[0-5]'" +
                        ") AND (" +
                        "length(" + Phone.NUMBER + ") between " + 2 + " and " + 4 + ")";
        String[] selectionArgs = null;
        String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED";

        Cursor talkgroupCursor = getContext().getContentResolver()
                .query(uri, projection, selection, selectionArgs, sortOrder);

        if (talkgroupCursor != null) {
            entries = new ArrayList<>(talkgroupCursor.getCount());
            try {
                while (talkgroupCursor.moveToNext()) {
                    if (isLoadInBackgroundCanceled()) {
                        break;
                    }

                    long contactId = talkgroupCursor.getLong(0);
                    String numberStr = talkgroupCursor.getString(2);

                    Entry entry = new Entry(talkgroupCursor.getString(1), numberStr,
                            talkgroupCursor.getString(3));
                    // Talkgroups are plain entries, so the lookup URI is built right away from the
                    // contact id and lookup key.
                    entry.setLookupUri(Contacts.getLookupUri(contactId, talkgroupCursor.getString(4)));
                    entries.add(entry);
                }
            } finally {
                talkgroupCursor.close();
            }
        } else {
            entries = new ArrayList<>();
        }

        return entries;
    }

    protected List<Entry> loadCrowds() {
        List<Entry> entries;
        CrowdDAO crowdDAO = new CrowdDAO();

        Cursor crowdsCursor = crowdDAO.getActiveCrowdsCursor(getContext());
        if (crowdsCursor != null) {
            entries = new ArrayList<>(crowdsCursor.getCount());

            try {
                // A crowd is marked as owned when its owner address equals this dispatch id.
                String dispatchId = MainApp.getInstance().ipDispatch.getDispatchId();

                while (crowdsCursor.moveToNext()) {
                    if (isLoadInBackgroundCanceled()) {
                        break;
                    }

                    CrowdEntry entry = new CrowdEntry(
                            crowdsCursor.getString(CrowdDAO.CrowdProjectionIndexesEnum.Alias.ordinal()),
                            crowdsCursor.getString(CrowdDAO.CrowdProjectionIndexesEnum.Address.ordinal()),
                            dispatchId.equals(crowdsCursor.getString(
                                    CrowdDAO.CrowdProjectionIndexesEnum.OwnerAddress.ordinal())));
                    entries.add(entry);
                }
            } finally {
                crowdsCursor.close();
            }
        } else {
            entries = new ArrayList<>();
        }

        return entries;
    }
}
