package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.collection.LongSparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.cdr.OmegaCdr;
import com.motorola.ptt.cdr.OmegaCdrUtils;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.OmicronMessageRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.RejoinCrowdCallPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.util.TelephonyUtils;
import com.tuenti.voice.core.VoiceClient;
import com.tuenti.voice.core.XmppState;
import com.tuenti.voice.core.data.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

/**
 * Command layer over the VoiceClient XMPP stack. It drives login and reconnection backoff, arms
 * wake-up alarms, answers page requests and relays crowd, message and presence IQs to upper
 * layers. IQ handlers post their work to mJingleHandler, so each one notifies and replies on that
 * handler's thread, in arrival order.
 */
public class XmppRil extends DispatchBaseCommands {
    /**
     * Condition strings are computed once and compared with equals against incoming error
     * conditions.
     */
    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED =
            XMPPError.Condition.feature_not_implemented.toString();
    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE =
            XMPPError.Condition.service_unavailable.toString();

    private static String sAppInfo;

    public static final Integer BUILD_VERSION_Q = Build.VERSION_CODES.Q;

    // Reconnection attempts and timers
    private volatile int mXmppConnectionAttempts = 0;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private final Random mRandomGenerator = new Random();

    private Handler mJingleHandler;
    private XmppState mXmppState = XmppState.NONE;
    private VoiceClient mTuentiClient;
    private String mReflexiveAddress;

    // Outgoing P2P call session and target (if any)
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;

    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<>();
    // Last known audio quality from the call
    private AudioQuality mLastReceivedCallQuality;
    private OmicronPageIq mPendingPageRequest;
    private boolean mCallQualitySelfCapable;
    /**
     * Serializes updates to OmicronStates.
     */
    private final Object mOmicronStateUpdateLock;
    /**
     * Guards mP2pConnections, mP2pReceivedCallIdToJingleId and the originated P2P sid and target.
     */
    private final Object mP2pCallLock;
    private Timer mPresenceTimeoutTimer;

    private void handleLoggedIn() {
        // Reset retransmission counter
        mIsXmppAttachingOrRetrying = false;
        mXmppConnectionAttempts = 0;
        OLog.customerKpi("Successfully registered with Omega server", Dispatch.Technology.NDM);
        logRegistrationKpi(XmppAccount.getUsername());

        // Re-armed on every successful login. The interval is in milliseconds, because setAlarm
        // adds it to elapsedRealtime.
        setAlarm("com.motorola.libjingle.INTENT_XMPP_KEEP_ALIVE_ALARM", XmppAccount.getXmppKeepAliveInterval());
        // Release lock and notify ServiceState
        notifyServiceChanged(true, 0);
        releaseWakeLock(2);

        // Close all p2p calls created in the previous session
        closeOutgoingP2pChannel(true);
        // Call ids are copied under mP2pCallLock, and endCall runs after the lock is released, so
        // no client call is made while the lock is held.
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

    private void handleLogin(final Connection connection) {
        // Drops any scheduled retry so it cannot start a second login while this one is in
        // progress.
        cancelAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM");

        if (mXmppState == XmppState.OPEN || mXmppState == XmppState.OPENING) {
            OLog.d("XmppRil", "handleLogin, already opening or open, connecting anyway");
        }

        // Counted before the outcome is known; scheduleXmppReconnection reads this value to choose
        // the delay.
        ++mXmppConnectionAttempts;
        int portAllocatorFlags = 0;
        String portAllocatorFlagsString = "0";
        try {
            portAllocatorFlags = Integer.parseInt(portAllocatorFlagsString);
        } catch (NumberFormatException e) {
            OLog.e("XmppRil", "handleLogin, invalid int for portAllocatorFlagsString, " + portAllocatorFlagsString);
        }
        // The try block reassigns portAllocatorFlags, so the anonymous listeners need a final copy
        // to capture.
        final int finalPortAllocatorFlags = portAllocatorFlags;

        // Without telephony permission no login is attempted at all.
        if (PermissionManager.hasTelephonyPermission(mContext)) {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            String deviceIdValue = "";
            // From Android 10, getDeviceId is restricted for ordinary apps, so an empty device id
            // is sent there.
            if (Build.VERSION.SDK_INT < BUILD_VERSION_Q) {
                deviceIdValue = telephonyManager.getDeviceId();
            }

            final String deviceId = deviceIdValue;
            // The Firebase token arrives asynchronously, so login may run later in a listener.
            // Login runs on both success and failure; without Play Services, or after a failure,
            // the token is an empty string.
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
        }
    }

    public void nativeLogin(Connection connection, int portAllocatorFlags,
                            String deviceId, TelephonyManager telephonyManager,
                            String firebaseToken) {
        // Network technology and operating system are sent as enum ordinals. Reordering those
        // enums changes the values the server receives.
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

        // Runs as soon as login() returns. handleLoggedIn is the path for a confirmed
        // registration.
        processPostLogin();
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, including one that only needs an update, counts as
        // unavailable.
        if (status != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Picks the delay for the next reconnect from mXmppConnectionAttempts, which handleLogin
     * increments and handleLoggedIn resets to 0.
     */
    void scheduleXmppReconnection() {
        int reconnectInterval = 0;
        if (mXmppConnectionAttempts < 3) {
            reconnectInterval = 10;
        } else if (mXmppConnectionAttempts < 9) {
            reconnectInterval = 30;
        } else if (mXmppConnectionAttempts <= 1000) {
            // Backoff by attempt count: 0 to 2 gives 10 s, 3 to 8 gives 30 s, 9 to 1000 gives a
            // random 10 to 310 s (nextInt(301) yields 0..300). Above 1000 the interval stays 0 and
            // retrying stops.
            reconnectInterval = 10 + mRandomGenerator.nextInt(300 + 1);
        }

        if (reconnectInterval > 0) {
            OLog.d("XmppRil", "scheduling reconnection to XMPP Server in " + reconnectInterval +
                    " seconds (numAttempts=" + mXmppConnectionAttempts + ")");
            // The interval is in seconds and the alarm delay is in milliseconds, so 30 becomes
            // 30000.
            setAlarm("com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM", reconnectInterval * 1000);
        } else {
            OLog.w("XmppRil", "reached max connections attempts (" + mXmppConnectionAttempts + "), giving up!");
            mIsXmppAttachingOrRetrying = false;
        }
    }

    public void setAlarm(String action, long delay) {
        Intent intent = new Intent(action);
        // setAlarm and cancelAlarm build the same action intent with request code 0, so the
        // PendingIntents match. A cancel therefore hits the alarm set earlier, and setting the
        // same action again replaces the pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so wall-clock
                // changes do not shift it. From Android 6 the AllowWhileIdle variant is needed for
                // the alarm to fire during Doze.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delay, pi);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay, pi);
            }
        }
    }

    public void cancelAlarm(String action) {
        Intent intent = new Intent(action);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
        // Cancels the PendingIntent itself as well as the alarm, so the next getBroadcast for this
        // action creates a fresh one.
        pi.cancel();
    }

    public XmppState getState() {
        return mXmppState;
    }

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

    private void sendStartCrowdCallIq(final StartCrowdCallIq sipt) {
        mTuentiClient.sendIq(sipt.getPacketToken(), sipt.getType().toString(), sipt.getTo(),
                sipt.getChildElementXML());

        synchronized (mOmicronStateUpdateLock) {
            OmicronStates.setOmicronStateAndEvent(13, 12);
        }
        // Removing first leaves at most one pending message 8. Each new crowd call restarts the 10
        // s window.
        mJingleHandler.removeMessages(8);
        mJingleHandler.sendEmptyMessageDelayed(8, 10000L);
    }

    private void respondToPendingPageRequest() {
        respondToPendingPageRequest(true, 0, "");
    }

    private void respondToPendingPageRequest(boolean accept, int codecSetValue,
                                             String failedCodecSetValue) {
        int floorChannel;
        String reflexiveAddress;

        if (accept) {
            reflexiveAddress = mReflexiveAddress;
            floorChannel = getFloorChannel();
        } else {
            reflexiveAddress = "";
            // A rejection carries an empty reflexive address and floor channel -1.
            floorChannel = -1;
        }

        boolean isSelfEncryptionCapable = CapabilityManager.getInstance(mContext).isSelfEncryptionCapable();
        boolean isSendRecordingCapable = CallRecorderManager.canRecordCalls(mContext);

        IQ iqResult = null;
        // If mPendingPageRequest is null or neither page type, no reply is sent.
        if (mPendingPageRequest instanceof OneToOnePageIq) {
            iqResult = new OneToOnePageIqResult((OneToOnePageIq) mPendingPageRequest, accept,
                    reflexiveAddress, "", codecSetValue, failedCodecSetValue, floorChannel, isSelfEncryptionCapable, isSendRecordingCapable);
        } else if (mPendingPageRequest instanceof CrowdCallPageIq) {
            CrowdCallPageIq crowdPageIq = (CrowdCallPageIq) mPendingPageRequest;
            if (!crowdPageIq.isRejoin()) {
                iqResult = new CrowdCallPageIqResult(crowdPageIq, accept, reflexiveAddress, failedCodecSetValue, isSelfEncryptionCapable, isSendRecordingCapable);
            } else {
                iqResult = new RejoinCrowdCallPageIqResult(crowdPageIq, accept, reflexiveAddress, failedCodecSetValue, isSelfEncryptionCapable, isSendRecordingCapable);
            }
        }
        if (iqResult != null) {
            // Replies go out with token -1 and the result's packet ID, unlike
            // sendStartCrowdCallIq, which passes the request's packet token.
            mTuentiClient.sendIq(-1, iqResult.getType().toString(), iqResult.getTo(),
                    iqResult.getChildElementXML(), iqResult.getPacketID());
        }
    }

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

        // The ring notification above is sent even when no call status registrant is set.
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
            AudioQuality callQuality;
            // Smooths the reported quality against the previous raw reading. After GOOD or
            // UNKNOWN, GOOD is always reported. After FAIR, POOR is softened to FAIR. After POOR,
            // the new value passes through. Example: readings GOOD, POOR, POOR report GOOD, GOOD,
            // POOR. A drop needs two readings, while a rise from POOR shows at once.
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

            // Stores the raw reading, not the smoothed one, so the next decision rests on what was
            // actually measured.
            mLastReceivedCallQuality = newQuality;

            // Start timer to generate slow change
            scheduleCallQualityIndicationTimer(callQuality);

            super.notifyListenerAudioQualityScore(callQuality);
        }
    }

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

                // The server is acknowledged only after upper layers have been notified of the new
                // crowd.
                CrowdCreatedIqResult iqResult = new CrowdCreatedIqResult(iq);
                mTuentiClient.sendIq(-1, iqResult.getType().toString(), iqResult.getTo(),
                        iqResult.getChildElementXML(), iqResult.getPacketID());
            }
        });
    }

    private void handleCrowdUpdatedIndication(CrowdUpdatedIndicationIq iq) {
        // Updates that need no acknowledgement use the two-argument overload with false.
        handleCrowdUpdatedIndication(iq, true);
    }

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

    private void handleOmicronMessage(final OmicronMessageIq msgPacket) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OmicronMessageRemoteData data = new OmicronMessageRemoteData();
                data.setOriginatorJid(msgPacket.getOriginator());
                data.setId(msgPacket.getCid());
                data.setTarget(msgPacket.getTarget());
                // The payload is Base64 text. The decoded bytes become a String in the platform
                // default charset.
                data.setMessage(new String(Base64.decode(msgPacket.getMessage(), Base64.DEFAULT)));
                data.setCrowdId(msgPacket.getCrowdId());
                data.setServerCurrentDate(msgPacket.getServerCurrentDate());
                data.setServerReceivingDate(msgPacket.getServerReceivingDate());

                notifyContent(data);

                OmicronMessageStatus omicronMessageStatus = new OmicronMessageStatus();
                // The ack reuses the received message's cid and goes back to its originator, so
                // the sender can match it.
                omicronMessageStatus.setCid(data.getId());
                omicronMessageStatus.setFrom(getDispatchId());
                omicronMessageStatus.setTarget(msgPacket.getOriginator());
                omicronMessageStatus.setAckType("ack");

                sendRawMessage("relay.host.example", omicronMessageStatus.toXML());
            }
        });
    }

    private void handlePresenceIq(final PresenceIq presenceIq) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() { // Send Presence Response back to server.
                PresenceIqResult presenceIqResult = new PresenceIqResult();
                presenceIqResult.setType(IQ.Type.RESULT);
                // The response date comes from the device wall clock.
                presenceIqResult.setPresenceResponseDate(System.currentTimeMillis());
                presenceIqResult.setTo(presenceIq.getFrom());
                // Copying the request's packet ID lets the server pair this result with its query.
                presenceIqResult.setPacketID(presenceIq.getPacketID());
                mTuentiClient.sendIq(-1, presenceIqResult.getType().toString(), presenceIqResult.getTo(),
                        presenceIqResult.getChildElementXML(), presenceIqResult.getPacketID());
            }
        });
    }

    private void handlePresenceIqResult(final PresenceIqResult presenceIqResult) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                String ufmi = DispatchNumberUtils.getUfmiFromJid(presenceIqResult.getFrom());
                PresenceInfo presenceInfo = new PresenceInfo(ufmi, 0L, 0);
                notifyPresenceState(presenceInfo);
                // A result ends the pending presence timeout. A cancelled Timer cannot be reused,
                // so the next request needs a new one.
                mPresenceTimeoutTimer.cancel();
            }
        });
    }

    private void handlePresenceIqError(final IQ iq) {
        mJingleHandler.post(new Runnable() {

            @Override
            public void run() {
                String ufmi = DispatchNumberUtils.getUfmiFromJid(iq.getFrom());
                String errorCondition = iq.getError().getCondition();
                // Only a PresenceIq carries a last logout time. Errors with other conditions
                // produce no presence notification; they only stop the timeout.
                if ((iq instanceof PresenceIq) && errorCondition.equals(XMPP_ERROR_SERVICE_UNAVAILABLE)) {
                    long lastLogoutTime = ((PresenceIq) iq).getLastLogoutTime();
                    // A last logout time of -1 maps to state 2; any other value maps to state 1.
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
}
