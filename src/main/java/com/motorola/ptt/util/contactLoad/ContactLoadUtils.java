/*
 * Looks up device contacts whose phone number equals a UFMI, through the Android contacts
 * provider. loadContact matches a single UFMI and returns the first matching row or null.
 * loadContacts matches a whole collection with one IN query and returns a list. Both projections
 * put contact id, lookup key, display name, photo URI and thumbnail URI at indexes 0–4, which
 * getContact reads by position; the batch projection adds the number at index 5.
 */
package com.motorola.ptt.util.contactLoad;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ContactLoadUtils {

    /**
     * The column order is fixed, because getContact reads indexes 0–4 from this array.
     */
    private static final String[] CONTACT_LOAD_PROJECTION = new String[] {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
    };

    /**
     * The same first five columns as the single-contact projection, plus the number at index 5,
     * which loadContacts reads to group rows.
     */
    private static final String[] MULTIPLE_CONTACTS_PROJECTION =
            new String[] {
                    Phone.CONTACT_ID,
                    Phone.LOOKUP_KEY,
                    Phone.DISPLAY_NAME,
                    Phone.PHOTO_URI,
                    Phone.PHOTO_THUMBNAIL_URI,
                    Phone.NUMBER,
            };

    public static Contact loadContact(Context context, String ufmi) {
        // Restricts the match to phone data rows whose number is exactly the UFMI. Both values are
        // bound as arguments.
        String selection =
                ContactsContract.Data.MIMETYPE + " = ? AND " +
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] selectionArgs =
                {
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ufmi
                };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                CONTACT_LOAD_PROJECTION,
                selection,
                selectionArgs,
                ContactsContract.CommonDataKinds.Phone.NUMBER + " ASC");
        if (cursor != null) {
            try {
                Contact contact = null;
                // Only the first row is used. If several contacts store the same number, whichever
                // comes first in the cursor is returned.
                if (cursor.moveToNext()) {
                    contact = getContact(cursor, ufmi);
                }
                return contact;
            } finally {
                // Closed in finally, so the cursor is released even if reading a column throws.
                cursor.close();
            }
        }

        // Reached only when the resolver returns no cursor.
        return null;
    }

    public static List<Contact> loadContacts(Context context, Collection<String> inputUfmis) {

        List<Contact> contacts = new ArrayList<>(inputUfmis.size());
        // Each number is quoted and escaped before it goes into the IN list
        List<String> quotedUfmis = new ArrayList<>(inputUfmis.size());
        for (String inputUfmi : inputUfmis) {
            // String.valueOf turns a null entry into the text "null" instead of throwing.
            quotedUfmis.add(DatabaseUtils.sqlEscapeString(String.valueOf(inputUfmi)));
        }
        // Only the mimetype is bound; the numbers are inlined, already quoted, into the IN list.
        String selection = Data.MIMETYPE + " = ? AND "
                + Phone.NUMBER + " IN (" + TextUtils.join(",", quotedUfmis) + ")";
        String[] selectionArgs = new String[] {
                Phone.CONTENT_ITEM_TYPE
        };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                Phone.CONTENT_URI,
                MULTIPLE_CONTACTS_PROJECTION,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            String previousUfmi = null;
            try {
                while (cursor.moveToNext()) {
                    String ufmi = cursor.getString(5);
                    // Rows are skipped only when they repeat the number directly before them. With
                    // no sort order given, rows for "A", "A", "B" yield two contacts, but "A",
                    // "B", "A" yields three.
                    if (!ufmi.equals(previousUfmi)) {
                        contacts.add(getContact(cursor, ufmi));
                    }
                    previousUfmi = ufmi;
                }
            } finally {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * Builds a Contact from the current row. The lookup URI is derived from contact id (index 0)
     * and lookup key (index 1). Null name or photo columns become null fields. The UFMI comes from
     * the caller, because the single-contact projection has no number column.
     */
    private static Contact getContact(Cursor cursor, String ufmi) {
        long contactId = cursor.getLong(0);
        String lookup = cursor.getString(1);

        Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookup);

        String name = cursor.isNull(2) ? null : cursor.getString(2);
        String photoUriString = cursor.isNull(3) ? null : cursor.getString(3);
        Uri photoUri = photoUriString == null ? null : Uri.parse(photoUriString);

        String thumbnailUriString = cursor.isNull(4) ? null : cursor.getString(4);
        Uri thumbnailUri = thumbnailUriString == null ? null : Uri.parse(thumbnailUriString);

        return new Contact(name, ufmi, lookupUri, photoUri, thumbnailUri);
    }
}
