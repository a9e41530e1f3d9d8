package com.motorola.ptt.conversation.attachment.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.attachment.contact.Phone;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.permission.PermissionManager;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Contact files attachments sender utility.
 */
public final class ContactAttachmentHandler extends AttachmentHandler {
    private static final String TAG = "ContactAttachmentHandler";

    /**
     * Any Uri that is not a contact, and any missing permission, both give
     * CONTACT_PERMISSION_DENIED. Status becomes SUCCESS once at least one vCard file is written. A
     * Uri with no lookup keys gives ATTACH_ERROR.
     */
    @Override
    public int sendFile(Context context, Uri srcUri, String userName) {
        // Abort if the Uri is not a contact or the contacts permission is missing.
        int status;
        Collection<File> vcardFiles = null;
        if (MediaUtils.isContactUri(srcUri) && PermissionManager.hasContactsPermissions(context)) {
            // Load the selected contact's data.
            List<Uri> lookupUris = extractLookupUris(srcUri);
            vcardFiles = new ArrayList<>(lookupUris.size());

            // One written file is enough for SUCCESS, so a batch where some contacts fail still
            // continues to sending.
            status = ATTACH_ERROR;
            for (Uri lookupUri : lookupUris) {
                VCard vcard = null;
                try {
                    // Only the first vCard in the provider's stream is used.
                    vcard = Ezvcard.parse(context.getContentResolver().openInputStream(lookupUri)).first();
                    if (vcard == null) {
                        OLog.e(TAG, "No vCard in content provider's input stream.");
                        continue;
                    }

                    // The provider's phone rows replace the vCard's numbers entirely. An empty
                    // list leaves the vCard with no telephone at all.
                    List<Phone> contacts = getContactPhoneNumbers(context, lookupUri);

                    // Replace the vCard's phone numbers with the ones from the contacts provider.
                    vcard.removeProperties(Telephone.class);

                    for (Phone phone : contacts) {
                        // The provider label, custom or localized, becomes the vCard TYPE
                        // parameter.
                        TelephoneType typeParam = TelephoneType.get(phone.getTypeLabel());
                        vcard.addTelephoneNumber(phone.getNumber(), typeParam);
                    }
                } catch (IOException e) {
                    OLog.e(TAG, "Fail reading vCard from content provider's input stream.");
                }

                // vcard stays null only when reading the stream threw, so that contact is skipped.
                if (vcard != null) {
                    // Make local version stored as an attachment
                    String attachName = MediaUtils.generateNewContactFilePath(
                            null,
                            ConversationEvent.EventDirection.Outgoing);
                    if (attachName != null) {
                        File file = new File(attachName);
                        try {
                            writeVCardToFile(vcard, file);
                            vcardFiles.add(file);
                            status = SUCCESS;
                        } catch (IOException e) {
                            OLog.e(TAG, "Fail writing data to new sent contact file.");
                        }
                    } else {
                        OLog.e(TAG, "Fail generating new sent contact file.");
                    }
                }
            }

            // Logged before sending, so send failures below are not reflected in analytics.
            AnalyticsWrapper.logShareContactInfo(status);
        } else {
            status = CONTACT_PERMISSION_DENIED;
        }

        // vcardFiles is non-null here, because SUCCESS is only set inside the permission branch.
        if (status == SUCCESS)  {
            // Send each file if the previous steps were successful
            for (File file: vcardFiles) {
                // Sending continues past a failed file; any single failure makes the overall
                // result ATTACH_ERROR.
                if (!sendVCardFile(file, userName))  {
                    status = ATTACH_ERROR;
                }
            }
        }

        return status;
    }

    /**
     * Extract contact lookup uris from {@code Uri}.
     *
     * @param uri
     *            Uri that contains contact information.
     * @return {@code List<Uri>} with contact lookup uris.
     */
    private List<Uri> extractLookupUris(Uri uri) {
        // For a vCard Uri the last segment holds the keys; otherwise it is the segment after
        // "lookup". Example: .../lookup/abc:def/12 gives the keys "abc" and "def", so two
        // CONTENT_VCARD_URI entries.
        List<String> pathSegments = uri.getPathSegments();
        // Index of the path segment holding the ':'-separated lookup keys.
        int lookupPath;
        if (MediaUtils.isContactVCardUri(uri)) {
            lookupPath = pathSegments.size() - 1;
        } else {
            int lookupIndex = pathSegments.indexOf("lookup");
            lookupPath = lookupIndex != -1 ? lookupIndex + 1 : -1;
        }

        List<Uri> lookupUris;
        if (lookupPath != -1) {
            List<String> lookupKeys = Arrays.asList(pathSegments.get(lookupPath).split(":"));
            lookupUris = new ArrayList<>(lookupKeys.size());
            for (String i : lookupKeys) {
                lookupUris.add(
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, i)
                );
            }
        } else {
            // An empty list makes sendFile report ATTACH_ERROR without touching the provider.
            lookupUris = Collections.emptyList();
        }

        return lookupUris;
    }

    /**
     * Get a {@link List} of Phone Numbers from the {@link android.provider.ContactsContract.Contacts}
     * provider.
     *
     * @param context {@link Context}.
     * @param uri     {@link Uri} to the contact data.
     * @return        {@link List} of {@link Phone} objects.
     */
    private List<Phone> getContactPhoneNumbers(Context context, Uri uri) {
        // 1) Lookup contact using passed Uri
        // 2) Get contact's id
        // 3) Lookup contact's phone numbers
        ContentResolver contentResolver = context.getContentResolver();
        // Resolves the lookup Uri to a contact Uri whose last segment is the numeric contact id
        // used in the phone query.
        Uri contactUri = ContactsContract.Contacts.lookupContact(contentResolver, uri);
        String contactId = contactUri != null ? contactUri.getLastPathSegment() : null;

        List<Phone> phoneCollection;
        if (contactId != null) {
            Cursor cursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] { contactId },
                    null);

            if (cursor != null) {
                phoneCollection = new ArrayList<>(cursor.getCount());

                try {
                    while (cursor.moveToNext()) {
                        // TYPE, LABEL, NUMBER
                        int type = cursor.getInt(0);
                        String typeLabel;
                        // If the type is CUSTOM (0), use the supplied LABEL (1)
                        if (type == 0) {
                            typeLabel = cursor.getString(1);
                            // If the type is NOT CUSTOM, derive the label from the type itself.
                        } else {
                            // An empty default label is passed; TYPE_CUSTOM never reaches this
                            // branch.
                            CharSequence tempLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    context.getResources(),
                                    type,
                                    "");
                            typeLabel = tempLabel.toString();
                        }

                        String phoneNumber = cursor.getString(2);
                        Phone phone = new Phone(typeLabel, phoneNumber);

                        phoneCollection.add(phone);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                phoneCollection = null;
            }
        } else {
            phoneCollection = null;
        }

        // Never returns null. A missing contact or a failed query yields an empty list.
        return phoneCollection == null ? Collections.emptyList(): phoneCollection;
    }

    /**
     * Write the given vcard to the file.
     *
     * @param vcard vCard data to be written
     * @param file  File where the vCard data will be written to
     * @throws IOException If writing to the file fails
     */
    private void writeVCardToFile(VCard vcard, File file) throws IOException {
        // A null argument writes nothing. The missing or empty file is then rejected by
        // sendVCardFile's length check.
        if (file != null && vcard != null) {
            Ezvcard.write(vcard)
                    .version(VCardVersion.V3_0)
                    .go(file);
        }
    }

    /**
     * Transmit the vCard file to a destination contact.
     *
     * @param file     vCard file
     * @param userName Destination target
     * @return {@code true} if the vCard file is sent successfully, {@code false} otherwise
     */
    private boolean sendVCardFile(File file, String userName) {
        boolean success = false;
        // An empty file is not sent. true means the file was handed to the ContentManager, not
        // that it was delivered.
        if (file.length() > 0 && mContentManager != null) {
            Uri uri = Uri.fromFile(file);
            mContentManager.sendContact(uri, userName);
            success = true;
        }
        return success;
    }
}
