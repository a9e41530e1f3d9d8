/*
 * Shared base for contact list screens. It starts the contacts loader once READ_CONTACTS is held
 * and asks for contact permissions when it isn't. Two request codes separate the list flow, which
 * only loads the list, from the add-contact flow started by the floating action button, which
 * loads the list and then opens contact creation. On refusal, the list flow also hides the
 * floating button. Either flow then shows a warning if the user chose never to be asked again, and
 * otherwise drops the options menu.
 */
package com.motorola.ptt.entry.ui;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;

public abstract class AbstractContactListFragment extends EntryListFragment implements FloatingActionButtonHandler{
    private static final String TAG = AbstractContactListFragment.class.getSimpleName();
    private static final int RC_CONTACTS_PERMISSION = 1;
    private static final int RC_ADD_CONTACTS_PERMISSION = 2;

    /**
     * Both are requested together on start, while the add-contact flow asks only for
     * READ_CONTACTS.
     */
    private static final String[] CONTACT_PERMISSIONS = { READ_CONTACTS,
                                                          WRITE_CONTACTS };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), READ_CONTACTS) == PERMISSION_GRANTED) {
            // Uses loader id 0 with this fragment as callbacks; initLoader reuses an existing
            // loader with that id instead of starting a second one.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The spinner shows only while a load is running and the adapter reports no rows.
        if (LoaderManager.getInstance(this).hasRunningLoaders() && mEntryListAdapter.isEmpty()) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }

        // Asked on every start until granted; the answer arrives in onRequestPermissionsResult.
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), READ_CONTACTS) != PERMISSION_GRANTED) {
            requestPermissions(CONTACT_PERMISSIONS, RC_CONTACTS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case RC_CONTACTS_PERMISSION: {
                if (PermissionManager.verifyPermissions(grantResults)) {
                    LoaderManager.getInstance(this).initLoader(0, null, this);
                } else {
                    final FragmentActivity context = getActivity();

                    if (getActivity() != null)
                        ((MainActivity) getActivity()).getFloatingActionButton().hide();
                    if (PermissionManager.isContactsNeverAskAgainChecked(context)) {
                        PermissionManager.showContactsWarning(context);
                    } else {
                        setHasOptionsMenu(false);
                    }
                }

                break;
            }

            case RC_ADD_CONTACTS_PERMISSION: {
                if (getActivity() != null && PermissionManager.verifyPermissions(grantResults)) {
                    LoaderManager.getInstance(this).initLoader(0, null, this);

                    // Loads the list and then continues the add that asked for the permission.
                    ContactUtils.addContact(getActivity());
                } else {
                    OLog.v(TAG, "Contact permission has not been granted");
                    if (PermissionManager.isContactsNeverAskAgainChecked(getActivity())) {
                        PermissionManager.showContactsWarning(getActivity());
                    } else {
                        setHasOptionsMenu(false);
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onFloatingActionButtonClicked() {
        // With read access, adding starts at once; otherwise the request uses the add code so the
        // result handler finishes the add.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(),
                READ_CONTACTS) == PERMISSION_GRANTED) {
            ContactUtils.addContact(getActivity());
        } else {
            requestPermissions(new String[]{ READ_CONTACTS }, RC_ADD_CONTACTS_PERMISSION);
        }
    }
}
