/*
 * Shows the user's crowds in a list fed by CrowdListLoader and routes taps on the empty-screen
 * button, the floating action button and the per-row context menu to the crowd screens or to
 * confirmation dialogs. onViewCreated fills the empty screen and starts loader 0. onLoadFinished
 * then shows or hides the floating button and options menu depending on whether any crowds came
 * back. The context menu and its selection handler both read the row through the adapter position
 * in AdapterContextMenuInfo. Edit, delete, remove-self and create are blocked while AccountUtils
 * reports a subscription error, and a SubscriptionPendingDialog is shown instead.
 */
package com.motorola.ptt.entry.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.entry.CrowdEntry;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.List;

/**
 * Crowd list fragment.
 */
@SuppressWarnings("WeakerAccess")
public final class CrowdListFragment extends EntryListFragment
        implements LoaderManager.LoaderCallbacks<List<Entry>>, FloatingActionButtonHandler {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty-screen views are inherited and filled with crowd-specific text here; this
        // screen is what the user sees when the loader returns no crowds.
        mEmptyImage.setImageResource(R.drawable.ic_empty_screen_group);
        mEmptyTextTitle.setText(getString(R.string.empty_screen_group_title));
        mEmptyTextDescription.setText(getString(R.string.empty_screen_group_details));
        mEmptyButton.setText(R.string.empty_screen_group_button);

        // The empty-screen button reuses the floating-button handler, so both entry points share
        // the same subscription check and open the same create screen.
        mEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFloatingActionButtonClicked();
            }
        });

        // Loader id 0 with no arguments; results come back through onLoadFinished, which needs the
        // host to be MainActivity.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    protected Loader<List<Entry>> getNewLoader() {
        // Supplies the crowd-specific loader, which reloads itself when crowd content changes.
        return new CrowdListLoader(getContext());
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds for context menus raised from the list rows; info.position indexes the
        // adapter's visible, possibly filtered, list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.crowd_list_context_menu, menu);
        }
        getListView().setOnTouchListener(null);
        CrowdEntry entry = (CrowdEntry) mEntryListAdapter.getItem(info.position);
        menu.setHeaderTitle(entry.getDisplayName());

        // Only the crowd's owner gets edit and delete; any other member gets remove-self, so a
        // single row never offers both leave and delete.
        if(entry.isOwner()) {
            menu.findItem(R.id.menu_edit_crowd).setVisible(true);
            menu.findItem(R.id.menu_delete_crowd).setVisible(true);
        } else {
            menu.findItem(R.id.menu_remove_self_crowd).setVisible(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CrowdEntry crowdEntry = (CrowdEntry) mEntryListAdapter.getItem(menuInfo.position);
        // Set to true by each case that actually performs its action. It stays false when a
        // guarded case breaks early or when the item id matches no case, and a false value leads
        // to the subscription-pending dialog below.
        boolean isTruck = false;

        String address = crowdEntry.getAddress();
        Uri lookupUri = crowdEntry.getLookupUri();

        switch (item.getItemId()) {
            case R.id.menu_start_crowd:
                PttUtils.openConversation(getActivity(), crowdEntry.getAddress());
                isTruck = true;
                break;
            case R.id.menu_edit_crowd:
                // With no context or with a subscription error, the case breaks without setting
                // the flag, so the pending dialog is shown instead of the edit screen.
                if (getContext() == null || AccountUtils.hasSubscriptionError(getContext()))
                    break;
                Intent editCrowdIntent = new Intent(getActivity(), CrowdManagementActivity.class);
                // The lookup URI, the address and edit=true tell CrowdManagementActivity to open
                // this crowd for editing rather than create a new one.
                editCrowdIntent.putExtra("crowdId", lookupUri);
                editCrowdIntent.putExtra("crowdAddress", address);
                editCrowdIntent.putExtra("edit", true);
                startActivity(editCrowdIntent);
                isTruck = true;
                break;
            case R.id.menu_delete_crowd:
                if (getContext() == null || AccountUtils.hasSubscriptionError(getContext()))
                    break;
                // Only a confirmation dialog opens here; the deletion itself happens in the
                // dialog's OK handler.
                deleteCrowd(crowdEntry.getAddress());
                isTruck = true;
                break;
            case R.id.menu_remove_self_crowd:
                if (getContext() == null || AccountUtils.hasSubscriptionError(getContext()))
                    break;
                removeSelfCrowd(crowdEntry.getAddress());
                isTruck = true;
                break;
            case R.id.menu_view_crowd:
                Intent viewCrowdIntent = new Intent(getActivity(), ConversationActivity.class);
                viewCrowdIntent.putExtra("address", address);
                // Opens the conversation screen with the crowd's member list shown instead of
                // starting a call.
                viewCrowdIntent.putExtra("show_member_list_crowd", true);
                startActivity(viewCrowdIntent);
                isTruck = true;
                break;
        }


        // This is reached for any unperformed action, including item ids not handled above. True
        // is returned so the event counts as consumed. If there is no fragment manager, the method
        // returns false and the dialog is skipped.
        if (getFragmentManager() != null && !isTruck) {
            // The action could not be performed, so tell the user the subscription is pending
            SubscriptionPendingDialog fragment = new SubscriptionPendingDialog();
            fragment.show(getFragmentManager(), null);
            return true;
        }

        return isTruck;
    }

    /**
     * Asks for confirmation before deleting. On OK, the delete is sent only if the IP dispatch
     * exists and its OMICRON service state reads 0; otherwise a service-restricted error is shown
     * through the application context.
     */
    private void deleteCrowd(final String crowdAddress) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.crowd_delete)
                    .setMessage(R.string.crowd_delete_confirm)
                    .setNegativeButton(R.string.cancel_label, null)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dispatch is read at click time, not when the dialog opens, so
                            // the service state checked is the current one.
                            Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
                            if (ipDispatch != null &&
                                    ipDispatch.getDispatchServiceState(Dispatch.Technology.OMICRON).getState()
                                            == 0) {
                                CrowdManager.getInstance().deleteCrowd(crowdAddress);
                            } else {
                                PttErrorMessage.showErrorMessageFromApp(MainApp.getInstance().getApplicationContext(),
                                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Asks for confirmation, then removes the user from the crowd. Unlike delete, no dispatch
     * service state is checked before calling CrowdManager.
     */
    private void removeSelfCrowd(final String crowdAddress) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warn_remove_self_title)
                    .setMessage(R.string.warn_remove_self_message)
                    .setNegativeButton(R.string.no_label, null)
                    .setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CrowdManager.getInstance().removeMe(crowdAddress);
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.talkback_add_crowd_btn;
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_add_crowd;
    }

    @Override
    public void onFloatingActionButtonClicked() {
        // With no context or with a subscription error, the pending dialog is shown when a
        // fragment manager exists. Otherwise CrowdManagementActivity opens without the edit extras
        // used by the context menu.
        if (getContext() == null || AccountUtils.hasSubscriptionError(getContext())) {
            if (getFragmentManager() != null) {
                SubscriptionPendingDialog fragment = new SubscriptionPendingDialog();
                fragment.show(getFragmentManager(), null);
            }
        } else {
            Intent intent = new Intent(getContext(), CrowdManagementActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Entry>> loader, List<Entry> data) {
        super.onLoadFinished(loader, data);

        // The cast throws if the host is not a MainActivity, because the floating button lives on
        // that activity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // An empty list hides both the floating button and the options menu, leaving the
            // empty-screen button as the only way to add a crowd; data must be non-null here.
            if (data.size() == 0) {
                setHasOptionsMenu(false);
                activity.getFloatingActionButton()
                        .hide();
            } else {
                setHasOptionsMenu(true);
                activity.getFloatingActionButton()
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Get reference to the activity
        Activity activity = getActivity();

        // Check to make sure we've successfully obtained
        // a reference.
        if (activity != null) {
            // The title is set on every resume so the shared host activity shows the crowd title
            // whenever this fragment comes back to the front.
            activity.setTitle(R.string.menu_crowd_call);
        }
    }
}
