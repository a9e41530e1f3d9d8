/*
 * Helpers around the Android contacts provider for PTT data. They open the system contact editor
 * prefilled from a number or a profile. They write a separate raw contact that carries custom
 * profile data rows and tie it to the contact's phone raw contact. They read names, lookup URIs,
 * contact ids and stored values back through phone-number lookups. Regular-expression checks
 * classify strings as PTT numbers, talkgroup numbers or crowd-call identifiers, and
 * createRawContact uses the talkgroup check to decide which rows to write. cursorFilterMultiData
 * removes duplicate rows from a provider cursor, and startGetCallerInfo normalises a number before
 * handing it to CallerInfoAsyncQuery.
 */
package com.motorola.ptt.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.permission.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactUtils {
    public static final String TAG = ContactUtils.class.getSimpleName();
    /**
     * A quoted SQL LIKE literal, with the quotes included so it can go straight into a selection
     * string. Each _ needs one character and each % allows any run, so it matches values with at
     * least one character before, between and after two '*' characters, such as 1*2*3 but not 1*2.
     */
    public static final String UFMI_PATTERN = "'_%*_%*_%'";

    /**
     * Selection fragment meant to follow an existing WHERE condition. Its leading AND and the NOT
     * LIKE '%,%' test drop every row whose data1 column contains a comma.
     */
    public static final String SDGC_NON_SELECTION =
            " AND data1 NOT LIKE '%,%' ";

    /**
     * Immutable holder for a name, a PTT value and an email. The fields are package-private and
     * have no getters.
     */
    public static class PTTContact {
        final String mName;
        final String mPtt;
        final String mEmail;

        public PTTContact(
                final String name, final String ptt, final String email) {
            mName = name;
            mPtt = ptt;
            mEmail = email;
        }
    }

    /**
     * Opens the system insert screen for a new contact with no fields prefilled.
     */
    public static void addContact(final Context context) {
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT,
                ContactsContract.Contacts.CONTENT_URI);
        context.startActivity(addContactIntent);
    }

    /**
     * Opens the contact insert screen with the given number in the primary phone field.
     */
    public static void addContact(final Context context, final String number) {
        Intent addContactIntent = new Intent(Intents.Insert.ACTION);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        addContactIntent.putExtra(Intents.Insert.PHONE, number);
        context.startActivity(addContactIntent);
    }

    /**
     * Prefills the contact insert screen from a profile. The name goes in as empty text when the
     * profile name is null, and the UFMI goes into the primary phone field. The first two profile
     * phones fill the secondary and tertiary phone fields, and the first two emails fill the
     * primary and secondary email fields. Any further phones or emails are dropped.
     */
    public static void addContact(final Context context,
            final ProfileView profileView) {
        List<String> emails = new ArrayList<String>();
        List<String> phones = new ArrayList<String>();
        Intent addContactIntent = new Intent(Intents.Insert.ACTION);
        String firstName = "";
        if (profileView.getProfile().getName() != null) {
            firstName = profileView.getProfile().getName();
        }
        String secondNumber = profileView.getProfile().getUfmi();

        for (int i = 0; i < profileView.getEmails().size(); i++) {
            emails.add(profileView.getEmails().get(i).getEmail());
        }

        for (int i = 0; i < profileView.getPhones().size(); i++) {
            phones.add(profileView.getPhones().get(i).getNumber());
        }
        addContactIntent.putExtra(Intents.Insert.PHONE, secondNumber);
        addContactIntent.putExtra(Intents.Insert.NAME, firstName);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        if (!emails.isEmpty()) {
            addContactIntent.putExtra(Intents.Insert.EMAIL, emails.get(0));
            if (emails.size() > 1) {
                addContactIntent.putExtra(
                        Intents.Insert.SECONDARY_EMAIL,
                        emails.get(1));
            }
        }

        if (!phones.isEmpty()) {
            addContactIntent.putExtra(Intents.Insert.SECONDARY_PHONE, phones.get(0));
            if (phones.size() > 1) {
                addContactIntent.putExtra(
                        Intents.Insert.TERTIARY_PHONE,
                        phones.get(1));
            }
        }

        context.startActivity(addContactIntent);
    }

    /**
     * Returns false for null and for a URI whose string form is empty. Any other URI counts as
     * valid, even one that resolves to nothing.
     */
    public static boolean isValidUri(final Uri uri) {
        return (uri == null ? false : !uri.toString().equals(""));
    }

    /**
     * Create a custom contact entry for the existing contact.
     */
    public static void createRawContact(final Context context,
            long contactId, String alertId, String pttId) {
        // Capacity 4 matches the most operations added below: the raw contact, the alert row, the
        // profile row and the aggregation rule.
        final ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>(4);
        Account account =
                AccountHelper.getCurrentAccount(context);
        // Without a current account nothing is written and no error is reported.
        if (account != null) {
            final ContentValues values = new ContentValues();
            values.put(RawContacts.ACCOUNT_TYPE, account.type);
            values.put(RawContacts.ACCOUNT_NAME, account.name);
            values.put(RawContacts.CONTACT_ID, contactId);
            // Back reference: index 0
            operationList.add(
                    ContentProviderOperation.newInsert(
                     RawContacts.CONTENT_URI).withValues(values).build());

            String name = context.getString(R.string.native_contact_omega_title);

            // The alert row is written only when alertId is not a talkgroup number such as #12.
            // alertId must not be null, because the pattern matcher throws on null.
            if (!isTalkGroupNumberRex(alertId)) {
                String alertName = context.getString(
                        R.string.native_contact_omega_alert_lable);


                // ALERT ID
                values.clear();
                // reference the previously inserted raw contact
                values.put(Data.MIMETYPE, "vnd.android.cursor.item/vnd.iden20.profile_alert");
                values.put(Data.DATA1, alertId);
                values.put(Data.DATA2, alertName);
                values.put(Data.DATA3, name);
                if (!TextUtils.isEmpty(pttId)) {
                    // In the alert row, pttId is stored in DATA5 only when it is non-empty and is
                    // not itself a talkgroup number. The profile row below stores any non-empty
                    // pttId.
                    if (!isTalkGroupNumberRex(pttId)) {
                        values.put(Data.DATA5, pttId);
                    }
                }
                operationList.add(ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValues(values)
                        .withValueBackReference(
                        RawContacts.Data.RAW_CONTACT_ID, 0)
                        .build());


            }

            String pttName = context.getString(R.string.native_contact_omega_ptt_lable);
            // PTT ID
            values.clear();
            // The profile row is always added, with the same alertId in DATA1 as the alert row.
            // getDefaultOmegaPttData later reads DATA5 back from rows of this MIME type.
            values.put(Data.MIMETYPE, "vnd.android.cursor.item/vnd.iden20.profile");
            values.put(Data.DATA1, alertId);
            values.put(Data.DATA2, pttName);
            values.put(Data.DATA3, name);
            if (!TextUtils.isEmpty(pttId)) {
                values.put(Data.DATA5, pttId);
            }
            operationList.add(ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValues(values)
                            .withValueBackReference(
                            RawContacts.Data.RAW_CONTACT_ID, 0)
                            .build());


            // PHONE AGGREGATION
            long phRawContactId = getPhoneRawContactId(context, contactId);
            // The keep-together rule is added only when the contact already has a phone raw
            // contact. The rule is sent as an update, which is how the provider accepts
            // aggregation exceptions. RAW_CONTACT_ID2 is filled from the back reference to the new
            // raw contact.
            if(phRawContactId != -1) {
                // Keep the phone raw contact and the new raw contact together.
                operationList.add(ContentProviderOperation
                        .newUpdate(AggregationExceptions.CONTENT_URI)
                        .withValue(AggregationExceptions.TYPE,
                                AggregationExceptions.TYPE_KEEP_TOGETHER)
                        .withValue(AggregationExceptions.RAW_CONTACT_ID1,
                                phRawContactId)
                        .withValueBackReference(AggregationExceptions.RAW_CONTACT_ID2,
                                0)
                        .build());
            }

            // applyBatch runs the operations in list order. A remote failure or a rejected
            // operation is only logged, so callers get no signal that the rows were not written.
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                                                        operationList);
            } catch (RemoteException e) {
                OLog.e(TAG, "Unable to include custom contact items", e);
            } catch (OperationApplicationException e) {
                OLog.e(TAG, "Unable to include custom contact items", e);
            }
        }
    }

    /**
     * Returns the raw contact id of the first phone data row of the contact. It returns -1 when
     * the contact has no phone row or the query returns null. With several phones, the choice
     * follows the provider's row order, since no sort order is given.
     */
    private static long getPhoneRawContactId(final Context context,
                                      final long contactId) {
        long rawContactId = -1;
        final Uri rawUri = Data.CONTENT_URI;
        String selection =
                Data.CONTACT_ID + " =? AND " +
                Data.MIMETYPE + " =?";

        String[] selectionArgs = new String[] {
                Long.toString(contactId),
                CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };

        String[] projection = new String[] { Data.RAW_CONTACT_ID };

        Cursor c = context.getContentResolver().query(rawUri, projection,
                selection, selectionArgs, null);

        try {
            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rawContactId;
    }

    /**
     * The whole string must be digits, an optional single whitespace, '*', digits, '*', digits.
     * For example, 123*45*6 and 123 *45*6 match, while 123*45 and 12* 4*5 do not. A null value
     * throws.
     */
    public static boolean isPttNumberRex(final String value) {
        String keyREX =
                "^((\\d+)(\\s?)\\*(\\d+)\\*(\\d+))$";

        Pattern pattern =
                Pattern.compile(keyREX);

        Matcher matcher =
                pattern.matcher(value);

        return matcher.find();
    }

    /**
     * Accepts '#' followed by a number from 1 to 255 written without leading zeros. For example,
     * #1, #99 and #255 match, while #0, #07 and #256 do not.
     */
    public static boolean isTalkGroupNumberRex(final String talkGroupNumber) {
        final String talkGroupRegex = ("^#([1-9]|[1-9][0-9]|"
                +  "[1][0-9][0-9]|[2][0-4][0-9]|[2][5][0-5])$");

        Matcher matcher =
                Pattern.compile(talkGroupRegex).matcher(talkGroupNumber);

        return matcher.find();
    }

    /**
     * Requires five groups of 8, 4, 4, 4 and 12 lowercase letters or digits joined by hyphens. Any
     * lowercase letter is allowed, not only hex digits, and uppercase letters fail.
     */
    public static boolean isCrowdCallNumber(String crowdCallNumber) {
        final String crowdCallRegex = ("^[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12}$");

        Matcher matcher =
                Pattern.compile(crowdCallRegex).matcher(crowdCallNumber);

        return matcher.find();
    }

    /**
     * Returns DATA5 of the first profile row in the contact's data directory, which is where
     * createRawContact stores pttId. Returns null for a null context, an id of zero or below, or
     * when there is no such row or no value.
     */
    public static String getDefaultOmegaPttData(final Context context,
            final long id) {
        String defaultOmegaPtt =
                null;

        if (context == null ||
                id <= 0) {
            return defaultOmegaPtt;
        }

        final Uri contactUri =
                ContentUris.withAppendedId(Contacts.CONTENT_URI, id);

        final Uri contactEntryUri =
                Uri.withAppendedPath(contactUri,
                        Contacts.Data.CONTENT_DIRECTORY);

        final String selection =
                Data.MIMETYPE + "='vnd.android.cursor.item/vnd.iden20.profile'";

        final String projection[] = {
                Data.DATA5,
        };

        Cursor c =
                context.getContentResolver()
                       .query(contactEntryUri, projection, selection, null, null);

        if (c != null && c.moveToFirst()) {
            defaultOmegaPtt =
                    c.getString(0);
        }

        if (c != null) {
            c.close();
        }

        return defaultOmegaPtt;
    }

    /**
     * Copies rows into a new cursor, keeping only the first row for each non-empty value in column
     * field. Every row whose value is null or empty is kept. For values a, a, empty, b the result
     * holds rows 1, 3 and 4. Iteration starts from the source cursor's current position, and the
     * source cursor is left open for the caller.
     */
    public static Cursor cursorFilterMultiData(final Cursor cursor, final int field) {
        if ((cursor == null) || (field < 0)) {
            return null;
        }

        Set<String> hashIds = new HashSet<>();
        MatrixCursorForBlob mCursor = new MatrixCursorForBlob(cursor.getColumnNames());
        List<Object> rows = new ArrayList<>(cursor.getCount());
        String mimeTypeRow = null;

        while (cursor.moveToNext()) {
            String id = cursor.getString(field);
            // The MIME type column is read only when its index is above 0. Otherwise the value
            // from an earlier row carries over.
            mimeTypeRow = (cursor.getColumnIndex(ContactsContract.Data.MIMETYPE) > 0) ?
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)) : mimeTypeRow;
            if (TextUtils.isEmpty(id)) {
                // Every column is copied as a string, except the photo column of a photo row,
                // which is copied as a blob so the image bytes survive.
                for (int i = 0; i< cursor.getColumnCount(); i++)
                    if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeTypeRow)
                            && ContactsContract.CommonDataKinds.Photo.PHOTO.equals(cursor.getColumnName(i))) {
                        rows.add(cursor.getBlob(i));
                    } else {
                        rows.add(cursor.getString(i));
                    }
                mCursor.addRow(rows);
                rows.clear();
            } else if (!hashIds.contains(id)) {
                hashIds.add(id);
                for (int i = 0; i< cursor.getColumnCount(); i++) {
                    if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeTypeRow)
                            && ContactsContract.CommonDataKinds.Photo.PHOTO.equals(cursor.getColumnName(i))) {
                        rows.add(cursor.getBlob(i));
                        // In this branch the remembered MIME type is cleared once a photo blob is
                        // copied. A later row without a readable MIME type column is then not
                        // treated as a photo.
                        mimeTypeRow = null;
                    } else {
                        rows.add(cursor.getString(i));
                    }
                }
                mCursor.addRow(rows);
                rows.clear();
            }
        }

        return mCursor;
    }

    //create a new CallerInfoAsyncQuery object and fire off the query
    public static CallerInfoAsyncQuery startGetCallerInfo(final Context applicationContext, String number, CallerInfoAsyncQuery.OnQueryCompleteListener listener, Object cookie) {
        // A null number is passed on unchanged.
        if (number != null) {
            //determine if the wideband call is selected. If it is, we need to remove the leading #.
            boolean isWidebandCall =
                    number.startsWith("#") && DeviceProfile.mPttCapable;

            // replaceFirst removes the whole leading run of '#', so ##123 becomes 123. When the
            // check fails, the number is queried exactly as given.
            if (isWidebandCall) {
                number = number.replaceFirst("#+", "");
            }
        }

        // Every query started here uses the token -1.
        return CallerInfoAsyncQuery.startQuery(-1, applicationContext, number, listener, cookie);
    }

    /**
     * Looks up contactValue as a phone number and builds a lookup URI from the first match's id
     * and lookup key. Returns null when nothing matches. Unlike getContactName, it does not check
     * contacts permission first.
     */
    public static Uri getContactUri(Context context, String contactValue) {
        Uri contactUri = null;
        Uri contactsLookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(contactValue));

        String[] contactRequestAttributes = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY
        };

        Cursor c = null;

        c = context.getContentResolver().query(contactsLookupUri,
                contactRequestAttributes, null, null, null);

        try {
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                String lookupKey = c.getString(1);
                contactUri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return contactUri;
    }

    /**
     * Falls back to dialNumber when contacts permission is missing, when no contact matches, or
     * when the match has an empty display name. The result is therefore null only when dialNumber
     * is null.
     */
    public static String getContactName(Context context, String dialNumber) {
        String callerName = null;

        if (PermissionManager.hasContactsPermissions(context)) {
            Uri contactsLookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(dialNumber));

            String[] contactRequestAttributes = new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME
            };

            Cursor c = null;

            c = context.getContentResolver().query(contactsLookupUri,
                    contactRequestAttributes, null, null, null);

            try {
                if (c != null && c.moveToFirst())
                    callerName = c.getString(0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return (!TextUtils.isEmpty(callerName) ? callerName : dialNumber);
    }

    /**
     * Null or empty input is rejected before the platform pattern runs, and the whole sequence
     * must match.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    public static boolean isValidPhone(String target) {
        return (!TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches());
    }

    /**
     * Returns the contact id of the first phone filter match, or -1 when nothing matches.
     */
    public static long getContactIdFromUfmi(Context context, String ufmi) {
        long contactId = -1;
        // The ufmi is URI-encoded before it is appended, so characters such as '#' or spaces reach
        // the filter as part of the value.
        Uri ufmiLookup = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(ufmi));
        String[] projection = new String[] {
            CommonDataKinds.Phone.CONTACT_ID
        };
        Cursor ufmiCursorId = context.getContentResolver().query(ufmiLookup, projection, null, null, null);

        try {
            if ((ufmiCursorId != null) && ufmiCursorId.moveToFirst()) {
                contactId = ufmiCursorId.getLong(0);
            }
        } finally {
            if (ufmiCursorId != null) {
                ufmiCursorId.close();
            }
        }

        return contactId;
    }

}
