/*
 * Shows the recent conversations from a loader in a RecyclerView. Rows can be swiped away with an
 * undo, long-pressed for a menu of call, alert, profile and group actions, and a banner at the top
 * reports a pending subscription or a pending location-tracking request. Loader results reach the
 * adapter through onLoadFinished. Swiped entries wait in mConversationsToRemove until their
 * snackbar is dismissed, and any reload in the meantime filters them out. While a swipe is active,
 * mUpdateLocked and mNeedsUpdate hold back adapter updates, and the end of the swipe forces a
 * reload. mBannerStatus is set by preference changes and by a background check on each resume, and
 * the two banner buttons read it to pick their action. The newest conversation's address is pushed
 * to InputManager as a RECENTS override on resume and after each load, and cleared on stop.
 */
package com.motorola.ptt.recents.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntrySelectedListener;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.entry.ui.FloatingActionButtonHandler;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.permission.PermissionDisclaimer;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.permission.PermissionType;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.subscription.HowToSubscribeActivity;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.tracklocation.TrackLocationDetailsActivity;
import com.motorola.ptt.tracklocation.TrackLocationManager;
import com.motorola.ptt.ui.ContextMenuRecyclerView;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Serves as the context-menu owner, the loader callback, the entry click and selection listener
 * and the floating action button handler. showHideFab casts the host activity to MainActivity, so
 * the fragment must run inside that activity.
 */
public class ConversationListFragment extends Fragment
        implements View.OnCreateContextMenuListener, LoaderManager.LoaderCallbacks<List<NamedListItem>>,
        EntrySelectedListener, FloatingActionButtonHandler {
    /**
     * Milliseconds used both for the banner slide animation and for the root layout's transitions.
     */
    private static final int CONFIG_SHORT_ANIM_TIME = 200;
    /**
     * One id for the recents loader, shared by initLoader, by getLoader in onSelectedChanged and
     * by destroyLoader, so all three reach the same loader.
     */
    private static final int LOADER_CONVERSATIONS = 0;
    /**
     * Context-menu item ids. onContextItemSelected switches on them, so each value must stay
     * distinct from the others.
     */
    private static final int MENU_ITEM_ADD_CONTACTS = 4;
    private static final int MENU_ITEM_ADD_CONTACT_TO_GROUP = 11;
    private static final int MENU_ITEM_CALL_CROWD = 10;
    private static final int MENU_ITEM_DELETE = 3;
    private static final int MENU_ITEM_DIRECT_CALL = 2;
    private static final int MENU_ITEM_JOIN_GROUP = 8;
    private static final int MENU_ITEM_PTT_GROUP = 6;
    private static final int MENU_ITEM_SEND_ALERT = 1;
    private static final int MENU_ITEM_VIEW_CROWD = 9;
    private static final int MENU_ITEM_VIEW_GROUP = 7;
    private static final int MENU_ITEM_VIEW_PROFILE_CONTEXT = 5;
    /**
     * Request codes passed with permission requests and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISION = 1;
    private static final int REQUEST_WRITE_CONTACTS_PERMISSION = 0;
    private static final String TAG = "ConversationListFragment";
    /**
     * A snapshot taken in onViewCreated and refreshed by checkTrackLocationConditions. Below
     * Android Q it is always true, because background location is not a separate permission there.
     */
    private boolean hasLocationBackgroundPermission;
    private boolean hasLocationPermission;
    private ConversationListAdapter mAdapter;
    /**
     * Address waiting for the write-contacts grant. onRequestPermissionsResult adds it as a
     * contact once granted and then sets it back to null.
     */
    private String mAddress2Add;
    private View mBanner;
    /**
     * The context menu that is open now. It is closed when another menu opens or when a swipe
     * removes a row, because its row position may no longer match.
     */
    private ContextMenu mCurrentContextMenu;
    private Button mEmptyButton;
    private View mEmptyView;
    /**
     * Set when a load result or an undo arrives during a swipe or while detached. When the swipe
     * ends, onSelectedChanged uses it to force a fresh load, and onLoadFinished clears it once
     * data is applied.
     */
    private boolean mNeedsUpdate;
    private ProfileViewModel mProfileViewModel;
    private ProgressBar mProgressBar;
    private ContextMenuRecyclerView mRecycler;
    private Snackbar mSnackbar;
    /**
     * True while ItemTouchHelper reports a non-idle swipe or drag state. Adapter updates are
     * deferred while it is true, so the row under the finger is not replaced mid-gesture.
     */
    private boolean mUpdateLocked;
    /**
     * Entries swiped away but not yet removed from storage. onLoadFinished hides them from each
     * reload, and doDeleteConversations deletes them as a batch when a snackbar is dismissed.
     */
    private List<RecentEntry> mConversationsToRemove = new ArrayList<>();
    /**
     * The adapter index up to which profiles have been requested. The scroll listener moves it
     * forward by one batch per call and never past the item count.
     */
    private int mLastProfileRequestedPosition = 0;
    private BannerStatus mBannerStatus = BannerStatus.NoBanner;
    /**
     * Registered in onViewCreated and removed in onDestroyView, so it reacts to preference writes
     * only while the view exists. It does nothing when the fragment is detached or the key is
     * null; SharedPreferences passes a null key when the preferences are cleared on newer Android
     * versions.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (ConversationListFragment.this.getContext() != null && key != null) {
                boolean showBanner = true;
                boolean hasEntries = false;
                switch (key) {
                    // The text is set from the account error message on every change. The banner
                    // ends up visible exactly when the pending flag is true, and both
                    // showHideBanner calls use that same flag.
                    case "preference_subscription_pending":
                        ((TextView) ConversationListFragment.this.mBanner.findViewById(R.id.textview_banner)).setText(AccountUtils.getAccountErrorMessage(ConversationListFragment.this.getContext()));
                        if (sharedPreferences.getBoolean("preference_subscription_pending", false)) {
                            ConversationListFragment.this.mBannerStatus = BannerStatus.SubscriptionPending;
                            ConversationListFragment.this.showHideBanner(true);
                        } else {
                            ConversationListFragment.this.mBannerStatus = BannerStatus.NoBanner;
                            ConversationListFragment.this.showHideBanner(false);
                        }
                        if (!sharedPreferences.getBoolean("preference_subscription_pending", false)) {
                            showBanner = false;
                        }
                        ConversationListFragment.this.showHideBanner(showBanner);
                        break;
                    // Either track-location key re-evaluates the banner. Nothing changes unless
                    // tracking is enabled, so turning tracking off leaves the banner as it was.
                    case "preference_track_location_enabled":
                    case "preference_track_location_response":
                        if (sharedPreferences.getBoolean("preference_track_location_enabled", false)) {
                            // Only a PENDING answer shows the banner. It relabels button_hide as
                            // "learn more" and button_how as "allow", and the click handlers in
                            // onViewCreated map those buttons by mBannerStatus.
                            if (sharedPreferences.getInt("preference_track_location_response", 0) == TrackLocationManager.RequestAnswer.PENDING.getValue()) {
                                String companyName = TrackLocationManager.INSTANCE.getCompanyName(ConversationListFragment.this.getContext());
                                ((TextView) ConversationListFragment.this.mBanner.findViewById(R.id.textview_banner)).setText(ConversationListFragment.this.getResources().getString(R.string.description_track_location_dialog, companyName));
                                ((Button) ConversationListFragment.this.mBanner.findViewById(R.id.button_hide)).setText(ConversationListFragment.this.getResources().getString(R.string.learn_more_button_dialog));
                                ((Button) ConversationListFragment.this.mBanner.findViewById(R.id.button_how)).setText(ConversationListFragment.this.getResources().getString(R.string.allow_button_dialog));
                                ConversationListFragment.this.mBannerStatus = BannerStatus.TrackLocation;
                                ConversationListFragment.this.showHideBanner(true);
                            } else {
                                ConversationListFragment.this.mBannerStatus = BannerStatus.NoBanner;
                                ConversationListFragment.this.showHideBanner(false);
                            }
                            // The empty view follows the adapter. isValidAdapter is true only for
                            // a non-null, non-empty adapter, so the placeholder is hidden only
                            // when there are rows.
                            if (ConversationListFragment.this.isValidAdapter()) {
                                hasEntries = true;
                            }
                            ConversationListFragment.this.mEmptyView.setVisibility(hasEntries ? View.GONE : View.VISIBLE);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    };
    /**
     * Requests public profiles in batches of ProfileUtils.getProfileRequestValue() adapter items,
     * walking forward through the list from where the last batch stopped.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs for zero or upward movement. RecyclerView also calls onScrolled with 0,0 after
            // a layout changes the visible range, which triggers the first batch without any user
            // scroll.
            if (dy <= 0) {
                // Example: the position starts at 0, the batch size is 10 and there are 25 items.
                // Calls request ranges 0–10, then 10–20. Next, 30 exceeds 25, so the end is
                // clamped to 25 and the range is 20–25. Later calls get start 25 and end 25, an
                // empty range.
                int newPosition = ConversationListFragment.this.mLastProfileRequestedPosition + ProfileUtils.getProfileRequestValue();
                boolean pastEnd = false;
                if (newPosition > ConversationListFragment.this.mAdapter.getItemCount()) {
                    pastEnd = true;
                }
                int startPosition = ConversationListFragment.this.mLastProfileRequestedPosition;
                ConversationListFragment.this.mLastProfileRequestedPosition = !pastEnd ? newPosition : ConversationListFragment.this.mAdapter.getItemCount();
                List<Profile> profilesToRequest = new ArrayList<>();
                for (NamedListItem item : ConversationListFragment.this.mAdapter.getRangeItem(startPosition, ConversationListFragment.this.mLastProfileRequestedPosition)) {
                    // Only Entry items whose address passes PttUtils.isValidPttAddress get a
                    // Profile. Other row types and invalid addresses are skipped, but they still
                    // count toward the batch position.
                    if (item instanceof Entry) {
                        Entry entry = (Entry) item;
                        if (PttUtils.isValidPttAddress(entry.getAddress())) {
                            profilesToRequest.add(new Profile(entry.getAddress()));
                        }
                    }
                }
                // Called even when the list is empty. Results come back through the profile
                // observer registered in onCreate, which redraws the whole list.
                ConversationListFragment.this.mProfileViewModel.requestProfiles(profilesToRequest);
            }
        }
    };

    /**
     * Which banner is on screen. It decides what button_hide and button_how do when tapped.
     */
    public enum BannerStatus {
        NoBanner,
        SubscriptionPending,
        TrackLocation
    }

    /**
     * The adapter and view model are created here, before any view exists, and live as long as the
     * fragment instance. The adapter observer toggles the empty view on full data changes;
     * onViewCreated must have set mEmptyView by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.mAdapter = new ConversationListAdapter(this);
        this.mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                ConversationListFragment.this.mEmptyView.setVisibility(ConversationListFragment.this.mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        this.mAdapter.setFocusedPosition(0);
        this.mProfileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        // Observed with the fragment as lifecycle owner, so profile results keep being delivered
        // across view recreation until the fragment is destroyed.
        this.mProfileViewModel.getProfilesResult().observe(this, new Observer<List<Profile>>() {
            @Override
            public void onChanged(List<Profile> profileResults) {
                ConversationListFragment.this.mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_list_fragment, container, false);
        return view;
    }

    /**
     * The clear-recents menu is inflated only while the fragment is visible and has rows.
     * onCreateLoader and onLoadFinished call invalidateOptionsMenu so this check runs again after
     * loading.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isVisible() && !this.mAdapter.isEmpty()) {
            inflater.inflate(R.menu.recents_list_options_menu, menu);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mProgressBar = (ProgressBar) view.findViewById(com.motorola.mototalk.R.id.progress_bar);
        this.mBanner = view.findViewById(R.id.layout_banner);
        this.mRecycler = (ContextMenuRecyclerView) view.findViewById(R.id.recents_recycler);
        this.mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.mRecycler.setAdapter(this.mAdapter);
        if (getContext() != null) {
            this.mRecycler.addItemDecoration(new RecentListDividerItemDecoration(getContext()));
        }
        registerForContextMenu(this.mRecycler);
        // Attaches the swipe-to-delete handling defined in ItemTouchCallback.
        new ItemTouchHelper(new ItemTouchCallback()).attachToRecyclerView(this.mRecycler);
        this.mEmptyView = view.findViewById(R.id.empty);
        this.mEmptyButton = (Button) view.findViewById(R.id.button_call_user);
        this.mEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationListFragment.this.onFloatingActionButtonClicked();
            }
        });
        // initLoader reuses a loader that already has this id and delivers its last result again.
        // Otherwise it calls onCreateLoader, which needs mProgressBar and mEmptyView, both
        // assigned above.
        LoaderManager.getInstance(this).initLoader(LOADER_CONVERSATIONS, null, this);
        this.mRecycler.addOnScrollListener(this.mScrollListener);
        // Paired with the unregister in onDestroyView.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this.mOnSharedPreferenceChangeListener);
        // This expects the root ConstraintLayout to carry a LayoutTransition, which it has only
        // when layout animations are enabled for it. The delays and duration make the banner and
        // list shifts quick.
        LayoutTransition lt = ((ConstraintLayout) view.findViewById(R.id.recent_list_fragment)).getLayoutTransition();
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 50);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 50);
        lt.setDuration(CONFIG_SHORT_ANIM_TIME);
        // Initial permission snapshot. checkTrackLocationConditions takes a fresh one before it
        // acts on these values.
        this.hasLocationPermission = ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        this.hasLocationBackgroundPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        ((Button) view.findViewById(R.id.button_hide)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (ConversationListFragment.this.mBannerStatus) {
                    case SubscriptionPending:
                        AnalyticsWrapper.logSubscriptionPendingAction(AnalyticsWrapper.SubscriptionPendingAction.BANNER_DISMISS);
                        ConversationListFragment.this.mBannerStatus = BannerStatus.NoBanner;
                        ConversationListFragment.this.showHideBanner(false);
                        break;
                    case TrackLocation:
                        ConversationListFragment.this.startActivity(new Intent(ConversationListFragment.this.getActivity(), TrackLocationDetailsActivity.class));
                        break;
                    default:
                        break;
                }
            }
        });
        ((Button) view.findViewById(R.id.button_how)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (ConversationListFragment.this.mBannerStatus) {
                    case SubscriptionPending:
                        AnalyticsWrapper.logSubscriptionPendingAction(AnalyticsWrapper.SubscriptionPendingAction.BANNER_HOW);
                        ConversationListFragment.this.startActivity(new Intent(ConversationListFragment.this.getActivity(), HowToSubscribeActivity.class));
                        break;
                    case TrackLocation:
                        ConversationListFragment.this.checkTrackLocationConditions(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Checks in order: mock location first, then permissions, then whether a location provider is
     * on. Only when every check passes is ACCEPTED sent and the banner hidden. A shouldRequest
     * value of false is used after a permission result, so the method re-checks without prompting
     * again.
     */
    public void checkTrackLocationConditions(boolean shouldRequest) {
        this.hasLocationPermission = ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        this.hasLocationBackgroundPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (MainApp.isUsingMockLocation()) {
            ((BaseActivity) getActivity()).showMockLocationDialog();
        } else if (!this.hasLocationPermission || !this.hasLocationBackgroundPermission) {
            // On Q and later, when background location is missing, fine and background location
            // are requested together. Otherwise only fine location is requested. Nothing is
            // requested when shouldRequest is false.
            String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !this.hasLocationBackgroundPermission && shouldRequest) {
                PermissionDisclaimer.INSTANCE.requestPermission(getActivity(), Arrays.asList(permissions), REQUEST_LOCATION_PERMISION, PermissionType.TRACK_LOCATION, this);
            } else if (shouldRequest) {
                PermissionDisclaimer.INSTANCE.requestPermission(getActivity(), Collections.singletonList("android.permission.ACCESS_FINE_LOCATION"), REQUEST_LOCATION_PERMISION, PermissionType.TRACK_LOCATION, this);
            }
        } else if (showEnableGpsDialog()) {
            TrackLocationManager.INSTANCE.sendRequestResponse(TrackLocationManager.RequestAnswer.ACCEPTED);
            this.mBannerStatus = BannerStatus.NoBanner;
            showHideBanner(false);
        }
    }

    /**
     * Returns true when the clear-recents item was handled here or when the superclass handled the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didAction = false;
        if (item.getItemId() == R.id.options_menu_clear_recents) {
            didAction = true;
            deleteAllMenuAction();
        }
        return (didAction || super.onOptionsItemSelected(item)) ? true : didAction;
    }

    /**
     * Sets the title, clears the event notification, shows progress only while loading an empty
     * list, refreshes the RECENTS input override and re-evaluates the banner.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.tab_conversation);
        }
        EventNotificationManager.INSTANCE.clearEventNotification();
        // The spinner shows only when a loader is still running and the adapter has nothing to
        // display. Cached rows keep it hidden during a reload.
        if (!LoaderManager.getInstance(this).hasRunningLoaders() || !this.mAdapter.isEmpty()) {
            this.mProgressBar.setVisibility(View.GONE);
        } else {
            this.mProgressBar.setVisibility(View.VISIBLE);
        }
        // The newest conversation becomes the default input target and gets an early wakeup. With
        // no conversations, only the RECENTS override is cleared, and overrides from other origins
        // stay in place.
        String target = getMostRecentTarget();
        if (!TextUtils.isEmpty(target)) {
            MainApp.getInstance().startEarlyWakeupOfTarget(target);
            InputManager.getInstance().setOverriddenAddress(new OverriddenAddress(target, OverriddenOrigin.RECENTS));
        } else {
            InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.RECENTS);
        }
        // A new task is created on each resume, because an AsyncTask instance can be executed only
        // once.
        new LoadBanner().execute();
    }

    /**
     * In the background, refreshes the cached account error text when it was stored for a
     * different language than the device's current one. On the main thread it then chooses which
     * banner to show.
     */
    private class LoadBanner extends AsyncTask<Void, Void, Void> {
        /**
         * Only a weak reference to the application is held, so the task ends quietly if it or the
         * fragment is gone.
         */
        private WeakReference<MainApp> activityReference;

        LoadBanner() {
            this.activityReference = new WeakReference<>(MainApp.getInstance());
        }

        @Override
        protected Void doInBackground(Void... params) {
            MainApp mainApp = this.activityReference.get();
            if (mainApp != null) {
                // A null cached language means no error text was stored, so no refresh is made.
                String cachedLanguage = PreferenceManager.getDefaultSharedPreferences(mainApp).getString("preference_account_error_language", null);
                // Refresh the account error text when it was cached in another language
                if (!(cachedLanguage == null || cachedLanguage.equals(Locale.getDefault().getLanguage()))) {
                    try {
                        new SubscriptionLoginRetrieval().getSubAccount(mainApp, AccountHelper.getNIIAccount(mainApp));
                    } catch (IOException ioException) {
                        OLog.d(ConversationListFragment.TAG, "IOException " + ioException.getMessage());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MainApp mainApp = this.activityReference.get();
            // MainActivity replaces recents on each resume, so the fragment may be gone by now.
            if (mainApp != null && ConversationListFragment.this.isAdded()) {
                // Priority: a subscription error shows its banner first. Otherwise the banner is
                // hidden unless the saved answer is PENDING, or is NOT_REQUESTED with the feature
                // on. Example: NOT_REQUESTED with the feature off hides it; PENDING shows the
                // track-location banner whatever the feature flag says.
                int savedAnswer = PreferenceManager.getDefaultSharedPreferences(mainApp).getInt("preference_track_location_response", 0);
                boolean trackLocationOn = savedAnswer == TrackLocationManager.RequestAnswer.NOT_REQUESTED.getValue() && MainApp.isTrackLocationFeatureOn();
                if (AccountUtils.hasSubscriptionError(mainApp)) {
                    ((TextView) ConversationListFragment.this.mBanner.findViewById(R.id.textview_banner)).setText(AccountUtils.getAccountErrorMessage(mainApp));
                    ConversationListFragment.this.mBannerStatus = BannerStatus.SubscriptionPending;
                    ConversationListFragment.this.showHideBanner(true);
                } else if (savedAnswer != TrackLocationManager.RequestAnswer.PENDING.getValue() && !trackLocationOn) {
                    ConversationListFragment.this.mBannerStatus = BannerStatus.NoBanner;
                    ConversationListFragment.this.showHideBanner(false);
                } else {
                    showTrackLocationBanner(mainApp);
                }
            }
        }

        /**
         * Same labels and state as the PENDING branch of the preference listener, so both ways in
         * produce the same banner.
         */
        private void showTrackLocationBanner(MainApp mainApp) {
            String companyName = TrackLocationManager.INSTANCE.getCompanyName(mainApp);
            ((TextView) ConversationListFragment.this.mBanner.findViewById(R.id.textview_banner)).setText(ConversationListFragment.this.getResources().getString(R.string.description_track_location_dialog, companyName));
            ((Button) ConversationListFragment.this.mBanner.findViewById(R.id.button_hide)).setText(ConversationListFragment.this.getResources().getString(R.string.learn_more_button_dialog));
            ((Button) ConversationListFragment.this.mBanner.findViewById(R.id.button_how)).setText(ConversationListFragment.this.getResources().getString(R.string.allow_button_dialog));
            ConversationListFragment.this.mBannerStatus = BannerStatus.TrackLocation;
            ConversationListFragment.this.showHideBanner(true);
        }
    }

    /**
     * Dismissing the snackbar here counts as a manual dismiss. That commits pending swipe
     * deletions and re-enables input before the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        if (this.mSnackbar != null) {
            this.mSnackbar.dismiss();
        }
        super.onPause();
    }

    /**
     * Ends the early wakeup and drops the RECENTS input override started in onResume or
     * onLoadFinished.
     */
    @Override
    public void onStop() {
        super.onStop();
        MainApp.getInstance().stopEarlyWakeupOfTarget();
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.RECENTS);
    }

    /**
     * Destroys the recents loader, and removes the scroll listener if the recycler was ever
     * created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LoaderManager.getInstance(this).destroyLoader(LOADER_CONVERSATIONS);
        if (this.mRecycler != null) {
            this.mRecycler.removeOnScrollListener(this.mScrollListener);
        }
    }

    /**
     * Stops banner updates from preference changes once the views they touch are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this.mOnSharedPreferenceChangeListener);
    }

    /**
     * The first result decides whether the request counts as denied. A denied location request
     * opens the settings dialog when either location permission is marked never-ask-again. A
     * granted write-contacts request adds the waiting address. A granted location request either
     * opens the settings dialog or re-runs the checks without prompting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_LOCATION_PERMISION && (PermissionManager.isLocationNeverAskAgainChecked(getActivity()) || PermissionManager.isLocationBackgroundNeverAskAgainChecked(getActivity()))) {
                showLocationPermissionDialog(getActivity());
            }
        } else if (requestCode == REQUEST_WRITE_CONTACTS_PERMISSION) {
            if (getActivity() != null && PermissionManager.verifyPermissions(grantResults) && this.mAddress2Add != null) {
                ContactUtils.addContact(getActivity(), this.mAddress2Add);
                this.mAddress2Add = null;
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISION) {
            // The first entry is fine location. Background location in the same request may still
            // have been refused permanently, which this check catches before the conditions are
            // re-run.
            if (PermissionManager.isNeverAskAgainChecked(getActivity(), permissions)) {
                showLocationPermissionDialog(getActivity());
            } else {
                checkTrackLocationConditions(false);
            }
        }
    }

    /**
     * Lets recent rows be swiped away in either horizontal direction and draws a delete background
     * and icon behind the row while it moves. Dragging is disabled.
     */
    private class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {
        private Bitmap mIcon;
        private Paint mPaint = new Paint();

        ItemTouchCallback() {
            // Drag directions 0 and swipe directions START or END. The delete icon is decoded once
            // for the life of this callback.
            super(0, ItemTouchHelper.START | ItemTouchHelper.END);
            this.mIcon = BitmapFactory.decodeResource(ConversationListFragment.this.getResources(), R.drawable.ic_action_delete);
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows of any other type report no swipe directions, so only LIST_RECENT rows can be
            // swiped.
            if (viewHolder.getItemViewType() != NamedListItem.LIST_RECENT) {
                return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read before notifyItemRemoved below, while it still points at the
            // swiped row.
            int swipedPosition = viewHolder.getAdapterPosition();
            // The cast relies on getSwipeDirs letting only LIST_RECENT rows be swiped.
            final RecentEntry swipedItem = (RecentEntry) ConversationListFragment.this.mAdapter.getItem(swipedPosition);
            // Input stays disabled until a snackbar dismissal commits the deletions in
            // onDismissed.
            InputManager.getInstance().setEnabled(false);
            ConversationListFragment.this.showHideFab(ConversationListFragment.this.mAdapter.getItemCount() > 1);
            ConversationListFragment.this.mConversationsToRemove.add(swipedItem);
            // Each swipe makes a new snackbar. Showing it replaces any older one, so only the
            // newest snackbar's dismissal commits the queue.
            ConversationListFragment.this.mSnackbar = Snackbar.make(ConversationListFragment.this.mRecycler, R.string.deleted, Snackbar.LENGTH_LONG);
            ConversationListFragment.this.mSnackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo takes the entry out of the queue. Pressing the action also dismisses
                    // the snackbar with the action event, which commits whatever else is still
                    // queued and re-enables input.
                    ConversationListFragment.this.mConversationsToRemove.remove(swipedItem);
                    // During a swipe or while detached, the row is not restored directly. Because
                    // the entry has left the queue, the reload forced later by onSelectedChanged
                    // brings it back from storage.
                    if (ConversationListFragment.this.mUpdateLocked || ConversationListFragment.this.getActivity() == null) {
                        ConversationListFragment.this.mNeedsUpdate = true;
                        return;
                    }
                    ConversationListFragment.this.mAdapter.undoRemovedItem();
                    ConversationListFragment.this.mEmptyView.setVisibility(ConversationListFragment.this.mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    boolean hasItems = true;
                    if (ConversationListFragment.this.mAdapter.getItemCount() <= 0) {
                        hasItems = false;
                    }
                    ConversationListFragment.this.showHideFab(hasItems);
                }
            }).addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Events 0, 1, 2 and 3 (swipe-away, action, timeout, manual) commit the
                    // deletions. A replacement by a newer snackbar (4) skips this, so
                    // earlier swiped entries stay queued in mConversationsToRemove and are deleted
                    // together when the newest snackbar is dismissed.
                    if (event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_ACTION || event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_MANUAL) {
                        ConversationListFragment.this.mAdapter.clearUndo();
                        ItemTouchCallback.this.doDeleteConversations();
                        InputManager.getInstance().setEnabled(true);
                    }
                }
            }).show();
            ConversationListFragment.this.mAdapter.notifyItemRemoved(swipedPosition);
            // Closes any open context menu, since its stored position may now point at a different
            // row.
            if (ConversationListFragment.this.mCurrentContextMenu != null) {
                ConversationListFragment.this.mCurrentContextMenu.close();
                ConversationListFragment.this.mCurrentContextMenu = null;
            }
        }

        /**
         * The queue is copied when the Runnable is built, on the calling thread, and then cleared.
         * The worker thread uses only the copy, so swipes made during deletion start a fresh
         * queue. The application context keeps the deletion independent of the fragment.
         */
        private void doDeleteConversations() {
            Context context = MainApp.getInstance().getApplicationContext();
            new Thread(new Runnable() {
                private List<RecentEntry> mLocalConversationsToRemove = new ArrayList<>(ConversationListFragment.this.mConversationsToRemove);

                @Override
                public void run() {
                    for (RecentEntry entry : this.mLocalConversationsToRemove) {
                        ConversationListFragment.this.deleteConversation(context, entry.getAddress());
                    }
                    // The notification is refreshed once, after every queued conversation has been
                    // deleted.
                    EventNotificationManager.INSTANCE.updateNotification(false);
                }
            }).start();
            ConversationListFragment.this.mConversationsToRemove.clear();
        }

        /**
         * Draws only during a swipe and while attached. The icon is a square whose side is one
         * third of the row height, inset by that same amount from the swiped edge. Example: a
         * 90-pixel row gives a side of 30, and a right swipe draws the icon from left+30 to
         * left+60, between top+30 and bottom-30.
         */
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (!(ConversationListFragment.this.getContext() == null || actionState != ItemTouchHelper.ACTION_STATE_SWIPE)) {
                View itemView = viewHolder.itemView;
                float width = ((float) (itemView.getBottom() - itemView.getTop())) / 3.0f;
                this.mPaint.setColor(ContextCompat.getColor(ConversationListFragment.this.getContext(), R.color.dialer_digit_color));
                // A positive dX means a swipe toward the right, so the background fills from the
                // left edge. A negative dX fills from right+dX to the right edge.
                RectF background = dX > 0.0f ? new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom()) : new RectF(((float) itemView.getRight()) + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                c.drawRect(background, this.mPaint);
                RectF iconDest = dX > 0.0f ? new RectF(((float) itemView.getLeft()) + width, ((float) itemView.getTop()) + width, ((float) itemView.getLeft()) + (2.0f * width), ((float) itemView.getBottom()) - width) : new RectF(((float) itemView.getRight()) - (2.0f * width), ((float) itemView.getTop()) + width, ((float) itemView.getRight()) - width, ((float) itemView.getBottom()) - width);
                c.drawBitmap(this.mIcon, null, iconDest, this.mPaint);
            }
            // The superclass still translates the row itself, drawn over the background painted
            // above.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        /**
         * Unlocks only when the state returns to idle. If a load result or undo was deferred
         * meanwhile, onContentChanged makes the loader reload, which delivers fresh data to
         * onLoadFinished. The loader exists because initLoader ran in onViewCreated.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            ConversationListFragment.this.mUpdateLocked = actionState != ItemTouchHelper.ACTION_STATE_IDLE;
            if (ConversationListFragment.this.getActivity() != null && !ConversationListFragment.this.mUpdateLocked && ConversationListFragment.this.mNeedsUpdate) {
                Objects.requireNonNull(LoaderManager.getInstance(ConversationListFragment.this).getLoader(LOADER_CONVERSATIONS)).onContentChanged();
            }
        }
    }

    /**
     * Shows the spinner, hides the empty view and refreshes the options menu so clear-recents is
     * re-evaluated for an empty adapter.
     */
    @Override
    public Loader<List<NamedListItem>> onCreateLoader(int id, Bundle bundle) {
        this.mProgressBar.setVisibility(View.VISIBLE);
        this.mEmptyView.setVisibility(View.GONE);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        return new RecentListLoader(getContext());
    }

    /**
     * Queued entries still in the new data are removed from it, so they stay hidden until
     * committed. Entries missing from the data are already deleted and leave the queue. Example:
     * queue [A, B] with only A in the data; A is hidden and B is recorded as deleted. B was last,
     * so the queue becomes [A] and the snackbar is dismissed, committing A.
     */
    @Override
    public void onLoadFinished(Loader<List<NamedListItem>> loader, List<NamedListItem> data) {
        List<RecentEntry> deletedConversations = new ArrayList<>(this.mConversationsToRemove.size());
        boolean lastIsDeleted = false;
        int i = 0;
        // Hide entries still pending deletion; those already gone from the data are done
        while (true) {
            if (i >= this.mConversationsToRemove.size()) {
                break;
            }
            RecentEntry entry = this.mConversationsToRemove.get(i);
            // List.remove matches with equals, so RecentEntry equality decides whether a queued
            // entry is found.
            if (!data.remove(entry)) {
                deletedConversations.add(entry);
                if (i == this.mConversationsToRemove.size() - 1) {
                    lastIsDeleted = true;
                }
            }
            i++;
        }
        this.mConversationsToRemove.removeAll(deletedConversations);
        if (lastIsDeleted && this.mSnackbar != null) {
            this.mSnackbar.dismiss();
        }
        // Applying data mid-swipe would disturb the gesture, so this result is discarded.
        // mNeedsUpdate makes onSelectedChanged reload once the swipe ends, and the list is
        // scrolled to the top.
        if (this.mUpdateLocked || getActivity() == null) {
            scrollToPosition(0);
            this.mNeedsUpdate = true;
            return;
        }
        this.mProgressBar.setVisibility(View.GONE);
        this.mAdapter.setData(data);
        getActivity().invalidateOptionsMenu();
        // Same target refresh as onResume, now based on the newly applied data.
        String target = getMostRecentTarget();
        if (!TextUtils.isEmpty(target)) {
            MainApp.getInstance().startEarlyWakeupOfTarget(target);
            InputManager.getInstance().setOverriddenAddress(new OverriddenAddress(target, OverriddenOrigin.RECENTS));
        } else {
            InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.RECENTS);
        }
        this.mEmptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        showHideFab(!data.isEmpty());
        this.mNeedsUpdate = false;
    }

    /**
     * Clears the adapter while the loader's data is released and shows the spinner until new data
     * arrives.
     */
    @Override
    public void onLoaderReset(Loader<List<NamedListItem>> loader) {
        this.mProgressBar.setVisibility(View.VISIBLE);
        this.mAdapter.clear();
    }

    public void scrollToPosition(int position) {
        this.mRecycler.scrollToPosition(position);
    }

    /**
     * Looks up the stored conversation for the address and deletes it. It is called from worker
     * threads only, never on the main thread.
     */
    private void deleteConversation(Context context, String address) {
        ConversationDAO dao = new ConversationDAO();
        dao.deleteConversation(context, dao.getConversation(context, address));
    }

    /**
     * Used by the context-menu delete. It deletes right away on a new thread and does not use the
     * swipe queue or the undo snackbar.
     */
    private void deleteConversationAsync(final Context context, final String conversationAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConversationListFragment.this.deleteConversation(context, conversationAddress);
            }
        }).start();
    }

    /**
     * Deletes every conversation and the inactive crowds on a background thread, then refreshes
     * the event notification. Nothing happens when detached. It is reached only after
     * deleteAllMenuAction's confirmation.
     */
    private void clearRecentItems() {
        if (getActivity() != null) {
            final Context context = getActivity().getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ConversationDAO().deleteAllConversations(context);
                    CrowdManager.getInstance().deleteInactiveCrowds(context);
                    EventNotificationManager.INSTANCE.updateNotification(false);
                }
            }).start();
        }
    }

    /**
     * Builds the menu from the long-pressed row's address type. Private entries get call, alert,
     * profile and, when crowd calls are supported, add-to-group. Crowds get call and view. Talk
     * groups get group call, view or add-contact, and join. Only LIST_RECENT rows also get delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo != null) {
            // At most one context menu is tracked; the previous one is closed before this one
            // replaces it.
            if (this.mCurrentContextMenu != null) {
                this.mCurrentContextMenu.close();
            }
            this.mCurrentContextMenu = menu;
            this.mRecycler.setOnTouchListener(null);
            NamedListItem item = this.mAdapter.getItem(((ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo).getPosition());
            int itemType = item.getItemType();
            if (itemType == NamedListItem.LIST_RECENT || itemType == NamedListItem.LIST_ITEM) {
                Entry entry = (Entry) item;
                // A lookup URI marks a talk group already in contacts, which decides between the
                // view-group and add-contact items.
                boolean inContacts = entry.getLookupUri() != null;
                switch (PttUtils.getAddressType(entry.getAddress())) {
                    case Private:
                        menu.setHeaderTitle(entry.getDisplayName());
                        menu.add(0, MENU_ITEM_DIRECT_CALL, 0, getString(R.string.Omega_PTT));
                        menu.add(0, MENU_ITEM_SEND_ALERT, 0, getString(R.string.Omage_Alert));
                        menu.add(0, MENU_ITEM_VIEW_PROFILE_CONTEXT, 0, getString(R.string.menu_view_profile));
                        if (CapabilityManager.getInstance(getContext()).isSelfCrowdCallCapable()) {
                            menu.add(0, MENU_ITEM_ADD_CONTACT_TO_GROUP, 0, getString(R.string.add_to_group_overflow_menu));
                            break;
                        }
                        break;
                    case Crowd:
                        menu.add(0, MENU_ITEM_CALL_CROWD, 0, getString(R.string.start_crowd_call));
                        menu.add(0, MENU_ITEM_VIEW_CROWD, 0, getString(R.string.view_crowd));
                        menu.setHeaderTitle(entry.getDisplayName());
                        break;
                    case TalkGroup:
                        menu.setHeaderTitle(entry.getDisplayName());
                        menu.add(0, MENU_ITEM_PTT_GROUP, 0, getString(R.string.Omega_PTT_group));
                        if (inContacts) {
                            menu.add(0, MENU_ITEM_VIEW_GROUP, 0, getString(R.string.group_view));
                        } else {
                            menu.add(0, MENU_ITEM_ADD_CONTACTS, 0, getString(R.string.add_contact));
                        }
                        // The join item is left out when the address, minus its first character,
                        // equals PttUtils.getNdmAccountTgId() ignoring case.
                        String ptttempId = PttUtils.getNdmAccountTgId();
                        if (!entry.getAddress().substring(1).equalsIgnoreCase(ptttempId)) {
                            menu.add(0, MENU_ITEM_JOIN_GROUP, 0, R.string.menu_joinAggregate);
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (item.getItemType() == NamedListItem.LIST_RECENT) {
                menu.add(0, MENU_ITEM_DELETE, 0, R.string.recentCalls_removeFromRecentList);
            }
        }
    }

    /**
     * Returns true when one of the ids above was handled here, or when the superclass handles the
     * item. A missing menu info means the item is not handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean status;
        super.onContextItemSelected(item);
        boolean handled = true;
        ContextMenuRecyclerView.RecyclerViewContextMenuInfo menuInfo = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();
        if (menuInfo != null) {
            // The position comes from the long-pressed row. The cast assumes that row is an Entry,
            // which matches the row types onCreateContextMenu adds items for.
            Entry entry = (Entry) this.mAdapter.getItem(menuInfo.getPosition());
            String target = entry.getAddress();
            switch (item.getItemId()) {
                case MENU_ITEM_SEND_ALERT:
                    alertContact(target);
                    break;
                case MENU_ITEM_DIRECT_CALL:
                    PttUtils.openConversation(getActivity(), target);
                    break;
                case MENU_ITEM_DELETE:
                    if (getActivity() != null) {
                        deleteConversationAsync(getActivity().getApplicationContext(), target);
                        break;
                    }
                    break;
                case MENU_ITEM_VIEW_PROFILE_CONTEXT:
                    showProfileScreen(target);
                    break;
                case MENU_ITEM_PTT_GROUP:
                    PttUtils.openGroupConversation(getActivity(), target);
                    break;
                case MENU_ITEM_VIEW_GROUP:
                    startActivity(new Intent("android.intent.action.VIEW", entry.getLookupUri()));
                    break;
                case MENU_ITEM_JOIN_GROUP:
                    joinGroup(target);
                    break;
                case MENU_ITEM_VIEW_CROWD:
                    doViewCrowd(target);
                    break;
                case MENU_ITEM_CALL_CROWD:
                    PttUtils.openConversation(getActivity(), target);
                    break;
                case MENU_ITEM_ADD_CONTACT_TO_GROUP:
                    addToCrowd(entry);
                    break;
                default:
                    handled = false;
                    break;
            }
            status = handled;
        } else {
            status = false;
        }
        if (status || super.onContextItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * With a subscription error, or with no context, shows the subscription-pending dialog instead
     * of opening the crowd screen. When no fragment manager is available, nothing happens.
     */
    private void addToCrowd(Entry entry) {
        if (getContext() == null || AccountUtils.hasSubscriptionError(getContext())) {
            if (getFragmentManager() != null) {
                new SubscriptionPendingDialog().show(getFragmentManager(), null);
                return;
            }
            return;
        }
        AnalyticsWrapper.logAddToCrowdOpened(EventSource.AddToCrowdSource.Recent);
        Intent intent = new Intent(getContext(), AddToCrowdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("address", entry.getAddress());
        intent.putExtra("name", entry.getDisplayName());
        startActivity(intent);
    }

    /**
     * Skipped while the activity is finishing. The address is prefixed with "#" before joining.
     */
    private void joinGroup(String address) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            PttUtils.joinGroup(getActivity().getBaseContext(), "#" + address);
        }
    }

    /**
     * Opens the conversation screen with the crowd member list shown. FLAG_ACTIVITY_NEW_TASK comes
     * from building the intent with the application context.
     */
    private void doViewCrowd(String address) {
        Intent intent = new Intent(MainApp.getInstance().getApplicationContext(), ConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("address", address);
        intent.putExtra("show_member_list_crowd", true);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before clearing everything; Cancel does nothing.
     */
    private void deleteAllMenuAction() {
        new AlertDialog.Builder(Objects.requireNonNull(getActivity())).setTitle(R.string.menu_delete_all).setMessage(R.string.thread_items_delete_confirm).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConversationListFragment.this.clearRecentItems();
            }
        }).show();
    }

    /**
     * Returns the address of the first conversation in the adapter. Callers treat an empty or null
     * result as having no target.
     */
    public String getMostRecentTarget() {
        return this.mAdapter.findFirstConversation();
    }

    @Override
    public void onEntryClicked(Entry entry) {
        PttUtils.openConversation(getActivity(), entry.getAddress());
    }

    /**
     * Uses the ENTRY_LIST origin, so clearing it leaves the RECENTS override from onResume and
     * onLoadFinished in place.
     */
    @Override
    public void onEntrySelected(Entry entry) {
        if (entry != null) {
            InputManager.getInstance().setOverriddenAddress(new OverriddenAddress(entry.getAddress(), OverriddenOrigin.ENTRY_LIST));
        } else {
            InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
        }
    }

    /**
     * Also bound to the empty-view button. Opens the conversation activity on its dialer fragment.
     */
    @Override
    public void onFloatingActionButtonClicked() {
        AnalyticsWrapper.logDialerOpenedAction(AnalyticsWrapper.DialerOpenedAction.FLOATING_BUTTON);
        Intent intent = new Intent(getContext(), ConversationActivity.class);
        intent.putExtra("fragment_to_launch", "dialer_fragment");
        startActivity(intent);
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_dialer;
    }

    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.activity_label_dialer;
    }

    /**
     * Shows the subscription-pending dialog instead of the alert dialog when the account has a
     * subscription error or the fragment is detached.
     */
    private void alertContact(String address) {
        if (getContext() == null || AccountUtils.hasSubscriptionError(getContext())) {
            if (getFragmentManager() != null) {
                new SubscriptionPendingDialog().show(getFragmentManager(), null);
                return;
            }
            return;
        }
        PttUtils.showCallAlertDialog(getActivity(), address);
    }

    /**
     * Visibility changes at once. The animation sets translation to 0 when shown and to minus the
     * banner height when hidden, with alpha 1 either way, so the next show returns the banner to
     * place.
     */
    private void showHideBanner(boolean show) {
        this.mBanner.setVisibility(show ? View.VISIBLE : View.GONE);
        this.mBanner.animate().translationY(show ? 0.0f : (float) (-this.mBanner.getHeight())).alpha(1.0f).setDuration(CONFIG_SHORT_ANIM_TIME);
    }

    private void showProfileScreen(String address) {
        if (getContext() != null) {
            AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
            Intent profile = new Intent(getContext(), ProfileActivity.class);
            profile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            profile.putExtra("address", address);
            getContext().startActivity(profile);
        }
    }

    /**
     * Returns true if either the GPS or the network provider is on. Otherwise it offers to open
     * location settings and returns false, so the caller does not send ACCEPTED.
     */
    private boolean showEnableGpsDialog() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled("gps");
        boolean network_enabled = locationManager.isProviderEnabled("network");
        if (gps_enabled || network_enabled) {
            return true;
        }
        new AlertDialog.Builder(Objects.requireNonNull(getActivity())).setTitle(R.string.gps_error_title).setMessage(R.string.gps_error_message).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.permission_denied_go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ConversationListFragment.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
        }).show();
        return false;
    }

    /**
     * Requires MainActivity as the host, since the floating action button belongs to it.
     */
    private void showHideFab(boolean show) {
        FloatingActionButton fab = ((MainActivity) getActivity()).getFloatingActionButton();
        if (show) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * The positive button opens this app's details page in system settings, where permanently
     * refused location permissions can be granted.
     */
    private void showLocationPermissionDialog(Activity activity) {
        AlertDialog.Builder dialog = PermissionManager.getPermissionDeniedDialog(getActivity(), R.string.permission_denied_message_location_background);
        dialog.setPositiveButton(R.string.permission_denied_go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity != null) {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // APPLICATION_DETAILS_SETTINGS identifies the app by a "package:" URI built
                    // from the package name.
                    intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
                    activity.startActivity(intent);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * False for a null adapter as well as an empty one.
     */
    public boolean isValidAdapter() {
        return this.mAdapter != null && !this.mAdapter.isEmpty();
    }
}
