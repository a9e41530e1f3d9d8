/*
 * Shows the conversation events for one address, bounded by an initial and a last event from the
 * launch intent, with the contact's name as the toolbar subtitle. onCreate registers a
 * dispatch-connection listener that drives the volume bar, sets up the list and starts a loader
 * whose result fills CallDetailsAdapter. On resume, contact info is loaded in the background while
 * no lookup URI is known; the result sets the subtitle, the profile address and a content observer
 * on the contact, and rebuilds the options menu. A long press on an event row offers delete, which
 * asks for confirmation and removes the event on a worker thread. onDestroy undoes the listener,
 * observer, player and loader.
 */
package com.motorola.ptt.details;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.conversation.ui.ConversationListItemsLoader;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.util.ArrayList;
import java.util.List;

public class EventDetailsActivity extends BaseDetailsActivity implements LoaderManager.LoaderCallbacks<ConversationAdapterData> {

    private static final String TAG = "EventDetailsActivity";

    private static final int LOADER_EVENTS = 0;
    private CallDetailsAdapter mEventsAdapter;
    /**
     * Event the screen was opened for; must be present in the launch extras, since getBarTitle and
     * onCreateLoader dereference it.
     */
    private ConversationEvent mInitialEvent;
    /**
     * Optional upper bound of the loaded range; when absent, -1 is passed to the loader.
     */
    private ConversationEvent mLastEvent;
    /**
     * Set once a contact with a lookup URI is found; while non-null, onResume skips reloading and
     * onDestroy unregisters the content observer.
     */
    private Uri mContactLookupUri;
    /**
     * Address whose contact is shown: the initial event's originator for a crowd address,
     * otherwise mAddress; a non-empty value adds the profile menu item.
     */
    private String mOriginator;
    /**
     * Address sent to the profile screen: the contact's UFMI when a contact was found, otherwise
     * mAddress.
     */
    private String mContactUfmi;
    private ContentObserver mContentObserver;
    private MainService.IDispatchConnectionListener mIDispatchConnectionListener;
    /**
     * Static reference to the VoiceNotePlayer singleton; it is paused in onPause and reset in
     * onDestroy and when the media it holds is deleted.
     */
    private static VoiceNotePlayer sPlayer;

    /* UI */
    private TopBarFragment mVolumeBarFragment;
    private TextView mTextViewEmptyEvents;

    private static final int RC_VIEW_CONTACT_PERMISSION = 1;
    /**
     * Request code for storage access; its answer is handled in onRequestPermissionsResult by
     * updating and refreshing mEventsAdapter.
     */
    static final int RC_STORAGE_PERMISSION = 2;


    private static final int MENU_ITEM_PROFILE = 1;
    private static final int MENU_ITEM_DELETE = 2;

    /**
     * Event whose row opened the context menu, taken from the view tag and cleared once delete is
     * chosen.
     */
    private ConversationEvent mSelectedConversationEvent = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_detail);

        mVolumeBarFragment = new TopBarFragment();

        // commitAllowingStateLoss lets the transaction run even after state has been saved,
        // accepting that it may be lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.volume_frame, mVolumeBarFragment).commitAllowingStateLoss();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the intent has extras, this address replaces the value the base class set from
            // the saved state.
            mAddress = extras.getString("address");
            mInitialEvent = extras.getParcelable("extra_initial_conversation_event");
            mLastEvent = extras.getParcelable("extra_last_conversation_event");
        }

        // The listener maps dispatch state changes and disconnects onto the volume bar and accepts
        // every connection through canHandleConnection.
        mIDispatchConnectionListener = new MainService.IDispatchConnectionListener() {

            @Override
            public void onDispatchStateChanged(final DispatchCall.State newState) {
                mVolumeBarFragment.updateUiForDispatchCallState(newState);
            }

            @Override
            public void onDispatchDisconnect(final DispatchConnection connection) {
                mVolumeBarFragment.updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
            }

            @Override
            public boolean canHandleConnection(final DispatchConnection connection) {
                return true;
            }
        };

        // Registered under mAddress; onDestroy removes it with the same address and listener
        // instance, so the two must stay paired.
        MainApp.getInstance().getMainServiceBinder()
                .addDispatchConnectionListener(mAddress, mIDispatchConnectionListener);

        AnalyticsWrapper.logDetailsScreenOpened(mInitialEvent);

        Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getBarTitle(mInitialEvent));
        }


        sPlayer = VoiceNotePlayer.getInstance();

        RecyclerView recyclerView = findViewById(R.id.list);

        mEventsAdapter = new CallDetailsAdapter(this);
        recyclerView.setAdapter(mEventsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        defaultItemAnimator.setSupportsChangeAnimations(false);//Fix blink on item change
        recyclerView.setItemAnimator(defaultItemAnimator);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL));

        mTextViewEmptyEvents = findViewById(R.id.textview_empty_details);

        // The observer watches the contact lookup URI registered in updateUI. On the first change
        // it unregisters itself and reloads contact info, and updateUI registers it again when the
        // reload finds a contact with a lookup URI.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getContentResolver()
                        .unregisterContentObserver(mContentObserver); // Looks like we need
                                                                      // to register again for
                                                                      // future notifications.
                loadContactInfo();
            }
        };

        // Loader id 0 with no arguments; onCreateLoader builds it from mAddress and the event ids.
        LoaderManager.getInstance(this).initLoader(LOADER_EVENTS, null, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;

        // Volume keys go to the volume bar; a key the bar reports as unhandled, and any other key,
        // fall through to default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                handled = mVolumeBarFragment.increaseVolume();
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handled = mVolumeBarFragment.decreaseVolume();
                break;

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause(){
        super.onPause();
        // The shared player is paused and every row is rebound so the list reflects the paused
        // player.
        sPlayer.pause();
        mEventsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Contact info is fetched only until a lookup URI is known; after that the content
        // observer triggers reloads.
        if(mContactLookupUri == null) {
            loadContactInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once contacts permission is granted, contact info is reloaded if no lookup URI is known
        // yet and the native contact screen is requested again.
        if (requestCode == RC_VIEW_CONTACT_PERMISSION) {
            boolean permissionGranted = PermissionManager.verifyPermissions(grantResults);
            if (permissionGranted) {
                if (mContactLookupUri == null) {
                    loadContactInfo();
                }
                // The contact load above runs in the background, so this call only opens the
                // contact when a lookup URI was already known.
                showNativeContactDetail();
            } else {
                OLog.v(TAG, "Contact permission has not been granted");
                if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                    PermissionManager.showContactsWarning(this);
                }
            }
        } else if (requestCode == RC_STORAGE_PERMISSION) {
            boolean permissionGranted = PermissionManager.verifyPermissions(grantResults);
            if (permissionGranted) {
                mEventsAdapter.onReceiveStoragePermission();
                mEventsAdapter.notifyDataSetChanged();
            } else {
                OLog.v(TAG, "Contact permission has not been granted");
                if(PermissionManager.isStorageNeverAskAgainChecked(this)) {
                    PermissionManager.showStoragePermissionDeniedDialog(this, null,
                            R.string.storage_permission_denied);
                }
            }
        }
    }

    private void loadContactInfo() {
      // For a crowd address the contact shown is the initial event's originator rather than the
      // crowd address itself.
      if (PttUtils.isValidCrowdAddress(mAddress)) {
        mOriginator = mInitialEvent.getOriginatorAddress();
      } else mOriginator = mAddress;
        // A null originator is treated as the local user: the device owner's own contact is loaded
        // if contacts permission is held, otherwise the subtitle is set without a contact.
        if (mOriginator == null) {
            if (PermissionManager.hasContactsPermissions(this)) {
                AsyncTask<Void, Void, Contact> task = new AsyncTask<Void, Void, Contact>() {
                    @Override
                    protected Contact doInBackground(Void... voids) {
                        return Contact.getMeContact(getApplicationContext());
                    }

                    @Override
                    protected void onPostExecute(Contact contact) {
                        // Results that arrive after the activity is finishing are dropped.
                        if (!isFinishing()) {
                            updateUI(null, contact);
                        }
                    }
                };

                task.execute();
            } else {
                // This will update the UI without trying to load the contact
                updateUI(null, null);
            }
        } else {
            // ContactLoadTask is told whether contacts may be read; its result, possibly null, is
            // handed to updateUI with the originator.
            ContactLoadTask task = new ContactLoadTask(this,
                        PermissionManager.hasContactsPermissions(this)) {

                @Override
                protected void onPostExecute(Contact contact) {
                    if (!isFinishing()) {
                        updateUI(mOriginator, contact);
                    }
                }
            };
            task.execute(mOriginator);
        }
    }

    /**
     * With a contact, the lookup URI, UFMI and display name come from it; without one, the profile
     * address falls back to mAddress and the subtitle to the raw number. Example: phoneNumber null
     * and contact null give the "me" subtitle and mContactUfmi = mAddress.
     */
    private void updateUI(String phoneNumber, Contact contact) {
        if (contact != null) {
            mContactLookupUri = contact.getLookupUri();
            mContactUfmi = contact.getUfmi();
            setSubtitle(phoneNumber, contact.getDisplayName());
            // Registration repeats for each contact result with a lookup URI; the observer
            // unregisters itself on change before the reload that leads back here.
            if(mContactLookupUri != null) {
                getContentResolver().registerContentObserver(mContactLookupUri,
                        true, mContentObserver);
            }
        } else {
            mContactUfmi = mAddress;
            setSubtitle(phoneNumber, phoneNumber);
        }
    }

    private void setSubtitle(String phoneNumber, String displayName) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(
                    TextUtils.isEmpty(phoneNumber) ? getString(R.string.contact_me) : displayName);
        }
        // Rebuilding the menu lets onCreateOptionsMenu add the profile item now that mOriginator
        // is set.
        invalidateOptionsMenu();
    }

    @Override
    public Loader<ConversationAdapterData> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_EVENTS) {
            long currentTopEventId = mLastEvent != null ? mLastEvent.getId() : -1L;
            // The loader covers events for mAddress from the initial event's id up to the last
            // event's id, or -1 when there is none.
            return new ConversationListItemsLoader(this, mAddress, mInitialEvent.getId(),
                    currentTopEventId);
        } else {
            throw new IllegalArgumentException("An invalid id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<ConversationAdapterData> loader,
                               ConversationAdapterData data) {
        if (loader.getId() == LOADER_EVENTS) {
            List<ConversationListItem> items = data.getConversationListItems();
            // Only the second list item's events are shown; with fewer than two items the list is
            // empty. Example: 3 items give the events of items.get(1), 1 item gives an empty list
            // and the empty-state text becomes visible.
            List<ConversationEvent> events = items.size() >= 2 ? items.get(1).getEvents() :
                    new ArrayList<>();
            mEventsAdapter.setEvents(events);
            mEventsAdapter.notifyDataSetChanged();
            mTextViewEmptyEvents
                    .setVisibility(mEventsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public void onLoaderReset(Loader<ConversationAdapterData> loader) {

    }

    private void showNativeContactDetail() {
        // The check receives RC_VIEW_CONTACT_PERMISSION, and the answer to that request code is
        // handled in onRequestPermissionsResult, which calls this method again when granted.
        if (PermissionManager.hasContactsPermissions(this, RC_VIEW_CONTACT_PERMISSION)) {
            if (mContactLookupUri != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, mContactLookupUri);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } else {
            OLog.v(TAG, "Contact permission has not been granted");
        }
    }

    private void showProfileScreen() {
        AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // mContactUfmi stays null until updateUI has run.
        intent.putExtra("address", mContactUfmi);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mEventsAdapter.destroy();

        // The observer is unregistered only when a lookup URI was found, the only case in which
        // updateUI registers it.
        if(mContactLookupUri != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        // Resetting the static player releases the current voice note before the screen goes away.
        sPlayer.reset();
        getLoaderManager().destroyLoader(LOADER_EVENTS);

        MainApp.getInstance().getMainServiceBinder()
                .removeDispatchConnectionListener(mAddress, mIDispatchConnectionListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == MENU_ITEM_PROFILE) {
            handled = true;
            showProfileScreen();
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The profile item appears only once an originator is known; setSubtitle invalidates the
        // menu so it is rebuilt after contact loading.
        if (!TextUtils.isEmpty(mOriginator)) {
            menu.add(Menu.NONE, MENU_ITEM_PROFILE, Menu.NONE, R.string.menu_view_profile);
        }

        return true;
    }

    private void showDeleteConfirmation(final ConversationEvent event) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.conversation_single_item_delete_confirm)
                .setPositiveButton(R.string.delete_entry, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final Context context = getApplicationContext();

                        // An event with media can only be deleted with write storage access;
                        // without it a toast is shown and nothing is deleted, while events without
                        // media are deleted regardless.
                        if (ActivityCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED && event.getMedia() != null) {
                            Toast.makeText(context, R.string.storage_permission_denied,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // If the player currently holds this event's media it is reset before the
                        // event is deleted.
                        if (sPlayer.getMediaId() == event.getMediaId()) {
                            sPlayer.reset();
                        }

                        // The delete runs on a plain background thread with the application
                        // context captured above, keeping storage work off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ConversationEventDAO dao = new ConversationEventDAO();
                                dao.deleteEvent(context, event);
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {

        // Each row view carries its ConversationEvent as its tag; it is kept here until a context
        // item is chosen.
        mSelectedConversationEvent = (ConversationEvent) view.getTag();

        menu.setHeaderTitle(R.string.conversation_context_menu_header);
        menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE,
                R.string.conversation_remove_from_list);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // The stored event is cleared once the confirmation is shown, so a later menu action
        // cannot reuse it.
        if (menuItemIndex == MENU_ITEM_DELETE &&
                mSelectedConversationEvent != null) {
            showDeleteConfirmation(mSelectedConversationEvent);
            mSelectedConversationEvent = null;
            return true;
        }

        return false;
    }
}
