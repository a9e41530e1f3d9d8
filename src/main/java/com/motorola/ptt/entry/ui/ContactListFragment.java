/*
 * Contact list screen built on the shared contact base. It supplies the contacts loader, sets the
 * empty-screen texts and wires the empty-screen button to the same add-contact flow as the
 * floating button. Profiles are requested in batches through ProfileViewModel as the user scrolls,
 * and each result redraws the list. A long press opens a context menu whose actions (crowd,
 * delete, edit, alert, call, profile) first clear the contact's new badge. A one-time dialog
 * announces newly discovered contacts.
 */
package com.motorola.ptt.entry.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.content.Loader;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.entry.ContactEntry;
import com.motorola.ptt.entry.ContactListLoader;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.ArrayList;
import java.util.List;

public final class ContactListFragment extends AbstractContactListFragment {

    /**
     * End (exclusive) of the last profile batch requested; the next batch starts here.
     */
    private int mLastProfileRequestedPosition = 0;
    private ProfileViewModel mProfileViewModel;

    // Requests profiles for the next batch of contacts as the list is scrolled
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Fires on each change of scroll state (touch scroll, fling, idle), not on every
            // scrolled row, and passes the last visible row to the batch check.
            int lastItemVisible = view.getLastVisiblePosition();
            updateContacts(lastItemVisible);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProfileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        // Any profile result redraws every row; the adapter is not told which profiles changed.
        mProfileViewModel.getProfilesResult().observe(this, new Observer<List<Profile>>() {
            @Override
            public void onChanged(List<Profile> profiles) {
                mEntryListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyImage.setImageResource(R.drawable.ic_empty_screen_contacts);
        mEmptyTextTitle.setText(getString(R.string.empty_screen_contacts_title));
        mEmptyTextDescription.setText(getString(R.string.empty_screen_contacts_details));
        // The empty-screen button runs the same add-contact flow as the floating button, including
        // the permission request.
        mEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactListFragment.this.onFloatingActionButtonClicked();
            }
        });
        getListView().setOnScrollListener(mScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ContactListLoader(getContext());
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.tab_contacts);
        }
    }

    @Override
    protected Loader<List<Entry>> getNewLoader() {
        return new ContactListLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Entry>> loader, List<Entry> data) {
        super.onLoadFinished(loader, data);

        // A load with entries, or no attached activity, triggers the new-contacts check and a
        // batch request from the top.
        if (data.size() != 0 || getActivity() == null) {
            checkAndShowDiscoveredContactsDialog();
            // updateContacts(0) starts a batch only while the counter is still 0, that is on the
            // first load; after that, new batches come from scrolling.
            updateContacts(0);
        }
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        super.onListItemClick(parent, view, position, id);

        // Clicking a row clears its new badge after the base click handling.
        deleteNewBadge((ContactEntry) mEntryListAdapter.getItem(position));
    }

    private void checkAndShowDiscoveredContactsDialog() {
        if (getContext() != null) {
            NewContactDAO newContactDAO = new NewContactDAO();
            List<Long> discoveredContacts = newContactDAO.getAllNewContacts(getContext());
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(getContext());

            // Shown only when new contacts exist, the fragment is visible and the flag is unset.
            // The flag is set right after showing, so the dialog appears at most once.
            if (!discoveredContacts.isEmpty() && isVisible()
                    && !sharedPref.getBoolean("preference_new_contacts_dialog", false)) {
                // The count is passed twice, once to pick the plural form and once as the first
                // format argument, with the app name as the second argument.
                String message = getResources().getQuantityString(R.plurals.new_contacts_dlg_message, discoveredContacts.size(), discoveredContacts.size(), getString(R.string.app_name));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setCancelable(false)
                        .setTitle(R.string.new_contacts_dlg_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok_label, null);

                builder.show();
                sharedPref.edit().putBoolean("preference_new_contacts_dialog", true).apply();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
        }

        // The add-to-crowd action is offered only when this user can make crowd calls.
        if (!CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
            menu.removeItem(R.id.menu_add_contact_to_group);
        }

        getListView().setOnTouchListener(null);
        // The menu header shows the display name of the pressed contact, found from the position
        // in the menu info.
        menu.setHeaderTitle(((Entry) mEntryListAdapter.getItem(info.position)).getDisplayName());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ContactEntry contact = (ContactEntry) mEntryListAdapter.getItem(menuInfo.position);
        final String address = contact.getAddress();
        final Uri lookupUri = contact.getLookupUri();

        // This runs before the switch, so any menu choice, even an unhandled one, clears the new
        // badge.
        deleteNewBadge(contact);

        switch (item.getItemId()) {
            case R.id.menu_add_contact_to_group: {
                addToCrowd(contact);
                return true;
            }

            case R.id.menu_delete_contact: {
                deleteContact(lookupUri);
                return true;
            }

            case R.id.menu_edit_contact: {
                // Hands the lookup URI to whichever app handles ACTION_EDIT.
                Intent intent = new Intent(Intent.ACTION_EDIT, lookupUri);

                startActivity(intent);
                return true;
            }

            case R.id.menu_private_alert: {
                alertContact(address);
                return true;
            }

            case R.id.menu_private_call: {
                PttUtils.openConversation(getActivity(), address);
                return true;
            }

            case R.id.menu_view_profile: {
                showProfileScreen(address);
                return true;
            }

            default: {
                // Unknown ids return false so that other handlers can take the item.
                return false;
            }
        }
    }

    private void addToCrowd(ContactEntry contact) {
        // A subscription error blocks the action and shows SubscriptionPendingDialog instead;
        // alertContact uses the same check.
        if (getContext() != null && !AccountUtils.hasSubscriptionError(getContext())) {
            AnalyticsWrapper.logAddToCrowdOpened(EventSource.AddToCrowdSource.Contacts);
            Intent addToCrowd = new Intent(getContext(), AddToCrowdActivity.class);

            addToCrowd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The contact is passed under the "address" and "name" extras.
            addToCrowd.putExtra("address", contact.getAddress());
            addToCrowd.putExtra("name", contact.getDisplayName());

            startActivity(addToCrowd);
        } else if (getFragmentManager() != null) {
            final SubscriptionPendingDialog fragment = new SubscriptionPendingDialog();
            fragment.show(getFragmentManager(), null);
        }
    }

    private void deleteContact(final Uri targetUri) {
        if (getActivity() != null) {
            // The contact is deleted only after the user confirms.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contacts_delete)
                    .setMessage(R.string.contacts_delete_confirm)
                    .setNegativeButton(R.string.cancel_label, null)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null) {
                                // The application context is captured so the worker thread holds
                                // no reference to the activity.
                                final Context context = getActivity().getApplicationContext();

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The content resolver delete runs off the main thread.
                                        context.getContentResolver().delete(targetUri, null, null);
                                    }
                                }).start();
                            }
                        }
                    }).create().show();
        }
    }

    private void deleteNewBadge(final ContactEntry entry) {
        // Only contacts flagged new have a record to delete. The DAO call runs on a background
        // thread with the application context.
        if (entry.isNew() && getActivity() != null) {
            final Context context = getActivity().getApplicationContext();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    NewContactDAO newContactDAO = new NewContactDAO();

                    newContactDAO.deleteNewContact(context, entry.getContactId());
                }
            }).start();
        }
    }

    private void updateContacts(int lastVisibleProfilePosition) {
        // A batch starts once the last visible row reaches the end of the previous batch. If
        // getProfileRequestValue() returned 20, the first load requests rows 0 to 19 and sets the
        // counter to 20, and scrolling until row 20 is last visible requests rows 20 to 39. When
        // the range passes the end of the list, getRangeItem returns the whole list, so the
        // request covers every row.
        boolean reachedTheEnd = lastVisibleProfilePosition >= mLastProfileRequestedPosition;

        if (reachedTheEnd) {
            int fromPosition = mLastProfileRequestedPosition;
            int toPosition = mLastProfileRequestedPosition + ProfileUtils.getProfileRequestValue();
            List<NamedListItem> entries = mEntryListAdapter.getRangeItem(fromPosition, toPosition);
            // An empty range leaves the counter where it is.
            if (!entries.isEmpty()) {
                // The counter moves by the full batch size even when fewer rows came back.
                mLastProfileRequestedPosition = toPosition;

                List<Profile> profiles = new ArrayList<>(entries.size());
                for (NamedListItem item : entries) {
                    // Only contact rows with a valid PTT address become profile requests; headers
                    // and other rows are skipped.
                    if (item instanceof ContactEntry) {
                        ContactEntry entry = (ContactEntry) item;
                        if (PttUtils.isValidPttAddress(entry.getAddress())) {
                            profiles.add(new Profile(entry.getAddress()));
                        }
                    }
                }
                mProfileViewModel.requestProfiles(profiles);
            }
        }
    }

    private void alertContact(final String address) {

        if (getContext() != null && !AccountUtils.hasSubscriptionError(getContext())) {
            PttUtils.showCallAlertDialog(getActivity(), address);
        } else if (getFragmentManager() != null) {
            final SubscriptionPendingDialog fragment = new SubscriptionPendingDialog();
            fragment.show(getFragmentManager(), null);
        }
    }

    private void showProfileScreen(final String address) {
        if (getContext() != null) {
            // The open is logged as viewing another user's profile, then ProfileActivity opens
            // with the address extra.
            AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("address", address);
            getContext().startActivity(intent);
        }
    }

    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.add_contact;
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_add;
    }
}
