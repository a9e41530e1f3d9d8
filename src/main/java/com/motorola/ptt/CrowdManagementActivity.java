/*
 * Lets the user create, edit or view a crowd, which is a named list of push-to-talk numbers.
 * onCreate reads the "edit" or "view" intent extra to pick the mode and registers a CrowdManager
 * listener, which onDestroy removes. onStart runs a background contacts query that fills the
 * suggestion lists, and in edit or view mode its completion calls prepareEdition to load the
 * stored crowd members into the selection list. addContact and removeContact keep the selection,
 * the suggestions, the duplicate list and the edit deltas in step. Save sends a create or update
 * request to CrowdManager, and the listener callbacks move their UI work onto the UI thread with
 * runOnUiThread.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.crowd.ui.AutoCompleteContacts;
import com.motorola.ptt.crowd.ui.CrowdCallAdapter;
import com.motorola.ptt.crowd.ui.CrowdMemberContact;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class CrowdManagementActivity extends BaseActivity {

    private static final String TAG = CrowdManagementActivity.class.getSimpleName();

    /**
     * Request code passed to the contacts permission request in onResume and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 1;

    private EditText mCrowdName;

    private TextView mMemberCount;

    private ProgressBar mProgressBar;

    private AutoCompleteContacts mSuggestionContacts;

    private ListView mSelectedContacts;

    private CrowdCallAdapter mCrowdAdapterSelection;

    private Dispatch mIpDispatch;

    /**
     * Member limit for the selection list, set in onCreate to the crowd manager's maximum minus
     * one (a maximum of 20 gives 19). Once the list count equals this value, the suggestion field
     * is disabled.
     */
    private int mMaxMembers;

    /**
     * Number shown in the member counter. addContact raises it, removeContact lowers it and
     * totalContacts resets it from the list count. confirmExitWithoutSaving also reads it in
     * create mode.
     */
    private int mNumberOfMember = 0;

    /**
     * Mode flags taken from the intent in onCreate; when both are false the screen creates a new
     * crowd.
     */
    private boolean mIsEdit = false;

    private boolean mIsView = false;

    /**
     * Pending contacts query. startSuggestionQuery cancels it before starting a new one.
     */
    private AsyncTask<Void, Void, Void> mContactLoaderTask;

    private String mSelectedCrowdAlias;

    /**
     * Address of the crowd being edited or viewed. It is the target of updateCrowd, and
     * onCrowdUpdated ignores results for any other address.
     */
    private String mSelectedCrowdAddress;

    private ProfileViewModel mProfileViewModel;

    /**
     * True from the moment save sends a request until a result arrives. Only while it is set do
     * onCrowdsQueryAllCompleted and the failure branch of onCrowdUpdated react.
     */
    private boolean mUpdatingCrowd;

    /**
     * Keeps prepareEdition from running more than once per contacts query; startSuggestionQuery
     * clears it so the next completed load rebuilds the selection.
     */
    private boolean mEditionPrepared = false;

    /**
     * In edit mode, the changes made against the stored membership; save sends them to updateCrowd
     * as the added and removed number lists.
     */
    private final List<CrowdMemberContact> mAddedContacts = new ArrayList<>();

    private final List<CrowdMemberContact> mRemovedContacts = new ArrayList<>();

    /**
     * Suggestions offered by the autocomplete field: valid contacts whose number is not currently
     * selected.
     */
    private final List<CrowdMemberContact> mResultContacts = new ArrayList<>();

    /**
     * Every row the contacts query returned, including numbers that failed validation.
     * prepareEdition uses it to put contact names on stored member addresses.
     */
    private final List<CrowdMemberContact> mAllResultContacts = new ArrayList<>();

    /**
     * Further contact rows that share a number with a selected member. They stay out of the
     * suggestions while that number is selected and go back when removeContact drops it.
     */
    private final List<CrowdMemberContact> mDuplicatedContacts = new ArrayList<>();

    /**
     * Handles the save and cancel buttons of the custom action bar built in onCreate.
     */
    private final View.OnClickListener mEditListerner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_save: {
                    // Save checks run in this order: a non-empty trimmed name, at least one
                    // selected member, then an in-service dispatch. Only after all three pass does
                    // the request go out.
                    String crowdName = mCrowdName.getText().toString().trim();

                    if (TextUtils.isEmpty(crowdName)) {
                        Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                getString(R.string.crowd_empty_name), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    if (mSelectedContacts.getCount() <= 0) {
                        // An empty selection while suggestions remain means the user has not
                        // picked anyone yet; if there are no suggestions either, the message says
                        // no contacts are available.
                        String message = !mResultContacts.isEmpty()
                                ? getString(R.string.crowd_no_contact) : getString(R.string.crowd_no_contacts_available);
                        Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (mIpDispatch == null
                        || mIpDispatch.getDispatchServiceState(Dispatch.Technology.OMICRON).getState() != DispatchServiceState.STATE_IN_SERVICE) {
                        PttErrorMessage.showErrorMessageFromApp(CrowdManagementActivity.this,
                                PttErrorType.MESSAGE_SERVICE_RESTRICTED);

                    } else {
                        // The loading view is shown and the flag is set before the request, so the
                        // listener treats the result that follows as this screen's own.
                        showLoading();
                        mUpdatingCrowd = true;
                        // Edit sends only the deltas. For example, stored members {A, B}, with B
                        // removed and C added, give added [C] and removed [B]. Create sends every
                        // number in the selection adapter.
                        if (mIsEdit) {
                            List<String> added = new ArrayList<>(mAddedContacts.size());
                            List<String> removed = new ArrayList<>(mResultContacts.size());
                            for (CrowdMemberContact contact : mAddedContacts) {
                                added.add(contact.getPttNumber());
                            }
                            for (CrowdMemberContact contact : mRemovedContacts) {
                                removed.add(contact.getPttNumber());
                            }
                            CrowdManager.getInstance()
                                    .updateCrowd(mSelectedCrowdAddress, crowdName, added, removed);
                        } else {
                            List<String> members = new ArrayList<>();
                            // add selected members to a string list

                            for (int i = 0; i <  mCrowdAdapterSelection.getCount(); i++) {
                                CrowdMemberContact crowdContact = mCrowdAdapterSelection.getItem(i);
                                if (crowdContact != null){
                                    members.add(crowdContact.getPttNumber());
                                }
                            }

                            CrowdManager.getInstance().createCrowd(crowdName, members);
                        }
                    }

                }
                    break;
                case R.id.action_cancel:
                    confirmExitWithoutSaving();
                    break;
                default:
                    break;
            }
        }
    };

    private final CrowdManager.CrowdManagerListener mCrowdManagerListener = new AbstractCrowdManagerListener() {

        @Override
        public void onCrowdsQueryAllCompleted(CrowdManager.CrowdManagerException e) {
            // A failed query only checks the connection. A successful one, if this screen is
            // waiting on an update, shows the updated toast, hides the progress bar and closes the
            // screen.
            if (e != null) {
                checkNoDataConnection();
            } else {
                if (mUpdatingCrowd) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                    getString(R.string.crowd_updated), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            mUpdatingCrowd = false;
                            finish();
                        }
                    });
                }
            }
        }

        @Override
        public void onCrowdUpdated(String crowdAddress, final CrowdManager.CrowdManagerException ex) {
            // Results for other crowds are ignored. In create mode the address is null, so every
            // update result is ignored there.
            if (mSelectedCrowdAddress == null || !mSelectedCrowdAddress.equals(crowdAddress)) {
                return;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Success closes the screen even when the flag is not set. A failure is
                    // reported only while this screen is waiting on its own update.
                    if (ex == null) {

                        Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                getString(R.string.crowd_updated), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                    } else if (mUpdatingCrowd) {
                        // When the connection is down, checkNoDataConnection has already scheduled
                        // a toast and finish, so no further message is shown here.
                        if (!checkNoDataConnection()) {
                            hideLoading();
                            // A cause code of 4 shows the private fleet restriction dialog; any
                            // other failure cause gets a generic toast.
                            if (ex.mCauseCode == 4) {
                                String message = getString(R.string.crowd_edit_restriction_private_fleet);
                                showPrivateFleetRestrictionDialog(message);
                            } else {
                                Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                        getString(R.string.crowd_created_error), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    }
                    // The flag is cleared whatever the outcome, so a later unrelated callback is
                    // not taken as this screen's result.
                    mUpdatingCrowd = false;
                }
            });

        }

        @Override
        public void onCreateCrowdResultReceived(final String crowdAddress, final CrowdManager.CrowdManagerException ex) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // On success the conversation screen opens for the new crowd address, passed
                    // as the "address" extra, and this screen closes.
                    if (ex == null) {
                        Intent i = new Intent(CrowdManagementActivity.this,
                                ConversationActivity.class);
                        i.putExtra("address", crowdAddress);
                        startActivity(i);
                        finish();

                    } else if (!checkNoDataConnection()) {
                        hideLoading();
                        // Same cause code handling as for updates, but with the message text for
                        // creation.
                        if (ex.mCauseCode == 4) {
                            String message = getString(R.string.crowd_create_restriction_private_fleet);
                            showPrivateFleetRestrictionDialog(message);
                        } else {
                            Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                    getString(R.string.crowd_created_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }

                    mUpdatingCrowd = false;
                }
            });
        }

        /**
         * Check if phone connection is down
         */
        private boolean checkNoDataConnection() {
            // Returns true and schedules a toast plus finish on the UI thread when MainService
            // reports no connection. Otherwise it returns false, and callers go on to show their
            // own error.
            boolean isDownConnection = false;
            if (!MainService.hasConnection(CrowdManagementActivity.this)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(CrowdManagementActivity.this,
                                getString(R.string.no_data_connection),
                                Toast.LENGTH_SHORT).show();

                        mUpdatingCrowd = false;

                        finish();
                    }
                });
                isDownConnection = true;
            }
            return isDownConnection;
        }

        /**
         * Provide information to user about the feature restriction.
         * @param message description of the restriction
         */
        private void showPrivateFleetRestrictionDialog(String message) {
            // The dialog has only an OK button and leaves the screen open, so the user can change
            // the crowd and try again.
            new AlertDialog.Builder(CrowdManagementActivity.this)
                    .setTitle(R.string.sorry)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_label, null)
                    .create()
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.crowd_call);
        setSupportActionBar((Toolbar) findViewById(com.motorola.mototalk.R.id.tool_bar));
        // With a manager maximum of 20 the counter reads "of 19", and adding stops at 19 selected
        // members.
        mMaxMembers = CrowdManager.getInstance().getMaxCrowdMembers() - 1;

        mIpDispatch = MainApp.getInstance().getIpDispatch();

        // Without a dispatch instance the screen closes before any view is looked up or the
        // listener is registered.
        if (mIpDispatch == null) {
            super.finish();
            return;
        }

        mCrowdName = (EditText) findViewById(R.id.crowd_name);
        mMemberCount = (TextView) findViewById(R.id.number_members);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        // Registered before the mode is parsed; onDestroy removes it.
        CrowdManager.getInstance().addCrowdManagerListener(mCrowdManagerListener);

        Intent intent = getIntent();

        mSuggestionContacts = (AutoCompleteContacts) findViewById(R.id.suggestion_contacts);

        // "edit" is checked first, so it wins when an intent carries both extras.
        if (intent.getBooleanExtra("edit", false)) {
            mIsEdit = true;
        } else if (intent.getBooleanExtra("view", false)) {
            // View mode hides the name field, the suggestion field and the counter, leaving only
            // the member list.
            mIsView = true;
            mCrowdName.setVisibility(View.GONE);
            mSuggestionContacts.setVisibility(View.GONE);
            mMemberCount.setVisibility(View.GONE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.view_crowd);
            }
        }

        // Only edit and create modes get the custom action bar with save and cancel, and it
        // replaces the title, home and up elements.
        if (!mIsView){
            final View customNav = getLayoutInflater().inflate(R.layout.edit_custom_actionbar,
                    new LinearLayout(this), false);
            customNav.findViewById(R.id.action_cancel).setOnClickListener(mEditListerner);
            customNav.findViewById(R.id.action_save).setOnClickListener(mEditListerner);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setCustomView(customNav);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                // The custom view's layout width is set to match the parent so it fills the whole
                // bar.
                View v = getSupportActionBar().getCustomView();
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                v.setLayoutParams(params);
            }
        }

        mSelectedContacts = (ListView) findViewById(R.id.list_selected_contacts);
        mSelectedContacts.setItemsCanFocus(true);

        // The selection adapter starts empty. It is filled by user picks, or by prepareEdition in
        // edit and view mode.
        final List<CrowdMemberContact> contactsList = new ArrayList<>();
        if (!mIsView) {
            mCrowdAdapterSelection = new CrowdCallAdapter(this, contactsList, 1);
        } else {
            mCrowdAdapterSelection = new CrowdCallAdapter(this, contactsList, 0);
        }
        mSelectedContacts.setAdapter(mCrowdAdapterSelection);

        mProfileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);

        // Touching the member list hides the keyboard. Returning false leaves the touch for the
        // list to handle as usual.
        mSelectedContacts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // Shows an initial count of 0 against the limit.
        refreshMemberCounter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If the permission is granted, suggestions are shown and the query is restarted; its
        // completion then prepares the edit. If denied, the stored members are still loaded once,
        // shown by number since no contact names are available.
        if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            if (PermissionManager.verifyPermissions(grantResults)) {
                mSuggestionContacts.setVisibility(View.VISIBLE);
                //Restart query
                mEditionPrepared = false;
                startSuggestionQuery();
            } else {
                mSuggestionContacts.setVisibility(View.GONE);
                OLog.v(TAG, "Contact permission has not been granted to Edit Crowd");
                // When the user has blocked further prompts, a warning is shown instead, since no
                // dialog will appear.
                if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                    PermissionManager.showContactsWarning(this);
                }
                if ((mIsEdit || mIsView) && !mEditionPrepared) {
                    prepareEdition();
                    mEditionPrepared = true;
                }
            }
        }
        // The superclass is called for every request code, including this one.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The contacts checks run only when the mandatory permissions are in place. Visible
        // suggestions without contacts permission trigger a request and are hidden until the
        // result comes in.
        if (MainApp.askMandatoryPermissions(this)) {
            if (PermissionManager.hasContactsPermissions(this)) {
                if (mSuggestionContacts.getVisibility() != View.VISIBLE) {
                    mSuggestionContacts.setVisibility(View.VISIBLE);
                }
            } else if  (mSuggestionContacts.getVisibility() == View.VISIBLE) {
                PermissionManager.hasContactsPermissions(this, REQUEST_CONTACTS_PERMISSION);
                mSuggestionContacts.setVisibility(View.GONE);
                OLog.v(TAG, "Contact permission has not been granted to Edit Crowd");
            } else if (mIsView && !mEditionPrepared) {
                // View mode without contacts permission still shows the stored members.
                mCrowdAdapterSelection.clear();
                prepareEdition();
                mEditionPrepared = true;
            }
        }

        // These listeners are attached again on every resume, replacing the previous ones.
        mSuggestionContacts.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // At the limit, focusing the field disables it and shows the limit message.
                    // Below it, leftover text reopens the dropdown when contacts permission is
                    // held and is cleared otherwise.
                    if (mSelectedContacts.getCount() == mMaxMembers) {
                        hideKeyboard();
                        view.setEnabled(false);
                        Toast.makeText(
                                CrowdManagementActivity.this,
                                getString(R.string.members_limit_message, mMaxMembers),
                                Toast.LENGTH_SHORT).show();
                    } else if (!TextUtils
                            .isEmpty(mSuggestionContacts.getText().toString())) {
                        if (PermissionManager.hasContactsPermissions(CrowdManagementActivity.this)) {
                            mSuggestionContacts.showDropDown();
                        } else {
                            mSuggestionContacts.getText().clear();
                        }
                    }
                }
            }
        });

        mSuggestionContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                CrowdMemberContact crowdMemberContact = (CrowdMemberContact) parent
                        .getItemAtPosition(pos);

                // addContact runs before adapter.add because in edit mode it checks the adapter's
                // current numbers. Called after the add, the new number would already be present
                // and would never be recorded as added.
                if (!mCrowdAdapterSelection.contains(crowdMemberContact)) {
                    addContact(crowdMemberContact);
                    mCrowdAdapterSelection.add(crowdMemberContact);
                    mSuggestionContacts.setText("");
                    mSuggestionContacts.findFocus();
                }

                // Reaching the limit with this pick disables the field until removeContact enables
                // it again.
                if (mSelectedContacts.getCount() == mMaxMembers) {
                    hideKeyboard();
                    mSuggestionContacts.setEnabled(false);

                    Toast toast = Toast.makeText(CrowdManagementActivity.this,
                            getString(R.string.members_limit_message, mMaxMembers),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        CrowdManager.getInstance().removeCrowdManagerListener(mCrowdManagerListener);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-runs the contacts query and attaches a fresh suggestion adapter built over
        // mResultContacts.
        startSuggestionQuery();
        CrowdCallAdapter crowdCallSuggestAdapter = new CrowdCallAdapter(this, mResultContacts, 0);
        mSuggestionContacts.setAdapter(crowdCallSuggestAdapter);
    }

    /**
     * Hides the keyboard, action bar, form and counter so only the progress bar shows while a
     * request is pending.
     */
    private void showLoading() {
        hideKeyboard();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        findViewById(R.id.crowd_screen).setVisibility(View.GONE);
        mMemberCount.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // Does nothing when the action bar or progress bar is missing. Otherwise it restores
        // everything showLoading hid.
        if (getSupportActionBar() != null && mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mMemberCount.setVisibility(View.VISIBLE);
            findViewById(R.id.crowd_screen).setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home closes the screen directly, without the unsaved-changes prompt.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the counter from the real list count. prepareEdition needs this because it adds
     * members in bulk without going through addContact.
     */
    public void totalContacts() {
        mNumberOfMember = mSelectedContacts.getCount();
        refreshMemberCounter();
    }

    /**
     * Shows the count followed by the limit string, for example 3 members against a limit of 19.
     */
    public void refreshMemberCounter() {
        mMemberCount.setText(mNumberOfMember + " " +
                getString(R.string.number_member, mMaxMembers));
    }

    /**
     * The crowd is found by "crowdId" when that extra is 0 or greater, and by "crowdAddress"
     * otherwise. An alias from the intent takes priority over the stored one.
     */
    private void prepareEdition() {
        /* Show current crowd members if there are */
        Intent intent = getIntent();
        long crowdId = intent.getLongExtra("crowdId", -1);
        if (intent.hasExtra("crowdAlias")) {
            mSelectedCrowdAlias = intent.getStringExtra("crowdAlias");
            if (!TextUtils.isEmpty(mSelectedCrowdAlias)) {
                mCrowdName.setText(mSelectedCrowdAlias);
            }
        }
        CrowdDAO crowdDao = new CrowdDAO();
        Crowd crowd = null;
        if (crowdId > -1) {
            crowd = crowdDao.getCrowd(this, crowdId, true);
        } else {
            String crowdAddress = intent
                    .getStringExtra("crowdAddress");

            // The intent address is kept even when no crowd is found, so onCrowdUpdated can still
            // match it.
            mSelectedCrowdAddress = crowdAddress;

            if (crowdAddress != null) {
                crowd = crowdDao.getCrowd(this, crowdAddress, true);
            }
        }

        if (crowd != null) {

            // The stored crowd's address replaces whatever came from the intent.
            mSelectedCrowdAddress = crowd.getAddress();
            if (TextUtils.isEmpty(mSelectedCrowdAlias)) {
                mSelectedCrowdAlias = crowd.getAlias();
                mCrowdName.setText(mSelectedCrowdAlias);
            }

            // The user's own dispatch id, which is kept out of the selection in edit mode.
            String dispatchId = MainApp.getInstance().ipDispatch.getDispatchId();

            List<CrowdMemberContact> selection = new ArrayList<>();
            // For each member, the first contact with a matching number joins the selection,
            // unless it is the own id, and later matches go to the duplicates. For example, member
            // 123 with contacts X and Y both on 123 selects X and holds Y back.
            for (CrowdMember member : crowd.getCrowdMembers()) {
                String address = member.getAddress();
                boolean found = false;
                for (CrowdMemberContact result : mAllResultContacts) {
                    if (found) {
                        if (result.getPttNumber().equals(address)) {
                            mDuplicatedContacts.add(result);
                        }
                    } else if (result.getPttNumber().equals(address)
                            && !dispatchId.equals(address)) {
                        selection.add(result);
                        found = true;
                    }
                }

                // Members with no matching contact are added by number alone. The own id is
                // skipped in edit mode but kept in view mode, where it is listed without a name
                // even if a contact has it.
                if (!found && (!dispatchId.equals(address) || !mIsEdit)) {
                    CrowdMemberContact unknown = new CrowdMemberContact();
                    unknown.setPttNumber(address);
                    unknown.setName(null);
                    selection.add(unknown);
                }
            }

            // Changes the user made before a reload, such as one after a permission change, are
            // applied again on top of the stored members.
            selection.addAll(mAddedContacts);
            selection.removeAll(mRemovedContacts);
            // Sorts by name, or by number when there is no name, using String.compareTo, which is
            // case-sensitive, so "Zed" sorts before "amy".
            Collections.sort(selection, new Comparator<CrowdMemberContact>() {
                @Override
                public int compare(CrowdMemberContact o1, CrowdMemberContact o2) {
                    String name1 = !TextUtils.isEmpty(o1.getName()) ? o1.getName() : o1.getPttNumber();
                    String name2 = !TextUtils.isEmpty(o2.getName()) ? o2.getName() : o2.getPttNumber();
                    return name1.compareTo(name2);
                }
            });
            // Selected members and their duplicate rows are dropped from the suggestions so they
            // cannot be picked twice.
            mResultContacts.removeAll(selection);
            mResultContacts.removeAll(mDuplicatedContacts);

            mCrowdAdapterSelection.addAll(selection);

            totalContacts();
        }
    }

    /**
     * Clears mEditionPrepared so the load this starts will rebuild the edit selection. Without
     * contacts permission no task starts, and onResume or onRequestPermissionsResult covers that
     * case.
     */
    private void startSuggestionQuery() {
        mEditionPrepared = false;
        if (mContactLoaderTask != null) {
            mContactLoaderTask.cancel(true);
        }
        if (PermissionManager.hasContactsPermissions(this)) {
            mContactLoaderTask = new AsyncTask<Void, Void, Void>() {

                private List<CrowdMemberContact> mLoadedAllContacts;

                private List<CrowdMemberContact> mLoadedValidContacts;

                @Override
                protected Void doInBackground(Void... params) {
                    if (!isCancelled()) {
                        String[] projection = new String[] {
                                Phone.NUMBER,
                                Phone.DISPLAY_NAME
                        };
                        // When the user is not fleet capable a fixed LIKE pattern is used;
                        // otherwise the pattern comes from PttUtils.
                        boolean isFleetCapable =
                                CapabilityManager.getInstance(getApplicationContext()).isSelfPrivateFleetCapable();
                        String mask = !isFleetCapable ? "'_%*_%*_%'" :
                                PttUtils.getFleetMask();
                        /* Query phone contacts, and ipdispatch contacts when not fleet capable */
                        String selection =
                                "("
                                        + Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE
                                        + "' AND "
                                        + Phone.NUMBER + " LIKE " + mask + " AND "
                                        + Phone.NUMBER + " NOT LIKE '%,%' " + ") OR ("
                                        + Phone.MIMETYPE + " = '"
                                        + (!isFleetCapable ? "vnd.android.cursor.item/vnd.iden20.profile')" : "')");
                        // Phone rows must match the mask and contain no comma. In the second
                        // clause the mimetype is a fixed value when not fleet capable.
                        Cursor cursor = getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI, projection, selection, null,
                                null);

                        if (cursor != null) {
                            List<CrowdMemberContact> allContacts = new ArrayList<>();
                            List<CrowdMemberContact> validContacts = new ArrayList<>();

                            String dispatchId =
                                    MainApp.getInstance().ipDispatch.getDispatchId();
                            try {
                                // The loop stops early when the task is cancelled. The finally
                                // block closes the cursor even if reading a row throws.
                                while (cursor.moveToNext() && !isCancelled()) {
                                    String number = cursor.getString(0);

                                    CrowdMemberContact pttContact = new CrowdMemberContact();
                                    pttContact.setPttNumber(number);
                                    pttContact.setName(cursor.getString(1));

                                    // Every row goes into the full list. Only numbers that pass
                                    // isValidUfmi and differ from the own dispatch id become
                                    // suggestions.
                                    allContacts.add(pttContact);

                                    // if number == self ipdispatch id ignore it
                                    if (DispatchNumberUtils.isValidUfmi(number)
                                            && !number.equals(dispatchId)) {
                                        validContacts.add(pttContact);
                                    }
                                }

                            } finally {
                                cursor.close();
                            }
                            // The fields are set only after the cursor is read. If the cursor was
                            // null or the task was cancelled at the start they stay null, and
                            // onPostExecute leaves the lists unchanged.
                            mLoadedAllContacts = allContacts;
                            mLoadedValidContacts = validContacts;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // The suggestions are rebuilt from the valid contacts, leaving out any number
                    // already in the selection adapter, then sorted by CrowdMemberContact's
                    // natural ordering.
                    if (mLoadedAllContacts != null) {
                        mResultContacts.clear();
                        mAllResultContacts.clear();
                        mAllResultContacts.addAll(mLoadedAllContacts);
                        for (CrowdMemberContact pttContact : mLoadedValidContacts) {
                            boolean isAdded = false;
                            for (int i = 0; i < mCrowdAdapterSelection.getCount() && !isAdded; i++) {

                                CrowdMemberContact crowdContact = mCrowdAdapterSelection.getItem(i);
                                if (crowdContact != null && crowdContact.getPttNumber().equals(pttContact.getPttNumber())) {
                                    isAdded = true;
                                }
                            }

                            if (!isAdded) {
                                mResultContacts.add(pttContact);
                            }
                        }
                        Collections.sort(mResultContacts);
                    }
                    boolean hasContactsPermission = PermissionManager.hasContactsPermissions(
                            getBaseContext());
                    // An empty result gets a toast in create and edit mode only, since view mode
                    // has no suggestion field.
                    if (hasContactsPermission && mResultContacts.isEmpty() && !mIsView) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                getString(R.string.crowd_no_contacts_available), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    // In edit or view mode the first completion clears the selection and refills
                    // it from the stored crowd, now that contact names are loaded.
                    if ((mIsEdit || mIsView) && !mEditionPrepared) {
                        mCrowdAdapterSelection.clear();
                        prepareEdition();
                        mEditionPrepared = true;
                    }
                }
            };
            mContactLoaderTask.execute();
        }
    }

    /**
     * Returns the numbers now in the selection adapter, in adapter order. A null item makes
     * requireNonNull throw.
     */
    private List<String> getCurrentContacts() {
        List<String> currentContacts = new ArrayList<>();
        for (int i = 0; i < mCrowdAdapterSelection.getCount(); i++) {
            currentContacts.add(Objects.requireNonNull(mCrowdAdapterSelection.getItem(i)).getPttNumber());
        }
        return currentContacts;
    }

    /**
     * In edit mode a number not yet selected either cancels an earlier removal or is recorded as
     * added. For example, removing stored member B and then picking B again leaves both delta
     * lists without B.
     */
    public void addContact(CrowdMemberContact contact) {
        //add a new contact from suggestion list
        if (mIsEdit) {
            if (!getCurrentContacts().contains(contact.getPttNumber())) {
                if (!mRemovedContacts.remove(contact)) {
                    mAddedContacts.add(contact);
                }
            }
        }

        // The picked contact and any other rows with the same number leave the suggestions. The
        // others are kept in mDuplicatedContacts so removeContact can bring them back.
        mResultContacts.remove(contact);

        List<CrowdMemberContact> removeFromResults = new ArrayList<>();
        if (mResultContacts != null) {
            for (CrowdMemberContact mContact : mResultContacts) {
                if (mContact.getPttNumber().equals(contact.getPttNumber())) {
                    removeFromResults.add(mContact);
                }
            }
        }
        mDuplicatedContacts.addAll(removeFromResults);
        mResultContacts.removeAll(removeFromResults);

        // The counter goes up by one on every call, whatever the edit checks decided.
        this.mNumberOfMember++;
        refreshMemberCounter();
    }

    public void removeContact(CrowdMemberContact contact) {
        //remove a contact from the selected members list
        if (mIsEdit) {
            // The delta logic mirrors addContact: if the number is still in the selection when
            // this is called, it cancels an earlier addition or is recorded as removed.
            if (getCurrentContacts().contains(contact.getPttNumber())) {
                if (!mAddedContacts.remove(contact)) {
                    mRemovedContacts.add(contact);
                }
            }
        }

        // The contact and every duplicate with its number return to the suggestions.
        mResultContacts.add(contact);
        List<CrowdMemberContact> removeFromDuplicated = new ArrayList<>();
        if (mDuplicatedContacts != null) {
            for (CrowdMemberContact mContact : mDuplicatedContacts) {
                if (mContact.getPttNumber().equals(contact.getPttNumber())) {
                    removeFromDuplicated.add(mContact);
                }
            }
        }
        mDuplicatedContacts.removeAll(removeFromDuplicated);
        mResultContacts.addAll(removeFromDuplicated);

        this.mNumberOfMember--;
        refreshMemberCounter();
        // Dropping below the limit enables the suggestion field again, and focus moves to the
        // list.
        mSuggestionContacts.setEnabled(true);
        mSelectedContacts.requestFocus();
    }

    private void confirmExitWithoutSaving() {
        String crowdName = mCrowdName.getText().toString().trim();
        // A prompt is needed in create mode when a name or any member is present, in edit mode
        // when the name differs from the stored alias, and whenever pending adds or removes exist.
        // For example, editing "Team" with no changes closes at once.
        boolean confirm = (!mIsEdit && (!TextUtils.isEmpty(crowdName) || mNumberOfMember > 0)
                || (mIsEdit && !TextUtils.isEmpty(mSelectedCrowdAlias)
                && !mSelectedCrowdAlias.equals(crowdName))
                || !mAddedContacts.isEmpty()
                || !mRemovedContacts.isEmpty());
        if (confirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder.setTitle(R.string.crowd_confirmation)
                    .setMessage(R.string.crowd_cancel)
                    .setNegativeButton(R.string.no_label, null)
                    .setPositiveButton(R.string.yes_label,
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only "yes" closes the screen; "no" dismisses the dialog and keeps
                            // the edits.
                            finish();
                        }
                    }).create();
            alertDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // android back button
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() <= 0) {
            confirmExitWithoutSaving();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Asks the view model for profiles of the given numbers, then observes the result tied to this
     * activity's lifecycle and redraws the selection list whenever it changes.
     */
    public void requestProfiles(List<Profile> phones) {
        mProfileViewModel.requestProfiles(phones);
        // Add an observer on the LiveData returned by getProfilesResult.
        // The onChanged() method fires when the observed data changes and the activity is
        // in the foreground.
        mProfileViewModel.getProfilesResult().observe(this, new Observer<List<Profile>>() {
            @Override
            public void onChanged(List<Profile> profiles) {
                mCrowdAdapterSelection.notifyDataSetChanged();
            }
        });

    }

}
