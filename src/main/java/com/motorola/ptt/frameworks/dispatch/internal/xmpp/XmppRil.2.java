package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.WatchDogTask;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PendingContentRequestPacketExtension;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.AccountUtils;
import com.tuenti.voice.core.CallError;
import com.tuenti.voice.core.CallState;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppError;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.XmppStreamError;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatch command layer over an XMPP connection: it drives mTuentiClient through the CallManager
 * and ConnectionManager callbacks below and posts background work to a JingleHandler thread.
 */
public class XmppRil extends DispatchBaseCommands {

    private static String                    sAppInfo;
    private Handler                          mCrowdContentHandler;
    private PacketManager                    mPacketManager;
    private String                           mReflexiveAddress;
    private VoiceClient                      mTuentiClient;

    /* Indicates the current state of xmpp connection. Example: OPEN, OPENING, etc*/
    private XmppState                        mXmppState                       = XmppState.NONE;

    /**
     * Indexed 0 keep-alive, 1 socket read, 2 login, 3 disconnect, 4 incoming page. The constructor
     * makes them non-reference-counted, so one release undoes any number of acquires. Entries stay
     * null if no PowerManager is available.
     */
    private final PowerManager.WakeLock[]        mXmppWakeLock                = new PowerManager.WakeLock[5];

    /** Current number of Authentication failures */
    private int                              mNumAuthenticationFailures       = 0;

    /* Count of xmppConnect attempts */
    private volatile int                     mXmppConnectionAttempts          = 0;

    /**
     * Cleared in handleXmppError whenever no reconnection is scheduled.
     */
    private volatile boolean                 mIsXmppAttachingOrRetrying       = false;

    private String                           mActiveSignalingSid = null;

    /** For sid of outgoing P2P connection */
    private Long                             mOriginatedP2pSid = null;

    /** Target for outgoing P2P connection */
    private String                           mOriginatedP2pTarget = null;

    /* Remote jid to whether its P2P candidates are ready */
    private Map<String, Boolean>             mP2pConnections = new HashMap<String, Boolean>();

    /**
     * Maps an accepted incoming P2P call id to its remote jid, so termination can still find the
     * jid when the callback's remoteJid is empty.
     */
    private LongSparseArray<String>          mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();

    private final String QCRIL_HOOK_JAR_PATH = "/system/framework/qcrilhook.jar";

    private final String QCRIL_HOOK_CLASS_NAME_1 = "com.android.qualcomm.qcrilhook.QcRilHook";

    private final String QCRIL_HOOK_CLASS_NAME_2 = "com.qualcomm.qcrilhook.QcRilHook";

    private final String QCRIL_GO_DORMANT_METHOD_NAME = "qcRilGoDormant";

    private boolean mFastDormancyCapable = false;

    private long mRxPkts = 0;
    private long mTxPkts = 0;

    private boolean mPrivateFleet = false;

    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS = 1000;

    private final Object                          mVoiceStreamLock = new Object();
    private final Object                     mOmicronStateUpdateLock          = new Object();
    private final Object                     mP2pCallLock                     = new Object();

    public final NdmClientListener           mAudioClientListener             = new MyAudioClientListener();

    private final Object                     mCQITimerLock                    = new Object();

    private AudioQuality                     mLastReceivedCallQuality         = AudioQuality.UNKNOWN;

    private boolean                          mDidHangup                       = false;

    private volatile boolean                 mShouldXmppConnect               = false;

    private int                              mBindingState                    = 0;

    /**
     * Always two entries, filled by the constructor: index 0 is the primary relay, index 1 the
     * secondary.
     */
    final ArrayList<RelayHostData>           mRelayHosts                      = new ArrayList<RelayHostData>(2);

    private String                           mActiveRelayHostAddress          = "";
    private List<String>                     mSentMsgIds                   = new ArrayList<String>();
    private int                              mCallAlertState = 0;

    private IQ                               mPendingCallRequest = null;
    private OmicronPageIq                    mPendingPageRequest = null;
    private ModifyPageIq                     mPendingModifyPageRequest = null;
    private CrowdCallParticipantStatusGroup  mPendingParticipantStatusGroup = null;
    private String                           mPendingModifyPageIqId = "";

    private volatile long                    mWatchDogTimestamp = 0;

    private HashMap<String, Long>            mCapabilityRequestTimes = new HashMap<String, Long>();

    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;
    }

    /**
     * One-shot task. Clearing mCrowdContentHandler afterwards marks that no pending-content
     * request is scheduled.
     */
    private Runnable mCrowdContentRunnable = new Runnable() {
        @Override
        public void run() {
            OLog.v("XmppRil", "sending pending contents request");
            PendingContentRequestPacketExtension packet = new PendingContentRequestPacketExtension();
            sendRawMessage("o1.sandclowd.com", packet.toXML());
            mCrowdContentHandler = null;
        }
    };


    private final CallManager                mCallManager = new CallManager() {
        @Override
        public void handleCallError(int errCode, long callId) {
            CallError.fromInteger(errCode).ordinal();
            OLog.e("XmppRil", "call error ------------------, callid " + callId + "error " + errCode);
        }

        @Override
        public void handleCallStateChanged(int callState, String remoteJid, long callId) {
            final CallState state = CallState.fromInteger(callState);
            OLog.d("XmppRil", "handleCallStateChanged, state=" + state + ", remoteJid=" + cleanJid(remoteJid) + ", callId=" + callId);

            // All P2P bookkeeping (mP2pConnections, mOriginatedP2p*, mP2pReceivedCallIdToJingleId)
            // is guarded by mP2pCallLock, the same lock used in handleP2pCandidatesReady.
            synchronized (mP2pCallLock) {
                switch (state) {
                // A session is kept only while an outgoing target is pending. Otherwise nothing
                // owns it, so it is ended at once.
                case SENT_INITIATE: {
                    if (mOriginatedP2pTarget != null) {
                        mOriginatedP2pSid = callId;
                    } else {
                        mTuentiClient.endCall(callId);
                    }
                    break;
                }
                case RECEIVED_INITIATE:
                    if (isSelfP2PAllowed()) {
                        // The containsKey guard keeps get() from unboxing a null Boolean.
                        boolean enabled = mP2pConnections.containsKey(remoteJid) ? mP2pConnections.get(remoteJid) : false;
                        // Candidates already marked ready for this jid mean a live connection
                        // exists, so the duplicate is declined.
                        if (enabled) {
                            mTuentiClient.declineCall(callId, false);
                            break;
                        }
                        OLog.d("XmppRil", "handleCallStateChanged, accepting the P2P call");
                        mP2pConnections.remove(remoteJid);
                        mTuentiClient.acceptCall(callId);
                        // A new incoming connection starts as not ready until
                        // handleP2pCandidatesReady reports otherwise.
                        mP2pConnections.put(remoteJid, false);
                        mP2pReceivedCallIdToJingleId.put(callId, remoteJid);
                        break;
                    } else {
                        mTuentiClient.declineCall(callId, false);
                        break;
                    }
                case RECEIVED_REJECT:
                case RECEIVED_BUSY:
                    // Outgoing state is cleared only when the reject or busy comes from our own
                    // target, compared in jingle-jid form.
                    if (mOriginatedP2pTarget != null
                            && remoteJid.equals(bareJidToJingleJid(mOriginatedP2pTarget))) {
                        mOriginatedP2pTarget = null;
                        mOriginatedP2pSid = null;
                    }
                    break;
                case SENT_TERMINATE:
                case RECEIVED_TERMINATE:
                case DE_INIT:
                    // Prefer the jid recorded when the call was accepted, falling back to the
                    // callback's remoteJid. An empty value becomes null, so the map removal is a
                    // no-op and no relay revert happens.
                    String jingleId = mP2pReceivedCallIdToJingleId.get(callId);

                    if (TextUtils.isEmpty(jingleId)) {
                        jingleId = TextUtils.isEmpty(remoteJid) ? null : remoteJid;
                    }

                    // The null check must come first, because the comparison unboxes the Long.
                    if (mOriginatedP2pSid != null && callId == mOriginatedP2pSid) {
                        mOriginatedP2pSid = null;
                        mOriginatedP2pTarget = null;
                    }

                    mP2pConnections.remove(jingleId);
                    mP2pReceivedCallIdToJingleId.remove(callId);
                    if (!TextUtils.isEmpty(jingleId)) {
                        revertVoiceStreamChannelToRelay(jingleId);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public void handleCallTrackerId(long callId, String callTrackerId) {
            OLog.d("XmppRil", "handleCallTrackerId, callId=" + callId + ", callTrackerId=" + callTrackerId);
        }

        @Override
        public void handleMissedPrivateCall(String remoteJid) {
            notifyMissedPrivateCall(remoteJid);
        }

    };
    
    private final PacketListener             mKeepAlivePacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {

            // A timed-out keep-alive is still handled like a reply: the next one is rescheduled
            // and wake lock 0 is released.
            if (packet.timedOut) {
                OLog.e("XmppRil", "Keep-alive send timeout!");
            }

            mTuentiClient.setNonKeepalivePacketActivityTime(mTuentiClient.getPreviousSavedNonKeepalivePacketSentTime());
            sApp.getIpDispatch().setRadioDormant();
            // Order matters: pending message 5 is cancelled, this listener is removed so it fires
            // only once, the next keep-alive is scheduled, and only then is the wake lock dropped.
            mJingleHandler.removeMessages(5);
            mPacketManager.removePacketListener(this);
            scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            releaseWakeLock(0);
        }
    };

    private final ConnectionManager          mConnectionManager               = new ConnectionManager() {

        @Override
        public void handleXmppError(int errorCode, String errorString) {
            OLog.d("XmppRil", "handleXmppError, " + errorCode + " (" + XmppError.fromInteger(errorCode) + "), data=" + errorString);

            // Any error marks the connection closed before reconnection is decided.
            mXmppState = XmppState.CLOSED;
            int reason = 0;

            boolean recheckAuth = false;

            // cleared when no reconnection is to be scheduled
            boolean reconnect = true;

            switch (XmppError.fromInteger(errorCode)) {
            case STREAM:
                switch (XmppStreamError.fromString(errorString)) {
                // Reported with reason 2 and never reconnected.
                case conflict:
                    reason = 2;
                    reconnect = false;
                    break;
                case not_authorized:
                    recheckAuth = true;
                    break;
                case system_shutdown:
                    // The attempt counter is forced to 9, the same value used for DOCUMENT_CLOSED
                    // and for a detected FIN.
                    mXmppConnectionAttempts = 9;
                    break;
                default:
                    break;
                }

                break;
            case UNAUTHORIZED:
                recheckAuth = true;
                break;
            case DOCUMENT_CLOSED:
                mXmppConnectionAttempts = 9;
                break;
            default:
                break;
            }

            // With the connection gone, any dispatch call not in state 1 and any active call alert
            // are ended with code 128.
            if(OmicronStates.getOmicronCurrentState() != 1) {
                handleOmicronDispatchCallEnded(128, mActiveSignalingSid);
            }

            if (mCallAlertState != 0) {
                handleCallAlertEnded(128);
            }

            // The auth-failure path never schedules a reconnect. The reason reported is 5 for a
            // subscription error, 0 if the account is ACTIVE, and 1 otherwise.
            if (recheckAuth) {
                reason = 1;
                reconnect = false;

                final OmegaAccountActivator oAA = MainApp.getInstance().mOmegaAccountActivator;

                if (oAA != null) {
                    oAA.cleanup();
                }

                // retrieve the subscription info
                SubscriptionLoginRetrieval.SubscriptionLoginResult subscription = null;
                try {
                    subscription = (new SubscriptionLoginRetrieval()).getSubAccount(
                            mContext, AccountHelper.getNIIAccount(mContext));
                } catch (final IOException e) {
                    OLog.e("XmppRil", "Error when trying to validate user account");
                }

                if (AccountUtils.hasSubscriptionError(mContext)) {
                    reason = 5;
                } else if (subscription != null && subscription.Status.equalsIgnoreCase("ACTIVE")) {
                    reason = 0;
                } else {
                    ++mNumAuthenticationFailures;

                    // On the fourth consecutive failure, mShouldXmppConnect is cleared, which also
                    // makes later reconnect alarms do nothing.
                    if (mNumAuthenticationFailures > 3) {
                        OLog.w("XmppRil", "Authorization Failure, reached max retries");
                        mShouldXmppConnect = false;
                    } else {
                        final boolean shouldActivate = !MainApp.isSimpleLoginModeOn();

                        OLog.w("XmppRil", "Authorization Failure #" + mNumAuthenticationFailures
                                + ((shouldActivate) ? ", force activation" : ""));

                        if (oAA != null && shouldActivate) {
                            oAA.activate();
                        }
                    }
                }
            }

            // Reconnect only if a connection is still wanted and the error allowed it.
            if (mShouldXmppConnect && reconnect) {
                // try to reconnect
                scheduleXmppReconnection();
            } else {
                mIsXmppAttachingOrRetrying = false;
            }
            notifyServiceChanged(false, reason);
            // Wake locks 3, 2, 0 and 4 are released; lock 1 is left as is.
            releaseWakeLock(3);
            releaseWakeLock(2);
            releaseWakeLock(0);
            releaseWakeLock(4);
        }

        @Override
        public void handleXmppSocketClose(int closeCode) {
            OLog.d("XmppRil", "handleXmppSocketClose, state=" + closeCode);
            if (closeCode == 0) {
                // FIN detected
                OLog.e("XmppRil", "handleXmppSocketClose, detected FIN");
                // Same attempt value as system_shutdown and DOCUMENT_CLOSED.
                mXmppConnectionAttempts = 9;
            }
        }

        @Override
        public void handleXmppStateChanged(int state) {
            final XmppState xmppState = XmppState.fromInteger(state);
            OLog.d("XmppRil", "handleXmppStateChanged, state=" + xmppState);

            mXmppState = xmppState;
            switch (xmppState) {
            case OPEN:
                handleLoggedIn();
                break;
            default:
                break;
            }

        }

        @Override
        public void handleLibjingleWakelock(int wakelock) {
            if (wakelock == 1) { // acquire with a 500 ms timeout
                acquireWakeLock(wakelock, 500L);
                scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            }
        }

        @Override
        public void handleP2pCandidatesReady(boolean ready, String remoteJid, long callId) {
            if(!TextUtils.isEmpty(remoteJid)) {
                synchronized(mP2pCallLock) {
                    OLog.v("XmppRil", "handleCandidatesReady, candidates with remote: " + remoteJid + " call id: " + callId
                            + " ready: " + ready);
                    // Teardown happens only on a ready-to-not-ready transition. A first report of
                    // not ready just records false.
                    boolean prevEnabled = mP2pConnections.containsKey(remoteJid) ? mP2pConnections.get(remoteJid) : false;
                    mP2pConnections.put(remoteJid, ready);
                    if(!ready && prevEnabled) {
                        // The null check must come first, because == between the Long and the long
                        // unboxes the Long.
                        if(mOriginatedP2pSid != null && mOriginatedP2pSid == callId) {
                            OLog.v("XmppRil", "handleCandidatesReady, originated call is not valid, removing");
                            mOriginatedP2pSid = null;
                            mOriginatedP2pTarget = null;
                        }
                        if(isConnected()) {
                            OLog.v("XmppRil", "handleCandidatesReady, killing call");
                            mTuentiClient.endCall(callId);
                        }
                        // Runs even when disconnected, so the voice stream never stays on a
                        // dropped P2P path.
                        revertVoiceStreamChannelToRelay(remoteJid);
                    }
                }
            }
        }
    };

    private final NdmClient                  mAudioClient;

    private boolean                          mQcRilClassLoaded;

    private Handler                          mJingleHandler;

    public XmppRil(Context context) {
        super(context);

        XmppAccount.initialize(context);

        mAudioClient = NdmRil.mNdmClient;
        mAudioClient.init(mAudioClientListener, 2);

        // register for intents
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        intentFilter.addAction("ALARM_ASG_CONN_MGR_KEEP_ALIVE");
        intentFilter.addAction("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
        intentFilter.addAction("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");

        // Every alarm first calls WatchDogTask.checkWatchDog, whatever its action.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                WatchDogTask.checkWatchDog();

                final String action = intent.getAction();
                if ("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM".equals(action)) {
                    // The hasMessages check collapses repeated alarms into one pending keep-alive.
                    // Wake lock 0 is held for up to 16 s, until the keep-alive listener releases
                    // it.
                    if (!mJingleHandler.hasMessages(4)) {
                        acquireWakeLock(0, 16000L);
                        mJingleHandler.sendEmptyMessage(4);
                    }
                } else if ("ALARM_ASG_CONN_MGR_KEEP_ALIVE".equals(action)) {
                    if (!mJingleHandler.hasMessages(4)) {
                        acquireWakeLock(0, 16000L);
                        // Same as the keep-alive alarm, but the message carries Boolean true as
                        // its obj.
                        mJingleHandler.sendMessage(mJingleHandler.obtainMessage(4, Boolean.valueOf(true)));
                    }
                } else if ("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM".equals(action)) {
                    OLog.v("XmppRil", "INTENT_BINDING_EXPIRED_ALARM");

                    // Outside state 15, the binding and cached relay addresses are dropped. In
                    // state 15 (ringing, per the log below) they are kept and the alarm is
                    // re-armed for 15 s.
                    if (OmicronStates.getOmicronCurrentState() != 15) {
                        synchronized (mVoiceStreamLock) {
                            mBindingState = 0;
                        }
                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";

                    } else {
                        OLog.v("XmppRil", "Resetting binding-expired alarm since we're currently in ringing (fd) state");
                        setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM", 15000L);
                    }
                } else if ("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM".equals(action)) {
                    // Wake lock 2 is held for 20 s, covering the reconnect. Message 1 is sent only
                    // if a connection is wanted and none is open or opening.
                    acquireWakeLock(2, 20000L);

                    if (mShouldXmppConnect && mXmppState != XmppState.OPEN
                            && mXmppState != XmppState.OPENING) {
                        mJingleHandler.sendEmptyMessage(1);
                    }
                }
            }
        }, intentFilter);

        mQcRilClassLoaded = false;

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            // keep-alives on the Xmpp connection
            mXmppWakeLock[0] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_KEEPALIVE");
            // Non-reference-counted, so the several places that release lock 0 cannot leave it
            // held.
            mXmppWakeLock[0].setReferenceCounted(false);

            mXmppWakeLock[1] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_SOCKETREAD");
            mXmppWakeLock[1].setReferenceCounted(false);

            // while processing login
            mXmppWakeLock[2] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_HANDLELOGIN");
            mXmppWakeLock[2].setReferenceCounted(false);

            // while disconnecting
            mXmppWakeLock[3] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_DISCONNECT");
            mXmppWakeLock[3].setReferenceCounted(false);

            // while handling incoming page
            mXmppWakeLock[4] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_INCOMING_PAGE");
            mXmppWakeLock[4].setReferenceCounted(false);
        }
        // initialize async handler for jingle API
        final HandlerThread jivoteThread = new HandlerThread("JingleHandler");
        jivoteThread.start();
        // Jingle API calls run on this dedicated thread. Message 0 is the first one queued.
        mJingleHandler = new JingleHandler(jivoteThread.getLooper());
        mJingleHandler.sendEmptyMessage(0);
        // If the package lookup fails, these stay 0 and "", and are still put into sAppInfo.
        int vCode = 0;
        String vName = "";
        try {
            final PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            vName = pi.versionName;
            vCode = pi.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            OLog.e("XmppRil", e.getMessage());
        }
        // Static and overwritten by each new instance. It starts with a comma: for example vCode
        // 42 and vName "1.2" give ",42,1.2," followed by manufacturer, model and fingerprint,
        // comma-separated.
        sAppInfo = "," +
                         vCode + "," +
                         vName + "," +
                         Build.MANUFACTURER + "," +
                         Build.MODEL + "," +
                         Build.FINGERPRINT;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        RelayHostData rHost = new RelayHostData();
        // A missing preference yields "" for the address.
        rHost.relayServerAddress = preferences.getString(
                "preference_primary_relay_server_address", "");
        rHost.relayServerFailed = false;
        mRelayHosts.add(rHost);

        rHost = new RelayHostData();
        rHost.relayServerAddress = preferences.getString(
                "preference_secondary_relay_server_address", "");
        rHost.relayServerFailed = false;
        mRelayHosts.add(rHost);

        OLog.v("XmppRil", "mRelayHostAddress Primary=" + mRelayHosts.get(0).relayServerAddress +
                    ", mRelayHostAddress Secondary" + mRelayHosts.get(1).relayServerAddress);

        initSPListener();

        // A static setting shared by all Omicron messages. It defaults to 0 when the preference is
        // unset.
        Omicron.sBloatedOmicronMsgLength  = preferences.getInt("preference_omicron_bloat_size", 0);
    }
}
