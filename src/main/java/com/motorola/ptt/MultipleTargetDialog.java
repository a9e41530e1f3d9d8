/*
 * Builds a dialog that lists a contact's phone-number rows from a caller-supplied cursor and lets
 * the user pick one as a push-to-talk or alert target. The constructor reads the phone rows into
 * items, merges rows whose numbers and domains match, and wires the list adapter and the "set
 * primary" checkbox. show() either picks the only item directly or displays the dialog.
 * onItemClick records the choice, may store it as the contact's default on a background thread,
 * may launch the call or alert action, and then dismisses the dialog. onDismiss closes the shared
 * cursor, so the cursor must not be read after that.
 */
package com.motorola.ptt;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.util.Collapser;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Dialog to display multiple targets.
 */
public class MultipleTargetDialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener,
        CompoundButton.OnCheckedChangeListener {

    private final Context mContext;
    public final AlertDialog mDialog;
    private final ArrayList<DCItem> mPhoneItemList;
    private final Cursor mPhonesCursor;
    /**
     * Mirrors the checkbox state and is read only when an item is clicked, to decide whether the
     * chosen number is written back as the default.
     */
    private boolean mMakePrimary = false;
    /**
     * Taken from the first cursor row; stays 0 when the cursor is empty. The background write
     * reads it when its thread runs.
     */
    private long mContactId = 0;
    private final boolean mSendAlert;
    /**
     * Stays null until an item is clicked, so callers can tell whether a target was picked.
     */
    private String mChosenTarget = null;
    private final boolean mPerformAction;
    /**
     * Set only on the alert path, just before the alert dialog is launched.
     */
    public boolean mDialogIsLaunchPrivateCallAlert = false;
    
    public MultipleTargetDialog(Context context, Cursor cursor, boolean sendAlert, boolean performAction) {
        mContext = context;
        mSendAlert = sendAlert;
        mPhonesCursor = cursor;
        mPerformAction = performAction;

        // Items are built and collapsed before the adapter is created, so the adapter wraps the
        // already merged list and positions in onItemClick index the same list.
        mPhoneItemList = makePhoneItemsList(mPhonesCursor);
        Collapser.collapseList(mPhoneItemList);
        PhonesAdapter adapter = new PhonesAdapter(context, mPhoneItemList, sendAlert);
        String contactName = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        View popUpView = inflater.inflate(R.layout.set_primary_checkbox, null);

        CheckBox setPrimary = popUpView.findViewById(R.id.setPrimary);
        setPrimary.setOnCheckedChangeListener(this);

        // The title and contact id come from the first row whatever its MIME type. With an empty
        // cursor the title is null and mContactId remains 0.
        if (mPhonesCursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            mContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        }
        ListView list = popUpView.findViewById(R.id.listPrimaryCheckBox);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        mDialog = (new AlertDialog.Builder(context)).setTitle(contactName).setView(popUpView).create();
    }

    public AlertDialog show() {
        // The checkbox was never shown on this path, so mMakePrimary is still false and no default
        // is written.
        if (mPhoneItemList.size() == 1) {// there is only one PTT target
            // don't open the dialog
            onItemClick(null, null, 0, 0);
        } else {
            mDialog.show();
        }
        return mDialog;
    }

    /**
     * Picks the profile MIME type from sendAlert and returns without work for a null or empty
     * number. Otherwise it starts a new thread that looks up an existing data row of that type
     * under mContactId. If one exists, its DATA5 column is set to the number; if none exists, a
     * raw contact is created through ContactUtils. The thread keeps the content-resolver queries
     * and writes off the caller's thread.
     */
    private void makeDefaultPttNumber(String pttNumber, boolean sendAlert) {
        final String mimeProfile;

        if (sendAlert) {
            mimeProfile = "vnd.android.cursor.item/vnd.iden20.profile_alert";
        } else {
            mimeProfile = "vnd.android.cursor.item/vnd.iden20.profile";
        }

        if (TextUtils.isEmpty(pttNumber)) return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                final long contactId = mContactId;
                // First see if there's already an PTT profile
                Uri contactData = Uri.withAppendedPath(
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                String[] projection = new String[] {ContactsContract.Contacts.Data._ID};
                // The selection holds one of the two fixed MIME strings above, so no selection
                // arguments are passed.
                String selection = ContactsContract.Contacts.Data.MIMETYPE + "='" + mimeProfile + "'";

                Cursor c = mContext.getContentResolver().query(contactData, projection, selection, null, null);
                try {
                    if (c != null && c.moveToFirst()) {
                        ContentValues values = new ContentValues(1);
                        values.put(ContactsContract.Data.DATA5, pttNumber);

                        // Only the first matching row is updated, even when the contact has
                        // several rows of this type.
                        long dataId = c.getLong(0);
                        Uri updateUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                        mContext.getContentResolver().update(updateUri, values, null, null);
                    } else {
                        // otherwise add PTT data item
                        ContactUtils.createRawContact(mContext, contactId, pttNumber, pttNumber);
                    }
                } finally {
                    // The finally block closes the query cursor even if the update or insert
                    // throws.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        // Ignores positions outside the list. show() passes position 0 only when the list holds
        // exactly one item.
        if(mPhoneItemList.size() <= position || position < 0)
            return;
        DCItem item = mPhoneItemList.get(position);

        // The default is written before the action starts, and the write runs asynchronously, so
        // the action may begin before the contact is updated.
        if (mMakePrimary) {
            makeDefaultPttNumber(item.phoneNumber, mSendAlert);
        }

        // Recorded even when mPerformAction is false, so callers can read the choice through
        // getChosenTarget.
        mChosenTarget = item.phoneNumber;
        String phoneNumber = item.phoneNumber;
        if (mPerformAction) {
            if (mSendAlert) {
                mDialogIsLaunchPrivateCallAlert = true;
                PttUtils.showCallAlertDialog(mContext, phoneNumber);
            } else {
                PttUtils.openConversation(mContext, phoneNumber);
            }
        }

        mDialog.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mMakePrimary = isChecked;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mPhonesCursor.close();
    }

    public String getChosenTarget() {
        return mChosenTarget;
    }

    /**
     * One phone row from the cursor. A null number is stored as "", so comparison and display
     * never receive null.
     */
    private class DCItem implements Collapser.Collapsible<DCItem> {

        final long id;
        final String phoneNumber;
        final String dcDomain;
        final int type;
        final long rawContactId;
        final long photoId;

        public DCItem(long id, String phoneNumber, String dcDomain, int type, long rawContactId, long photoId) {
            this.id = id;
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";
            this.dcDomain = dcDomain;
            this.type = type;
            this.rawContactId = rawContactId;
            this.photoId = photoId;
        }

        @Override
        public boolean collapseWith(DCItem t) {
            return shouldCollapseWith(t);
        }

        @Override
        public boolean shouldCollapseWith(DCItem t) {
            // Two items match only when PhoneNumberUtils treats their numbers as equal and both
            // carry the same non-null domain. For example, "555-1234" and "5551234" with domain
            // "a" match, while two rows with a null domain never match.
            return PhoneNumberUtils.compare(mContext, phoneNumber, t.phoneNumber)
                    && dcDomain != null && dcDomain.equals(t.dcDomain);
        }

        @Override
        public String toString() {
            return phoneNumber;
        }

    }

    private ArrayList<DCItem> makePhoneItemsList(Cursor cursor) {
        ArrayList<DCItem> items = new ArrayList<>();

        // Rewinds to before the first row, so every row is read whatever position the caller left
        // the cursor at.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // keep only phone number entries
            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
            // Rows of any other MIME type are skipped, so the list can be empty even when the
            // cursor has rows.
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.Data._ID));
                long rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // The domain is the DATA5 column, which is the same column makeDefaultPttNumber
                // writes on profile rows.
                String dcDomain = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5));
                long photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                items.add(new DCItem(id, phoneNumber, dcDomain, type, rawContactId, photoId));
            }
        }

        return items;
    }

    /**
     * Lists the phone numbers, each labelled as a PTT or alert target.
     */
    private static class PhonesAdapter extends ArrayAdapter<DCItem> {

        /**
         * One flag labels every row alike: the alert label when true, the PTT label otherwise.
         */
        private final boolean sendAlert;
        private final Context mContext;
        public PhonesAdapter(Context context, List<DCItem> objects, boolean sendAlert) {
            super(context, R.layout.dc_disambig_item, android.R.id.text2, objects);
            this.sendAlert = sendAlert;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds the item's toString, which is the phone number, into text2. The
            // code below then sets the label in text1.
            View view = super.getView(position, convertView, parent);
            DCItem item = getItem(position);
            TextView tv = view.findViewById(android.R.id.text1);
            TextView numberTv = view.findViewById(android.R.id.text2);

            int res;
            if (sendAlert) res = R.string.native_contact_omega_alert_lable;
            else res = R.string.native_contact_omega_ptt_lable;

            tv.setText(mContext.getString(res));

            // The null check leaves the number text that the superclass bound when getItem returns
            // nothing.
            if (item != null) {
                numberTv.setText(item.phoneNumber);
            }

            return view;
        }
    }

}
