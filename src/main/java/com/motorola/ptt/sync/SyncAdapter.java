/*
 * Keeps a raw contact of the sync account alongside each contact in the contacts provider that has
 * a usable push-to-talk number, and removes it when no such number remains. onPerformSync first
 * purges account raw contacts flagged deleted, then reads the matching RawContactsEntity rows
 * ordered by contact id. It groups those rows per contact in one reused ContactInfo and decides
 * for each contact whether to create, update or delete the account rows. Changes are queued as
 * ContentProviderOperation lists and sent in chunks by applyBatchOperations, while raw contact
 * deletions are collected and applied only after the cursor is read. The static requestSync
 * methods queue a manual sync, which can be limited to one contact or can ask for localized action
 * labels to be refreshed.
 */
package com.motorola.ptt.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Synchronize with the contacts provider
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = SyncAdapter.class.getSimpleName();

    /**
     * Holds the rows that updateRawContacts reads for one contact id at a time: the account raw
     * contact and its two profile data rows, the phone numbers from other raw contacts, and the
     * stored default numbers. An id of -1 means that row was not seen for this contact.
     */
    private class ContactInfo {
        private long mContactId = -1;
        private String mDisplayName;
        private long mAccountRawContactId = -1;
        /**
         * Raw contact id of the last phone row read for the contact; createRawContact keeps the
         * new account raw contact together with this one.
         */
        private long mPhoneRawContactId;
        private long mPttDataId = -1;
        private long mAlertDataId = -1;
        /**
         * DATA1 of the account rows read for the contact, compared with the chosen number to
         * detect a stale entry.
         */
        private String mAssociatedUfmi;
        private final List<String> mPhoneNumbers = new ArrayList<String>();
        /**
         * DATA5 values of the profile and profile_alert rows, stored only when they are not null.
         */
        private String mDefaultPttUfmi;
        private String mDefaultAlertUfmi;

        public long getContactId() {
            return mContactId;
        }

        /**
         * Resets every field only when the id changes, so repeated calls with the same id while
         * one contact's rows are read keep what was gathered. Passing -1 after the last contact
         * clears everything.
         */
        public void setContactId(long mContactId) {
            if (mContactId != this.mContactId) {
                clear();
                this.mContactId = mContactId;
            }
        }

        public long getAccountRawContactId() {
            return mAccountRawContactId;
        }

        public void setAccountRawContactId(long mAccountRawContactId) {
            this.mAccountRawContactId = mAccountRawContactId;
        }

        public long getPhoneRawContactId() {
            return mPhoneRawContactId;
        }

        public void setPhoneRawContactId(long mPhoneRawContactId) {
            this.mPhoneRawContactId = mPhoneRawContactId;
        }

        public long getPttDataId() {
            return mPttDataId;
        }

        public void setPttDataId(long mPttDataId) {
            this.mPttDataId = mPttDataId;
        }

        public long getAlertDataId() {
            return mAlertDataId;
        }

        public void setAlertDataId(long mAlertDataId) {
            this.mAlertDataId = mAlertDataId;
        }

        public void setAssociatedUmfi(String ufmi) {
            this.mAssociatedUfmi = ufmi;
        }

        public List<String> getPhoneNumbers() {
            return mPhoneNumbers;
        }

        public void addPhoneNumber(String number) {
            this.mPhoneNumbers.add(number);
        }

        public void setDefaultPttUfmi(String defaultPttUfmi) {
            this.mDefaultPttUfmi = defaultPttUfmi;
        }

        public void setDefaultAlertUfmi(String defaultAlertUfmi) {
            this.mDefaultAlertUfmi = defaultAlertUfmi;
        }

        public boolean isAssociatedUfmiInPhoneNumbers() {
            return this.mPhoneNumbers.contains(mAssociatedUfmi);
        }

        public boolean isAssociatedUfmiCorrect(String ufmi) {
            return mAssociatedUfmi != null && mAssociatedUfmi.equals(ufmi);
        }

        /**
         * Gives the value to write back into DATA5: an empty string clears a default that is no
         * longer among the phone numbers, and otherwise the default is returned unchanged, null
         * included. For example, default X with numbers [Y] gives "", and with numbers [X, Y] it
         * gives X.
         */
        public String getNewDefaultPttUfmi() {
            return mDefaultPttUfmi != null && !mPhoneNumbers.contains(mDefaultPttUfmi) ? ""
                : mDefaultPttUfmi;
        }

        public String getNewDefaultAlertUfmi() {
            return mDefaultAlertUfmi != null && !mPhoneNumbers.contains(mDefaultAlertUfmi) ? ""
                : mDefaultAlertUfmi;
        }

        /**
         * Unset or empty defaults count as correct; each default that is set must still be one of
         * the phone numbers.
         */
        public boolean areDefaultUfmisCorrect() {
            boolean defaultUfmisCorrect = true;
            if (!TextUtils.isEmpty(mDefaultPttUfmi)) {
                defaultUfmisCorrect &= mPhoneNumbers.contains(mDefaultPttUfmi);
            }
            if (!TextUtils.isEmpty(mDefaultAlertUfmi)) {
                defaultUfmisCorrect &= mPhoneNumbers.contains(mDefaultAlertUfmi);
            }

            return defaultUfmisCorrect;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public void setDisplayName(String displayName) {
            this.mDisplayName = displayName;
        }

        private void clear() {
            mContactId = -1;
            mDisplayName = null;
            mAccountRawContactId = -1;
            mPhoneRawContactId = -1;
            mAlertDataId = -1;
            mPttDataId = -1;
            mAssociatedUfmi = null;
            mDefaultPttUfmi = null;
            mDefaultAlertUfmi = null;
            mPhoneNumbers.clear();
        }
    }

    /**
     * Size at which applyBatchOperations sends the queued operations. A list can grow a few
     * entries past it in updateRawContacts, because the size is checked only between contacts.
     */
    private static final int MAX_BATCH_OPERATIONS = 450;
    /**
     * Extras keys shared by requestSync and onPerformSync: the ids of the contacts the sync is
     * limited to, and whether the localized labels must be refreshed.
     */
    private static final String CONTACTS_TO_UPDATE = "CONTACTS_TO_UPDATE";
    private static final String LOCALE_CHANGED = "LOCALE_CHANGED";
    /**
     * Matches DATA1 values made of '#' followed by one digit from 1 to 9, any two digits, or three
     * digits up to 255. It is joined with OR so that talkgroup numbers are read in a full sync.
     */
    public static final String TALKGROUP_SELECTION =
        "data1 GLOB '#[1-9]' "
            + "OR data1 GLOB '#[0-9][0-9]' "
            + "OR data1 GLOB '#[0-1][0-9][0-9]' "
            + "OR data1 GLOB '#2[0-4][0-9]' "
            + "OR data1 GLOB '#25[0-5]'";

    /**
     * Application context, used for the localized resource strings written into data rows.
     */
    private final Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context.getApplicationContext();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
        ContentProviderClient provider, SyncResult syncResult) {
        // Without contacts permission the sync ends without touching the provider or the sync
        // result.
        if (!PermissionManager.hasContactsPermissions(mContext)) {
            OLog.v(TAG, "onPerformSync, contact permission has not been granted.");
            return;
        }

        OLog.v(TAG, "onPerformSync, starting contacts sync.");

        try {
            // Flagged raw contacts are purged before reading. A RemoteException in any step skips
            // the remaining steps; the error is only logged and syncResult is left unchanged.
            deleteDeletedRawContacts(account, provider);
            updateRawContacts(account, provider, getContactsToUpdate(extras));

            if (extras.getBoolean(LOCALE_CHANGED, false)) {
                OLog.v(TAG, "onPerformSync, locale has been changed, updating actions labels");
                updateActionsLocalization(provider);
            }
        } catch (RemoteException e) {
            OLog.e(TAG, "onPerformSync, failed to perform sync.", e);
        }
        OLog.v(TAG, "onPerformSync, contacts sync finished.");
    }

    /**
     * A missing or empty id array yields an empty list, which updateRawContacts treats as a full
     * sync of all qualifying contacts.
     */
    private List<Long> getContactsToUpdate(Bundle extras) {
        long[] ids = extras.getLongArray(CONTACTS_TO_UPDATE);
        final List<Long> contacts;
        if (ids != null && ids.length != 0) {
            contacts = new ArrayList<Long>(ids.length);
            for (final long id : ids) {
                contacts.add(id);
            }

        } else {
            contacts = Collections.emptyList();
        }
        return contacts;
    }

    /**
     * Because the URI carries the sync-adapter flag, the provider removes these rows for good
     * instead of only flagging them. Only the account type is matched, not the account name.
     */
    private void deleteDeletedRawContacts(Account account, ContentProviderClient provider)
        throws RemoteException {
        int deleted = provider.delete(uriWithSyncAdapterParam(RawContacts.CONTENT_URI),
            RawContacts.DELETED + " != 0 AND " + RawContacts.ACCOUNT_TYPE + " = '" + account.type
                + "'", null);

        OLog.v(TAG, "onPerformSync: " + deleted + " contacts with deleted bit enabled were trully removed");
    }

    /**
     * Walks one cursor of RawContactsEntity rows ordered by contact id and fills the shared
     * ContactInfo until the contact id changes. At each change it looks up the display name,
     * passes the gathered info to processRawContactInfo and flushes the batch if it is large
     * enough. One more pass runs after the cursor is exhausted, so the last contact is processed
     * too.
     */
    private void updateRawContacts(Account account, ContentProviderClient provider,
        List<Long> updateOnly) throws RemoteException {
        // Get the phone rows and the raw contacts of this account

        final String[] RAW_CONTACTS_PROJECTION = new String[] {
            RawContactsEntity._ID, RawContactsEntity.CONTACT_ID, RawContacts.ACCOUNT_TYPE,
            RawContactsEntity.DATA1, RawContactsEntity.DATA5, RawContactsEntity.MIMETYPE,
            RawContactsEntity.DATA_ID
        };

        Context context = getContext();

        // When the device itself supports private fleet, phone numbers must match the mask from
        // PttUtils. Otherwise any number with at least two '*' separators, each piece non-empty,
        // is accepted.
        final boolean isSelfFleetUpdate = CapabilityManager.getInstance(context)
            .isSelfPrivateFleetCapable();

        //@formatter:off
        final String fleetSelectionPrefix =
            RawContactsEntity.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
            + " AND " + RawContactsEntity.DATA1 + " LIKE "
            + (isSelfFleetUpdate ? PttUtils.getFleetMask() : "'_%*_%*_%'")
            + " AND " + RawContactsEntity.DATA1 + " NOT LIKE '%,%' ";

        // A phone row qualifies either as a fleet-style number without commas or as a talkgroup
        // number.
        final String fleetSelection = "(" + fleetSelectionPrefix + " OR " + TALKGROUP_SELECTION + ")";
        //@formatter:on

        final String selection;
        // For a targeted sync, only the phone rows and the rows of this account type of the listed
        // contacts are read. Their phone rows are not filtered by number, so a listed contact whose
        // number stopped qualifying is still seen and can be removed.
        if (updateOnly != null && !updateOnly.isEmpty()) {
            // Ids are quoted and joined, so a list [12, 40] gives CONTACT_ID IN ('12','40').
            selection = "(" + "(" + RawContactsEntity.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
                + " OR " + RawContacts.ACCOUNT_TYPE + "='" + account.type + "'" + ")"
                + " AND " + RawContactsEntity.CONTACT_ID
                + " IN (" + ("'" + TextUtils.join("','", updateOnly) + "'") + ")" + ")"
                + " AND " + RawContacts.DELETED + " != 1";
        } else {
            // A full sync reads every qualifying phone row plus every row of the account type,
            // skipping rows flagged deleted.
            selection = "(" + fleetSelection + " OR " + RawContacts.ACCOUNT_TYPE + "='"
                + account.type + "')" + " AND " + RawContacts.DELETED + " != 1";
        }

        // Column indices used below follow RAW_CONTACTS_PROJECTION: 0 raw contact id, 1 contact
        // id, 2 account type, 3 DATA1, 4 DATA5, 5 MIME type, 6 data row id. Sorting by contact id
        // keeps each contact's rows next to each other, which the grouping loop depends on.
        final Cursor cursor = provider.query(uriWithSyncAdapterParam(RawContactsEntity.CONTENT_URI),
            RAW_CONTACTS_PROJECTION, selection, null, Data.CONTACT_ID + " ASC");
        if (cursor == null) {
            return; //Nothing to do
        }

        try {
            // One instance is reused for every contact; setContactId clears it each time the id
            // changes.
            ContactInfo iden20ContactInfo = new ContactInfo();
            List<Long> rowsToDelete = new ArrayList<Long>();
            final int count = cursor.getCount();
            final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>(Math.min(count, MAX_BATCH_OPERATIONS));
            // moveToNext is called at the top of each pass, so the first pass reads the first row.
            // The pass after the last row sees isAfterLast with contactId -1, which forces the
            // final contact to be processed.
            while (!cursor.isAfterLast()) {
                final long contactId;
                if (cursor.moveToNext()) {
                    contactId = cursor.getLong(1);
                } else {
                    contactId = -1;
                }
                // On the first pass the contact id differs from the initial -1, so
                // processRawContactInfo runs on the empty info. With no numbers and no account
                // row, it queues nothing.
                if (contactId != iden20ContactInfo.getContactId() || cursor.isAfterLast()) {
                    // The name lookup is skipped for the empty starting info, and only the first
                    // StructuredName row found is used.
                    if (iden20ContactInfo.getContactId() != -1) {
                        //need to get display name for the contact collected so far
                        final Cursor nameCursor =
                            provider
                                .query(uriWithSyncAdapterParam(RawContactsEntity.CONTENT_URI),
                                    new String[] {
                                        Data.DATA1
                                    },
                                    RawContactsEntity.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'"
                                        + " AND " + RawContactsEntity.CONTACT_ID + " = "
                                        + iden20ContactInfo.getContactId(), null, null);
                        if (nameCursor != null) {
                            try {
                                if (nameCursor.moveToFirst()) {
                                    iden20ContactInfo.setDisplayName(nameCursor.getString(0));
                                }
                            } finally {
                                nameCursor.close();
                            }
                        }
                    }
                    processRawContactInfo(account, iden20ContactInfo, rowsToDelete, ops, provider);

                    // Flushing happens only after a whole contact's operations have been added, so
                    // the back references made in createRawContact stay within one batch. The list
                    // is sent once it reaches the limit or the cursor is exhausted.
                    applyBatchOperations(ops, cursor.isAfterLast(), provider);

                    // Called after processing, so the info for the new id starts empty; after the
                    // last row it receives -1.
                    iden20ContactInfo.setContactId(contactId);
                }

                if (cursor.isAfterLast()) {
                    break;
                }

                final String rawConAccType = cursor.isNull(2) ? null : cursor.getString(2);
                final String mimeType = cursor.isNull(5) ? null : cursor.getString(5);

                // Rows of the account's raw contact give its id and DATA1. For the two profile
                // MIME types they also give the data row id and the default number held in DATA5.
                // The last account row read sets the associated number.
                if (rawConAccType != null && rawConAccType.equals(account.type)) {
                    iden20ContactInfo.setAccountRawContactId(cursor.getLong(0));
                    iden20ContactInfo.setAssociatedUmfi(cursor.getString(3));

                    if (mimeType != null) {
                        if (mimeType.equals("vnd.android.cursor.item/vnd.iden20.profile")) {
                            iden20ContactInfo.setPttDataId(cursor.getLong(6));
                            String defaultUfmi = cursor.getString(4);
                            if (defaultUfmi != null) {
                                iden20ContactInfo.setDefaultPttUfmi(defaultUfmi);
                            }

                        } else if (mimeType.equals("vnd.android.cursor.item/vnd.iden20.profile_alert")) {
                            iden20ContactInfo.setAlertDataId(cursor.getLong(6));
                            String defaultUfmi = cursor.getString(4);
                            if (defaultUfmi != null) {
                                iden20ContactInfo.setDefaultAlertUfmi(defaultUfmi);
                            }
                        }
                    }

                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Each phone row of another raw contact adds its number. The raw contact of
                    // the last phone row becomes the one a new account raw contact is kept
                    // together with.
                    iden20ContactInfo.addPhoneNumber(cursor.getString(3));
                    iden20ContactInfo.setPhoneRawContactId(cursor.getLong(0));
                }

            }

            // Deletions collected across all contacts are applied only after the whole cursor has
            // been read.
            deleteRawContacts(rowsToDelete, provider);

        } finally {
            cursor.close();
        }
    }

    /**
     * Queues one delete per raw contact id and flushes after every MAX_BATCH_OPERATIONS entries
     * and after the last id. An empty list queues and sends nothing.
     */
    private void deleteRawContacts(List<Long> rows, ContentProviderClient provider) {
        ArrayList<ContentProviderOperation> ops =
            new ArrayList<ContentProviderOperation>(MAX_BATCH_OPERATIONS);

        final Iterator<Long> iterator = rows.iterator();

        while (iterator.hasNext()) {
            Long rawContactId = iterator.next();
            ContentProviderOperation op =
                ContentProviderOperation
                    .newDelete(
                        uriWithSyncAdapterParam(ContactsContract.RawContacts.CONTENT_URI))
                    .withSelection(ContactsContract.RawContacts._ID + "=?",
                        new String[] {
                            rawContactId.toString()
                        }).withYieldAllowed(true).build();
            ops.add(op);
            applyBatchOperations(ops, !iterator.hasNext(), provider);
        }
    }

    /**
     * Decides for each contact from the preferred number and from whether an account raw contact
     * was seen. A contact with no usable number and no account raw contact gets no operation.
     */
    private void processRawContactInfo(Account account, ContactInfo iden20ContactInfo,
        List<Long> rowsToDelete, ArrayList<ContentProviderOperation> ops,
        ContentProviderClient provider) {

        String ufmi = getFirstUfmi(iden20ContactInfo.getPhoneNumbers());

        if (iden20ContactInfo.getAccountRawContactId() != -1) {
            //contact exists, with iden2.0 data
            if (ufmi == null) {
                //has no valid ufmi, must be deleted
                rowsToDelete.add(iden20ContactInfo.getAccountRawContactId());
            } else if (!iden20ContactInfo.isAssociatedUfmiInPhoneNumbers()
                || !iden20ContactInfo.isAssociatedUfmiCorrect(ufmi)
                || !iden20ContactInfo.areDefaultUfmisCorrect()) {
                //associated iden2.0 number needs to be updated
                updateExistingRawContact(iden20ContactInfo, ops, ufmi);

            }
        } else if (ufmi != null) {
            //Need to create iden2.0 raw contact
            createRawContact(account, iden20ContactInfo, ops, ufmi);
        }
    }

    /**
     * Queues the insert of an account raw contact joined to the contact, followed by data rows
     * that refer to it by back reference to its index in ops, so the whole group must be applied
     * in one batch. The order is: raw contact, optional name, alert row unless the number is a
     * talkgroup, profile row, then a keep-together aggregation exception.
     */
    private void createRawContact(Account account, ContactInfo iden20ContactInfo,
        ArrayList<ContentProviderOperation> ops, String ufmi) {
        //first the raw contact itself
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.CONTACT_ID, iden20ContactInfo.getContactId());
        ops.add(ContentProviderOperation
            .newInsert(uriWithSyncAdapterParam(RawContacts.CONTENT_URI)).withValues(values).build());
        // Index of the insert just added; later operations take the new raw contact id from its
        // result. For example, with 3 operations already queued, backRef is 3.
        int backRef = ops.size() - 1;

        //then we put the display name
        final String displayName = iden20ContactInfo.getDisplayName();
        // An empty or null name adds no StructuredName row.
        if (!TextUtils.isEmpty(displayName)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, backRef)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, displayName).build());
        }

        // A talkgroup number gets no alert row, only the profile row.
        if (!ContactUtils.isTalkGroupNumberRex(ufmi)) {
            //add the PRIVATE iden2.0 ProfileAlert data row 
            values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.iden20.profile_alert");
            values.put(Data.DATA1, ufmi);
            // DATA2 and DATA3 hold the localized title and action label; updateActionsLocalization
            // rewrites DATA3 when the locale changes.
            values.put(Data.DATA2, mContext
                    .getString(R.string.native_contact_omega_title));
            values.put(Data.DATA3, mContext
                    .getString(R.string.native_contact_omega_alert_lable));
        
            ops.add(ContentProviderOperation
                .newInsert(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                .withValues(values)
                .withValueBackReference(Data.RAW_CONTACT_ID, backRef)
                .build());
        }

        //add the PRIVATE iden2.0 Profile data row 
        values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.iden20.profile");
        values.put(Data.DATA1, ufmi);
        values.put(Data.DATA2, mContext.getString(R.string.native_contact_omega_title));
        values.put(Data.DATA3, mContext.getString(R.string.native_contact_omega_ptt_lable));
   
        ops.add(ContentProviderOperation
            .newInsert(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
            .withValues(values)
            .withValueBackReference(Data.RAW_CONTACT_ID, backRef)
            .build());

        //Put an aggregation exception for the new row
        ops.add(ContentProviderOperation
            .newUpdate(AggregationExceptions.CONTENT_URI)
            .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
            .withValue(AggregationExceptions.RAW_CONTACT_ID1, iden20ContactInfo.getPhoneRawContactId())
            .withValueBackReference(AggregationExceptions.RAW_CONTACT_ID2, backRef)
            .build());
    }

    /**
     * Rewrites the profile row with the chosen number and with a DATA5 default that is cleared
     * when it is no longer among the phone numbers. It then brings the alert row in line: deleted
     * for a group number, updated otherwise, or inserted when missing for a non-group number.
     */
    private void updateExistingRawContact(ContactInfo iden20ContactInfo,
        ArrayList<ContentProviderOperation> ops, String ufmi) {

        //@formatter:off
        ops.add(ContentProviderOperation
            .newUpdate(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
            .withSelection(ContactsContract.Data._ID + "=?",
                new String[] { String.valueOf(iden20ContactInfo.getPttDataId()) })
            .withValue(Data.DATA1, ufmi)
            .withValue(Data.DATA5, iden20ContactInfo.getNewDefaultPttUfmi())
            .build());

        // -1 means no profile_alert row was read for this contact.
        long omegaAlertDataId = iden20ContactInfo.getAlertDataId();
        if(omegaAlertDataId != -1) {
            if (PttUtils.isValidGroupNumber(ufmi)) {
                //delete the alert row, group numbers have no alert
                ops.add(ContentProviderOperation
                    .newDelete(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                    .withSelection(ContactsContract.Data._ID + "=?",
                        new String[]{String.valueOf(omegaAlertDataId)})
                    .withYieldAllowed(true)
                    .build());
            
            } else {
                ops.add(ContentProviderOperation
                    .newUpdate(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                    .withSelection(ContactsContract.Data._ID + "=?",
                        new String[]{String.valueOf(omegaAlertDataId)})
                    .withValue(Data.DATA1, ufmi)
                    .withValue(Data.DATA5, iden20ContactInfo.getNewDefaultAlertUfmi())
                    .withYieldAllowed(true)
                    .build());
            }
        } else if (!PttUtils.isValidGroupNumber(ufmi)){
            //Create Omega Alert if it does not exist and the ufmi is not a group number
            ContentValues values = new ContentValues();
            // The account raw contact already exists, so its id is used directly instead of a back
            // reference.
            values.put(Data.RAW_CONTACT_ID, iden20ContactInfo.getAccountRawContactId());
            values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.iden20.profile_alert");
            values.put(Data.DATA1, ufmi);
            values.put(Data.DATA2, mContext
                    .getString(R.string.native_contact_omega_title));
            values.put(Data.DATA3, mContext
                    .getString(R.string.native_contact_omega_alert_lable));
            
            ops.add(ContentProviderOperation
                .newInsert(uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                .withValues(values)
                .build());
        }
    }

    /**
     * Rewrites DATA3 of every profile and profile_alert row with the label for the current locale,
     * one update per row, and leaves DATA2 as it is. Updates are flushed every
     * MAX_BATCH_OPERATIONS rows and at the last row.
     */
    private void updateActionsLocalization(ContentProviderClient provider)
        throws RemoteException {

        String[] PROJ = { Data._ID, Data.MIMETYPE };
        String selection =
            Data.MIMETYPE + "=" + "'" + "vnd.android.cursor.item/vnd.iden20.profile_alert" + "'" + " OR "
                + Data.MIMETYPE + "=" + "'" + "vnd.android.cursor.item/vnd.iden20.profile" + "'";
        final Cursor cursor = provider.query(ContactsContract.Data.CONTENT_URI, PROJ, selection, null,
            Data.CONTACT_ID + " ASC");
        if (cursor == null) {
            return; // Nothing to do
        }

        try {
            final int count = cursor.getCount();
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
                Math.min(count, MAX_BATCH_OPERATIONS));
            Uri uri = uriWithSyncAdapterParam(ContactsContract.Data.CONTENT_URI);

            long id;
            ContentValues values = new ContentValues();

            // An empty cursor skips the loop and sends nothing.
            while (cursor.moveToNext()) {
                id = cursor.getLong(0);

                // set label for actions
                values.put(Data.DATA3, cursor.getString(1).equals("vnd.android.cursor.item/vnd.iden20.profile_alert") ? mContext
                        .getString(R.string.native_contact_omega_alert_lable) : mContext
                        .getString(R.string.native_contact_omega_ptt_lable));

                // queue the updates
                ops.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withValues(values)
                    .withSelection(Data._ID + "=?", new String[] { Long.toString(id) })
                    .withYieldAllowed(true).build());

                // isLast makes the final partial batch go out. The same ContentValues is reused
                // and cleared after each row.
                applyBatchOperations(ops, cursor.isLast(), provider);
                values.clear();
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * Sends the queued operations when there are any and either the limit is reached or isLast is
     * set. A failed batch is logged and dropped, since the list is cleared in both cases. For
     * example, 450 queued operations are sent at once, while 12 wait unless isLast is true.
     */
    private void applyBatchOperations(ArrayList<ContentProviderOperation> ops, boolean isLast,
        ContentProviderClient provider) {
        if (!ops.isEmpty() && (ops.size() >= MAX_BATCH_OPERATIONS || isLast)) {
            try {
                provider.applyBatch(ops);
            } catch (RemoteException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            } catch (OperationApplicationException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            }
            ops.clear();
        }
    }

    /**
     * Returns the first valid target that is not a group number and stops there. When there is
     * none, it returns the last valid group number seen, or null if no number is valid. For
     * example, [G, P] with G a group and P an individual gives P, and [G1, G2] with both groups
     * gives G2.
     */
    private String getFirstUfmi(List<String> contactNumbers) {

        String result = null;
        String groupNumber = null;
        Iterator<String> iterator = contactNumbers.iterator();

        while (result == null && iterator.hasNext()) {
            String curr = iterator.next();

            if (PttUtils.isValidTargetAddress(curr)) {
                if (!PttUtils.isValidGroupNumber(curr)) {
                    result = curr;
                } else {
                    groupNumber = curr;
                }
            }
        }
        return result != null ? result : groupNumber;
    }

    /**
     * Marks the request as coming from a sync adapter, so deletes through this URI remove rows at
     * once instead of flagging them.
     */
    private Uri uriWithSyncAdapterParam(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();
    }

    /**
     * Queues a manual sync of the current account on the contacts authority. A contactId of -1
     * adds no id list, which onPerformSync treats as a full sync.
     */
    private static void requestSync(Context context, long contactId, boolean localeChanged) {

        Bundle bundle = new Bundle();
        if (contactId != -1) {
            bundle.putLongArray(CONTACTS_TO_UPDATE, new long[] { contactId });
        }
        bundle.putBoolean(LOCALE_CHANGED, localeChanged);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        Account account = AccountHelper.getCurrentAccount(context);

        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
    }

    /**
     * Syncs only the given contact, or all contacts when contactId is -1.
     */
    public static void requestSync(Context context, long contactId) {
        requestSync(context, contactId, false);
    }

    public static void requestSync(Context context) {
        requestSync(context, -1);
    }

    /**
     * Full sync that also refreshes the localized action labels.
     */
    public static void localeChanged(Context context) {
        requestSync(context, -1, true);
    }

}
