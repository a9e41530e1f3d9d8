/*
 * Keeps a table of new contact ids behind NdmContract.NEW_CONTACTS_URI, reached only through the
 * Context's ContentResolver. Inserts are queued as ContentProviderOperations and applied together,
 * while deletes and lookups go straight to the resolver. addNewContact relies on hasNewContact, so
 * each id is checked by its own query before it is queued. No state is kept between calls.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class NewContactDAO {

    private static final String TAG = NewContactDAO.class.getSimpleName();

    /**
     * Used only by hasNewContact, where just the row count matters.
     */
    private static final String[] NEW_CONTACTS_PROJECTION_ALL = {
        "_id",
        "contact_id"
    };

    /**
     * All inserts are applied in one batch after the loop, so a negative id throws
     * IllegalArgumentException before anything from this call is written. Ids already in the table
     * are logged and skipped. An empty set still calls applyBatch, with no operations.
     */
    public void addNewContact(Context context, Set<Long> newContactIds)
            throws RemoteException, OperationApplicationException {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        final Iterator<Long> itr = newContactIds.iterator();
        while(itr.hasNext()) {
            Long newContactId = itr.next();
            // Zero passes here, which matches the greater-than-minus-one check in hasNewContact.
            if(newContactId >= 0) {
                if(!hasNewContact(context, newContactId)) {
                    OLog.v(TAG, "addNewContact, adding a New Contact ID [newContactId: " +
                            newContactId + "] into database");

                    ops.add(ContentProviderOperation.newInsert(NdmContract.NEW_CONTACTS_URI)
                            .withValue("contact_id", newContactId)
                            .build());
                } else {
                    OLog.w(TAG, "New Contact ID [" + newContactId + "] already exists.");
                }
            } else {
                throw new IllegalArgumentException("New Contact ID is invalid.");
            }
        }

        ContentResolver resolver = context.getContentResolver();
        resolver.applyBatch("com.motorola.ptt.data.v2.com.motorola.mototalk", ops);
    }

    /**
     * A null selection with null arguments deletes every row.
     */
    public void deleteAllNewContacts(Context context) {
        context.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI, null, null);
    }

    public void deleteNewContact(Context context, long contactId) {
        final String selection = "contact_id" +
                " = ?";
        final String[] selectionArgs = new String[] {
                String.valueOf(contactId)
        };
        context.getContentResolver().delete(
                NdmContract.NEW_CONTACTS_URI,
                selection,
                selectionArgs);
    }

    /**
     * The ids are joined into the selection text itself rather than bound as arguments, so {3, 7}
     * becomes "contact_id IN (3,7)".
     */
    public void deleteNewContact(Context context, Collection<Long> contactIds) {
        final String selection = "contact_id" +
                " IN (" + TextUtils.join(",", contactIds) + ")";
        context.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI, selection, null);
    }

    public boolean hasNewContact(Context context, long newContactId) {
        boolean hasNewContact = false;

        // A negative id skips the query and returns false.
        if(newContactId > -1) {
            final String selection = "contact_id" +
                    " = ?";
            final String[] selectionArgs = new String[] {
                    String.valueOf(newContactId)
            };

            final Cursor cursor = context.getContentResolver().query(NdmContract.NEW_CONTACTS_URI,
                    NEW_CONTACTS_PROJECTION_ALL, selection, selectionArgs, null);

            if(cursor != null) {
                try {
                    // Any matching row counts as present. A null cursor leaves the result false.
                    hasNewContact = cursor.getCount() != 0;
                } finally {
                    cursor.close();
                }
            }
        }

        return hasNewContact;
    }

    public List<Long> getAllNewContacts(Context context) {
        final List<Long> NewContactIds = new ArrayList<Long>();

        final String[] projection = { "contact_id" };
        final Cursor cursor = context.getContentResolver().query(NdmContract.NEW_CONTACTS_URI,
                projection, null, null, null);
        if(cursor != null) {
            try {
                // Column 0 is the only projected column, contact_id. No rows or a null cursor
                // gives an empty list.
                while(cursor.moveToNext()) {
                    long newContactId = cursor.getLong(0);
                    NewContactIds.add(newContactId);
                }
            } finally {
                cursor.close();
            }
        }

        return NewContactIds;
    }
}
