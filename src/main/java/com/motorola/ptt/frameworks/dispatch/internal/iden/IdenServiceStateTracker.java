/*
 * Tracks connectivity and the dispatch service state of the NDM and OMICRON command interfaces,
 * and decides when to attach or detach them. A broadcast receiver updates cached Wi-Fi, WiMAX,
 * mobile and roaming flags from connectivity intents and posts attach or detach events to this
 * Handler, which runs them one at a time in handleMessage. Before each new attach or detach event,
 * any pending ones are removed, so only the latest request runs. Network-state callbacks from both
 * interfaces replace the stored DispatchServiceState and notify the phone; in simple-login mode,
 * NDM authorization failures may start a background provisioning check that decides whether the
 * failure is reported. The constructor publishes the instance through getInstance and registers a
 * receiver and listeners that finalize unregisters; the class also reports SIM subscriptions and
 * their MCC/MNC list.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.Manifest;
import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.IOException;
import java.util.List;

/**
 * Extends Handler so that attach, detach, retry, affiliation and network-state events are all
 * handled in order on one Looper, the one of the thread that constructs it.
 */
public final class IdenServiceStateTracker extends Handler {

    private static final String TAG = "IdenServiceStateTracker";
    private static final boolean DBG = false;

    /**
     * Handled like CONNECTIVITY_ACTION for the blocked-mobile check, but it never reaches the
     * attach or detach decision that follows that check.
     */
    private static final String INET_CONDITION_ACTION =
            "android.net.conn.INET_CONDITION_ACTION";

    /**
     * Delay in milliseconds (20000 ms, or 20 seconds) before a reattach event that attemptAttach
     * schedules while XMPP is not yet authenticated.
     */
    private static final long ATTACH_RETRY_TIME = 20000;

    // single static instance
    private static IdenServiceStateTracker self;
    /**
     * Set on the handler thread and cleared on the provisioning worker thread, hence volatile;
     * while true, new provisioning requests are dropped.
     */
    private static volatile boolean isProvisioning = false;

    private final IdenDispatchPhone phone;
    private final DispatchCommandsInterface mNdmRil;
    private final DispatchCommandsInterface mXmppRil;

    //***** Events
    private static final int EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH = 42;
    /**
     * Values of Message.what used by handleMessage; attach and detach are always sent after
     * removing any pending ones of either kind.
     */
    private static final int EVENT_DETACH_IP_DISPATCH_TECH         = 43;
    /**
     * Registered with both command interfaces as their network-state callback code; the technology
     * travels as the AsyncResult user object.
     */
    private static final int EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED = 39;
    private static final int EVENT_AFFILIATION_RESPONSE = 44;
    /**
     * Sent only delayed, by attemptAttach, while mAttemptRetryAttach is below 3.
     */
    private static final int EVENT_ATTEMPT_REATTACH_IP_DISPATCH_TECH = 45;

    /**
     * Counts scheduled reattach attempts, incremented in attemptAttach up to 3; it is reset to 0
     * only when a reattach event finds XMPP connected or the service disabled.
     */
    private int mAttemptRetryAttach;

    /**
     * Last known state per technology; handleIpDispatchNetworkStateChanged replaces these objects
     * rather than mutating them, and they gate affiliation and the NDM attach decision.
     */
    private DispatchServiceState ipDssNdm;
    private DispatchServiceState ipDssXmpp;

    // cached connectivity state per network type
    private boolean mIsWifiConnected = false;
    /**
     * When the receiver sees one of Wi-Fi, WiMAX or mobile connected, it clears the other two, so
     * after such an event at most one is true; the constructor may seed several as true.
     */
    private boolean mIsWimaxConnected = false;
    private boolean mIsMobileConnected = false;
    /**
     * True only when the active network is mobile and reports roaming; every update is mirrored
     * into MainApp.setISSTDataRoaming.
     */
    private boolean mIsDataRoaming;
    /**
     * Cached copy of the "service_enabled" preference (default true), kept in sync by the
     * preference listener but also set directly by attach, detach and a server kill, without
     * writing the preference.
     */
    private boolean mIsIpDispatchEnabledByUser;

    /**
     * Either -1 (nothing attempted) or the ConnectivityManager type chosen at the last attach;
     * shouldOverrideNetworkType compares it with the current flags.
     */
    private int mAttemptedNetworkType = -1;
    private String mAttemptedNetworkDescription;

    /**
     * Network operator code, read at construction and refreshed on every mobile connectivity
     * event.
     */
    private String mCurrentNetworkMccMnc;

    /**
     * Set when the active mobile network reports the BLOCKED detailed state; out-of-service
     * reports then become STATE_POWER_OFF, and foregroundStateChanged can force an attach.
     */
    private boolean mIsBackgroundDataBlocked = false;
    /**
     * Only recorded and logged; no decision reads it.
     */
    private boolean mIsOmegaInFG = false;

    /**
     * Kept so finalize can remove it; it stays null unless registerSubscriptionsChangedListener
     * ran.
     */
    private SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangedListener;

    /**
     * Held in a field so it stays strongly reachable, because SharedPreferences keeps registered
     * listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener;
    /**
     * Acts only while data roaming: enabling posts an attach, whose path rechecks the roaming
     * preference itself, and disabling clears the attempted network and posts a detach. When not
     * roaming, nothing happens.
     */
    public void setDataRoamingState(boolean isDataRoamingAllowed) {
       if (isDataRoamingAllowed) {
           OLog.v(TAG, "User just enabled PTT service when data roaming");
           if ( mIsDataRoaming ) {
              OLog.v(TAG, "Phone is in data roaming when user enables PTT service when data roaming");
              // Clearing both pending kinds first means a detach already queued cannot undo this
              // attach, or the reverse.
              removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
              removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
              sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
           }
       } else {
           OLog.v(TAG, "User just disabled PTT service when data roaming");
           if ( mIsDataRoaming ) {
              OLog.v(TAG, "Phone is in data roaming when user disables PTT service when data roaming");
              // Resetting to -1 makes shouldOverrideNetworkType true on the next attach, so it
              // starts from a full detach.
              mAttemptedNetworkType = -1;
              mAttemptedNetworkDescription = "<none, detached on disconnected>";

              // detach ipdispatch
              removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
              removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
              sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
          }
       }
    }

    /**
     * Returns the most recently constructed instance, or null before any construction.
     */
    public static IdenServiceStateTracker getInstance() {
        return self;
    }

    /**
     * Must run on a thread with a Looper, since the Handler binds to it. The states and flags are
     * set up before the receiver is registered, so early intents find them initialized.
     */
    IdenServiceStateTracker(IdenDispatchPhone cp) {
        phone = cp;
        // Assigned first, so the getInstance call further down already returns this object.
        self = this;

        mNdmRil = phone.mNdmRil;
        mXmppRil = phone.mXmppRil;

        // register for ip dispatch change events
        mNdmRil.registerForNetworkStateChanged(
                this, EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED,
                Technology.NDM);
        // Both interfaces use the same event code; handleIpDispatchNetworkStateChanged reads the
        // technology from ar.userObj to tell them apart.
        mXmppRil.registerForNetworkStateChanged(
                this, EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED,
                Technology.OMICRON);

        // populate the default dispatch service states
        ipDssNdm = new DispatchServiceState(Technology.NDM.ordinal());
        // Default states in place until the first callback from each interface; affiliateGroup and
        // attemptAttach read them before then.
        ipDssXmpp = new DispatchServiceState(Technology.OMICRON.ordinal());

        mIsIpDispatchEnabledByUser = isIpDispatchEnabledByUser();

        // populate properties with "initial" state.  note for roaming
        // handling, we notify on any connectivity change
        for (NetworkInfo info : NetworkUtils.getAllNetworkInfo(phone.getContext())) {
            // Seeds the connected flags from every known network, not just the active one, so more
            // than one can start true.
            switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                mIsMobileConnected = info.isConnected();
                break;
            case ConnectivityManager.TYPE_WIFI:
                mIsWifiConnected = info.isConnected();
                break;
            case ConnectivityManager.TYPE_WIMAX:
                mIsWimaxConnected = info.isConnected();
                break;
            default:
                break;
            }
        }

        NetworkInfo netInfo = NetworkUtils.getActiveNetworkInfo(phone
                .getContext());
        // Roaming is tracked only for an active mobile network; no active network, Wi-Fi or WiMAX
        // all give false.
        if (netInfo == null) {
            mIsDataRoaming = false;
        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mIsDataRoaming = netInfo.isRoaming();
        } else {
            mIsDataRoaming = false;
        }

        OLog.i(TAG, "The initial mIsDataRoaming is: " + mIsDataRoaming);
        // Published so that MainApp sees the same roaming value as this tracker from the start.
        MainApp.setISSTDataRoaming(mIsDataRoaming);
        mCurrentNetworkMccMnc = TelephonyUtils.getNetworkOperator(phone
                .getContext());

        //***** Register for connectivity intents
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(INET_CONDITION_ACTION);
        // Receives connectivity, Wi-Fi state and inet-condition broadcasts; onReceive runs on the
        // main thread.
        phone.getContext().registerReceiver(mIntentReceiver, intentFilter);

        // The subscription listener API needs API 22 and READ_PHONE_STATE; without either, SIM
        // changes are not tracked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && ActivityCompat.checkSelfPermission(phone.getContext(),
                    Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED ) {
            IdenServiceStateTracker.getInstance().registerSubscriptionsChangedListener(
                    phone.getContext());
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(phone
                .getContext());

        mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Only the "service_enabled" key matters; its default of true matches
                // isIpDispatchEnabledByUser.
                if ("service_enabled".equals(key)) {
                    mIsIpDispatchEnabledByUser = sharedPreferences
                            .getBoolean("service_enabled",
                                    true);
                    OLog.v(TAG, "OnSharedPreferenceChangeListener: EnabledByUser is updated:" + mIsIpDispatchEnabledByUser);
                }
            }
        };

        sp.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    /**
     * Turns connectivity broadcasts into cached flags, then posts either an attach or a detach. A
     * blocked mobile network short-circuits everything into a detach.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return; // in particular, NPE guard for below

            // Prefers the current active network; when none exists, for example just after a
            // disconnect, it falls back to the NetworkInfo carried in the intent.
            NetworkInfo inet = NetworkUtils.getActiveNetworkInfo(context);
            if (inet == null) {
                inet = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            }

            if ((action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || action.equals(INET_CONDITION_ACTION))
                    && (inet != null)) {
                int inetType = inet.getType();
                boolean inetConnected = inet.isConnected();
                NetworkInfo.DetailedState inetState = inet.getDetailedState();

                OLog.v(TAG, "CONNECTIVITY_ACTION/INET_CONDITION_ACTION, inet" + inet
                        + " isConnected: " + inetConnected + " isOmegaInFG:" + mIsOmegaInFG);

                // A blocked mobile network is treated as no connectivity: both mobile and Wi-Fi
                // flags are cleared, a detach is posted, and the early return skips the
                // type-specific handling below.
                if ((inetType == ConnectivityManager.TYPE_MOBILE) && (inetState == NetworkInfo.DetailedState.BLOCKED))
                {

                    OLog.v(TAG, "CONNECTIVITY_ACTION: " + inetType + ") Blocked, requesting detach");
                    mAttemptedNetworkDescription = "<mobile, Limited / Blocked>";

                    // detach ipdispatch
                    mIsMobileConnected = false;
                    mIsWifiConnected = false;
                    removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                    removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                    sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
                    mIsBackgroundDataBlocked = true;
                    return;
                } else {
                    // Any other connectivity or inet-condition event with network info clears the
                    // blocked state.
                    mIsBackgroundDataBlocked = false;
                }
            }

            // Only CONNECTIVITY_ACTION gets past this point into the attach/detach decision.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (inet != null) {
                    String inetName = inet.getTypeName();
                    int inetType = inet.getType();
                    boolean inetConnected = inet.isConnected();

                    OLog.v(TAG, "CONNECTIVITY_ACTION: " + inetName + ", "
                            + inet.getState() + " type: " + inetType);

                    OLog.customerKpi("CONNECTIVITY_ACTION: " + inetName + ", " + inet.getState(), Technology.NDM);
                    // Kept only to log whether roaming changed with this event.
                    boolean wasDataRoaming = mIsDataRoaming;
                    // Stays true for Wi-Fi, WiMAX and mobile; only the default branch can turn it
                    // false, which routes the event to the detach path.
                    boolean processedConnectivityAction = true;
                    switch (inetType) {
                    // A connected Wi-Fi unbinds from the CBS APN and clears mobile, WiMAX and
                    // roaming; a Wi-Fi disconnect only clears the Wi-Fi flag.
                    case ConnectivityManager.TYPE_WIFI:
                        mIsWifiConnected = inetConnected;
                        OLog.v(TAG, "Type is ConnectivityManager.TYPE_WIFI and the connection is " + inetConnected);
                        // WiFi network change, so the app should attach.
                        if (mIsWifiConnected) {
                            CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                            mIsWimaxConnected = false;
                            mIsMobileConnected = false;
                            mIsDataRoaming = false;
                        }
                        break;
                    // Mirrors the Wi-Fi case: a connected WiMAX clears the other flags and roaming
                    // and unbinds from the CBS APN.
                    case ConnectivityManager.TYPE_WIMAX:
                        mIsWimaxConnected = inetConnected;
                        OLog.v(TAG, "Type is ConnectivityManager.TYPE_WIMAX and the connection is " + inetConnected);
                        // Wimax network change, so the app should attach.
                        if (mIsWimaxConnected) {
                            CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                            mIsWifiConnected = false;
                            mIsMobileConnected = false;
                            mIsDataRoaming = false;
                        }
                        break;
                    // Every mobile event, connected or not, refreshes the operator code and binds
                    // the process to the CBS APN.
                    case ConnectivityManager.TYPE_MOBILE:
                        mIsMobileConnected = inetConnected;
                        mCurrentNetworkMccMnc = TelephonyUtils
                                .getNetworkOperator(phone.getContext());
                        //binding the process to mobile network for CBS/videocall
                        CbsNetworkBinder.getInstance().bindProcessToCbsApn();
                        OLog.v(TAG, "Type is ConnectivityManager.TYPE_MOBILE and the connection is " + inetConnected);
                        if (mIsMobileConnected) {
                            mIsWifiConnected = false;
                            mIsWimaxConnected = false;
                            // Roaming comes from the mobile NetworkInfo itself; a mobile
                            // disconnect clears it.
                            mIsDataRoaming = inet.isRoaming();
                        } else {
                            mIsDataRoaming = false;
                        }
                        break;
                    default:
                        // Other network types count as processed only when the phone is out of
                        // service, the network is connected and its type is Wi-Fi, mobile or
                        // WiMAX; otherwise processedConnectivityAction becomes false.
                        if (phone.getDispatchServiceState().getState() == ServiceState.STATE_OUT_OF_SERVICE
                                && inetConnected
                                && (inetType == ConnectivityManager.TYPE_WIFI
                                        || inetType == ConnectivityManager.TYPE_MOBILE
                                        || inetType == ConnectivityManager.TYPE_WIMAX)) {
                            CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                            OLog.v(TAG, "Checking activeNetworkInfo with inetType:" + inetType
                                    + " inetConnected:" + inetConnected);
                            processedConnectivityAction = true;
                        } else {
                            processedConnectivityAction = false;
                        }
                        OLog.v(TAG, "processedConnectivityAction = " + processedConnectivityAction);
                        break;
                    }
                    MainApp.setISSTDataRoaming(mIsDataRoaming);
                    OLog.d(TAG, "The Old mIsDataRoaming is: " + (wasDataRoaming ? "YES" : "NO"));
                    OLog.d(TAG, "The New mIsDataRoaming is: " + (mIsDataRoaming ? "YES" : "NO"));

                    if (wasDataRoaming != mIsDataRoaming) {
                        OLog.d(TAG, "Data Roaming Status Changed!");
                    }

                    // Attaching needs a processed event and MainApp.canBeOnline(). For example, a
                    // connected Wi-Fi while canBeOnline() is false still goes to the detach
                    // branch.
                    boolean shouldEnableDataToFlow = processedConnectivityAction
                            && MainApp.getInstance().canBeOnline();

                    if (inetConnected && shouldEnableDataToFlow) {
                        if (inetType == ConnectivityManager.TYPE_MOBILE) {
                        int networkData = TelephonyUtils.getNetworkType(phone
                                .getContext());
                        OLog.d(TAG, inet.getTypeName() + " ("
                                    + phoneNetworkTypeToString(networkData)
                                    + ") connected, attempting attach");
                        } else {
                            OLog.d(TAG, inet.getTypeName()
                                    + " connected, attempting attach");
                        }

                        // new network type is available
                        removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                        removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                        sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                    } else {
                        // The attempted network is reset only if either technology was in service,
                        // which forces a network override on the next attach; the detach is posted
                        // in every case.
                        if (ipDssNdm.getState() == ServiceState.STATE_IN_SERVICE
                                || ipDssXmpp.getState() == ServiceState.STATE_IN_SERVICE) {
                            OLog.v(TAG, "active connection ("
                                    + inet.getTypeName()
                                    + ") disconnected, requesting detach");
                            mAttemptedNetworkType = -1;
                            mAttemptedNetworkDescription = "<none, detached on disconnected>";
                        }
                        // detach ipdispatch
                        removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                        removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                        sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
                    }
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // abort wifi hijack if wifi is enabled or enabling
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                // Only ENABLING and ENABLED act: the phone's Wi-Fi hijack is aborted and the CBS
                // APN binding is released. A missing extra defaults to DISABLED and does nothing.
                switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_ENABLED:
                    phone.mCT.abortWifiHijack();
                    CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                    break;
                }
            }
        }
    };

    /**
     * Undoes the three registrations made at construction: the intent receiver, the subscription
     * listener if one was added, and the preference listener.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        Context context = phone.getContext();
        context.unregisterReceiver(mIntentReceiver);


        // Uses the same API-level condition as registration, plus a null check for the case where
        // the listener was never added.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && mOnSubscriptionsChangedListener != null ) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            sm.removeOnSubscriptionsChangedListener(mOnSubscriptionsChangedListener);
            mOnSubscriptionsChangedListener = null;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }
    /**
     * Unknown technologies are logged and ignored, non-NDM technologies throw, and NDM out of
     * service reports a failed affiliation at once; otherwise it sends a request whose reply
     * arrives as EVENT_AFFILIATION_RESPONSE.
     */
    public void affiliateGroup(String talkgroup, Technology tech) {
        OLog.d(TAG, "ISST: affiliateGroup, " + tech);
        DispatchCommandsInterface dci = phone.getDispatchCommandsInterface(tech);
        if (dci == null) {
            OLog.e(TAG, "ISST: affiliateGroup, invalid dispatch technology: " + tech);
            return;
        }

        // Reached only when the technology has a command interface, so an OMICRON call throws
        // UnsupportedOperationException instead of returning quietly.
        if (tech != Technology.NDM) {
            throw new UnsupportedOperationException("API is currently unsupported for non-NDM technologies!");
        }

        boolean sendRequest = true;

        if (ipDssNdm.getState() != ServiceState.STATE_IN_SERVICE) {
            OLog.w(TAG, "ISST: affiliateGroup, return error because OOS");
            // Talkgroup "0" marks a failed affiliation, the same value the error-response path
            // sends.
            DispatchAffilInfo info = new DispatchAffilInfo(tech, "0");
            phone.notifyAffiliationChanged(info);
            sendRequest = false;
        }

        if (sendRequest) {
            // The technology rides on the message so that the response handler can read it back as
            // ar.userObj.
            dci.affiliateGroup(talkgroup,
                    obtainMessage(EVENT_AFFILIATION_RESPONSE, tech));
        }
    }

    /**
     * Runs on the handler's Looper, so attach, detach, retry and state callbacks never overlap one
     * another.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED:
            AsyncResult ar = (AsyncResult) msg.obj;
            handleIpDispatchNetworkStateChanged(ar);
            break;

        case EVENT_DETACH_IP_DISPATCH_TECH:
            // A detach event always detaches both interfaces as not user-requested.
            mNdmRil.detach(null, false);
            mXmppRil.detach(null, false);
            break;

        case EVENT_ATTEMPT_REATTACH_IP_DISPATCH_TECH:
            // Retries go through MainApp.attach() only while XMPP is still not connected and the
            // user has PTT enabled; otherwise the retry counter is reset so later attaches can
            // schedule retries again.
            if (!MainApp.getInstance().getIpDispatch().isXmppConnected()
                    && mIsIpDispatchEnabledByUser) {
                OLog.v(TAG, "attempting to retry the attach. Retry: " + mAttemptRetryAttach);
                MainApp.getInstance().attach();
            } else {
                mAttemptRetryAttach = 0;
            }
            break;

        case EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH:
            OLog.v(TAG, "Attaching Iden Service...");
            // Goes through MainApp.attach() rather than calling attemptAttach directly.
            MainApp.getInstance().attach();
            break;
        case EVENT_AFFILIATION_RESPONSE: {
            ar = (AsyncResult) msg.obj;
            if (ar.userObj != null) {
                Technology tech = (Technology) ar.userObj;

                // Only failed NDM affiliations are reported, always as talkgroup "0"; if NDM still
                // claims to be in service, the mismatch is logged but the failure is still sent.
                if (tech == Technology.NDM && ar.exception != null) {
                    // XXX currently only reporting failed NDM affiliations
                    if (ipDssNdm.getState() == ServiceState.STATE_IN_SERVICE) {
                        OLog.e(TAG, "received affil error response, but we are in service!");
                    }
                    DispatchAffilInfo info = new DispatchAffilInfo(tech, "0");
                    phone.notifyAffiliationChanged(info);
                }
            }
            break;
            }
        }
    }

    /**
     * Builds a new DispatchServiceState from the interface report, stores it for its technology,
     * handles server kills and authorization failures, and notifies the phone. A notification is
     * sent when the state changed, while attaching, or when there is any out-of-service reason.
     */
    private void handleIpDispatchNetworkStateChanged(AsyncResult ar) {
        MainApp app = MainApp.getInstance();
        DispatchServiceState oldIpDss = null;

        Technology tech = (Technology) ar.userObj;
        // Reports from any other technology are dropped without touching stored state.
        if (tech == Technology.NDM) {
            oldIpDss = ipDssNdm;
        } else if (tech == Technology.OMICRON) {
            oldIpDss = ipDssXmpp;
        } else {
            // XXX handle other technologies here
            return;
        }

        IpDispatchNetworkStateInfo state = (IpDispatchNetworkStateInfo) ar.result;

        // create the new service state
        DispatchServiceState newIpDss = new DispatchServiceState(tech.ordinal());
        // An in-service flag maps to STATE_IN_SERVICE; otherwise the state is
        // STATE_OUT_OF_SERVICE, and while background data is blocked it becomes STATE_POWER_OFF
        // instead.
        newIpDss.setState(state.inService ? ServiceState.STATE_IN_SERVICE
                : ServiceState.STATE_OUT_OF_SERVICE);

        if (!state.inService && mIsBackgroundDataBlocked) {
            newIpDss.setState(ServiceState.STATE_POWER_OFF);
        }

        // Roaming is never set in dispatch states; data roaming is tracked separately in
        // mIsDataRoaming.
        newIpDss.setRoaming(false);
        newIpDss.setTalkgroupId(state.talkgroupId);
        newIpDss.setOutOfServiceReason(state.outOfServiceReason);

        OLog.d(TAG,"handleIpDispatchNetworkStateChanged: newIpDss:" + newIpDss);

        OLog.customerKpi("handleIpDispatchNetworkStateChanged: newIpDss:" + newIpDss, tech);

        // Compared by equals with the previous object. A change into service also asks the audio
        // manager to check for configuration updates.
        boolean hasDispatchChanged = (!newIpDss.equals(oldIpDss));
        if (hasDispatchChanged && newIpDss.getState() == ServiceState.STATE_IN_SERVICE) {
            NDMAudioManager.getInstance().checkConfigurationUpdate();
        }

        OLog.d(TAG,
                "handleIpDispatchNetworkStateChanged: hasDispatchChanged="
                        + hasDispatchChanged
                        + ", isAttaching="
                        + state.isAttaching + ", isAffiliating="
                        + state.isAffiliating + ", outOfServiceReason="
                        + state.outOfServiceReason);

        // Stored before the early returns below, so the provisioning paths update the cached state
        // even though they skip the notification.
        if (tech == Technology.NDM) {
            ipDssNdm = newIpDss;
        } else if (tech == Technology.OMICRON) {
            ipDssXmpp = newIpDss;
        }

        if (!state.inService) {
            if (tech == Technology.OMICRON) {
                OLog.customerKpi("Not registered with Omega server: cause=" + state.outOfServiceReason, Technology.NDM);
            }

            // In simple-login mode, a server kill is ignored when the client is
            // OMICRON-provisioned. NOT_AUTHORIZED and INVALID_SERVER hand a copy of the state to
            // the provisioning check and return, leaving any notification to that check. Other
            // reasons fall through to the normal notification.
            if (tech == Technology.NDM && MainApp.isSimpleLoginModeOn()) {
                switch (state.outOfServiceReason) {
                    case DispatchServiceState.REASON_KILLED_BY_SERVER:
                        if (app.isClientOmicronProvisioned()) {
                            OLog.e(TAG, "received DIG KILL, but provisioning for omicron-only, ignoring");
                            return;
                        }
                        break;

                    case DispatchServiceState.REASON_NOT_AUTHORIZED:
                    case DispatchServiceState.REASON_INVALID_SERVER:
                        OLog.v(TAG, "Invalid DIG credentials, attempt omicron provisioning");
                        attemptOmicronOnlyProvisioning(new DispatchServiceState(newIpDss));
                        return;

                }
            } else if (tech == Technology.OMICRON) {
                // A server kill on OMICRON disables the service in memory, detaches XMPP and
                // cleans up the account activator; NOT_AUTHORIZED only detaches XMPP. Both
                // continue to the notification below.
                switch (state.outOfServiceReason) {
                    case DispatchServiceState.REASON_KILLED_BY_SERVER:
                        // disable ipdispatch
                        mIsIpDispatchEnabledByUser = false;
                        if (mXmppRil != null) {
                            mXmppRil.detach(null, false);
                        }
                        // we cannot log in. need to stop the registeration handler.
                        com.motorola.ptt.accounts.OmegaAccountActivator gaFrg = MainApp.getInstance().mOmegaAccountActivator;
                        if (gaFrg != null) {
                            gaFrg.cleanup();
                        }
                        break;

                    case DispatchServiceState.REASON_NOT_AUTHORIZED:
                        if (mXmppRil != null) {
                            mXmppRil.detach(null, false);
                        }

                        break;
                }
            }

        }

        // Only NDM affiliation progress is reported, with the talkgroup id converted to a string.
        if (state.isAffiliating) {
            if (tech == Technology.NDM) {
                DispatchAffilInfo info = new DispatchAffilInfo(tech,
                        Integer.toString(newIpDss.getTalkgroupId()));
                phone.notifyAffiliationChanged(info);
            }
        }

        // dispatch a service state change if we are "of interest" here
        if (hasDispatchChanged
                || state.isAttaching
                || state.outOfServiceReason != 0) {
            // Notifies on a change, while attaching, or whenever an out-of-service reason is set,
            // even if the state equals the previous one.
            phone.notifyDispatchServiceStateChanged(newIpDss);
        }
    }

    /**
     * Looks up the subscription account on a new thread because the lookup does network I/O. Both
     * callers run on this handler's thread, so the isProvisioning check and set are not contended
     * between them. An empty account skips the check entirely.
     */
    private void attemptOmicronOnlyProvisioning(final DispatchServiceState dss) {
        OLog.v(TAG, "+attemptOmicronOnlyProvisioning");
        final String niiAccount = AccountHelper.getNIIAccount(phone.getContext());
        if (TextUtils.isEmpty(niiAccount)) {
            OLog.w(TAG, "attemptOmicronOnlyProvisioning, empty niiAccount");
            return;
        }

        if (isProvisioning) {
            OLog.w(TAG, "attemptOmicronOnlyProvisioning, already attempting provisioning, ignoring new request");
            return;
        }
        isProvisioning = true;

        final Thread provisioningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // On any failure outcome, the worker detaches XMPP and sends the deferred state
                // dss; on success it sends nothing and instead reconfigures the account.
                SubscriptionLoginRetrieval retrieval = new SubscriptionLoginRetrieval();
                try {
                  SubscriptionLoginRetrieval.SubscriptionLoginResult result = retrieval.getSubAccount(phone.getContext(),
                        niiAccount);
                  // The account string's part before the first ';' decides the lookup key: for
                  // "abc;x" it is a user name, so Username is used, while "a@b;x" selects
                  // UsernameSec.
                  boolean isUserName = !(niiAccount.substring(0,
                          niiAccount.indexOf(";")).contains("@"));
                  // Anything other than status "ACTIVE" is a provisioning error, reported with the
                  // deferred state.
                  if ((result.Status != null) && result.Status.equals("ACTIVE")) {
                  if (result.omicronProvisioned) {
                      OLog.v(TAG, "user provisioned for omicron-only, ignore DIG auth failure");
                      // A provisioned account whose UFMI differs from the phone's dispatch id is
                      // handled like a failure.
                      if (!result.UFMI.equals(phone.getDispatchId())) {
                          mXmppRil.detach(null, false);
                          phone.notifyDispatchServiceStateChanged(dss);
                      } else {

                          // On a match, the client is marked OMICRON-provisioned, an account is
                          // created if none exists, and the account string is rewritten as
                          // Username;Password;BUID;Server;0. NDM settings are then refreshed, NDM
                          // is detached and the account activator is started.
                          MainApp.getInstance().setClientOmicronProvisioned(result.omicronProvisioned);
                          Account account = isUserName ?  AccountHelper.getAccount(phone.getContext(),
                                  result.Username) : AccountHelper.getAccount(phone.getContext(),
                                          result.UsernameSec);
                          if ((account == null)) {
                              AccountHelper.newAccount(phone.getContext(), result.Username, result.Password);
                              // Below API 22, a newly created account also has its subscriber id
                              // validated.
                              if (Build.VERSION.SDK_INT < 22) {
                                  AccountHelper.validateSubscriberId(phone.getContext());
                              }
                          }
                          String accountString = result.Username + ";" + result.Password + ";"
                                  + result.BUID + ";" + result.Server + ";0";
                          AccountHelper.updateAccount(phone.getContext(), result.Password,
                                  accountString, null, null);

                          NdmSettings.getInstance(phone.getContext()).refresh();
                          mNdmRil.detach(null, false);

                          com.motorola.ptt.accounts.OmegaAccountActivator gaFrg = MainApp.getInstance().mOmegaAccountActivator;
                          if (gaFrg != null) {
                              gaFrg.activate();
                          }
                      }
                  } else {
                      OLog.w(TAG, "user not provisioned for omicron-only, process DIG auth failure");

                      mXmppRil.detach(null, false);
                      phone.notifyDispatchServiceStateChanged(dss);
                  }
            } else {
                OLog.w(TAG, "provisioning error, status= " + (result.Status != null ? result.Status : "null") + ", process DIG auth failure");
                mXmppRil.detach(null, false);
                phone.notifyDispatchServiceStateChanged(dss);
            }
                } catch (IOException e) {
              // An IOException is only logged; no state is sent, and the flag below is still
              // cleared.
              OLog.w(TAG, "SimplifiedLoginRetrieval failed", e);
        }

                // Cleared so that a later authorization failure can start a new check.
                isProvisioning = false;
            }
        });

        provisioningThread.start();
    }

    /**
     * Returns the stored object itself for NDM or OMICRON, and a fresh DispatchServiceState(3) for
     * any other technology.
     */
    public DispatchServiceState getDispatchServiceState(Technology technology) {
        DispatchServiceState state;

        if (technology == Technology.NDM) {
            state = ipDssNdm;
        } else if (technology == Technology.OMICRON) {
            state = ipDssXmpp;
        } else {
            // we don't currently push any other types of dispatch service info
            state = new DispatchServiceState(3);
        }

        return state;
    }

    /**
     * A user request turns the service on in memory before attempting; a non-user call only
     * re-evaluates with the current flag.
     */
    public void attach(boolean bUserRequested) {
        if (bUserRequested) {
            mIsIpDispatchEnabledByUser = true;
        }

        attemptAttach(bUserRequested);
    }

    /**
     * Always clears the in-memory enabled flag, whether or not the user asked, and passes the user
     * flag on to both interfaces.
     */
    public void detach(boolean bUserRequested) {
        mIsIpDispatchEnabledByUser = false;

        if (null != mNdmRil) {
            mNdmRil.detach(null, bUserRequested);
        }

        if (null != mXmppRil) {
            mXmppRil.detach(null, bUserRequested);
        }
    }

    /**
     * Reads the preference directly, defaulting to enabled; the constructor uses this to seed the
     * cached flag.
     */
    boolean isIpDispatchEnabledByUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
        return sp.getBoolean("service_enabled", true);
    }

    /**
     * True when nothing has been attempted yet, or when a preferred network has appeared since the
     * last attach, with Wi-Fi preferred over WiMAX and WiMAX over mobile. For example, after an
     * attach on mobile, Wi-Fi connecting makes this true, so attemptAttach detaches and reattaches
     * on Wi-Fi.
     */
    private boolean shouldOverrideNetworkType() {
        return (mAttemptedNetworkType == -1)
                || (mAttemptedNetworkType == ConnectivityManager.TYPE_MOBILE
                        && (mIsWifiConnected || mIsWimaxConnected))
                || (mAttemptedNetworkType == ConnectivityManager.TYPE_WIMAX
                        && mIsWifiConnected);
    }

    /**
     * Needs the service enabled and, if roaming, the "preferences_data_roaming_flag" preference.
     * Wi-Fi alone is enough, while WiMAX or mobile also need isMobileDataAllowed. For example,
     * roaming on mobile with that preference off gives false.
     */
    private boolean isPossibleToAttach() {
        return (mIsIpDispatchEnabledByUser)
                && ((!mIsDataRoaming) || (mIsDataRoaming && isApplicationDataRoamingAllowed()))
                && (mIsWifiConnected || ((mIsWimaxConnected || mIsMobileConnected) && isMobileDataAllowed()));
    }

    /**
     * Decides separately for NDM and XMPP, all based on state sampled before any detach. If
     * attaching is possible, it detaches on a network override, picks the network, attaches each
     * interface that qualifies, and schedules a reattach while XMPP is unauthenticated.
     */
    private void attemptAttach(boolean bUserRequested) {
        boolean isNdmOutOfService = (ipDssNdm.getState() != ServiceState.STATE_IN_SERVICE);

        boolean shouldOverrideNetworkType = shouldOverrideNetworkType();
        boolean isOmicronAuthenticated = mXmppRil.isAuthenticated();
        boolean isNdmAuthorized = mNdmRil.isAuthorized();

        // we will consider attachment if one of NDM/XMPP is not attached
        // we will still attempt reattach iff the network change triggers a reattachment
        boolean isOmicronAllowed = MainApp.getInstance().isOmicronAllowed();
        boolean isNdmDisabledByOmicronOnly = MainApp.getInstance().isDigDisabled();

        boolean possibleToAttach = isPossibleToAttach();
        // XMPP needs OMICRON allowed or NDM authorized, plus a configured interface, plus one of:
        // a user request, not yet authenticated, or a network override.
        boolean shouldAttachXmpp = possibleToAttach
                && (isOmicronAllowed || isNdmAuthorized)
                && mXmppRil.isInterfaceConfigured()
                && (bUserRequested || !isOmicronAuthenticated || shouldOverrideNetworkType);

        // NDM is skipped entirely when disabled for OMICRON-only use; otherwise it needs a user
        // request, NDM out of service, or a network override.
        boolean shouldAttachNdm = possibleToAttach
                && !isNdmDisabledByOmicronOnly
                && (bUserRequested || isNdmOutOfService
                        || shouldOverrideNetworkType);

        if (possibleToAttach) {
            // detach first if we have to now attempt reattach
            // on a different network
            if (shouldOverrideNetworkType) {
                // detach and attach NDM rildX
                if (!isNdmDisabledByOmicronOnly) {
                    // On an override, the interfaces are detached first so that the attaches below
                    // start on the newly chosen network.
                    mNdmRil.detach(null, false);
                }
                // detach and attach XMPP rildX
                mXmppRil.detach(null, false);
            }

            String oldDescription = mAttemptedNetworkDescription;
            int networkType;
            boolean isLteNetwork = false;

            // Picks Wi-Fi, then WiMAX, then mobile; only mobile appends the radio technology to
            // the description.
            if (mIsWifiConnected) {
                networkType = ConnectivityManager.TYPE_WIFI;
                mAttemptedNetworkDescription = "WIFI";
            } else if (mIsWimaxConnected) {
                networkType = ConnectivityManager.TYPE_WIMAX;
                mAttemptedNetworkDescription = "4G";
            } else if (mIsMobileConnected) {
                networkType = ConnectivityManager.TYPE_MOBILE;
                mAttemptedNetworkDescription = "3G";
                int phoneNetworkType = TelephonyUtils.getNetworkType(phone
                        .getContext());
                mAttemptedNetworkDescription += ("/" + phoneNetworkTypeToString(phoneNetworkType));
                // On LTE, both attach calls below pass TYPE_WIMAX instead of TYPE_MOBILE.
                isLteNetwork = phoneNetworkType == TelephonyManager.NETWORK_TYPE_LTE;
            } else {
                // no active network
                networkType = -1;
                mAttemptedNetworkDescription = "(no active nework)";
                OLog.w(TAG, "attemptAttachToIpDispatchTech, no active network!");
            }

            OLog.d(TAG, "attemptAttachToIpDispatchTech, active network, "
                    + oldDescription + " -> " + mAttemptedNetworkDescription);

            // Recorded even if neither interface qualifies to attach, so later override checks
            // compare against this network.
            mAttemptedNetworkType = networkType;

            if (shouldAttachNdm) {
                // NDM attaches with the phone's last selected talkgroup and its silent setting.
                mNdmRil.attach(this.phone.getLastSelectTalkgroupID(), this.phone.getTalkgroupSilentSetting(), bUserRequested, isLteNetwork ? ConnectivityManager.TYPE_WIMAX : networkType);
            }


            if (shouldAttachXmpp) {
                if (bUserRequested) {
                    // A user-requested attach clears the XMPP authentication failure count first.
                    mXmppRil.resetNumAuthenticationFailures();
                }

                mXmppRil.attach(0, false, bUserRequested, isLteNetwork ? ConnectivityManager.TYPE_WIMAX : networkType);
            }

            // if unauthenticated, set up to reattempt
            if (!isOmicronAuthenticated && mAttemptRetryAttach < 3) {
                // Uses the authentication state from before this attach. With the counter at 2,
                // one more delayed reattach is scheduled and the counter becomes 3; at 3, no more
                // are scheduled until a reattach event resets it.
                mAttemptRetryAttach++;
                sendEmptyMessageDelayed(EVENT_ATTEMPT_REATTACH_IP_DISPATCH_TECH, ATTACH_RETRY_TIME);
            }
        }
    }

    /**
     * Maps a TelephonyManager network type to a short label for logs and descriptions; an unlisted
     * value such as 99 comes back as "99".
     */
    private static String phoneNetworkTypeToString(int networkType) {
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return "1xRTT";
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return "EVDO_0";
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return "EVDO_A";
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return "HSPA";
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "UMTS";
        case TelephonyManager.NETWORK_TYPE_LTE:
            return "LTE";
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "IDEN";
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return "EHRPD";
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return "EVDO_B";
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return "HSPAP";
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return "UNKNOWN";
        }

        return String.valueOf(networkType);
    }

    /**
     * Returns the inverse of "preferences_wifi_only", so mobile and WiMAX are allowed unless that
     * preference is set; it defaults to false, meaning allowed.
     */
    private boolean isMobileDataAllowed() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
        boolean allowMobile = sp.getBoolean("preferences_wifi_only", false);

        return !allowMobile;
    }

    /**
     * Roaming use is allowed unless the preference has been set to false.
     */
    private boolean isApplicationDataRoamingAllowed() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(phone.getContext());
        return sp.getBoolean("preferences_data_roaming_flag", true);
    }

    /**
     * Posted so that the provisioning check starts on the handler thread. The NOT_AUTHORIZED state
     * built here is what gets reported if the check fails.
     */
    void disableDig() {
        post(new Runnable() {
            @Override
            public void run() {
                OLog.v(TAG, "disabling DIG, adios!");
                DispatchServiceState dss = new DispatchServiceState(3);
                dss.setOutOfServiceReason(DispatchServiceState.REASON_NOT_AUTHORIZED);
                attemptOmicronOnlyProvisioning(dss);
            }
        });
    }

    /**
     * For mobile, the radio type is read at call time, so it can differ from the type present at
     * attach. The result is, for example, "MOBILE LTE"; -1 or any other type gives "NONE".
     */
    public String getAttemptedIpDispatchNetworkDescription() {
        String description = "NONE";

        switch (mAttemptedNetworkType) {
        case ConnectivityManager.TYPE_MOBILE: {
            description = "MOBILE "
                    + phoneNetworkTypeToString(TelephonyUtils
                            .getNetworkType(phone.getContext()));
            break;
        }
        case ConnectivityManager.TYPE_WIFI:
            description = "WIFI";
            break;
        case ConnectivityManager.TYPE_WIMAX:
            description = "WIMAX";
            break;
        default:
            break;
        }

        return description;
    }

    public int getAttemptedIpDispatchNetworkType() {
        return mAttemptedNetworkType;
    }

    /**
     * Coming to the foreground while background data is blocked marks mobile as connected and
     * posts an attach; the blocked flag stays set until a later connectivity event clears it.
     */
    public void foregroundStateChanged(boolean isOmegaInFG) {
        OLog.v(TAG, "foregroundStateChanged called with: " + isOmegaInFG + " Blocked="+this.mIsBackgroundDataBlocked);
        this.mIsOmegaInFG = isOmegaInFG;

        if (isOmegaInFG && mIsBackgroundDataBlocked) {
            mIsMobileConnected = true;
            removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
            removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
            sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
        }
    }

    public boolean getBackgroundDataState() {
       return mIsBackgroundDataBlocked;
    }

    public String getCurrentMccMnc() {
        return mCurrentNetworkMccMnc;
    }

    public boolean isIpDispatchManuallyConfigured() {
        return true;
    }

    /**
     * Adds the listener at most once. Each callback rechecks the telephony permission before
     * syncing, since the permission can change after registration.
     */
    public void registerSubscriptionsChangedListener(final Context context) {
        if (mOnSubscriptionsChangedListener == null) {
            mOnSubscriptionsChangedListener = new
                    SubscriptionManager.OnSubscriptionsChangedListener() {
                        public void onSubscriptionsChanged()
                        {
                            if ( PermissionManager.hasTelephonyPermission(context) ) {
                                syncSIMMccMnc();
                            }
                        }
                    };

            SubscriptionManager sm = SubscriptionManager.from(context);
            sm.addOnSubscriptionsChangedListener(mOnSubscriptionsChangedListener);
        }
    }

    /**
     * Compares the active subscriptions' ICCIDs with the two stored in preferences. When the count
     * or the set differs, it stores the new ICCIDs and restarts the account activator so that
     * registration runs again.
     */
    private void syncSIMMccMnc() {
        int mSubscriptionCount = 0;
        int mLastSubscriptionCount = 0;
        String iccId1 = "";
        String iccId2 = "";
        String prefIccId1 = "";
        String prefIccId2 = "";

        List<SubscriptionInfo> subInfoList = null;
        SubscriptionManager subscriptionManager = (SubscriptionManager) phone.getContext()
                                  .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager != null) {
            mSubscriptionCount = subscriptionManager.getActiveSubscriptionInfoCount();
            subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        }

        // The first ICCID goes to iccId1, and each later one overwrites iccId2, so with three
        // subscriptions the last one is kept.
        if (subInfoList != null && !subInfoList.isEmpty()) {
            for (SubscriptionInfo subscriptionInfo : subInfoList) {
                if (iccId1.isEmpty()) {
                    iccId1 = subscriptionInfo.getIccId();
                } else {
                    iccId2 = subscriptionInfo.getIccId();
                }
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
        prefIccId1 = sp.getString("preference_subscriber_id1", "");
        prefIccId2 = sp.getString("preference_subscriber_id2", "");

        // The previous count is taken as the number of non-empty stored ids.
        if (!prefIccId1.isEmpty()) {
            mLastSubscriptionCount++;
        }
        if (!prefIccId2.isEmpty()) {
            mLastSubscriptionCount++;
        }

        boolean isMccMncChanged = false;
        // A different count means a change; with equal counts, each current id must match one of
        // the stored ids in either slot. For example, stored (A,B) and current (B,A) is not a
        // change, while stored (A,B) and current (A,C) is.
        if (mSubscriptionCount != mLastSubscriptionCount) {
            isMccMncChanged = true;
            SharedPreferences.Editor prefEditor = sp.edit();
            prefEditor.putString("preference_subscriber_id1", iccId1);
            prefEditor.putString("preference_subscriber_id2", iccId2);
            prefEditor.apply();
        } else if (!(iccId1.equals(prefIccId1) || iccId1.equals(prefIccId2))
                || !(iccId2.equals(prefIccId1) || iccId2.equals(prefIccId2))) {
            isMccMncChanged = true;
            SharedPreferences.Editor prefEditor = sp.edit();
            prefEditor.putString("preference_subscriber_id1", iccId1);
            prefEditor.putString("preference_subscriber_id2", iccId2);
            prefEditor.apply();
        }

        // The activator is cleaned up before being activated again, so registration starts over
        // for the new SIM set.
        if ( isMccMncChanged ) {
            // Re-register when the set of SIM subscriptions has changed
            com.motorola.ptt.accounts.OmegaAccountActivator gaFrg = MainApp.getInstance().mOmegaAccountActivator;
            if (gaFrg != null) {
                gaFrg.cleanup();
                gaFrg.activate();
            }
        }
    }

    /**
     * Function returns the available subscriptions list.
     *
     * @return String of comma-separated MccMnc entries.
     */
    String getSIMSubscriptionInfo() {
        // Returns an empty string without the telephony permission or when there are no active
        // subscriptions. Subscriptions with both MCC and MNC equal to 0 are skipped.
        StringBuilder mccmncs = new StringBuilder();

        List<SubscriptionInfo> subInfoList = null;
        final boolean hasPermission = PermissionManager.hasTelephonyPermission(phone.getContext());

        if (hasPermission) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) phone.getContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if (subscriptionManager != null) {
                subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            }
        } else {
            OLog.e(TAG, "Telephony permission denied. Unable to get Active Subscription Info List.");
        }

        if (subInfoList != null && !subInfoList.isEmpty()) {
            for (SubscriptionInfo subInfo : subInfoList) {
                // Skip subscriptions without a valid mcc/mnc
                if ((subInfo.getMcc() == 0) && (subInfo.getMnc() == 0)) {
                    OLog.i(TAG, " no mcc/mnc for sub: " + subInfo);
                } else { // format the MCC and MNC
                    // MCC and MNC are appended as plain ints with no padding. For example, MCC 310
                    // with MNC 260 gives "310260", and a second SIM with MCC 234 and MNC 15
                    // appends ",23415".
                    if (mccmncs.length() == 0) {
                        mccmncs = new StringBuilder(Integer.toString(subInfo
                                .getMcc())
                                + String.valueOf(subInfo.getMnc()));
                    } else {
                        mccmncs.append(",").append(subInfo.getMcc())
                                .append(subInfo.getMnc());
                    }
                }
            }

            OLog.d(TAG, "getSIMSubscriptionInfo returning: " + mccmncs);
        } else {
            OLog.e(TAG, " -- empty getActiveSubInfoList");
        }
        return mccmncs.toString();
    }
}
