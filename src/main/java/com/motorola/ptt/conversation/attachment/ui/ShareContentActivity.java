/*
 * Takes content shared into the app through ACTION_SEND or ACTION_SEND_MULTIPLE, sorts the shared
 * URIs by MIME subtype, and checks them against the device's own capabilities and a count limit
 * held in preferences. It then lists possible targets through a LoaderManager, after onStart has
 * checked login and the service-enabled preference and loadList has asked for READ_CONTACTS.
 * Tapping a target stores it in mEntry and runs trySend, whose background task checks whether a
 * crowd is active and what the target can receive. When no capabilities are cached yet, the answer
 * arrives later through onCapabilitiesUpdate or onFail. A confirmation fragment then reads the
 * share intent again and either sends text through ContentManager or uploads the URIs with
 * MultipleSenderTask. The per-type counters filled in onCreate drive the limit checks, the storage
 * permission request and isTargetCapable.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.logout.ui.ActivationDialog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the loader callback for the target list, the listener for service activation and the
 * listener for target capability updates, so results from all three come back into this activity.
 */
public final class ShareContentActivity extends BaseActivity
        implements
        LoaderManager.LoaderCallbacks<ShareListData>,
        ActivationDialog.OnActivationListener, CapabilityManager.OnTargetCapabilitiesUpdateListener {

    /**
     * Asks the user to confirm a send to the chosen target, then performs the send using the host
     * activity's own intent.
     */
    public static class ConfirmationDialogFragment extends DialogFragment {
        private static final String EXTRA_ADDRESS = "extra_address";
        private static final String EXTRA_DISPLAY_NAME = "extra_display_name";

        /**
         * The name and address go into the arguments bundle, so they are restored if the framework
         * recreates the fragment.
         */
        public static ConfirmationDialogFragment newInstance(String name, String address) {
            Bundle args = new Bundle();
            args.putString(EXTRA_DISPLAY_NAME, name);
            args.putString(EXTRA_ADDRESS, address);
            ConfirmationDialogFragment result = new ConfirmationDialogFragment();
            result.setArguments(args);
            return result;
        }

        /**
         * The message is filled in with the display name; Cancel has a null listener and only
         * dismisses, while Send passes the stored address to send.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle arguments = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(
                            getString(R.string.share_content_confirmation,
                                    arguments.getString(EXTRA_DISPLAY_NAME)))
                    .setNegativeButton(R.string.cancel_label, null)
                    .setPositiveButton(R.string.send_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConfirmationDialogFragment.this
                                    .send(arguments.getString(EXTRA_ADDRESS));
                        }
                    }).create();
        }

        /**
         * Returns quietly when the fragment is no longer attached, because every later step needs
         * the activity and its intent.
         */
        private void send(final String address) {
            if (getActivity() == null) {
                return;
            }

            Activity activity = getActivity();

            Intent intent = getActivity().getIntent();
            String action = intent.getAction();
            List<Uri> uris = new ArrayList<Uri>();
            // For a single share, EXTRA_STREAM wins; EXTRA_TEXT is used only when no stream is
            // attached, and only that case counts as a text message.
            if (Intent.ACTION_SEND.equals(action)) {
                boolean isMessage = false;
                Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    // The text is wrapped in a Uri only so that it fits the list, and it is turned
                    // back into the same string by toString before sendMessage.
                    uri = Uri.parse(intent.getStringExtra(Intent.EXTRA_TEXT));
                    isMessage = true;
                }
                uris.add(uri);
                if (!uris.isEmpty()) {
                    if (isMessage) {
                        ContentManager cm = ContentManager.getInstance();
                        // When ContentManager has no instance, nothing is sent and the activity
                        // stays open.
                        if (cm != null) {
                            cm.sendMessage(uris.get(0).toString(), address);
                            openConversationActivity(activity, address);
                            activity.finish();
                        }
                    } else {
                        // A stream share goes through MultipleSenderTask. Completion is handled in
                        // its dismiss listener: the conversation opens only when at least one item
                        // went through, the image, file and failure counts are logged, and the
                        // activity finishes either way.
                        final MultipleSenderTask multipleSenderTask = new MultipleSenderTask(
                                activity, address, uris.toArray(new Uri[0]));
                        multipleSenderTask
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        if (multipleSenderTask.getSuccessCount() > 0) {
                                            openConversationActivity(activity, address);
                                        }
                                        AnalyticsWrapper
                                                .logShareContent(
                                                        multipleSenderTask.getSentImageCount(),
                                                        multipleSenderTask.getSentFileCount(),
                                                        multipleSenderTask.getFailCount());
                                        activity.finish();
                                    }
                                });
                        // THREAD_POOL_EXECUTOR runs the upload in parallel instead of on the
                        // serial executor that plain execute() uses.
                        multipleSenderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // For a multiple share the intent's whole stream list replaces the empty list;
                // there is no text fallback on this path.
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // An empty stream list sends nothing and leaves the activity open.
                if (!uris.isEmpty()) {
                    final MultipleSenderTask multipleSenderTask = new MultipleSenderTask(activity,
                            address, uris.toArray(new Uri[0]));
                    multipleSenderTask.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (multipleSenderTask.getSuccessCount() > 0) {
                                openConversationActivity(activity, address);
                            }
                            AnalyticsWrapper.logShareContent(multipleSenderTask.getSentImageCount(),
                                    multipleSenderTask.getSentFileCount(),
                                    multipleSenderTask.getFailCount());
                            activity.finish();
                        }
                    });
                    multipleSenderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        /**
         * Passes the target under the "address" extra; each caller finishes the share activity
         * itself afterwards.
         */
        private void openConversationActivity(Activity activity, String address) {
            Intent conversationIntent = new Intent(activity, ConversationActivity.class);
            conversationIntent.putExtra("address", address);
            activity.startActivity(conversationIntent);
        }
    }

    /**
     * Outcome of trySend's background check. UNKNOWN means no capabilities were cached and a fetch
     * was started, so onPostExecute shows nothing and the capability callbacks take over.
     */
    private enum SendResult {
        SUCCESS, CROWD_INACTIVE, TARGET_NOT_CAPABLE, UNKNOWN
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static final String TAG = ShareContentActivity.class.getSimpleName();

    /**
     * The same loader id is used by both initLoader calls and by destroyLoader in onDestroy.
     */
    private static final int LOADER_SHARE_ENTRIES = 0;
    private static final String ACTIVATION_DIALOG_TAG = "activation_dialog";
    /**
     * These request codes tell the two permission flows apart in onRequestPermissionsResult.
     */
    private static final int RC_STORAGE_PERMISSION = 1;
    private static final int RC_CONTACT_PERMISSION = 2;

    /**
     * Compared against the part of the MIME type after the slash; for example, "text/x-vcard"
     * yields "x-vcard".
     */
    private static final String SUBTYPE_CONTACT = "x-vcard";
    private static final String SUBTYPE_IMAGE = "image";

    private ProgressBar mProgressBar;
    private ShareContentAdapter mAdapter;
    /**
     * Per-type counts are filled once in onCreate and read by the limit checks, the hasX helpers
     * and isTargetCapable. mMessageUriCount only goes up for a single text share, so it is 0 or 1.
     */
    private int mContactUriCount;
    private int mImageUriCount;
    private int mFileUriCount;
    private int mMessageUriCount;
    /**
     * Starts empty; a single share adds one URI, and a multiple share replaces the list with the
     * intent's list.
     */
    private List<Uri> mUris = new ArrayList<>();
    /**
     * The most recently tapped target. trySend's task copies it in onPreExecute, and the
     * capability callbacks and the permission result read it later.
     */
    private Entry mEntry;
    /**
     * Holds at most one check in flight: a new tap cancels the previous one, onStop cancels it,
     * and onPostExecute clears it.
     */
    private AsyncTask<Void, Void, SendResult> mSendTask;
    private CapabilityManager mCapabilityManager;
    private TextView mSearchHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an account, the method returns before setting the layout or any fields, and
        // onStart then sends the user to MainActivity and finishes.
        if (!isLogged()) {
            return;
        }
        setContentView(R.layout.activity_share_content);

        Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
        setSupportActionBar(toolbar);
        mProgressBar = findViewById(com.motorola.mototalk.R.id.progress_bar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.share_intent_title);
        }

        mCapabilityManager = CapabilityManager.getInstance(this);

        mAdapter = new ShareContentAdapter(this);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(mAdapter);

        // A content type counts as shareable when either of its two self-capability flags is set.
        final boolean imageCapable = mCapabilityManager.isSelfImageCapable()
                || mCapabilityManager.isSelfCrowdImageCapable();
        final boolean fileCapable = mCapabilityManager.isSelfFileCapable()
                || mCapabilityManager.isSelfCrowdFileCapable();
        final boolean contactCapable = mCapabilityManager.isSelfContactCapable()
                || mCapabilityManager.isSelfCrowdContactCapable();
        final boolean messageCapable = mCapabilityManager.isSelfMessageCapable()
                || mCapabilityManager.isSelfCrowdMessageCapable();
        mSearchHeader = (TextView) findViewById(R.id.search_header);

        // When no type is shareable at all, no click listener is set, and the cannot-share dialog
        // uses enterprise wording if the device is enterprise capable.
        if (imageCapable || fileCapable || contactCapable || messageCapable) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String mimeType = null;
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_SEND:
                        // A text share takes its MIME type from the intent and raises the message
                        // count before the loop runs.
                        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (uri == null) {
                            uri = Uri.parse(intent.getStringExtra(Intent.EXTRA_TEXT));
                            mimeType = intent.getType();
                            mMessageUriCount++;
                        }
                        mUris.add(uri);
                        break;
                    case Intent.ACTION_SEND_MULTIPLE:
                        mUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        break;
                }
            }

            int unsupportedCount = 0;
            int contactCount = 0;

            // mimeType is looked up for each URI. A text share keeps the type taken from the
            // intent when it has one.
            for (Uri uri : mUris) {
                // For stream shares mMessageUriCount is 0, so the type is looked up again for each
                // URI instead of reusing the previous one.
                if (mimeType == null || mMessageUriCount == 0) {
                    mimeType = MediaUtils.getMimeType(this, uri);
                }

                boolean filterSuccess = false;

                // A URI with no known type, or one rejected by filterMimeType, falls through as
                // unsupported.
                if (mimeType != null && MediaUtils.filterMimeType(mimeType)) {
                    // The subtype is the second slash-separated part, which is the part the switch
                    // compares against the subtype constants.
                    String subtype = mimeType.split("/")[1];
                    switch (subtype) {
                        case SUBTYPE_IMAGE:
                            if (imageCapable) {
                                mImageUriCount++;
                                filterSuccess = true;
                            }
                            break;
                        case SUBTYPE_CONTACT:
                            if (contactCapable) {
                                mContactUriCount++;
                                filterSuccess = true;
                                // A multi-vcard URI holds several contacts joined by ':' in its
                                // last path segment, so "a:b:c" adds 3 to contactCount while
                                // mContactUriCount goes up by only 1.
                                List<String> pathSegments = uri.getPathSegments();
                                if (pathSegments.contains("as_multi_vcard")) {
                                    String segment = uri.getLastPathSegment();
                                    Objects.requireNonNull(segment);
                                    contactCount += segment.split(":").length;
                                } else {
                                    contactCount++;
                                }
                            }
                            break;
                        default:
                            // A text share on a message-capable device is accepted without
                            // counting as a file, and the break leaves the switch. Otherwise the
                            // item counts as a file when file sharing is allowed.
                            if (messageCapable) {
                                if (mMessageUriCount > 0) {
                                    filterSuccess = true;
                                    break;
                                }
                            }
                            if (fileCapable) {
                                mFileUriCount++;
                                filterSuccess = true;
                            }
                            break;
                    }
                }

                // Any URI that no capable branch accepted is counted toward the all-unsupported
                // check below.
                if (!filterSuccess) {
                    unsupportedCount++;
                }
            }

            // Counts the items that were accepted, plus the text message if there was one.
            int totalAllowedFiles = mContactUriCount + mImageUriCount + mFileUriCount
                    + mMessageUriCount;
            // The limit comes from the default shared preferences and is 10 when the preference is
            // not set.
            int maxAttachedFile = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("preference_max_file_count", 10);

            // A zero total means nothing was accepted, so the non-enterprise cannot-share dialog
            // ends the activity.
            if (totalAllowedFiles == 0) {
                showCantShareDialog(false);
            } else {
                // When every URI was rejected, the unsupported dialog is shown and it finishes the
                // activity on dismiss.
                if (mUris.size() == unsupportedCount) {
                    showUnsupportedContentDialog();
                } else {
                    // The checks run in order and only the first limit that is exceeded shows a
                    // dialog. For example, with a limit of 10, 6 files and 5 images make 11 and
                    // hit this first branch; each of these dialogs finishes the activity on
                    // dismiss.
                    if (mFileUriCount > maxAttachedFile
                            || mFileUriCount + mImageUriCount > maxAttachedFile) {
                        showMaxFileCountExceeded(R.plurals.image_limit_exceeded_message,
                                maxAttachedFile);
                    } else if (mImageUriCount > maxAttachedFile) {
                        showMaxFileCountExceeded(R.plurals.file_limit_exceeded_message,
                                maxAttachedFile);
                    } else if (mContactUriCount > 0 && contactCount > maxAttachedFile) {
                        /*
                         * share contact: should show warning only if the selected
                         * contact have more than limit.
                         */
                        showMaxFileCountExceeded(R.plurals.contact_limit_exceeded_message,
                                maxAttachedFile);
                    }
                }
            }

            // The tapped entry is stored before any permission request, so the permission callback
            // can still send to it.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Entry entry = (Entry) mAdapter.getItem(i);

                    if (entry != null) {
                        mEntry = entry;
                        // WRITE_EXTERNAL_STORAGE is needed only when images are included; if it is
                        // missing, the flow continues in onRequestPermissionsResult under
                        // RC_STORAGE_PERMISSION.
                        if (hasImage()) {

                            if (ActivityCompat.checkSelfPermission(ShareContentActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                trySend();
                            } else {
                                ActivityCompat.requestPermissions(ShareContentActivity.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, RC_STORAGE_PERMISSION);
                            }
                        } else {
                            trySend();
                        }
                    }
                }
            });
        } else {
            // Without any capability, the list is never made clickable.
            showCantShareDialog(mCapabilityManager.isSelfEnterpriseCapable());
        }
    }

    /**
     * Defaults to true, so a missing preference counts as an enabled service.
     */
    private boolean isServiceEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("service_enabled", true);
    }

    /**
     * Called once the activation dialog reports the service as active, and it loads the list that
     * onStart held back.
     */
    @Override
    public void onActivated() {
        loadList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no account, MainActivity is started with a cleared task and this activity finishes.
        if (!isLogged()) {
            Intent newIntent = new Intent(this, MainActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(newIntent);
            finish();
        } else if (!isServiceEnabled()) {
            FragmentManager fm = getSupportFragmentManager();
            // The tag lookup stops a second activation dialog from stacking when onStart runs
            // again while the service is still disabled.
            if (fm.findFragmentByTag(ACTIVATION_DIALOG_TAG) == null) {
                ActivationDialog fragment = new ActivationDialog();
                // The dialog cannot be cancelled, so the list loads only by way of onActivated.
                fragment.setCancelable(false);
                fragment.setRetainInstance(false);
                fragment.show(getSupportFragmentManager(), ACTIVATION_DIALOG_TAG);
            }
        } else {
            loadList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling stops the pending result dialogs from showing once the activity is no longer
        // visible, because a cancelled AsyncTask runs onCancelled instead of onPostExecute.
        if (mSendTask != null) {
            mSendTask.cancel(true);
        }
    }

    /**
     * The dialog cannot be cancelled, so the activity ends only through Got it.
     */
    private void showCantShareDialog(boolean isEnterprise) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sorry);
        int message = isEnterprise ? R.string.cant_share_content_enterprise : R.string.cant_share_content_no_capability;
        builder.setMessage(message);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setQueryHint(getString(R.string.share_search_hint));
        // Each query change filters the adapter and updates the header with the match count;
        // returning false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mAdapter.filter(s);
                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                mSearchHeader.setText(getResources().getQuantityString(R.plurals.search_found_count,
                        mAdapter.getFoundItemsCount(), mAdapter.getFoundItemsCount()));
                return false;
            }
        });
        // The search header is visible only while the search view is expanded; returning true lets
        // the expand or collapse go ahead.
        menu.findItem(R.id.search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSearchHeader.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchHeader.setVisibility(View.GONE);
                return true;
            }
        });

        return true;
    }

    @Override
    @NonNull public Loader<ShareListData> onCreateLoader(int id, Bundle args) {
        // The progress bar stays visible until onLoadFinished hides it. The loader gets the
        // application context rather than the activity.
        mProgressBar.setVisibility(View.VISIBLE);
        return new ShareListLoader(this.getApplicationContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ShareListData> loader, ShareListData shareListData) {
        // The empty title appears only when the loaded data is empty.
        findViewById(R.id.empty_text_title).setVisibility(shareListData.isEmpty() ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mAdapter.setData(shareListData);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ShareListData> loader) {
        // Drops the adapter's data when the loader is reset, so it no longer shows the old list.
        mAdapter.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the list loader when the activity is destroyed.
        LoaderManager.getInstance(this).destroyLoader(LOADER_SHARE_ENTRIES);

    }

    /**
     * With READ_CONTACTS granted, initLoader starts the loader or reuses an existing one with this
     * id. Otherwise permission is requested, and the callback starts the loader whether or not it
     * was granted.
     */
    private void loadList() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            LoaderManager.getInstance(this).initLoader(LOADER_SHARE_ENTRIES, null, this);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.READ_CONTACTS
                    }, RC_CONTACT_PERMISSION);
        }
    }

    /**
     * Cancels any earlier check, so only the newest tap can lead to a dialog. The new task runs on
     * AsyncTask's default serial executor.
     */
    private void trySend() {
        if (mSendTask != null) {
            mSendTask.cancel(true);
        }
        mSendTask = new AsyncTask<Void, Void, SendResult>() {
            private Entry mSelectedEntry;

            @Override
            protected void onPreExecute() {
                // Copies mEntry on the UI thread before the background work, so a later tap does
                // not change the address being checked.
                mSelectedEntry = mEntry;
            }

            @Override
            protected SendResult doInBackground(Void... voids) {
                SendResult sendResult = SendResult.UNKNOWN;
                String address = mSelectedEntry.getAddress();
                // A crowd address whose crowd is inactive stops here with CROWD_INACTIVE and skips
                // the capability check; the CrowdDAO lookup runs on the background thread.
                if (PttUtils.isValidCrowdAddress(address)
                        && !new CrowdDAO().isCrowdActive(ShareContentActivity.this, address)) {
                    sendResult = SendResult.CROWD_INACTIVE;
                } else {
                    Capabilities capabilities = mCapabilityManager.getCapabilitiesForAddress(address);
                    // With no cached capabilities, an update is requested with this activity as
                    // the listener, and the result stays UNKNOWN.
                    if (capabilities == null) {
                        mCapabilityManager.updateTargetCapabilities(address, ShareContentActivity.this);
                    } else {
                        sendResult = isTargetCapable(address)
                                ? SendResult.SUCCESS : SendResult.TARGET_NOT_CAPABLE;
                    }
                }

                return sendResult;
            }

            @Override
            protected void onPostExecute(SendResult sendResult) {
                String address = mSelectedEntry.getAddress();
                String displayName = mEntry.getDisplayName();
                // SUCCESS opens the confirmation dialog, while each failure opens its own
                // information dialog; UNKNOWN shows nothing because a callback will follow.
                switch (sendResult) {
                    case SUCCESS:
                        DialogFragment sendDialog
                                = ConfirmationDialogFragment.newInstance(displayName, address);
                        sendDialog.show(getSupportFragmentManager(), null);
                        break;
                    case CROWD_INACTIVE:
                        DialogFragment crowdInactiveDialog
                                = CrowdInactiveDialog.newInstance(displayName);
                        crowdInactiveDialog.show(getSupportFragmentManager(), null);
                        break;
                    case TARGET_NOT_CAPABLE:
                        DialogFragment capabilityDialog
                                = CapabilityDialogFragment.newInstance(displayName);
                        capabilityDialog.show(getSupportFragmentManager(), null);
                        break;
                    default:
                        break;
                }
                // Clearing the field means onStop and the next tap find no finished task to
                // cancel.
                mSendTask = null;
            }
        };
        mSendTask.execute();
    }

    /**
     * Each hasX helper is true when onCreate counted at least one item of that type.
     */
    private boolean hasContact() {
        return mContactUriCount != 0;
    }

    private boolean hasImage() {
        return mImageUriCount != 0;
    }

    private boolean hasFile() {
        return mFileUriCount != 0;
    }

    private boolean hasMessage() {
        return mMessageUriCount > 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_STORAGE_PERMISSION:
                // If storage is granted, the send continues for the stored mEntry. If it is
                // denied, the denial is logged and the warning is shown only when the user chose
                // not to be asked again.
                if (PermissionManager.verifyPermissions(grantResults)) {
                    trySend();
                } else {
                    OLog.v(TAG, "Storage permission has not been granted to Share Content");
                    if (PermissionManager.isStorageNeverAskAgainChecked(this)) {
                        PermissionManager.showStorageWarning(this);
                    }
                }
                break;
            case RC_CONTACT_PERMISSION:
                if (!PermissionManager.verifyPermissions(grantResults)) {
                    OLog.v(TAG, "Contact permission was not granted.");
                }
                // The list loads even without contact permission; a denial is only logged.
                LoaderManager.getInstance(this).initLoader(LOADER_SHARE_ENTRIES, null, this);
                break;
            default:
                break;
        }
    }

    private boolean isLogged() {
        // A user counts as logged in whenever a current account exists.
        return NdmAccount.getCurrentNdmAccount() != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean result = false;
        // The Home/Up button closes the share screen; other items go to the superclass.
        if (menuId == android.R.id.home) {
            finish();
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Follows the capability request made in trySend. It reads mEntry as it is at that moment and
     * shows either the confirmation or the not-capable dialog.
     */
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        String address = mEntry.getAddress();
        String displayName = mEntry.getDisplayName();
        if (isTargetCapable(address)) {
            DialogFragment sendDialog =
                    ConfirmationDialogFragment.newInstance(displayName, address);
            sendDialog.show(getSupportFragmentManager(), null);
        } else {
            DialogFragment capabilityDialog =
                    CapabilityDialogFragment.newInstance(mEntry.getDisplayName());
            capabilityDialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onCapabilitiesUpdate(Map<String, Capabilities> capabilitiesMap) {
        // do nothing
    }

    @Override
    public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
        // A failed capability update is treated the same way as a target that cannot receive the
        // content.
        DialogFragment capabilityDialog =
                CapabilityDialogFragment.newInstance(mEntry.getDisplayName());
        capabilityDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Shows why the chosen target cannot receive the content. Got it only dismisses the dialog, so
     * the activity stays open for another choice.
     */
    public static class CapabilityDialogFragment extends DialogFragment {
        private static final String EXTRA_DISPLAY_NAME = "extra_display_name";

        public static CapabilityDialogFragment newInstance(String name) {
            Bundle args = new Bundle();
            args.putString(EXTRA_DISPLAY_NAME, name);
            CapabilityDialogFragment result = new CapabilityDialogFragment();
            result.setArguments(args);
            return result;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setTitle(arguments.getString(EXTRA_DISPLAY_NAME))
                    .setMessage(R.string.cant_share_content_to)
                    .setPositiveButton(R.string.got_it, null)
                    .create();
        }
    }

    /**
     * Tells the user that the chosen crowd is inactive. Dismissing it leaves the activity open.
     */
    public static class CrowdInactiveDialog extends DialogFragment {
        private static final String EXTRA_DISPLAY_NAME = "extra_display_name";

        public static CrowdInactiveDialog newInstance(String displayName) {
            Bundle args = new Bundle();
            args.putString(EXTRA_DISPLAY_NAME, displayName);
            CrowdInactiveDialog dialog = new CrowdInactiveDialog();
            dialog.setArguments(args);
            return dialog;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            // requireNonNull throws at once if the fragment is detached, instead of passing a null
            // context to the builder.
            return new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setTitle(arguments.getString(EXTRA_DISPLAY_NAME))
                    .setMessage(R.string.crowd_inactive)
                    .setPositiveButton(R.string.got_it, null)
                    .create();
        }
    }

    /**
     * True when the target supports at least one type that is present. For example, a share with
     * images and files still passes for a target that can only receive files.
     */
    private boolean isTargetCapable(String address) {
        return (hasImage() && mCapabilityManager.isTargetImageCapable(address))
                || (hasFile() && mCapabilityManager.isTargetFileCapable(address))
                || (hasContact() && mCapabilityManager.isTargetContactCapable(address))
                || (hasMessage() && mCapabilityManager.isTargetMessageCapable(address));
    }

    /**
     * Any dismissal, including Back, finishes the activity, because nothing in the share can be
     * sent.
     */
    private void showUnsupportedContentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sorry);
        builder.setMessage(R.string.share_content_unsupported);
        builder.setPositiveButton(R.string.got_it, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * The limit both chooses the plural form and fills in the message, and any dismissal finishes
     * the activity.
     */
    private void showMaxFileCountExceeded(int pluralViewId, int maxFileCount) {
        String message = getResources().getQuantityString(pluralViewId, maxFileCount, maxFileCount);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.limit_exceeded);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.got_it, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        builder.show();
    }
}
