/*
 * Runs push-to-talk call signaling for dispatch over an XMPP session held in a VoiceClient. Upper
 * layers call the dial, floor, hangup, message, presence and location methods, which build packet
 * objects and send them, while OmicronPacketListener sorts incoming packets into handle methods.
 * Most of that work, along with connect, disconnect, keep-alive, stream setup and the expiry
 * timers, runs as JingleHandler messages or posted tasks, which orders the changes to the call
 * fields. A call first needs a relay binding: CREATE_AUDIOSTREAM starts it,
 * notifyBindingRequestComplete reports it, and handleBindingSuccess sends the held start request
 * or page answer.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.collection.LongSparseArray;
import androidx.preference.PreferenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.WatchDogTask;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.cdr.OmegaCdr;
import com.motorola.ptt.cdr.OmegaCdrUtils;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContactContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentTypes;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.FileContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ImageContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.LiveLocationContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.LocationContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.OmicronMessageRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.OmicronMessageRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.VoiceNoteRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.DispatchCallFailCauseNetworkTerm;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.missedcalls.MissedCallInfo;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAbort;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ClearFirebaseToken;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentCapReqIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallReceivedIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallResultIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MulticastMessageExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronCommandsPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PendingContentRequestPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PingIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ReleaseFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RequestFloor;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.UpgradeToFullDuplex;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.AndFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTokenFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketTypeFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.TelephonyUtils;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.tuenti.voice.core.CallError;
import com.tuenti.voice.core.CallState;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppError;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.XmppStreamError;
import com.tuenti.voice.core.data.Connection;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import dalvik.system.PathClassLoader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatch command layer over an XMPP connection: it drives mTuentiClient through the CallManager
 * and ConnectionManager callbacks below and posts background work to a JingleHandler thread.
 *
 * The call-control commands here (dial, floor request and release, full-duplex upgrade and reply)
 * post their work to mJingleHandler, so they run one at a time on that handler's thread.
 * OmicronStates changes are also wrapped in mOmicronStateUpdateLock.
 *
 * Command layer over the VoiceClient XMPP stack. It drives login and reconnection backoff, arms
 * wake-up alarms, answers page requests and relays crowd, message and presence IQs to upper
 * layers. IQ handlers post their work to mJingleHandler, so each one notifies and replies on that
 * handler's thread, in arrival order.
 *
 * Receives the XMPP packets for dispatch and passes each one to the matching handler inherited
 * from DispatchBaseCommands.
 */
public class XmppRil extends DispatchBaseCommands {

    private static final String TAG = "XmppRil";

    private static final boolean ALLOW_SELF_SIGNED_SSL_CERTS = false;

    private static final boolean MASKING_DEBUG = true;

    /**
     * Broadcast action for reconnect alarms. scheduleXmppReconnection arms it and handleLogin and
     * DISCONNECT cancel it. The receiver registered in the constructor turns it into a CONNECT
     * message, but only when a connection is wanted and the state is neither OPEN nor OPENING.
     */
    private static final String INTENT_XMPP_RECONNECT_ALARM =

            "com.motorola.ndm.INTENT_LIBJINGLE"
                    + "_XMPP_RECONNECT_ALARM";

    /**
     * Action of the binding-expiry alarm. handleBindingSuccess arms it for BINDING_TIMEOUT_TIMER.
     * When it fires, the receiver forgets the binding unless a full-duplex call is ringing; in
     * that case it re-arms the alarm.
     */
    private static final String INTENT_BINDING_EXPIRED_ALARM =

            "com.motorola.libjingle.INTENT_LIBJINGLE"
                    + "_BINDING_EXPIRED_ALARM";

    /**
     * Action of the keep-alive alarm. handleLoggedIn arms it first, keepAlive and
     * mKeepAlivePacketListener re-arm it, and DISCONNECT cancels it.
     */
    public static final String INTENT_XMPP_KEEP_ALIVE_ALARM =
            "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";

    /**
     * Relay binding states held in mBindingState. CREATE_AUDIOSTREAM moves IDLE to IN_PROGRESS and
     * handleBindingSuccess moves it to VALID. Binding expiry, invalidation, a page on another
     * relay or destroyAudioStream return it to IDLE. The dial and page handlers branch on these
     * three values to send at once, wait, or start a binding.
     */
    public static final int BINDING_STATE_IDLE = 0;
    public static final int BINDING_STATE_IN_PROGRESS = 1;
    public static final int BINDING_STATE_VALID = 2;

    /**
     * Outgoing call-alert states held in mCallAlertState: dialCallAlert sets ACTIVE and
     * handleCallAlertEnded sets IDLE. While it is ACTIVE, timeouts, XMPP errors and application
     * errors end the alert instead of a call.
     */
    public static final int MO_CALL_ALERT_STATE_IDLE = 0;
    public static final int MO_CALL_ALERT_STATE_ACTIVE = 1;

    private static final int CROWD_CALL_HANG_TIMER =
            15000;

    /**
     * Set when an incoming page takes over from this device's own start request that was waiting
     * for a binding, or when dialPrivate targets the originator of a page still being bound.
     * handleBindingSuccess then skips the incoming-call notification for that page and clears the
     * flag; a binding failure also clears it.
     */
    private boolean mBlockNotificationToUi = false;

    /**
     * Expiry in milliseconds for full-duplex steps (ringing, waiting for the far end, a
     * full-duplex dial). It is longer than the 10 s OMICRON_CALL_STATE_EXPIRED_TIMER used for
     * ordinary call steps.
     */
    private static final int OMICRON_FD_RINGING_EXPIRED_TIMER = 22000;

    /**
     * Wake lock timeouts for incoming pages. OmicronPacketListener takes the lock for private and
     * crowd pages before posting them to the handler, and handleCallAlertPage takes it once an
     * alert page is accepted. Only XMPP errors and DISCONNECT release these locks before they time
     * out.
     */
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT = 6000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT = 3000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT = 6000L;

    /**
     * Wake lock timeouts. The keep-alive lock spans the 15 s ping timeout plus a margin, the
     * socket-read lock is brief, and the connect and disconnect locks cover login and logout.
     * handleXmppError, handleLoggedIn, the ping listener and DISCONNECT release them early.
     */
    private static final long XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER = 16000L;
    private static final long XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER = 500L;
    private static final long XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER = 20000L;
    private static final long XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER = 3000L;

    private static final long CALL_QUALITY_INDICATION_TIMER = 1500L;

    /**
     * Reconnection backoff thresholds applied by scheduleXmppReconnection to
     * mXmppConnectionAttempts. With 0 to 2 attempts the retry comes in 10 s, with 3 to 8 in 30 s,
     * and with 9 to 1000 in a random 10 to 310 s; above 1000, retries stop. A FIN, a closed
     * document or a system_shutdown stream error sets the count straight to 9.
     */
    private static final int MAX_XMPP_CONNECTION_ATTEMPTS = 1000;
    private static final int MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 3;
    private static final int LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 9;
    private static final int MAX_XMPP_AUTHENTICATION_ATTEMPTS = 3;

    /**
     * Static suffix for the registration KPI line. The constructor builds it as a leading comma
     * followed by the version code, version name, manufacturer, model and build fingerprint,
     * separated by commas.
     */
    private static String                    sAppInfo;

    /**
     * Static, so initSPListener creates and registers it at most once per process. The listener
     * refers to the XmppRil instance that created it and updates that instance's relay list and
     * the static bloat size.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener
            = null;

    /**
     * Condition names are computed once at class load from the XMPPError.Condition enum.
     *
     * Condition names are kept as strings because getCondition() returns a String, and the
     * comparisons below use equals on that string.
     */
    private static final String XMPP_ERROR_UNDEFINED_CONDITION =
            XMPPError.Condition.undefined_condition.toString();

    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED =
            XMPPError.Condition.feature_not_implemented.toString();

    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR =
            XMPPError.Condition.interna_server_error.toString();

    private static final String XMPP_ERROR_ITEM_NOT_FOUND =
            XMPPError.Condition.item_not_found.toString();

    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE =
            XMPPError.Condition.service_unavailable.toString();

    /**
     * Indices into mXmppWakeLock. The native side passes the same numbers to
     * handleLibjingleWakelock, which acts only on XMPP_WAKELOCK_SOCKET_READ.
     */
    private static final int XMPP_WAKELOCK_KEEPALIVE = 0;
    private static final int XMPP_WAKELOCK_SOCKET_READ = 1;
    private static final int XMPP_WAKELOCK_HANDLE_CONNECT = 2;
    private static final int XMPP_WAKELOCK_DISCONNECT = 3;
    private static final int XMPP_WAKELOCK_INCOMING_PAGE = 4;

    // These objects are used for qc-ril go-dormant extension
    private Method mQcRilGoDormantMethod;
    /**
     * Instance on which qcRilGoDormant is invoked. loadQcRilClassAttempt1 builds it with the
     * no-argument constructor and loadQcRilClassAttempt2 with a Context.
     */
    private Object mQcRilHookObject;

    /**
     * QcRilHook object and its class
     */
    private Class mQcRilHookClass;

    /**
     * Vocoder and option map from the last floor message. They are kept so
     * revertVoiceStreamChannelToRelay can restart the stream with the same codec after the channel
     * falls back to relay.
     */
    private HashMap<String, Integer> mVocoderOptions;
    private int mVocoder;
    /**
     * Set by enableCallQualityIndication for the current call type. Floor messages start the
     * quality timer only when both flags are true, and notifyListenerAudioQualityScore drops
     * scores unless the self flag is true.
     */
    private boolean mCallQualityTargetCapable;
    private boolean mCallQualitySelfCapable;

    /**
     * local reflexive address
     */
    private String                           mReflexiveAddress;
    /**
     * Filled on the first voteToGoDormant call from loadQcRilClass. It stays false when the hook
     * class or its method cannot be loaded, which disables the dormancy vote for the life of this
     * object.
     */
    private boolean mFastDormancyCapable = false;
    /**
     * Set through setPrivateFleet. While it is true, handleOneToOnePageRequest rejects
     * private-call pages from callers that are not in the same fleet.
     */
    private boolean mPrivateFleet = false;

    /* Indicates the current state of xmpp connection. Example: OPEN, OPENING, etc*/
    /**
     * Current XMPP connection state
     */
    private XmppState                        mXmppState                       = XmppState.NONE;

    /**
     * Tuenti client
     */
    private VoiceClient                      mTuentiClient;

    /**
     * Guards mCallQualityIndicationTimer. The timer is replaced and cancelled from the handler
     * thread, from the audio client's quality callback, and from the timer's own thread when it
     * reports a degraded score.
     */
    private final Object                     mCQITimerLock                    = new Object();
    private Timer mCallQualityIndicationTimer;

    // Last known audio quality from the call
    private AudioQuality                     mLastReceivedCallQuality         = AudioQuality.UNKNOWN;
    /**
     * Obtained in the INIT message. It hands out packet tokens for outgoing requests and holds the
     * packet listeners: OmicronPacketListener for every packet, and mKeepAlivePacketListener for
     * one ping reply at a time.
     */
    private PacketManager                    mPacketManager;
    private boolean                          mDidHangup                       = false;

    /**
     * Volatile makes writes visible to other threads without a lock, but it does not make
     * read-modify-write steps such as ++ atomic.
     *
     * Whether an XMPP connection is wanted. CONNECT and keepalive timeout do nothing toward
     * logging in while it is false.
     */
    private volatile boolean                 mShouldXmppConnect               = false;
    /**
     * Timer for the latest presence request only. schedulePresenceStatusTimeoutTimer cancels the
     * previous timer before making a new one, and presence results and errors cancel it.
     */
    private Timer mPresenceTimeoutTimer;

    /**
     * Account registration state
     *
     * Set to 0 when there is no binding and to 2 after a successful one.
     */
    private int                              mBindingState                    = BINDING_STATE_IDLE;

    /**
     * One slot per wake lock kind; indices 0 to 4 are the XMPP_WAKELOCK_* constants, so a new kind
     * needs a bigger array.
     *
     * Indexed 0 keep-alive, 1 socket read, 2 login, 3 disconnect, 4 incoming page. The constructor
     * makes them non-reference-counted, so one release undoes any number of acquires. Entries stay
     * null if no PowerManager is available.
     */
    private final PowerManager.WakeLock[]        mXmppWakeLock                = new PowerManager.WakeLock[5];

    /** Current number of Authentication failures */
    private int                              mNumAuthenticationFailures       = 0;

    /* Count of xmppConnect attempts */
    // Reconnection attempts and timers
    private volatile int                     mXmppConnectionAttempts          = 0;

    /**
     * Cleared in handleXmppError whenever no reconnection is scheduled.
     *
     * True while an attach or retry is running. It is volatile because it is cleared on the
     * handler thread and may be checked elsewhere.
     */
    private volatile boolean                 mIsXmppAttachingOrRetrying       = false;
    /**
     * Shared random source for the relay choice in selectNextRelayServer and the jitter in
     * scheduleXmppReconnection.
     */
    private final Random mRandomGenerator = new Random();

    /**
     * Created lazily by getCrowdDAO. canHandleCrowdContent and the location filter in
     * OmicronPacketListener create their own instances instead.
     */
    private CrowdDAO mCrowdDAO;

    // 1 = relay channel, 128 = p2p channel
    private int mAudioTransportType = 1;

    /**
     * Listener passed to the native audio client in the constructor. Binding results, pre-NAT
     * paging, audio loss and quality scores arrive through it.
     */
    public final NdmClientListener           mAudioClientListener             = new MyAudioClientListener();

    /**
     * Session id of the current call. It is set from a start result or an incoming page and
     * cleared when the call ends. Floor and heartbeat messages for any other sid are aborted or
     * ignored, and floor, release and upgrade commands fail while it is null.
     */
    private String                           mActiveSignalingSid = null;

    /**
     * Number of the far end of the current private call: the dialled number, or the caller's
     * number parsed from the page jid. It is null for crowd calls and after a call ends.
     * getFloorChannel, closeOutgoingP2pChannel and revertVoiceStreamChannelToRelay compare against
     * it.
     */
    private String mActivePrivateCallAddress = null;

    // Outgoing P2P call session and target (if any)
    // Private and p2p call fields
    /**
     * Boxed so that it can hold null.
     *
     * For sid of outgoing P2P connection
     *
     * Sid for outgoing call (p2p originated by self)
     */
    private Long                             mOriginatedP2pSid = null;

    /** Target for outgoing P2P connection */
    private String                           mOriginatedP2pTarget = null;
    /**
     * True until the first floor message for the active sid has been handled. Recording
     * information is reported and the stalled-p2p check runs only on that first message.
     * handleOmicronDispatchCallEnded sets it back to true.
     */
    private boolean mIsFirstFloor = true;

    /**
     * State to determine the channel of the originated call
     */
    private boolean mOriginatedCallInP2pChannel = false;

    /* Remote jid to whether its P2P candidates are ready */
    private Map<String, Boolean>             mP2pConnections = new HashMap<String, Boolean>();

    /**
     * Keyed by a primitive long call id, mapped to a jingle id string, so lookups need no boxed
     * Long keys.
     *
     * Maps an accepted incoming P2P call id to its remote jid, so termination can still find the
     * jid when the callback's remoteJid is empty.
     */
    private LongSparseArray<String>          mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();

    /**
     * Guards mP2pConnections, mP2pReceivedCallIdToJingleId, mOriginatedP2pSid and
     * mOriginatedP2pTarget. These are changed both from VoiceClient callbacks and from the handler
     * thread.
     */
    private final Object                     mP2pCallLock                     = new Object();
    /**
     * Whether the current call may use the peer-to-peer channel. dialPrivate sets it from this
     * device's own capability, and start results and pages replace it with the server's answer.
     * While it is false, floor messages force the relay channel.
     */
    private boolean mIsP2pAllowed = false;

    /**
     * The reference is final, but the list contents can still change.
     *
     * Always two entries, filled by the constructor: index 0 is the primary relay, index 1 the
     * secondary.
     */
    final ArrayList<RelayHostData>           mRelayHosts                      = new ArrayList<RelayHostData>(2);

    /**
     * Relay used by the current binding or the one being made; empty when unbound. Pages compare
     * their relay with it to decide whether the binding can be reused, and setFailedRelayHost
     * marks the entry whose address matches it.
     */
    private String                           mActiveRelayHostAddress          = "";

    /**
     * Stores message id for conversation messages sent
     */
    private List<String>                     mSentMsgIds                   = new ArrayList<String>();

    private int                              mCallAlertState = MO_CALL_ALERT_STATE_IDLE;

    /**
     * Outgoing start request built while no binding was ready. handleBindingSuccess fills in the
     * reflexive address and relay and sends it. A binding failure, a timeout or a page that takes
     * over discards it.
     */
    private IQ                               mPendingCallRequest = null;

    /**
     * Set on the first voteToGoDormant call whether or not the hook loaded, so the hook class is
     * looked up only once.
     */
    private boolean                          mQcRilClassLoaded;

    /**
     * Incoming page waiting for a binding or for the user's full-duplex answer. Its sid ties later
     * end, floor and reject messages to it. The respond, end, failure and timeout paths clear it.
     */
    private OmicronPageIq                    mPendingPageRequest = null;

    /**
     * Upgrade request from the far end of an active call, kept until the user accepts or rejects
     * it. The reply carries the packet ID saved in mPendingModifyPageIqId.
     */
    private ModifyPageIq                     mPendingModifyPageRequest = null;

    /**
     * Crowd participant statuses that arrive before the crowd page has been answered. Later groups
     * with the same sid are merged into it, and handleBindingSuccess delivers it after answering
     * the page.
     */
    private CrowdCallParticipantStatusGroup  mPendingParticipantStatusGroup = null;

    private String                           mPendingModifyPageIqId = "";

    /**
     * Handler created on the calling thread's looper by sendPendingContentRequest.
     * mCrowdContentRunnable sets it back to null once the request is sent, so the next call
     * creates a new one.
     */
    private Handler                          mCrowdContentHandler;

    /**
     * Volatile so getWatchDogTimestamp sees the latest value from other threads.
     *
     * Set only by JingleHandler.dispatchMessage, 0 while the handler is idle. It is volatile so
     * another thread can read it and judge whether the handler is stuck.
     */
    private volatile long                    mWatchDogTimestamp = 0;

    /**
     * Send time of each outstanding capability request, keyed by the jid or crowd address as sent.
     * The result handler turns the entry into a delay metric, and the content-IQ expiry removes
     * stale entries.
     */
    private HashMap<String, Long>            mCapabilityRequestTimes = new HashMap<String, Long>();

    /**
     * Handler on the JingleHandler thread. Most command and packet work is posted here, so call
     * state changes follow its queue order.
     */
    private Handler                          mJingleHandler;

    /**
     * Native client to manage audio stream
     */
    private final NdmClient                  mAudioClient;

    /**
     * Guards mBindingState, mReflexiveAddress and the binding-expiry alarm.
     *
     * Guards the voice stream setup state used in CREATE_AUDIOSTREAM.
     */
    private final Object                          mVoiceStreamLock = new Object();

    /**
     * Every setOmicronStateAndEvent call in this class is made while holding this lock.
     *
     * Serializes updates to OmicronStates.
     *
     * Held around every OmicronStates transition made in this class.
     */
    private final Object                     mOmicronStateUpdateLock          = new Object();

    /**
     * Mobile packet counts sampled by voteToGoDormant. DETERMINE_TO_GO_DORMANT compares them with
     * fresh counts one interval later.
     */
    private long mRxPkts = 0;

    private long mTxPkts = 0;
    /**
     * Delay in milliseconds between sampling the packet counters and deciding whether to vote for
     * dormancy.
     */
    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS = 1000;

    private final String QCRIL_HOOK_JAR_PATH = "/system/framework/qcrilhook.jar";

    private final String QCRIL_HOOK_CLASS_NAME_1 = "com.android.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_HOOK_CLASS_NAME_2 = "com.qualcomm.qcrilhook.QcRilHook";
    private final String QCRIL_GO_DORMANT_METHOD_NAME = "qcRilGoDormant";

    /**
     * If no ping reply arrives within this time, XMPP_EVENT_KEEPALIVE_TIMEOUT fires and
     * attachInternal starts a fresh login.
     */
    private static final long KEEPALIVE_PING_TIMEOUT = 15000L;

    /**
     * Delay before the pending-content request goes out. Each new call within the window restarts
     * the delay, so a burst of calls sends a single request.
     */
    private static final long REQUEST_PENDING_CONTENT_DELAY = 10000L;

    /**
     * Lifetime of a relay binding. handleBindingSuccess arms the expiry alarm for this long, and a
     * ringing full-duplex call re-arms it for the same time.
     */
    private static final long BINDING_TIMEOUT_TIMER = 15000L;

    /**
     * Status value that notifyBindingRequestComplete treats as a successful binding.
     */
    public static final int BINDING_SUCCESS = 1;
    /**
     * Ten-second expiries for ordinary call steps, capability requests and sent messages. Each is
     * a delayed JingleHandler message that is removed when the awaited answer arrives.
     */
    private static final int OMICRON_CALL_STATE_EXPIRED_TIMER = 10000;
    private static final int OMICRON_CONTENT_IQ_EXPIRED_TIMER = 10000;
    private static final int OMICRON_MSG_IQ_EXPIRED_TIMER = 10000;

    private static final String LOG_TAG = "XmppRil";

    /**
     * One relay server entry. setFailedRelayHost sets the failed flag after a binding failure, and
     * selectNextRelayServer consumes it.
     */
    private class RelayHostData {
       String relayServerAddress = "";
       boolean relayServerFailed = false;
    }

    /**
     * Sends the pending-content request extension. sendRawMessage drops it silently when the
     * connection is not open, and the handler field is cleared either way.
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

    // Xmpp
    private final CallManager                mCallManager = new CallManager() {
        @Override
        public void handleCallError(int errCode, long callId) {
            CallError.fromInteger(errCode).ordinal();
            OLog.e("XmppRil", "call error ------------------, callid " + callId + "error " + errCode);
        }

        // Tracks peer-to-peer jingle calls reported by VoiceClient, separate from the relay call
        // path. It runs under mP2pCallLock because the handler thread reads and changes the same
        // fields.
        @Override
        public void handleCallStateChanged(int callState, String remoteJid, long callId) {
            final CallState state = CallState.fromInteger(callState);
            OLog.d("XmppRil", "handleCallStateChanged, state=" + state + ", remoteJid=" + cleanJid(remoteJid) + ", callId=" + callId);

            synchronized (mP2pCallLock) {
                switch (state) {
                // A call this device started is kept only if openP2pChannel requested it, having
                // set mOriginatedP2pTarget first. Any other outgoing call is ended at once.
                case SENT_INITIATE: {
                    if (mOriginatedP2pTarget != null) {
                        mOriginatedP2pSid = callId;
                    } else {
                        mTuentiClient.endCall(callId);
                    }
                    break;
                }
                case RECEIVED_INITIATE:
                    // An entry of true means a ready connection with that peer already exists, so
                    // a new call is declined. Otherwise the entry is reset to false until
                    // handleP2pCandidatesReady reports candidates, and the call id is recorded so
                    // termination can still find the peer.
                    if (isSelfP2PAllowed()) {
                        boolean enabled = mP2pConnections.containsKey(remoteJid) ? mP2pConnections.get(remoteJid) : false;
                        if (enabled) {
                            mTuentiClient.declineCall(callId, false);
                            break;
                        }
                        OLog.d("XmppRil", "handleCallStateChanged, accepting the P2P call");
                        mP2pConnections.remove(remoteJid);
                        mTuentiClient.acceptCall(callId);
                        mP2pConnections.put(remoteJid, false);
                        mP2pReceivedCallIdToJingleId.put(callId, remoteJid);
                        break;
                    } else {
                        mTuentiClient.declineCall(callId, false);
                        break;
                    }
                // A rejection or busy reply clears the originated call only when it comes from the
                // peer this device dialled.
                case RECEIVED_REJECT:
                case RECEIVED_BUSY:
                    if (mOriginatedP2pTarget != null
                            && remoteJid.equals(bareJidToJingleJid(mOriginatedP2pTarget))) {
                        mOriginatedP2pTarget = null;
                        mOriginatedP2pSid = null;
                    }
                    break;
                case SENT_TERMINATE:
                case RECEIVED_TERMINATE:
                case DE_INIT:
                    // On termination the peer comes from the id map, or from remoteJid when the
                    // map has no entry; if both are empty, jingleId is null. The originated record
                    // is cleared when the id matches, both maps lose the entry, and the voice
                    // stream falls back to relay when a peer is known.
                    String jingleId = mP2pReceivedCallIdToJingleId.get(callId);

                    if (TextUtils.isEmpty(jingleId)) {
                        jingleId = TextUtils.isEmpty(remoteJid) ? null : remoteJid;
                    }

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

    /**
     * Listener for one ping reply. sendKeepAlivePing registers it with a filter on the ping's
     * packet token and on the IQ type.
     */
    private final PacketListener             mKeepAlivePacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {

            // A timed-out reply is only logged. The rest still runs, so the timeout message is
            // cleared and the next keep-alive is scheduled.
            if (packet.timedOut) {
                OLog.e("XmppRil", "Keep-alive send timeout!");
            }

            // Restores the non-keep-alive activity time to the value the client saved earlier, so
            // the ping exchange does not count as activity in keepAlive's idle computation.
            mTuentiClient.setNonKeepalivePacketActivityTime(mTuentiClient.getPreviousSavedNonKeepalivePacketSentTime());
            sApp.getIpDispatch().setRadioDormant();
            // Removing the timeout message stops the reconnect that XMPP_EVENT_KEEPALIVE_TIMEOUT
            // would start. The listener removes itself so only one reply is handled per ping. The
            // next alarm is armed before the wake lock is dropped.
            mJingleHandler.removeMessages(JingleHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT);
            mPacketManager.removePacketListener(this);
            scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
        }
    };

    private final ConnectionManager          mConnectionManager               = new ConnectionManager() {

        // Decides the service-change reason and whether to retry. A stream conflict gives reason 2
        // and no retry. A system_shutdown stream error or a closed document sets the attempt count
        // to 9, so the next delay is a random 10 to 310 s. not_authorized and UNAUTHORIZED recheck
        // the subscription and never schedule a retry from here. Any running call or call alert is
        // ended before that decision.
        @Override
        public void handleXmppError(int errorCode, String errorString) {
            OLog.d("XmppRil", "handleXmppError, " + errorCode + " (" + XmppError.fromInteger(errorCode) + "), data=" + errorString);

            // Marks the connection closed at once, so connectionIsOpen returns false during the
            // cleanup below.
            mXmppState = XmppState.CLOSED;
            int reason = 0;

            boolean recheckAuth = false;

            // cleared when no reconnection is to be scheduled
            boolean reconnect = true;

            switch (XmppError.fromInteger(errorCode)) {
            case STREAM:
                switch (XmppStreamError.fromString(errorString)) {
                case conflict:
                    reason = 2;
                    reconnect = false;
                    break;
                case not_authorized:
                    recheckAuth = true;
                    break;
                case system_shutdown:
                    mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
                    break;
                default:
                    break;
                }

                break;
            case UNAUTHORIZED:
                recheckAuth = true;
                break;
            case DOCUMENT_CLOSED:
                mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
                break;
            default:
                break;
            }

            // Ends the current call with cause 128 so the upper layer and the audio stream are
            // cleaned up along with the lost connection.
            if(OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE) {
                handleOmicronDispatchCallEnded(128, mActiveSignalingSid);
            }

            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                handleCallAlertEnded(128);
            }

            // On an authorization failure, the reason becomes 5 when a subscription error is
            // stored and 0 when the server still reports the subscription ACTIVE; otherwise it
            // stays 1 and the failure counter rises. After more than 3 counted failures,
            // mShouldXmppConnect is cleared, which also stops keep-alive reconnects.
            // attachInternal then refuses until resetNumAuthenticationFailures runs.
            if (recheckAuth) {
                reason = 1;
                reconnect = false;

                final OmegaAccountActivator oAA = MainApp.getInstance().mOmegaAccountActivator;

                if (oAA != null) {
                    oAA.cleanup();
                }

                // retrieve the subscription info
                SubscriptionLoginRetrieval.SubscriptionLoginResult subscription = null;
                // The subscription lookup runs synchronously on this callback's thread. On
                // IOException the subscription stays null, so the failure is counted.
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

                    if (mNumAuthenticationFailures > 3) {
                        OLog.w("XmppRil", "Authorization Failure, reached max retries");
                        mShouldXmppConnect = false;
                    } else {
                        // Below the limit, activation is forced again unless simple login mode is
                        // on.
                        final boolean shouldActivate = !MainApp.isSimpleLoginModeOn();

                        OLog.w("XmppRil", "Authorization Failure #" + mNumAuthenticationFailures
                                + ((shouldActivate) ? ", force activation" : ""));

                        if (oAA != null && shouldActivate) {
                            oAA.activate();
                        }
                    }
                }
            }

            // A retry is scheduled only when a connection is still wanted and the error allows
            // one. Otherwise the attach-or-retry flag is cleared so a later attach is accepted.
            if (mShouldXmppConnect && reconnect) {
                // try to reconnect
                scheduleXmppReconnection();
            } else {
                mIsXmppAttachingOrRetrying = false;
            }
            // The service is reported down even when a retry is scheduled. All wake locks except
            // the socket-read one are released, since no login, logout, keep-alive or page is
            // still running.
            notifyServiceChanged(false, reason);
            releaseWakeLock(XMPP_WAKELOCK_DISCONNECT);
            releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
            releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
            releaseWakeLock(XMPP_WAKELOCK_INCOMING_PAGE);
        }

        // A close code of 0 is treated as a FIN from the server and moves the backoff into the
        // random 10 to 310 s range.
        @Override
        public void handleXmppSocketClose(int closeCode) {
            OLog.d("XmppRil", "handleXmppSocketClose, state=" + closeCode);
            if (closeCode == 0) {
                // FIN detected
                OLog.e("XmppRil", "handleXmppSocketClose, detected FIN");
                mXmppConnectionAttempts = LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS;
            }
        }

        // Stores every state change; only OPEN triggers further work, through handleLoggedIn.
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

        // Only socket reads are acted on. A short wake lock covers processing the data, and the
        // keep-alive alarm is pushed back a full interval because the socket just saw traffic.
        @Override
        public void handleLibjingleWakelock(int wakelock) {
            if (wakelock == XMPP_WAKELOCK_SOCKET_READ) { // acquire with a 500 ms timeout
                acquireWakeLock(wakelock, XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER);
                scheduleKeepalive(XmppAccount.getXmppKeepAliveInterval());
            }
        }

        // Records candidate readiness per peer. Only a change from ready to not ready tears
        // anything down: the originated call is forgotten if its id matches, the call is ended
        // while still connected, and the voice stream reverts to relay. Empty peer ids are
        // ignored.
        @Override
        public void handleP2pCandidatesReady(boolean ready, String remoteJid, long callId) {
            if(!TextUtils.isEmpty(remoteJid)) {
                synchronized(mP2pCallLock) {
                    OLog.v("XmppRil", "handleCandidatesReady, candidates with remote: " + remoteJid + " call id: " + callId
                            + " ready: " + ready);
                    boolean prevEnabled = mP2pConnections.containsKey(remoteJid) ? mP2pConnections.get(remoteJid) : false;
                    mP2pConnections.put(remoteJid, ready);
                    if(!ready && prevEnabled) {
                        if(mOriginatedP2pSid != null && mOriginatedP2pSid == callId) {
                            OLog.v("XmppRil", "handleCandidatesReady, originated call is not valid, removing");
                            mOriginatedP2pSid = null;
                            mOriginatedP2pTarget = null;
                        }
                        if(isConnected()) {
                            OLog.v("XmppRil", "handleCandidatesReady, killing call");
                            mTuentiClient.endCall(callId);
                        }
                        revertVoiceStreamChannelToRelay(remoteJid);
                    }
                }
            }
        }
    };

    /**
     * The audio client is initialised and the alarm receiver registered before the handler thread
     * starts. Relay entries are read from preferences into slots 0 and 1, which the preference
     * listener and updateHostRelayAddresses index directly.
     */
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

        mContext.registerReceiver(new BroadcastReceiver() {
            // Every alarm first checks the watchdog. Keep-alive alarms queue at most one
            // XMPP_EVENT_KEEPALIVE. The connection-manager alarm passes true, which keepAlive
            // treats as a forced send measured only from non-keep-alive traffic.
            @Override
            public void onReceive(Context context, Intent intent) {

                WatchDogTask.checkWatchDog();

                final String action = intent.getAction();
                if ("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM".equals(action)) {
                    if (!mJingleHandler.hasMessages(JingleHandler.XMPP_EVENT_KEEPALIVE)) {
                        acquireWakeLock(XMPP_WAKELOCK_KEEPALIVE, XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER);
                        mJingleHandler.sendEmptyMessage(JingleHandler.XMPP_EVENT_KEEPALIVE);
                    }
                } else if ("ALARM_ASG_CONN_MGR_KEEP_ALIVE".equals(action)) {
                    if (!mJingleHandler.hasMessages(JingleHandler.XMPP_EVENT_KEEPALIVE)) {
                        acquireWakeLock(XMPP_WAKELOCK_KEEPALIVE, XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER);
                        mJingleHandler.sendMessage(mJingleHandler.obtainMessage(JingleHandler.XMPP_EVENT_KEEPALIVE, Boolean.valueOf(true)));
                    }
                } else if ("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM".equals(action)) {
                    OLog.v("XmppRil", "INTENT_BINDING_EXPIRED_ALARM");

                    // Binding expiry drops the stored binding and relay, unless a full-duplex call
                    // is ringing; in that case the binding is kept and the alarm re-armed for
                    // another 15 s.
                    if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_RINGING_STATE) {
                        synchronized (mVoiceStreamLock) {
                            mBindingState = BINDING_STATE_IDLE;
                        }
                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";

                    } else {
                        OLog.v("XmppRil", "Resetting binding-expired alarm since we're currently in ringing (fd) state");
                        setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM", BINDING_TIMEOUT_TIMER);
                    }
                } else if ("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM".equals(action)) {
                    // The connect wake lock is taken for every reconnect alarm, before the check.
                    // When no CONNECT is posted, the lock expires after its 20 s timeout.
                    acquireWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT, XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER);

                    if (mShouldXmppConnect && mXmppState != XmppState.OPEN
                            && mXmppState != XmppState.OPENING) {
                        mJingleHandler.sendEmptyMessage(JingleHandler.CONNECT);
                    }
                }
            }
        }, intentFilter);

        mQcRilClassLoaded = false;

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            // keep-alives on the Xmpp connection
            mXmppWakeLock[XMPP_WAKELOCK_KEEPALIVE] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_KEEPALIVE");
            mXmppWakeLock[XMPP_WAKELOCK_KEEPALIVE].setReferenceCounted(false);

            mXmppWakeLock[XMPP_WAKELOCK_SOCKET_READ] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_SOCKETREAD");
            mXmppWakeLock[XMPP_WAKELOCK_SOCKET_READ].setReferenceCounted(false);

            // while processing login
            mXmppWakeLock[XMPP_WAKELOCK_HANDLE_CONNECT] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_HANDLELOGIN");
            mXmppWakeLock[XMPP_WAKELOCK_HANDLE_CONNECT].setReferenceCounted(false);

            // while disconnecting
            mXmppWakeLock[XMPP_WAKELOCK_DISCONNECT] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_DISCONNECT");
            mXmppWakeLock[XMPP_WAKELOCK_DISCONNECT].setReferenceCounted(false);

            // while handling incoming page
            mXmppWakeLock[XMPP_WAKELOCK_INCOMING_PAGE] = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppRil_INCOMING_PAGE");
            mXmppWakeLock[XMPP_WAKELOCK_INCOMING_PAGE].setReferenceCounted(false);
        }
        // initialize async handler for jingle API
        final HandlerThread jingleHandlerThread = new HandlerThread("JingleHandler");
        jingleHandlerThread.start();
        mJingleHandler = new JingleHandler(jingleHandlerThread.getLooper());
        // INIT is the first message on the new thread, so the VoiceClient is created and the
        // packet providers are registered there before any posted command runs.
        mJingleHandler.sendEmptyMessage(JingleHandler.INIT);
        int vCode = 0;
        String vName = "";
        // If the version lookup fails, sAppInfo gets code 0 and an empty name.
        try {
            final PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            vName = pi.versionName;
            vCode = pi.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            OLog.e("XmppRil", e.getMessage());
        }
        sAppInfo = "," +
                         vCode + "," +
                         vName + "," +
                         Build.MANUFACTURER + "," +
                         Build.MODEL + "," +
                         Build.FINGERPRINT;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Index 0 holds the primary relay and index 1 the secondary; both start with no failure
        // marked.
        RelayHostData rHost = new RelayHostData();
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

        // Message bloat size, kept in a static field on Omicron; the preference listener keeps it
        // current.
        Omicron.sBloatedOmicronMsgLength  = preferences.getInt("preference_omicron_bloat_size", 0);
    }

    /**
     * Handles the server's answer to this device's private-call start on the handler thread. A
     * result that arrives while idle means the call is already over locally, so an abort clears
     * the server side. Otherwise the track id is logged and passed on, the sid adopted, the audio
     * client given the call id, and p2p and encryption set from the answer.
     */
    private void handleStartOneToOneIqResult(final StartOneToOneIqResult resultIq) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                    OLog.d("XmppRil","Received start-one-to-one-result in IDLE state, send Abort "
                            + "to clear up the stale state in the plugin");
                    abortCall(resultIq.getSid(), true);
                    return;
                }

                StatisticsLogger.getInstance().update(
                    0,
                    resultIq.getSid(), resultIq.getTrackId(), Dispatch.Technology.OMICRON);

                MainService.MainServiceBinder binder =
                    MainApp.getInstance().getMainServiceBinder();
                if (binder != null) {
                    binder.setTrackId(resultIq.getTrackId());
                }

                // The sid is taken when the request was sent, or when no sid is set yet and a call
                // is in progress. && binds tighter than ||, so the second case needs both of its
                // conditions.
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mActiveSignalingSid == null
                        && OmicronStates.getOmicronCurrentState() !=
                            OmicronStates.PC_OMICRON_IDLE_STATE) {
                    if (mActiveSignalingSid != null) {
                        OLog.w("XmppRil", "unexpected session id already assigned");
                    }

                    mActiveSignalingSid = resultIq.getSid();
                }
                // The rid must be a decimal long; Long.parseLong throws otherwise.
                mAudioClient.setCallID(Long.parseLong(resultIq.getRid()));

                // Only half-duplex calls re-arm the 10 s expiry here. A full-duplex start keeps
                // the 22 s timer that dialPrivate or handleBindingSuccess armed.
                if (!resultIq.getFD()) {
                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                            OMICRON_CALL_STATE_EXPIRED_TIMER);
                }
                updateP2pChannelState(resultIq.isP2pAllowed());
                setEncryptionKey(resultIq.getEncryptionKey());
            }
        });
    }

    /**
     * Records the server's p2p permission for the call. When it is denied, any active outgoing p2p
     * channel ends, since with the permission false none counts as the direct call.
     */
    private void updateP2pChannelState(boolean isP2pAllowed) {
        mIsP2pAllowed = isP2pAllowed;
        if (!isP2pAllowed) {
            closeOutgoingP2pChannel();
        }
    }

    private void destroyVoiceStream() {
        mAudioClient.destroyVoiceStream();
    }

    /**
     * Stores a target's capabilities only for a valid number; other ids are dropped.
     */
    private void addCapabilities(String phoneNumber, BigInteger capabilities) {
        if (DispatchNumberUtils.isValidUfmi(phoneNumber)) {
            OLog.d("XmppRil", "addCapabilities: " + capabilities);
            CapabilityManager.getInstance(mContext).setTargetCapabilities(phoneNumber, capabilities);
        }
    }

    private void addCapabilities(Map<String, BigInteger> capabilitiesHash) {
        CapabilityManager.getInstance(mContext).setTargetCapabilities(capabilitiesHash);
    }

    /**
     * Sends CallAbort for the sid straight through mTuentiClient, without the open-connection
     * check the send helpers use. With clearOmicronState the local call is also ended with cause
     * 128; that end is posted, so it runs after the current handler task.
     */
    private void abortCall(String sid, boolean clearOmicronState) {
        CallAbort callAbort = new CallAbort(sid);
        mTuentiClient.sendRawMessage("o1.dispatch.example", callAbort.toXML());
        if (clearOmicronState) {
            handleOmicronDispatchCallEnded(128, sid);
        }
    }

    /**
     * Crowd counterpart of handleStartOneToOneIqResult. It arms no expiry, because
     * sendStartCrowdCallIq already did, and it leaves the p2p state unchanged.
     */
    private void handleStartCrowdCallIqResult(final StartCrowdCallIqResult rcvResultIq) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                    OLog.d("XmppRil","Received start-cc-result in IDLE state, send Abort "
                            + "to clear up the stale state in the plugin");
                    abortCall(rcvResultIq.getSid(), true);
                    return;
                }

                if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mActiveSignalingSid == null
                        && OmicronStates.getOmicronCurrentState() !=
                            OmicronStates.PC_OMICRON_IDLE_STATE) {
                    if (mActiveSignalingSid != null) {
                        OLog.w("XmppRil", "unexpected session id already assigned");
                    }

                    mActiveSignalingSid = rcvResultIq.getSid();
                }
                mAudioClient.setCallID(Long.parseLong(rcvResultIq.getRid()));
                MainService.MainServiceBinder binder =
                    MainApp.getInstance().getMainServiceBinder();
                if (binder != null) {
                    binder.setTrackId(rcvResultIq.getTrackId());
                }
                setEncryptionKey(rcvResultIq.getEncryptionKey());
            }
        });
    }

    /**
     * Handles an incoming private-call page in this order: reject other fleets, reject when not
     * allowed, turn a page that cannot be taken now into a pending full-duplex offer or a missed
     * call, reject one that clashes with an outgoing call, skip full-duplex pages this device
     * cannot take, then reuse the binding or start a new one. Rejections answer at once; skipped
     * full-duplex pages get no answer.
     */
    private void handleOneToOnePageRequest(final OneToOnePageIq page) {
        mJingleHandler.post(new Runnable() {
            public void run() {
                OLog.v("OMICRON_INT_KPI", "XMPP_RIL_PC_PAGE");
                OneToOnePageIqResult result;
                int currentState = OmicronStates.getOmicronCurrentState();
                // The caller's number is the local part of the originator jid. Fleet checks,
                // statistics and notifications use it.
                String callerCdn = StringUtils.parseName(page.originator);
                boolean encryptionCapable = CapabilityManager.getInstance(mContext)
                        .isSelfEncryptionCapable();

                // A caller from another fleet is rejected with cause 230 and the not-allowed
                // reason, before anything else is checked.
                if (mPrivateFleet && !PttUtils.isSameFleet(callerCdn)) {
                    result = new OneToOnePageIqResult(page, false, "", "",
                            230,
                            "target-not-omicron-allowed",
                            encryptionCapable, CallRecorderManager.canRecordCalls(mContext));

                    mTuentiClient.sendIq(-1,
                            result.getType().toString(),
                            result.getTo(), result.getChildElementXML(), result.getPacketID());
                    return;
                }

                if (!page.fullDuplex) {
                    OLog.customerKpi("PTT_PAGE_PRIVATE, " +
                        DispatchBaseCommands.sApp.ipDispatch.getIpDispatchNetworkDescription(),
                        Dispatch.Technology.OMICRON);

                    // Half-duplex pages reset the caller's fail count in CapabilityManager.
                    CapabilityManager.getInstance(mContext).resetOmicronFailCount(callerCdn);
                } else {
                    OLog.customerKpi(
                        "PAGE_FULL_DUPLEX, "
                                + DispatchBaseCommands.sApp.ipDispatch.getIpDispatchNetworkDescription(),
                        Dispatch.Technology.OMICRON);
                }

                if (!MainApp.getInstance().isOmicronAllowed()) {
                    OLog.w("XmppRil", "Rejecting private call page, not allowed");
                    result = new OneToOnePageIqResult(page, false, "", "",
                            230,
                            "target-not-omicron-allowed",
                            encryptionCapable,
                            CallRecorderManager.canRecordCalls(mContext));

                    mTuentiClient.sendIq(-1,
                            result.getType().toString(), result.getTo(),
                            result.getChildElementXML(), result.getPacketID());
                    return;
                }

                // The page cannot be taken when the state machine rejects the event, when service
                // 4 is masked outside this device's own start state, when the mic is unavailable,
                // or when a full-duplex page is already pending.
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT) ||
                        (mServiceMaskTracker.isMasked(4)
                        && currentState != OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) ||
                        !MDTAudioSystem.getInstance().isMicAvailable() ||
                        (mPendingPageRequest instanceof OneToOnePageIq &&
                         ((OneToOnePageIq) mPendingPageRequest).fullDuplex)) {
                    // A full-duplex page during an active dispatch call becomes a pending offer
                    // with a notification only on Lollipop or later, with the screen on, nothing
                    // pending and a state that allows it. Every other case is answered as a missed
                    // call.
                    if (page.fullDuplex && PttUtils.isDispatchCallActive()) {
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                && PowerManagerUtils.isScreenOn()
                                && mPendingPageRequest == null
                                && (OmicronStates.canHandleEventInCurrentState(
                                        OmicronStates.PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT)
                                        || currentState == OmicronStates.PC_OMICRON_IDLE_STATE)) {
                            CallNotificationManager.INSTANCE
                                    .showIncomingFullDuplexNotification(mContext, callerCdn);
                            // The page is kept as pending. openPendingFullDuplex or
                            // respondToFullDuplex later runs it through this method again.
                            page.setPending(true);
                            mPendingPageRequest = page;
                        } else {
                            OLog.w("XmppRil",
                                    "Dropping private call page due to masked or wrong state ("
                                    + currentState + ")");
                            respondToMissedCall(page);
                            return;
                        }
                    } else {
                        respondToMissedCall(page);
                    }
                    return;
                }

                // While dialling, a half-duplex page from the number being called continues and
                // takes over below. Any other caller, or full duplex on either side, is answered
                // busy.
                if (currentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
                    StartOneToOneIq pendingRequest = (StartOneToOneIq) mPendingCallRequest;
                    if (!callerCdn
                            .equals(StringUtils.parseName(pendingRequest.target))
                            || page.fullDuplex || pendingRequest.fullDuplex) {
                        OLog.w("XmppRil", "Rejecting private call page due to conflicting "
                                + "outgoing private call");

                        result = new OneToOnePageIqResult(page, false, "", "",
                                DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL,
                                "target-busy-in-another-call",
                                encryptionCapable,
                                CallRecorderManager.canRecordCalls(mContext));

                        mTuentiClient.sendIq(-1,
                                result.getType().toString(), result.getTo(),
                                result.getChildElementXML(), result.getPacketID());
                        return;
                    }
                }

                // Full-duplex pages are dropped without an answer when this device lacks
                // full-duplex capability or the page is the pc-page-omg variant.
                if (page.fullDuplex &&
                    (!CapabilityManager.getInstance(mContext).isSelfFullDuplexCapable() ||
                        "pc-page-omg".equals(page.name))) {
                    OLog.d("XmppRil", "Ignoring full duplex pages, not allowed");
                    return;
                }

                // From here on the page is taken. Incoming calls on the other technology are
                // masked until the call ends or the binding fails.
                DispatchBaseCommands.sApp
                            .ipDispatch
                                .maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, true);

                StatisticsLogger.getInstance().update(
                    10,
                    callerCdn, page.getTrackId(), Dispatch.Technology.OMICRON);

                StatisticsLogger.getInstance().update(
                    0,
                    page.sid, page.getTrackId(), Dispatch.Technology.OMICRON);

                // The active private-call address becomes the caller's number, taken from the
                // originator jid.
                mActivePrivateCallAddress = DispatchNumberUtils.getUfmiFromJid(page.originator);

                // Ends an outgoing p2p channel to anyone but this caller before the call is bound.
                closeOutgoingP2pChannel();

                // The current binding can serve this page only if one exists and it uses the relay
                // the caller chose.
                if ((mBindingState != BINDING_STATE_IDLE) &&
                        page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                    // The binding is still in progress: the page becomes the pending request, and
                    // handleBindingSuccess answers it. If this device was dialling, its start
                    // request is dropped and the UI notification for the page is suppressed.
                    if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                        /*
                         * Already bound to the relay the caller uses;
                         * take the page as the pending call.
                         */
                        synchronized (mOmicronStateUpdateLock) {
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            if (currentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates
                                .setOmicronStateAndEvent(OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE,
                                    OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                        }
                        if (!page.fullDuplex) {
                            mAudioClient.setVoiceStreamState(2,
                                    mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        }
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                    } else if (currentState == OmicronStates.PC_OMICRON_IDLE_STATE) {
                        /* We are prebound to the relay the other party
                         * wants us to bind to and it sent us the incoming
                         * page early.
                         */
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        mActiveSignalingSid = page.sid;
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                        // Already bound and idle. A full-duplex page rings for 22 s, waiting for
                        // the user. A half-duplex page is answered at once with the reflexive
                        // address, its stream set to listen and a 10 s expiry armed.
                        if (page.fullDuplex) {
                            mPendingPageRequest = page;
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(
                                        OmicronStates.PC_OMICRON_RINGING_STATE,
                                        OmicronStates.EVENT_NONE);
                            }
                            mJingleHandler.sendEmptyMessageDelayed(
                                    JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT,
                                    OMICRON_FD_RINGING_EXPIRED_TIMER);
                        } else {
                            result = new OneToOnePageIqResult(page, true,
                                    mReflexiveAddress, page.omicronRelayServer,
                                    0, "", encryptionCapable,
                                    CallRecorderManager.canRecordCalls(mContext));

                            mTuentiClient.sendIq(-1,
                                    result.getType().toString(), result.getTo(),
                                    result.getChildElementXML(), result.getPacketID());
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(
                                        OmicronStates.PC_OMICRON_PAGE_RESPONSE_SENT_STATE,
                                        OmicronStates.EVENT_NONE);
                            }

                            mAudioClient.setVoiceStreamState(2,
                                    mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            mJingleHandler.sendEmptyMessageDelayed
                                (JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                        }

                        MainService.MainServiceBinder binder =
                            MainApp.getInstance().getMainServiceBinder();
                        if (binder != null) {
                            binder.setTrackId(page.getTrackId());
                        }

                        // In this branch no binding callback follows, so the UI hears of the call
                        // here.
                        notifyIncomingPrivateCall(callerCdn, page.fullDuplex, page.isPending());
                    } else if (currentState == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                        OLog.e("XmppRil", "should never be in this state: " + currentState);
                    }
                } else {
                    if (!page.omicronRelayServer.equals(mActiveRelayHostAddress)
                            && currentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) {
                        /*
                         * Binding to a different relay now.
                         * Remove any pending requests
                         */
                        mPendingCallRequest = null;
                        mBlockNotificationToUi = true;
                    }
                    // A new binding is needed: the old one is forgotten, the page becomes pending
                    // with its sid, and CREATE_AUDIOSTREAM binds to the page's relay.
                    // handleBindingSuccess answers the page afterwards.
                    synchronized (mVoiceStreamLock) {
                        mBindingState = BINDING_STATE_IDLE;
                    }
                    mReflexiveAddress = null;
                    mActiveRelayHostAddress = "";
                    mPendingPageRequest = page;
                    mActiveSignalingSid = page.sid;
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates
                            .setOmicronStateAndEvent(OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE,
                                    OmicronStates.PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                    }
                    // Removing first keeps a single CREATE_AUDIOSTREAM queued, so a repeated page
                    // does not bind twice.
                    mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);

                    // Pages of the pc-page-omg variant send no quality parameters, which makes
                    // enableCallQualityIndication clear both capability flags.
                    if (!"pc-page-omg".equals(page.name)) {
                        AudioQualityIndicationParams audioQualityIndicationParamsOneToOne;
                        if (page.fullDuplex) {
                            audioQualityIndicationParamsOneToOne =
                                new AudioQualityIndicationParams(AudioQualityIndicationParams.
                                    CallType.FullDuplex, callerCdn);
                        } else {
                            audioQualityIndicationParamsOneToOne =
                                new AudioQualityIndicationParams(AudioQualityIndicationParams.
                                            CallType.Private, callerCdn);
                        }

                        mJingleHandler.sendMessage(
                                mJingleHandler.obtainMessage(JingleHandler.CREATE_AUDIOSTREAM,
                                audioQualityIndicationParamsOneToOne));
                    } else {
                        mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
                    }

                    mAudioClient.setCallID(Long.parseLong(page.rid));
                    mAudioClient.setCallJid(bareJidToJingleJid(page.originator));
                }
                // Every path that takes the page applies the page's p2p permission and encryption
                // key here.
                updateP2pChannelState(page.isP2pAllowed());
                setEncryptionKey(page.getEncryptionKey());
            }
        });
    }

    /**
     * Crowd counterpart of handleOneToOnePageRequest, run on the handler thread. It rejects when
     * the service is not allowed or this device is not capable, answers busy while dialling a
     * crowd or when masked or in the wrong state, and rejects on a crowd version mismatch.
     * Otherwise it reuses the binding or makes a new one. The missed-call notice goes out only in
     * the masked or wrong-state case.
     */
    private void handleCrowdCallPageRequest(final CrowdCallPageIq page) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CrowdCallPageIqResult result;
                OLog.customerKpi("PTT_PAGE_CROWD," + page.getCrowdAddress() + "," + sApp.ipDispatch.getIpDispatchNetworkDescription(), com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology.OMICRON);
                boolean isOmicronAllowedInUpi = MainApp.getInstance().isOmicronAllowed();
                boolean isCrowdCallSelfCapable = CapabilityManager.getInstance(mContext).isSelfCrowdCallCapable();
                boolean isSelfEncryptionCapable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
                boolean isCallRecordingCapable = CallRecorderManager.canRecordCalls(mContext);
                if (!isOmicronAllowedInUpi || !isCrowdCallSelfCapable) {
                    OLog.w("XmppRil", "Rejecting crowd call page, omicron-allowed: " + isOmicronAllowedInUpi + ", crowdcall-capable: " + isCrowdCallSelfCapable);
                    result = new CrowdCallPageIqResult(page, false, "", "target-not-omicron-allowed", isSelfEncryptionCapable, isCallRecordingCapable);
                    mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                } else if (OmicronStates.canHandleEventInCurrentState(OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT) && (!mServiceMaskTracker.isMasked(64) || OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE)) {
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE) {
                        OLog.w("XmppRil", "Rejecting crowd call page due to conficting outgoing crowd call");
                        result = new CrowdCallPageIqResult(page, false, "", "user-busy", isSelfEncryptionCapable, isCallRecordingCapable);
                        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                        return;
                    }
                    // A version mismatch rejects the page and applies the crowd update locally
                    // without sending an update response.
                    if (getCrowdDAO().getCrowdVersion(mContext, page.getCrowdAddress()) != page.getCrowdVersion()) {
                        OLog.w("XmppRil", "Rejecting crowd call page due to crowd version mismatch");
                        result = new CrowdCallPageIqResult(page, false, "", "bad-crowd-version", isSelfEncryptionCapable, isCallRecordingCapable);
                        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                        handleCrowdUpdatedIndication(new CrowdUpdatedIndicationIq(page.getCrowdAddress(), page.getCrowdVersion()), false);
                        return;
                    }
                    // From here the page is taken. Buffered statuses from a previous page are
                    // discarded, and outgoing p2p and the private-call address are cleared.
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, true);
                    mPendingParticipantStatusGroup = null;
                    closeOutgoingP2pChannel();
                    mActivePrivateCallAddress = null;
                    // A new binding is needed when none exists or the page names another relay.
                    // Crowd calls give the audio client no peer jid.
                    if (mBindingState == BINDING_STATE_IDLE || !page.omicronRelayServer.equals(mActiveRelayHostAddress)) {
                        synchronized (mVoiceStreamLock) {
                            mBindingState = BINDING_STATE_IDLE;
                        }
                        mReflexiveAddress = null;
                        mActiveRelayHostAddress = "";
                        mPendingPageRequest = page;
                        mActiveSignalingSid = page.sid;
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                        }
                        mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                        mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                        synchronized (mOmicronStateUpdateLock) {
                            mPendingPageRequest = page;
                            mActiveSignalingSid = page.sid;
                            if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE) {
                                mPendingCallRequest = null;
                                mBlockNotificationToUi = true;
                            }
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT);
                        }
                        mAudioClient.setVoiceStreamState(2, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                    } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                        // Already bound on the same relay and idle: the page is answered at once
                        // with the reflexive address and no relay, the stream set to listen and a
                        // 10 s expiry armed.
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        mActiveSignalingSid = page.sid;
                        mAudioClient.setCallID(Long.parseLong(page.rid));
                        mAudioClient.setCallJid(null);
                        result = new CrowdCallPageIqResult(page, true, mReflexiveAddress, "", isSelfEncryptionCapable, isCallRecordingCapable);
                        mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                        synchronized (mOmicronStateUpdateLock) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
                        }
                        mAudioClient.setVoiceStreamState(2, mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                        MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
                        if (mainServiceBinder != null) {
                            mainServiceBinder.setTrackId(page.getTrackId());
                        }
                        notifyIncomingCrowdCall(page.originator, page.getCrowdAddress());
                    } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                        OLog.e("XmppRil", "should never be in this state: " + OmicronStates.getOmicronCurrentState());
                    }
                    setEncryptionKey(page.getEncryptionKey());
                } else {
                    // Masked or wrong state: the page is answered busy and reported as a missed
                    // crowd call from the originator's number.
                    OLog.w("XmppRil", "Dropping crowdcall page: crowdcalls are masked or wrong state: " + OmicronStates.getOmicronCurrentState());
                    result = new CrowdCallPageIqResult(page, false, "", "user-busy", isSelfEncryptionCapable, isCallRecordingCapable);
                    mTuentiClient.sendIq(-1, result.getType().toString(), result.getTo(), result.getChildElementXML(), result.getPacketID());
                    notifyMissedCrowdCall(normalizeAddress(page.originator), page.getCrowdAddress());
                }
            }
        });
    }

    /**
     * The key reaches the audio client only when the page or result carried one and this device is
     * encryption capable. The service binder is told on or off either way, so a call without a key
     * shows encryption off.
     */
    private void setEncryptionKey(byte[] encryptionKey) {
        MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
        boolean encryptionOn = encryptionKey == null ? false : CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        if (encryptionOn) {
            mAudioClient.setEncryptionKey(encryptionKey);
        }
        if (mainServiceBinder != null) {
            mainServiceBinder.updateEncryption(encryptionOn);
        }
    }

    private CrowdDAO getCrowdDAO() {
        if (mCrowdDAO == null) {
            mCrowdDAO = new CrowdDAO();
        }
        return mCrowdDAO;
    }

    // Returns the packet length for the vocoder, or -1 when no options apply.
    private int parseAndConfigureVocoderOptions(int vocoderType, HashMap<String, Integer> vocoderOptions) {
        // Vocoder 1 uses only PL. Vocoder 4 also passes RR and PT to setEvrcParams; for example,
        // type 4 with PL 20, RR 1 and PT 2 calls setEvrcParams(1, 2) and returns 20. The keys a
        // type needs must be present in the map.
        if (vocoderOptions == null || vocoderOptions.size() <= 0) {
            return -1;
        }
        if (vocoderType == 1) {
            return vocoderOptions.get("PL").intValue();
        }
        if (vocoderType != 4) {
            return -1;
        }
        int packetLength = vocoderOptions.get("PL").intValue();
        int redundancy = vocoderOptions.get("RR").intValue();
        int offset = vocoderOptions.get("PT").intValue();
        this.mAudioClient.setEvrcParams(redundancy, offset);
        return packetLength;
    }

    /**
     * Applies a floor message from the server on the handler thread. It picks the audio channel
     * and aborts messages for no call or another call. Otherwise it switches the voice stream and
     * call state for talking, listening, full duplex or an open floor.
     */
    private void handleOmicronFloorStatusMessage(final FloorStatus floorStatus) {
        this.mJingleHandler.post(new Runnable() {
            public void run() {
                String sid = floorStatus.getSid();
                String fState = floorStatus.getState();
                String talker = floorStatus.getTalker();
                XmppRil.this.mVocoder = floorStatus.getVocoder();
                XmppRil.this.mVocoderOptions = floorStatus.getVocoderOptions();
                // Without p2p permission the relay channel is forced, whatever the server names.
                if (!XmppRil.this.mIsP2pAllowed) {
                    XmppRil.this.mAudioTransportType = 1;
                } else {
                    // Stalled-p2p check, on the first floor of a private call that started on the
                    // p2p channel when the server now names the relay channel (1). An originated
                    // p2p call to that peer is restarted; otherwise the incoming p2p records for
                    // the peer are dropped.
                    if (!(XmppRil.this.mActivePrivateCallAddress == null || !XmppRil.this.mOriginatedCallInP2pChannel || floorStatus.getCallChannelTarget() != 1 || !XmppRil.this.mIsFirstFloor)) {
                        if (XmppRil.this.mOriginatedP2pTarget != null && XmppRil.this.mOriginatedP2pTarget.equals(XmppRil.this.mActivePrivateCallAddress)) {
                            OLog.d("XmppRil", "handleOmicronFloorStatusMessage, closing stalled originated p2p call");
                            XmppRil.this.closeOutgoingP2pChannel(true);
                            XmppRil.this.openP2pChannel(XmppRil.this.mActivePrivateCallAddress);
                        } else {
                            synchronized (XmppRil.this.mP2pCallLock) {
                                OLog.d("XmppRil", "handleOmicronFloorStatusMessage, clearing stalled incoming p2p call");
                                XmppRil.this.mP2pConnections.remove(XmppRil.this.mActivePrivateCallAddress);
                                int i = XmppRil.this.mP2pReceivedCallIdToJingleId.indexOfValue(XmppRil.this.mActivePrivateCallAddress);
                                if (i >= 0) {
                                    XmppRil.this.mP2pReceivedCallIdToJingleId.removeAt(i);
                                }
                            }
                        }
                    }
                    // The server's channel choice is then adopted.
                    XmppRil.this.mAudioTransportType = floorStatus.getCallChannelTarget();
                }
                // Floor messages while idle, or for another sid, describe a call this side no
                // longer has, so an abort clears it on the server.
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE) {
                    OLog.d("XmppRil", "Got floorStatus in IDLE state, send Abort to clear up the stale state in the plugin");
                    XmppRil.this.abortCall(sid, true);
                } else if (XmppRil.this.mActiveSignalingSid == null || !XmppRil.this.mActiveSignalingSid.equals(sid)) {
                    OLog.d("XmppRil", "Got floorStatus for a different call session, send Abort to clear up the stale state in the plugin");
                    XmppRil.this.abortCall(sid, true);
                } else {
                    MainService.MainServiceBinder mainServiceBinder = MainApp.getInstance().getMainServiceBinder();
                    if (mainServiceBinder != null) {
                        mainServiceBinder.updateCallChannel(XmppRil.this.mAudioTransportType);
                    }
                    switch (fState) {
                        case "talking":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT)) {
                                // A non-default vocoder needs the stream stopped (state 0) before
                                // it restarts with that codec.
                                if (XmppRil.this.mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                }
                                // Talking restarts the stream in state 1 with the packet length
                                // from the vocoder options, or -1 when none apply.
                                XmppRil.this.mAudioClient.setVoiceStreamState(1, XmppRil.this.mAudioTransportType, XmppRil.this.mVocoder, XmppRil.this.parseAndConfigureVocoderOptions(XmppRil.this.mVocoder, XmppRil.this.mVocoderOptions));
                                XmppRil.this.notifyDispatchCallStateChanged(1031, 1);
                                Boolean callRecording = floorStatus.isCallRecording();
                                if (XmppRil.this.mIsFirstFloor && callRecording != null) {
                                    XmppRil.this.notifyRecordingInfoChanged(callRecording);
                                }
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_TALKING_STATE, OmicronStates.EVENT_NONE);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                                if (XmppRil.this.mCallQualitySelfCapable && XmppRil.this.mCallQualityTargetCapable) {
                                    XmppRil.this.scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                break;
                            }
                            // A talking floor that cannot be taken while the call is in-call idle
                            // is handed straight back to the server.
                            if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE) {
                                XmppRil.this.releaseFloor();
                            }
                            break;
                        case "listening":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT)) {
                                if (XmppRil.this.mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                }
                                XmppRil.this.mAudioClient.setVoiceStreamState(2, XmppRil.this.mAudioTransportType, XmppRil.this.mVocoder, XmppRil.this.parseAndConfigureVocoderOptions(XmppRil.this.mVocoder, XmppRil.this.mVocoderOptions));
                                XmppRil.this.notifyDispatchCallStateChanged(1033, 1);
                                Boolean callRecording = floorStatus.isCallRecording();
                                if (XmppRil.this.mIsFirstFloor && callRecording != null) {
                                    XmppRil.this.notifyRecordingInfoChanged(callRecording);
                                }
                                // When the message names a talker, it is passed up as the call
                                // status.
                                if (talker != null) {
                                    XmppRil.this.notifyDispatchCallStatus(talker);
                                }
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_LISTENING_STATE, OmicronStates.EVENT_NONE);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            }
                            break;
                        case "fd":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT)) {
                                if (XmppRil.this.mVocoder != FloorStatus.DEFAULT_VOCODER) {
                                    XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                }
                                // Full duplex uses the duplex stream call with state 3 and reports
                                // the channel to the service binder again.
                                XmppRil.this.mAudioClient.setVoiceStreamStateDuplex(3, XmppRil.this.mAudioTransportType, XmppRil.this.mVocoder, MainApp.getInstance().getApplicationContext());
                                if (mainServiceBinder != null) {
                                    mainServiceBinder.updateCallChannel(XmppRil.this.mAudioTransportType);
                                }
                                XmppRil.this.notifyDispatchCallStateChanged(1102, 1);
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                                }
                                if (XmppRil.this.mCallQualitySelfCapable && XmppRil.this.mCallQualityTargetCapable) {
                                    XmppRil.this.scheduleCallQualityIndicationTimer(AudioQuality.UNKNOWN);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            }
                            break;
                        case "open":
                            if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT)) {
                                XmppRil.this.mAudioClient.setVoiceStreamState(0, XmppRil.this.mAudioTransportType, 0);
                                // An open floor stops the stream. The event reported depends on
                                // whether this device was listening or talking before.
                                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_LISTENING_STATE) {
                                    XmppRil.this.notifyDispatchCallStateChanged(1034, 1);
                                } else {
                                    XmppRil.this.notifyDispatchCallStateChanged(1032, 1);
                                }
                                XmppRil.this.mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                                synchronized (XmppRil.this.mOmicronStateUpdateLock) {
                                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                                }
                                // Crowd calls wait longer for the floor to be taken again before ending.
                                int callEndTimer = MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection ? 19000 : OMICRON_CALL_STATE_EXPIRED_TIMER;
                                XmppRil.this.mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, callEndTimer);
                                XmppRil.this.cancelCallQualityTimer();
                                XmppRil.this.mLastReceivedCallQuality = AudioQuality.UNKNOWN;
                            }
                            break;
                        default:
                            OLog.w("XmppRil", "Unknown floor status (" + fState + ")");
                            break;
                    }
                    // Reached only for the active sid, so a stale floor message does not end the
                    // first-floor phase.
                    XmppRil.this.mIsFirstFloor = false;
                }
            }
        });
    }

    /**
     * Answers an in-call heartbeat only when it names the active sid. The reply reuses the
     * request's packet ID and goes back to the sender. Heartbeats for any other sid get no reply.
     */
    private void handleInCallHeartBeat(final InCallHeartBeatIq heartBeat) {
        this.mJingleHandler.post(new Runnable() {
            public void run() {
                if (heartBeat.sid == null || !heartBeat.sid.equals(XmppRil.this.mActiveSignalingSid)) {
                    OLog.i("XmppRil", "ignoring heartbeat for invalid sid=" + heartBeat.sid);
                    return;
                }
                InCallHeartBeatIqResult result = new InCallHeartBeatIqResult(heartBeat.sid);
                XmppRil.this.mTuentiClient.sendIq(-1, "result", heartBeat.getFrom(), result.getChildElementXML(), heartBeat.getPacketID());
            }
        });
    }

    /**
     * Sends a release for the active sid with no state or connection checks. It is used when a
     * talking floor arrives while the call is in-call idle; releaseFloor(Message) is the checked
     * variant.
     */
    public void releaseFloor() {
        mTuentiClient.sendRawMessage("o1.dispatch.example", new ReleaseFloor(this.mActiveSignalingSid).toXML());
    }

    /**
     * Logs every participant status, then drops groups that arrive while idle or for another sid.
     * While a crowd page is still waiting for its binding, the group is buffered and merged with
     * any earlier group of the same sid; otherwise it goes straight to the registrant.
     */
    private void handleOmicronParticipantStatusMessage(final CrowdCallParticipantStatusGroup statusGroup) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, CrowdCallParticipantStatus> entry : statusGroup.getStatuses().entrySet()) {
                    CrowdCallParticipantStatus status = entry.getValue();
                    OLog.customerKpi("CROWD-PARTICIPANT-STATUS," + status.status + (status.droppedReason.code == CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED.code ? "" : ("," + status.droppedReason.code)),
                                                                        Dispatch.Technology.OMICRON);
                }

                if (mActiveSignalingSid == null) {
                    OLog.w("XmppRil", "Participant status received while idle");
                    return;
                } else if (!mActiveSignalingSid.equals(statusGroup.getSid())) {
                    OLog.w("XmppRil", "Participant status received does not match the current call");
                    return;
                }

                if (mPendingPageRequest != null && mPendingPageRequest instanceof CrowdCallPageIq) {
                    if (mPendingParticipantStatusGroup != null && mPendingParticipantStatusGroup.getSid().equals(statusGroup.getSid())) {
                        mPendingParticipantStatusGroup.update(statusGroup);
                    } else {
                        mPendingParticipantStatusGroup = statusGroup;
                    }
                } else {
                    notifyCrowdCallParticipantStatusRegistrants(statusGroup);
                }
            }
        });
    }

    /**
     * Builds two status updates: the status map as type 14, and the string "1" as type 9, the same
     * count entry notifyIncomingCrowdCall sends.
     */
    private void notifyCrowdCallParticipantStatusRegistrants(CrowdCallParticipantStatusGroup statusGroup) {
        ArrayList<CallStatusData> statusUpdates = new ArrayList<CallStatusData>(2);
        CallStatusData participantStatusUpdate = new CallStatusData();
        participantStatusUpdate.data = statusGroup.getStatuses();
        participantStatusUpdate.type = 14;
        statusUpdates.add(participantStatusUpdate);

        CallStatusData countUpdate = new CallStatusData();
        countUpdate.data = Integer.valueOf(1).toString();
        countUpdate.type = 9;
        statusUpdates.add(countUpdate);

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, statusUpdates, null));
        }
    }

    /**
     * Runs on the packet thread. Only the conf-update-check command is carried out, by clearing
     * the stored config registration and starting it again; any other command is answered as not
     * implemented.
     */
    private void handleAdminConfigUpdate(AdminConfigUpdateIq adminIq) {
        AdminConfigUpdateIqResult adminIqResult;
        boolean isRequestAccepted;
        String errorReason;
        OLog.d("XmppRil", "received a admin-config-update with command:" + adminIq.command);
        String executionId = adminIq.getExecutionId();
        if (adminIq.command.equals("conf-update-check")){
            OmicronConfigRegistration.clearConfigRegistration();
            NotificationBoss.getInstance().initConfigRegistration(false);
            errorReason = "";
            isRequestAccepted = true;
        } else {
            isRequestAccepted = false;
            errorReason = "command-not-implemented";
        }
        adminIqResult = new AdminConfigUpdateIqResult(adminIq, isRequestAccepted,
                                                            errorReason, executionId);
        mTuentiClient.sendIq(-1, adminIqResult.getType().toString(),
                            adminIqResult.getTo(), adminIqResult.getChildElementXML(),
                            adminIqResult.getPacketID());
    }

    /**
     * Runs on the packet thread, not the handler. The page is always answered, and accepted unless
     * isOmicronAllowed is false. An accepted page becomes a missed alert when service 1 is masked,
     * a call or dispatch is active or a voice note is recording. Otherwise it becomes an incoming
     * alert, which is ended right away with cause 128.
     */
    private void handleCallAlertPage(CallAlertPageIq callAlertPageIq) {
        boolean accept;
        String reason;

        OLog.customerKpi("CALL_ALERT_PAGE, " + sApp.ipDispatch.getIpDispatchNetworkDescription(), Dispatch.Technology.OMICRON);

        if (!MainApp.getInstance().isOmicronAllowed()) {
            OLog.w("XmppRil", "Rejecting call alert page, not allowed");
            reason = "target-not-omicron-allowed";
            accept = false;
        } else {
            accept = true;
            reason = "";
            // Hold a short wake lock while the page is processed
            acquireWakeLock(XMPP_WAKELOCK_INCOMING_PAGE, XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT);
        }

        MainService.MainServiceBinder service = MainApp.getInstance().getMainServiceBinder();
        if (service != null) {
            service.setTrackId(callAlertPageIq.getTrackId());
        }

        CallAlertPageIqResult callAlertPageIqResult = new CallAlertPageIqResult(callAlertPageIq,
                                                                                    accept, reason);

        mTuentiClient.sendIq(-1, callAlertPageIqResult.getType().toString(),
                callAlertPageIqResult.getTo(), callAlertPageIqResult.getChildElementXML(),
                callAlertPageIqResult.getPacketID());

        if(accept) {
            String orig = StringUtils.parseName(callAlertPageIq.originator);

            if(mServiceMaskTracker.isMasked(1) ||
                    OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE ||
                    sApp.ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE ||
                    ConversationControllerFactory.getInstance().isVoiceNoteRecording()) {
                OLog.w("XmppRil", "Accepted call alert page, however due to masked or wrong state ("
                        + OmicronStates.getOmicronCurrentState() + ") results in a missed call alert");
                notifyMissedCACall(orig);
            } else {
                notifyIncomingCallAlert(orig);
                handleCallAlertEnded(128);
            }
        }
    }

    /**
     * Runs on the packet thread. It removes the pending capability expiry whatever address it was
     * for, because sendCapabilityReq keeps only one. Crowd results update members whose capability
     * is non-zero. Other results use cap64 unless it is "0" and then fall back to cap, so cap64
     * "0" with cap "5" stores 5.
     */
    private void handleCapIqResult(CapabilityIqResult capabilityIqResult) {
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT);
        String device = capabilityIqResult.getAddress();
        Long startTime = mCapabilityRequestTimes.get(device);
        if (startTime != null) {
            // Clamped at 0, so a wall-clock change cannot log a negative delay.
            long delay = Math.max(System.currentTimeMillis() - startTime, 0);
            OLog.v("XmppRil", "Capability request delay " + delay + " ms.");
            AnalyticsWrapper.logCapabilityRequestDelay(delay);
            mCapabilityRequestTimes.remove(device);
        }

        if(PttUtils.isValidCrowdAddress(device)) {
            Map<String, String> crowdMembersCap = capabilityIqResult.getCrowdMembersCap();
            Map<String, BigInteger> newCrowdMembersCap = new HashMap<String, BigInteger>(crowdMembersCap.size());

            for (Map.Entry<String, String> capEntry : crowdMembersCap.entrySet()) {
                // Member capabilities arrive as decimal strings; zero values are left out of the
                // update.
                BigInteger cap = new BigInteger(capEntry.getValue());

                if (!cap.equals(BigInteger.ZERO)) {
                    newCrowdMembersCap.put(capEntry.getKey(), cap);
                }
            }

            addCapabilities(newCrowdMembersCap);
        }else{
            device = StringUtils.parseName(device);
            String sCap64 = capabilityIqResult.getCap64();
            String sCapRet = sCap64.equals("0")?capabilityIqResult.getCap():sCap64;
            BigInteger cap = new BigInteger(sCapRet);
            addCapabilities(device, cap);
        }

        notifyCapabilityRequestStatus(new CapbilityRequestStatus(CapbilityRequestStatus.CapbilityRequestState.CAPABILITY_UPDATED, device));
    }

    /**
     * Cancels the expiry started by sendOmicronMessage and marks the message Sent.
     */
    private void handleOmicronMsgResult(OmicronMessageIqResult iqResult) {
        // Remove the timer and handle message result processing.
        removeOmicronMessageResultTimer(iqResult.getId());
        // Notify that the message has been sent.
        ContentStatusData data = new ContentStatusData();
        data.setId(iqResult.getId());
        data.setType(ContentTypes.MESSAGE);
        data.setStatus(EventStatus.Status.Sent);
        notifyContentStatus(data);
    }

    private void handleContactDiscoveryPacketExtension(final ContactDiscoveryResultPacketExtension result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactDiscoveryResponseData data = new ContactDiscoveryResponseData();
                data.setContacts(result.getContacts());
                data.setCount(result.getCount());
                data.setPage(result.getPage());
                data.setOrig(result.getOrig());
                notifyContactDiscoveryResponse(data);
            }
        });
    }

    /**
     * An unknown content type makes fromValue throw, which skips the notification; an unknown
     * status is notified with no status set. The result is sent in every case and echoes the
     * request's packet ID.
     */
    private void handleContentStatusIq(ContentStatusIq contentStatus) {
        try {
            ContentStatusData data = new ContentStatusData();
            data.setId(contentStatus.getCid());
            data.setType(ContentTypes.fromValue(contentStatus.ctype));
            data.setAddressJid(contentStatus.getForUser());
            data.setServerCurrentDate(contentStatus.serverCurrentDate);
            data.setServerReceivingDate(contentStatus.serverReceivingDate);
            switch(contentStatus.status) {
            case "dlvr":
                data.setStatus(EventStatus.Status.Delivered);
                break;
            case "fail":
                data.setStatus(EventStatus.Status.Failed);
                break;
            default:
                OLog.e("XmppRil", "Unexpected Content status!");
            }
            notifyContentStatus(data);
        } catch (IllegalArgumentException e) {
            OLog.e("XmppRil", "Content Type not supported: " + contentStatus.ctype);
        }

        // Send an ACK back regardless of the processing result.
        sendContentStatusIqResult(contentStatus.getPacketID(), contentStatus.status, contentStatus.cid,
                contentStatus.ctype, contentStatus.forUser);
    }

    /**
     * Runs on the packet thread. Voice notes of either codec, location, image, file and contact
     * content go to their handlers, which post to the handler thread and answer the page. Any
     * other type is only logged and gets no answer.
     */
    private void handleContentPage(final ContentPageIq contentPageIq) {
        final String crowdId = contentPageIq.getCrowdId();
        // Crowd content needs to be filtered by the member in the crowd.
        // Check if the current user is in the crowd of the content
        // received.
        if (!canHandleCrowdContent(crowdId)) {
            return;
        }

        if (contentPageIq.ctype.equals(ContentTypes.VOICE_NOTE_OPUS.getValue()) ||
            contentPageIq.ctype.equals(ContentTypes.VOICE_NOTE_VSELP.getValue())) {
            handleVoiceNoteContent(contentPageIq);
            return;
        }

        if (contentPageIq.ctype.equals(ContentTypes.LOCATION.getValue())) {
            handleLocationContent(contentPageIq);
        } else if (contentPageIq.ctype.equals(ContentTypes.IMAGE.getValue())) {
            handleImageContent(contentPageIq);
        } else if (contentPageIq.ctype.equals(ContentTypes.FILE.getValue())) {
            handleFileContent(contentPageIq);
        } else if (contentPageIq.ctype.equals(ContentTypes.CONTACT.getValue())) {
           handleContactContent(contentPageIq);
        } else {
            OLog.e("XmppRil", "Not Supported Content Type: " + contentPageIq.ctype);
        }
    }

    /**
     * Only full-duplex upgrade requests are handled; others get no answer. In idle the stale call
     * is aborted. In a state that accepts the event, the stream stops and the request is kept.
     * Otherwise it is rejected with a bad-call-state cause.
     */
    private void handleModifyPageIq(final ModifyPageIq modifyPage) {

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if(modifyPage.fullDuplex) {
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_PAGE", Dispatch.Technology.OMICRON);
                    if(OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IDLE_STATE){
                        OLog.d("XmppRil", "Got ModifyPageIq in IDLE state, send Abort to clear up the stale state in the plugin");
                        abortCall(modifyPage.sid, true);
                    } else if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT)){
                        mAudioClient.setVoiceStreamState(0,
                                mAudioTransportType, 0);
                        mPendingModifyPageIqId = modifyPage.getPacketID();
                        mPendingModifyPageRequest = modifyPage;
                        if (!TextUtils.isEmpty(mActivePrivateCallAddress)) {
                            enableCallQualityIndication(new AudioQualityIndicationParams(
                                    AudioQualityIndicationParams.CallType.FullDuplex, mActivePrivateCallAddress));
                        }
                        // If this side had asked to upgrade, the request is accepted at once.
                        // Otherwise the UI is told and the call rings for 22 s.
                        if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE) {
                            respondToFullDuplex(mPendingModifyPageIqId, true);
                        } else {
                            notifyDispatchCallStateChanged(1101, 1);

                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_RINGING_STATE, OmicronStates.EVENT_NONE);
                            }

                            mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                            mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_FD_RINGING_EXPIRED_TIMER);
                        }
                    } else{
                        OLog.w("XmppRil", "rejecting modify page due to unexpected state ("
                                + OmicronStates.getOmicronCurrentState() + ")");
                        respondToFullDuplex(modifyPage, false, DispatchCallFailCauseNetworkTerm.BAD_CALL_STATE, "bad-call-state");
                    }
                }
            }
        });
    }

    /**
     * Runs when OMICRON_CALL_STATE_EXPIRED_EVENT fires, re-posted as its own task. An active call
     * alert just ends with cause 192. Otherwise a call that is in-call idle is aborted, the stream
     * destroyed and the registrants told. A ringing full-duplex page is reported missed, and all
     * pending state is cleared.
     */
    private void handleOmicronTimeout() {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                OLog.e("XmppRil", "handleOmicronTimeout: OmicronState: "
                        + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));

                if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                    handleCallAlertEnded(192);
                } else {
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE
                            && mActiveSignalingSid != null) {
                        abortCall(mActiveSignalingSid, false);
                    }

                    // Stop the ping
                    sApp.getIpDispatch().stopSandPing(1);

                    // The response pairs 1 with a code: one code when a start request was
                    // outstanding and another for every other state. The codes are passed through
                    // unchanged.
                    int[] response = new int[2];
                    response[0] = 1;
                    if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE
                            || OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE) {
                        response[1] = 33536;
                    } else {
                        response[1] = 33792;
                    }

                    // Removing first keeps one DESTROY_AUDIOSTREAM queued.
                    mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
                    mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);

                    // Notify the application
                    if (mCallEndedRegistrants != null) {
                        mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, response, null));
                    }

                    // Checked before the state is reset to idle below, which would hide the
                    // ringing state.
                    if(OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_RINGING_STATE &&
                            mPendingPageRequest != null) {
                        notifyMissedFullDuplex(StringUtils.parseName(mPendingPageRequest.originator));
                    }

                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    mPendingCallRequest = null;
                    mActiveSignalingSid = null;

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }
            }
        });
    }

    /**
     * Code 229 also disables use of the server for this device, and 98 is ignored. Every other
     * code ends the call alert, or the call with this sid, with that code as the cause.
     */
    private void handleOmicronApplicationErrorMessage(int omicronErrorCode,
            String omicronErrorReason, String sid) {
        OLog.d("XmppRil", "handleOmicronApplicationErrorMessage: " + omicronErrorCode
                + " omicronErrorReason: " + omicronErrorReason);

        boolean isFatalError = false;

        switch(omicronErrorCode) {
            case 229:
                CapabilityManager.getInstance(mContext).disableSelfOmicronServerAllowed();
                isFatalError = true;
                break;
            case 98:
                break;
            default:
                isFatalError = true;
                break;
        }

        if(isFatalError) {
            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                handleCallAlertEnded(omicronErrorCode);
            } else {
                handleOmicronDispatchCallEnded(omicronErrorCode, sid);
            }
        }
    }

    /**
     * Location content needs JSON metadata with a location object holding latitude and longitude
     * strings. Missing metadata or key, bad JSON or a non-numeric value answers with an error. An
     * invalid originator gives no data and no answer. The location is notified before the answer
     * goes out.
     */
    private void handleLocationContent(final ContentPageIq contentPageIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                LocationContentRemoteData data = null;
                try {
                    data = new LocationContentRemoteData(contentPageIq.getOrig());
                } catch (InvalidUserException e) {
                    OLog.e("XmppRil", "Error creating location remote data", e);
                }
                 boolean hasError = true;
                if (data != null) {
                    data.setId(contentPageIq.getCid());

                    Location location = new Location(mContext.getPackageName());
                    data.setLocation(location);

                    data.setServerCurrentDate(contentPageIq.getServerCurrentDate());
                    data.setServerReceivingDate(contentPageIq.getServerReceivingDate());
                    data.setCrowdId(contentPageIq.getCrowdId());

                    // meta data must contain json with location
                    String jsonMetaData = contentPageIq.getJsonMetaData();
                    if (jsonMetaData != null) {
                        try {
                            JSONObject rootMetaDataJson = new JSONObject(jsonMetaData);
                            if(rootMetaDataJson.has("location")) {
                                hasError = false;

                                JSONObject locationMetaDataJson = rootMetaDataJson.getJSONObject("location");

                                String latitude = locationMetaDataJson.getString("latitude");
                                String longitude = locationMetaDataJson.getString("longitude");
                                location.setLatitude(Double.parseDouble(latitude));
                                location.setLongitude(Double.parseDouble(longitude));
                                notifyContent(data);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            hasError = true;
                            OLog.e("XmppRil", "Error getting location data", e);
                        }
                    }
                    sendContentPageIqResult(contentPageIq, hasError);
                }
            }
       });
    }

    /**
     * Image content is notified even when metadata parsing fails. The dimension must look like
     * "640x480", giving width 640 and height 480; fewer than two parts is treated as a number
     * format error. payloadSize is optional too. Only an invalid originator skips both the
     * notification and the answer.
     */
    private void handleImageContent(final ContentPageIq contentPageIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageContentRemoteData data = null;
                boolean hasError = true;
                try {
                    data = new ImageContentRemoteData(contentPageIq.getOrig(), contentPageIq.getCrowdId(),
                            contentPageIq.getTo(), contentPageIq.getCid());
                    hasError = false;
                } catch (InvalidUserException e) {
                    OLog.e("XmppRil", "Error creating image remote data", e);
                }
                if (data != null) {
                    data.setServerCurrentDate(contentPageIq.getServerCurrentDate());
                    data.setServerReceivingDate(contentPageIq.getServerReceivingDate());

                    // meta data may contain json with image size
                    String jsonMetaData = contentPageIq.getJsonMetaData();
                    if (jsonMetaData != null) {
                        try {
                            JSONObject metaDataJson = new JSONObject(jsonMetaData);
                            if (metaDataJson.has("dimension")) {
                                hasError = false;

                                String dimension = metaDataJson.getString("dimension");
                                String[] dim = dimension.split("x");
                                if (dim.length < 2) {
                                    throw new NumberFormatException("Invalid dimension: " + dimension);
                                }
                                int width = Integer.parseInt(dim[0]);
                                int height = Integer.parseInt(dim[1]);
                                data.setWidth(width);
                                data.setHeight(height);
                            }

                            if (metaDataJson.has("payloadSize")) {
                                hasError = false;
                                long len = metaDataJson.getLong("payloadSize");
                                data.setPayloadSize(len);
                            }
                        } catch (JSONException | NumberFormatException e) {
                            hasError = true;
                            OLog.e("XmppRil", "Error getting dimension or payload size from image receiving", e);
                        }
                    }

                    notifyContent(data);
                    sendContentPageIqResult(contentPageIq, hasError);
                }
            }
        });
    }

    /**
     * For voice notes the error flag follows whether the data could be built, but bad JSON leaves
     * it set. The metadata keys are all optional and are also copied onto the page object. The
     * answer is sent in every case; the notification only when there are no errors.
     */
    private void handleVoiceNoteContent(ContentPageIq contentPageIq) {
        this.mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean hasErrors = true;
                VoiceNoteRemoteData voiceNoteRemoteData = null;
                boolean creationFailed;
                try {
                    voiceNoteRemoteData = new VoiceNoteRemoteData(contentPageIq.getOrig(), contentPageIq.getTo(), contentPageIq.getCrowdId(), contentPageIq.getCid(),
                            ContentTypes.fromValue(contentPageIq.getContentType()));
                    voiceNoteRemoteData.setServerCurrentDate(contentPageIq.getServerCurrentDate());
                    voiceNoteRemoteData.setServerReceivingDate(contentPageIq.getServerReceivingDate());
                    creationFailed = false;
                } catch (InvalidUserException e) {
                    OLog.e("XmppRil", "Error creating voice note remote data", e);
                    creationFailed = true;
                }
                String jsonMetaData = contentPageIq.getJsonMetaData();
                if (jsonMetaData != null) {
                    try {
                        JSONObject metaData = new JSONObject(jsonMetaData);
                        if (voiceNoteRemoteData != null && metaData.has("payloadSize")) {
                            voiceNoteRemoteData.setPayloadSize(metaData.getLong("payloadSize"));
                        }
                        if (voiceNoteRemoteData != null && metaData.has("duration")) {
                            voiceNoteRemoteData.setDuration(metaData.getLong("duration"));
                        }
                        if (voiceNoteRemoteData != null && metaData.has("isAutoVoiceNotes")) {
                            voiceNoteRemoteData.setAutoVoiceNotes(metaData.getString("isAutoVoiceNotes"));
                            contentPageIq.isAutoVoiceNotes = metaData.getString("isAutoVoiceNotes");
                        }
                        if (voiceNoteRemoteData != null && metaData.has("numberOfStreamedPTTs")) {
                            voiceNoteRemoteData.setNumberOfStreamedPtt(metaData.getLong("numberOfStreamedPTTs"));
                            contentPageIq.numberOfStreamedPtts = metaData.getLong("numberOfStreamedPTTs");
                        }
                        hasErrors = creationFailed;
                    } catch (JSONException e2) {
                        OLog.e("XmppRil", "Error reading JSON while receiving voice note", e2);
                    }
                } else {
                    hasErrors = creationFailed;
                }
                if (!hasErrors) {
                    XmppRil.this.notifyContent(voiceNoteRemoteData);
                }
                XmppRil.this.sendContentPageIqResult(contentPageIq, hasErrors);
            }
        });
    }

    /**
     * Contact cards need metadata with a Base64 UTF-8 file name and a payloadSize. Without
     * metadata, on bad JSON or for an invalid originator, the page is answered with an error and
     * nothing is notified.
     */
    private void handleContactContent(ContentPageIq contentPageIq) {
        this.mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean hasErrors = true;
                ContactContentRemoteData contactContentRemoteData = null;
                try {
                    if (contentPageIq.getJsonMetaData() != null) {
                        JSONObject metaData = new JSONObject(contentPageIq.getJsonMetaData());
                        contactContentRemoteData = new ContactContentRemoteData(
                                contentPageIq.getOrig(), contentPageIq.getCrowdId(),
                                contentPageIq.getTo(), contentPageIq.getCid(),
                                new String(Base64.decode(metaData.getString("fileName"), 0), StandardCharsets.UTF_8));
                        contactContentRemoteData.setPayloadSize(metaData.getLong("payloadSize"));
                        hasErrors = false;
                    } else {
                        OLog.e("XmppRil", "No metadata found in contact content page");
                    }
                } catch (InvalidUserException e) {
                    OLog.e("XmppRil", "Error creating contact remote data", e);
                } catch (JSONException e2) {
                    OLog.e("XmppRil", "Error parsing metadata Json", e2);
                }
                if (!hasErrors) {
                    XmppRil.this.notifyContent(contactContentRemoteData);
                }
                XmppRil.this.sendContentPageIqResult(contentPageIq, hasErrors);
            }
        });
    }

    /**
     * Follows the same rules as handleContactContent but builds a file item.
     */
    private void handleFileContent(ContentPageIq contentPageIq) {
        this.mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean hasErrors = true;
                FileContentRemoteData fileContentRemoteData = null;
                try {
                    if (contentPageIq.getJsonMetaData() != null) {
                        JSONObject metaData = new JSONObject(contentPageIq.getJsonMetaData());
                        fileContentRemoteData = new FileContentRemoteData(
                                contentPageIq.getOrig(), contentPageIq.getCrowdId(),
                                contentPageIq.getTo(), contentPageIq.getCid(),
                                new String(Base64.decode(metaData.getString("fileName"), 0), StandardCharsets.UTF_8));
                        fileContentRemoteData.setPayloadSize(metaData.getLong("payloadSize"));
                        hasErrors = false;
                    } else {
                        OLog.e("XmppRil", "No metadata found in file content page");
                    }
                } catch (InvalidUserException e) {
                    OLog.e("XmppRil", "Error creating file remote data", e);
                } catch (JSONException e2) {
                    OLog.e("XmppRil", "Error parsing metadata Json", e2);
                }
                if (!hasErrors) {
                    XmppRil.this.notifyContent(fileContentRemoteData);
                }
                XmppRil.this.sendContentPageIqResult(contentPageIq, hasErrors);
            }
        });
    }

    /**
     * A delivery acknowledgement from the recipient marks the message Delivered. It is confirmed
     * with a re-ack to the message service that names the acknowledger as its target.
     */
    private void handleOmicronMessageAck(final OmicronMessageStatus omicronMessageStatus) {
        this.mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentStatusData contentStatusData = new ContentStatusData();
                contentStatusData.setId(omicronMessageStatus.getCid());
                contentStatusData.setType(ContentTypes.MESSAGE);
                contentStatusData.setStatus(EventStatus.Status.Delivered);
                contentStatusData.setAddressJid(omicronMessageStatus.getFrom());
                contentStatusData.setServerCurrentDate(omicronMessageStatus.getServerCurrentDate());
                contentStatusData.setServerReceivingDate(omicronMessageStatus.getServerReceivingDate());
                XmppRil.this.notifyContentStatus(contentStatusData);
                // Confirm the delivery acknowledgement back to the sender
                OmicronMessageStatus reAck = new OmicronMessageStatus();
                reAck.setCid(contentStatusData.getId());
                reAck.setFrom(XmppRil.this.getDispatchId());
                reAck.setTarget(omicronMessageStatus.getFrom());
                reAck.setAckType("re-ack");
                XmppRil.this.mTuentiClient.sendRawMessage(
                        "omsg.ptt-service.example", reAck.toXML());
            }
        });
    }

    /**
     * Direct content, with an empty crowd id, is always handled; crowd content only when the crowd
     * is in the local database, which reports -1 for an unknown crowd.
     */
    private boolean canHandleCrowdContent(String crowdId) {
        return TextUtils.isEmpty(crowdId) || new CrowdDAO().getCrowdId(MainApp.getInstance(), crowdId) != -1;
    }

    /**
     * Keeps the relay entries and the bloat size in step with preference edits; an edited relay
     * address also clears that entry's failed flag. A null key is ignored.
     */
    private void initSPListener() {
        if (spListener == null) {
            spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key == null) {
                        return;
                    }
                    switch (key) {
                        case "preference_primary_relay_server_address":
                            XmppRil.this.mRelayHosts.get(0).relayServerAddress = sharedPreferences.getString("preference_primary_relay_server_address", "");
                            XmppRil.this.mRelayHosts.get(0).relayServerFailed = false;
                            OLog.v("XmppRil", "onSharedPreferenceChanged,  mRelayHostAddress Primary = " + XmppRil.this.mRelayHosts.get(0).relayServerAddress);
                            break;
                        case "preference_secondary_relay_server_address":
                            XmppRil.this.mRelayHosts.get(1).relayServerAddress = sharedPreferences.getString("preference_secondary_relay_server_address", "");
                            XmppRil.this.mRelayHosts.get(1).relayServerFailed = false;
                            OLog.v("XmppRil", "onSharedPreferenceChanged,  mRelayHostAddress Secondary = " + XmppRil.this.mRelayHosts.get(1).relayServerAddress);
                            break;
                        case "preference_omicron_bloat_size":
                            Omicron.sBloatedOmicronMsgLength = sharedPreferences.getInt("preference_omicron_bloat_size", 0);
                            break;
                        default:
                            break;
                    }
                }
            };
            PreferenceManager.getDefaultSharedPreferences(this.mContext).registerOnSharedPreferenceChangeListener(spListener);
        }
    }

    /**
     * Posts CONNECT only when XMPP is configured, no attach or retry is running, and
     * authentication has failed no more than three times; forceAttach is only logged. All crowds
     * are queried when the stored detach time is older than the threshold (a week by default), and
     * the stored time is refreshed then.
     */
    public void attachInternal(boolean forceAttach) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        long lastDetach = defaultSharedPreferences.getLong("preference_last_xmpp_detach", 0L);
        long allCrowdsThreshold = defaultSharedPreferences.getLong("preference_all_crowds_time_threshold", DateUtils.WEEK_IN_MILLIS);
        if (System.currentTimeMillis() - lastDetach > allCrowdsThreshold) {
            defaultSharedPreferences.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
            CrowdManager.getInstance().queryAllCrowds();
        }
        acquireWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT, XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER);
        boolean isXmppConfigured = XmppAccount.isXmppConfigured();
        OLog.d("XmppRil", "attach, forceAttach=" + forceAttach + ", isXmppConfigured=" + isXmppConfigured);
        int attachStarted = 0;
        if (!isXmppConfigured) {
            OLog.w("XmppRil", "attach request failed, xmpp not configured");
            notifyServiceChanged(false, 3);
        } else if (this.mIsXmppAttachingOrRetrying || this.mNumAuthenticationFailures > 3) {
            OLog.w("XmppRil", "ignoring attach request");
        } else {
            this.mShouldXmppConnect = true;
            this.mIsXmppAttachingOrRetrying = true;
            this.mJingleHandler.sendEmptyMessage(JingleHandler.CONNECT);
            attachStarted = 1;
        }
        // The wake lock is kept only while an attach is in progress
        if (attachStarted == 0) {
            releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
        }
    }

    /**
     * Stops connecting. The flags are cleared first, so a queued CONNECT or reconnect alarm finds
     * no connection wanted; then DISCONNECT is posted under a short wake lock. The detach time is
     * refreshed only while still inside the crowd-query threshold.
     */
    private void detachInternal() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        long lastDetach = defaultSharedPreferences.getLong("preference_last_xmpp_detach", 0L);
        long allCrowdsThreshold = defaultSharedPreferences.getLong("preference_all_crowds_time_threshold", DateUtils.WEEK_IN_MILLIS);
        if (System.currentTimeMillis() - lastDetach < allCrowdsThreshold) {
            defaultSharedPreferences.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
        }
        acquireWakeLock(XMPP_WAKELOCK_DISCONNECT, XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER);
        this.mShouldXmppConnect = false;
        this.mIsXmppAttachingOrRetrying = false;
        this.mJingleHandler.sendEmptyMessage(JingleHandler.DISCONNECT);
    }

    /**
     * Tears down the voice stream and everything tied to the binding under mVoiceStreamLock,
     * including the quality timer and the binding-expiry alarm, so the next call binds afresh.
     */
    private void destroyAudioStream() {
        OLog.d("XmppRil", "DESTROY_AUDIOSTREAM");
        synchronized (this.mVoiceStreamLock) {
            destroyVoiceStream();
            cancelCallQualityTimer();
            this.mLastReceivedCallQuality = AudioQuality.UNKNOWN;
            this.mBindingState = BINDING_STATE_IDLE;
            this.mReflexiveAddress = null;
            this.mActiveRelayHostAddress = "";
            cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
        }
    }

    /**
     * Reloads both relay addresses before each login without touching the failed flags.
     */
    private void updateHostRelayAddresses() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        this.mRelayHosts.get(0).relayServerAddress = defaultSharedPreferences.getString("preference_primary_relay_server_address", "");
        this.mRelayHosts.get(1).relayServerAddress = defaultSharedPreferences.getString("preference_secondary_relay_server_address", "");
        OLog.v("XmppRil", "mRelayHostAddress Primary=" + this.mRelayHosts.get(0).relayServerAddress + ", mRelayHostAddress Secondary" + this.mRelayHosts.get(1).relayServerAddress);
    }

    /**
     * Called after each login request; it tells the audio client to connect over XMPP.
     */
    public void processPostLogin() {
        this.mAudioClient.connectXmpp();
    }

    @Override
    public void sendEarlyWakeup(String target, int size) {
        String padding;
        // Pad the wakeup message with random filler so it reaches the requested size
        if (size > 0) {
            // The overhead is the target length plus 55. With size 200 and a 20-character target,
            // the filler asked for is 125 characters. A size at or below the overhead asks for 1
            // character, and size 0 or less sends an empty body.
            int overhead = target.length() + 32 + 23;
            padding = "<z xmlns='omic1' z='" + StringUtils.randomString(size <= overhead ? 1 : size - overhead) + "'/>";
        } else {
            padding = "";
        }
        sendRawMessage(target, padding);
    }

    /**
     * Uses the same padding rule for a multicast wakeup, with the overhead taken from the
     * multicast XML length plus 68. Nothing is sent when the service is not allowed. The extension
     * XML is built twice: once for its length and once for the body.
     */
    @Override
    public void sendBulkEarlyWakeup(String targets, int size) {
        String padding;
        if (!MainApp.getInstance().isOmicronAllowed()) {
            return;
        }
        String xml = new MulticastMessageExtension(targets).toXML();
        if (size > 0) {
            int overhead = xml.length() + 45 + 23;
            padding = "<z xmlns='omic1' z='" + StringUtils.randomString(size <= overhead ? 1 : size - overhead) + "'/>";
        } else {
            padding = "";
        }
        sendRawMultiElementMessage("ptt-service.example", new MulticastMessageExtension(targets).toXML() + padding);
    }

    /**
     * Answers a content page to the content service. It echoes the page's packet ID, content id,
     * type and originator and adds the error flag.
     */
    private void sendContentPageIqResult(ContentPageIq contentPageIq, boolean hasErrors) {
        ContentPageIqResult contentPageIqResult = new ContentPageIqResult();
        contentPageIqResult.setPacketID(contentPageIq.getPacketID());
        contentPageIqResult.setTo("content.ptt-service.example");
        contentPageIqResult.setCid(contentPageIq.getCid());
        contentPageIqResult.setCtype(contentPageIq.getContentType());
        contentPageIqResult.setOrig(contentPageIq.getOrig());
        contentPageIqResult.setHasErrors(hasErrors);
        this.mTuentiClient.sendIq(-1, contentPageIqResult.getType().toString(), contentPageIqResult.getTo(), contentPageIqResult.getChildElementXML(), contentPageIqResult.getPacketID());
    }

    /**
     * These send helpers drop the packet silently unless the state is OPEN.
     */
    public void sendGenericIq(IQ iq) {
        if (connectionIsOpen()) {
            this.mTuentiClient.sendIq(-1, iq.getType().toString(), iq.getTo(), iq.getChildElementXML(), iq.getPacketID());
        }
    }

    private void sendRawMessage(String to, String body) {
        if (connectionIsOpen()) {
            this.mTuentiClient.sendRawMessage(to, body);
        }
    }

    public void sendRawMultiElementMessage(String to, String body) {
        if (connectionIsOpen()) {
            this.mTuentiClient.sendRawMultiElementMessage(to, body);
        }
    }

    public void sendChatMessage(String to, String body) {
        sendChatMessage(to, XmppMessageState.XMPP_CHAT_NONE, body);
    }

    public void sendChatMessage(String to, XmppMessageState xmppMessageState, String body) {
        if (connectionIsOpen()) {
            this.mTuentiClient.sendChatMessage(to, xmppMessageState.ordinal(), body);
        }
    }

    /**
     * Chooses the relay for a new outgoing binding. The loop takes the last entry not marked
     * failed and clears each failed mark, so a failure steers only one choice; a failed primary
     * gives the secondary. If both failed, nothing is picked and the earlier address stays. An
     * empty result falls back to the primary.
     */
    private void selectNextRelayServer() {
        String failedAddress = "";
        for (RelayHostData relayHostData : this.mRelayHosts) {
            if (relayHostData.relayServerFailed) {
                failedAddress = relayHostData.relayServerAddress;
                relayHostData.relayServerFailed = false;
            } else {
                this.mActiveRelayHostAddress = relayHostData.relayServerAddress;
            }
        }
        // No relay has failed: pick one at random
        if (failedAddress.equals("")) {
            // nextInt(2) yields 0 or 1, the index of one of the two slots.
            this.mActiveRelayHostAddress = this.mRelayHosts.get(this.mRandomGenerator.nextInt(2)).relayServerAddress;
        }
        if (this.mActiveRelayHostAddress.equals("")) {
            this.mActiveRelayHostAddress = this.mRelayHosts.get(0).relayServerAddress;
        }
    }

    /**
     * Marks as failed every entry whose address equals the active relay, so two entries with the
     * same address are both marked.
     */
    private void setFailedRelayHost() {
        for (RelayHostData relayHostData : this.mRelayHosts) {
            if (relayHostData.relayServerAddress.equals(this.mActiveRelayHostAddress)) {
                relayHostData.relayServerFailed = true;
            }
        }
    }

    // Strips the resource part after '/' from a JID
    private String cleanJid(String jid) {
        if (jid == null) {
            return "";
        }
        // Only a slash after the first character is cut, so "a@b/res" becomes "a@b",
        // while a leading slash keeps the whole string. Null gives an empty string.
        int slashIndex = jid.indexOf('/');
        return slashIndex > 0 ? jid.substring(0, slashIndex) : jid;
    }

    /**
     * Authenticated, authorised and connected all mean the same thing here: the XMPP state is
     * OPEN.
     */
    @Override
    public boolean isAuthenticated() {
        return isConnected();
    }

    public boolean isConnected() {
        return connectionIsOpen();
    }

    /**
     * Reports service state with the given reason; the other fields are fixed.
     */
    public void notifyServiceChanged(boolean inService, int reason) {
        notifyServiceStateChanged(new IpDispatchNetworkStateInfo(inService, 0, false, false, reason));
    }

    /**
     * Rings with type 2 and passes the caller on as the call status.
     */
    private void notifyIncomingCallAlert(String caller) {
        super.notifyRing(2);
        notifyDispatchCallStatus(caller);
    }

    @Override
    public void resetNumAuthenticationFailures() {
        this.mNumAuthenticationFailures = 0;
    }

    /**
     * Applies the user's answer to a full-duplex offer from the given number. When accepting a
     * page from that number, an ordinary ringing page, or one whose sid is already active, is
     * answered at once. A pending offer is marked accepted and run again as a new page, after any
     * current call is hung up. With no such page, an upgrade for the active sid is accepted and
     * any other pending page rejected.
     */
    @Override
    public void respondToFullDuplex(String ufmi, boolean accept) {
        String jidFromUfmi = DispatchNumberUtils.getJidFromUfmi(ufmi);
        if (accept) {
            OmicronPageIq pendingPage = this.mPendingPageRequest;
            final OneToOnePageIq pendingOneToOnePage = (pendingPage == null || !(pendingPage instanceof OneToOnePageIq)) ? null : (OneToOnePageIq) pendingPage;
            if (pendingOneToOnePage != null && pendingOneToOnePage.originator.equals(jidFromUfmi)) {
                if (!pendingOneToOnePage.isPending() || pendingOneToOnePage.sid.equals(this.mActiveSignalingSid)) {
                    respondToFullDuplex(pendingOneToOnePage, true, -1, null);
                    return;
                }
                pendingOneToOnePage.setAccepted(true);
                if (this.mActiveSignalingSid == null) {
                    this.mPendingPageRequest = null;
                    handleOneToOnePageRequest(pendingOneToOnePage);
                    return;
                }
                // Hang up the active call before opening the accepted one
                hangupDispatch(null, new Runnable() {
                    @Override
                    public void run() {
                        XmppRil.this.mPendingPageRequest = null;
                        XmppRil.this.handleOneToOnePageRequest(pendingOneToOnePage);
                    }
                });
            } else if (this.mPendingModifyPageRequest != null && this.mPendingModifyPageRequest.sid.equals(this.mActiveSignalingSid)) {
                if (pendingOneToOnePage != null) {
                    respondToFullDuplex(pendingOneToOnePage, false, DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED, "call-target-rejected");
                }
                respondToFullDuplex(this.mPendingModifyPageRequest, true, -1, null);
            }
        } else {
            respondToFullDuplex(this.mPendingPageRequest != null && this.mPendingPageRequest.originator.equals(jidFromUfmi) ? this.mPendingPageRequest : this.mPendingModifyPageRequest, false, DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED, "call-target-rejected");
        }
    }

    /**
     * Starts a pending full-duplex offer: directly when no call is active, after a hangup when
     * another call is active, or in place when the offer is already the active call.
     */
    public void openPendingFullDuplex() {
        final OneToOnePageIq pendingOneToOnePage = (OneToOnePageIq) this.mPendingPageRequest;
        if (pendingOneToOnePage != null && pendingOneToOnePage.isPending()) {
            if (this.mActiveSignalingSid == null) {
                this.mPendingPageRequest = null;
                handleOneToOnePageRequest(pendingOneToOnePage);
            } else if (!this.mPendingPageRequest.sid.equals(this.mActiveSignalingSid)) {
                hangupDispatch(null, new Runnable() {
                    @Override
                    public void run() {
                        XmppRil.this.mPendingPageRequest = null;
                        XmppRil.this.handleOneToOnePageRequest(pendingOneToOnePage);
                    }
                });
            } else {
                handleOneToOnePageRequest(pendingOneToOnePage);
            }
        }
    }

    /**
     * Sends the answer on the handler thread if the state allows it. Pages are answered through
     * respondToPendingPageRequest and forgotten. Upgrades get a ModifyPageIqResult for the active
     * sid under the saved packet ID. Accepting waits for full duplex with a 10 s expiry. Rejecting
     * an upgrade, or a null page, ends the call with cause 236.
     */
    private void respondToFullDuplex(final IQ page, final boolean accept,
            final int reason, final String text) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_ACCEPT_FULL_DUPLEX_EVENT)) {
                    OLog.d("XmppRil", "acceptFullDuplex request cannot be processed in "
                            + OmicronStates.getOmicronStateName()
                            + ", ignoring");
                    return;
                }
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                if(page instanceof OneToOnePageIq) {
                    if (accept) {
                        respondToPendingPageRequest();
                    } else {
                        respondToPendingPageRequest(false, reason, text);
                    }
                    mPendingPageRequest = null;
                } else {
                    // A fresh packet token is used for sending, but the reply carries the upgrade
                    // request's saved packet ID so the server can match it.
                    int packetToken = mPacketManager.nextPacketToken();
                    ModifyPageIqResult modifyIqResult;
                    if (accept) {
                        modifyIqResult = new ModifyPageIqResult(mActiveSignalingSid, true);
                    } else {
                        modifyIqResult = new ModifyPageIqResult(mActiveSignalingSid, false,
                                reason, text);
                    }
                    mTuentiClient.sendIq(packetToken, "result", "o1.dispatch.example",
                            modifyIqResult.getChildElementXML(), mPendingModifyPageIqId);
                }
                if (accept) {
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                    }
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                } else {
                    if (page == null || page instanceof ModifyPageIq) {
                        handleOmicronDispatchCallEnded(236, mActiveSignalingSid);
                    }
                }
            }
        });
    }

    private boolean connectionIsOpen() {
        return mXmppState == XmppState.OPEN;
    }

    private void scheduleKeepalive(long delayMillis) {
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", delayMillis);
    }

    /**
     * Pings only when nothing was sent for more than 3 s and the idle time has reached the
     * interval minus 3 s; otherwise the alarm is re-armed for the rest of the interval. With a 60
     * s interval and the last send 20 s ago, the re-arm is for 40 s; at 58 s a ping is sent. When
     * the connection is closed nothing is re-armed.
     */
    private void keepAlive(boolean forceSend) {
        cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
        mJingleHandler.removeMessages(JingleHandler.XMPP_EVENT_KEEPALIVE);

        boolean keepAliveSent = false;

        if (connectionIsOpen()) {
            long curTime = System.currentTimeMillis();

            long lastKeepalivePacketSent = mTuentiClient.getLastKeepalivePacketSentTime();
            long lastMessageOrPresencePacketSent = mTuentiClient.getNonKeepalivePacketActivityTime();

            long lastSent = Math.max(lastKeepalivePacketSent,
                    lastMessageOrPresencePacketSent);

            // forceSend measures idleness from non-keep-alive traffic only, so earlier keep-alives
            // do not hold the ping back.
            long timeSinceIdle = curTime
                    - (forceSend ? lastMessageOrPresencePacketSent : lastSent);
            long timeSinceLastActivity = curTime - lastSent;
            long timeSinceLastActivityInSecs = timeSinceLastActivity / 1000;

            if (timeSinceLastActivityInSecs > 3
                    && timeSinceIdle >= (XmppAccount.getXmppKeepAliveInterval() - 3000)) {
                sendKeepAlivePing();
                keepAliveSent = true;
            } else {
                long when = XmppAccount.getXmppKeepAliveInterval() - timeSinceLastActivity;
                scheduleKeepalive(when);
            }
        }

        // Without a ping, nothing would release the keep-alive lock later, so it is released here.
        // After a ping, the reply listener or the timeout releases it.
        if (!keepAliveSent) {
            releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
        }
    }

    /**
     * The reply is matched by packet token and IQ type. The 15 s timeout message starts a fresh
     * login unless the reply arrives first. The statistics logger also checks whether to push its
     * log.
     */
    private void sendKeepAlivePing() {
        int packetToken = mPacketManager.nextPacketToken();

        PingIq pingIq = new PingIq();
        pingIq.setType(IQ.Type.GET);
        pingIq.setTo(XmppAccount.getServiceName());
        pingIq.setPacketToken(packetToken);
        AndFilter pingFilter = new AndFilter(new PacketTokenFilter(pingIq.getPacketToken()),
                new PacketTypeFilter(IQ.class));
        mPacketManager.addPacketListener(mKeepAlivePacketListener, pingFilter);
        mTuentiClient.sendPingIq(packetToken, pingIq.getType().toString(),
                pingIq.getTo(), pingIq.getChildElementXML());

        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.XMPP_EVENT_KEEPALIVE_TIMEOUT, KEEPALIVE_PING_TIMEOUT);
        StatisticsLogger.getInstance().checkToPushLogToServer();
    }

    /**
     * Crowd addresses are sent as given and numbers are turned into jids. Only one expiry is kept:
     * a new request removes the previous one's timeout, and the first result removes the current
     * one. When the connection is closed, the caller is told at once instead.
     */
    @Override
    public void sendCapabilityReq(String id) {
        if (connectionIsOpen()) {
            if (!PttUtils.isValidCrowdAddress(id)) {
                id = DispatchNumberUtils.getJidFromUfmi(id);
            }

            mCapabilityRequestTimes.put(id, System.currentTimeMillis());

            int packetToken = mPacketManager.nextPacketToken();

            ContentCapReqIq contentCap = new ContentCapReqIq();
            contentCap.setType(IQ.Type.GET);
            contentCap.setTo("content.dispatch.example");
            contentCap.setForUser(id);
            contentCap.setPacketToken(packetToken);
            mTuentiClient.sendIq(packetToken, contentCap.getType().toString(),
                    contentCap.getTo(), contentCap.getChildElementXML());

            mJingleHandler.removeMessages(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT);
            final Message eventMsg = mJingleHandler.obtainMessage(JingleHandler.OMICRON_CONTENT_IQ_EXPIRED_EVENT, id);
            mJingleHandler.sendMessageDelayed(eventMsg, OMICRON_CONTENT_IQ_EXPIRED_TIMER);
        } else {
            notifyCapabilityRequestStatus(new CapbilityRequestStatus(
                    CapbilityRequestStatus.CapbilityRequestState.NO_XMPP_CONNECTION, id));
        }
    }

    private void sendContentStatusIqResult(String packetID, String status, String cid,
            String ctype, String user) {
        if (connectionIsOpen()) {
            ContentStatusIqResult contentStatusIqResult = new ContentStatusIqResult();
            contentStatusIqResult.setType(IQ.Type.RESULT);
            contentStatusIqResult.setPacketID(packetID);
            contentStatusIqResult.setTo("content.dispatch.example");
            contentStatusIqResult.setStatus(status);
            contentStatusIqResult.setCtype(ctype);
            contentStatusIqResult.setStatus(status);
            contentStatusIqResult.setCid(cid);
            contentStatusIqResult.setForUser(user);
            mTuentiClient.sendIq(-1, contentStatusIqResult.getType().toString(),
                    contentStatusIqResult.getTo(), contentStatusIqResult.getChildElementXML(),
                    contentStatusIqResult.getPacketID());
        }
    }

    /**
     * The lock times out after wakelockTimeout in every case; any other type value throws
     * IllegalArgumentException. Synchronized with releaseWakeLock, so isHeld and release cannot be
     * split by an acquire.
     */
    public synchronized void acquireWakeLock(int wakelockType, long wakelockTimeout) {
        if (wakelockType == XMPP_WAKELOCK_KEEPALIVE || wakelockType == XMPP_WAKELOCK_SOCKET_READ
                || wakelockType == XMPP_WAKELOCK_HANDLE_CONNECT
                || wakelockType == XMPP_WAKELOCK_DISCONNECT
                || wakelockType == XMPP_WAKELOCK_INCOMING_PAGE) {
            mXmppWakeLock[wakelockType].acquire(wakelockTimeout);
        } else {
            throw new IllegalArgumentException("invalid wakelockType: " + wakelockType);
        }
    }

    /**
     * Releases only a held lock, so a second release, or one after the timeout, does nothing.
     */
    public synchronized void releaseWakeLock(int wakelockType) {
        if (mXmppWakeLock[wakelockType].isHeld()) {
            mXmppWakeLock[wakelockType].release();
        }
    }

    public void fetchAddresses(boolean refresh) {
        mTuentiClient.fetch(refresh);
    }

    /**
     * Runs on the handler thread and answers the result message before the request goes out. With
     * a valid binding the request is sent at once, with a 10 s expiry (22 s for full duplex). With
     * a page waiting on its binding, the dial either yields to that page or is held. With no
     * binding the request is held and CREATE_AUDIOSTREAM starts one; while a binding is in
     * progress it is held.
     */
    @Override
    public void dialPrivate(final String targetUfmi, Message result, final boolean isFullDuplexCall) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException exception = null;
                if (!connectionIsOpen()) {
                    OLog.w(
                            "XmppRil",
                            "cannot send, xmpp is not connected ("
                                    + mXmppState + ")");
                    // A closed connection also resets the state to idle, and the state check after
                    // it can replace the error code.
                    exception = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT)) {
                    OLog.d("XmppRil", "dialPrivate request cannot be processed in the" +
                            " current state: " + OmicronStates.getOmicronCurrentState());
                    exception = CommandException.fromRilErrno(100, 34048);
                }

                openP2pChannel(targetUfmi);
                mActivePrivateCallAddress = targetUfmi;
                mAudioClient.setCallJid(bareJidToJingleJid(targetUfmi));

                if (result != null) {
                    AsyncResult.forMessage(result, null, exception);
                    result.sendToTarget();
                }
                if (exception != null) {
                    return;
                }
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_STATE, OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT);
                }
                notifyDispatchCallSent(targetUfmi, 1, 1);

                // The full target jid is the dialled number at the account domain.
                String target = targetUfmi + "@" + XmppAccount.getDomain();

                StartOneToOneIq startOneToOneIq = new StartOneToOneIq();
                startOneToOneIq.setType(IQ.Type.SET);
                startOneToOneIq.setTo("o1.dispatch.example");
                startOneToOneIq.setPacketToken(mPacketManager.nextPacketToken());
                // The p2p permission and channel come from this device's own state now; the
                // server's answer later replaces mIsP2pAllowed.
                startOneToOneIq.setP2pCapable(isSelfP2PAllowed());
                mIsP2pAllowed = isSelfP2PAllowed();
                int callChannel = getFloorChannel();
                startOneToOneIq.setCallChannel(callChannel);
                mOriginatedCallInP2pChannel = (callChannel == 128);
                startOneToOneIq.setTarget(target);
                startOneToOneIq.setFullDuplex(isFullDuplexCall);
                CapabilityManager capMgr = CapabilityManager.getInstance(mContext);
                startOneToOneIq.setEncryptionCapable(capMgr.isSelfEncryptionCapable());
                startOneToOneIq.setRecordingCall(CallRecorderManager.canRecordCalls(mContext));
                // Binding states: 0 = not bound, 1 = binding in progress, 2 = bound
                if (mBindingState == BINDING_STATE_VALID) {
                    sApp.getIpDispatch().stopSandPing(1);

                    startOneToOneIq.setReflexiveAddress(mReflexiveAddress);
                    startOneToOneIq.setRelayServer(mActiveRelayHostAddress);

                    mTuentiClient.sendIq(startOneToOneIq.getPacketToken(),
                            startOneToOneIq.getType().toString(), "o1.dispatch.example",
                            startOneToOneIq.getChildElementXML());

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
                    }

                    mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                    long delay = isFullDuplexCall ? OMICRON_FD_RINGING_EXPIRED_TIMER : OMICRON_CALL_STATE_EXPIRED_TIMER;
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, delay);
                } else if (mPendingPageRequest != null) {
                    // A page is being bound. If it comes from the number being dialled, the page
                    // goes on and this dial is absorbed into it without an extra notification.
                    // Otherwise the page is rejected busy and this request waits;
                    // handleBindingSuccess sends it when the binding finishes.
                    synchronized (mOmicronStateUpdateLock) {
                        if (StringUtils.parseName(mPendingPageRequest.originator).
                                equals(StringUtils.parseName(target))) {
                            mBlockNotificationToUi = true;
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE, OmicronStates.EVENT_NONE);
                        } else {
                            mPendingCallRequest = startOneToOneIq;
                            respondToPendingPageRequest(false, DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL, "target-busy-in-another-call");
                            mPendingPageRequest = null;
                            mActiveSignalingSid = null;
                        }
                    }
                } else if (mBindingState == BINDING_STATE_IDLE) {
                    mPendingCallRequest = startOneToOneIq;
                    mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                    AudioQualityIndicationParams params = new AudioQualityIndicationParams(
                            isFullDuplexCall
                                    ? AudioQualityIndicationParams.CallType.FullDuplex
                                    : AudioQualityIndicationParams.CallType.Private, targetUfmi);
                    mJingleHandler.sendMessage(mJingleHandler.obtainMessage(JingleHandler.CREATE_AUDIOSTREAM, params));
                } else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                    mPendingCallRequest = startOneToOneIq;
                }
            }
        });
    }

    /**
     * Adds the dispatch domain when the string lacks it, and the omicron-1 resource when it does
     * not end with it, so a full jid passes through unchanged. The argument must not be null.
     */
    private String bareJidToJingleJid(String bareJid) {
        if (!bareJid.contains("@dispatch.example")) {
            bareJid = bareJid + "@dispatch.example";
        }
        if (!bareJid.endsWith("/omicron-1")) {
            bareJid += "/omicron-1";
        }
        return bareJid;
    }

    // 128 selects the peer-to-peer channel, 1 the server channel
    private int getFloorChannel() {
        int callChannel = TextUtils.isEmpty(mActivePrivateCallAddress)
                || !mIsP2pAllowed ? 1 : 128;
        if (callChannel == 128) {
            String fullJid = bareJidToJingleJid(mActivePrivateCallAddress);

            // A ready candidate entry for the peer is also needed; a missing or false entry means
            // the relay channel.
            synchronized (mP2pCallLock) {
                if (!mP2pConnections.containsKey(fullJid)
                        || !mP2pConnections.get(fullJid).booleanValue()) {
                    callChannel = 1;
                }
            }
        }
        return callChannel;
    }

    /**
     * All three checks run and the last failing one sets the error. The result message is answered
     * before the floor request is sent. On success the state waits for the floor with a 10 s
     * expiry.
     */
    @Override
    public void requestFloor(Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException error = null;
                if (!connectionIsOpen()) {
                    error = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }

                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    error = CommandException.fromRilErrno(100, 33952);
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_REQUEST_FLOOR_EVENT)) {
                    OLog.d("XmppRil", "requestFloor request cannot be processed in" +
                            " the current state .. rejecting the request");
                    error = CommandException.fromRilErrno(100, 34048);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, error);
                    result.sendToTarget();
                }
                if (error != null) {
                    return;
                }

                RequestFloor requestFloor = new RequestFloor(mActiveSignalingSid);
                requestFloor.setCallChannel(getFloorChannel());
                mTuentiClient.sendRawMessage("o1.dispatch.example", requestFloor.toXML());

                synchronized (mOmicronStateUpdateLock){
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FLOOR_STATE, OmicronStates.EVENT_NONE);
                }
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
            }
        });
    }

    /**
     * Checks as requestFloor does, then stops the stream and sends the release. The in-call idle
     * expiry is 19 s during a crowd call and 10 s otherwise.
     */
    @Override
    public void releaseFloor(Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException error = null;
                if (!connectionIsOpen()) {
                    error = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }

                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    error = CommandException.fromRilErrno(100, 33952);
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_RELEASE_FLOOR_EVENT)) {
                    OLog.d("XmppRil", "releaseFloor request cannot be processed in" +
                            " the current state .. rejecting the request");
                    error = CommandException.fromRilErrno(100, 34048);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, error);
                    result.sendToTarget();
                }
                if (error != null) {
                    return;
                }
                if (OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_TALKING_STATE) {
                    notifyDispatchCallStateChanged(1032, 1);
                }
                cancelCallQualityTimer();
                mLastReceivedCallQuality = AudioQuality.UNKNOWN;

                mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                ReleaseFloor releaseFloor = new ReleaseFloor(mActiveSignalingSid);
                releaseFloor.setCallChannel(getFloorChannel());
                mTuentiClient.sendRawMessage("o1.dispatch.example", releaseFloor.toXML());

                synchronized (mOmicronStateUpdateLock){
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                }
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                int delay = MainApp.getCurrentDispatchConnection() instanceof CrowdCallConnection
                        ? 19000
                                : OMICRON_CALL_STATE_EXPIRED_TIMER;
                mJingleHandler.sendEmptyMessageDelayed(
                        JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, delay);
            }
        });
    }

    /**
     * Checks as requestFloor does, then stops the stream, sends the upgrade and waits 22 s for
     * full duplex.
     */
    @Override
    public void upgradeToFullDuplex(Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException error = null;
                if (!connectionIsOpen()) {
                    error = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }

                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil", "mActiveSignalingSid is null, ignoring request");
                    error = CommandException.fromRilErrno(100, 33952);
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT)) {
                    OLog.d("XmppRil", "upgradeToFulDuplex request cannot be processed in" +
                            " the current state .. rejecting the request");
                    error = CommandException.fromRilErrno(100, 34048);
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, error);
                    result.sendToTarget();
                }
                if (error != null) {
                    return;
                }

                mAudioClient.setVoiceStreamState(0, mAudioTransportType, 0);
                UpgradeToFullDuplex upgradeToFullDuplex = new UpgradeToFullDuplex(mActiveSignalingSid);
                mTuentiClient.sendRawMessage(
                        "o1.dispatch.example",
                        upgradeToFullDuplex.toXML());

                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                }
                notifyDispatchCallStateChanged(1100, 1);
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_FD_RINGING_EXPIRED_TIMER);
            }
        });
    }

    @Override
    public void hangupDispatch(Message result) {
        hangupDispatch(result, null);
    }

    /**
     * When the connection is closed, the result gets an error and the state goes idle; without an
     * active sid the same happens with another code. Otherwise an abort is sent, the state set to
     * in-call idle and the call ended with cause 128. postExecute is posted after that posted end
     * task, so it runs once the call has fully ended.
     */
    private void hangupDispatch(Message result, final Runnable postExecute) {

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException ex = null;

                if (!connectionIsOpen()) {
                    OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state="
                            + XmppRil.this.mXmppState);
                    ex = CommandException.fromRilErrno(100, 34050);

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                    return;
                }

                if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_ABORT_CALL_EVENT)) {
                    OLog.d("XmppRil",
                            "hangupDispatch request cannot be processed in the current state .. ignoring the request");
                    return;
                }

                if (mActiveSignalingSid == null) {
                    OLog.d("XmppRil",
                            "mActiveSignalingSid is null, end the call since cannot send Abort");
                    ex = CommandException.fromRilErrno(100, 33024);

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ex);
                        result.sendToTarget();
                    }
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                    return;
                }

                abortCall(mActiveSignalingSid, false);

                if (mOriginatedP2pSid != null) {
                    mDidHangup = true;
                }

                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IN_CALL_IDLE_STATE, OmicronStates.EVENT_NONE);
                }

                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

                handleOmicronDispatchCallEnded(128, mActiveSignalingSid);

                if (postExecute != null)
                    mJingleHandler.post(postExecute);

            }
        });

    }

    private void handleOmicronDispatchCallEnded(final int rrcause, final String SID) {
        handleOmicronDispatchCallEnded(rrcause, SID, false);
    }

    /**
     * Posted, so it runs after the current handler task. A pending page or upgrade with this sid
     * clears its notification, and a matching pending page is dropped and the other technology
     * unmasked. The rest runs only when no sid is active or the sid matches, so a null SID ends a
     * call only if none is active.
     */
    private void handleOmicronDispatchCallEnded(final int rrcause, final String SID,
                                                final boolean destroyAudioStreamImmediately) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mPendingPageRequest != null && mPendingPageRequest.sid.equals(SID)) || (mPendingModifyPageRequest != null && mPendingModifyPageRequest.sid.equals(SID))) {
                    CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
                }
                OLog.d("XmppRil", "Call End:  code=" + rrcause + " in: "
                        + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));
                OLog.d("XmppRil", "Call End:  reason= "
                        + DispatchCallFailCauseNetworkTerm.rrcauseToString(rrcause));

                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

                if ((mPendingPageRequest != null) && mPendingPageRequest.sid.equals(SID)) {
                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(
                            Dispatch.Technology.OMICRON, false);
                }

                if ((mActiveSignalingSid != null) && !mActiveSignalingSid.equals(SID)) {
                    // Drop incoming SIDs that doesn't belong to currently
                    // handled session
                    return;
                }

                if (OmicronStates.getOmicronCurrentState() != OmicronStates.PC_OMICRON_IDLE_STATE) {
                    mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
                    // Rejoin pages pass true, so the stream is destroyed in this task, before the
                    // crowd page task posted after it runs.
                    if(destroyAudioStreamImmediately) {
                        destroyAudioStream();
                    }
                    else {
                        mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);
                    }
                    // Unless the call was already idle, the cause is passed up narrowed to a char.
                    // Call fields are then reset in every case that got this far.
                    notifyCallEnded((char) rrcause);
                }
                mActiveSignalingSid = null;
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                }
                mActivePrivateCallAddress = null;
                mAudioClient.setCallID(0L);
                mAudioClient.setCallJid(null);
                mIsFirstFloor = true;
                mOriginatedCallInP2pChannel = false;
            }
        });
    }

    /**
     * Ends an outgoing or incoming call alert: the state goes back to idle, the cause is passed up
     * and the expiry removed. It runs on whatever thread calls it.
     */
    protected void handleCallAlertEnded(int cause) {
        mCallAlertState = MO_CALL_ALERT_STATE_IDLE;

        notifyCallEnded((char) cause);
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
    }

    /**
     * Elapsed-realtime start of the handler message now being processed, or 0 when idle, so a
     * watchdog can see how long one message has been running.
     */
    public long getWatchDogTimestamp() {
        return mWatchDogTimestamp;
    }

    /**
     * Configured only when XMPP settings exist and the initial config registration stored the
     * string "true".
     */
    @Override
    public boolean isInterfaceConfigured() {
        String isInitialConfigRegComplete = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_config_reg_initial_complete", "");
        OLog.v("XmppRil",
                "isInterfaceConfigured, isInitialConfigRegComplete="
                        + isInitialConfigRegComplete + ", isXmppConfigured="
                        + XmppAccount.isXmppConfigured());
        return (XmppAccount.isXmppConfigured() && isInitialConfigRegComplete.equals("true"));
    }

    /**
     * Only the registration flag is passed on, and attachInternal only logs it.
     */
    @Override
    public void attach(int index, boolean b, boolean isInitialRegistration, int attachReason) {
        attachInternal(isInitialRegistration);
    }

    /**
     * Restarts a live or starting connection. DISCONNECT is queued before CONNECT, so logout runs
     * first on the handler thread. In any other state nothing happens.
     */
    public void reattach() {
        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING
                || mXmppState == XmppState.START) {
            detachInternal();
            attachInternal(false);
        }
    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.OMICRON;
    }

    @Override
    public void affiliateGroup(String groupId, Message result) {
        throw new UnsupportedOperationException(
                "API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public String getDispatchId() {
        return XmppAccount.getUsername();
    }

    /**
     * Only logs; this class reads masks from mServiceMaskTracker instead.
     */
    @Override
    public void maskService(int service, boolean on) {
        OLog.d("XmppRil",
                "maskService, "
                        + (on ? "mask " : "unmask ")
                        + "service=" +
                        ServiceMask.serviceToString(service));
    }

    @Override
    public void setTalkgroupSilent(boolean silent) {
        OLog.e("XmppRil",
                "setTalkgroupSilent API is currently unsupported for non-NDM technologies!");
    }

    @Override
    public void dialGroup(int groupType, int groupId, Message result) {
        unsupported(result);
    }

    /**
     * Checks stop at the first failure: closed connection, wrong state, empty crowd address. On
     * success the crowd start request carries the local crowd version. It is sent now when bound,
     * or held until the binding started here, or the one already running, completes.
     */
    @Override
    public void dialCrowd(final String crowdAddress, Message result) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                CommandException ex = null;

                if (!connectionIsOpen()) {
                    OLog.w("XmppRil",
                            "dialCrowd, Not connected; state: "
                                    + String.valueOf(mXmppState));
                    ex = CommandException.fromRilErrno(100, 34050);
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                } else if (!OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_START_CALL_REQUEST_EVENT)) {
                    OLog.e("XmppRil", "Invalid state: " + OmicronStates.getOmicronCurrentState());
                    ex = CommandException.fromRilErrno(100, 34048);
                } else if (TextUtils.isEmpty(crowdAddress)) {
                    OLog.e("XmppRil", "Invalid parameter crowdId (empty)");
                    ex = CommandException.fromRilErrno(100, 34048);

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                    }
                }

                if (result != null) {
                    AsyncResult.forMessage(result, null, ex);
                    result.sendToTarget();
                }

                if (ex != null) {
                    // any errors would be a dead-end
                    return;
                }

                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_START_CALL_REQ_STATE, OmicronStates.CC_OMICRON_START_CALL_REQUEST_EVENT);
                }
                notifyDispatchCallSent(crowdAddress, 100, 1);
                mPendingParticipantStatusGroup = null;

                StartCrowdCallIq iq = new StartCrowdCallIq();

                int packetToken = mPacketManager.nextPacketToken();
                iq.setTo("o1.ptt-server.example");
                iq.setType(IQ.Type.SET);
                iq.setCrowdId(crowdAddress);
                // The local crowd version lets the server detect an out-of-date member list.
                iq.setCrowdVersion(getCrowdDAO().getCrowdVersion(mContext, crowdAddress));
                iq.setRelayServer(mActiveRelayHostAddress);
                iq.setPacketToken(packetToken);
                iq.setEncryptionCapable(CapabilityManager.getInstance(mContext)
                        .isSelfEncryptionCapable());
                iq.setRecordingCall(CallRecorderManager.canRecordCalls(mContext)
                        || CallRecorderManager.canRecordAutoVoiceNote(mContext, crowdAddress));

                if (mBindingState == BINDING_STATE_IDLE) {
                    // request registration
                    mPendingCallRequest = iq;
                    mJingleHandler.removeMessages(JingleHandler.CREATE_AUDIOSTREAM);
                    mJingleHandler.sendEmptyMessage(JingleHandler.CREATE_AUDIOSTREAM);

                } else if (mBindingState == BINDING_STATE_IN_PROGRESS) {
                    // wait for registration, then send iq
                    mPendingCallRequest = iq;

                } else {
                    // already bound, send iq now
                    iq.setReflexiveAddress(mReflexiveAddress);
                    iq.setRelayServer(mActiveRelayHostAddress);
                    sendStartCrowdCallIq(iq);
                }

            }
        });
    }

    /**
     * Runs on the caller's thread, not the handler. Both checks run and the last error wins. The
     * alert is sent at once without a binding. A result IQ ends it through handleCallAlertEnded;
     * otherwise the 10 s expiry ends it with cause 192.
     */
    @Override
    public void dialCallAlert(String address, Message result) {
        CommandException ex = null;

        if (!connectionIsOpen()) {
            OLog.w("XmppRil", "cannot send, xmpp is not connected (" + mXmppState + ")");
            ex = CommandException.fromRilErrno(100, 34050);
        }

        if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
            OLog.d("XmppRil", "dialCallAlert request cannot be processed in the current state: " +
                    mCallAlertState);
            ex = CommandException.fromRilErrno(100, 34048);
        }

        if (result != null) {
            AsyncResult.forMessage(result, null, ex);
            result.sendToTarget();
        }

        if (ex != null) {
            return;
        }

        String fullTarget = address + "@" + XmppAccount.getDomain();

        StartCallAlertIq iq = new StartCallAlertIq();
        int packetToken = mPacketManager.nextPacketToken();

        iq.setTo("o1.ptt-server.example");
        iq.setType(IQ.Type.SET);
        iq.setTarget(fullTarget);
        iq.setPacketToken(packetToken);

        mTuentiClient.sendIq(packetToken, iq.getType().toString(), iq.getTo(),
                iq.getChildElementXML());

        notifyDispatchCallSent(fullTarget, 2, 1);

        mCallAlertState = MO_CALL_ALERT_STATE_ACTIVE;
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
    }

    @Override
    public void requestFloor(int classToken, Message result) {
        requestFloor(result);
    }

    @Override
    public void releaseFloor(int classToken, Message result) {
        releaseFloor(result);
    }

    @Override
    public void hangupDispatch(int classToken, Message result) {
        OLog.v("XmppRil", "hangupDispatch");
        hangupDispatch(result);
    }

    @Override
    public void detach(Message result, boolean notifyServer) {
        detachInternal();
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public boolean isAuthorized() {
        return isConnected();
    }

    @Override
    public void setNativeLogLevel(int level) {
        mAudioClient.setNativeLogLevel(level);
    }

    /**
     * Try different classes that are used in different phones
     *
     * @return true/false whether class is loaded or not
     */
    private boolean loadQcRilClass() {
        boolean isQcRilClassLoaded = false;
        boolean qcLoadSet1 = false;
        boolean qcLoadSet2 = false;

        if (checkManufactureCompatibility()) {
            qcLoadSet1 = loadQcRilClassAttempt1();
            if(!qcLoadSet1) {
                qcLoadSet2 = loadQcRilClassAttempt2();
            }
        }

        isQcRilClassLoaded = qcLoadSet1 || qcLoadSet2;

        if (isQcRilClassLoaded) {
            OLog.d("XmppRil", "QcRilHook class loaded successfully. Set1 =" + qcLoadSet1
                    + ", Set2 = " + qcLoadSet2);
        } else {
            OLog.d("XmppRil", "QcRilHook class loading failed. Fast dormancy disabled.");
        }

        return isQcRilClassLoaded;
    }

    /**
     * First hook class name, built with its no-argument constructor; any failure leaves the result
     * false.
     */
    private boolean loadQcRilClassAttempt1() {
        boolean classLoad = false;
        try {
            mQcRilHookClass = Class
                    .forName("com.android.qualcomm.qcrilhook.QcRilHook", true, new PathClassLoader(
                            "/system/framework/qcrilhook.jar", ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod(
                    "qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            mQcRilHookObject = mQcRilHookClass.newInstance();
            classLoad = true;
        } catch (Exception e) {
            OLog.e("XmppRil", "loadQcRilClassAttemp1(): " + e.toString());
        }
        return classLoad;
    }

    /**
     * Second hook class name, built with a constructor that takes a Context; any failure turns the
     * result false.
     */
    private boolean loadQcRilClassAttempt2() {
        boolean classLoad = true;
        try {
            mQcRilHookClass = Class
                    .forName("com.qualcomm.qcrilhook.QcRilHook", true, new PathClassLoader(
                            "/system/framework/qcrilhook.jar", ClassLoader.getSystemClassLoader()));
            mQcRilGoDormantMethod = mQcRilHookClass.getDeclaredMethod(
                    "qcRilGoDormant", String.class);
            mQcRilGoDormantMethod.setAccessible(true);
            Constructor con = mQcRilHookClass.getConstructor(Context.class);
            mQcRilHookObject = con.newInstance(mContext);
        } catch (Exception e) {
            OLog.e("XmppRil", "loadQcRilClassAttemp2():" + e.toString());
            classLoad = false;
        }
        return classLoad;
    }

    /**
     * For one manufacturer the hook is used only if an extra class also loads from the same jar;
     * all other manufacturers pass.
     */
    private boolean checkManufactureCompatibility() {
        boolean isCompatible = true;
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("sony")) {
            try {
                Class.forName("com.sonyericsson.android.semcrilextension.IQcSemcService", true,
                        new PathClassLoader("/system/framework/qcrilhook.jar", ClassLoader
                                .getSystemClassLoader()));
            } catch (Exception e) {
                OLog.d("XmppRil", "Sony fails check: " + e.toString());
                isCompatible = false;
            }
        }
        OLog.d("XmppRil", "checkManufactureCompatiability():" + isCompatible);
        return isCompatible;
    }

    // Schedules a QcRilHook fast dormancy request on UMTS/HSPA mobile networks
    @Override
    public synchronized void voteToGoDormant() {
        // The first call loads the hook, whatever the network. Synchronized, so concurrent callers
        // cannot load it twice.
        if (!mQcRilClassLoaded) {
            mFastDormancyCapable = loadQcRilClass();
            mQcRilClassLoaded = true;
        }

        // Votes only when the dispatch network type is 0 and the telephony type is UMTS, HSDPA,
        // HSUPA, HSPA or HSPA+, and never while a phone call is off hook.
        if ((mFastDormancyCapable) &&
                (sApp.ipDispatch.getIpDispatchNetworkType() == 0)) {
            int networkType = TelephonyUtils.getNetworkType(mContext);
            if ((networkType == TelephonyManager.NETWORK_TYPE_HSDPA)
                    || (networkType == TelephonyManager.NETWORK_TYPE_HSPA)
                    || (networkType == TelephonyManager.NETWORK_TYPE_HSPAP
                    || (networkType == TelephonyManager.NETWORK_TYPE_UMTS))
                    || (networkType == TelephonyManager.NETWORK_TYPE_HSUPA)) {

                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                    mJingleHandler
                            .sendMessageDelayed(
                                    mJingleHandler
                                            .obtainMessage(JingleHandler.DETERMINE_TO_GO_DORMANT),
                                    MONITOR_RXTX_PKTS_INTERVAL_MILLIS);
                    // The counters are sampled right after the decision message is queued; it runs
                    // 1 s later on the handler thread.
                    mTxPkts = TrafficStats.getMobileTxPackets();
                    mRxPkts = TrafficStats.getMobileRxPackets();
                } else {
                    OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent voice call");
                }
            }
        }
    }

    /**
     * This function checks if P2P channel is down and if there was an ongoing call in P2P
     * channel. If so, it reverts back to Relay channel.
     */
    private void revertVoiceStreamChannelToRelay(String p2pPeerAddress) {
        // p2p option died - revert to relay channel
        if ((mActivePrivateCallAddress != null)
                && (p2pPeerAddress.equals(bareJidToJingleJid(mActivePrivateCallAddress)))
                && (mAudioTransportType == 128)) {
            // Each active audio mode is restarted on the relay with the same vocoder; in other
            // states only the channel value changes before the binder is told.
            OLog.w("XmppRil", "P2p channel died. Reverting back to relay");
            mAudioTransportType = 1;
            switch (OmicronStates.getOmicronCurrentState()) {
                case OmicronStates.PC_OMICRON_TALKING_STATE:
                    mAudioClient.setVoiceStreamState(1,
                            mAudioTransportType, mVocoder, parseAndConfigureVocoderOptions(
                                    mVocoder, mVocoderOptions));
                    break;
                case OmicronStates.PC_OMICRON_LISTENING_STATE:
                    mAudioClient.setVoiceStreamState(2,
                            mAudioTransportType, mVocoder, parseAndConfigureVocoderOptions(mVocoder,
                                    mVocoderOptions));
                    break;
                case OmicronStates.PC_OMICRON_FULL_DUPLEX_STATE:
                    mAudioClient.setVoiceStreamStateDuplex(3,
                            mAudioTransportType, mVocoder, MainApp.getInstance()
                                    .getApplicationContext());
                    break;
                default:
                    break;
            }
            MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
            if (binder != null) {
                binder.updateCallChannel(mAudioTransportType);
            }
        }
    }

    /**
     * Resets retry state, starts the keep-alive alarm and reports service up. It then tears down
     * p2p calls left from the previous session: call ids are collected under mP2pCallLock, and the
     * calls are ended after the lock is released.
     */
    private void handleLoggedIn() {
        // Reset retransmission counter
        mIsXmppAttachingOrRetrying = false;
        mXmppConnectionAttempts = 0;
        OLog.customerKpi("Successfully registered with Omega server", Dispatch.Technology.NDM);
        logRegistrationKpi(XmppAccount.getUsername());

        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", XmppAccount.getXmppKeepAliveInterval());
        // Release lock and notify ServiceState
        notifyServiceChanged(true, 0);
        releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);

        // Close all p2p calls created in the previous session
        closeOutgoingP2pChannel(true);
        List<Long> callIds = new ArrayList<>();
        synchronized (mP2pCallLock) {
            for (int i = 0; i < mP2pReceivedCallIdToJingleId.size(); i++) {
                callIds.add(mP2pReceivedCallIdToJingleId.keyAt(i));
            }
            mP2pConnections.clear();
            mP2pReceivedCallIdToJingleId.clear();
            mOriginatedP2pSid = null;
            mOriginatedP2pTarget = null;
        }
        OLog.d("XmppRil", "handleLoggedIn. Clearing opened p2p calls: " + callIds);
        for (long callId : callIds) {
            mTuentiClient.endCall(callId);
        }
    }

    /**
     * Counts the attempt before logging in; handleLoggedIn resets the count. Any reconnect alarm
     * is cancelled first. Without telephony permission the attach is abandoned and the service
     * reported down.
     */
    private void handleLogin(final Connection connection) {
        cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");

        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
            OLog.d("XmppRil", "handleLogin, already opening or open, connecting anyway");
        }

        ++mXmppConnectionAttempts;
        int portAllocatorFlags = 0;
        String portAllocatorFlagsString = "0";
        try {
            portAllocatorFlags = Integer.parseInt(portAllocatorFlagsString);
        } catch (NumberFormatException e) {
            OLog.e("XmppRil", "handleLogin, invalid int for portAllocatorFlagsString, " + portAllocatorFlagsString);
        }
        final int finalPortAllocatorFlags = portAllocatorFlags;

        if (PermissionManager.hasTelephonyPermission(mContext)) {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            String deviceIdValue = "";
            // The device id is read only below Android Q and is left empty otherwise.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                deviceIdValue = telephonyManager.getDeviceId();
            }

            final String deviceId = deviceIdValue;
            // With Google Play services available, login waits for the Firebase token and uses an
            // empty token on failure. The task listeners run on the main thread, so the login then
            // happens there rather than on JingleHandler.
            if (isGooglePlayServicesAvailable(mContext)) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                nativeLogin(connection, finalPortAllocatorFlags, deviceId, telephonyManager, instanceIdResult.getToken());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                nativeLogin(connection, finalPortAllocatorFlags, deviceId, telephonyManager, "");
                            }
                        });
            } else {
                nativeLogin(connection, portAllocatorFlags, deviceId, telephonyManager, "");
            }
        } else {
            OLog.w("XmppRil", "handleLogin, telephony permission not granted");
            mIsXmppAttachingOrRetrying = false;
            notifyServiceChanged(false, 0);
            releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
        }
    }

    /**
     * Passes the connection settings, device id, network type, operator, roaming flag and timezone
     * offset to the client, then starts the audio client's XMPP connection.
     */
    public void nativeLogin(Connection connection, int portAllocatorFlags,
                            String deviceId, TelephonyManager telephonyManager,
                            String firebaseToken) {
        mTuentiClient.login(connection.getUsername(), connection.getPassword(), connection.getResource(),
                                    connection.getStunHost(), connection.getRelayHost(), connection.getTurnHost(),
                                    connection.getTurnUsername(), connection.getTurnPassword(), connection.getXmppHost(),
                                    connection.getXmppPort(), connection.getXmppUseSsl(), portAllocatorFlags, false,
                                    deviceId, String.valueOf(OmegaCdrUtils.getNetworkTechnologyType(mContext).ordinal()),
                                    telephonyManager.getNetworkOperator(), telephonyManager.isNetworkRoaming(),
                                    OmegaCdrUtils.getCurrentTimezoneOffset(),
                                    String.valueOf(OmegaCdr.OperatingSystem.ANDROID.ordinal()),
                                    "OMEGA-6-10-0-37",
                                    "com.motorola.mototalk",
                                    firebaseToken,
                                    "production");

        processPostLogin();
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Uses the current attempt count: 2 gives 10 s, 5 gives 30 s, and 20 gives a random 10 to 310
     * s. Above 1000 nothing is armed and the attach-or-retry flag is cleared, so a manual attach
     * can start again.
     */
    void scheduleXmppReconnection() {
        int reconnectInterval = 0;
        if (mXmppConnectionAttempts < MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
            reconnectInterval = 10;
        } else if (mXmppConnectionAttempts < LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS) {
            reconnectInterval = 30;
        } else if (mXmppConnectionAttempts <= MAX_XMPP_CONNECTION_ATTEMPTS) {
            reconnectInterval = 10 + mRandomGenerator.nextInt(300 + 1);
        }

        if (reconnectInterval > 0) {
            OLog.d("XmppRil", "scheduling reconnection to XMPP Server in " + reconnectInterval +
                    " seconds (numAttempts=" + mXmppConnectionAttempts + ")");
            setAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM", reconnectInterval * 1000);
        } else {
            OLog.w("XmppRil", "reached max connections attempts (" + mXmppConnectionAttempts + "), giving up!");
            mIsXmppAttachingOrRetrying = false;
        }
    }

    /**
     * Keyed by action with request code 0, so arming the same action again replaces the earlier
     * alarm. The delay counts from elapsed realtime and wakes the device; from Android M the alarm
     * also fires in idle mode.
     */
    public void setAlarm(String action, long delay) {
        Intent intent = new Intent(action);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delay, pi);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay, pi);
            }
        }
    }

    /**
     * Cancels the alarm and then the PendingIntent itself, so a later getBroadcast makes a fresh
     * one.
     */
    public void cancelAlarm(String action) {
        Intent intent = new Intent(action);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
        pi.cancel();
    }

    public XmppState getState() {
        return mXmppState;
    }

    /**
     * The KPI line holds OMICRON_REGISTERED, the user name, the network description (or UNKNOWN),
     * the operator name and then sAppInfo.
     */
    public void logRegistrationKpi(String username) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("OMICRON_REGISTERED,").append(username);
        if (sApp.ipDispatch != null) {
            messageBuilder.append(",").append(sApp.ipDispatch.getIpDispatchNetworkDescription());
        } else {
            messageBuilder.append(",UNKNOWN");
            OLog.e("XmppRil", "ipDispatch is NULL, cannot get network description");
        }

        messageBuilder.append(",").append(TelephonyUtils.getNetworkOperatorName(mContext))
                .append(sAppInfo);
        OLog.customerKpi(messageBuilder.toString(), Dispatch.Technology.OMICRON);
    }

    /**
     * Sends a crowd start request, moves to the request-sent state and arms the 10 s expiry;
     * callers fill in the reflexive address and relay first.
     */
    private void sendStartCrowdCallIq(final StartCrowdCallIq sipt) {
        mTuentiClient.sendIq(sipt.getPacketToken(), sipt.getType().toString(), sipt.getTo(),
                sipt.getChildElementXML());

        synchronized (mOmicronStateUpdateLock) {
            OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
        }
        mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
    }

    private void respondToPendingPageRequest() {
        respondToPendingPageRequest(true, 0, "");
    }

    /**
     * Answers mPendingPageRequest; nothing is sent when none is pending. Accepting gives the
     * reflexive address and, for private calls, the floor channel. Rejecting sends an empty
     * address and channel -1. Crowd answers use the rejoin form for rejoin pages and carry the
     * reason but not callEndCode.
     */
    private void respondToPendingPageRequest(boolean accept, int callEndCode,
                                             String callEndReason) {
        int floorChannel;
        String reflexiveAddress;

        if (accept) {
            reflexiveAddress = mReflexiveAddress;
            floorChannel = getFloorChannel();
        } else {
            reflexiveAddress = "";
            floorChannel = -1;
        }

        boolean isSelfEncryptionCapable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        boolean isSendRecordingCapable = CallRecorderManager.canRecordCalls(mContext);

        IQ iqResult = null;
        if (mPendingPageRequest instanceof OneToOnePageIq) {
            iqResult = new OneToOnePageIqResult((OneToOnePageIq) mPendingPageRequest, accept,
                    reflexiveAddress, "", callEndCode, callEndReason, floorChannel, isSelfEncryptionCapable, isSendRecordingCapable);
        } else if (mPendingPageRequest instanceof CrowdCallPageIq) {
            CrowdCallPageIq crowdPageIq = (CrowdCallPageIq) mPendingPageRequest;
            if (!crowdPageIq.isRejoin()) {
                iqResult = new CrowdCallPageIqResult(crowdPageIq, accept, reflexiveAddress, callEndReason, isSelfEncryptionCapable, isSendRecordingCapable);
            } else {
                iqResult = new RejoinCrowdCallPageIqResult(crowdPageIq, accept, reflexiveAddress, callEndReason, isSelfEncryptionCapable, isSendRecordingCapable);
            }
        }
        if (iqResult != null) {
            mTuentiClient.sendIq(-1, iqResult.getType().toString(), iqResult.getTo(),
                    iqResult.getChildElementXML(), iqResult.getPacketID());
        }
    }

    /**
     * Rings with type 99 and sends four status entries: the first argument as types 0 and 11, "1"
     * as type 9, and the second argument as type 12. The page handlers pass the page originator
     * first and the crowd address second.
     */
    protected void notifyIncomingCrowdCall(String crowdId, String alias) {
        notifyRing(99);
        ArrayList<CallStatusData> values = new ArrayList<>(6);

        CallStatusData statusData = new CallStatusData();
        statusData.data = crowdId;
        statusData.type = 0;
        values.add(statusData);

        statusData = new CallStatusData();
        statusData.data = crowdId;
        statusData.type = 11;
        values.add(statusData);

        statusData = new CallStatusData();
        statusData.data = Integer.valueOf(1).toString();
        statusData.type = 9;
        values.add(statusData);

        statusData = new CallStatusData();
        statusData.data = alias;
        statusData.type = 12;
        values.add(statusData);

        if (mCallStatusRegistrant != null) {
            mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, values, null));
        }
    }

    /**
     * Relays call quality data from the underlying xmpp stack to upper layers.
     *
     * @param newQuality The call's quality indicator.
     */
    @Override
    public void notifyListenerAudioQualityScore(AudioQuality newQuality) {
        // only notify quality values when this device handles call quality
        if (mCallQualitySelfCapable) {
            // After FAIR, a POOR score is shown as FAIR; after GOOD or UNKNOWN, any score shows as
            // GOOD; after POOR, the score is shown as is. The raw score is stored. With no scores
            // from the audio client, the timer chain started by a talking floor shows GOOD at 1.5
            // s, FAIR at 3 s, FAIR at 4.5 s and POOR at 6 s, then stops.
            AudioQuality callQuality;
            switch (mLastReceivedCallQuality) {
                case FAIR:
                    callQuality = newQuality == AudioQuality.POOR ? AudioQuality.FAIR : newQuality;
                    break;
                case GOOD:
                case UNKNOWN:
                    callQuality = AudioQuality.GOOD;
                    break;
                case POOR:
                default:
                    callQuality = newQuality;
                    break;
            }

            // The raw score, not the smoothed one, is stored, so the next score is judged against
            // what was actually measured.
            mLastReceivedCallQuality = newQuality;

            // Start timer to generate slow change
            scheduleCallQualityIndicationTimer(callQuality);

            super.notifyListenerAudioQualityScore(callQuality);
        }
    }

    /**
     * Owner and member addresses lose their domain part before the crowd is passed up; the
     * indication is answered afterwards.
     */
    private void handleCrowdCreatedIndication(final CrowdCreatedIndicationIq iq) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                String crowdAddress = iq.getCrowdId();
                String ownerAddress = normalizeAddress(iq.getOwner());
                List<String> membersAddressList = iq.getMembers();
                normalizeParticipantAddresses(membersAddressList);

                CrowdData data = new CrowdData();
                data.setAddress(crowdAddress);
                data.setAlias(iq.getAlias());
                data.setMembers(membersAddressList);
                data.setVersion(iq.getCrowdVersion());
                data.setOwnerAddress(ownerAddress);
                data.setServerReceivingDate(iq.getServerReceivingDate());
                data.setServerCurrentDate(iq.getServerCurrentDate());
                notifyCrowdCreated(data);

                CrowdCreatedIqResult iqResult = new CrowdCreatedIqResult(iq);
                mTuentiClient.sendIq(-1, iqResult.getType().toString(), iqResult.getTo(),
                        iqResult.getChildElementXML(), iqResult.getPacketID());
            }
        });
    }

    private void handleCrowdUpdatedIndication(CrowdUpdatedIndicationIq iq) {
        handleCrowdUpdatedIndication(iq, true);
    }

    /**
     * isResponseNeeded is false when the crowd page handler applies an update locally after a
     * version mismatch, since that update came from no server indication.
     */
    private void handleCrowdUpdatedIndication(final CrowdUpdatedIndicationIq iq, final boolean isResponseNeeded) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                String crowdAddress = iq.getCrowdId();
                List<String> membersToAddAddressList = iq.getMembersToAdd();
                List<String> membersToRemoveAddressList = iq.getMembersToRemove();
                normalizeParticipantAddresses(membersToAddAddressList);
                normalizeParticipantAddresses(membersToRemoveAddressList);

                CrowdUpdateMessageData data = new CrowdUpdateMessageData();
                data.setAddress(crowdAddress);
                data.setAlias(iq.getNewAlias());
                data.setMembersToAdd(membersToAddAddressList);
                data.setMembersToRemove(membersToRemoveAddressList);
                data.setVersion(iq.getCrowdVersion());
                data.setServerReceivingDate(iq.getServerReceivingDate());
                data.setServerCurrentDate(iq.getServerCurrentDate());

                notifyCrowdUpdated(data);

                if (isResponseNeeded) {
                    CrowdUpdatedIqResult iqResult = new CrowdUpdatedIqResult(iq);
                    mTuentiClient.sendIq(-1, iqResult.getType().toString(), iqResult.getTo(),
                            iqResult.getChildElementXML(), iqResult.getPacketID());
                }
            }
        });

    }

    private void handleCrowdDeletedIndication(final CrowdDeletedIndicationIq iq) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                notifyCrowdDeleted(iq.getCrowdId());

                CrowdDeletedIqResult iqResult = new CrowdDeletedIqResult(iq);
                mTuentiClient.sendIq(-1, iqResult.getType().toString(), iqResult.getTo(),
                        iqResult.getChildElementXML(), iqResult.getPacketID());
            }
        });
    }

    /**
     * The body is Base64-decoded with the platform charset and passed up, then acknowledged with
     * an ack naming this device. Crowd filtering happens earlier, in OmicronPacketListener.
     */
    private void handleOmicronMessage(final OmicronMessageIq msgPacket) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OmicronMessageRemoteData data = new OmicronMessageRemoteData();
                data.setOriginatorJid(msgPacket.getOriginator());
                data.setId(msgPacket.getCid());
                data.setTarget(msgPacket.getTarget());
                data.setMessage(new String(Base64.decode(msgPacket.getMessage(), Base64.DEFAULT)));
                data.setCrowdId(msgPacket.getCrowdId());
                data.setServerCurrentDate(msgPacket.getServerCurrentDate());
                data.setServerReceivingDate(msgPacket.getServerReceivingDate());

                notifyContent(data);

                OmicronMessageStatus omicronMessageStatus = new OmicronMessageStatus();
                omicronMessageStatus.setCid(data.getId());
                omicronMessageStatus.setFrom(getDispatchId());
                omicronMessageStatus.setTarget(msgPacket.getOriginator());
                omicronMessageStatus.setAckType("ack");

                sendRawMessage("relay.host.example", omicronMessageStatus.toXML());
            }
        });
    }

    /**
     * Answers a presence query with the current time, sent back to the sender under its packet ID.
     */
    private void handlePresenceIq(final PresenceIq presenceIq) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() { // Send Presence Response back to server.
                PresenceIqResult presenceIqResult = new PresenceIqResult();
                presenceIqResult.setType(IQ.Type.RESULT);
                presenceIqResult.setPresenceResponseDate(System.currentTimeMillis());
                presenceIqResult.setTo(presenceIq.getFrom());
                presenceIqResult.setPacketID(presenceIq.getPacketID());
                mTuentiClient.sendIq(-1, presenceIqResult.getType().toString(), presenceIqResult.getTo(),
                        presenceIqResult.getChildElementXML(), presenceIqResult.getPacketID());
            }
        });
    }

    /**
     * A presence result is passed up as state 0 with time 0 for the sender's number and cancels
     * the timeout.
     */
    private void handlePresenceIqResult(final PresenceIqResult presenceIqResult) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                String ufmi = DispatchNumberUtils.getUfmiFromJid(presenceIqResult.getFrom());
                PresenceInfo presenceInfo = new PresenceInfo(ufmi, 0L, 0);
                notifyPresenceState(presenceInfo);
                mPresenceTimeoutTimer.cancel();
            }
        });
    }

    /**
     * Errors from any sender but the signaling service arrive here. service_unavailable on a
     * presence query passes state 2 when the last logout time is -1, and state 1 with that time
     * otherwise. feature_not_implemented passes state 0, and other conditions pass nothing. The
     * timeout is cancelled in every case.
     */
    private void handlePresenceIqError(final IQ iq) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                String ufmi = DispatchNumberUtils.getUfmiFromJid(iq.getFrom());
                String errorCondition = iq.getError().getCondition();
                if ((iq instanceof PresenceIq) && errorCondition.equals(XMPP_ERROR_SERVICE_UNAVAILABLE)) {
                    long lastLogoutTime = ((PresenceIq) iq).getLastLogoutTime();
                    int presenceState = (lastLogoutTime == -1L ? 2 : 1);
                    notifyPresenceState(new PresenceInfo(ufmi, lastLogoutTime, presenceState));
                } else if (errorCondition.equals(XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)) {
                    notifyPresenceState(new PresenceInfo(ufmi, 0L, 0));
                }

                if(mPresenceTimeoutTimer != null) {
                    mPresenceTimeoutTimer.cancel();
                }
            }
        });
    }

    /**
     * Three subscription notification types are stored as the subscription status; any other type
     * re-reads the subscription and cleans up the activator. The notification is always answered,
     * and a stored subscription error then detaches.
     */
    private void handleNotificationIq(final NotificationIq pendingIq) {
        mJingleHandler.post(() -> {
            OLog.d(LOG_TAG, "received notification iq");

            String notificationType = pendingIq.getNotificationType();
            if (notificationType != null
                    && (notificationType.equals("carrierAccountRemoved")
                    || notificationType.equals("naturalPersonUnsubscribed")
                    || notificationType.equals("naturalPersonBillingIssue"))) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                sharedPref.edit()
                        .putString("preference_subscription_status", notificationType)
                        .apply();
            } else {
                try{
                    new SubscriptionLoginRetrieval()
                            .getSubAccount(mContext, AccountHelper.getNIIAccount(mContext));
                    OmegaAccountActivator mOmegaAccountActivator = MainApp.getInstance().mOmegaAccountActivator;
                    if (mOmegaAccountActivator != null) {
                        mOmegaAccountActivator.cleanup();
                    }
                } catch (IOException e) {
                    OLog.e(LOG_TAG, "error trying to validate user account");
                }
            }

            NotificationIqResult callbackIqResult = new NotificationIqResult(pendingIq);
            mTuentiClient.sendIq(-1, callbackIqResult.getType().toString(), callbackIqResult.getTo(),
                    callbackIqResult.getChildElementXML(), callbackIqResult.getPacketID());
            if(AccountUtils.hasSubscriptionError(mContext)) {
                detachInternal();
            }
        });
    }

    /**
     * The start result gives the id of this device's location share. The share is recorded as
     * started now with this device as originator, and the content is marked Sent.
     */
    private void handleStartLocationIqResult(final StartLocationIqResult startLocationIqResult) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "Received Start Location IQ");
                long locationId = startLocationIqResult.getId();
                LiveLocationContentRemoteData loc = new LiveLocationContentRemoteData();
                String ufmi = MainApp.getInstance().getIpDispatch().getDispatchId();
                loc.setOriginatorJid(DispatchNumberUtils.getJidFromUfmi(ufmi));
                loc.setLiveLocationSession(startLocationIqResult.getSessionId());
                loc.setLocationId(locationId);
                loc.setLastUpdated(System.currentTimeMillis());
                notifyUpdateLiveLocation(loc);

                ContentStatusData content = new ContentStatusData();
                content.setId(Long.toString(locationId));
                content.setType(ContentTypes.LIVE_LOCATION);
                content.setStatus(EventStatus.Status.Sent);
                notifyContentStatus(content);
            }
        });
    }

    /**
     * Location updates from others. The originator must be non-null; each update is passed up and
     * then answered.
     */
    private void handleLocationNotificationIQ(final LocationNotificationIQ locationNotificationIQ) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "received location notification iq");
                LiveLocationContentRemoteData content = new LiveLocationContentRemoteData();
                String jid = locationNotificationIQ.getOriginator();
                Objects.requireNonNull(jid);
                content.setOriginatorJid(DispatchNumberUtils.getUfmiFromJid(jid));
                content.setCrowdId(locationNotificationIQ.getCrowdId());
                content.setLiveLocationSession(locationNotificationIQ.getSid());
                content.setCoordinates(locationNotificationIQ.getLatestLocation());
                content.setLastUpdated(System.currentTimeMillis());
                content.setDuration(locationNotificationIQ.getDuration());
                notifyContent(content);
                LocationNotificationIQResult callbackIqResult = new LocationNotificationIQResult(locationNotificationIQ);
                mTuentiClient.sendIq(-1, callbackIqResult.getType().toString(), callbackIqResult.getTo(),
                        callbackIqResult.getChildElementXML(), callbackIqResult.getPacketID());
            }
        });
    }

    /**
     * A target's ack of a live-location share marks it Delivered, and the ack is answered to the
     * location service.
     */
    private void handleLocationAckIq(final LocationAckIq locationAckIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "received Location ACK IQ");
                String liveLocationSession = locationAckIq.getSessionId();
                String target = locationAckIq.getTarget();
                ContentStatusData contentStatus = new ContentStatusData();
                contentStatus.setType(ContentTypes.LIVE_LOCATION);
                contentStatus.setStatus(EventStatus.Status.Delivered);
                contentStatus.setLiveLocationSession(liveLocationSession);
                contentStatus.setAddressJid(target);
                notifyContentStatus(contentStatus);
                LocationAckIqResult callbackIqResult = new LocationAckIqResult(locationAckIq);
                mTuentiClient.sendIq(-1, callbackIqResult.getType().toString(), "oloc.ptt.example",
                        callbackIqResult.getChildElementXML(), callbackIqResult.getPacketID());
            }
        });
    }

    /**
     * Marks the share ended with its final location list, then answers.
     */
    private void handleEndLiveLocationIq(final EndLocationIQ endLocationIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "received EndLocationIQ");
                LiveLocationContentRemoteData content = new LiveLocationContentRemoteData();
                content.setOriginatorJid(endLocationIq.getOriginator());
                content.setLiveLocationSession(endLocationIq.getSid());
                content.setEnded(true);
                content.setLastUpdated(System.currentTimeMillis());
                content.setLocationList(endLocationIq.getLocationList());
                notifyUpdateLiveLocation(content);
                EndLocationIQResult callbackIqResult = new EndLocationIQResult(endLocationIq);
                mTuentiClient.sendIq(-1, callbackIqResult.getType().toString(), callbackIqResult.getTo(),
                        callbackIqResult.getChildElementXML(), callbackIqResult.getPacketID());
            }
        });
    }

    /**
     * A non-null status means the target's share has ended: it is closed and the map told.
     * Otherwise the result carries live changes.
     */
    private void handleTargetLocationRequestIqResult(final TargetLocationRequestIqResult targetLocationRequestIqResult) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "received TargetLocationRequest IQ Result");
                if (targetLocationRequestIqResult.getStatus() != null) {
                    LiveLocationContentRemoteData content = new LiveLocationContentRemoteData();
                    content.setEnded(true);
                    content.setLiveLocationSession(targetLocationRequestIqResult.getSessionId());
                    notifyUpdateLiveLocation(content);
                    notifyMapFragmentLiveLocationEnded();
                } else {
                    notifyLiveLocationChanges(targetLocationRequestIqResult);
                }
            }
        });
    }

    /**
     * Answers with the last known position for the sid, as Base64 of "latitude,longitude" in the
     * platform charset. With no position there is no answer.
     */
    private void handleOriginatorRequestLocationIq(final OriginatorRequestLocationIq originatorRequestLocationIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "Received request location IQ response");

                LiveLocation liveLocation = MainApp.getInstance().getMainServiceBinder()
                        .getLastLocation(originatorRequestLocationIq.getSid());
                if (liveLocation != null) {
                    StringBuilder location = new StringBuilder();
                    location.append(String.valueOf(liveLocation.getLatitude()));
                    location.append(",");
                    location.append(String.valueOf(liveLocation.getLongitude()));
                    String locationEncoded = Base64.encodeToString(location.toString().getBytes(), Base64.NO_WRAP);
                    OriginatorRequestLocationIqResult callbackIqResult = new OriginatorRequestLocationIqResult(originatorRequestLocationIq);
                    callbackIqResult.setLatestLocation(locationEncoded);
                    mTuentiClient.sendIq(-1, callbackIqResult.getType().toString(), callbackIqResult.getTo(),
                            callbackIqResult.getChildElementXML(), callbackIqResult.getPacketID());
                }
            }
        });
    }

    private void handleLocationMessageTarget(final LocationMessageTarget locationMessageTarget) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "receveid location message target");
                locationMessageTarget.getSid();
                locationMessageTarget.getCurrentLocation();
                locationMessageTarget.getServerReceivingDate();
                locationMessageTarget.getOriginator();
                locationMessageTarget.getTarget();
            }
        });
    }

    public String getActivePrivateCallAddress() {
        return mActivePrivateCallAddress;
    }

    /**
     * Returns false before INIT has created the client; otherwise passes the choice on and returns
     * true.
     */
    public boolean ignoreBadSslCertificates(boolean ignore) {
        if (mTuentiClient == null) {
            OLog.e(LOG_TAG, "ignoreBadSslCertifiates: Tuenti client not yet initialized");
            return false;
        }
        if (ignore) {
            OLog.w(LOG_TAG, "Allowing self-signed SSL certificates");
        } else {
            OLog.i(LOG_TAG, "Blocking self-signed SSL certificates");
        }
        mTuentiClient.ignoreBadSslCertificates(ignore);
        return true;
    }

    /**
     * Strips everything from the first '@', so "1234@host" becomes "1234". Null, and strings
     * without '@', come back unchanged.
     */
    public static String normalizeAddress(String address) {
        if (address != null) {
            int index = address.indexOf("@");
            if (index != -1) {
                address = address.substring(0, index); // strip domain part
            }
        }
        return address;
    }

    /**
     * Rewrites the list in place, so it must support set. A counter kept beside the loop gives the
     * index, and set is not a structural change, so the for-each loop is not disturbed. Null
     * entries stay as they are.
     */
    public static void normalizeParticipantAddresses(List<String> participants) {
        if (participants == null) {
            return;
        }

        int i = 0;
        for (String address : participants) {
            if (address != null) {
                participants.set(i, normalizeAddress(address));
            }
            i++;
        }
    }

    /**
     * Resets quality tracking for a new call. Both flags are cleared, then filled from the self
     * and target capabilities for private or full-duplex calls, and left false for null params.
     * Native quality indication is enabled either way.
     */
    private void enableCallQualityIndication(final AudioQualityIndicationParams event) {
        mCallQualitySelfCapable = false;
        mCallQualityTargetCapable = false;

        if (event != null) {
            CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);

            switch (event.getCallType()) {
                case Private:
                    mCallQualitySelfCapable = capabilityManager.isSelfPcAudioQualityCapable();
                    mCallQualityTargetCapable = capabilityManager.isTargetPcAudioQualityCapable(
                            event.getAddress());
                    break;
                case FullDuplex:
                    mCallQualitySelfCapable = capabilityManager.isSelfFdAudioQualityCapable();
                    mCallQualityTargetCapable = capabilityManager.isTargetFdAudioQualityCapable(
                            event.getAddress());
                    break;
                default:
                    break;
            }
        }

        mAudioClient.enableQualityInd(true);
        mLastReceivedCallQuality = AudioQuality.UNKNOWN;
        cancelCallQualityTimer();
    }

    private void cancelCallQualityTimer() {
        synchronized (mCQITimerLock) {
            if (mCallQualityIndicationTimer != null) {
                OLog.v(LOG_TAG, "cancelCallQualityTimer");
                mCallQualityIndicationTimer.cancel();
                mCallQualityIndicationTimer = null;
            }
        }
    }

    /**
     * Every call replaces the running timer. Starting from a quality other than POOR, a daemon
     * timer reports one step worse 1.5 s later (UNKNOWN or GOOD to FAIR, FAIR to POOR) through
     * notifyListenerAudioQualityScore, which arms the next step. POOR starts nothing.
     */
    private void scheduleCallQualityIndicationTimer(final AudioQuality currentQuality) {
        cancelCallQualityTimer();

        if (currentQuality != AudioQuality.POOR) {
            final long timeout = 1500;
            OLog.v(LOG_TAG, "setCallQualityIndicationTimer, current quality is: " + currentQuality);

            synchronized (mCQITimerLock) {
                mCallQualityIndicationTimer = new Timer("CallQualityIndicationTimer", true);
                mCallQualityIndicationTimer.schedule(
                        new TimerTask() {

                            @Override
                            public void run() {
                                // Without a fresh score the quality degrades one step
                                final AudioQuality quality;
                                switch (currentQuality) {
                                    case UNKNOWN:
                                    case GOOD:
                                        quality = AudioQuality.FAIR;
                                        break;
                                    case FAIR:
                                    case POOR:
                                    default:
                                        quality = AudioQuality.POOR;
                                        break;
                                }

                                // Equal values are not re-reported. With the listed mapping that
                                // happens only for POOR, which is never scheduled.
                                if (quality != currentQuality) {
                                    notifyListenerAudioQualityScore(quality);
                                }

                                OLog.v(LOG_TAG, "CallQualityIndicationTimer, Call Quality score timer expired. " +
                                        "Previous score: " + currentQuality + " new score: " + quality);
                            }
                        }, timeout);
            }
        }
    }

    /**
     * Starts an outgoing p2p call to the target unless one is already being made to it or a ready
     * connection exists. It needs p2p allowed for this device, a connection, and a p2p-capable
     * target. The target is recorded first, so the SENT_INITIATE callback keeps the call and
     * stores its id.
     */
    public void openP2pChannel(String target) {

        String targetJid = bareJidToJingleJid(target);

        synchronized (mP2pCallLock) {
            boolean skip = mOriginatedP2pTarget != null && mOriginatedP2pTarget.equals(target);
            boolean hasP2pConnection = mP2pConnections.containsKey(targetJid) ? mP2pConnections.get(targetJid) : false;
            skip = skip || hasP2pConnection;

            if (isSelfP2PAllowed() && isConnected() && !skip && CapabilityManager.getInstance(mContext).isTargetP2pCapable(target)) {
                mOriginatedP2pTarget = target;
                mTuentiClient.call(bareJidToJingleJid(target));
            }
        }
    }

    public void closeOutgoingP2pChannel() {
        closeOutgoingP2pChannel(false);
    }

    /**
     * Ends the outgoing p2p call when one is active and connected. Without force it is kept when
     * it goes to the current private-call peer and p2p is allowed. Force ends it anyway, as after
     * a stalled floor or a new login.
     */
    public void closeOutgoingP2pChannel(boolean force) {
        synchronized (mP2pCallLock) {
            boolean active = mOriginatedP2pSid != null;
            active = active && isConnected();

            boolean isDirectCall = !TextUtils.isEmpty(mActivePrivateCallAddress) &&
                    mActivePrivateCallAddress.equals(mOriginatedP2pTarget) && mIsP2pAllowed;

            if (active && (force || !isDirectCall)) {
                mTuentiClient.endCall(mOriginatedP2pSid);
                String target = bareJidToJingleJid(mOriginatedP2pTarget);
                mP2pConnections.remove(target);
                mP2pReceivedCallIdToJingleId.remove(mOriginatedP2pSid.longValue());
                mOriginatedP2pSid = null;
                mOriginatedP2pTarget = null;
            }
        }
    }

    /**
     * Allowed on Wi-Fi when Wi-Fi p2p is enabled, and on any other network, or none, when mobile
     * p2p is enabled. Without a ConnectivityManager the device is treated as being on Wi-Fi.
     */
    private boolean isSelfP2PAllowed() {
        CapabilityManager capmgr = CapabilityManager.getInstance(mContext);

        boolean capCellularModem = capmgr.isSelfP2pCapableMobileNetwork();
        boolean capWiFi = capmgr.isSelfP2pCapableWiFi();

        if (!capCellularModem && !capWiFi) {
            OLog.d(LOG_TAG, "Not capable of peer-to-peer calls");
        }

        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnectedToWiFi = true; // Fail safe

        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            isConnectedToWiFi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        }

        return (capCellularModem && !isConnectedToWiFi) || (capWiFi && isConnectedToWiFi);
    }

    /**
     * Not gated on the connection state. The body is Base64 of the text's platform-charset bytes.
     * The 10 s result timer is armed after sending: a result marks the message Sent and the expiry
     * marks it Pending.
     */
    @Override
    public void sendOmicronMessage(OmicronMessageRequestData data) {

        OLog.v(LOG_TAG, "sendOmicronMessage");
        OmicronMessageIq omicronMessageIq = new OmicronMessageIq();
        omicronMessageIq.setTo("omsg.ptt.example");
        omicronMessageIq.setCid(data.getId());
        omicronMessageIq.setMessage(Base64.encodeToString(data.getMessage().getBytes(), Base64.NO_WRAP));
        omicronMessageIq.setOriginator(data.getOriginatorJid());
        omicronMessageIq.setTarget(data.getTarget());

        if (data.getTarget() != null) {
            omicronMessageIq.setTarget(data.getTarget());
        }

        if (data.getCrowdId() != null) {
            omicronMessageIq.setCrowdId(data.getCrowdId());
        }

        mTuentiClient.sendIq(-1, omicronMessageIq.getType().toString(), omicronMessageIq.getTo(),
                omicronMessageIq.getChildElementXML());

        createOmicronMessageResultTimer(data.getId());
    }

    /**
     * Sends a presence query to the number's jid and starts its timeout. It is not gated on the
     * connection state.
     */
    @Override
    public void sendPresenceRequest(String address) {
        PresenceIq iq = new PresenceIq();
        iq.setType(IQ.Type.SET);
        iq.setPresenceRequestDate(System.currentTimeMillis());
        iq.setTo(DispatchNumberUtils.getJidFromUfmi(address));
        mTuentiClient.sendIq(-1, iq.getType().toString(), iq.getTo(), iq.getChildElementXML());
        schedulePresenceStatusTimeoutTimer(address);
    }

    /**
     * Only one presence query is timed at a time; a new request cancels the previous timer. After
     * the preference timeout (30 s by default), state 1 with time 0 is reported for the address,
     * unless a result or error cancels the timer first.
     */
    private void schedulePresenceStatusTimeoutTimer(final String address) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        long timeout = sharedPref.getLong("preference_presence_status_timeout", 30000);
        if (mPresenceTimeoutTimer != null) {
            mPresenceTimeoutTimer.cancel();
        }
        mPresenceTimeoutTimer = new Timer();
        mPresenceTimeoutTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        notifyPresenceState(
                                new PresenceInfo(address, 0L, 1));
                    }
                }, timeout);
    }

    /**
     * Replaces any timer for the same id. The message object is the id string stored in
     * mSentMsgIds.
     */
    public void createOmicronMessageResultTimer(String msgId) {
        removeOmicronMessageResultTimer(msgId);
        mSentMsgIds.add(msgId);
        mJingleHandler.sendMessageDelayed(mJingleHandler.obtainMessage(JingleHandler.OMICRON_MSG_IQ_EXPIRED_EVENT, msgId),
                OMICRON_MSG_IQ_EXPIRED_TIMER);
    }

    /**
     * Handler.removeMessages matches the object by reference. The removal therefore uses the exact
     * string kept in mSentMsgIds, not the argument, which may be an equal but different string.
     */
    public void removeOmicronMessageResultTimer(String msgId) {
        final int index = mSentMsgIds.indexOf(msgId);
        if (index != -1) {
            mJingleHandler.removeMessages(JingleHandler.OMICRON_MSG_IQ_EXPIRED_EVENT,
                    mSentMsgIds.get(mSentMsgIds.indexOf(msgId)));
            mSentMsgIds.remove(msgId);
        }
    }

    /**
     * Debounces pending-content requests. The first call makes a Handler on the calling thread's
     * looper, which must exist; later calls within 10 s restart the delay.
     */
    @Override
    public void sendPendingContentRequest() {
        if (mCrowdContentHandler == null) {
            mCrowdContentHandler = new Handler();
        } else {
            mCrowdContentHandler.removeCallbacks(mCrowdContentRunnable);
        }

        mCrowdContentHandler.postDelayed(mCrowdContentRunnable, REQUEST_PENDING_CONTENT_DELAY);
    }

    /**
     * Posted to the handler and sent straight through the client, without the open-connection
     * check.
     */
    @Override
    public void sendClearFirebaseTokenMessage() {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                ClearFirebaseToken clearFirebaseToken = new ClearFirebaseToken();
                mTuentiClient.sendRawMessage("o1.ptt.example", clearFirebaseToken.toXML());
                OLog.d(LOG_TAG, "Message sent " + clearFirebaseToken.toXML());
            }
        });
    }

    // signaling variables
    class MyAudioClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {

        /**
         * First of the native audio client callbacks. Only binding results, pre-NAT paging, audio
         * loss, quality scores and invalidation are acted on below; this one forwards native log
         * lines to the end-user log.
         */
        @Override
        public void printEndUserLogNative(String message, String resource) {
            EndUserLogger.logNative(message, resource);
        }

        @Override
        public void notifyUpdRegistrationAccept(String reflexive_addr, char reflexive_port,
                String serv_relay_addr, String serv_relay_port, String comment) {
        }

        @Override
        public void notifyUpdRegistrationReject(char reason) {
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
        }

        @Override
        public void notifyUpdRegistrationRequest(String uf_id, char pdef) {
        }

        @Override
        public void notifyRSDisabled() {
        }

        @Override
        public void notifyPCMsgTimeout() {
        }

        @Override
        public void notifyPCUpdateRequest() {
        }

        @Override
        public void notifyPCEot() {
        }

        @Override
        public void notifyPCChannelLockedLocal() {
        }

        @Override
        public void notifyNatProcedureComplete() {
        }

        @Override
        public void notifyPCOpenChannel() {
        }

        @Override
        public void notifyPCRequest(String uf_id) {
        }

        @Override
        public void notifyNatTimeoutOnPageReq() {
        }

        /**
         * A pre-NAT paging request invalidates the stored binding, so the next call binds again.
         */
        @Override
        public void notifyPreNatPCPagingRequest(String uf_id) {
            synchronized (mVoiceStreamLock) {
                mBindingState = BINDING_STATE_IDLE;
                mReflexiveAddress = null;
            }
        }

        @Override
        public void notifyPreNatGCPagingRequest(char pdef) {
            synchronized (mVoiceStreamLock) {
                mBindingState = BINDING_STATE_IDLE;
                mReflexiveAddress = null;
            }
        }

        @Override
        public void notifyPCReceivePagingRequest(String ufId) {
        }

        @Override
        public void notifyMissedPCReceived(String ufId) {
        }

        @Override
        public void notifyPCPagingResponse() {
        }

        @Override
        public void notifyPCComplete(char reason) {
        }

        @Override
        public void notifyPCChannelLockedRemote() {
        }

        /**
         * The audio client reports that no audio packets are arriving; the call is hung up through
         * the normal hangup path.
         */
        @Override
        public void notifyNoAudioPacketsReceived(int rn) {
            OLog.e("XmppRil", "notifyNoAudioPacketsReceived, " + rn);
            hangupDispatch(null);
        }

        /**
         * Called when a binding request/response transaction has finished.
         */
        @Override
        public void notifyBindingRequestComplete(
                int status,
                int rflx_port,
                String rflx_addr) {

            // Stores the reflexive address as host:port under mVoiceStreamLock before checking
            // anything. A closed connection counts as a failure whatever the status. Otherwise the
            // result is used only when the state accepts a binding-complete event, with status 1
            // meaning success.
            OLog.d("XmppRil", "+notifyAddressUpdateComplete rflx_port" + rflx_port
                    + " rflx_addr" + rflx_addr + " status=" + status);

            synchronized (mVoiceStreamLock) {
                mReflexiveAddress = rflx_addr + ":" + rflx_port;
                if (!connectionIsOpen()) {
                    OLog.d("XmppRil", "cannot send, mTuentiClient is not connected, state=" + String.valueOf(mXmppState));
                    handleBindingFailure();
                } else if (OmicronStates.canHandleEventInCurrentState(OmicronStates.PC_OMICRON_BINDING_COMPLETE_EVENT)) {
                    if (status == 1) {
                        handleBindingSuccess();
                    } else {
                        handleBindingFailure();
                    }
                }
            }
        }

        /**
         * Runs under mVoiceStreamLock from notifyBindingRequestComplete. It arms the 15 s expiry,
         * marks the binding valid, then completes whatever was waiting: this device's private or
         * crowd start is sent with the reflexive address and relay, or a pending page is answered.
         * State value 4 handles the page as a OneToOnePageIq, and 11 as a CrowdCallPageIq.
         */
        private void handleBindingSuccess() {
            OLog.d("XmppRil", "Binding success");

            setAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM",
                    BINDING_TIMEOUT_TIMER);
            mBindingState = BINDING_STATE_VALID;

            int startStateProcessing = OMICRON_FD_RINGING_EXPIRED_TIMER;
            if ((OmicronStates.getOmicronCurrentState() == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE)
                    && (mPendingCallRequest instanceof StartOneToOneIq)) {
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_START_CALL_REQ_SENT_STATE, OmicronStates.EVENT_NONE);
                }
                StartOneToOneIq startOneToOneIq = (StartOneToOneIq)mPendingCallRequest;
                startOneToOneIq.setReflexiveAddress(mReflexiveAddress);
                startOneToOneIq.setRelayServer(mActiveRelayHostAddress);
                mTuentiClient.sendIq(
                        startOneToOneIq.getPacketToken(),
                        startOneToOneIq.getType().toString(),
                        startOneToOneIq.getTo(),
                        startOneToOneIq.getChildElementXML());
                mPendingCallRequest = null;
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);
                // Full-duplex starts keep the 22 s expiry; all others use 10 s.
                startStateProcessing = startOneToOneIq.fullDuplex ? startStateProcessing : OMICRON_CALL_STATE_EXPIRED_TIMER;
                mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, startStateProcessing);
            } else if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE &&
                    (mPendingCallRequest instanceof StartCrowdCallIq)) {
                StartCrowdCallIq startCrowdCallIq = (StartCrowdCallIq)mPendingCallRequest;
                startCrowdCallIq.setReflexiveAddress(mReflexiveAddress);
                startCrowdCallIq.setRelayServer(mActiveRelayHostAddress);
                sendStartCrowdCallIq(startCrowdCallIq);
                mPendingCallRequest = null;
            } else if (mPendingPageRequest != null) {
                mJingleHandler.removeMessages(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT);

                int omicronState = OmicronStates.getOmicronCurrentState();
                if (omicronState == 4) {
                    OneToOnePageIq oneToOnePageIq = (OneToOnePageIq)mPendingPageRequest;

                    synchronized (mOmicronStateUpdateLock) {
                        if (oneToOnePageIq.fullDuplex) {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_RINGING_STATE, OmicronStates.EVENT_NONE);
                        } else {
                            OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
                        }
                    }
                    // The app hears of the call before the answer goes out: the floor state that the
                    // server sends back is handled on another thread and needs the call.
                    if (!mBlockNotificationToUi) {
                        String originator = StringUtils.parseName(oneToOnePageIq.originator);
                        notifyIncomingPrivateCall(originator, oneToOnePageIq.fullDuplex, oneToOnePageIq.isPending());
                    }
                    // A full-duplex page rings for the user; if the user already accepted it while
                    // it was pending, the acceptance is sent now.
                    if (oneToOnePageIq.fullDuplex) {
                        if (((OneToOnePageIq)mPendingPageRequest).wasAccepted()) {
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE, OmicronStates.EVENT_NONE);
                            }
                            respondToFullDuplex(mPendingPageRequest, true, -1, null);
                        }
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, startStateProcessing);
                    } else {
                        respondToPendingPageRequest();
                        mPendingPageRequest = null;
                        mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                    }
                } else if (omicronState == 11) {
                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(OmicronStates.CC_OMICRON_PAGE_RESPONSE_SENT_STATE, OmicronStates.EVENT_NONE);
                    }
                    if (!mBlockNotificationToUi) {
                        CrowdCallPageIq crowdCallPageIq = (CrowdCallPageIq)mPendingPageRequest;
                        notifyIncomingCrowdCall(crowdCallPageIq.originator, crowdCallPageIq.getCrowdAddress());
                    }
                    respondToPendingPageRequest();
                    mPendingPageRequest = null;
                    mJingleHandler.sendEmptyMessageDelayed(JingleHandler.OMICRON_CALL_STATE_EXPIRED_EVENT, OMICRON_CALL_STATE_EXPIRED_TIMER);
                    // Participant statuses buffered during the binding are delivered after the
                    // page has been answered.
                    if (mPendingParticipantStatusGroup != null) {
                        notifyCrowdCallParticipantStatusRegistrants(mPendingParticipantStatusGroup);
                        mPendingParticipantStatusGroup = null;
                    }
                }
                mBlockNotificationToUi = false;
            } else {
                OLog.d("XmppRil", "Got a binding rsp but no pending messages ");
            }
        }

        /**
         * Destroys the stream and marks the relay failed, so the next outgoing binding picks the
         * other one. This device's own start waiting for the binding ends with the binding-failed
         * cause, and a page waiting for it is rejected with that cause. In every case the other
         * technology is unmasked and pending requests are cleared.
         */
        private void handleBindingFailure() {

            OLog.e("XmppRil", "got BindingRsp failure");
            AnalyticsWrapper.logBindingFailure();
            mJingleHandler.removeMessages(JingleHandler.DESTROY_AUDIOSTREAM);
            mJingleHandler.sendEmptyMessage(JingleHandler.DESTROY_AUDIOSTREAM);
            setFailedRelayHost();
            int omicronCurrentState = OmicronStates.getOmicronCurrentState();
            if ((omicronCurrentState == OmicronStates.PC_OMICRON_START_CALL_REQ_STATE) ||
                    (omicronCurrentState == OmicronStates.CC_OMICRON_START_CALL_REQ_STATE)) {
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                }
                notifyCallEnded((char) DispatchCallFailCauseNetworkTerm.BINDING_REQUEST_FAILED);
                DispatchBaseCommands.sApp.getIpDispatch().stopSandPing(1);
            } else if (mPendingPageRequest != null
                    && (omicronCurrentState == OmicronStates.PC_OMICRON_PAGE_REQUEST_RCV_STATE || omicronCurrentState == OmicronStates.CC_OMICRON_PAGE_REQUEST_RCV_STATE)) {
                // Incoming page still waiting for binding: reject it towards the server
                OLog.d("XmppRil", "Binding procedure failed, send IQ error to XMPP server");
                synchronized (mOmicronStateUpdateLock) {
                    OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
                }
                respondToPendingPageRequest(false, DispatchCallFailCauseNetworkTerm.BINDING_REQUEST_FAILED, "binding-request-failed");
                if (mBlockNotificationToUi) {
                    mBlockNotificationToUi = false;
                }
                notifyCallEnded((char) DispatchCallFailCauseNetworkTerm.BINDING_REQUEST_FAILED);
            }
            DispatchBaseCommands.sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.OMICRON, false);
            mPendingPageRequest = null;
            mPendingParticipantStatusGroup = null;
            mPendingCallRequest = null;
        }

        /**
         * Acts only when a binding exists: it clears the binding under mVoiceStreamLock, cancels
         * its expiry alarm and stops pings not tied to a call.
         */
        @Override
        public void notifyBindingInvalidated() {
            if (mBindingState != BINDING_STATE_IDLE) {
                OLog.d("XmppRil", "notifyBindingInvalidated");
                synchronized (mVoiceStreamLock) {
                    mBindingState = BINDING_STATE_IDLE;
                    mReflexiveAddress = null;
                    mActiveRelayHostAddress = "";
                    cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
                }
                DispatchBaseCommands.sApp.getIpDispatch().stopNonInCallSandPings();
            }
        }

        @Override
        public void acquireTimedWakeLock(int duration, int flags) {
        }

        @Override
        public void releaseTimedWakeLock(int flags) {
        }

        @Override
        public void cancelNdmAlarmManagerTimer(int timerId) {
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public void notifyMissedGCReceived() {

        }

        @Override
        public void notifyGCChannelLockedLocal() {

        }

        @Override
        public void notifyGCChannelLockedRemote(String ufId, char pgid) {

        }

        @Override
        public void notifyGCOpenChannel(char pgid) {

        }

        @Override
        public void notifyGCUpdateRequest() {
        }

        /**
         * Scores are ordinal positions in AudioQuality. A score past the end, or one that maps to
         * UNKNOWN, is ignored.
         */
        @Override
        public void notifyListenerAudioQualityScore(int qualityScore) {
            OLog.v("XmppRil", "notifyListenerAudioQualityScore, Call Quality score received: " + qualityScore);
            AudioQuality audioQuality = AudioQuality.UNKNOWN;
            if(qualityScore < AudioQuality.values().length) {
                audioQuality = AudioQuality.values()[qualityScore];
            }

            if(audioQuality != AudioQuality.UNKNOWN) {
                XmppRil.this.notifyListenerAudioQualityScore(audioQuality);
            }

        }

        @Override
        public void notifyGCRequest() {

        }

        @Override
        public void notifyCallAlertMsgTimeout() {

        }

        @Override
        public void notifyCallAlertRequest(String uf_id) {

        }

        @Override
        public void notifyCallAlertPagingRequest(String uf_id, char pgid) {

        }

        @Override
        public void notifyCallAlertPagingResponse(String pttrid) {

        }

        @Override
        public void notifyCallAlertComplete(char reason) {

        }

        @Override
        public void notifyGCEot(){

        }

        @Override
        public void notifyGCMsgTimeout() {

        }

        @Override
        public void notifyGCReceivePagingRequest(char pgid) {

        }

        @Override
        public void notifyGCComplete(char reason) {

        }

        @Override
        public void notifyGCPagingResponse() {

        }

        @Override
        public int getMaxKeepAliveWaitTime() {
            return 0;
        }

        @Override
        public void stateChangeEvent(int eventType, int mode, int transport) {
        }

        @Override
        public void scheduleNdmAlarmManagerTimer(int interval, int whatElse) {
        }
    }

    /**
     * Handle missed call iq.
     *
     * @param missedCallReceivedIq the missed call received iq
     */
    private void handleMissedCallIq(MissedCallReceivedIq missedCallReceivedIq) {
        // Answers with JSON holding the conversation id of the first missed call; the
        // notifications themselves are posted to the handler.
        String conversationId =
            handleMissedCall(missedCallReceivedIq.getData(), missedCallReceivedIq.getServerCurrentDate());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("conversationId", conversationId);

            MissedCallResultIq missedCallResultIq = new MissedCallResultIq(missedCallReceivedIq, jsonObject.toString());

            mTuentiClient.sendIq(
                    -1,
                    missedCallResultIq.getType().toString(),
                    missedCallResultIq.getTo(),
                    missedCallResultIq.getChildElementXML(),
                    missedCallResultIq.getPacketID());
        } catch (JSONException jsonException) {
            OLog.e("XmppRil", "Could't send answer to server", jsonException);
        }
    }

    /**
     * Handle missed call.
     *
     * @param eventList the missed call event list
     * @param serverCurrentDate the server current date
     * @return the conversation id of the first missed call
     */
    private String handleMissedCall(final String eventList, final long serverCurrentDate) {
        // The set must be non-empty, since the first element's conversation id is returned at
        // once; which element comes first depends on the set's iteration order.
        final Set<MissedCallInfo> missedCallList = MissedCallInfo.buildFromJson(eventList);

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MissedCallInfo missedCallInfo : missedCallList) {
                    String ufmiFromJid = DispatchNumberUtils.getUfmiFromJid(missedCallInfo.getOriginator());
                    long eventTimestamp = getEventTimestamp(missedCallInfo, serverCurrentDate);

                    switch (missedCallInfo.getEventType()) {
                    case PRIVATE_CALL:
                        notifyMissedPrivateCall(ufmiFromJid, eventTimestamp);
                        break;
                    case CALL_ALERT:
                        notifyMissedCACall(ufmiFromJid, eventTimestamp);
                        break;
                    case FULL_DUPLEX:
                        notifyMissedFullDuplex(ufmiFromJid, eventTimestamp);
                        break;
                    case OMICRON_GROUP_CALL:
                        notifyMissedCrowdCall(ufmiFromJid, missedCallInfo.getAddress(), eventTimestamp);
                        break;
                    default:
                        break;
                    }
                }
            }
        });

        return missedCallList.iterator().next().getConversationId();
    }

    /**
     * Adds to the event time the milliseconds passed since the given server
     * date, unless that date is 0.
     *
     * @param missedCallInfo the MissedCallInfo object.
     * @param serverCurrentDate the server timestamp in milliseconds.
     * @return the adjusted event timestamp in milliseconds
     */
    private long getEventTimestamp(MissedCallInfo missedCallInfo, long serverCurrentDate) {
        // Example: event time 1000, server date 5000 and a local time of 5300 give 1300, shifting
        // the event by the gap between the server and local clocks.
        long eventTimestamp = missedCallInfo.getEventTime();
        return (serverCurrentDate == 0) ? eventTimestamp
                : eventTimestamp + (System.currentTimeMillis() - serverCurrentDate);
    }

    /**
     * Handle missed call packet extension.
     *
     * @param missedCallPacketExtension the missed call packet extension
     */
    private void handleMissedCallPacketExtension(MissedCallPacketExtension missedCallPacketExtension) {
        // Extension form of missed calls; it is processed the same way, but no answer is sent.
        handleMissedCall(missedCallPacketExtension.getData(), missedCallPacketExtension.getServerCurrentDate());
    }

    /**
     * Handle omicron commands packet extension.
     *
     * @param omicronCommandsPacketExtension the omicron commands packet extension
     */
    private void handleOmicronCommandsPacketExtension(final OmicronCommandsPacketExtension omicronCommandsPacketExtension) {

        // Only RECONNECT is carried out, through reattach. An unknown command type, or any other
        // exception, is only logged.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (OmicronCommandsPacketExtension.CommandTypes.fromValue(omicronCommandsPacketExtension.getCommandType())
                            == OmicronCommandsPacketExtension.CommandTypes.RECONNECT) {
                        reattach();
                        OLog.i("XmppRil", "Command "+omicronCommandsPacketExtension.getCommandType()+" sent by server at "+omicronCommandsPacketExtension.getServerCommandTimestamp());
                    } else {
                        OLog.w("XmppRil", "Command "+omicronCommandsPacketExtension.getCommandType()+" is not implemented");
                    }

                } catch (Exception e) {
                    OLog.e("XmppRil", "Error executing command "+omicronCommandsPacketExtension.getCommandType(), e);
                }
            }

        });

    }

    /**
     * Reject pending full duplex call.
     *
     */
    public void rejectPendingFullDuplex() {
        // Rejection on the handler thread. A pending page that is already the active call is hung
        // up through the service binder; any other pending page is rejected and reported. With no
        // pending page, an upgrade for the active sid hangs up the call.
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPendingPageRequest != null) {
                    if (mPendingPageRequest.sid.equals(mActiveSignalingSid)) {
                        MainApp.getInstance().getMainServiceBinder().hangup();
                    } else {
                        respondToPendingPageRequest(false, DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED, "call-target-rejected");

                        notifyRejectedPendingCall(DispatchNumberUtils.getUfmiFromJid(mPendingPageRequest.originator));
                    }
                    mPendingPageRequest = null;
                } else if (mPendingModifyPageRequest != null && mPendingModifyPageRequest.sid.equals(mActiveSignalingSid)) {
                    MainApp.getInstance().getMainServiceBinder().hangup();
                }
            }
        });
    }

    /**
     * Rejects the page request and reports it as a missed call.
     *
     * @param startOneToOneIq the one to one page iq
     */
    private void respondToMissedCall(OneToOnePageIq startOneToOneIq) {
        // Rejects with cause 227, then reports a missed full-duplex or private call for the
        // caller's number.
        boolean self_encryption_capable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        OneToOnePageIqResult pageRsp = new OneToOnePageIqResult(
                startOneToOneIq, false, "", "", 227, "call-target-rejected", self_encryption_capable, CallRecorderManager.canRecordCalls(mContext));
        mTuentiClient.sendIq(
                -1,
                pageRsp.getType().toString(),
                pageRsp.getTo(),
                pageRsp.getChildElementXML(),
                pageRsp.getPacketID());

        // Send missed call notification
        if (startOneToOneIq.fullDuplex) {
            notifyMissedFullDuplex(DispatchNumberUtils.getUfmiFromJid(startOneToOneIq.originator));
        } else {
            notifyMissedPrivateCall(DispatchNumberUtils.getUfmiFromJid(startOneToOneIq.originator));
        }
    }

    @Override
    public void setPrivateFleet(boolean privateFleet) {
        mPrivateFleet = privateFleet;
    }

    /**
     * Location requests and messages go straight through the client to the location service,
     * without the connection-state check.
     */
    @Override
    public void sendStartLocationIq(StartLocationIq startLocationIq) {
        mTuentiClient.sendIq(
                -1,
                startLocationIq.getType().toString(),
                "location.service.example",
                startLocationIq.getChildElementXML());
    }

    /**
     * Ending a share also stops live location updates through the service binder.
     */
    @Override
    public void sendEndLocationMessage(EndLocationMessage endLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", endLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + endLocationMessage.toXML());
        MainApp.getInstance().getMainServiceBinder().unregisterLiveLocationUpdates(false);
    }

    public void sendTargetLocationRequestIq(TargetLocationRequestIq targetLocationRequestIq) {
        mTuentiClient.sendIq(
                -1,
                targetLocationRequestIq.getType().toString(),
                "location.service.example",
                targetLocationRequestIq.getChildElementXML());
    }

    public void sendLocationMessageTarget(LocationMessageTarget locationMessageTarget) {
        mTuentiClient.sendRawMessage(locationMessageTarget.getTarget(), locationMessageTarget.toXML(), "location.service.example");
        OLog.v("XmppRil", "Message sent " + locationMessageTarget.toXML());
    }

    public void sendOriginatorLocationMessage(OriginatorLocationMessage originatorLocationMessage) {
        mTuentiClient.sendRawMessage("location.service.example", originatorLocationMessage.toXML());
        OLog.v("XmppRil", "Message sent " + originatorLocationMessage.toXML());
    }

    /**
     * Empty; bindings start through CREATE_AUDIOSTREAM instead.
     */
    @Override
    public void startBindingRequest() {
    }


    /**
     * Message codes handled on the JingleHandler thread. Delayed copies of codes 8 to 10 serve as
     * expiry timers and are removed when their answer arrives.
     */
    class JingleHandler extends Handler {
        public static final int INIT = 0;

        public static final int CONNECT = 1;

        public static final int DISCONNECT = 2;

        public static final int DETERMINE_TO_GO_DORMANT = 3;

        public static final int XMPP_EVENT_KEEPALIVE = 4;

        public static final int XMPP_EVENT_KEEPALIVE_TIMEOUT = 5;

        public static final int CREATE_AUDIOSTREAM = 6;

        public static final int DESTROY_AUDIOSTREAM = 7;

        public static final int OMICRON_CALL_STATE_EXPIRED_EVENT = 8;

        public static final int OMICRON_CONTENT_IQ_EXPIRED_EVENT = 9;

        public static final int OMICRON_MSG_IQ_EXPIRED_EVENT = 10;

        public JingleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Creates the VoiceClient and hooks both managers before init. It then registers
                // parsers for each element name and namespace the server sends, and adds
                // OmicronPacketListener with a null filter so it sees every packet.
                case INIT: {
                    mTuentiClient = new VoiceClient();
                    mTuentiClient.setConnectionManager(mConnectionManager);
                    mPacketManager = PacketManager.getInstance();

                    mTuentiClient.setCallManager(mCallManager);
                    mTuentiClient.init(mContext);

                    ProviderManager.getInstance().addIQProvider("pc-page",
                            "omic1",
                            new OneToOnePageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("pc-page-omg",
                            "omic1",
                            new OneToOnePageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("ca-page",
                            "omic1",
                            new CallAlertPageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("ca-page-omg",
                            "omic1",
                            new CallAlertPageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("cc-page2",
                            "omic1",
                            new CrowdCallPageIq.Provider());

                    ProviderManager.getInstance().addIQProvider("pc",
                            "omic1",
                            new StartOneToOneIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("ca",
                            "omic1",
                            new StartCallAlertIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("cc",
                            "omic1",
                            new StartCrowdCallIqResult.Provider());

                    ProviderManager.getInstance().addIQProvider("admin-config-update",
                            "omic1", new AdminConfigUpdateIq.Provider());

                    // Content providers
                    ProviderManager.getInstance().addIQProvider("content-cap",
                            "ocontent1",
                            new CapabilityIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("content-page",
                            "ocontent1",
                            new ContentPageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("content-status",
                            "ocontent1",
                            new ContentStatusIq.Provider());
                    // Heart beat event.
                    ProviderManager.getInstance().addIQProvider("ping",
                            "omic1",
                            new InCallHeartBeatIq.Provider());

                    // Dynamic groups
                    ProviderManager.getInstance().addIQProvider("crowd-create",
                            "omic1",
                            new CrowdCreatedIndicationIq.Provider());
                    ProviderManager.getInstance().addIQProvider("crowd-update",
                            "omic1",
                            new CrowdUpdatedIndicationIq.Provider());
                    ProviderManager.getInstance().addIQProvider("crowd-delete",
                            "omic1",
                            new CrowdDeletedIndicationIq.Provider());

                    ProviderManager.getInstance().addIQProvider("modify-page",
                            "omic1",
                            new ModifyPageIq.Provider());

                    // Messaging
                    ProviderManager.getInstance().addIQProvider("omicron-message-result",
                            "omic1",
                            new OmicronMessageIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("cc-page-rejoin",
                            "omic1",
                            new RejoinCrowdCallPageIq.Provider());

                    ProviderManager.getInstance().addIQProvider("missed-calls",
                            "missedcallhandler",
                            new MissedCallReceivedIq.Provider());
                    ProviderManager.getInstance().addIQProvider("omicron-message",
                            "omic1",
                            new OmicronMessageIq.Provider());
                    ProviderManager.getInstance().addIQProvider("presence",
                            "omic1",
                            new PresenceIq.Provider());
                    ProviderManager.getInstance().addIQProvider("presence-result",
                            "omic1",
                            new PresenceIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("notification",
                            "omic1",
                            new NotificationIq.Provider());

                    // Location
                    ProviderManager.getInstance().addIQProvider("start-location",
                            "omic1",
                            new StartLocationIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("location-notification",
                            "omic1",
                            new LocationNotificationIQ.Provider());
                    ProviderManager.getInstance().addIQProvider("location-ack",
                            "omic1",
                            new LocationAckIq.Provider());
                    ProviderManager.getInstance().addIQProvider("end-location",
                            "omic1",
                            new EndLocationIQ.Provider());
                    ProviderManager.getInstance().addIQProvider("target-location-request", "omic1",
                            new TargetLocationRequestIqResult.Provider());
                    ProviderManager.getInstance().addIQProvider("originator-location-request", "omic1",
                            new OriginatorRequestLocationIq.Provider());

                    ProviderManager.getInstance().addExtensionProvider("floor",
                            "omic1",
                            new FloorStatus.Provider());
                    ProviderManager.getInstance().addExtensionProvider("cc-status-group2",
                            "omic1",
                            new CrowdCallParticipantStatusGroup.Provider());
                    ProviderManager.getInstance().addExtensionProvider("end",
                            "omic1",
                            new CallEnd.Provider());
                    ProviderManager.getInstance().addExtensionProvider("omicron-error",
                            "omic1",
                            new OmicronError.Provider());

                    ProviderManager.getInstance().addExtensionProvider(
                            "contact-provider",
                            "contactprovider",
                            new ContactDiscoveryResultPacketExtension.Provider());
                    ProviderManager.getInstance().addExtensionProvider("omicron-message-status",
                            "omic1",
                            new OmicronMessageStatus.Provider());
                    ProviderManager.getInstance().addExtensionProvider("omicron-commands",
                            "omic1",
                            new OmicronCommandsPacketExtension.Provider());
                    ProviderManager.getInstance().addExtensionProvider("missed-calls",
                            "missedcallhandler",
                            new MissedCallPacketExtension.Provider());
                    ProviderManager.getInstance().addExtensionProvider("location",
                            "omic1",
                            new LocationMessageTarget.Provider());
                    mPacketManager.addPacketListener(new OmicronPacketListener(), null);
                    break;
                }
                // Builds the login from the stored account. The resource is omicron-1 when the
                // service is allowed and omega otherwise, and a missing STUN address is only
                // logged. When no connection is wanted, the attach flag and the connect wake lock
                // are released instead.
                case CONNECT: {
                    if (mShouldXmppConnect) {
                        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
                            OLog.d("XmppRil", "XMPP already open or opening, connecting anyway");
                        }
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                mContext);
                        String stunHostAndPort = prefs.getString(
                                "preference_stun_server_address", "");
                        Connection conn = new Connection();
                        conn.setUsername(XmppAccount.getUsername());
                        if (MainApp.getInstance().isOmicronAllowed()) {
                            conn.setResource("omicron-1");
                        } else {
                            conn.setResource("omega");
                        }
                        conn.setPassword(XmppAccount.getPassword());

                        if (!TextUtils.isEmpty(stunHostAndPort)) {
                            conn.setStunHost(stunHostAndPort);
                        } else {
                            OLog.e("XmppRil", "Stun Host address is not available");
                        }

                        // Update relay addresses
                        updateHostRelayAddresses();
                        conn.setXmppHost(XmppAccount.getServerAddr());
                        conn.setXmppPort(XmppAccount.getServerPort());
                        conn.setXmppUseSsl(XmppAccount.getEncryptionType());

                        handleLogin(conn);
                    } else {
                        OLog.w("XmppRil", "ignoring connect request");
                        mIsXmppAttachingOrRetrying = false;
                        releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
                    }
                    break;
                }
                // Removes every pending timeout and cancels the reconnect and keep-alive alarms
                // before logging out, so none of them starts a login afterwards. It then reports
                // the service down and drops all wake locks except the socket-read one.
                case DISCONNECT: {
                    mJingleHandler.removeMessages(XMPP_EVENT_KEEPALIVE_TIMEOUT);
                    mJingleHandler.removeMessages(OMICRON_CALL_STATE_EXPIRED_EVENT);
                    mJingleHandler.removeMessages(OMICRON_CONTENT_IQ_EXPIRED_EVENT);
                    mJingleHandler.removeMessages(OMICRON_MSG_IQ_EXPIRED_EVENT);
                    cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
                    cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
                    mTuentiClient.logout();
                    notifyServiceChanged(false, 0);
                    releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
                    releaseWakeLock(XMPP_WAKELOCK_HANDLE_CONNECT);
                    releaseWakeLock(XMPP_WAKELOCK_DISCONNECT);
                    releaseWakeLock(XMPP_WAKELOCK_INCOMING_PAGE);
                    break;
                }
                // Compares the counters sampled 1 s earlier. Any change means other traffic and no
                // vote, and -1 for both means the device cannot count, which also skips the vote.
                // Otherwise the hook is invoked with an empty string.
                case DETERMINE_TO_GO_DORMANT: {
                    OLog.d("XmppRil", "DETERMINE_TO_GO_DORMANT");
                    long txPkt = TrafficStats.getMobileTxPackets();
                    long rxPkt = TrafficStats.getMobileRxPackets();
                    if (((txPkt == -1) && (rxPkt == -1)) // Device does not support counting packets
                            || (mTxPkts != txPkt) || (mRxPkts != rxPkt)) {
                        OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent data traffic");
                    } else {
                        try {
                            mQcRilGoDormantMethod.invoke(mQcRilHookObject, "");
                            OLog.d("XmppRil", "QcRilGoDormant sent");
                        } catch (Exception e) {
                            OLog.e("XmppRil", e.toString());
                        }
                    }
                    break;
                }
                // A Boolean object marks a forced keep-alive from the connection-manager alarm.
                case XMPP_EVENT_KEEPALIVE: {
                    boolean whiteSpaceKeepalive = false;
                    if (msg != null && msg.obj != null) {
                        whiteSpaceKeepalive = (Boolean) msg.obj;
                    }
                    keepAlive(whiteSpaceKeepalive);
                    break;
                }
                // No reply to the ping: the listener is dropped and a fresh attach is posted,
                // unless no connection is wanted or an attach is already running.
                case XMPP_EVENT_KEEPALIVE_TIMEOUT: {
                    OLog.w("XmppRil", "xmpp keep alive timeout; restablish connection");
                    mPacketManager.removePacketListener(mKeepAlivePacketListener);
                    if (mShouldXmppConnect && !mIsXmppAttachingOrRetrying) {
                        attachInternal(true);
                    }
                    releaseWakeLock(XMPP_WAKELOCK_KEEPALIVE);
                    break;
                }
                // For a pending page, voice-note playback is stopped and the stream is bound on
                // the page's relay; half-duplex pages are also set to listen. Otherwise the stream
                // is bound for an outgoing call on the relay from selectNextRelayServer, with the
                // default vocoder. Either way the binding is then in progress, and quality
                // indication is reset with the message's params, if any.
                case CREATE_AUDIOSTREAM: {
                    AudioQualityIndicationParams audioQualityIndicationParamsObj = null;
                    OLog.v("OMICRON_INT_KPI", "XMPP_START_BINDING");
                    if (msg != null && msg.obj instanceof AudioQualityIndicationParams) {
                        audioQualityIndicationParamsObj = (AudioQualityIndicationParams) msg.obj;
                    }
                    synchronized (mVoiceStreamLock) {
                        if (mPendingPageRequest != null) {
                            VoiceNotePlayer.getInstance().stop();

                            mActiveRelayHostAddress = mPendingPageRequest.omicronRelayServer;
                            mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
                            enableCallQualityIndication(audioQualityIndicationParamsObj);
                            if (!((mPendingPageRequest instanceof OneToOnePageIq) &&
                                    ((OneToOnePageIq) mPendingPageRequest).fullDuplex)) {
                                mAudioClient.setVoiceStreamState(2,
                                        mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                            }
                        } else {
                            selectNextRelayServer();
                            OLog.d("XmppRil", "createVoiceStream with RelayHostAddress:"
                                    + mActiveRelayHostAddress);
                            mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
                            enableCallQualityIndication(audioQualityIndicationParamsObj);
                            mAudioClient.setVocoder(FloorStatus.DEFAULT_VOCODER);
                        }
                        mBindingState = BINDING_STATE_IN_PROGRESS;
                    }
                    break;
                }
                case DESTROY_AUDIOSTREAM: {
                    destroyAudioStream();
                    break;
                }
                case OMICRON_CALL_STATE_EXPIRED_EVENT: {
                    handleOmicronTimeout();
                    break;
                }
                case OMICRON_CONTENT_IQ_EXPIRED_EVENT: {
                    OLog.d("XmppRil", "OMICRON_CONTENT_IQ_EXPIRED_EVENT");
                    // The address is the one sendCapabilityReq stored; it is dropped from the
                    // timing map and a timeout is reported.
                    if ((msg != null) && (msg.obj != null)) {
                        String to = (String) msg.obj;
                        if (mCapabilityRequestTimes.get(to) != null) {
                            mCapabilityRequestTimes.remove(to);
                        }
                        CapbilityRequestStatus capReqStatus = new CapbilityRequestStatus(
                                CapbilityRequestStatus.CapbilityRequestState.CAP_REQUEST_TIMEOUT, to);
                        notifyCapabilityRequestStatus(capReqStatus);
                    }
                    break;
                }
                // An unanswered message is reported Pending, not Failed.
                case OMICRON_MSG_IQ_EXPIRED_EVENT: {
                    OLog.d("XmppRil", "OMICRON_MSG_IQ_EXPIRED_EVENT");
                    mSentMsgIds.remove(msg.obj);
                    ContentStatusData contentStatusPdu = new ContentStatusData();
                    contentStatusPdu.setId((String)msg.obj);
                    contentStatusPdu.setType(ContentTypes.MESSAGE);
                    contentStatusPdu.setStatus(EventStatus.Status.Pending);
                    notifyContentStatus(contentStatusPdu);
                    break;
                }
            }
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Update the watchdog timestamp.
            mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            // Clear the watchdog timestamp.
            mWatchDogTimestamp = 0;
        }
    }

    /**
     * Sorts every incoming packet by IQ type, class or extension element name. Most handlers post
     * to mJingleHandler. Call-alert pages and results, capability and message results, admin
     * updates, content status and the error mapping run directly on the thread that delivers the
     * packet.
     */
    class OmicronPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {

            if (packet instanceof IQ) {

                IQ iq = (IQ) packet;

                // Results of requests this device sent; each result class has its own handler.
                if (iq.getType() == IQ.Type.RESULT) {
                    if (iq instanceof StartCallAlertIqResult) {

                        StartCallAlertIqResult callAlertResultIq = (StartCallAlertIqResult) iq;

                        // The alert result's code is parsed as a decimal int and ends the alert
                        // with that cause.
                        handleCallAlertEnded(Integer
                                .parseInt(callAlertResultIq.code));

                    } else if (iq instanceof StartOneToOneIqResult) {

                        StartOneToOneIqResult resultIq = (StartOneToOneIqResult) iq;
                        handleStartOneToOneIqResult(resultIq);

                    } else if (iq instanceof StartCrowdCallIqResult) {

                        StartCrowdCallIqResult rcvResultIq = (StartCrowdCallIqResult) iq;
                        handleStartCrowdCallIqResult(rcvResultIq);

                    } else if (iq instanceof CapabilityIqResult) {
                        CapabilityIqResult rcvResultIq = (CapabilityIqResult) iq;
                        handleCapIqResult(rcvResultIq);

                    } else if (iq instanceof OmicronMessageIqResult) {
                        OmicronMessageIqResult rcvResultIq = (OmicronMessageIqResult) iq;
                        handleOmicronMsgResult(rcvResultIq);
                    } else if (packet instanceof PresenceIqResult) {
                        handlePresenceIqResult((PresenceIqResult) packet);
                    } else if (packet instanceof StartLocationIqResult) {
                        handleStartLocationIqResult((StartLocationIqResult) packet);
                    } else if (packet instanceof TargetLocationRequestIqResult) {
                        handleTargetLocationRequestIqResult((TargetLocationRequestIqResult) packet);
                    }
                } else if (iq.getType() == IQ.Type.SET) {

                    // The wake lock is taken here, before the page is posted, so the device stays
                    // awake until the handler processes it.
                    if (packet instanceof OneToOnePageIq) {
                        acquireWakeLock(XMPP_WAKELOCK_INCOMING_PAGE, XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT);
                        final OneToOnePageIq page = (OneToOnePageIq) packet;
                        handleOneToOnePageRequest(page);

                    } else if (packet instanceof CallAlertPageIq) {

                        CallAlertPageIq pageIq = (CallAlertPageIq) packet;
                        handleCallAlertPage(pageIq);

                    } else if (packet instanceof CrowdCallPageIq) {
                        acquireWakeLock(XMPP_WAKELOCK_INCOMING_PAGE, XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT);

                        final CrowdCallPageIq page = (CrowdCallPageIq) packet;

                        // A rejoin page that arrives while this device's crowd start still awaits
                        // its result ends that start at once with sid "0". This works only while
                        // no other sid is active, and the stream is destroyed in that task, before
                        // the posted crowd page runs.
                        if (page.isRejoin()) {
                            // A rejoin page ends the call of the current state at once
                            if (OmicronStates.getOmicronCurrentState() == OmicronStates.CC_OMICRON_START_CALL_REQ_SENT_STATE) {
                                handleOmicronDispatchCallEnded(
                                        128, "0", true);
                            }
                        }

                        handleCrowdCallPageRequest(page);

                    } else if (packet instanceof ModifyPageIq) {
                        handleModifyPageIq((ModifyPageIq) packet);
                    } else if (packet instanceof AdminConfigUpdateIq) {

                        AdminConfigUpdateIq resultIq = (AdminConfigUpdateIq) packet;
                        handleAdminConfigUpdate(resultIq);

                    }  else if (packet instanceof ContentPageIq) {

                        ContentPageIq contentPageIq = (ContentPageIq) packet;
                        handleContentPage(contentPageIq);

                    } else if (packet instanceof ContentStatusIq) {

                        ContentStatusIq contentStatusIq = (ContentStatusIq) packet;
                        handleContentStatusIq(contentStatusIq);

                    } else if (packet instanceof CrowdCreatedIndicationIq) {

                        handleCrowdCreatedIndication((CrowdCreatedIndicationIq) packet);

                    } else if (packet instanceof CrowdUpdatedIndicationIq) {

                        handleCrowdUpdatedIndication((CrowdUpdatedIndicationIq) packet);

                    } else if (packet instanceof CrowdDeletedIndicationIq) {

                        handleCrowdDeletedIndication((CrowdDeletedIndicationIq) packet);

                    } else if (packet instanceof OmicronMessageIq) {

                        // Messages for crowds this device does not have are dropped without an
                        // ack.
                        OmicronMessageIq omicronMessageIq = (OmicronMessageIq) packet;
                        String crowdId = omicronMessageIq.getCrowdId();

                        // Only handle the message if its crowd's content can be handled.
                        if (canHandleCrowdContent(crowdId)) {
                            handleOmicronMessage(omicronMessageIq);
                        }

                    } else if (packet instanceof PresenceIq) {
                        handlePresenceIq((PresenceIq) packet);
                    } else if (packet instanceof MissedCallReceivedIq) {
                        handleMissedCallIq((MissedCallReceivedIq) packet);
                    } else if (packet instanceof NotificationIq) {
                        handleNotificationIq((NotificationIq) packet);
                    } else if (packet instanceof LocationNotificationIQ) {
                        // Location updates are taken for direct shares, and for crowds that are
                        // marked active locally.
                        LocationNotificationIQ locationNotificationIQ = (LocationNotificationIQ) packet;
                        String locationCrowdId = locationNotificationIQ
                                .getCrowdId();

                        boolean locationPackageFromEmptyOrActiveCrowd = false;

                        if (TextUtils.isEmpty(locationCrowdId)) {
                            locationPackageFromEmptyOrActiveCrowd = true;
                        } else {
                            locationPackageFromEmptyOrActiveCrowd = new CrowdDAO()
                                    .getCrowd(mContext, locationCrowdId, false)
                                    .isActive();
                        }

                        if (locationPackageFromEmptyOrActiveCrowd) {
                            handleLocationNotificationIQ(locationNotificationIQ);
                        }
                    } else if (packet instanceof LocationAckIq) {
                        handleLocationAckIq((LocationAckIq) packet);
                    } else if (packet instanceof EndLocationIQ) {
                        handleEndLiveLocationIq((EndLocationIQ) packet);
                    } else if (packet instanceof OriginatorRequestLocationIq) {
                        handleOriginatorRequestLocationIq((OriginatorRequestLocationIq) packet);
                    }
                } else if (iq.getType() == IQ.Type.GET) {
                    if (packet instanceof InCallHeartBeatIq) {
                        handleInCallHeartBeat((InCallHeartBeatIq) packet);
                    }
                } else if (iq.getType() == IQ.Type.ERROR) {

                    // Errors from the signaling service end the call alert or the call.
                    // undefined_condition uses the omicron-error code with the extension's sid,
                    // ignoring 240, or 111 with a null sid when there is no extension.
                    // feature_not_implemented, the internal server error and service_unavailable
                    // give 133, item_not_found gives 230, and anything else gives 111. Errors from
                    // other senders are treated as presence errors.
                    XMPPError xmppError = iq.getError();
                    String condition = xmppError.getCondition();

                    if (iq.getFrom().equals("o1.ptt-service.example")) {

                        int call_error = 111;

                        if (condition
                                .equals(XMPP_ERROR_UNDEFINED_CONDITION)) {
                            OmicronError omicronExt = (OmicronError) xmppError
                                    .getExtension("omicron-error",
                                            "omic1");

                            if (omicronExt != null) {
                                String value = omicronExt.getCode();
                                String reason = omicronExt.getReason();
                                String sid = omicronExt.getSid();

                                // The extension code must be a decimal int; Integer.parseInt
                                // throws otherwise.
                                int code = Integer.parseInt(value);

                                switch (code) {

                                case 240:

                                    break;

                                default:
                                    handleOmicronApplicationErrorMessage(
                                            code, reason, sid);

                                }

                            } else {
                                // An undefined condition without an extension
                                // means platform reject
                                if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                    handleCallAlertEnded(
                                            111);
                                } else {
                                    handleOmicronDispatchCallEnded(
                                            111, null);
                                }
                            }

                        } else if (condition
                                .equals(XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)
                                || condition
                                .equals(XMPP_ERROR_INTERNAL_SERVER_ERROR)
                                || condition
                                .equals(XMPP_ERROR_SERVICE_UNAVAILABLE)) {

                            call_error = 133;

                            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                handleCallAlertEnded(call_error);
                            } else {
                                handleOmicronDispatchCallEnded(call_error, null);
                            }

                        } else if (condition
                                .equals(XMPP_ERROR_ITEM_NOT_FOUND)) {

                            call_error = 230;

                            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                handleCallAlertEnded(call_error);
                            } else {
                                handleOmicronDispatchCallEnded(call_error, null);
                            }

                        } else {
                            if (mCallAlertState != MO_CALL_ALERT_STATE_IDLE) {
                                handleCallAlertEnded(call_error);
                            } else {
                                handleOmicronDispatchCallEnded(call_error, null);
                            }
                        }

                    } else {
                        handlePresenceIqError(iq);
                    }
                }

            } else if (packet instanceof com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) {
                com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message message = (com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) packet;
                PacketExtension ext = message.getExtension("omic1");

                if (ext != null) {
                    String element = ext.getElementName();
                    if ("floor".equals(element)) {
                        FloorStatus floorStatus = (FloorStatus) ext;
                        handleOmicronFloorStatusMessage(floorStatus);
                    } else if ("end"
                            .equals(element)) {

                        CallEnd callEndExt = (CallEnd) ext;

                        // The end code must be a decimal int; the call with the given sid ends
                        // with it as the cause.
                        int code = Integer.parseInt(callEndExt.getCode());
                        String sid = callEndExt.getSid();

                        handleOmicronDispatchCallEnded(code, sid);

                    } else if ("cc-status-group2"
                            .equals(element)) {
                        CrowdCallParticipantStatusGroup statusGroup = (CrowdCallParticipantStatusGroup) ext;
                        handleOmicronParticipantStatusMessage(statusGroup);
                    } else if ("contact-provider"
                            .equals(element)) {
                        ContactDiscoveryResultPacketExtension resultPacket = (ContactDiscoveryResultPacketExtension) ext;
                        handleContactDiscoveryPacketExtension(resultPacket);
                    } else if ("omicron-message-status"
                            .equals(element)) {
                        OmicronMessageStatus omicronMessageStatus = (OmicronMessageStatus) ext;
                        handleOmicronMessageAck(omicronMessageStatus);
                    } else if ("omicron-commands"
                            .equals(element)) {
                        OmicronCommandsPacketExtension commandsPacketExtension = (OmicronCommandsPacketExtension) ext;
                        handleOmicronCommandsPacketExtension(commandsPacketExtension);
                    } else if ("missed-calls"
                            .equals(element)) {
                        MissedCallPacketExtension missedCallPacketExtension = (MissedCallPacketExtension) ext;
                        handleMissedCallPacketExtension(missedCallPacketExtension);
                    } else if ("location".equals(element)) {
                        LocationMessageTarget locationMessageTarget = (LocationMessageTarget) ext;
                        handleLocationMessageTarget(locationMessageTarget);
                    }
                } else if (message.getExtensions().size() == 0) {
                    OLog.d("XmppRil", "legacy EW packets");
                } else {
                    OLog.d("XmppRil", "unknown message: " + packet.toXML());
                }
            }
        }
    }
}
