/*
 * Lets the user pick one of their crowds and add a single contact to it. The contact's address and
 * optional display name arrive as intent extras. The inherited picker builds the list through
 * createLoader and createAdapter, and tapping an entry opens a dialog offering add, add and open,
 * or cancel. Adding configures the one CrowdListener, registers it with the CrowdManager singleton
 * and sends the update request. On the matching result the listener unregisters itself, then
 * either opens the conversation or shows a toast and finishes, or shows an error dialog. Every
 * call to finish logs the chosen action to analytics.
 */
package com.motorola.ptt.crowd.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventAction;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntryPickerActivity;
import com.motorola.ptt.entry.EntryPickerAdapter;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.util.Collections;
import java.util.List;

/** Picks a crowd to add a contact to. */
public class AddToCrowdActivity extends EntryPickerActivity {
    /**
     * The contact being added, read from the "address" extra. It is the only address in the update
     * request, is passed to the loader to flag crowds already holding it, and is the fallback
     * display name.
     */
    private String mAddressToAdd;
    private String mDisplayName;
    /**
     * Created once with the activity and reused for every update. Its crowd address also tells
     * logActionPerformedAnalytics whether an add was ever attempted.
     */
    private CrowdListener mCrowdListener = new CrowdListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAddressToAdd = getIntent().getStringExtra("address");
        // Either extra may be absent. getContactDisplayName falls back to the address when the
        // name is null or empty.
        mDisplayName = getIntent().getStringExtra("name");
    }

    @Override
    public void finish() {
        // Logging runs before super.finish, so each finish reports an outcome, both after a
        // successful update and when the user leaves without adding.
        logActionPerformedAnalytics();
        super.finish();
    }

    @Override
    protected AddressType getAddressType() {
        return AddressType.Crowd;
    }

    @Override
    public EntryPickerAdapter createAdapter() {
        return new AddToCrowdAdapter(this);
    }

    /**
     * The button pressed decides the openConversation flag passed to updateCrowd. The negative
     * button only dismisses the dialog.
     */
    @Override
    public void onEntryClicked(final Entry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_to_group_dialog_title);
        builder.setMessage(getString(R.string.add_to_group_dialog_message, getContactDisplayName(), entry.getName()));

        builder.setPositiveButton(R.string.add_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateCrowd(entry, false);
            }
        });

        builder.setNeutralButton(R.string.add_and_open_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateCrowd(entry, true);
            }
        });

        builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    private void updateCrowd(Entry entry, boolean openConversation) {
        // The list is disabled while the request is pending so a second crowd can't be picked;
        // hideProgressBar in the listener re-enables it.
        showProgressBar();

        String crowdAddress = entry.getAddress();
        String crowdAlias = entry.getName();

        // The listener matches results by crowd address and reads the alias and choice when the
        // result arrives, so these are set and it is registered before the request is sent.
        mCrowdListener.setCrowdAddress(crowdAddress);
        mCrowdListener.setCrowdAlias(crowdAlias);
        mCrowdListener.setMustOpenConversation(openConversation);
        CrowdManager.getInstance().addCrowdManagerListener(mCrowdListener);

        // The request carries a one-element list holding only the contact's address and an empty
        // second list.
        CrowdManager.getInstance().updateCrowd(crowdAddress, crowdAlias, Collections.singletonList(mAddressToAdd),
            Collections.<String>emptyList());
    }

    @Override
    protected Loader<List<Entry>> createLoader() {
        // The loader gets the contact's address so it can mark crowds the contact already belongs
        // to.
        return new AddToCrowdLoader(getApplicationContext(), mAddressToAdd);
    }

    private String getContactDisplayName() {
        // For example, a null or empty name with address A shows A in the dialog, the toast and
        // the error text.
        return !TextUtils.isEmpty(mDisplayName) ? mDisplayName : mAddressToAdd;
    }

    private void showProgressBar() {
        ViewUtils.setViewEnabledAnimated(false, mRecyclerView);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        ViewUtils.setViewEnabledAnimated(true, mRecyclerView);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Receives crowd update results for the one pending request. It keeps the target crowd's
     * address, its alias for messages, and whether to open the conversation on success.
     */
    private class CrowdListener extends AbstractCrowdManagerListener {
        private String mCrowdAddress;
        private String mCrowdAlias;
        private boolean mMustOpenConversation;

        public CrowdListener() {
        }

        @Override
        public void onCrowdUpdated(final String addr, final CrowdManager.CrowdManagerException ex) {
            // Results for other crowds are ignored. The listener stays registered until its own
            // crowd reports back.
            if (addr.equals(mCrowdAddress)) {
                // The reaction is posted to the UI thread because it touches views, toasts and
                // dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unregistering first means a later update to the same crowd won't run
                        // this handler again.
                        CrowdManager.getInstance().removeCrowdManagerListener(CrowdListener.this);

                        hideProgressBar();

                        if (ex == null) {
                            if (mMustOpenConversation) {
                                PttUtils.openConversation(AddToCrowdActivity.this, addr);
                            } else {
                                showToast(getString(R.string.add_to_crowd_success_message, getContactDisplayName(), mCrowdAlias));
                            }
                            // Finishing after success also triggers the analytics log in finish.
                            finish();
                        } else {
                            String message;
                            // The connection check is made before the cause code, so an offline
                            // device reports no connection even if the exception carries code 4.
                            if (!MainService.hasConnection(AddToCrowdActivity.this)) {
                                message = getString(R.string.no_data_connection);
                            } else if (ex.mCauseCode == 4) {
                                // Cause code 4: the crowd can't be edited due to a private fleet restriction
                                message = getString(R.string.crowd_edit_restriction_private_fleet);
                            } else {
                                message = getString(R.string.add_to_group_error_message, getContactDisplayName(), mCrowdAlias);
                            }

                            // On error the activity stays open with the list already re-enabled
                            // above, so the user can try another crowd.
                            new AlertDialog.Builder(AddToCrowdActivity.this).setTitle(R.string.sorry).setMessage(message)
                                .setPositiveButton(R.string.ok_label, null).show();
                        }
                    }
                });
            }
        }

        public void setMustOpenConversation(boolean mustOpenConversation) {
            this.mMustOpenConversation = mustOpenConversation;
        }

        public void setCrowdAddress(String crowdAddress) {
            this.mCrowdAddress = crowdAddress;
        }

        public void setCrowdAlias(String crowdAlias) {
            this.mCrowdAlias = crowdAlias;
        }
    }

    /**
     * Keeps the last toast so showToast can cancel it, which stops repeated messages from queuing
     * behind each other.
     */
    private Toast mToast;
    private void showToast(String text) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    private void logActionPerformedAnalytics() {
        // An empty crowd address means updateCrowd never ran, so the outcome is None. Once an
        // update is sent the address stays set, so the chosen action is logged even if the request
        // failed.
        if (mCrowdListener == null || TextUtils.isEmpty(mCrowdListener.mCrowdAddress)) {
            AnalyticsWrapper.logAddToCrowdFinished(EventAction.AddToCrowdAction.None);
            return;
        }

        final EventAction.AddToCrowdAction action;
        if (mCrowdListener.mMustOpenConversation) {
            action = EventAction.AddToCrowdAction.OpenConversation;
        } else {
            action = EventAction.AddToCrowdAction.JustAdd;
        }

        AnalyticsWrapper.logAddToCrowdFinished(action);
    }
}
