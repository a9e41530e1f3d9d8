package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;

import androidx.collection.LongSparseArray;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

public class XmppRil extends DispatchBaseCommands {
    private static final String TAG = "XmppRil";

    private static final boolean ALLOW_SELF_SIGNED_SSL_CERTS = false;

    private static final boolean MASKING_DEBUG = true;

    /**
     * Adjacent string literals join into one compile-time constant, so the name can still serve as
     * a case label.
     */
    private static final String INTENT_XMPP_RECONNECT_ALARM =

            "com.motorola.ndm.INTENT_LIBJINGLE"
                    + "_XMPP_RECONNECT_ALARM";

    private static final String INTENT_BINDING_EXPIRED_ALARM =

            "com.motorola.libjingle.INTENT_LIBJINGLE"
                    + "_BINDING_EXPIRED_ALARM";

    public static final String INTENT_XMPP_KEEP_ALIVE_ALARM =
            "com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM";

    /**
     * Values stored in mBindingState.
     */
    public static final int BINDING_STATE_IDLE = 0;
    public static final int BINDING_STATE_IN_PROGRESS = 1;
    public static final int BINDING_STATE_VALID = 2;

    /**
     * Values stored in mCallAlertState.
     */
    public static final int MO_CALL_ALERT_STATE_IDLE = 0;
    public static final int MO_CALL_ALERT_STATE_ACTIVE = 1;

    private static final int CROWD_CALL_HANG_TIMER =
            15000;

    private boolean mBlockNotificationToUi = false;

    private static final int OMICRON_FD_RINGING_EXPIRED_TIMER = 22000;

    private static final long XMPP_WAKELOCK_INCOMING_PAGE_PRIVATE_CALL_TIMEOUT = 6000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CALL_ALERT_TIMEOUT = 3000L;
    private static final long XMPP_WAKELOCK_INCOMING_PAGE_CROWD_CALL_TIMEOUT = 6000L;

    private static final long XMPP_WAKELOCK_KEEPALIVE_TIMEOUT_TIMER = 16000L;
    private static final long XMPP_WAKELOCK_SOCKET_READ_TIMEOUT_TIMER = 500L;
    private static final long XMPP_WAKELOCK_JINGLE_CONNECT_TIMEOUT_TIMER = 20000L;
    private static final long XMPP_WAKELOCK_JINGLE_DISCONNECT_TIMEOUT_TIMER = 3000L;

    private static final long CALL_QUALITY_INDICATION_TIMER = 1500L;

    private static final int MAX_XMPP_CONNECTION_ATTEMPTS = 1000;
    private static final int MOST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 3;
    private static final int LEAST_AGGRESSIVE_XMPP_CONNECTION_ATTEMPTS = 9;
    private static final int MAX_XMPP_AUTHENTICATION_ATTEMPTS = 3;

    private static String sAppInfo;

    /**
     * Boxed Integer equal to the Android API level for Q; unbox it before comparing, because == on
     * two Integer objects compares identity.
     */
    public static final Integer BUILD_VERSION_Q = 29;
    /**
     * Static so the listener stays strongly reachable, since SharedPreferences keeps only a weak
     * reference to registered listeners.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener
            = null;

    /**
     * Condition names are computed once at class load from the XMPPError.Condition enum.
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
     * Indices into mXmppWakeLock; each must stay below that array's length of 5.
     */
    private static final int XMPP_WAKELOCK_KEEPALIVE = 0;
    private static final int XMPP_WAKELOCK_SOCKET_READ = 1;
    private static final int XMPP_WAKELOCK_HANDLE_CONNECT = 2;
    private static final int XMPP_WAKELOCK_DISCONNECT = 3;
    private static final int XMPP_WAKELOCK_INCOMING_PAGE = 4;

    private Method mQcRilGoDormantMethod;
    private Object mQcRilHookObject;
    private Class mQcRilHookClass;

    private HashMap<String, Integer> mVocoderOptions;
    private int mVocoder;
    private boolean mCallQualityTargetCapable;
    private boolean mCallQualitySelfCapable;
    private String mReflexiveAddress;
    private boolean mFastDormancyCapable;
    private boolean mPrivateFleet;

    private XmppState mXmppState = XmppState.NONE;

    private VoiceClient mTuentiClient;

    /**
     * Final so the monitor object used for locking can never be swapped while a thread holds it.
     */
    private final Object mCQITimerLock;
    private Timer mCallQualityIndicationTimer;
    private AudioQuality mLastReceivedCallQuality;
    private PacketManager mPacketManager;
    private boolean mDidHangup;
    /**
     * Volatile makes writes visible to other threads without a lock, but it does not make
     * read-modify-write steps such as ++ atomic.
     */
    private volatile boolean mShouldXmppConnect;
    private Timer mPresenceTimeoutTimer;
    private int mBindingState;

    /**
     * One slot per wake lock kind; indices 0 to 4 are the XMPP_WAKELOCK_* constants, so a new kind
     * needs a bigger array.
     */
    private final PowerManager.WakeLock[] mXmppWakeLock =
            new PowerManager.WakeLock[5];

    private int mNumAuthenticationFailures = 0;
    private volatile int mXmppConnectionAttempts = 0;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private final Random mRandomGenerator = new Random();

    private CrowdDAO mCrowdDAO;

    private int mAudioTransportType = 1;

    public final NdmClientListener mAudioClientListener;

    private String mActiveSignalingSid = null;

    private String mActivePrivateCallAddress = null;

    /**
     * Boxed so that it can hold null.
     */
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;
    private boolean mIsFirstFloor = true;
    private boolean mOriginatedCallInP2pChannel = false;

    private Map<String, Boolean> mP2pConnections =
            new HashMap<String, Boolean>();
    /**
     * Keyed by a primitive long call id, mapped to a jingle id string, so lookups need no boxed
     * Long keys.
     */
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId =
            new LongSparseArray<String>();

    private final Object mP2pCallLock;
    private boolean mIsP2pAllowed;

    /**
     * The reference is final, but the list contents can still change.
     */
    final ArrayList<RelayHostData> mRelayHosts;

    private String mActiveRelayHostAddress;

    private List<String> mSentMsgIds;

    private int mCallAlertState;

    private IQ mPendingCallRequest;

    private boolean mQcRilClassLoaded;

    private OmicronPageIq mPendingPageRequest;

    private ModifyPageIq mPendingModifyPageRequest;

    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    private String mPendingModifyPageIqId;

    private Handler mCrowdContentHandler;

    private Runnable mCrowdContentRunnable;

    private volatile long mWatchDogTimestamp;

    private HashMap<String, Long> mCapabilityRequestTimes;

    private Handler mJingleHandler;

    private final ConnectionManager mConnectionManager;
    private final CallManager mCallManager;
    private final NdmClient mAudioClient;
    private final Object mVoiceStreamLock;
    private final Object mOmicronStateUpdateLock;

    private long mRxPkts;
    private long mTxPkts;
    /**
     * Final with no initializer, so every constructor must assign it exactly once; the same holds
     * for the QCRIL_* names below.
     */
    private final int MONITOR_RXTX_PKTS_INTERVAL_MILLIS;
    private final PacketListener mKeepAlivePacketListener;

    private final String QCRIL_HOOK_JAR_PATH;

    private final String QCRIL_HOOK_CLASS_NAME_1;
    private final String QCRIL_HOOK_CLASS_NAME_2;
    private final String QCRIL_GO_DORMANT_METHOD_NAME;

    private static final long KEEPALIVE_PING_TIMEOUT = 15000L;

    private static final long REQUEST_PENDING_CONTENT_DELAY = 10000L;

    private static final long BINDING_TIMEOUT_TIMER = 15000L;

    public static final int BINDING_SUCCESS = 1;
    private static final int OMICRON_CALL_STATE_EXPIRED_TIMER = 10000;
    private static final int OMICRON_CONTENT_IQ_EXPIRED_TIMER = 10000;
    private static final int OMICRON_MSG_IQ_EXPIRED_TIMER = 10000;

    /**
     * Inner class, so each instance keeps a reference to its XmppRil; a new entry starts with an
     * empty address and not marked as failed.
     */
    private class RelayHostData {
       String relayServerAddress = "";
       boolean relayServerFailed = false;
    }
}
