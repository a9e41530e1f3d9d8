/*
 * Lists detail rows for one media event, loaded in the background once the contacts permission
 * question has been settled. onCreate reads the address and event from the saved state, or from
 * the intent on first launch, then sets up the toolbar and list. onStart starts the loader,
 * directly when READ_CONTACTS is held or after the permission prompt is answered, and only if no
 * loader exists yet. The loader result fills MediaDetailsAdapter and hides the progress bar shown
 * in onCreateLoader.
 */
package com.motorola.ptt.details;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.conversation.ConversationEvent;

import java.util.List;

public final class MediaDetailsActivity extends BaseDetailsActivity
        implements LoaderManager.LoaderCallbacks<List<MediaDetailsItem>> {

    private static final int RC_CONTACTS_PERMISSION = 1;

    private static final int LOADER_MEDIA_DETAILS = 0;

    /**
     * Action deferred until the permission answer arrives; it runs at most once and is then
     * cleared.
     */
    private Runnable mPermissionRunnable;

    private String mConversationAddress;
    /**
     * Must be non-null by the time getBarTitle and onCreateLoader run, since both dereference it.
     */
    private ConversationEvent mConversationEvent;
    private ProgressBar mProgressBar;
    private final MediaDetailsAdapter mAdapter = new MediaDetailsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_details_activity);

        // Without saved state the intent extras are read instead, using the same keys the base
        // class copies into the saved state.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (null != savedInstanceState) {

            mConversationAddress = savedInstanceState.getString("address");
            mConversationEvent =
                    savedInstanceState.getParcelable("extra_conversation_event");
        }

        // Analytics logging is skipped when no event was supplied.
        if (null != mConversationEvent) {
            AnalyticsWrapper.logDetailsScreenOpened(mConversationEvent);
        }

        Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getBarTitle(mConversationEvent));
        }

        mProgressBar = findViewById(com.motorola.mototalk.R.id.progress_bar);

        RecyclerView recyclerView = findViewById(com.motorola.mototalk.R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, updates from setItems appear without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Loader<List<MediaDetailsItem>> loader =
                LoaderManager.getInstance(this).getLoader(LOADER_MEDIA_DETAILS);
        // A non-null loader means loading has already been started, so neither the permission
        // request nor initLoader is repeated.
        if (null == loader) {
            requestContactsPermission(new Runnable() {
                @Override
                public void run() {
                    LoaderManager.getInstance(MediaDetailsActivity.this)
                            .initLoader(LOADER_MEDIA_DETAILS, null, MediaDetailsActivity.this);
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoaderManager.getInstance(this).destroyLoader(LOADER_MEDIA_DETAILS);
    }

    @Override
    public Loader<List<MediaDetailsItem>> onCreateLoader(int id, Bundle args) {

        // The progress bar is shown when the loader is created and hidden again in onLoadFinished.
        mProgressBar.setVisibility(View.VISIBLE);

        // The event's subtype int is an ordinal into EventMediaSubtype and must be in range; the
        // resulting subtype is passed to the loader.
        ConversationEvent.EventMediaSubtype subtype =
                ConversationEvent.EventMediaSubtype.values()[mConversationEvent.getSubtype()];

        return new MediaDetailsListLoader(getApplicationContext(), mConversationAddress,
                mConversationEvent.getId(), subtype);
    }

    @Override
    public void onLoadFinished(Loader<List<MediaDetailsItem>> loader, List<MediaDetailsItem> data) {
        mProgressBar.setVisibility(View.GONE);
        mAdapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaDetailsItem>> loader) {
        // Clearing the adapter drops rows built from the reset loader's data.
        mAdapter.clear();
    }

    /**
     * With READ_CONTACTS already granted the action runs at once; otherwise it is stored and the
     * system prompt is shown.
     */
    private void requestContactsPermission(final Runnable runnable) {
        if (ActivityCompat
                .checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            runnable.run();

        } else {
            mPermissionRunnable = runnable;
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.READ_CONTACTS},
                    RC_CONTACTS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        /*
         * Contacts permission request answered
         */
        if (grantResults.length > 0 && requestCode == RC_CONTACTS_PERMISSION) {
            if (null != mPermissionRunnable) mPermissionRunnable.run();
        }
        // Cleared for every request code, so a stale action is never run by a later answer.
        mPermissionRunnable = null;
    }
}
