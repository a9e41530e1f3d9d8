/*
 * Receives contact discovery responses and writes them into the address book. Each discovered UFMI
 * is added as a custom-labelled phone number to the contacts whose phone number or email it was
 * found for, and those contact ids are recorded through NewContactDAO. Custom-labelled numbers
 * carrying the app's title that the latest response no longer contains are then deleted, and a
 * sync is requested. A volatile flag is set while a response is being processed so
 * ContactDiscoveryManager can hold off new discovery.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryListener;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDiscoveryResponseListener implements ContactDiscoveryListener {
    private final static String TAG = ContactDiscoveryResponseListener.class.getSimpleName();

    /**
     * Inserts are applied once this many operations are pending, and again at the end of the
     * cursor.
     */
    private static final int BATCH_OPERATIONS_SIZE_TO_APPLY = 450;

    private final Context mContext;
    /**
     * Written on the thread delivering the response and read by
     * ContactDiscoveryManager.shouldRunDiscovery on other threads; volatile makes the write
     * visible there.
     */
    private volatile boolean mProcessingResponse;

    public ContactDiscoveryResponseListener(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onContactDiscoveryResponse(List<ContactDiscoveredInfo> discoveredContacts, ContactDiscoveryException e) {
        if (null != e) {
            OLog.e(TAG, "Error on processing contact discovery request.", e);
        } else {
            // These early returns happen before the flag is set, so isProcessing stays false.
            if (!PermissionManager.hasContactsPermissions(mContext)) {
                OLog.v(TAG, "Contact permission has not been granted to update contacts");
                return;
            }

            if (null == AccountHelper.getCurrentAccount(mContext)) {
                OLog.v(TAG, "No account registered to update contacts information.");
                return;
            }

            try {
                mProcessingResponse = true;
                // parseResult groups the response by type, mapping each phone number or email that
                // was sent to its UFMI.
                ContactDiscoveryResultsMap results = parseResult(discoveredContacts);
                Set<Long> contactsIdsAdded = addUfmis2Contacts(results);

                // Contact ids are recorded only when at least one insert was queued for them.
                if (!contactsIdsAdded.isEmpty()) {
                    try {
                        NewContactDAO newContactDAO = new NewContactDAO();
                        newContactDAO.addNewContact(mContext, contactsIdsAdded);
                    } catch (RemoteException e1) {
                        OLog.e(TAG, "Unable to store information about contacts update", e1);
                    } catch (OperationApplicationException e1) {
                        OLog.e(TAG, "Unable to store information about contacts update", e1);
                    }
                }

                // Collects the UFMIs, not the keys, because these are the numbers the cleanup
                // keeps. The set removes duplicates across both types.
                Collection<String> discoveredValues = new HashSet<String>();
                discoveredValues.addAll(results.get(ContactDiscoveryType.PTN).values());
                discoveredValues.addAll(results.get(ContactDiscoveryType.EMAIL).values());

                cleanDiscoveredContacts(discoveredValues);

                SyncAdapter.requestSync(mContext);
            } finally {
                // Cleared in finally, so an exception in the steps above does not leave discovery
                // blocked.
                mProcessingResponse = false;
            }
        }
    }

    public boolean isProcessing() {
        return mProcessingResponse;
    }

    /**
     * Walks all phone rows and the email rows matching discovered emails, ordered by contact id,
     * and groups them per contact. When the id changes or the cursor ends, each UFMI found for
     * that contact and not already among its numbers becomes an insert on its raw contact.
     * Example: rows (7, phone 555) and (7, email a@b) both map to U1, then a row for 9 follows. On
     * reaching 9, U1 is held once and is not among [555], so one insert is queued and 7 is
     * returned.
     */
    private Set<Long> addUfmis2Contacts(ContactDiscoveryResultsMap discoveredContactsResult) {
        Set<Long> contactsIdsAdded = new HashSet<Long>();

        Map<String, String> discoveredPtns = discoveredContactsResult.get(ContactDiscoveryType.PTN);
        Map<String, String> discoveredEmails = discoveredContactsResult.get(ContactDiscoveryType.EMAIL);

        // Query data table for contacts PTN, ordered by the contact id so that we can access
        // all the phones for a contact together.
        ContentResolver cr = mContext.getContentResolver();

        // Quoted, comma separated list of the discovered emails
        String emails = null;

        // get creates an empty map for a missing type, so discoveredEmails is never null here and
        // the email list is always built.
        if (null != discoveredEmails) {
            emails = toSqlList(discoveredEmails.keySet());
        }
        String selection = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
                + " OR ("
                + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'"
                + " AND "
                + Data.DATA1 + " IN (" + emails + ")"
                + ") ";

        String[] projection = {Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1 };
        Cursor c = cr.query(Data.CONTENT_URI, projection, selection, null, Data.CONTACT_ID + " ASC");

        if (null != c) {
            try {
                String title = mContext.getString(R.string.native_contact_omega_title);

                // Pending insert operations, applied in batches
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // -1 marks that no contact has been read yet. The first row's id differs from it,
                // so the first flush runs with empty lists and queues nothing.
                long contactId = -1;
                List<String> alreadyDiscoverededNumbers = new ArrayList<String>();
                List<String> discoveredNumbersPerContact = new ArrayList<String>();
                long rawContactId = -1;

                while (!c.isAfterLast()) {
                    String number;
                    String mimetype;

                    long newContactId = -1;

                    // moveToNext is called at the top, so the flush for the last contact runs in
                    // the iteration where the cursor moves past the end.
                    if (c.moveToNext()) {
                        newContactId = c.getLong(0);
                    }

                    if (c.isAfterLast() || newContactId != contactId) {
                        // The cursor is at the end or at a new contact: add to the previous
                        // contact the discovered UFMIs it does not have yet.
                        for (String discoveredNumber : discoveredNumbersPerContact) {
                            // Exact string comparison skips UFMIs the contact already has as a
                            // phone number, so repeated responses do not add the same number
                            // twice.
                            if (!alreadyDiscoverededNumbers.contains(discoveredNumber)) {
                                operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                        .withValue(Phone.NUMBER, discoveredNumber)
                                        .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                                        .withValue(Phone.LABEL, title)
                                        .withValue(Data.RAW_CONTACT_ID, rawContactId)
                                        .build());
                                contactsIdsAdded.add(contactId);
                            }
                        }

                        // Flushes only at 450 pending operations or at the end, so one batch can
                        // span several contacts.
                        applyContactBatchOperations(operations, c.isAfterLast());
                        discoveredNumbersPerContact.clear();
                        alreadyDiscoverededNumbers.clear();
                        contactId = newContactId;
                        // Make sure that we are not going to use some old previous state
                        rawContactId = -1;
                    }

                    if (!c.isAfterLast()) {
                        // Do not access the cursor if it's after the last element
                        mimetype = c.getString(2);
                        number = c.getString(3);
                        String discoveredNumber = null;

                        if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                            // Inserts go to the raw contact of the last phone row read for this
                            // contact, or of an email row when the contact has no phone row.
                            rawContactId = c.getLong(1);
                            // Remember the contact's numbers and look up the UFMI discovered for it
                            alreadyDiscoverededNumbers.add(number);
                            if (null != discoveredPtns) {
                                discoveredNumber = discoveredPtns.get(number);
                            }
                        } else
                                if (mimetype.equals(Email.CONTENT_ITEM_TYPE) && null != discoveredEmails) {
                            discoveredNumber = discoveredEmails.get(number);
                            if (rawContactId == -1) {
                                rawContactId = c.getLong(1);
                            }
                        }

                        // If the entry has been discovered, hold it for while.
                        if (null != discoveredNumber && !discoveredNumbersPerContact.contains(discoveredNumber)) {
                            discoveredNumbersPerContact.add(discoveredNumber);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        return contactsIdsAdded;
    }

    /**
     * Deletes every phone row with the custom type and the app's title label whose number is not
     * in the given set of UFMIs.
     */
    private void cleanDiscoveredContacts(Collection<String> discoveredPhonesAndEmails) {
        String contactsNotFound = toSqlList(discoveredPhonesAndEmails);

        String clause = Phone.NUMBER + " NOT IN (" + contactsNotFound + ") "
                + " AND "
                + Data.MIMETYPE + " =" + "'" + Phone.CONTENT_ITEM_TYPE + "'"
                + " AND "
                + Phone.TYPE + " =" + "'" + Phone.TYPE_CUSTOM + "'"
                + " AND "
                + Phone.LABEL + " = "
                + DatabaseUtils.sqlEscapeString(mContext.getString(R.string.native_contact_omega_title));

        mContext.getContentResolver().delete(Data.CONTENT_URI, clause, null);
    }

    /**
     * Quotes each value as an SQL string literal and joins them with commas.
     */
    private static String toSqlList(Collection<String> values) {
        // Example: a and o'b become 'a','o''b', with each single quote doubled so it stays inside
        // its literal.
        List<String> escaped = new ArrayList<String>();
        for (String value : values) {
            escaped.add(value != null ? value.replace("'", "''") : null);
        }
        return "'" + TextUtils.join("','", escaped) + "'";
    }

    private void applyContactBatchOperations(ArrayList<ContentProviderOperation> operations, boolean last) {
        // Failed batches are logged and still cleared, so their operations are not retried.
        if (!operations.isEmpty() && (operations.size() >= BATCH_OPERATIONS_SIZE_TO_APPLY || last)) {
            try {
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (RemoteException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            } catch (OperationApplicationException e) {
                OLog.e(TAG, "Unable to perform batch operation", e);
            }

            operations.clear();
        }
    }

    /**
     * Adds one entry per response item under its type. A repeated key keeps the last UFMI because
     * put replaces the earlier value.
     */
    private ContactDiscoveryResultsMap parseResult(List<ContactDiscoveredInfo> discoveredContacts) {
        ContactDiscoveryResultsMap rm = new ContactDiscoveryResultsMap();
        for (ContactDiscoveredInfo contactDiscoveredInfo : discoveredContacts) {
            rm.get(contactDiscoveredInfo.getType()).put(contactDiscoveredInfo.getKey(), contactDiscoveredInfo.getUfmi());
        }

        return rm;
    }

    private static class ContactDiscoveryResultsMap extends HashMap<ContactDiscoveryType, Map<String, String>> {
        private static final long serialVersionUID = -8433252371266922673L;

        /**
         * For a missing ContactDiscoveryType key, creates and stores an empty map, so callers can
         * read and put without null checks. Other key types behave as in HashMap.
         */
        @Override
        public Map<String, String> get(Object key) {
            Map<String, String> current = super.get(key);
            if (current == null && key instanceof ContactDiscoveryType) {
                current = new HashMap<String, String>();
                this.put((ContactDiscoveryType) key, current);
            }

            return current;
        }
    }
}
