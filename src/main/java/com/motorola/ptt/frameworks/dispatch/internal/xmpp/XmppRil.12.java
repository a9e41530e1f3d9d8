package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentTypes;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MissedCallReceivedIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronCommandsPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.data.Connection;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class XmppRil extends DispatchBaseCommands {

    /**
     * Every event below runs one at a time on the looper given to the constructor, so the handler
     * cases never run concurrently with each other.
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
                case INIT: {
                    // Order matters here. The client gets its connection and call managers before
                    // init, and the packet manager is fetched before the listener is added at the
                    // end.
                    mTuentiClient = new VoiceClient();
                    mTuentiClient.setConnectionManager(mConnectionManager);
                    mPacketManager = PacketManager.getInstance();

                    mTuentiClient.setCallManager(mCallManager);
                    mTuentiClient.init(mContext);

                    // Providers are keyed by element name plus namespace. Several names, such as
                    // "pc-page" and "pc-page-omg", map to the same parser class.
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

                    // "missed-calls" in namespace "missedcallhandler" is registered both as an IQ
                    // provider here and as an extension provider further below.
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
                    // Added after every provider is registered, with a null filter passed to the
                    // packet manager.
                    mPacketManager.addPacketListener(new OmicronPacketListener(), null);
                    break;
                }
                case CONNECT: {
                    if (mShouldXmppConnect) {
                        // Already open or opening is only logged. The login below still runs.
                        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
                            OLog.d("XmppRil", "XMPP already open or opening, connecting anyway");
                        }
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                mContext);
                        String stunHostAndPort = prefs.getString(
                                "preference_stun_server_address", "");
                        Connection conn = new Connection();
                        conn.setUsername(XmppAccount.getUsername());
                        // The resource name follows isOmicronAllowed: "omicron-1" when allowed,
                        // "omega" otherwise.
                        if (MainApp.getInstance().isOmicronAllowed()) {
                            conn.setResource("omicron-1");
                        } else {
                            conn.setResource("omega");
                        }
                        conn.setPassword(XmppAccount.getPassword());

                        // A missing STUN address does not stop the login. The connection is built
                        // without a STUN host.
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
                        releaseWakeLock(2);
                    }
                    break;
                }
                case DISCONNECT: {
                    // Pending timeouts and expiry events are dropped first so none of them fire
                    // after logout. A keepalive timeout firing after logout would otherwise start
                    // a fresh attach.
                    mJingleHandler.removeMessages(XMPP_EVENT_KEEPALIVE_TIMEOUT);
                    mJingleHandler.removeMessages(OMICRON_CALL_STATE_EXPIRED_EVENT);
                    mJingleHandler.removeMessages(OMICRON_CONTENT_IQ_EXPIRED_EVENT);
                    mJingleHandler.removeMessages(OMICRON_MSG_IQ_EXPIRED_EVENT);
                    // Both the reconnect and keepalive alarms are cancelled so that nothing
                    // reopens the session after a deliberate disconnect.
                    cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");
                    cancelAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM");
                    mTuentiClient.logout();
                    notifyServiceChanged(false, 0);
                    // Every wake lock this class takes (0, 2, 3, 4) is released, since no further
                    // event will arrive to release them.
                    releaseWakeLock(0);
                    releaseWakeLock(2);
                    releaseWakeLock(3);
                    releaseWakeLock(4);
                    break;
                }
                case DETERMINE_TO_GO_DORMANT: {
                    OLog.d("XmppRil", "DETERMINE_TO_GO_DORMANT");
                    long txPkt = TrafficStats.getMobileTxPackets();
                    long rxPkt = TrafficStats.getMobileRxPackets();
                    // TrafficStats reports -1 when the device cannot count packets. Without
                    // counters, traffic cannot be ruled out, so dormancy is skipped. Any change
                    // from the mTxPkts/mRxPkts snapshot also means other mobile traffic ran since
                    // then.
                    if (((txPkt == -1) && (rxPkt == -1)) // Device does not support counting packets
                            || (mTxPkts != txPkt) || (mRxPkts != rxPkt)) {
                        OLog.d("XmppRil", "QcRilGoDormant NOT sent due to concurrent data traffic");
                    } else {
                        try {
                            // Called through reflection with an empty string argument. Any
                            // failure, including a missing method or hook object, is logged and
                            // dropped, and the device simply stays active.
                            mQcRilGoDormantMethod.invoke(mQcRilHookObject, "");
                            OLog.d("XmppRil", "QcRilGoDormant sent");
                        } catch (Exception e) {
                            OLog.e("XmppRil", e.toString());
                        }
                    }
                    break;
                }
                case XMPP_EVENT_KEEPALIVE: {
                    boolean whiteSpaceKeepalive = false;
                    // msg.obj is an optional Boolean. When it is absent, a non-whitespace
                    // keepalive is sent.
                    if (msg != null && msg.obj != null) {
                        whiteSpaceKeepalive = (Boolean) msg.obj;
                    }
                    keepAlive(whiteSpaceKeepalive);
                    break;
                }
                case XMPP_EVENT_KEEPALIVE_TIMEOUT: {
                    OLog.w("XmppRil", "xmpp keep alive timeout; restablish connection");
                    // The keepalive listener is removed first so that a reply arriving after the
                    // timeout is not taken as proof the old connection is alive.
                    mPacketManager.removePacketListener(mKeepAlivePacketListener);
                    // Reattach only when a connection is still wanted and no attach or retry is
                    // already running. Otherwise a second, overlapping login would start.
                    if (mShouldXmppConnect && !mIsXmppAttachingOrRetrying) {
                        attachInternal(true);
                    }
                    // Wake lock 0 is released whether or not a reattach starts.
                    releaseWakeLock(0);
                    break;
                }
                case CREATE_AUDIOSTREAM: {
                    AudioQualityIndicationParams audioQualityIndicationParamsObj = null;
                    OLog.v("OMICRON_INT_KPI", "XMPP_START_BINDING");
                    // Anything other than AudioQualityIndicationParams in msg.obj is ignored, and
                    // null is passed on.
                    if (msg != null && msg.obj instanceof AudioQualityIndicationParams) {
                        audioQualityIndicationParamsObj = (AudioQualityIndicationParams) msg.obj;
                    }
                    // The pending page request, the active relay address and the binding state are
                    // read and written together under this lock.
                    synchronized (mVoiceStreamLock) {
                        // A pending page means this side is answering. The relay server named in
                        // the page is used instead of choosing one.
                        if (mPendingPageRequest != null) {
                            // Voice note playback is stopped before the call stream takes the
                            // audio path.
                            VoiceNotePlayer.getInstance().stop();

                            mActiveRelayHostAddress = mPendingPageRequest.omicronRelayServer;
                            mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
                            enableCallQualityIndication(audioQualityIndicationParamsObj);
                            // Every page except a full duplex one-to-one page gets stream state 2
                            // set here, with the current transport type and the default vocoder.
                            if (!((mPendingPageRequest instanceof OneToOnePageIq) &&
                                    ((OneToOnePageIq) mPendingPageRequest).fullDuplex)) {
                                mAudioClient.setVoiceStreamState(2,
                                        mAudioTransportType, FloorStatus.DEFAULT_VOCODER);
                            }
                        } else {
                            // With no pending page, this side is originating, so the next relay
                            // server is chosen locally.
                            selectNextRelayServer();
                            OLog.d("XmppRil", "createVoiceStream with RelayHostAddress:"
                                    + mActiveRelayHostAddress);
                            mAudioClient.createVoiceStream(mActiveRelayHostAddress, 1);
                            enableCallQualityIndication(audioQualityIndicationParamsObj);
                            mAudioClient.setVocoder(FloorStatus.DEFAULT_VOCODER);
                        }
                        // Set in both branches once a voice stream has been requested.
                        mBindingState = 1;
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
                    // msg.obj is the destination address of the capability request. A message
                    // without it is ignored.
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
                case OMICRON_MSG_IQ_EXPIRED_EVENT: {
                    OLog.d("XmppRil", "OMICRON_MSG_IQ_EXPIRED_EVENT");
                    // Removing the id means a result arriving after expiry no longer matches a
                    // sent message. The message is reported as Pending rather than failed.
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

    class MyAudioClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {

        @Override
        public void stateChangeEvent(int eventType, int mode, int transport) {
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public void scheduleNdmAlarmManagerTimer(int interval, int whatElse) {
        }
    }

    /**
     * Guards the voice stream setup state used in CREATE_AUDIOSTREAM.
     */
    private final Object mVoiceStreamLock;

    // Xmpp
    private final CallManager mCallManager;

    private final ConnectionManager mConnectionManager;

    private Handler mJingleHandler;

    private final PacketListener mKeepAlivePacketListener;

    private XmppState mXmppState = XmppState.NONE;

    // These objects are used for qc-ril go-dormant extension
    private Method mQcRilGoDormantMethod;

    private Object mQcRilHookObject;

    /**
     * True while an attach or retry is running. It is volatile because it is cleared on the
     * handler thread and may be checked elsewhere.
     */
    private volatile boolean mIsXmppAttachingOrRetrying = false;

    /**
     * Mobile packet counters saved earlier, compared in DETERMINE_TO_GO_DORMANT. Going dormant is
     * requested only if neither count has moved.
     */
    private long mTxPkts;

    private long mRxPkts;

    private final NdmClient mAudioClient;

    /**
     * Passed with the vocoder whenever stream state 2 is set for a pending page.
     */
    private int mAudioTransportType = 1;

    /**
     * Stores message id for conversation messages sent
     */
    private List<String> mSentMsgIds;

    private String mActiveRelayHostAddress;

    private OmicronPageIq mPendingPageRequest;

    private int mBindingState;

    /**
     * Set only by JingleHandler.dispatchMessage, 0 while the handler is idle. It is volatile so
     * another thread can read it and judge whether the handler is stuck.
     */
    private volatile long mWatchDogTimestamp;

    private VoiceClient mTuentiClient;

    private PacketManager mPacketManager;

    /**
     * Keyed by the capability request destination. An entry is removed when its expiry event
     * fires.
     */
    private HashMap<String, Long> mCapabilityRequestTimes;

    /**
     * Whether an XMPP connection is wanted. CONNECT and keepalive timeout do nothing toward
     * logging in while it is false.
     */
    private volatile boolean mShouldXmppConnect;
}
