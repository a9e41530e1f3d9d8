/*
 * A concrete picker whose address type comes from the launching intent. Clicking an entry with a
 * valid address returns its name and address as the activity result; an invalid address shows a
 * dialog and keeps the picker open. After each non-empty load, it scrolls to and highlights the
 * entry that matches a stored secondary PTT address.
 */
package com.motorola.ptt.entry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;

import java.util.List;

/**
 * Activity which shows a list of items to the user.
 *
 */
public class EntryPickerActivity extends AbstractEntryPickerActivity {

    @Override
    protected EntryPickerAdapter createAdapter() {
        return new EntryPickerAdapter(this);
    }

    @Override
    protected AddressType getAddressType() {
        // Cached on the first call; the base onCreate assigns the result back to mAddressType
        // anyway.
        if (mAddressType == null) {
            mAddressType = (AddressType)getIntent().getSerializableExtra(
                    "extra_entry_picker_type");
        }

        return mAddressType;
    }

    @Override
    protected void setData(List<Entry> entryList) {
        super.setData(entryList);

        // Runs after the base class scrolls to position 0, so a stored address found in the list
        // takes over. NO_POSITION, meaning not found, keeps the list at the top.
        // notifyDataSetChanged redraws the rows so the focused position shows.
        if (entryList != null && !entryList.isEmpty()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String contactAddress = sharedPreferences
                    .getString("preference_secondary_ptt_address", null);

            if (!TextUtils.isEmpty(contactAddress)) {
                int position = mAdapter.getItemPositionForAddress(contactAddress);
                if (position != RecyclerView.NO_POSITION) {
                    mRecyclerView.scrollToPosition(position);
                    mAdapter.setFocusedPosition(position);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onEntryClicked(Entry entry) {
        // Invalid addresses are refused here rather than returned to the caller.
        if (PttUtils.getAddressType(entry.getAddress()) != AddressType.Invalid) {
            Intent data = new Intent();
            data.putExtra("name", entry.getName());
            data.putExtra("address", entry.getAddress());
            setResult(RESULT_OK, data);
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message_dispatch_invalid_number)
                    .setMessage(R.string.entry_picker_user_cannot_assign_the_address)
                    .setPositiveButton(R.string.got_it, null)
                    .show();
        }
    }
}
