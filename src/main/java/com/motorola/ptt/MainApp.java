/*
 * Serves as the process-wide application object. In onCreate it records the application context
 * and package name, works out the login-migration state, and creates notification channels. It
 * then builds the dispatch stack (an NdmRil and an XmppRil behind an IdenDispatchPhone), registers
 * receivers, starts the watchdog and binds the main service. Much of the program reaches this
 * object through static fields and getInstance(), and those stay null until onCreate has run.
 * Changes to default shared preferences drive dispatch attach and detach, dialogs and drawer
 * refreshes, while dispatch service-state changes arrive as messages on mHandler. Static helpers
 * also hold per-thread wake locks, launch LoggedOutActivity dialogs and read feature switches from
 * preferences.
 */
package com.motorola.ptt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.analytics.AmplitudeWrapper;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.bus.RxBus;
import com.motorola.ptt.bus.event.CompanyNameRxEvent;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.conversation.location.ui.LocationUtils;
import com.motorola.ptt.firebase.PushNotificationService;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.notification.headset.HeadsetNotificationManager;
import com.motorola.ptt.notification.internal.repository.NotificationRepository;
import com.motorola.ptt.notification.service.ServiceNotificationManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recorder.PttRecordDeleter;
import com.motorola.ptt.schedule.FeatureRepository;
import com.motorola.ptt.schedule.geofence.broadcast.GpsBroadcastReceiver;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.tracklocation.TrackLocationDataService;
import com.motorola.ptt.tracklocation.TrackLocationManager;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.MigrationHandler;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONException;

/**
 * MainApp: Main application class
 */

public class MainApp extends MultiDexApplication
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Application.ActivityLifecycleCallbacks {

    public static final String LOG_TAG = "MainApp";
    /**
     * Constant true, so isSimpleLoginModeOn in practice depends only on the package name.
     */
    public static final boolean mSimplifiedLoginEnabled = true;
    /**
     * Created in initMainApp. Until then it is null, which is why the early-wakeup helpers and the
     * network checks test it before use.
     */
    public Dispatch ipDispatch;
    public AudioModeManager mAudioModeManager;
    /**
     * Assigned in initMainApp. isOmegaAllowed, isOmicronServerAllowed,
     * shouldForceOutgoingOmicronCalls and isDigDisabled dereference it, so they need initMainApp
     * to have run first.
     */
    public static CapabilityManager mCapMgr;
    public OmegaAccountActivator mOmegaAccountActivator;
    /**
     * Application context captured in onCreate. The static dialog and preference helpers use it,
     * so they only work after onCreate.
     */
    private static Context mContext;
    /**
     * Package name stored in onCreate. isSimpleLoginModeOn switches on it, and a Java switch on a
     * null String throws NullPointerException, so it must be set before that check runs.
     */
    public static String sManifestPackage;
    /**
     * Last activity passed to updateActivityReference. The preference listener reads it to refresh
     * the navigation drawer.
     */
    public static WeakReference<Activity> mMainActivityReference;
    /**
     * Roaming state reported through setISSTDataRoaming. isDataConnectionAvailable reads it to
     * decide whether the app's data-roaming setting or the Wi-Fi-only rule applies.
     */
    public static boolean mISSTDataRoaming = false;
    /**
     * Cleared by setISSTDataRoaming each time roaming is reported off, so the flag starts fresh
     * for the next roaming period.
     */
    public static boolean mShownDataRoamingFlag = false;
    /**
     * Set in onCreate and returned by getInstance(); null before then.
     */
    private static MainApp sInstance;
    /**
     * One receiver instance shared by registerGPSBroadcastReceiver and
     * unregisterGPSBroadcastReceiver, so the unregister call removes the same object that was
     * registered.
     */
    private GpsBroadcastReceiver mGPSBroadcastReceiver =
            new GpsBroadcastReceiver();

    /**
     * True while at least one activity is started, as counted by mActivityStack; onTrimMemory can
     * also clear it.
     */
    private boolean mIsInForeground;

    /**
     * Migration states held in mSimpLoginMigrationStatus. initializeSimplifiedLoginMigration picks
     * NEW_APP, BEFORE or AFTER at start-up, and other code moves it to CHOOSE or IN through
     * setMigrationStatus.
     */
    public static final int SIMP_LOGIN_DO_NOT_MIGRATE = 0;
    public static final int SIMP_LOGIN_BEFORE_MIGRATE = 1;
    public static final int SIMP_LOGIN_CHOOSE_MIGRATE = 3;
    public static final int SIMP_LOGIN_IN_MIGRATE = 4;
    public static final int SIMP_LOGIN_AFTER_MIGRATE = 5;
    public static final int SIMP_LOGIN_NEW_APP = 6;

    public static boolean mKeepWelcomeAndTCStatus = false;

    /**
     * Starts as NEW_APP and is overwritten in onCreate by initializeSimplifiedLoginMigration.
     */
    public static int mSimpLoginMigrationStatus = SIMP_LOGIN_NEW_APP;
    /**
     * Overwritten from the is_omega_server_enabled resource in onCreate, so the initial true only
     * holds before that.
     */
    private static boolean sIsOmegaServerEnabled = true;

    /**
     * Loaded from preference_omega_client_allowed in initMainApp and changed only through
     * setOmegaClientAllowed, which keeps the NDM service mask in step with it.
     */
    private static boolean sIsOmegaAllowed;
    /**
     * Client-side Omicron switch. isOmicronAllowed also requires the server capability.
     */
    private boolean mIsOmicronClientAllowed;
    // Flag that indicates if Omicron has already been Provisioned and it is registered.
    private boolean mIsClientOmicronProvisioned = false;

    /**
     * Wake levels kept per thread in WakeLocks.mWakeState. updateWakeState moves a thread between
     * them.
     */
    public static final int WAKE_STATE_SLEEP = 0;
    public static final int WAKE_STATE_PARTIAL = 1;
    public static final int WAKE_STATE_FULL = 2;

    /**
     * Per-thread pair of wake locks plus the last level requested. Each thread's requests are
     * compared and applied without touching another thread's locks.
     */
    private static class WakeLocks {
        // WakeLock that keeps both CPU and screen on
        PowerManager.WakeLock mWakeLock;
        // WakeLock that keeps only CPU on
        PowerManager.WakeLock mPartialWakeLock;
        // Wake state: sleep/partial/full
        int mWakeState = WAKE_STATE_SLEEP;
    }

    /**
     * Limits onNdmContentProviderReady to one restart of the provider wait after a failure.
     */
    private boolean mIsTryResetTransferringStatus = false;

    /**
     * Message code passed when registering with ipDispatch and reused for the initial state
     * message posted by initMainApp; mHandler acts only on this code.
     */
    static final public int SERVICE_STATE_CHANGED = 7;
    static final public int LOGOUT = -1;

    /**
     * Each thread that calls requestWakeState gets its own WakeLocks, created lazily on that
     * thread's first call.
     */
    public static final ThreadLocal<WakeLocks> sThreadLocal =
            new ThreadLocal<WakeLocks>();

    /**
     * Set in initMainApp. createWakeLocks dereferences it, so wake states can only be requested
     * after initMainApp.
     */
    private static PowerManager sPowerManager;

    private static final Intent sHomeIntent = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME);

    static {
        // A failure to load the native library is logged and not rethrown, so class loading and
        // application start carry on without it.
        try {
            System.loadLibrary("voiceclient");
        } catch (Throwable t) {
            OLog.e(LOG_TAG, "Could not load one or all of the native libraries", t);
        }
    }

    /**
     * Resets the dispatch link. It always detaches first, then reattaches only when AccountUtils
     * reports no account error, so an account in error ends up detached.
     */
    public void attach() {
        ipDispatch.detach(false);
        if (!AccountUtils.hasAccountError(mContext)) {
            ipDispatch.attach();
        }
    }

    /**
     * Detaches dispatch with the flag set to true, unlike the detach(false) that attach performs
     * before reattaching.
     */
    public void detach() {
        ipDispatch.detach(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initAmplitude();

        // Captured before anything that reads mContext, such as the channel set-up and
        // initMainApp.
        mContext = getApplicationContext();
        mContext.setTheme(R.style.Theme_Moto);

        // Stored early because isSimpleLoginModeOn switches on it and cannot handle null.
        sManifestPackage = getPackageName();

        // Decides what isOmegaServerEnabled reports for the rest of the process.
        sIsOmegaServerEnabled = getResources().getBoolean(R.bool.is_omega_server_enabled);

        initializeSimplifiedLoginMigration();

        // Published before initMainApp so getInstance() returns this object for code reached from
        // there and afterwards.
        sInstance = this;

        // Notification channels exist only from API 26 (O), so older releases skip creating them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EventNotificationManager.INSTANCE.createChannels(mContext);
            CallNotificationManager.INSTANCE.createChannels(mContext);
            ServiceNotificationManager.INSTANCE.createChannels(mContext);
        }

        // Installs the company-name bus listener. Its subscription is kept in mDisposable.
        setupRxListeners();

        initMainApp();
        // Started last. It polls for the data provider on a background thread, then resets
        // transfer statuses and runs migrations.
        waitNdmContentProvider();
    }

    private void initAmplitude() {
        AmplitudeWrapper.init(this);
    }

    /**
     * Runs on the polling thread once a provider client was obtained. If resetting statuses or
     * migrating throws, the wait restarts, but only after the first failure. The flag is set after
     * the new thread is launched, so any later failure is only logged.
     */
    private void onNdmContentProviderReady() {
        try {
            new EventStatusDAO().resetTransferringStatus(mContext);
            MigrationHandler.execute();
        } catch (Exception e) {
            OLog.e(LOG_TAG, "NdmContentProvider is not ready yet and receive an error");
            if (!mIsTryResetTransferringStatus) {
                waitNdmContentProvider();
                mIsTryResetTransferringStatus = true;
            }
        }
    }
    /**
     * Polls for a client of the app's data provider on a new thread so onCreate is not blocked.
     * Each miss sleeps 200 ms and adds that to a running total, and the loop ends on success or
     * once the total reaches 1000 ms. That gives at most five probes, missing at totals 0, 200,
     * 400, 600 and 800. A sleep that throws is not added to the total.
     */
    private void waitNdmContentProvider() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean gotContentProviderClient = false;
                ContentProviderClient client = null;
                long sleepTime = 200;
                long timeout = 1000;
                long totalSleepTime = 0;
                do {
                    // Only probes for readiness; a client that is obtained is closed or released
                    // straight away below.
                    client = getContentResolver()
                            .acquireContentProviderClient(
                                    Uri.parse("content://com.motorola.ptt.data.v2.com.motorola.mototalk/"));
                    if (client == null) {
                        gotContentProviderClient = false;
                        try {
                            Thread.sleep(sleepTime);
                            totalSleepTime += sleepTime;
                        } catch (Exception e) {
                            OLog.i(LOG_TAG, "NdmContentProvider is not ready yet and ignore exception");
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // API 24 (N) and later use close(); older releases only have release().
                        client.close();
                        gotContentProviderClient = true;
                    } else {
                        client.release();
                        gotContentProviderClient = true;
                    }
                } while (gotContentProviderClient == false && totalSleepTime < timeout);
                // Only a successful probe goes on to the reset and migration step. A timeout
                // leaves a Crashlytics breadcrumb instead.
                if (gotContentProviderClient) {
                    onNdmContentProviderReady();
                } else if (client == null) {
                    FirebaseCrashlytics.getInstance().log("NdmContentProvider wasn't ready at MainApp.onCreate()");
                }
            }
        }).start();
    }

    /**
     * Initializes accounts, settings, dispatch, receivers and background tasks
     * of the application.
     */
    private void initMainApp() {

        // Initializing NDM account
        NdmAccount.Initialize(this);
        // Refreshed right after the account is initialised and before the dispatch objects below
        // are built.
        NdmSettings.getInstance(this).refresh();

        // Initializing notification manager
        new NotificationBoss(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must be set before any thread calls requestWakeState, because createWakeLocks uses it.
        sPowerManager = (PowerManager)getSystemService(POWER_SERVICE);

        try {
            ClassLoader cl = getClassLoader();
            Class powerMgrCls = cl.loadClass("android.os.ServiceManager");
            Method powerService = powerMgrCls.getDeclaredMethod("getService",
                    String.class);
            powerService.setAccessible(true);
            IBinder rawPowerService = (IBinder) powerService.invoke(null, "power");
            powerMgrCls = cl.loadClass("android.os.IPowerManager$Stub");
            Method asInterface = powerMgrCls.getDeclaredMethod("asInterface",
                    IBinder.class);
            asInterface.setAccessible(true);
            asInterface.invoke(null, rawPowerService);
        } catch (Exception ex) {
            OLog.e(LOG_TAG, ex.toString());
        }

        // With readAgain false, the defaults from settings_hidden are written only the first time,
        // so values changed later are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings_hidden, false);

        // The preference listener is what attaches and detaches dispatch, so it is only registered
        // when an NDM account already exists.
        if (NdmAccount.getCurrentNdmAccount() != null) {
            enableServiceEnabledListener(true);
        }

        /* Get current log level */
        int logLevel = preferences.getInt("preference_olog_dbg_level",
                                          OLog.getDefaultLogLevel());
        // Restores the stored log level, falling back to OLog's default when none was saved.
        OLog.setLogLevel(logLevel);
        if (preferences.getBoolean("preference_olog_customer_logging_enabled",
                                   false)) {
            OLog.enableCustomerLogging();
        }

        // Both RIL layers are created once here and shared by the dispatch phone and the watchdog
        // further down.
        NdmRil ndmRil = new NdmRil(this);
        XmppRil xmppRil = new XmppRil(this);

        ipDispatch = new IdenDispatchPhone(this, ndmRil, xmppRil);
        // State changes arrive on mHandler as SERVICE_STATE_CHANGED messages whose obj is an
        // AsyncResult holding a DispatchServiceState.
        ipDispatch.registerForDispatchServiceStateChanged(mHandler,
                MainApp.SERVICE_STATE_CHANGED, null);

        // checkUpgradeScenarios runs first for its side effects: it records the version and may
        // disable NDM. When it returns false, the short circuit skips the account checks and the
        // main service is not bound here.
        if (checkUpgradeScenarios() && NdmAccount.getCurrentNdmAccount() != null
                && NdmAccount.getNdmEnabled()) {
            startMainService();
        }

        // Must be assigned before the Omicron and Omega checks below, which dereference it.
        mCapMgr = CapabilityManager.getInstance(getApplicationContext());

        // Get the prefd values instead of defaulting to true
        sIsOmegaAllowed = preferences.getBoolean("preference_omega_client_allowed", true);
        mIsOmicronClientAllowed = preferences.getBoolean("preference_omicron_client_allowed_v2", true);
        isOmicronServerAllowed();

        // Get the prefd value instead of defaulting to false
        mIsClientOmicronProvisioned = preferences.getBoolean("preference_user_omicron_provisioned", false);

        // Get instance of AudioManager class
        mAudioModeManager = AudioModeManager.getInstance();

        mOmegaAccountActivator = new OmegaAccountActivator(this);

        // Posts the current state once, so mHandler sets the speaker or checks activation errors
        // even if no change event ever fires. It comes after mAudioModeManager and
        // mOmegaAccountActivator exist because the in-service branch uses both. Since this runs on
        // the main thread, the message is handled only after onCreate returns.
        DispatchServiceState serviceState = ipDispatch.getDispatchServiceState();
        AsyncResult result = new AsyncResult(null, serviceState , null);
        mHandler.sendMessage(mHandler.obtainMessage(MainApp.SERVICE_STATE_CHANGED, result));

        // update the state of switch widget from persisted shared pref.
        Intent switchWidgetUpdateIntent = new Intent(
                "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
        // An explicit class makes the widget broadcast go only to SwitchWidget.
        switchWidgetUpdateIntent
                .setClass(MainApp.mContext, SwitchWidget.class);
        MainApp.mContext.sendBroadcast(switchWidgetUpdateIntent);

        // Re-applies a stored Omega opt-out at start by masking all NDM services, the same call
        // setOmegaClientAllowed(false) makes at run time.
        if (!sIsOmegaAllowed) {
            ((IdenDispatchPhone) ipDispatch).maskServices(ServiceMask.ALL_SERVICES, true, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.NDM);
        }

        CrowdManager.getInstance();

        // register multi user switching receiver
        IntentFilter userFilter = new IntentFilter();
        // User switches and SIM and shutdown events are received through receivers registered at
        // run time rather than in the manifest.
        userFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        userFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        BroadcastReceiver userSwitchReceiver = new SwitchUserReceiver();
        registerReceiver(userSwitchReceiver, userFilter);

        IntentFilter simFilter = new IntentFilter();
        simFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        ExportedReceiver exportedReceiver = new ExportedReceiver();
        registerReceiver(exportedReceiver, simFilter);

        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        BroadcastReceiver mainReceiver = new MainReceiver();
        registerReceiver(mainReceiver, shutdownFilter);

        // Unreadable stored overrides are logged, with JSON errors told apart from others, and
        // start-up continues.
        try {
            AccountOverrides.loadFromSharedPrefs(this);
        } catch (Exception e) {
            if (e instanceof JSONException) {
                OLog.e(LOG_TAG, "Unable to parse account overrides", e);
            } else {
                OLog.e(LOG_TAG, "Unknown error while loading account overrides", e);
            }
        }

        // Start the Watchdog in the correct mode
        WatchDogTask wdog = WatchDogTask.createInstance(this, xmppRil, ndmRil);
        // Started only when not yet alive, because calling Thread.start on a thread that has
        // already started throws IllegalThreadStateException.
        if (!wdog.isAlive()) {
            wdog.start();
        }

        // Contact discovery and the record-purge alarm are only set up when an NDM account exists.
        if (NdmAccount.getCurrentNdmAccount() != null) {
            // Get ContactDiscoveryManager instance
            ContactDiscoveryManager.getInstance();

            // Start purge records alarm
            PttRecordDeleter.adjustAlarm(getApplicationContext());
        }

        // Logs disabled roaming only once the analytics-sent flag is true and the roaming
        // preference is false. Because that preference defaults to true, an unset value logs
        // nothing.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "preferences_data_roaming_analytics_sent", false)) {
            if (!PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("preferences_data_roaming_flag", true)) {
                AnalyticsWrapper.logDisabledRoaming();
            }
        }
        // initialize CBS provider
        CbsNetworkBinder.getInstance().init();

        // Registered last; from here on, onActivityStarted and onActivityStopped maintain
        // mIsInForeground.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Level 20 is ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN. From that level upward the app is
     * treated as background, even before every started activity has reported a stop.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level >= 20) {
            if (mIsInForeground) {
                mIsInForeground = false;
            }
        }
    }

    /**
     * Binds rather than starts. With BIND_AUTO_CREATE the system creates MainService if needed.
     * Once a binder has been received, further calls do nothing.
     */
    public void startMainService() {
        if (mMainServiceBinder == null) {
            Intent serviceIntent = new Intent(this, MainService.class);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks the system to stop MainService without unbinding mConnection.
     */
    public void stopMainService() {
        Intent serviceIntent = new Intent(this, MainService.class);
        stopService(serviceIntent);
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. getMainServiceBinder returns
     * null until the connection is made.
     */
    private MainService.MainServiceBinder mMainServiceBinder;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            OLog.i(LOG_TAG, "onServiceConnected, ready to roll!");

            // Only a MainServiceBinder is accepted; any other binder is logged and
            // mMainServiceBinder stays null.
            if (iBinder instanceof MainService.MainServiceBinder) {

                mMainServiceBinder = (MainService.MainServiceBinder)iBinder;

                // Don't check the mandatory permissions on new account and welcome screen
                if (NdmAccount.getCurrentNdmAccount() != null && PreferenceManager
                        .getDefaultSharedPreferences(mContext)
                        .getBoolean("preferences_welcome_complete", false)
                        && !PermissionManager.hasMandatoryPermissions(getApplicationContext())) {

                    // Permissions can be revoked while the process lives on, so each new binding
                    // re-checks them. If mandatory ones are gone, it updates the service
                    // notification and switches NDM off.
                    OLog.v(LOG_TAG, "Mandatory permission have been revoked. Application will be put into offline mode");

                    //Update service notification
                    ServiceNotificationManager.INSTANCE.updateNotification();

                    //Set NDM to offline mode
                    NdmAccount.setNdmEnabled(false);
                }
            } else {
                OLog.e(LOG_TAG, "service is not MainServiceBinder!");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            OLog.e(LOG_TAG, "onServiceDisconnected, this should never happen!");
            // Clearing the binder lets a later startMainService call bind again.
            mMainServiceBinder = null;
        }
    };

    public MainService.MainServiceBinder getMainServiceBinder() {
        return mMainServiceBinder;
    }

    /**
     * A Handler built without a Looper uses the looper of the constructing thread, here the main
     * thread, so handleMessage runs there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVICE_STATE_CHANGED:
                    AsyncResult asResult = (AsyncResult)msg.obj;
                    DispatchServiceState result =
                            (DispatchServiceState)asResult.result;

                    // Only handle state changes of the technology used for outgoing calls
                    if ((shouldForceOutgoingOmicronCalls()
                            && result.getDispatchTechnology() != 5)
                        || (!shouldForceOutgoingOmicronCalls()
                            && result.getDispatchTechnology() != 3)) {
                        // Only the outgoing-call technology is handled: 5 when Omicron calls are
                        // forced, 3 otherwise. For example, with forcing off, a state change
                        // reported for technology 5 returns here unhandled.
                        return;
                    }

                    // Any state other than the two cases below is ignored.
                    switch (result.getState()) {
                        case 0:
                            // In service
                            mAudioModeManager.setSpeaker();
                            // Activation is retried each time the chosen technology comes into
                            // service.
                            mOmegaAccountActivator.activate();
                            break;
                        case 1:
                            // Out of service
                            checkActivationErrorStatus();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * The change-password dialog is shown directly only outside simple-login mode, with XMPP
     * connected and the app in foreground. In every other case preference_change_password_dialog
     * is stored as true instead, including a connected session in background.
     */
    public void onXmppConnect(boolean xmppConnected) {
        if (!isSimpleLoginModeOn() && xmppConnected) {
            if (isAppInForeground()) {
                showChangePasswdDialog(mContext);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("preference_change_password_dialog", true).apply();
            }
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("preference_change_password_dialog", true);
            editor.apply();
        }
    }

    /**
     * Runs on a new thread because the subscription lookup does network I/O. Without an account
     * error, subResult stays null and activation plus attach go ahead. With an error, they go
     * ahead only if the server reports ACTIVE. An IOException also leaves subResult null, so
     * attach is still called, and attach itself declines to reattach while the account error
     * remains.
     */
    public void setEnabled() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            SubscriptionLoginRetrieval.SubscriptionLoginResult subResult = null;

            // Clear previous attempt on reauthentication
            if (AccountUtils.hasAccountError(mContext)) {
                SubscriptionLoginRetrieval subscription = new SubscriptionLoginRetrieval();
                try {
                    subResult = subscription.getSubAccount(mContext, AccountHelper.getNIIAccount(mContext));
                } catch (IOException e) {
                    OLog.e(LOG_TAG, "Error trying to validate user account");
                }

            }

            // A null subResult short-circuits, so Status is only read from a real result.
            if (subResult == null || subResult.Status.equals("ACTIVE")) {
                // attempt omega activation
                if (mOmegaAccountActivator != null) {
                    OLog.v(LOG_TAG, "MainApp calling activate");
                    mOmegaAccountActivator.activate();
                }
                attach();
            }
            }
        }).start();
    }

    /**
     * onSharedPreferenceChanged only receives changes while registered. SharedPreferences keeps
     * listeners weakly, and this Application object lives as long as the process.
     */
    public void enableServiceEnabledListener(boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (enable) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        } else {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Since API 30 a clear() is reported with a null key, and a switch on a null String would
        // throw, so such calls return early.
        if (key == null) {
            return;
        }
        switch (key) {
            case "preference_headset_is_plugged":
                boolean headsetPlugged = sharedPreferences
                        .getBoolean("preference_headset_is_plugged", false);

                // The headset notification follows the plugged flag both ways; the dialog is an
                // extra step on plugging.
                if (headsetPlugged) {
                    HeadsetNotificationManager.INSTANCE.createNotification();

                    boolean isLoginCompleted  = sharedPreferences
                            .getBoolean("preference_is_login_completed", false);

                    boolean headsetDialogState = sharedPreferences
                            .getBoolean("preference_show_shortcut_dialog", true);

                    // The shortcut dialog needs three things: the app in foreground, the dialog
                    // not turned off (it defaults to shown), and a completed login.
                    if (mIsInForeground && headsetDialogState && isLoginCompleted) {
                        showHeadsetDialog();
                    }
                }
                else {
                    HeadsetNotificationManager.INSTANCE.clearNotification();
                }
                break;
            case "preference_update_notifications":
                boolean confirmedClicked = sharedPreferences
                        .getBoolean("preference_update_notifications", false);

                // Writing false back triggers this listener again, but that second call reads
                // false and does nothing, so one confirmation fetches once.
                if (confirmedClicked) {
                    sharedPreferences.edit()
                            .putBoolean("preference_update_notifications", false)
                            .apply();

                    NotificationRepository repository = new NotificationRepository(this);
                    repository.getNotifications(null, 1, 20);
                }
                break;
            case "preference_subscription_status":
                String subscriptionStatus = sharedPreferences.getString(
                        "preference_subscription_status", null);

                // Dialogs need the app in foreground and an NII account. The two removal statuses
                // get the account-removed dialog, and any other non-null status gets the billing
                // dialog.
                if (subscriptionStatus != null && mIsInForeground) {
                    if (AccountHelper.getNIIAccount(mContext) != null) {
                        if (subscriptionStatus.equals("carrierAccountRemoved")
                                || subscriptionStatus.equals("naturalPersonUnsubscribed")) {
                            showAccountRemovedDialog();
                        } else {
                            showBillingIssueDialog();
                        }
                    }
                }
                // Falls through to refresh the navigation drawer
            case "preference_work_day_status":
            case "preference_task_status":
            case "preference_monitoring_status":
            case "preference_survey_report_status":
                // Shared by the status cases above and by the fall-through. The drawer is
                // refreshed through the last tracked activity, and if it has been collected,
                // nothing happens.
                WeakReference<Activity> reference = mMainActivityReference;
                if (reference == null) {
                    OLog.e(LOG_TAG, "Main activity reference is null!");
                }
                else {
                    MainActivity mainActivity = (MainActivity) reference.get();
                    if (mainActivity != null) {
                        try {
                            // Any exception while updating the drawer is logged and swallowed so
                            // the preference callback still returns normally.
                            mainActivity.mNavigationDrawerManager.updateDrawer();
                        } catch (Exception e) {
                            OLog.e(LOG_TAG, "Left drawer is null");
                        }
                    }
                }
                break;
            case "preference_subscription_pending":
                boolean showPendingDialog = sharedPreferences
                        .getBoolean("preference_subscription_pending", false);

                // The pending dialog needs foreground, an NII account and a stored account error
                // message.
                if (showPendingDialog && mIsInForeground) {
                    if (AccountHelper.getNIIAccount(mContext) != null
                            && AccountUtils.getAccountErrorMessage(mContext) != null) {
                        showSubscriptionPendingDialog();
                    }
                }
                break;
            case "service_enabled":
                // Defaults to true, so a missing value counts as enabled.
                boolean serviceState = sharedPreferences
                        .getBoolean("service_enabled", true);
                boolean trackLocationEnabled = sharedPreferences
                        .getBoolean("preference_track_location_status", false);

                // Contact discovery follows the service switch in both directions.
                ContactDiscoveryManager.getInstance().setContactDiscoveryEnabled(serviceState);

                // Apart from the headset bind, the enable path only runs with a network
                // connection; without one, nothing else happens here.
                if (serviceState) {
                    //Service is enabled - BindF1 if headset button is on
                    if (PttHeadphoneStateManager.INSTANCE.isHeadsetOn()) {
                        PttHeadphoneStateManager.INSTANCE.bindPttService(mContext);
                    }
                    //service enable action
                    if (NetworkUtils.isNetworkConnected(mContext)) {
                        if(trackLocationEnabled) {
                            TrackLocationManager.INSTANCE.updateTrackingStatus(
                                    TrackLocationManager.RequestStatus.TRACKING,
                                    TrackLocationManager.RequestAnswer.ACCEPTED);
                            TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, true);
                        }
                        // setEnabled does its subscription check, activation and attach on its own
                        // thread, so this callback does not block.
                        setEnabled();
                        TrackLocationDataService trackLocationDataService =
                                new TrackLocationDataService(this);
                        trackLocationDataService.requestCompanyName();
                        NotificationRepository repository = new NotificationRepository(this);
                        repository.getNotifications();
                    }
                }
                else {
                    // Unbind F1 if headset button is on
                    if (PttHeadphoneStateManager.INSTANCE.isHeadsetOn()) {
                        PttHeadphoneStateManager.INSTANCE.unbindPttService(mContext);
                    }
                    // Disabling reverses the enable path. Tracking status is turned off, the push
                    // token is deleted locally and a clear message goes out through the Omicron
                    // XmppRil, and only then does dispatch detach.
                    if(trackLocationEnabled) {
                        TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, false);
                    }
                    // Deleting token
                    PushNotificationService.deleteToken();
                    // Clear firebase token in backend
                    ((XmppRil)((IdenDispatchPhone)MainApp.getInstance().getIpDispatch())
                                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON))
                                .sendClearFirebaseTokenMessage();
                    // service disable action
                    detach();
                }
                break;
            case "preferences_wifi_only":
                // The network type is read before the notification update. attach runs only when
                // connected on a non-Wi-Fi network, so toggling Wi-Fi only while on mobile data
                // detaches and reattaches, while on Wi-Fi nothing else happens.
                int previousNetworkType = NetworkUtils.getActiveNetworkType(mContext);
                // Update service notification
                ServiceNotificationManager.INSTANCE.updateNotification();

                if (NetworkUtils.isNetworkConnected(mContext)
                        && previousNetworkType != ConnectivityManager.TYPE_WIFI) {
                    attach();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null until onCreate has set it.
     */
    public static MainApp getInstance() {
        return sInstance;
    }

    /**
     * Written asynchronously with apply(); readers in this process see the new value at once.
     */
    public void saveLoginAttemptState(int status) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("preference_login_attempt_status", status);
        editor.apply();
    }

    /**
     * Uses LOG_TAG as the wake-lock tag.
     */
    public static void requestWakeState(int state) {
        requestWakeState(state, LOG_TAG);
    }

    /**
     * The requester tag is only used when this thread has no WakeLocks yet. Later calls on the
     * same thread reuse the first pair, whatever requester they pass.
     */
    public static void requestWakeState(int wakeState, String requester) {

        OLog.v(LOG_TAG, "requestWakeState, state = " + wakeState + " from thread = " + Thread.currentThread().getId());

        // Keep CPU on or turn screen on w/ CPU on
        WakeLocks wakeLocks = sThreadLocal.get();
        if (null == wakeLocks) {
            wakeLocks = createWakeLocks(requester);
            sThreadLocal.set(wakeLocks);
        }
        if (null != wakeLocks) {
            updateWakeState(wakeState, wakeLocks);
        }
    }

    /**
     * Acts only when the level changes. The locks are not reference counted, so one release drops
     * a lock however many acquires came before. Moving between PARTIAL and FULL acquires the new
     * lock before releasing the old one, so the CPU stays awake through the switch. Example: from
     * PARTIAL, a FULL request acquires the full lock, releases the partial one and records 2.
     */
    private static void updateWakeState(int wakeState, MainApp.WakeLocks wakeLocks) {

        if (wakeLocks.mWakeState != wakeState) {

            PowerManager.WakeLock wakeLock = wakeLocks.mWakeLock;
            PowerManager.WakeLock partialWakeLock = wakeLocks.mPartialWakeLock;

            switch (wakeState) {
                case WAKE_STATE_SLEEP:
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }
                    break;
                case WAKE_STATE_PARTIAL:
                    partialWakeLock.acquire();
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    break;
                case WAKE_STATE_FULL:
                    wakeLock.acquire();
                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }
                    break;
                // An unknown value changes no lock but is still recorded as the current state, so
                // a later request for the previous level runs its case again.
                default:
                    // Do not handle
                    break;
            }
            wakeLocks.mWakeState = wakeState;
        }
    }

    /**
     * Called when the outgoing technology goes out of service; it maps the stored activation error
     * to a dialog. The SIM dialog can be suppressed through show_blocked_sim_dialog, and unset or
     * unknown errors show nothing.
     */
    private void checkActivationErrorStatus() {
        String activationError = getOmegaActivationError();
        switch (activationError) {
            case "OMEGA_SIM_BLOCKED" :
                OLog.v(LOG_TAG, "STATE_OUT_SERVICE: SIM is LOCKED");
                SharedPreferences sp =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                if (sp.getBoolean(
                        "show_blocked_sim_dialog", true)) {
                    showSimBlockedDialog();
                }
                break;
            case "OMEGA_DIG_NOT_SUPPORTED":
                OLog.d(LOG_TAG, "checkActivationErrorStatus, DIG not supported");
                showDigBlockedDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a full lock that also turns the screen on when acquired and a partial lock that keeps
     * only the CPU. ON_AFTER_RELEASE keeps the screen on a little longer after release.
     */
    private static WakeLocks createWakeLocks(String requester) {

        WakeLocks wakeLocks = new WakeLocks();
        // NOTE: not actually releasing any WakeLock references here.
        // wakeLocks will take the same lifetime as the calling thread.
        wakeLocks.mWakeLock = sPowerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                requester);
        wakeLocks.mWakeLock.setReferenceCounted(false);
        wakeLocks.mPartialWakeLock = sPowerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                requester);
        wakeLocks.mPartialWakeLock.setReferenceCounted(false);
        return wakeLocks;
    }

    public Dispatch getIpDispatch() {
        return ipDispatch;
    }

    /**
     * Returns -1 when no employee id has been stored.
     */
    public Long getMyEmployeeId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final Long employeeId = preferences.getLong("preference_employee_id", -1L);
        OLog.i(LOG_TAG, "My employee id: " + employeeId.toString());

        return employeeId;
    }

    /**
     * Skips empty ids and, per the checks below, ids that start with '#' or contain '-'. For
     * example, '#ops' and 'a-b' return at once, while 'ops' starts a ping with the default
     * early-wakeup timer.
     */
    public void startEarlyWakeupOfTarget(String icn) {
        if (TextUtils.isEmpty(icn)) {
            return;
        }
        if (icn.startsWith("#")) {
            // Early wakeups not necessary on conferenced channels
            return;
        } else if (icn.contains("-")) {
            // Early wakeups not necessary on direct calls
            return;
        }
        if (ipDispatch != null) {
            OLog.v(LOG_TAG, "startEarlyWakeupOfTarget");
            ipDispatch.startSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET, icn,
                    SandPinger.DEFAULT_EARLY_WAKEUP_TIMER);
        }

    }

    /**
     * Joins every target into one comma-separated string, so ('a','b') becomes 'a,b', and sends a
     * single ping. Unlike the single-target version, no '#' or '-' filtering is done. A null or
     * empty array does nothing.
     */
    public void startEarlyWakeupOfTargets(String... targets) {

        if (targets != null && targets.length > 0) {
            String targetString = TextUtils.join(",", targets);
            if (ipDispatch != null) {
                OLog.v(LOG_TAG, "startEarlyWakeupOfTargets on crowd");
                ipDispatch.startSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET, targetString,
                        SandPinger.DEFAULT_EARLY_WAKEUP_TIMER);
            }
        }
    }

    /**
     * Stops only the ping started under SRC_EARLY_WAKEUP_TARGET.
     */
    public void stopEarlyWakeupOfTarget() {
        OLog.v(LOG_TAG, "stopEarlyWakeupOfTarget");
        if (ipDispatch != null) {
            ipDispatch.stopSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
        }
    }

    public static boolean isOmegaServerEnabled() {
        return sIsOmegaServerEnabled;
    }

    /**
     * True when any of the five location feature preferences is on; each defaults to false.
     */
    public static boolean isUsingLocation() {
        boolean usingLocation = false;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean liveLocation = sharedPreferences.getBoolean(
                "preference_location_live_enabled", false);
        boolean taskLocation = sharedPreferences.getBoolean(
                "preference_location_task_enabled", false);
        boolean geofenceLocation = sharedPreferences.getBoolean(
                "preference_location_geofence_enabled", false);
        boolean workdayLocation = sharedPreferences.getBoolean(
                "preference_location_workday_enabled", false);
        boolean trackLocation = sharedPreferences.getBoolean(
                "preference_location_track_enabled", false);

        if (liveLocation || taskLocation || geofenceLocation || workdayLocation || trackLocation) {
            usingLocation = true;
        }

        return usingLocation;
    }

    /**
     * Returns true only when the debug mock-location preference is off, the last known fix came
     * from a mock provider, and LocationUtils finds apps holding mock-location permission. Without
     * both fine and coarse permission, no fix is read and the result is false.
     */
    public static boolean isUsingMockLocation() {

        boolean isLocationFromMock = false;
        boolean mockLocationEnabled = false;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean mockLocation =
                sharedPreferences.getBoolean("preference_debug_mock_location", false);

        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Location mockLocationData = null;

            // GPS is tried first. The network provider is only used when GPS is off or had no last
            // fix.
            boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // An empty listener; updates are requested only around the getLastKnownLocation calls
            // and removed straight after.
            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    //Nothing to be done
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    //Nothing to be done
                }

                public void onProviderEnabled(String provider) {
                    //Nothing to be done
                }

                public void onProviderDisabled(String provider) {
                    //Nothing to be done
                }
            };

            if (isGPSProviderEnabled) {
                // requestLocationUpdates without a Looper argument needs the calling thread to
                // have a Looper, so this method has to run on such a thread, for example the main
                // thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                mockLocationData = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (isNetworkProviderEnabled && mockLocationData == null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                mockLocationData = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // Removed whether or not a fix was found, so no updates outlive this call.
            locationManager.removeUpdates(locationListener);

            if (mockLocationData != null) {
                isLocationFromMock = mockLocationData.isFromMockProvider();
            }
        }

        // With the debug preference on, mock fixes are accepted and false is returned.
        if(!mockLocation && isLocationFromMock) {
            if (LocationUtils.hasAppsWithMockLocationPermission(mContext)) {
                mockLocationEnabled = true;
            }
        }

        return mockLocationEnabled;
    }


    /**
     * Requires a dispatch object whose current service state is STATE_IN_SERVICE.
     */
    public boolean isAttached() {
        Dispatch dispatcher = getIpDispatch();
        // State 0 means in service
        return dispatcher != null &&
                (dispatcher.getDispatchServiceState().getState() == DispatchServiceState.STATE_IN_SERVICE);
    }

    public void registerGPSBroadcastReceiver(IntentFilter filter) {
        this.registerReceiver(this.mGPSBroadcastReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; catching it
     * makes this call harmless to repeat.
     */
    public void unregisterGPSBroadcastReceiver() {
        try {
            this.unregisterReceiver(this.mGPSBroadcastReceiver);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "Receiver not registered!");
        }
    }

    /**
     * Logs only on a change, but clears the shown flag on every non-roaming report.
     */
    public static void setISSTDataRoaming(boolean mISSTDataRoaming) {
        if (MainApp.mISSTDataRoaming != mISSTDataRoaming) {
            OLog.d(LOG_TAG, "setISSTDataRoaming is called when roaming changed and with isRoaming="
                    + mISSTDataRoaming);
            MainApp.mISSTDataRoaming = mISSTDataRoaming;
        }
        if (!mISSTDataRoaming) {
            setShownDataRoamingFlag(false);
        }
    }

    public static boolean getAlternateOmegaOmicronPcDebug() {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPrefs.getBoolean("preference_alternate_omega_omicron_pc", false);
    }

    /**
     * Consumes only the camera key, and only when PttUtils counts it as a PTT key; every other key
     * is left to the caller.
     */
    public static boolean handleKey(Context context, int keyCode, KeyEvent event) {
        boolean handled = false;

        if (PttUtils.isPttKeycode(keyCode, context) && keyCode == KeyEvent.KEYCODE_CAMERA) {
            handled = true;
        }

        return handled;
    }

    /**
     * Each dialog helper launches LoggedOutActivity with a dlg_type code that selects the dialog;
     * this one uses type 9. FLAG_ACTIVITY_NEW_TASK is required because the start comes from a
     * non-Activity context. Helpers without a Context parameter use mContext and so need onCreate
     * to have run.
     */
    public static void showSubscriptionPendingDialog() {
        Intent loggedOut = new Intent(mContext, LoggedOutActivity.class);
        loggedOut.putExtra("dlg_type", 9);
        loggedOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(loggedOut);
    }

    /**
     * Type 11, shown by the subscription-status listener for the two account-removal statuses.
     */
    public static void showAccountRemovedDialog() {
        Intent intent = new Intent(mContext, LoggedOutActivity.class);
        intent.putExtra("dlg_type", 11);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Type 12, shown by the subscription-status listener for any other non-null status.
     */
    public static void showBillingIssueDialog() {
        Intent intent = new Intent(mContext, LoggedOutActivity.class);
        intent.putExtra("dlg_type", 12);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Type 10. The headset listener shows it only in foreground after login.
     */
    public static void showHeadsetDialog() {
        Intent intent = new Intent(mContext, LoggedOutActivity.class);
        intent.putExtra("dlg_type", 10);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Type 3 with title and message passed as extras. checkActivationErrorStatus calls it when DIG
     * is reported unsupported.
     */
    public static void showDigBlockedDialog() {
        Intent intent = new Intent(mContext, LoggedOutActivity.class);
        intent.putExtra("dlg_title", mContext.getString(R.string.dig_blocked_title));
        intent.putExtra("dlg_message", mContext.getString(R.string.dig_blocked_message));
        intent.putExtra("dlg_type", 3);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public static void showSimBlockedDialog() {
        Intent intent = new Intent(mContext, LoggedOutActivity.class);
        intent.putExtra("dlg_title",
                mContext.getString(R.string.sim_blocked_title));

        // API 22 and later get the single-SIM message and older releases the multi-SIM wording;
        // both insert the app name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent.putExtra("dlg_message", mContext.getString(
                    R.string.sim_blocked_message, mContext.getString(R.string.app_name)));
        } else {
            intent.putExtra("dlg_message", mContext.getString(
                    R.string.sim_blocked_message_multisim, mContext.getString(R.string.app_name)));
        }

        intent.putExtra("dlg_type", 2);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Type 1 with the failed-password texts. Helpers that take a Context log a failed launch
     * instead of throwing.
     */
    public static void showNotAuthorizedDialog(Context context) {
        // Failed password
        Intent fLoggedOut = new Intent();
        fLoggedOut.setClass(context, LoggedOutActivity.class);
        fLoggedOut.putExtra("dlg_title",
                context.getString(R.string.login_activity_loginfail_title));
        fLoggedOut.putExtra("dlg_message",
                context.getString(R.string.login_activity_loginfail_text_pwonly));
        fLoggedOut.putExtra("dlg_type", 1);
        fLoggedOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(fLoggedOut);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showNotAuthorizedDialog, could not start activity", e);
        }
    }

    /**
     * Type 0, titled with the app name.
     */
    public static void showLoggedOutDialog(Context context) {
        Intent loggedOut = new Intent();
        loggedOut.setClass(context, LoggedOutActivity.class);
        loggedOut.putExtra("dlg_title",
                context.getString(R.string.app_name));
        loggedOut.putExtra("dlg_message",
                context.getString(R.string.logged_out_dlg_message));
        loggedOut.putExtra("dlg_type", 0);
        loggedOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(loggedOut);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showLoggedOutDialog, could not start activity", e);
        }

    }

    /**
     * Type 4. onXmppConnect calls it when a connected, non-simple-login session is in foreground.
     */
    public static void showChangePasswdDialog(Context context) {
        // change passwd
        Intent cPasswd = new Intent();
        cPasswd.setClass(context, LoggedOutActivity.class);
        cPasswd.putExtra(
                "dlg_title",
                context.getString(R.string.login_activity_change_password_button));
        cPasswd.putExtra("dlg_message",
                context.getString(R.string.change_password_new_acct));
        cPasswd.putExtra("dlg_type", 4);
        cPasswd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(cPasswd);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showChangePasswdDialog, could not start activity", e);
        }

    }

    /**
     * Type 6 for a failed login.
     */
    public static void showLoginErrorDialog(Context context) {
        // login error
        Intent loginError = new Intent();
        loginError.setClass(context, LoggedOutActivity.class);
        loginError.putExtra("dlg_title",
                context.getString(R.string.login_activity_ok_button));
        loginError.putExtra("dlg_message",
                context.getString(R.string.login_activity_loginfail));
        loginError.putExtra("dlg_type", 6);
        loginError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(loginError);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showLoginErrorDialog, could not start activity", e);
        }

    }

    /**
     * Type 8 for a connectivity failure during login.
     */
    public static void showConnectivityErrorDialog(Context context) {
        // connectivity error
        Intent loginError = new Intent();
        loginError.setClass(context, LoggedOutActivity.class);
        loginError.putExtra("dlg_title",
                context.getString(R.string.login_activity_ok_button));
        loginError.putExtra("dlg_message",
                context.getString(R.string.login_activity_connectivity_error));
        loginError.putExtra("dlg_type", 8);
        loginError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(loginError);
        } catch (Exception e) {
            OLog.e(LOG_TAG, "showConnectivityErrorDialog, could not login", e);
        }

    }

    /**
     * Stored by setOmegaActivationError and read by checkActivationErrorStatus. With nothing
     * stored, no case there matches.
     */
    public static String getOmegaActivationError() {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString("preference_server_activation_error", "");
    }

    /**
     * apply() writes to disk asynchronously, but later reads in this process see the new value at
     * once.
     */
    public static void setOmegaActivationError(String activationError) {
        OLog.d(LOG_TAG, "setOmegaActivationError, error = " + activationError);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("preference_server_activation_error", activationError);
        editor.apply();
    }

    /**
     * Needs both the stored client flag and Omega capability. A DIG-disabled capability overrides
     * both and gives false.
     */
    public static boolean isOmegaAllowed() {

        boolean omegaAllowed = sIsOmegaAllowed && mCapMgr.isSelfOmegaCapable();
        if (mCapMgr.isSelfDigDisabled()) {
            omegaAllowed = false;
        }

        return omegaAllowed;
    }

    /**
     * Masks or unmasks all NDM services for SOURCE_OMEGA_APP only when the value changes, then
     * stores it in memory; repeating the same value touches nothing. Needs getInstance() and an
     * IdenDispatchPhone as dispatch.
     */
    public static void setOmegaClientAllowed(boolean isOmegaClientAllowed) {
        OLog.d(LOG_TAG, "setOmegaClientAllowed, allowed = " + isOmegaClientAllowed);
        if (isOmegaClientAllowed != sIsOmegaAllowed) {
            if (isOmegaClientAllowed) {
                ((IdenDispatchPhone)MainApp.getInstance().getIpDispatch())
                        .maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.NDM);
            } else {
                ((IdenDispatchPhone)MainApp.getInstance().getIpDispatch())
                        .maskServices(ServiceMask.ALL_SERVICES, true, ServiceMask.SOURCE_OMEGA_APP, Dispatch.Technology.NDM);
            }
        }
        sIsOmegaAllowed = isOmegaClientAllowed;
    }

    /**
     * Compares the combined client-and-server result before and after, so XMPP is reattached only
     * when the effective value flips. For example, while the server side is not Omicron-capable,
     * toggling the client flag never reattaches.
     */
    public void setOmicronClientAllowed(boolean allowed) {
        OLog.d(LOG_TAG, "setOmicronClientAllowed, allowed=" + allowed);
        boolean wasOmicronAllowed = isOmicronAllowed();
        mIsOmicronClientAllowed = allowed;
        if (wasOmicronAllowed != isOmicronAllowed()) {
            getIpDispatch().reattachXmpp();
        }
    }

    public boolean isOmicronAllowed() {
        return (isOmicronClientAllowed() && isOmicronServerAllowed());
    }

    public boolean isOmicronClientAllowed() {
        return mIsOmicronClientAllowed;
    }

    /**
     * Asks CapabilityManager on every call, so a capability change shows up at once.
     */
    public boolean isOmicronServerAllowed() {
        return mCapMgr.isSelfOmicronCapable();
    }

    public boolean isClientOmicronProvisioned() {
        return this.mIsClientOmicronProvisioned;
    }

    /**
     * Memory and preference are updated together so the value survives a restart; initMainApp
     * reads it back.
     */
    public void setClientOmicronProvisioned(boolean provisioned) {
        this.mIsClientOmicronProvisioned = provisioned;

        // Update Client config registration status with backend
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_user_omicron_provisioned", provisioned);
        editor.apply();
    }

    /**
     * Decides which technology mHandler listens to. Both the force capability and provisioning are
     * needed.
     */
    public boolean shouldForceOutgoingOmicronCalls() {
        return mCapMgr.isSelfForceOmicron() && isClientOmicronProvisioned();
    }

    public boolean isDigDisabled() {
        return mCapMgr.isSelfDigDisabled();
    }

    /**
     * Goes from the instance's dispatch to the foreground call's connection, so it needs onCreate
     * to have run.
     */
    public static DispatchConnection getCurrentDispatchConnection() {
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        return dispatch.getForegroundDispatchCall().getConnection();
    }

    /**
     * Any status other than NEW_APP means an existing account was found at start-up.
     */
    public static boolean isMigrationConsidered() {
        return (mSimpLoginMigrationStatus != SIMP_LOGIN_NEW_APP);
    }

    /**
     * True only for the two listed package names; every other package gets false.
     */
    public static boolean isSimpleLoginModeOn() {
        if (mSimplifiedLoginEnabled) {
            switch (MainApp.sManifestPackage) {
                case "com.motorola.mototalk":
                case "com.motorola.ptt.prip.br":
                    return true;
            }
        }
        return false;
    }

    /**
     * For any given package name, exactly one of invite friends and talk groups is on.
     */
    public static boolean isInviteFriendsFeatureOn() {
        return !"com.motorola.ptt".equals(MainApp.sManifestPackage);
    }

    public static boolean isTalkGroupFeatureOn() {
        return "com.motorola.ptt".equals(MainApp.sManifestPackage);
    }

    /**
     * Compares the stored int with the ordinal of WorkdayState.ENABLED, so the meaning of stored
     * values depends on that enum's order.
     */
    public static boolean isWorkDayFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences
                .getInt("preference_work_day_status", 0) == FeatureRepository.WorkdayState.ENABLED.ordinal();
    }

    /**
     * These status ints treat 1 as on and default to 0 when unset.
     */
    public static boolean isTaskFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getInt("preference_task_status", 0) == 1;
    }

    public static boolean isTaskManagementFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getInt("preference_task_creation_status", 0) == 1;
    }

    public static boolean isReportFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getInt("preference_survey_report_status", 0) == 1;
    }

    public static boolean isMonitoringFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getInt("preference_monitoring_status", 0) == 1;
    }

    /**
     * Goals need both the enable flag, which defaults to true, and a goals portal, which defaults
     * to false.
     */
    public static boolean isGoalFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getBoolean(
                "preference_schedule_enable_goals", true) && preferences.getBoolean(
                "preference_has_goals_portal", false);
    }

    public static boolean hasCreateAccount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getBoolean(
                "preference_has_create_account", true);
    }

    /**
     * Falls back to a built-in default when no URL has been stored.
     */
    public static String getCreateAccountUrl() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getString(
                "preference_create_account_url", "trial.ptt.example");
    }

    public static String getTestConnectionUrl() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return preferences.getString(
                "preference_test_connection_url", "http://tools.ptt.example/ping");
    }

    /**
     * These display switches each default to true when unset.
     */
    public static Boolean locationDirectionsEnabled() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sharedPrefs.getBoolean("preference_task_enable_location_directions", true);
    }

    public static Boolean showScanButton() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sharedPrefs.getBoolean("preference_survey_show_scan_button", true);
    }

    public static Boolean enableSearch() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sharedPrefs.getBoolean("preference_survey_enable_search", true);
    }

    public static Boolean enableFilter() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sharedPrefs.getBoolean("preference_survey_enable_filter", true);
    }

    public static Boolean enableCropImage() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sharedPrefs.getBoolean("preference_survey_enable_crop_image", true);
    }

    public static Boolean enableClockWarning() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        return sharedPrefs.getBoolean("preference_schedule_enable_clock_warning", true);
    }

    /**
     * Reads a JSON object from preference_problematic_devices, for example
     * {"use_new_recorder":["devA"]}, and returns true when Build.DEVICE matches an entry ignoring
     * case. Any value that does not parse into an object holding that array of strings throws
     * inside the try, is logged and leaves false.
     */
    public boolean disableSetAudioMode() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        String problematicDevices = sharedPrefs
                .getString("preference_problematic_devices", "");

        boolean disableSetAudioMode = false;
        try {
            JsonParser parser = new JsonParser() ;
            JsonElement elements = parser.parse(problematicDevices);
            JsonObject object = elements.getAsJsonObject();
            JsonArray newRecorderArray = object.get("use_new_recorder")
                    .getAsJsonArray();
            Iterator<JsonElement> iter = newRecorderArray.iterator();

            while (iter.hasNext()) {
                JsonElement item = iter.next();
                if (item.getAsString().toLowerCase().equals(Build.DEVICE.toLowerCase())) {
                    disableSetAudioMode = true;
                    break;
                }
            }
        } catch(Exception e) {
            OLog.e(LOG_TAG, "Couldn't parse json " + problematicDevices + "\n Error: " + e.toString());
        }

        OLog.d(LOG_TAG, "Final flag:" + disableSetAudioMode + " Device name: " + Build.DEVICE);
        return disableSetAudioMode;
    }

    public static boolean isTrackLocationFeatureOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());

        return preferences.getBoolean("preference_track_location_enabled", false);
    }

    public static boolean getISSTDataRoaming() {
        return mISSTDataRoaming;
    }

    public static boolean getShownDataRoamingFlag() {
        return mShownDataRoamingFlag;
    }

    public static void setShownDataRoamingFlag(boolean showFlag) {
        mShownDataRoamingFlag = showFlag;
    }

    /**
     * Matches only the in-progress state.
     */
    public static boolean migrationInProgress() {
        return (mSimpLoginMigrationStatus == SIMP_LOGIN_IN_MIGRATE);
    }

    public static boolean migrationInChoice() {
        return (mSimpLoginMigrationStatus == SIMP_LOGIN_CHOOSE_MIGRATE);
    }

    public static void setMigrationStatus(int val) {
        OLog.v(LOG_TAG, "mSimpLoginMigrationStatus:" + val);
        mSimpLoginMigrationStatus = val;
    }

    /**
     * Any state other than BEFORE counts as tried, NEW_APP included.
     */
    public static boolean triedMigration() {
        return (mSimpLoginMigrationStatus != SIMP_LOGIN_BEFORE_MIGRATE);
    }

    public static void setKeepWelcomeAndTCStatus(boolean val) {
        mKeepWelcomeAndTCStatus = val;
    }

    public static boolean getKeepWelcomeAndTCStatus() {
        return mKeepWelcomeAndTCStatus;
    }

    /**
     * Runs once from onCreate. No current account gives NEW_APP. An NII account gives AFTER. An
     * NDM user name without an NII account gives BEFORE. A current account with neither also gives
     * NEW_APP.
     */
    void initializeSimplifiedLoginMigration() {

            if (AccountHelper.getCurrentAccount(this) == null) {
                setMigrationStatus(SIMP_LOGIN_NEW_APP);
            } else {
            String ndmUserName = AccountHelper.getNdmAccount(this);
            if (AccountHelper.getNIIAccount(this) != null) {
                setMigrationStatus(SIMP_LOGIN_AFTER_MIGRATE);
            } else if (ndmUserName != null) {
                setMigrationStatus(SIMP_LOGIN_BEFORE_MIGRATE);
            } else {
                setMigrationStatus(SIMP_LOGIN_NEW_APP);
            }
        }
    }

    /**
     * Stores the installed version under VERSION_LEGAL_INFO_ACCEPTED on every start and compares
     * it with the one saved before. A differing saved version counts as an upgrade and clears the
     * Omicron config registration and the invite notice flag, plus the subscriber ids for versions
     * containing OMEGA-1- or OMEGA-2-. Returns false only for an updated system app on a fixed
     * list of manufacturer and model pairs, at first run or when upgrading from an OMEGA-1-
     * version.
     */
    public boolean checkUpgradeScenarios() {

        boolean triggerWelcomeScreen = true;
        String previousVersion;
        String currentVersion = "";
        boolean isSystemApp = true;
        boolean isUpgradeFromAlphaBeta;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        previousVersion = sharedPreferences.getString("VERSION_LEGAL_INFO_ACCEPTED", null);

        try {
            currentVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            editor.putString("VERSION_LEGAL_INFO_ACCEPTED", currentVersion);
            ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(getPackageName(), 0);
            // isSystemApp here means FLAG_UPDATED_SYSTEM_APP is set; if the package lookup throws,
            // it keeps its initial true.
            isSystemApp = ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        } catch (PackageManager.NameNotFoundException e1) {
            OLog.e(LOG_TAG, e1.getMessage());
        }

        isUpgradeFromAlphaBeta = false;

        // A null saved version means first run, not an upgrade. Any difference between the saved
        // and installed strings sets the flag.
        if (null != previousVersion && !previousVersion.equals(currentVersion)) {
            isUpgradeFromAlphaBeta = true;
        }

        if (isUpgradeFromAlphaBeta) {
            if (previousVersion.contains("OMEGA-1-")
                    || previousVersion.contains("OMEGA-2-")) {
                editor.remove("preference_subscriber_id1");
                editor.remove("preference_subscriber_id2");
            }

            OmicronConfigRegistration.clearConfigRegistration();
            NotificationBoss.getInstance().initConfigRegistration(false);
            editor.remove("preference_invite_friends_notice").apply(); //used for removing old versions invite friends flag.
        }

        // Commits the version write on every run, including first run when nothing else changed.
        editor.apply();

        if (isSystemApp) {
            if (null == previousVersion || (isUpgradeFromAlphaBeta && previousVersion.contains("OMEGA-1-"))) {
                String manufacturer = DeviceProfile.getManufacturer();
                String model = DeviceProfile.getModel();
                if ((manufacturer.equalsIgnoreCase("motorola")
                        && (model.equalsIgnoreCase("XT626")
                                || model.equalsIgnoreCase("XT1053")
                                || model.equalsIgnoreCase("XT1058")
                                || model.equalsIgnoreCase("MB886")))
                        || (manufacturer.equalsIgnoreCase("huawei")
                                && (model.equalsIgnoreCase("HUAWEI P6-U06")
                                        || model.equalsIgnoreCase("HUAWEI MT1-U06")))
                        || (manufacturer.equalsIgnoreCase("HTC")
                                && (model.equalsIgnoreCase("HTC One S")
                                        || model.equalsIgnoreCase("HTC One")))
                        || (manufacturer.equalsIgnoreCase("samsung")
                                && model.equalsIgnoreCase("SGH-M919V"))
                        || (manufacturer.equalsIgnoreCase("TCT")
                                && model.equalsIgnoreCase("ALCATEL ONE TOUCH 5020W"))) {

                    // Check if service was enabled
                    Boolean wasServiceEnabled = sharedPreferences.getBoolean("service_enabled", false);
                    // remember whether the service was enabled before the upgrade
                    editor.putBoolean("preference_upgrade_was_service_enabled", wasServiceEnabled);

                    // disable NDM
                    NdmAccount.setNdmEnabled(false);
                    // Before NDM is switched off, the previous service state is kept and the
                    // upgrade is marked incomplete. WelcomeActivity opens only if the service had
                    // been on.
                    editor.putBoolean("preference_upgrade_completed", false).apply();

                    if (wasServiceEnabled) {
                        Intent fResolution = new Intent(mContext, WelcomeActivity.class);
                        fResolution.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(fResolution);
                    }
                    // False makes initMainApp skip binding the main service.
                    triggerWelcomeScreen = false;
                }
            }

        }

        return triggerWelcomeScreen;
    }

    /**
     * Requires a dispatch object, a live XMPP connection and a usable data link as judged by
     * isDataConnectionAvailable.
     */
    public boolean isNetworkAvailable() {
        return ((ipDispatch != null) && ipDispatch.isXmppConnected()
                && isDataConnectionAvailable());
    }

    /**
     * No connection gives false. When roaming, the app's data-roaming setting decides alone.
     * Otherwise Wi-Fi always passes and other networks pass only when Wi-Fi only is off, so mobile
     * data with Wi-Fi only on gives false.
     */
    private boolean isDataConnectionAvailable() {
        boolean isDataConnectionAvailable = false;

        // Checking for data connection
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            OLog.v(LOG_TAG, "Data connection does not exist");
            return isDataConnectionAvailable;
        }

        // Check if there is a roaming data connection
        boolean mSISTDataRoaming = getISSTDataRoaming();

        if (mSISTDataRoaming) {
            // Check configuration for data roaming enabled
            boolean dataRoamingEnabled = PttUtils.isApplicationDataRoamingEnabled(mContext);
            isDataConnectionAvailable = dataRoamingEnabled;
        } else {
            // Online mode is true if:
            // - Wi-fi connection is on, or;
            // - Wi-fi connection is off but the configuration for only wi-fi is disabled
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean isWifiOnly = sharedPreferences.getBoolean("preferences_wifi_only", false);
            boolean isWifiConnected = NetworkUtils.getActiveNetworkType(mContext) == ConnectivityManager.TYPE_WIFI;

            isDataConnectionAvailable = (isWifiConnected) || (!isWifiOnly);
        }

        return isDataConnectionAvailable;
    }

    /**
     * Opens SettingsActivity in deactivate mode, also asking for mandatory permissions when
     * uninstall is true. It then finishes the given activity and each parent in its getParent
     * chain, so no embedding activity stays open.
     */
    public void deactivateApplication(Activity activity, boolean uninstall) {

        /* Deactivate the application */
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        settingsIntent.putExtra("EXTRA_DEACTIVATE", true);

        if (uninstall) {
            settingsIntent.putExtra("EXTRA_ASK_MANDATORY_PERMISSIONS", true);
        }

        activity.startActivity(settingsIntent);

        /* Finish the current activity and all of its parents */
        for (Activity currentActivity = activity; currentActivity != null;
             currentActivity = currentActivity.getParent()) {
            currentActivity.finish();
        }
    }

    /**
     * Deactivates only when permissions are missing, and returns whether they were present; true
     * means the caller may continue.
     */
    public static boolean askMandatoryPermissions(Activity activity) {
        boolean hasMandatoryPermissions = PermissionManager.hasMandatoryPermissions(activity);

        if (!hasMandatoryPermissions) {
            OLog.v(LOG_TAG, "No mandatory permissions, Request dialog will be shown");

            // Deactivate the application to show the permissions dialog
            getInstance().deactivateApplication(activity, true);
        }

        return hasMandatoryPermissions;
    }

    /**
     * All four must hold: mandatory permissions, a usable data link, an NDM account and NDM
     * enabled.
     */
    public boolean canBeOnline() {
        return PermissionManager.hasMandatoryPermissions(mContext) &&
                isDataConnectionAvailable() &&
                NdmAccount.getCurrentNdmAccount() != null &&
                NdmAccount.getNdmEnabled();
    }

    /**
     * Returns false when the package lookup fails.
     */
    public static boolean isAppEnabled(Context context) {
        OLog.v(LOG_TAG, "isAppEnabled");
        boolean result = false;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            result = applicationInfo.enabled;
            OLog.v(LOG_TAG, "isAppEnabled: " + result);
        } catch (PackageManager.NameNotFoundException e) {
            OLog.v(LOG_TAG, "NameNotFoundException in isAppEnabled", e);
        }

        return result;
    }

    /**
     * An idle dispatch means no call. Otherwise the foreground connection must exist, be alive and
     * be a group call. Needs ipDispatch to have been created.
     */
    public boolean isInTalkGroupCall() {
        if (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) {
            DispatchConnection connection = ipDispatch.getForegroundDispatchCall().getConnection();

            return (connection != null) && connection.isAlive() && (connection instanceof GroupCallConnection);
        }

        return false;
    }

    // Keep track of last Activity that created the reference
    public static void updateActivityReference(Activity activity) {
        // A weak reference lets the activity be garbage-collected; get() then returns null, which
        // the drawer refresh checks for.
        mMainActivityReference = new WeakReference<>(activity);
    }

    //Checks whether the foreground application is being used.
    public boolean isAppInForeground() {
        return mIsInForeground;
    }

    /**
     * Each start pushes a marker and each stop pops one, so the stack size counts started
     * activities, and foreground holds while it is non-empty. When one activity starts before
     * another stops, the count stays above zero across the switch.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        mIsInForeground = true;
        mActivityStack.push(new Object());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityStack.pop();
        if (mActivityStack.isEmpty()) {
            mIsInForeground = false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Only its size matters; the pushed objects carry no data.
     */
    private Stack<Object> mActivityStack = new Stack<>();

    /**
     * Holds the RxBus subscription for the life of the process.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Saves each non-empty company name received on the bus; an empty name leaves the stored one
     * in place.
     */
    private void setupRxListeners() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        mDisposable.add(RxBus.INSTANCE.listen(CompanyNameRxEvent.EventCompanyNameReceived.class)
                .subscribe(new Consumer<CompanyNameRxEvent.EventCompanyNameReceived>() {
                    @Override
                    public void accept(CompanyNameRxEvent.EventCompanyNameReceived event) {
                        String companyName = event.getCompanyName();

                        if(!companyName.isEmpty()) {
                            sharedPreferences.edit()
                                    .putString("preference_company_name", companyName)
                                    .apply();
                        }
                    }
                }));
    }
}
