/*
 * Shows a searchable list of entries of one address type, chosen by the subclass and filled by a
 * single loader. onCreate builds the toolbar and the RecyclerView with the subclass adapter.
 * onStart starts the loader once; for Private and TalkGroup lists it first waits for the contacts
 * permission, and for Crowd lists it does not. The loader callbacks show the progress bar, build a
 * loader for the type and pass its result to setData, which also toggles the empty-list message.
 * The search box filters the adapter in place and re-checks emptiness on every change; what a
 * click does is left to subclasses.
 */
package com.motorola.ptt.entry;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.entry.ui.CrowdListLoader;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AddressType;

import java.util.List;

/**
 * Activity which shows a list of items to the user.
 *
 */
public abstract class AbstractEntryPickerActivity extends BaseActivity implements EntrySelectedListener,
        LoaderManager.LoaderCallbacks<List<Entry>> {

    private static final String TAG = EntryPickerActivity.class.getSimpleName();
    /**
     * Request code that ties the contacts permission request to its result callback.
     */
    private static final int RC_CONTACTS_PERMISSION = 1;

    /**
     * Id of the only loader this activity uses; onStart, onDestroy and the loader callbacks all
     * refer to it.
     */
    private static final int LOADER_ENTRIES = 0;

    protected EntryPickerAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;
    protected AddressType mAddressType;

    /**
     * Work to resume once the permission result arrives; it is set only while a request is pending
     * and cleared after any result.
     */
    private Runnable mPermissionRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry_picker);

        // Read first, since the title, loader choice, search hint and empty-list text all switch
        // on it.
        mAddressType = getAddressType();
        OLog.v(TAG, "Initialized with type: " + mAddressType.name());

        mProgressBar = findViewById(com.motorola.mototalk.R.id.progress_bar);
        mRecyclerView = findViewById(R.id.entries_recycler_view);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(this,
                        DividerItemDecoration.VERTICAL));

        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);

        final Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            switch (mAddressType) {
                case Private:
                    actionBar.setTitle(R.string.entry_picker_title_contact);
                    break;
                case Crowd:
                    actionBar.setTitle(R.string.entry_picker_title_group);
                    break;
                case TalkGroup:
                    actionBar.setTitle(R.string.entry_picker_title_talkgroup);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skips initLoader when the loader already exists, for example when the activity is
        // started again after being stopped; the existing loader then redelivers its cached list.
        if (LoaderManager.getInstance(this).getLoader(LOADER_ENTRIES)
                == null) {
            switch(mAddressType) {
                case Private:
                case TalkGroup:
                    // Private and talkgroup entries are read from the phone's contacts, so the
                    // loader starts only once READ_CONTACTS is granted, either now or later in
                    // onRequestPermissionsResult.
                    requestContactsPermission(new Runnable() {
                        @Override
                        public void run() {
                            LoaderManager.getInstance(AbstractEntryPickerActivity.this)
                                         .initLoader(LOADER_ENTRIES, null, AbstractEntryPickerActivity.this);
                        }
                    });
                    break;
                case Crowd:
                    // Crowd entries are read through CrowdDAO rather than the contacts provider,
                    // so no permission is requested.
                    LoaderManager.getInstance(this).initLoader(LOADER_ENTRIES, null, this);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroying the loader resets it, which clears its cached list and unregisters its
        // content observers.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ENTRIES);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because a single permission is requested. If it is
        // denied and the system would no longer show a rationale, for instance after the user
        // chose not to be asked again, PermissionManager shows a warning instead, since another
        // request would show no dialog.
        if (grantResults.length > 0 && requestCode == RC_CONTACTS_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mPermissionRunnable != null) {
                    mPermissionRunnable.run();
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS)) {
                    PermissionManager.showContactsWarning(this);
                }
            }
        }

        // Cleared for every result, including other request codes, so a stale runnable never runs
        // later.
        mPermissionRunnable = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search hint text depends on the address type.
        int queryHint;
        switch (mAddressType) {
            case Private:
                queryHint = R.string.search_edit_text_hint;
                break;
            case Crowd:
                queryHint = R.string.search_group_edit_text_hint;
                break;
            case TalkGroup:
                queryHint = R.string.search_talkgroup_edit_text_hint;
                break;
            default:
                queryHint = 0;
                break;
        }

        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(getString(queryHint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter filters from its full copy each time, so deleting characters widens
                // the list again. The empty message is then shown or hidden for the filtered
                // result, using the same texts as setData.
                mAdapter.filter(newText);

                TextView textViewNoDetails = findViewById(R.id.empty_text_title);
                if (mAdapter.entryIsEmpty()) {
                    String emptyListText = null;
                    switch (mAddressType) {
                        case Private:
                            emptyListText = getString(R.string.entry_picker_empty_list_contact);
                            break;
                        case Crowd:
                            emptyListText = getString(R.string.entry_picker_empty_list_group);
                            break;
                        case TalkGroup:
                            emptyListText = getString(R.string.entry_picker_empty_list_talkgroup);
                            break;
                    }
                    textViewNoDetails.setText(emptyListText);
                    textViewNoDetails.setVisibility(View.VISIBLE);
                } else {
                    textViewNoDetails.setVisibility(View.GONE);
                }

                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, closes the picker without setting a result,
        // which leaves the default canceled result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method used to set the data on the adapter
     * @param entryList the list with data
     */
    protected void setData(List<Entry> entryList) {
        // Hides the progress bar shown by onCreateLoader. A null list, which
        // requestContactsPermission passes while waiting, shows the empty-list message just as an
        // empty list does; a non-empty list is scrolled to the top and focused.
        TextView textViewNoDetails = findViewById(R.id.empty_text_title);
        mProgressBar.setVisibility(View.GONE);
        mAdapter.setData(entryList, mAddressType);

        if (entryList == null || entryList.isEmpty()) {
            String emptyListText = null;
            switch (mAddressType) {
                case Private:
                    emptyListText = getString(R.string.entry_picker_empty_list_contact);
                    break;
                case Crowd:
                    emptyListText = getString(R.string.entry_picker_empty_list_group);
                    break;
                case TalkGroup:
                    emptyListText = getString(R.string.entry_picker_empty_list_talkgroup);
                    break;
            }
            textViewNoDetails.setText(emptyListText);
            textViewNoDetails.setVisibility(View.VISIBLE);
        } else {
            textViewNoDetails.setVisibility(View.GONE);

            mRecyclerView.scrollToPosition(0);
            mRecyclerView.requestFocus();
        }
    }

    @Override
    public Loader<List<Entry>> onCreateLoader(int id, Bundle args) {
        // The progress bar stays visible until setData runs with the loaded list.
        mProgressBar.setVisibility(View.VISIBLE);

        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<List<Entry>> loader, List<Entry> data) {
        setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Entry>> loader) {
        // The loader's data is being invalidated, so the adapter drops both its shown list and its
        // full list.
        mAdapter.clear();
    }

    /**
     * Abstract method used to return the specific adapter
     * @return an EntryPickerAdapter instance
     */
    protected abstract EntryPickerAdapter createAdapter();

    /**
     * Abstract method used to return the type of address (private, crowd, etc)
     * @return AddressType instance
     */
    protected abstract AddressType getAddressType();

    @Override
    public abstract void onEntryClicked(Entry entry);

    @Override
    public void onEntrySelected(Entry entry) {
    }

    /**
     * Method used to create the specific loader
     * @return Loader specific object instance
     */
    protected Loader<List<Entry>> createLoader() {
        GenericEntryLoader<List<Entry>> loader = null;

        // Each of the three address types maps to its own loader subclass, built on the
        // application context; being an AsyncTaskLoader, the loader runs its query off the main
        // thread.
        switch(mAddressType) {
            case Private:
                loader = new ContactListLoader(getApplicationContext());
                break;
            case Crowd:
                loader = new CrowdListLoader(getApplicationContext());
                break;
            case TalkGroup:
                loader = new TalkgroupListLoader(getApplicationContext());
                break;
        }

        return loader;
    }

    /**
     * Method used to obtain permission from the contacts of the device
     * @param permissionRunnable Runnable which has instructions to follow if the permission was obtained
     */
    private void requestContactsPermission(Runnable permissionRunnable) {
        // If the permission is already granted, the work runs at once and nothing is stored.
        // Otherwise the runnable waits in mPermissionRunnable, the list is shown empty (which also
        // hides the progress bar), and the system dialog is requested; the answer comes back
        // through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            permissionRunnable.run();

            return;
        }

        mPermissionRunnable = permissionRunnable;
        setData(null);

        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },
                RC_CONTACTS_PERMISSION);
    }
}
