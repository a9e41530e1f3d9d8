/*
 * Hosts the app's main screen. On creation it first sends the user to the profile, welcome or
 * login screens when the preferences, intent extras or account state call for it. Otherwise it
 * starts the main service and builds the toolbar, volume bar and navigation drawer, then shows one
 * list fragment through replaceListFragment, which also sets up the floating action button and the
 * volume bar for that list. onResume re-checks pending login links, terms acceptance, launch
 * extras and account migration, and starts UI-active pings while the dispatch service is in
 * service; onPause stops the pings and unregisters the state handler. First-run dialogs chain
 * battery optimization into invite friends, and PTT, volume and menu keys become local broadcasts,
 * volume-bar changes or drawer toggles.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.instacart.library.truetime.TrueTimeRx;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.bus.RxBus;
import com.motorola.ptt.bus.event.NotificationRxEvent;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.entry.ui.ContactListFragment;
import com.motorola.ptt.entry.ui.CrowdListFragment;
import com.motorola.ptt.entry.ui.FloatingActionButtonHandler;
import com.motorola.ptt.entry.ui.SearchListener;
import com.motorola.ptt.entry.ui.TalkgroupListFragment;
import com.motorola.ptt.firebase.FirebaseRemoteConfigRepository;
import com.motorola.ptt.firebase.RemoteConfigEntries;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.monitoring.view.MonitoringFragment;
import com.motorola.ptt.notification.internal.view.NotificationFragment;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recents.ui.ConversationListFragment;
import com.motorola.ptt.report.view.ReportListFragment;
import com.motorola.ptt.schedule.FeatureRepository;
import com.motorola.ptt.schedule.view.ScheduleFragment;
import com.motorola.ptt.ui.NavigationDrawerManager;
import com.motorola.ptt.util.AppUpdateUtil;
import com.motorola.ptt.util.AppUtils;
import com.motorola.ptt.util.InvitationUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.view.profile.MandatoryProfileActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Displays the list fragment selected in the navigation drawer (recents, contacts, talkgroups,
 * crowd calls, schedule, notifications, monitoring or reports). The fragment that is displayed is
 * managed in replaceListFragment.
 * <p>
 * This activity also displays the battery optimization dialog and the invite friends dialog.
 */
public class MainActivity extends BaseActivity implements SearchListener,
        CapabilityManager.ISelfCapabilitiesChangedListener {
    /**
     * Drawer action ids passed to NavigationDrawerManager.selectDrawerAction and switched on in
     * replaceListFragment and the back-stack listener; an id that matches no case in
     * replaceListFragment leaves the screen unchanged.
     */
    private static final int DRAWER_ACTION_RECENTS = 0;
    private static final int DRAWER_ACTION_CONTACTS = 1;
    private static final int DRAWER_ACTION_TALKGROUPS = 7;
    private static final int DRAWER_ACTION_CROWD_CALL = 8;
    private static final int DRAWER_ACTION_SCHEDULE = 9;
    private static final int DRAWER_ACTION_NOTIFICATION = 10;
    private static final int DRAWER_ACTION_MONITORING = 11;
    private static final int DRAWER_ACTION_REPORT = 12;

    private static final String TAG = "MainActivity";
    /**
     * Bundle key for the drawer's checked item id, written in onSaveInstanceState and read back in
     * onCreate as the action to reopen.
     */
    private static final String STATE_SELECTED_ACTION = "selected_action";
    /**
     * Bundle key for mIsInviteFriendsDialogOpen, so onRestoreInstanceState can reopen the invite
     * chooser after recreation.
     */
    private static final String STATE_INVITE_DIALOG_OPEN = "was_invite_dialog_open";
    /**
     * Fragment tag given to every list placed in R.id.content_frame, so the back-stack listener
     * can find whichever list is current.
     */
    private static final String CURRENT_LIST_FRAGMENT = "CURRENT_LIST_FRAGMENT";
    /**
     * Request code for the battery-optimization settings screen, matched in onActivityResult to
     * chain into the invite dialog.
     */
    private static final int RC_BATTERY_OPTIMIZATION = 1000;

    /**
     * Boolean extra read twice in checkSettingsForCreation with different defaults, so only an
     * explicit true or an explicit false changes the routing.
     */
    public static final String EXTRA_NEED_LOGIN = "EXTRA_NEED_LOGIN";

    /**
     * Wall-clock time of the last UI-active ping request, shared by onResume and onUserInteraction
     * so interaction pings are sent at most once per two seconds.
     */
    private long mLastUserInteractionPingRequestTime = 0;
    private TopBarFragment mVolumeBarFragment;
    /**
     * Set when the invite chooser is shown and cleared by its dismiss listener; saved with the
     * instance state so a recreated activity reopens the chooser.
     */
    private boolean mIsInviteFriendsDialogOpen = false;

    private AppUpdateUtil mAppUpdateUtils;

    /**
     * Set in onCreate when storage permissions are already granted, so onResume shows the init
     * dialogs once instead of waiting for a permission result.
     */
    private boolean mMustShowInitDialogs = false;

    /**
     * Holds the RxBus subscription from setupRxListeners; cleared in onDestroy so events stop
     * reaching this activity.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Updates the navigation drawer when the dispatch service state changes. It is registered
     * with Dispatch in onResume and unregistered in onPause.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only SERVICE_STATE_CHANGED is handled; any other message code is ignored.
            switch (msg.what) {
                case MainApp.SERVICE_STATE_CHANGED:
                    mNavigationDrawerManager.updateDrawer();
                    break;
            }
        }
    };
    /**
     * Created in onCreate only on the path that sets the content view, and used by most later
     * callbacks to select actions, refresh the drawer and track the checked item.
     */
    public NavigationDrawerManager mNavigationDrawerManager;
    private FloatingActionButton mActionButton;
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Remote config source shared with remoteConfigEntries and read again in initializeRxTrueTime
     * for the NTP server address.
     */
    private final FirebaseRemoteConfigRepository remoteConfig = new FirebaseRemoteConfigRepository();
    private final RemoteConfigEntries remoteConfigEntries = new RemoteConfigEntries(this, remoteConfig);

    /**
     * Routes the user before any UI is built. A pending mandatory profile screen, an incomplete
     * welcome flow or a failed login check starts another activity and finishes this one. Only
     * when all checks pass does it start the main service, inflate the layout, pick the first list
     * and request storage permissions. The back-stack listener at the end is registered on every
     * path that does not return early, including the mandatory-profile path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OLog.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        remoteConfigEntries.setupRemoteConfigEntries();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        boolean needsMandatoryScreen = prefs.getBoolean("preference_mandatory_profile_screen", false);
        // Subscribed before the drawer manager exists; the subscriber catches the resulting
        // exception if an event arrives that early.
        setupRxListeners();

        // The dispatch id becomes the analytics and crash-report user id before any routing, so
        // events from the redirect paths are tagged as well.
        FirebaseAnalytics.getInstance(this)
                .setUserId(MainApp.getInstance().ipDispatch.getDispatchId());
        FirebaseCrashlytics.getInstance()
                .setUserId(MainApp.getInstance().ipDispatch.getDispatchId());

        if (needsMandatoryScreen) {
            Intent mandatoryActivity = new Intent(this, MandatoryProfileActivity.class);
            mandatoryActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mandatoryActivity.putExtra("is_after_login", true);
            startActivity(mandatoryActivity);
            finish();
        } else {
            MainApp.updateActivityReference(this);

            // With simple login off, a VIEW intent's data string is kept in clickable_link_prefs;
            // checkSettingsForDisplay later finds it and asks whether to replace the configured
            // account.
            if (!MainApp.isSimpleLoginModeOn()) {
                Intent intent = getIntent();
                if (intent != null) {
                    String action = intent.getAction();
                    if (Intent.ACTION_VIEW.equals(action)) {
                        SharedPreferences clickableLinkPrefs = getApplicationContext().getSharedPreferences(
                                "clickable_link_prefs",
                                Context.MODE_PRIVATE);
                        String data = intent.getDataString();
                        clickableLinkPrefs.edit().putString(
                                "preference_temp_omega_login_url", data).apply();
                    }
                }
            }

            // An unfinished welcome flow removes the current account, marks migration as a new-app
            // login when migration is considered, and restarts at WelcomeActivity; CLEAR_TOP with
            // SINGLE_TOP reuses an existing welcome instance rather than stacking another.
            if (!prefs.getBoolean("preferences_welcome_complete", false)) {
                AccountHelper.removeAccount(this);
                if (MainApp.isMigrationConsidered()) {
                    MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                }
                Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
                welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(welcomeIntent);
                finish();
                return;
            } else if (!checkSettingsForCreation()) {
                Intent accountIntent = new Intent("motorola.intent.ACTION_LOGIN_WILL_START");
                LocalBroadcastManager.getInstance(this).sendBroadcast(accountIntent);

                return;
            }

            MainApp.getInstance().startMainService();
            checkWidget();
            // Enables MainReceiver in the package manager once the user is past the welcome and
            // login checks.
            setRequiredReceiversEnabled(true);

            setContentView(R.layout.main_activity);

            Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            new FeatureRepository(getApplication()).getFeatures();

            mVolumeBarFragment = new TopBarFragment();
            // State loss is allowed because this commit can run while a redirect has already
            // called finish on other paths.
            fragmentManager.beginTransaction().replace(R.id.volume_frame, mVolumeBarFragment)
                    .commitAllowingStateLoss();
            mTitle = getTitle();
            mDrawerLayout = findViewById(R.id.drawer_layout);
            mNavigationDrawerManager = new NavigationDrawerManager(mDrawerLayout, this);

            mActionButton = findViewById(R.id.float_action_button);

            mNavigationDrawerManager.updateDrawer();

            // mDrawerToggle is only read here, in onPostCreate and in onConfigurationChanged, each
            // time behind a null check except this listener registration.
            mDrawerLayout.addDrawerListener(mDrawerToggle);

            // One-shot flag: the contacts list opens without a back-stack entry and the flag is
            // reset so later launches use the normal choice.
            if (prefs.getBoolean("preference_show_contacts", false)) {
                mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_CONTACTS);
                replaceListFragment(DRAWER_ACTION_CONTACTS, false);
                mNavigationDrawerManager.navigationCheckedItemId =
                        mNavigationDrawerManager.getNewCheckedItemId();
                prefs.edit().putBoolean("preference_show_contacts",
                        false).apply();
            } else {
                // A fresh start opens recents; a recreated activity reopens the saved checked
                // item, falling back to recents when the key is missing.
                if (savedInstanceState == null) {
                    mNavigationDrawerManager.setResumed(true);
                    mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_RECENTS);
                    replaceListFragment(DRAWER_ACTION_RECENTS);
                    mNavigationDrawerManager.navigationCheckedItemId =
                            mNavigationDrawerManager.getNewCheckedItemId();
                } else {
                    int savedAction =
                            savedInstanceState.getInt(STATE_SELECTED_ACTION, DRAWER_ACTION_RECENTS);
                    mNavigationDrawerManager.selectDrawerAction(savedAction);
                    replaceListFragment(savedAction);
                    mNavigationDrawerManager.navigationCheckedItemId =
                            mNavigationDrawerManager.getNewCheckedItemId();
                }
            }

            // Request the storage permissions, or show the init dialogs right away when they are
            // already granted.
            if (MainApp.askMandatoryPermissions(this)) {
                // Without storage permissions, a rationale dialog is shown first when the platform
                // asks for one, and its button then issues the request. The request uses code 101,
                // which onRequestPermissionsResult answers by showing the init dialogs whatever
                // the user decided.
                if (!PermissionManager.hasStoragePermissions(this)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            PermissionManager.STORAGE_PERMISSIONS[0])) {

                        PermissionManager.showStoragePermissionDeniedDialog(this,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PermissionManager.hasStoragePermissions(MainActivity.this,
                                                101);
                                    }
                                }, R.string.storage_permission_denied_dialog_msg);
                    } else {
                        PermissionManager.hasStoragePermissions(this, 101);
                    }
                } else {
                    // Permissions are already granted, so no permission callback will arrive;
                    // onResume shows the init dialogs instead.
                    mMustShowInitDialogs = true;
                }
            }

            // Removed again in onDestroy; capability changes refresh the drawer and the widget
            // state.
            CapabilityManager.getInstance(this).addSelfCapabilitiesChangedListener(this);

            initializeRxTrueTime();

            mAppUpdateUtils = new AppUpdateUtil(this);

            mAppUpdateUtils.initAppUpdaterAndCheckForUpdate();
        }

        // Keeps the drawer's checked item in step with the list tagged CURRENT_LIST_FRAGMENT after
        // each back-stack change. For example, popping back from talkgroups to contacts finds a
        // ContactListFragment and checks DRAWER_ACTION_CONTACTS.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment currentFragment = fragmentManager.findFragmentByTag(CURRENT_LIST_FRAGMENT);
                if (currentFragment instanceof ConversationListFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_RECENTS, true);
                } else if (currentFragment instanceof ContactListFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_CONTACTS, true);
                } else if (currentFragment instanceof TalkgroupListFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_TALKGROUPS, true);
                } else if (currentFragment instanceof CrowdListFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_CROWD_CALL, true);
                } else if (currentFragment instanceof ScheduleFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_SCHEDULE, true);
                } else if (currentFragment instanceof NotificationFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_NOTIFICATION, true);
                } else if (currentFragment instanceof ReportListFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_REPORT, true);
                } else if (currentFragment instanceof MonitoringFragment) {
                    mNavigationDrawerManager.setCheckedItem(DRAWER_ACTION_MONITORING, true);
                }
            }
        });
    }

    /**
     * true sets MainReceiver explicitly enabled; false returns it to the manifest default.
     * DONT_KILL_APP keeps the process running while the state changes.
     */
    private void setRequiredReceiversEnabled(boolean enable) {
        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;

        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, MainReceiver.class),
                state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Shows at most one dialog directly: battery optimization when it is needed, otherwise the
     * invite dialog when allowed. Cancelling the battery dialog chains to the invite dialog here,
     * and accepting it chains through onActivityResult instead.
     */
    private void showInitDialogs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (shouldShowBatteryOptimizationDialog(prefs)) {
            AlertDialog.Builder builder = createBatteryOptimizationDialog();
            // Replaces the plain cancel button that createBatteryOptimizationDialog installs, so
            // cancelling still leads to the invite check.
            builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (shouldShowInviteFriendsDialog(prefs)) {
                        createInviteFriendsDialog().show();
                    }
                }
            });
            builder.show();
        } else if (shouldShowInviteFriendsDialog(prefs)) {
            createInviteFriendsDialog().show();
        }
    }

    /**
     * True only when the invite feature is on, the manifest package matches useNiiResourcePackage,
     * preference_change_password_dialog is set and the invite notice has not yet been recorded. A
     * true result records the notice at once, so a second call returns false and the invite dialog
     * is offered at most once.
     */
    private boolean shouldShowInviteFriendsDialog(SharedPreferences prefs) {
        boolean didShowBatteryDialog =
                MainApp.isInviteFriendsFeatureOn()
                        && useNiiResourcePackage()
                        && prefs.getBoolean(
                        "preference_change_password_dialog", false)
                        && !prefs
                        .getBoolean(
                                "preference_invite_friends_notice",
                                false);
        if (didShowBatteryDialog) {
            prefs.edit().putBoolean(
                    "preference_invite_friends_notice", true)
                    .apply();

            return true;
        }
        return false;
    }

    /**
     * Below API 23 this always returns false. On API 23 and later the battery check runs only
     * while the stored flag is false, and its result is stored. If the app is being optimized,
     * true is stored and the dialog is never offered again. If it is not, false is stored and the
     * check repeats on the next call.
     */
    private boolean shouldShowBatteryOptimizationDialog(SharedPreferences prefs) {
        boolean needsBatteryOpAsk = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !prefs.getBoolean("preference_battery_optimization_dialog", false)) {
            needsBatteryOpAsk = AppUtils.isOptimizingBattery(MainActivity.this);
            prefs.edit().putBoolean("preference_battery_optimization_dialog", needsBatteryOpAsk)
                    .apply();
        }

        return needsBatteryOpAsk;
    }

    /**
     * Compares the package name recorded in MainApp with one fixed package name; only that build
     * allows the invite dialog.
     */
    public static boolean useNiiResourcePackage() {
        return "com.motorola.ptt.prip.br".equals(MainApp.sManifestPackage);
    }

    /**
     * Builds the title suffix that flags overridden account or capability settings. With only
     * account overrides the result is " (" + acct suffix + " overridden)". With both the two
     * resource strings are joined by "/". With neither it is the empty string.
     */
    private String getTitleSuffix() {
        String suffix = "";

        CapabilityManager capMgr = CapabilityManager.getInstance(this);

        boolean enabled = AccountOverrides.enabled();
        boolean overridesEnabled = capMgr.areSelfCapsOverridden()
                || capMgr.areTargetsCapsOverridden();
        if (enabled || overridesEnabled) {
            String prefix1 = (enabled
                    ? getResources().getString(R.string.acct_override_notice_suffix)
                    : "");
            String prefix2 = (overridesEnabled
                    ? getResources().getString(R.string.capabilities_override_notice_suffix)
                    : "");
            String sep = (enabled && overridesEnabled ? "/" : "");
            suffix = " (" + prefix1 + sep + prefix2 + " overridden)";
        }
        return suffix;
    }

    /**
     * Saves the checked drawer item, which onCreate reuses as a drawer action, and whether the
     * invite chooser was open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        OLog.v(TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        outState.putInt(STATE_SELECTED_ACTION, mNavigationDrawerManager.navigationCheckedItemId);
        outState.putBoolean(STATE_INVITE_DIALOG_OPEN, mIsInviteFriendsDialogOpen);
    }

    /**
     * Only the invite chooser state is restored here; the selected list is restored in onCreate
     * from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        boolean inviteFriendsDialog =
                savedInstanceState.getBoolean(STATE_INVITE_DIALOG_OPEN, false);
        if (inviteFriendsDialog) {
            showInviteFriendsDialog();
        }

    }

    /**
     * With simple login off, a VIEW intent only has its data string stored for
     * checkSettingsForDisplay, and getIntent keeps returning the previous intent. Any other intent
     * replaces the current one. An iden_calls directory type or a true show_recents extra then
     * selects recents in the drawer. The display check runs in both cases and its result is not
     * used.
     */
    @Override
    public void onNewIntent(Intent intent) {
        OLog.v(TAG, "onNewIntent");

        if (!MainApp.isSimpleLoginModeOn() && intent != null
                && Intent.ACTION_VIEW.equals(intent.getAction())) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "clickable_link_prefs",
                    Context.MODE_PRIVATE);
            String data = intent.getDataString();
            prefs.edit().putString(
                    "preference_temp_omega_login_url", data).apply();
        } else {
            setIntent(intent);
            if (intent != null) {
                String intentType = intent.getType();
                if ((!TextUtils.isEmpty(intentType) && "vnd.android.cursor.dir/iden_calls".equals(intentType))
                        || intent.getBooleanExtra("show_recents", false)) {
                    mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_RECENTS);

                }
            }
        }

        checkSettingsForDisplay();
        super.onNewIntent(intent);
    }

    /**
     * @return true if the activity may continue its creation
     */
    private boolean checkLoginAttemptState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int loginAttemptStatus = prefs.getInt("preference_login_attempt_status", 0);

        Account account = AccountHelper.getCurrentAccount(this);
        if (account == null) {
            Intent completeLoginIntent = NdmAccount.getAutoLoginIntent(null,
                    "com.motorola.ptt", false);
            completeLoginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
            startActivity(completeLoginIntent);
            finish();
            return false;
        } else if (loginAttemptStatus == 2) {
            Intent intent = NdmAccount.getAutoLoginIntent(
                    account.name, "com.motorola.ptt", true);
            intent.putExtra("EXTRA_AUTO_LOGIN", false);
            startActivity(intent);
            finish();
            return false;
        } else if (loginAttemptStatus == 1) {
            Intent loginIntent = NdmAccount.getAutoLoginIntent(
                    account.name, "com.motorola.ptt", false);
            startActivity(loginIntent);
            finish();
            return false;
        }

        return true;
    }

    /**
     * Sends the user back to WelcomeActivity when an account exists and EXTRA_NEED_LOGIN is
     * explicitly false, or when the upgrade has been marked incomplete (the preference defaults to
     * true). It starts the auto-login flow when EXTRA_NEED_LOGIN is explicitly true, an account
     * exists and NDM is enabled. Otherwise the login attempt status decides.
     */
    private boolean checkSettingsForCreation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NdmAccount currentAccount =
                NdmAccount.getCurrentNdmAccount();

        Intent intent = getIntent();

        if ((currentAccount != null
                && !intent.getBooleanExtra(
                EXTRA_NEED_LOGIN, true))
                || !prefs.getBoolean(
                "preference_upgrade_completed",
                true)) {

            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return false;
        } else if (intent.getBooleanExtra(EXTRA_NEED_LOGIN, false)
                && currentAccount != null
                && NdmAccount.getNdmEnabled()) {
            Intent autoLoginIntent = NdmAccount.getAutoLoginIntent(
                    currentAccount.getUser(), "com.motorola.ptt", false);
            startActivity(autoLoginIntent);
            finish();
            return false;
        }

        return checkLoginAttemptState();
    }

    /**
     * @return true if the code should continue
     */
    private boolean checkSettingsForDisplay() {
        boolean checkAccountsMigration = false;
        final SharedPreferences clickableLinkPrefs = getSharedPreferences(
                "clickable_link_prefs",
                Context.MODE_PRIVATE);

        if (MainApp.askMandatoryPermissions(this)) {
            checkAccountsMigration = true;

            String preexistingOlp = clickableLinkPrefs
                    .getString("preference_temp_omega_login_url", null);
            if (preexistingOlp != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.account_already_configured)
                        .setPositiveButton(R.string.ok_label,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        AccountHelper
                                                .removeAccount(MainActivity.this);
                                        if (MainApp.isMigrationConsidered()) {
                                            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                                        }
                                        Intent intent = new Intent(MainActivity.this,
                                                WelcomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        clickableLinkPrefs.edit().remove("preference_temp_omega_login_url")
                                                .apply();
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        }
        return checkAccountsMigration;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // 101 is the request code used for the storage permission request in onCreate.
        if (requestCode == 101) {
            showInitDialogs();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs the display check first and stops when it fails. Then it shows the mock location and
     * terms dialogs as needed and starts UI-active pinging with dispatch state tracking. Next it
     * applies one-shot launch extras, checks account migration or shows the pending init dialogs,
     * and re-selects the current drawer item. onPause undoes the ping and handler registration.
     */
    @Override
    public void onResume() {
        OLog.v(TAG, "onResume");
        super.onResume();

        if (!checkSettingsForDisplay()) {
            return;
        }

        if (MainApp.isUsingLocation() && MainApp.isUsingMockLocation()) {
            showMockLocationDialog();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Until the new terms are accepted, a non-cancelable dialog is shown and service_enabled
        // is cleared. The only way to close it is the continue button with the checkbox ticked,
        // which sets service_enabled and the acceptance flag back to true.
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("preference_new_terms_and_condition", false)) {
            MainActivity activity = MainActivity.this;
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_new_terms_and_conditions, null);
            SpannableStringBuilder finalText = new SpannableStringBuilder();
            TextView description = view.findViewById(R.id.textView_new_tnc_description);
            StringBuilder mAppName = new StringBuilder(getString(R.string.app_name));
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            final CheckBox checkBox = view.findViewById(R.id.check_box_tnc);
            final TextView continueBtn = view.findViewById(com.motorola.mototalk.R.id.btn_continue);
            boolean isEnglishLocale = Locale.getDefault()
                    .getLanguage().contentEquals("en");
            dialog.setView(view);
            dialog.setCancelable(false);
            dialog.show();
            // English gets a possessive form: an app name of "App" becomes "App's" in both the
            // description and the checkbox text.
            if (isEnglishLocale) {
                mAppName.append("'s");
            }
            Spannable description_text = Spannable.Factory.getInstance().newSpannable(
                    getString(R.string.new_tnc_description, mAppName.toString()));
            prefs.edit().putBoolean("service_enabled",
                    false).apply();
            prefs.edit().putBoolean("preference_new_terms_and_condition",
                    false).apply();

            finalText.append(description_text);
            finalText.append(" ");
            Spannable tnc_text = Spannable.Factory.getInstance().newSpannable(
                    getResources().getText(R.string.terms_conditions));
            // The span covers the whole terms text and opens the EULA; the text view's own click
            // listener below opens the same dialog on a tap anywhere on the description.
            tnc_text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    EulaDialog eulaDialog = new EulaDialog();
                    eulaDialog.show(getSupportFragmentManager(), null);
                }
            }, 0, tnc_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            finalText.append(tnc_text);
            description.setText(finalText);
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EulaDialog eulaDialog = new EulaDialog();
                    eulaDialog.show(getSupportFragmentManager(), null);
                }
            });

            checkBox.setText(getString(R.string.new_tnc_agreement, mAppName.toString()));

            // The continue button is always clickable; its color only signals whether the checkbox
            // is ticked, and its listener re-checks the box before accepting.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        continueBtn.setTextColor(activity.getResources().getColor(R.color.theme_color));
                    } else {
                        continueBtn.setTextColor(activity.getResources().getColor(
                                R.color.send_button_disabled));
                    }
                }
            });

            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        prefs.edit().putBoolean("service_enabled", true).apply();
                        prefs.edit().putBoolean("preference_new_terms_and_condition", true).apply();
                        dialog.dismiss();
                    }
                }
            });
            // Only reached on resumes that show the terms dialog.
            mAppUpdateUtils.readyToInstall();
        }

        Dispatch dispatch = MainApp.getInstance().getIpDispatch();

        if (dispatch != null) {

            // A UI-active ping starts only while the dispatch service is in service, and its time
            // is recorded so onUserInteraction does not ping again within two seconds.
            if (dispatch.getDispatchServiceState().getState() == DispatchServiceState.STATE_IN_SERVICE) {
                dispatch.startSandPing(SandPinger.SRC_UI_ACTIVE, SandPinger.DEFAULT_UI_ACTIVE_TIMER);
                mLastUserInteractionPingRequestTime = System.currentTimeMillis();
            }

            dispatch.foregroundStateChanged(true);
            mNavigationDrawerManager.updateDrawer();
            // Paired with unregisterForDispatchServiceStateChanged in onPause, so mHandler gets
            // state changes only while this activity is resumed.
            dispatch.registerForDispatchServiceStateChanged(mHandler, MainApp.SERVICE_STATE_CHANGED, null);
        }

        Intent intent = getIntent();
        // Any data URI on the launch intent selects contacts once; clearing it keeps later resumes
        // from selecting contacts again.
        if (intent.getData() != null) {
            OLog.v(TAG, "onResume, intent = " + intent.getDataString());
            // clear intent
            getIntent().setData(null);
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_CONTACTS);
        }

        // The workday and task extras both open the schedule list and hide the action button. When
        // the notification extra is also set, it runs last and the notifications list wins.
        if (intent.getBooleanExtra("extra_show_workday", false)) {
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_SCHEDULE);
            replaceListFragment(DRAWER_ACTION_SCHEDULE);
            mNavigationDrawerManager.navigationCheckedItemId =
                    mNavigationDrawerManager.getNewCheckedItemId();
            //fab visibility
            mActionButton.setVisibility(View.GONE);
        }

        if (intent.getBooleanExtra("extra_show_task", false)) {
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_SCHEDULE);
            replaceListFragment(DRAWER_ACTION_SCHEDULE);
            mNavigationDrawerManager.navigationCheckedItemId =
                    mNavigationDrawerManager.getNewCheckedItemId();

            //fab visibility
            mActionButton.setVisibility(View.GONE);
        }

        if (intent.getBooleanExtra("extra_show_notification", false)) {
            mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_NOTIFICATION);
            replaceListFragment(DRAWER_ACTION_NOTIFICATION);
            mNavigationDrawerManager.navigationCheckedItemId =
                    mNavigationDrawerManager.getNewCheckedItemId();

            mActionButton.setVisibility(View.GONE);
        }

        // The handled extras are removed from the stored intent, so the next onResume does not
        // switch lists again.
        if (intent.hasExtra("extra_show_workday") || intent.hasExtra("extra_show_task")
                || intent.hasExtra("extra_show_notification")) {
            // A copy is stored so the list shown above keeps the extras it was given.
            Intent handledIntent = new Intent(intent);
            handledIntent.removeExtra("extra_show_workday");
            handledIntent.removeExtra("extra_show_task");
            handledIntent.removeExtra("extra_show_notification");
            setIntent(handledIntent);
        }

        // Check for migrating accounts
        if (MainApp.isMigrationConsidered() && !MainApp.triedMigration()) {
            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_CHOOSE_MIGRATE);
            Intent completeLoginIntent = NdmAccount.getAutoLoginIntent(null,
                    "com.motorola.ptt", false);
            completeLoginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
            completeLoginIntent.putExtra("EXTRA_SIMPLIFIED_LOGIN_STEP", 1);
            startActivity(completeLoginIntent);
            finish();
        } else if (mMustShowInitDialogs) {
            mMustShowInitDialogs = false;
            showInitDialogs();
        }

        // Re-applies the title so the override suffix reflects any override changes made while
        // paused.
        setTitle(mTitle);

        Account account = AccountHelper.getCurrentAccount(this);
        if (account != null) {
            // We ensure that the account will be synced.
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY,
                    true);
        }

        // Contacts is left alone here, which keeps a contacts selection made earlier in this
        // method or in onCreate from being selected a second time.
        if (mNavigationDrawerManager.navigationCheckedItemId != DRAWER_ACTION_CONTACTS) {
            mNavigationDrawerManager.setResumed(true);
            mNavigationDrawerManager.selectDrawerAction(mNavigationDrawerManager.navigationCheckedItemId);
        }
        mNavigationDrawerManager.setUserProfilePicture();
    }

    /**
     * Non-cancelable dialog whose accept button opens the system request to ignore battery
     * optimizations for this package, with RC_BATTERY_OPTIMIZATION as the request code.
     */
    private AlertDialog.Builder createBatteryOptimizationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.battery_opt_dlg_title);
        dialog.setMessage(R.string.battery_opt_dlg_message);

        dialog.setPositiveButton(R.string.battery_opt_dlg_ok_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.fromParts("package", getPackageName(),
                                null));
                        startActivityForResult(intent, RC_BATTERY_OPTIMIZATION);
                    }
                });

        dialog.setNegativeButton(R.string.cancel_label, null);
        return dialog;
    }

    /**
     * A RESULT_OK from the battery settings request moves on to the invite dialog, subject to
     * shouldShowInviteFriendsDialog. Result code 17362 re-runs the app update check for any
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RC_BATTERY_OPTIMIZATION:
                    if (shouldShowInviteFriendsDialog(prefs)) createInviteFriendsDialog().show();
                    break;
            }
        } else if (resultCode == 17362) {
            mAppUpdateUtils.checkUpdateAvailable();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks whether to invite friends and logs the answer either way; yes opens the email or
     * messaging chooser.
     */
    private AlertDialog.Builder createInviteFriendsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.invite_title_registration_dialog);
        dialog.setMessage(R.string.invite_registration_dialog_message);

        dialog.setPositiveButton(R.string.yes_label,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsWrapper.logInviteFriendsDialogAction(AnalyticsWrapper.InviteFriendsAction.DIALOG_YES);
                showInviteFriendsDialog();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.no_label,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsWrapper.logInviteFriendsDialogAction(AnalyticsWrapper.InviteFriendsAction.DIALOG_NO);
            }
        });

        return dialog;
    }

    /**
     * Stops the UI-active ping and the dispatch state handler that onResume started.
     */
    @Override
    public void onPause() {
        OLog.v(TAG, "onPause");

        MainApp.getInstance().stopEarlyWakeupOfTarget();

        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        if (dispatch != null) {
            dispatch.stopSandPing(SandPinger.SRC_UI_ACTIVE);
            dispatch.unregisterForDispatchServiceStateChanged(mHandler);
        }

        super.onPause();
    }

    /**
     * Stops capability callbacks and the RxBus subscription after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        OLog.v(TAG, "onDestroy");
        super.onDestroy();
        CapabilityManager.getInstance(this).removeSelfCapabilitiesChangedListener(this);
        mDisposable.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            mNavigationDrawerManager.switchDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a drawer action to a new list fragment and shows it in R.id.content_frame. Recents
     * always clears the whole back stack and is never added to it. Any other action pops one entry
     * when the stack is not empty and then adds the new list with a back-stack entry when
     * withBackStack is true. For example, recents then contacts then talkgroups leaves one entry,
     * so Back from talkgroups reaches onBackPressed with one entry. Unknown action ids, or a
     * missing action button, change nothing.
     */
    public void replaceListFragment(int actionId, boolean withBackStack) {
        Fragment fragment = null;
        // Recents is the root list, so the whole back stack is cleared for it
        boolean popWholeBackStack = false;

        switch (actionId) {
            case DRAWER_ACTION_RECENTS:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.RECENTS);
                fragment = new ConversationListFragment();
                popWholeBackStack = true;
                withBackStack = false;
                break;
            case DRAWER_ACTION_CONTACTS:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.CONTACTS);
                fragment = new ContactListFragment();
                break;
            case DRAWER_ACTION_TALKGROUPS:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.GROUPS);
                fragment = new TalkgroupListFragment();
                break;
            case DRAWER_ACTION_CROWD_CALL:
                setActionFragment(AnalyticsWrapper.VolumeBarHolders.CROWD_CALL);
                fragment = new CrowdListFragment();
                break;
            // The schedule list receives the current intent, so it sees the workday and task
            // extras that onResume checks.
            case DRAWER_ACTION_SCHEDULE: {
                fragment = new ScheduleFragment(getIntent());
                break;
            }
            case DRAWER_ACTION_NOTIFICATION:
                fragment = new NotificationFragment();
                break;
            case DRAWER_ACTION_REPORT:
                fragment = new ReportListFragment();
                break;
            case DRAWER_ACTION_MONITORING:
                fragment = new MonitoringFragment();
                break;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Lists that handle the action button also get the volume bar and the button, with their
        // icon, description and click handling. All other lists hide both.
        if (fragment != null && mActionButton != null) {
            if (fragment instanceof FloatingActionButtonHandler) {
                fragmentManager.beginTransaction().show(mVolumeBarFragment).commit();
                mActionButton.setVisibility(View.VISIBLE);
                final FloatingActionButtonHandler fabHandler = (FloatingActionButtonHandler) fragment;
                mActionButton.setImageResource(fabHandler.getFloatingActionButtonIcon());
                mActionButton.setContentDescription(getString(fabHandler.getFloatingActionButtonDescription()));
                mActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fabHandler.onFloatingActionButtonClicked();
                    }
                });
            } else {
                fragmentManager.beginTransaction().hide(mVolumeBarFragment).commit();
                mActionButton.setVisibility(View.GONE);
            }

            int stackEntries = fragmentManager.getBackStackEntryCount();
            if (popWholeBackStack) {
                // Each popBackStack call removes one entry, so calling it once per counted entry
                // empties the stack; for example, three entries mean three calls.
                for (int i = 0; i < stackEntries; i++) {
                    fragmentManager.popBackStack();
                }
            } else if (stackEntries > 0) {
                fragmentManager.popBackStack();
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(
                    R.id.content_frame, fragment, CURRENT_LIST_FRAGMENT)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (withBackStack) {
                ft.addToBackStack(null);
            }
            // State loss is allowed so a list can be switched from onResume or onNewIntent paths
            // without an exception after the state is saved.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Adds a back-stack entry for every action except recents, which ignores the flag.
     */
    public void replaceListFragment(int actionId) {
        replaceListFragment(actionId, true);
    }

    /**
     * Stores the plain title and shows it with the override suffix, so later calls with mTitle
     * never repeat the suffix.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle + getTitleSuffix());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Disables SwitchWidget when the user's own capabilities include a locked account; nothing
     * here enables it again.
     */
    private void checkWidget() {
        CapabilityManager caps = CapabilityManager.getInstance(this);
        PackageManager pm = getPackageManager();
        if (caps.isSelfLockedAccountCapable()) {
            pm.setComponentEnabledSetting(new ComponentName(this, SwitchWidget.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Sends a UI-active ping when more than 2000 ms have passed since the last one and the
     * dispatch service is in service. For example, with the last ping at 10000 ms, a touch at
     * 11500 ms sends nothing, while one at 12001 ms sends a ping and moves the timestamp. If the
     * service is not in service, the timestamp stays unchanged and the next touch checks again.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        long now = System.currentTimeMillis();
        if ((now - mLastUserInteractionPingRequestTime) > 2000L) {
            Dispatch dispatch = MainApp.getInstance().getIpDispatch();
            if ((dispatch != null)
                && (dispatch.getDispatchServiceState().getState() == DispatchServiceState.STATE_IN_SERVICE)) {
                dispatch.startSandPing(SandPinger.SRC_UI_ACTIVE, null, SandPinger.DEFAULT_UI_ACTIVE_TIMER);
                mLastUserInteractionPingRequestTime = now;
            }
        }
    }

    /**
     * PTT key releases are broadcast as ACTION_PTT_UP with source custom and consumed only when
     * the event is not a repeat; other keys go to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        final Context context = this;
        if (PttUtils.isPttKeycode(keyCode, context)) {
            if (event.getRepeatCount() == 0) {
                Intent intent = new Intent("com.motorola.ptt.ACTION_PTT_UP");
                intent.putExtra("extra_event_source", "custom");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                consumed = true;
            }
        }

        return consumed || super.onKeyUp(keyCode, event);
    }

    /**
     * A PTT key press counts as handled whenever InputManager accepts key downs, but only the
     * first, non-repeated event broadcasts ACTION_PTT_DOWN. Volume keys always mute the ringer and
     * change the volume bar only while it is visible. When the bar does not handle the key, super
     * gets it. Menu toggles the drawer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        final Context context = this;
        if (PttUtils.isPttKeycode(keyCode, context)
                && InputManager.getInstance().canHandleKeyDown()) {
            if (event.getRepeatCount() == 0) {
                Intent intent = new Intent("com.motorola.ptt.ACTION_PTT_DOWN");
                intent.putExtra("extra_event_source", "custom");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            handled = true;
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    NDMAudioManager.getInstance().muteRinger();
                    if (mVolumeBarFragment != null && mVolumeBarFragment.isVisible()) {
                        handled = mVolumeBarFragment.decreaseVolume();
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    NDMAudioManager.getInstance().muteRinger();
                    if (mVolumeBarFragment != null && mVolumeBarFragment.isVisible()) {
                        handled = mVolumeBarFragment.increaseVolume();
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                    handled = true;
                    break;
            }
        }

        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false stops the options menu panel from opening.
        return false;
    }

    /**
     * Hides the volume bar while a list search is active; onSearchStop shows it again. Both skip
     * the call when the volume bar has no view yet.
     */
    @Override
    public void onSearchStart() {
        if (mVolumeBarFragment.getView() != null) {
            mVolumeBarFragment.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onSearchStop() {
        if (mVolumeBarFragment.getView() != null) {
            mVolumeBarFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * createInviteFriendDialog already shows the dialog; this method only tracks its open state
     * for instance-state saving.
     */
    public void showInviteFriendsDialog() {
        AlertDialog dialog = createInviteFriendDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissedDialog) {
                mIsInviteFriendsDialogOpen = false;
            }
        });

        mIsInviteFriendsDialogOpen = true;
    }

    /**
     * Builds and shows a chooser with email and messaging. Item 0 opens email with the invite
     * subject and text; any other index opens SMS. The text is formatted from the invitation
     * string with the download address and the user's dispatch id.
     */
    private static AlertDialog createInviteFriendDialog(final Context context) {
        final String[] items = {
                context.getResources().getString(R.string.email),
                context.getResources().getString(R.string.messaging)
        };

        final String invitationText = String.format(context.getResources()
                .getString(R.string.invitation), context.getString(R.string.omega_server_download),
                MainApp.getInstance().ipDispatch.getDispatchId());

        AlertDialog ad = new AlertDialog.Builder(context)
                .setTitle(R.string.invite_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.Email);
                            InvitationUtils.openEmailApp(context,
                                    context.getString(R.string.invite_subject),
                                    invitationText);
                        } else {
                            AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.SMS);
                            InvitationUtils.openSmsApp(context, invitationText);
                        }

                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancelledDialog) {
                        cancelledDialog.dismiss();
                    }
                })
                .show();

        return ad;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Unmute the ringer whenever the activity loses focus.
        if (!hasFocus) {
            NDMAudioManager.getInstance().unmuteRinger();
        }
    }

    /**
     * Capability changes can add or remove drawer entries and change whether the switch widget
     * should be disabled.
     */
    @Override
    public void onSelfCapabilitiesChanged() {
        mNavigationDrawerManager.updateDrawer();
        checkWidget();
    }

    /**
     * Back first closes an open drawer. Next, any back-stack entry returns the user to recents,
     * which clears the stack. Only with an empty stack does the default handling leave the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (mNavigationDrawerManager.isOpen()) {
            mNavigationDrawerManager.close();
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() > 0) {
                mNavigationDrawerManager.setResumed(true);
                mNavigationDrawerManager.selectDrawerAction(DRAWER_ACTION_RECENTS);
                replaceListFragment(DRAWER_ACTION_RECENTS);
                mNavigationDrawerManager.navigationCheckedItemId =
                        mNavigationDrawerManager.getNewCheckedItemId();
            } else {
                super.onBackPressed();
            }
        }
    }

    public FloatingActionButton getFloatingActionButton() {
        return mActionButton;
    }

    /**
     * Initializes TrueTime with the NTP server from the remote config, so that a network time is
     * available that does not depend on the device clock.
     */
    private void initializeRxTrueTime() {
        String sntpServerAddress = remoteConfig.getNtpUrl();
        DisposableSingleObserver<Date> observer = TrueTimeRx.build().withSharedPreferencesCache(this).initializeRx(sntpServerAddress)
                .retry(3)
                .timeout(60000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Date>() {
                    @Override
                    public void onSuccess(Date date) {
                        Log.d(TAG, "Success initialized TrueTime :" + date.toString());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "something went wrong when trying to initializeRx TrueTime", e);
                    }
                });
    }

    /**
     * Listens for notification events: a positive unread count is shown in the drawer, and the
     * drawer is refreshed on every event. The work runs on the UI thread, and an exception such as
     * a missing drawer manager is logged instead of crashing.
     */
    private void setupRxListeners() {
        mDisposable.add(RxBus.INSTANCE.listen(NotificationRxEvent.EventNotificationAction.class).subscribe(new Consumer<NotificationRxEvent.EventNotificationAction>() {
            @Override
            public void accept(NotificationRxEvent.EventNotificationAction action) {
                final int unReadCount = action.getNumberOfUnread();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (unReadCount > 0) {
                                mNavigationDrawerManager.setNotificationCount(unReadCount);
                            }
                            mNavigationDrawerManager.updateDrawer();
                        } catch (Exception e) {
                            OLog.e(TAG, "Left drawer is null " + e);
                        }

                    }
                });
            }
        }));
    }

    /**
     * From API 24 the action button is visible only in multi-window mode; on older versions its
     * visibility is left unchanged.
     */
    private void checkIfShouldShowFab() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.isInMultiWindowMode()) {
                getFloatingActionButton().setVisibility(View.VISIBLE);
            } else {
                getFloatingActionButton().setVisibility(View.GONE);
            }
        }
    }
}
