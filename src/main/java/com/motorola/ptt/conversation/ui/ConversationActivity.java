/*
 * Hosts a single conversation screen. Its top, content and bottom frames are filled with fragments
 * from an IConversationController picked by the target address. With no address it shows a keypad
 * and switches controllers as the typed number changes. The controller drives the screen back
 * through the IConversationContainer callbacks (titles, dialogs, progress, permissions, call-state
 * and recording updates), while the activity forwards lifecycle steps and menu selections to it.
 * Keyguard state, a keyguard-dismiss flag and the call direction together decide whether a padlock
 * fragment covers the content and whether the window shows over the lock screen. Hardware PTT keys
 * become local PTT down/up broadcasts, and a proximity wake lock follows controller requests and
 * audio-path changes.
 */
package com.motorola.ptt.conversation.ui;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.IConversationController;
import com.motorola.ptt.callmanager.PermissionRequestHandler;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.PadlockFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBar;
import com.motorola.ptt.conversation.keypad.KeypadListener;
import com.motorola.ptt.conversation.keypad.ui.KeypadFragment;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;
import com.motorola.ptt.viewmodel.ProfileViewModel;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends BaseActivity implements KeypadListener, IConversationContainer {

    /**
     * Tag that showDialog gives its dialogs. A dialog of the same class already under this tag
     * stops a second one from being shown.
     */
    public static final String DIALOG_TAG = "dialog";

    /**
     * Tag for the single padlock fragment, so updateUiForScreenLocked can find and remove it
     * before re-adding or hiding it.
     */
    private static final String PADLOCK_FRAGMENT_TAG = "padlock_fragment";

    private static final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Back-stack name reported to the controller when the back stack is empty, meaning the root
     * content fragment is on top.
     */
    public static final String CONTENT_FRAGMENT = "CONTENT_FRAGMENT";

    private TextView mTitleTextView;

    private TextView mExtraInfoTextView;

    private TextView mSubtitleTextView;

    private Toolbar mToolbar;

    private Toast mToast;

    /**
     * Overlay whose visibility alone switches user interaction off and on.
     */
    private View mTouchEventSinkView;

    /**
     * Static, so it is shared by all instances; onPause stops it so playback does not go on after
     * the screen leaves the foreground.
     */
    private static VoiceNotePlayer sPlayer;

    /**
     * Fragment now in the content frame, or null after setContentFrame(null); every keypad check
     * reads this field.
     */
    private Fragment mContentFragment;

    /**
     * How the keypad number was entered. It is logged to analytics when the keypad content is
     * replaced and cleared on each new intent.
     */
    private EventSource.AddressTypeSource mAddressTyped;

    private Fragment mBottomContentFragment;

    /**
     * Controller for the current address, or for no address while the keypad shows; init,
     * showKeypad and onNumberChanged replace it.
     */
    private IConversationController mConversationController;

    private PowerManager.WakeLock mProximityWakeLock;

    /**
     * Last proximity-lock request from the controller. onResume and audio-mode changes apply it
     * again.
     */
    private boolean mAcquireProximityWakeLock;

    /**
     * True from onPause until onResume; while set, ordinary proximity-lock requests are ignored.
     */
    private boolean mIsPaused;

    /**
     * Registered only from onResume to onPause. On each audio-mode change it holds the proximity
     * lock only if one was requested and the active path is 0, and releases it otherwise.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener = new AudioModeManager.ModeChangeListener() {

        @Override
        public void onAudioModeChange() {
            if (mAcquireProximityWakeLock
                    && NDMAudioManager.getInstance().getActivePath() == 0) {
                acquireProximityWakeLock();
            } else {
                releaseProximityWakeLock();
            }
        }

    };

    private TopBarFragment mTopFragment;

    /**
     * Pending permission callbacks keyed by request code. They are held weakly so a waiting
     * handler is not kept alive by this activity.
     */
    private SparseArray<WeakReference<PermissionRequestHandler>> mPermissionHandlers = new SparseArray<>();

    private ProfileViewModel mProfileViewModel;

    /**
     * Whether toolbar menu items may be used. Some call states and voice-note recording turn it
     * off.
     */
    private boolean mEnableTopButtons = true;

    private KeyguardManager mKeyguardManager;

    /**
     * Whether the window should appear over the lock screen. It is set per call state and cleared
     * when the screen is paused with the display off.
     */
    private boolean mShowWhenLocked;

    private ProgressDialog mProgressDialog;

    /**
     * Set when the keyguard is dismissed for this screen and reset in onStop, so each return to
     * the foreground needs a fresh unlock.
     */
    private boolean mUserAuthenticated;

    /**
     * Read from the launching intent. An incoming call lets the padlock, the controls and call
     * start work while locked.
     */
    private boolean mIncomingCall;

    /**
     * Closes the screen on a local logged-out broadcast; it is registered in onStart.
     */
    private BroadcastReceiver mLoggedoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * On device unlock, refreshes the padlock and fragments with the close animation.
     */
    private BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUiForScreenLocked(true);
        }
    };

    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener;

    private KeypadFragment mKeypadFragment;

    /**
     * Together with mForceBackToMain, makes the home button open MainActivity instead of going
     * back.
     */
    private boolean isStartedFromNotification = false;

    private Menu mOptionsMenu = null;

    /**
     * Read from the launching intent, default true. When false, back with an empty stack does not
     * open MainActivity, and every menu item acts as back.
     */
    private boolean mForceBackToMain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_activity);
        // The screen starts shown over the lock screen; call-state updates and onPause may turn
        // this off.
        mShowWhenLocked = true;
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        mToolbar = (Toolbar) findViewById(com.motorola.mototalk.R.id.tool_bar);

        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Title, extra info and subtitle are drawn in a custom toolbar view, and
            // setTitleAndSubtitle fills its three text views.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.conversation_activity_toolbar);

            View view = actionBar.getCustomView();

            mTitleTextView = (TextView) view.findViewById(R.id.title);
            mExtraInfoTextView = (TextView) view.findViewById(R.id.extra_info);
            mSubtitleTextView = (TextView) view.findViewById(R.id.subtitle);

        }

        mTouchEventSinkView = findViewById(R.id.touch_event_sink_view);

        final String address;
        // A saved address wins over the intent extra, so a recreated screen reopens the same
        // conversation.
        if (savedInstanceState != null && savedInstanceState.containsKey("address")) {
            address = savedInstanceState.getString("address");
        } else {
            address = getAddressFromExtras(getIntent());
        }

        mForceBackToMain = getIntent().getBooleanExtra("extra_force_back_to_main_activity",
                true);

        // Must run after the toolbar is set up, because init attaches a click listener to it and
        // may set frames and titles.
        init(address);

        sPlayer = VoiceNotePlayer.getInstance();

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Tells the controller which named fragment is on top, or CONTENT_FRAGMENT when the stack
        // is empty. An empty stack means the root content shows again, so unread flags are
        // cleared.
        supportFragmentManager.addOnBackStackChangedListener(mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                final IConversationController controller = mConversationController;
                if (controller != null) {
                    final int backStackCount = supportFragmentManager.getBackStackEntryCount();
                    if (backStackCount == 0) {
                        clearNewEventFlagAndNotifications();
                    }
                    String stackName = (backStackCount > 0) ?
                            supportFragmentManager.getBackStackEntryAt(supportFragmentManager.getBackStackEntryCount() - 1)
                                    .getName() : CONTENT_FRAGMENT;
                    controller.onBackStackEntryChanged(stackName);
                    // After setContentFrame(null) popped back to the root, this field is null; it
                    // is recovered from whatever the content frame now holds.
                    if (mContentFragment == null) {
                        mContentFragment = supportFragmentManager.findFragmentById(R.id.content_frame);
                    }
                }
            }
        });

        final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A proximity wake lock turns the screen off while something is near the sensor.
            mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }
        // Not reference counted, so the repeated acquire calls from the controller, onResume and
        // the audio listener are all undone by one release.
        mProximityWakeLock.setReferenceCounted(false);

        mIncomingCall = isIncomingCall(getIntent());

        // Registered for the activity's whole lifetime and unregistered in onDestroy.
        registerReceiver(mUnlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // Opening a conversation whose dispatch call is already active clears the pending PTT
        // notification.
        if (PttUtils.isDispatchCallActive(address)) {
            CallNotificationManager.INSTANCE.clearPendingPttNotification();
        }

        mProfileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        // Profile results arrive later, after requestProfiles, so the conversation list is redrawn
        // to pick them up.
        mProfileViewModel.getProfilesResult().observe(this, new Observer<List<Profile>>() {
            @Override
            public void onChanged(List<Profile> profiles) {
                if (mContentFragment instanceof ConversationContentFragment) {
                    ((ConversationContentFragment) mContentFragment).getAdapter().notifyDataSetChanged();
                }
            }
        });

        isStartedFromNotification = getIntent().getBooleanExtra("extra_conversation_started_from_notification", false);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back ahead of the intent extra.
        outState.putString("address", mConversationController.getAddress());
    }

    @Override
    protected void onDestroy() {
        // The controller is destroyed and cleared first, so later callbacks see null.
        final IConversationController conversationController = mConversationController;
        if (conversationController != null) {
            conversationController.destroy();
            mConversationController = null;
        }

        unregisterReceiver(mUnlockReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoggedoutReceiver);
        mPermissionHandlers.clear();

        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);

        super.onDestroy();
    }

    @Override
    public void showErrorMessage(final int message) {
        // Can be called from any thread. Any previous toast is cancelled, so only the latest
        // message is shown, centred.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(ConversationActivity.this, message, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });
    }

    @Override
    public ProgressDialog showProgress(int message) {
        // While finishing, no new dialog is made and the last stored one, possibly null, is
        // returned. The dialog is indeterminate and cannot be cancelled by the user.
        if (!isFinishing()) {
            mProgressDialog = ProgressDialog.show(this, null, getString(message), true, false);
        }
        return mProgressDialog;
    }

    @Override
    public void dismissProgress() {
        // The reference is kept if the dialog is not currently showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void showDialog(final DialogFragment dialog) {
        Fragment previous = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        // Stops two dialogs of the same class from stacking; a dialog of a different class is
        // still shown under the same tag.
        if (previous == null || !previous.getClass().equals(dialog.getClass())) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.show(getSupportFragmentManager(), DIALOG_TAG);
                }
            });
        }
    }

    @Override
    public void setTopFrame(TopBarFragment fragment) {
        // Passing the same instance again is ignored, so the transaction is not replayed.
        if (mTopFragment != fragment) {
            mTopFragment = fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.top_frame, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void setProximityWakeLock(boolean acquire, boolean killWakeLock) {
        // killWakeLock forces both the stored flag and the acquisition. For example, acquire=false
        // with killWakeLock=true acquires even while paused or when the audio path is not 0, which
        // acquireProximityWakeLock(false) would refuse.
        mAcquireProximityWakeLock = acquire || killWakeLock;
        if (mAcquireProximityWakeLock) {
            acquireProximityWakeLock(killWakeLock);
        } else {
            releaseProximityWakeLock();
        }
    }

    @Override
    public void requestPermission(String permission, int id, PermissionRequestHandler handler) {
        // Runtime permissions exist only from Marshmallow. Below it, and when the permission is
        // already granted, the handler is called at once on the caller's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int permCheck = checkSelfPermission(permission);
            if (permCheck == PackageManager.PERMISSION_DENIED) {
                // Stored under the request id so onRequestPermissionsResult can route the answer
                // back.
                mPermissionHandlers.put(id, new WeakReference<>(handler));
                requestPermissions(new String[]{permission}, id);
            } else {
                handler.onPermissionGranted();
            }
        } else {
            handler.onPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the entry is missing or its handler was collected, nothing is called and the entry
        // stays in the map.
        final WeakReference<PermissionRequestHandler> reference = mPermissionHandlers.get(requestCode);
        final PermissionRequestHandler handler = reference == null ? null : reference.get();
        if (handler != null) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handler.onPermissionGranted();
            } else {
                // The flag is true when shouldShowRequestPermissionRationale returns false for the
                // permission.
                handler.onPermissionDenied(!shouldShowRequestPermissionRationale(permissions[0]));
            }
            mPermissionHandlers.remove(requestCode);
        }
    }

    /**
     * Sets content fragment for conversation frame
     *
     * @param fragment - the fragment
     */

    @Override
    public void setContentFrame(Fragment fragment, String stackName) {
        // Analytics learns which screen holds the volume bar before any frame change.
        if (fragment instanceof KeypadFragment) {
            setActionFragment(AnalyticsWrapper.VolumeBarHolders.DIALER);
        } else if (fragment instanceof ConversationContentFragment) {
            setActionFragment(AnalyticsWrapper.VolumeBarHolders.CONVERSATION);
        }
        // A null fragment means go back one entry; the back-stack listener then recovers
        // mContentFragment.
        if (fragment == null) {
            getSupportFragmentManager().popBackStack();
            mContentFragment = null;
            return;
        }
        if (mContentFragment != fragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Without a stack name the old fragment is removed explicitly; with a name it stays
            // reachable on the back stack.
            if (mContentFragment != null && TextUtils.isEmpty(stackName)) {
                fragmentManager.beginTransaction().remove(mContentFragment).commitAllowingStateLoss();
            }
            // Leaving the keypad logs how the address was entered, when that is known.
            if (isKeyPadShown()) {
                if (mAddressTyped != null) {
                    AnalyticsWrapper.logAddressTyped(mAddressTyped);
                }
            }
            mContentFragment = fragment;

            // If an entry with this name already exists, popping back to it (flag 0 keeps that
            // entry) restores it, and no new transaction is made.
            if (!TextUtils.isEmpty(stackName) && fragmentManager.popBackStackImmediate(stackName, 0)) {
                return;
            }

            // init and showKeypad pass a null name here. A null name with the inclusive flag pops
            // the whole back stack, so unnamed content becomes the new root.
            if (TextUtils.isEmpty(stackName)) {
                fragmentManager.popBackStack(stackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            // Only named content can be returned from with back.
            if (!TextUtils.isEmpty(stackName)) {
                transaction.addToBackStack(stackName);
            }
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // commitAllowingStateLoss does not throw when it runs after onSaveInstanceState.
            transaction.commitAllowingStateLoss();

            // Showing new content marks the conversation's events as seen.
            clearNewEventFlagAndNotifications();
        }
    }

    @Override
    public void setBottomFrame(Fragment fragment) {
        // The public entry point always animates the change.
        setBottomFrame(fragment, true);
    }

    private void setBottomFrame(Fragment fragment, boolean showAnimation) {
        // Passing the same instance does nothing. A null fragment removes the current bottom
        // fragment and leaves the frame empty.
        if (mBottomContentFragment != fragment) {
            if (mBottomContentFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(mBottomContentFragment).commitAllowingStateLoss();
            }
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.bottom_frame, fragment);
                if (showAnimation) {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                transaction.commitAllowingStateLoss();
            }
            mBottomContentFragment = fragment;
        }
    }

    private boolean isKeyPadShown() {
        return mContentFragment instanceof KeypadFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Stored even without a controller; in that case the menu stays empty.
        mOptionsMenu = menu;
        if (mConversationController == null) {
            return true;
        }
        int res = mConversationController.getMenuResource();
        // A resource id of 0 means the controller has no menu.
        if (res != 0) {
            getMenuInflater().inflate(res, menu);
            CapabilityManager capabilityManager = CapabilityManager.getInstance(MainApp.getInstance());

            MenuItem menuItemFD = menu.findItem(R.id.menu_fd);
            MenuItem addContactItem = menu.findItem(R.id.menu_add_contact);
            MenuItem showContactItem = menu.findItem(R.id.menu_show_contact);
            MenuItem autoVoiceNoteItem = menu.findItem(R.id.auto_voice_note_permission);
            // When both exist, exactly one of add-contact and show-contact stays visible.
            // Show-contact stays if the address resolves to a contact; add-contact stays otherwise
            // or when contacts cannot be read.
            if (addContactItem != null && showContactItem != null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    final String address = mConversationController.getAddress();
                    final Uri uri = ContactUtils.getContactUri(this, address);
                    final boolean contactFound = ContactUtils.isValidUri(uri);
                    if (uri != null && contactFound) {
                        addContactItem.setVisible(false);
                    } else {
                        showContactItem.setVisible(false);
                    }
                } else {
                    // contact permission is not granted. Just show add contact menu.
                    showContactItem.setVisible(false);
                }
            }

            if (autoVoiceNoteItem != null) {
                final String address = mConversationController.getAddress();
            }

            // The full-duplex item appears only when this device is full-duplex capable.
            if (capabilityManager.isSelfFullDuplexCapable() && menuItemFD != null) {
                menuItemFD.setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the padlock shows or top buttons are off, every item is disabled and its icon is
        // drawn at the disabled alpha from resources.
        final boolean setEnabled = !shouldShowPadlock() && mEnableTopButtons;
        final int res = getResources().getInteger(setEnabled ? R.integer.enabled_alpha_value : R.integer.disabled_alpha_value);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getIcon() != null) {
                menuItem.getIcon().setAlpha(res);
            }
            menuItem.setEnabled(setEnabled);
        }

        // The auto voice note title follows the controller's setting: 1 gives the disable text and
        // 0 the enable text, while -1 skips this block and keeps the inflated title.
        if (mConversationController.getAutoVoiceNoteConfiguration() != -1 &&
                menu.findItem(R.id.auto_voice_note_permission) != null) {
            final int status = mConversationController.getAutoVoiceNoteConfiguration();
            final MenuItem menuItem = menu.findItem(R.id.auto_voice_note_permission);
            String title = menuItem.getTitle().toString();

            // 0 => disabled, 1 => enabled
            if (status == -1 || status == 0) {
                title = getString(R.string.enable_auto_voice_note);
            } else if (status == 1) {
                title = (getString(R.string.disable_auto_voice_note));
            }
            menuItem.setTitle(title);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home from a notification, with back to main forced, starts MainActivity with
            // clear-top, new-task and single-top flags and does not call finish.
            if (isStartedFromNotification && mForceBackToMain) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            }
        }

        // When back to main is not forced, every item, home included, acts as back and the
        // controller never sees the selection.
        if (!mForceBackToMain) {
            onBackPressed();
            return true;
        } else {
            return mConversationController.onOptionsItemSelected(item.getItemId());
        }
    }

    @Override
    public void updateOptionsMenu() {
        // Invalidating makes the system rebuild the menu through onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        invalidateOptionsMenu();
    }

    @Override
    public void setUserInteractionEnabled(boolean enabled) {
        mTouchEventSinkView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void dimContent(boolean enabled) {
        // Skipped while the content fragment has no view; ViewUtils supplies the target alpha for
        // the given state.
        if (mContentFragment.getView() != null) {
            mContentFragment.getView().animate().alpha(ViewUtils.getStatusAlpha(MainApp.getInstance(), enabled));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unless one-touch locked, the reused screen may appear over the lock screen.
        if (!isOneTouchLocked()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // Typed-address analytics belonged to the previous keypad session.
        mAddressTyped = null;
        String address = getAddressFromExtras(intent);
        mIncomingCall = isIncomingCall(intent);

        // Stored before init, so init and getExtras read the new extras, such as CAN_START_CALL.
        setIntent(intent);

        init(address);
    }

    private void init(final String address) {
        final boolean hadConversationController = mConversationController != null;
        // The recipient counts as the same only when an address and a controller both exist and
        // the addresses are equal.
        final boolean sameRecipient = address != null && hadConversationController &&
                address.equals(mConversationController.getAddress())
                ;

        // The listener is replaced on each call, so analytics reports the current address.
        mToolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsWrapper.logClickOnToolbar(address);
            }
        });

        // Same conversation, not in keypad mode: the controller is kept and only the call-start
        // request and bundle are refreshed.
        if (sameRecipient && !isKeyPadShown()) {
            mConversationController.setInitCallRequested(getIntent().getBooleanExtra("CAN_START_CALL", false));
            mConversationController.onBundleUpdated();
        } else {
            if (address != null) {
                // A new controller supplies all three frames.
                IConversationController conversationController = ConversationControllerFactory.getInstance().getConversationController(this,
                        address);
                mConversationController = conversationController;

                setTopFrame(conversationController.getTopFragment());
                setContentFrame(conversationController.getContentFragment(), null);
                setBottomFrame(conversationController.getBottomFragment(true));
                mConversationController.setInitCallRequested(getIntent().getBooleanExtra("CAN_START_CALL", false));
                // On the call from onCreate there was no controller yet, and onStart starts the
                // new one. A controller replaced later has to be started here.
                if (hadConversationController) {
                    mConversationController.start();
                }
            } else {
                // With no address, the dialer keypad opens.
                showKeypad();
            }
        }
    }

    private String getAddressFromExtras(Intent intent) {
        String address = intent.getStringExtra("address");
        // An empty extra is treated as missing. For example, "" becomes null, so init opens the
        // keypad.
        if (TextUtils.isEmpty(address)) {
            address = null;
        }

        return address;
    }

    private void showKeypad() {
        // The keypad fragment is created once and reused on later keypad visits.
        if (mKeypadFragment == null) {
            mKeypadFragment = new KeypadFragment();
            mKeypadFragment.setListener(this);
        }

        // A controller with a null address serves the keypad until onNumberChanged picks a real
        // one.
        IConversationController conversationController = ConversationControllerFactory.getInstance().getConversationController(this, null);
        mConversationController = conversationController;

        TopBarFragment fragment = new TopBarFragment();

        // The title is set before the keypad becomes the content, because setTitle ignores calls
        // while the keypad shows. On the UI thread, runOnUiThread runs the action at once.
        setTitle(getString(R.string.activity_label_dialer), null, null);

        setTopFrame(fragment);
        setContentFrame(mKeypadFragment, null);
        setBottomFrame(conversationController.getBottomFragment(false));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;
        if ((mKeypadFragment != null) && mKeypadFragment.isVisible()) {
            // Let the keypad fragment try to handle an event before the
            // actual tree. The KeyEvent's propagation logic won't reach
            // the fragment.
            retValue = mKeypadFragment.onKeyDown(keyCode, event);
        }
        // For keys the keypad did not use, PTT keys become local broadcasts tagged with the custom
        // source, and the event is consumed.
        if (!retValue) {
            if (PttUtils.isPttKeycode(keyCode, this)) {
                Intent intent;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    intent = new Intent("com.motorola.ptt.ACTION_PTT_DOWN");
                } else {
                    intent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
                }
                intent.putExtra("extra_event_source", "custom");

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                return true;
            }
            switch (keyCode) {
                // volume control
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    // Volume keys are adjusted through the top fragment; a false return lets
                    // default handling take the key.
                    retValue = mTopFragment.increaseVolume();
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    retValue = mTopFragment.decreaseVolume();
                    break;
                }

                // Left unconsumed so play/pause reaches the default handling.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    retValue = false;
                    break;
                }

                // headphone buttons
                case KeyEvent.KEYCODE_HEADSETHOOK:
                // Headset hook and button 2 go to the headphone PTT state manager, which decides
                // whether to consume them.
                case KeyEvent.KEYCODE_BUTTON_2: {
                    retValue = PttHeadphoneStateManager.INSTANCE.onHeadphoneButtonPressed(keyCode);
                    break;
                }
                default:
                    break;
            }
        }
        // Anything not consumed goes on to the default activity handling.
        return retValue || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retValue = false;
        if ((mKeypadFragment != null) && mKeypadFragment.isVisible()) {
            // Let the keypad fragment try to handle an event before the
            // actual tree. The KeyEvent's propagation logic won't reach
            // the fragment.
            retValue = mKeypadFragment.onKeyUp(keyCode);
        }
        if (!retValue) {
            // Only a release with repeat count 0 sends PTT up.
            if (event.getRepeatCount() == 0 && PttUtils.isPttKeycode(keyCode, this)) {
                Intent intent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
                intent.putExtra("extra_event_source", "custom");

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return true;
            }
        }
        return retValue || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The controller is started only when askMandatoryPermissions returns true.
        if (MainApp.askMandatoryPermissions(this) && mConversationController != null) {
            mConversationController.start();
        }

        // Registered on each start. It is unregistered in onStop only when finishing, and again in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoggedoutReceiver,
                new IntentFilter("com.motorola.ptt.user_logged_out"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared first so the proximity-lock step below can acquire.
        mIsPaused = false;

        final DispatchCall.State currentCallState = PttUtils.getCallState(mConversationController.getAddress());
        // The keypad has no call state to show.
        if (!isKeyPadShown()) {
            updateUiForDispatchCallState(currentCallState);
        }
        if (mConversationController != null) {
            mConversationController.startEarlyWakeup();
            mConversationController.onResume();
        }

        clearNewEventFlagAndNotifications();
        // Re-applies the last request, since onPause released the lock.
        if (mAcquireProximityWakeLock) {
            acquireProximityWakeLock();
        } else {
            releaseProximityWakeLock();
        }

        AudioModeManager.getInstance().registerListener(mAudioRouteListener);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up/home stays enabled only for an idle/disconnected or ringing call; later
            // call-state updates may change this.
            boolean canBeDismissed = currentCallState == DispatchCall.State.IDLE_OR_DISCONNECTED ||
                    currentCallState == DispatchCall.State.RINGING;
            actionBar.setDisplayHomeAsUpEnabled(canBeDismissed);
            actionBar.setHomeButtonEnabled(canBeDismissed);
        }
        if (PttUtils.isDispatchCallActive(mConversationController.getAddress())) {
            CallNotificationManager.INSTANCE.clearPendingPttNotification();
        }

        // Paired with requestWakeState(WAKE_STATE_SLEEP) in onPause.
        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);

        // The padlock removal is animated only while top buttons are enabled.
        updateUiForScreenLocked(mEnableTopButtons);

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Fragments are resumed at this point, so their views exist for the locked-state update.
        updateFragmentsForScreenLocked();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On regaining focus, padlock state is refreshed (animated only if already authenticated)
        // and the menu is redrawn.
        if (hasFocus) {
            updateUiForScreenLocked(mUserAuthenticated);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsPaused = true;

        MainApp.requestWakeState(MainApp.WAKE_STATE_SLEEP);
        // If the screen is off when paused, the window stops showing over the lock screen until a
        // call-state update sets it again.
        if (!PowerManagerUtils.isScreenOn()) {
            mShowWhenLocked = false;
        }

        sPlayer.stop();

        MainApp.getInstance().stopEarlyWakeupOfTarget();
        AudioModeManager.getInstance().unregisterListener(mAudioRouteListener);

        // The proximity lock never outlives the foreground.
        releaseProximityWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();

        IConversationController conversationController = mConversationController;
        if (conversationController != null) {
            conversationController.stop();
        }
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoggedoutReceiver);
        }
        mUserAuthenticated = false; // Reset user authentication.
    }

    private void setTitleAndSubtitle(CharSequence title, CharSequence subTitle, String extraInfo) {
        mTitleTextView.setText(title);
        // Extra info and subtitle are hidden when empty rather than shown blank.
        if (!TextUtils.isEmpty(extraInfo)) {
            mExtraInfoTextView.setVisibility(View.VISIBLE);
            mExtraInfoTextView.setText(extraInfo);
            mExtraInfoTextView.requestLayout();
        } else {
            mExtraInfoTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(subTitle)) {
            mSubtitleTextView.setVisibility(View.VISIBLE);
            mSubtitleTextView.setText(subTitle);
            mSubtitleTextView.requestLayout();
        } else {
            mSubtitleTextView.setVisibility(View.GONE);
        }
        mTitleTextView.requestLayout();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack and back to main forced, MainActivity is started with clear-top
        // and this screen finishes. Otherwise the controller may refuse the back press.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0 && mForceBackToMain) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            if (mConversationController == null || mConversationController.canDismissConversationContainer()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void setTitle(final String name, final String number, final String time) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Ignored while the keypad shows, so the dialer title stays.
                if (getSupportActionBar() != null && !isKeyPadShown()) {
                    SpannableStringBuilder title = null;
                    String subTitle = null;
                    // A name gives a bold name with the number as subtitle; otherwise the number
                    // is bold with no subtitle; both empty give a null title. For example, ("",
                    // "5551234", null) shows bold 5551234 and hides the subtitle and extra info.
                    if (!TextUtils.isEmpty(name)) {
                        title = new SpannableStringBuilder(name);
                        title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, name.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        subTitle = number;

                    } else if (!TextUtils.isEmpty(number)) {
                        title = new SpannableStringBuilder(number);
                        title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, number.length(),
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    setTitleAndSubtitle(title, subTitle, time);
                }
            }
        });
    }

    private void clearNewEventFlagAndNotifications() {
        final IConversationController controller = mConversationController;
        if (controller != null) {
            final String address = controller.getAddress();
            if (!TextUtils.isEmpty(address)) {
                // The database work runs on a new thread. Nothing happens when there is no
                // controller or its address is empty, as on the keypad.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final Context context = getApplicationContext();

                        final Conversation conversation = new ConversationDAO().getConversation(context, address, false);
                        // Event notifications are cleared only when a stored conversation exists.
                        if (conversation != null) {
                            new ConversationEventDAO().clearNewEvents(context, conversation);
                            EventNotificationManager.INSTANCE.clearEventNotification();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        // Wrapped in runOnUiThread so it can be called from any thread.
        runOnUiThread(() -> {
            updateCanBeDismissedState();

            // enableOptions collects whether top buttons should be on, while mShowWhenLocked is
            // updated per state.
            boolean enableOptions = false;
            switch (state) {
                case IDLE_OR_DISCONNECTED: {
                    // Idle: stop showing over the lock screen if keyguard-restricted or one-touch
                    // locked, send PTT up so no key stays held, and reset the headphone floor
                    // state.
                    if (mKeyguardManager.inKeyguardRestrictedInputMode() || isOneTouchLocked()) {
                        mShowWhenLocked = false;
                    }

                    Intent intent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
                    intent.putExtra("extra_event_source", "custom");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.STANDARD);
                    enableOptions = true;
                    break;
                }
                case CONNECTING:
                    // Connecting enables options only for incoming calls, and adds the
                    // show-when-locked flag for incoming calls or when not one-touch unlocked.
                    enableOptions = mIncomingCall;
                    mShowWhenLocked = true;
                    if (enableOptions || !isOneTouchUnlocked()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }
                    break;
                // Both inhibit states reset the floor state and then fall through into LISTENING's
                // handling.
                case TALK_INHIBIT:
                case LISTEN_INHIBIT:
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.STANDARD);
                case LISTENING:
                    mShowWhenLocked = true;
                    enableOptions = true;
                    break;
                // Talking leaves options disabled.
                case TALKING:
                    mShowWhenLocked = true;
                    break;
                default:
                    enableOptions = true;
                    break;
            }

            // The lock-screen flag is applied only when not one-touch unlocked or for an incoming
            // call; otherwise the window flags are left as they are.
            if (!isOneTouchUnlocked() || mIncomingCall) {
                if (mShowWhenLocked) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }

            // The menu is rebuilt only when the enabled state actually changes.
            if (enableOptions != mEnableTopButtons) {
                mEnableTopButtons = enableOptions;
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void updateUiForVnRecording(boolean isRecording) {
        updateCanBeDismissedState();

        final boolean enableOptions = !isRecording;
        // The screen stays on while recording, and top buttons stay disabled until recording ends.
        if (isRecording) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (enableOptions != mEnableTopButtons) {
            mEnableTopButtons = enableOptions;
            invalidateOptionsMenu();
        }
    }

    @Override
    public Bundle getExtras() {
        return (getIntent() != null ? getIntent().getExtras() : null);
    }

    @Override
    public void onNumberChanged(final String number, EventSource.AddressTypeSource addressTyped) {
        mAddressTyped = addressTyped;
        // The current address, or "" when there is none, is compared with the typed number. On a
        // difference, a new controller is made, started, and its bottom bar swapped in without
        // animation. For example, an address "" against number "123" switches; number "" with no
        // address keeps the current controller.
        if ((((mConversationController != null
                && !TextUtils.isEmpty(mConversationController.getAddress()))
                ? mConversationController.getAddress()
                : "")
                .equals(number)) == false) {
            mConversationController = ConversationControllerFactory.getInstance().getConversationController(this, number);
            mConversationController.start();
            setBottomFrame(mConversationController.getBottomFragment(false), false);
        }

        // The menu is refreshed once the number is a valid PTT address.
        if (PttUtils.isValidPttAddress(number)) {
            updateOptionsMenu();
        }
    }

    private void updateCanBeDismissedState() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow shows unless the controller refuses dismissal.
            runOnUiThread(() -> actionBar.setDisplayHomeAsUpEnabled(mConversationController == null ||
                    mConversationController.canDismissConversationContainer()));
        }
    }

    private boolean canAcquireProximityWakeLock() {
        // Ordinary requests are honoured only while resumed and with active audio path 0.
        return !mIsPaused && NDMAudioManager.getInstance().getActivePath() == 0;
    }

    private void acquireProximityWakeLock() {
        acquireProximityWakeLock(false);
    }

    private void acquireProximityWakeLock(boolean killWakeLock) {
        // killWakeLock skips the resumed/path check but not the null check.
        if (mProximityWakeLock != null && (killWakeLock || canAcquireProximityWakeLock())) {
            mProximityWakeLock.acquire();
        }
    }

    private void releaseProximityWakeLock() {
        if (mProximityWakeLock != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Keep the screen off until the proximity sensor no longer reports an object.
                mProximityWakeLock.release(1);
            } else {
                mProximityWakeLock.release();
            }
        }
    }

    @Override
    public void onKeyguardDismiss() {
        // Stays true until onStop and lifts the lock for isConversationLocked.
        mUserAuthenticated = true;
        invalidateOptionsMenu();
        updateUiForScreenLocked(true);
    }

    private boolean isIncomingCall(Intent intent) {
        // Needs the extra both present and true; missing extras count as not incoming.
        return intent.getExtras() != null && intent.hasExtra("extra_call_direction_incoming") &&
                intent.getExtras().getBoolean("extra_call_direction_incoming", false);
    }

    private void updateUiForScreenLocked(boolean unlockWithAnimation) {
        // The padlock is removed and re-added so at most one exists. commitNow applies it before
        // the fragments are updated below, and it never enters the back stack.
        final boolean shouldShowPadlock = shouldShowPadlock();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment padlock = fragmentManager.findFragmentByTag(PADLOCK_FRAGMENT_TAG);
        if (shouldShowPadlock) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (padlock != null) {
                transaction.remove(padlock);
            }
            transaction.add(R.id.content_frame, new PadlockFragment(), PADLOCK_FRAGMENT_TAG)
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .disallowAddToBackStack()
                    .commitNowAllowingStateLoss();
        } else {
            // unlockWithAnimation only picks the transition used for the removal.
            if (padlock != null) {
                fragmentManager.beginTransaction()
                        .remove(padlock)
                        .setTransition(unlockWithAnimation ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE : FragmentTransaction.TRANSIT_NONE)
                        .commitNowAllowingStateLoss();
            }
        }

        updateFragmentsForScreenLocked();
        // The menu is refreshed while buttons are off, since the padlock state also gates item
        // enabling.
        if (!mEnableTopButtons) {
            updateOptionsMenu();
        }
    }

    private void updateFragmentsForScreenLocked() {
        if (mTopFragment != null && mTopFragment.getView() != null) {
            mTopFragment.updateUiForScreenLocked();
        }
        // The private control bar is usable when no padlock shows or the call is incoming.
        if (mBottomContentFragment instanceof PrivateControlBar && mBottomContentFragment.getView() != null) {
            ((PrivateControlBar) mBottomContentFragment).updateUiForScreenLocked(!shouldShowPadlock() || mIncomingCall);
        }
    }

    @Override
    public boolean shouldShowPadlock() {
        // The padlock shows only when the conversation is locked and the call is incoming or the
        // one-touch state is semi-locked.
        return isConversationLocked() && (mIncomingCall || isOneTouchSemiLocked());
    }

    @Override
    public boolean isConversationLocked() {
        // Locked when the keyguard restricts input and no keyguard dismiss has happened since the
        // last stop.
        return !mUserAuthenticated && mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    public boolean canStartCall() {
        // A call may start when any one holds: incoming, not locked, or not one-touch locked.
        return mIncomingCall || !isConversationLocked() || !isOneTouchLocked();
    }

    @Override
    public void requestProfiles(List<String> profileIds) {
        // A null list is ignored. Each id is wrapped in a Profile, and the results come back
        // through the observer set in onCreate.
        if (profileIds != null) {
            List<Profile> profileList = new ArrayList<>();
            for (String profileId : profileIds) {
                Profile profile = new Profile(profileId);
                profileList.add(profile);
            }
            mProfileViewModel.requestProfiles(profileList);
        }
    }

    @Override
    public void showSubscriptionPendingErrorDialog() {
        // Shown without a tag, so unlike showDialog it is not de-duplicated.
        new SubscriptionPendingDialog().show(getSupportFragmentManager(), null);
    }

    @Override
    public void showAppIsOffDialog() {
        Intent intent = new Intent(this, DialogActivity.class);
        intent.putExtra("extra_dialog_type", DialogActivity.DialogType.APP_NOT_ENABLED.ordinal());
        // Started as a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showAutoVoiceNoteDialog(final Boolean isTarget, final Runnable onSend, final Runnable onNotSend) {
        final BaseDialog dialog = new BaseDialog(this);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ConversationActivity.this);
        final String pref_key;
        // isTarget picks the preference key and the title and description texts. Both buttons run
        // their callback before dismissing, and the dialog cannot be cancelled.
        if (isTarget) {
            pref_key = "preference_target_auto_voice_note";
            dialog.setTitle(R.string.contact_offline_ptt_to_voice_not_title);
            dialog.setDescription(R.string.contact_offline_ptt_to_voice_not_description);
        } else {
            pref_key = "preference_source_auto_voice_note";
            dialog.setTitle(R.string.offline_ptt_to_voice_not_title);
            dialog.setDescription(R.string.offline_ptt_to_voice_not_description);
        }
        dialog.setCheckBoxText(R.string.do_not_ask_again);
        dialog.setPositiveButton(R.string.send_label, (dialogInterface, i) -> {
            // Send stores 1 under the chosen key.
            sharedPreferences.edit().putInt(pref_key, 1).apply();
            if (onSend != null) {
                onSend.run();
            }
            dialog.getDialog().dismiss();
        });
        dialog.setNegativeButton(R.string.do_not_send, (dialogInterface, i) -> {
            // Do-not-send stores 0, or -1 when do-not-ask-again is checked.
            final int value = !dialog.isCheckBoxChecked() ? 0 : -1;
            sharedPreferences.edit().putInt(pref_key, value).apply();
            if (onNotSend != null) {
                onNotSend.run();
            }
            dialog.getDialog().dismiss();
        });
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    public void showBaseDialog(BaseDialog dialog) {
        dialog.showDialog();
    }
}
