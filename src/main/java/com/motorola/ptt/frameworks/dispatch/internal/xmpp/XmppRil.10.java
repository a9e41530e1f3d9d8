package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.LongSparseArray;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentTypes;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.LiveLocationContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.OmicronMessageRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ClearFirebaseToken;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.AccountUtils;
import com.tuenti.voice.core.VoiceClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class XmppRil extends DispatchBaseCommands {

    private static final String LOG_TAG = "XmppRil";

    private VoiceClient mTuentiClient;
    private Handler mJingleHandler;
    private String mActivePrivateCallAddress = null;
    private final NdmClient mAudioClient;

    // Private and p2p call fields
    private Long mOriginatedP2pSid = null;
    private String mOriginatedP2pTarget = null;
    private Map<String, Boolean> mP2pConnections = new HashMap<String, Boolean>();
    private LongSparseArray<String> mP2pReceivedCallIdToJingleId = new LongSparseArray<String>();
    private final Object mP2pCallLock;
    private boolean mIsP2pAllowed;

    private final Object mCQITimerLock;
    private boolean mCallQualitySelfCapable;
    private boolean mCallQualityTargetCapable;
    private Timer mCallQualityIndicationTimer;
    private AudioQuality mLastReceivedCallQuality;

    private List<String> mSentMsgIds;

    private Runnable mCrowdContentRunnable;
    private Handler mCrowdContentHandler;

    private Timer mPresenceTimeoutTimer;

    private void handleNotificationIq(final NotificationIq pendingIq) {
        // Every handler posts to mJingleHandler, so notifications and IQ replies run on that
        // handler's thread in arrival order.
        mJingleHandler.post(() -> {
            OLog.d(LOG_TAG, "received notification iq");

            String notificationType = pendingIq.getNotificationType();
            // Only these three types are stored as subscription status. Any other type, including
            // null, triggers a fresh subscription lookup instead.
            if (notificationType != null
                    && (notificationType.equals("carrierAccountRemoved")
                    || notificationType.equals("naturalPersonUnsubscribed")
                    || notificationType.equals("naturalPersonBillingIssue"))) {
                // apply() writes to disk asynchronously, but later reads of the same preferences
                // see the value at once.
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
                    // A failed lookup is only logged, and the notification is still acknowledged
                    // below.
                    OLog.e(LOG_TAG, "error trying to validate user account");
                }
            }

            NotificationIqResult callbackIqResult = new NotificationIqResult(pendingIq);
            // The reply is sent before any detach, so it goes out even when the subscription check
            // ends the session.
            mTuentiClient.sendIq(-1, callbackIqResult.getType().toString(), callbackIqResult.getTo(),
                    callbackIqResult.getChildElementXML(), callbackIqResult.getPacketID());
            if(AccountUtils.hasSubscriptionError(mContext)) {
                detachInternal();
            }
        });
    }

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

    private void handleLocationNotificationIQ(final LocationNotificationIQ locationNotificationIQ) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "received location notification iq");
                LiveLocationContentRemoteData content = new LiveLocationContentRemoteData();
                String jid = locationNotificationIQ.getOriginator();
                // A missing originator throws here, before anything is notified or acknowledged.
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
                // Unlike the other handlers, this reply goes to a fixed service address rather
                // than the result's own recipient.
                mTuentiClient.sendIq(-1, callbackIqResult.getType().toString(), "oloc.ptt.example",
                        callbackIqResult.getChildElementXML(), callbackIqResult.getPacketID());
            }
        });
    }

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

    private void handleTargetLocationRequestIqResult(final TargetLocationRequestIqResult targetLocationRequestIqResult) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "received TargetLocationRequest IQ Result");
                // A non-null status ends the session locally. A null status passes the result on
                // as live-location changes.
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

    private void handleOriginatorRequestLocationIq(final OriginatorRequestLocationIq originatorRequestLocationIq) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "Received request location IQ response");

                LiveLocation liveLocation = MainApp.getInstance().getMainServiceBinder()
                        .getLastLocation(originatorRequestLocationIq.getSid());
                // No reply is sent when no last location is known for the session id.
                if (liveLocation != null) {
                    StringBuilder location = new StringBuilder();
                    location.append(String.valueOf(liveLocation.getLatitude()));
                    location.append(",");
                    location.append(String.valueOf(liveLocation.getLongitude()));
                    // The payload is "latitude,longitude" in Base64 without line breaks; e.g. 12.5
                    // and -3.25 become the Base64 of "12.5,-3.25".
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

    public boolean ignoreBadSslCertificates(boolean ignore) {
        // Nothing changes and false is returned until the client exists.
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
     * The address is cut at the first '@', e.g. "a@b/c" becomes "a". Null is returned as null, and
     * an address without '@' is returned unchanged.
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
     * The list is rewritten in place, so it must support set(), and null entries are left as they
     * are. set() is not a structural change, so the for-each loop does not fail.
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

    private void enableCallQualityIndication(final AudioQualityIndicationParams event) {
        // Both flags are reset first, so a null event or a call type other than Private and
        // FullDuplex leaves them false. Quality indication is still enabled below.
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
        // The last score is reset and any degrade timer from a previous call is dropped.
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

    private void scheduleCallQualityIndicationTimer(final AudioQuality currentQuality) {
        // Cancelling first keeps at most one pending timer. The shared lock also guards the
        // cancel, so it is not raced by the creation below.
        cancelCallQualityTimer();

        // POOR schedules nothing because it is already the lowest level; any earlier timer was
        // still cancelled above.
        if (currentQuality != AudioQuality.POOR) {
            // After 1500 ms without a fresh score the quality drops one level, e.g. GOOD to FAIR.
            // The task does not reschedule itself, so each scheduling degrades at most one step.
            final long timeout = 1500;
            OLog.v(LOG_TAG, "setCallQualityIndicationTimer, current quality is: " + currentQuality);

            synchronized (mCQITimerLock) {
                // A cancelled Timer cannot be reused, so each scheduling creates a new one. It is
                // a daemon thread, so it never keeps the process alive.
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

    public void openP2pChannel(String target) {

        String targetJid = bareJidToJingleJid(target);

        synchronized (mP2pCallLock) {
            // Both skip checks must agree on keys. mOriginatedP2pTarget holds the target as passed
            // in, while mP2pConnections is keyed by the Jingle JID.
            boolean skip = mOriginatedP2pTarget != null && mOriginatedP2pTarget.equals(target);
            // The containsKey check avoids unboxing a null when the Jingle JID has no entry; an
            // absent entry means no connection.
            boolean hasP2pConnection = mP2pConnections.containsKey(targetJid) ? mP2pConnections.get(targetJid) : false;
            skip = skip || hasP2pConnection;

            if (isSelfP2PAllowed() && isConnected() && !skip && CapabilityManager.getInstance(mContext).isTargetP2pCapable(target)) {
                // The target is recorded before the call, so a repeated open for the same target
                // is skipped while the call is set up. This method does not set mOriginatedP2pSid,
                // and the close below acts only once it is set.
                mOriginatedP2pTarget = target;
                mTuentiClient.call(bareJidToJingleJid(target));
            }
        }
    }

    public void closeOutgoingP2pChannel() {
        closeOutgoingP2pChannel(false);
    }

    public void closeOutgoingP2pChannel(boolean force) {
        synchronized (mP2pCallLock) {
            boolean active = mOriginatedP2pSid != null;
            active = active && isConnected();

            boolean isDirectCall = !TextUtils.isEmpty(mActivePrivateCallAddress) &&
                    mActivePrivateCallAddress.equals(mOriginatedP2pTarget) && mIsP2pAllowed;

            // A non-forced close keeps the channel while it carries the active private call to the
            // same target with P2P allowed. Nothing is done without a session id or a connection.
            if (active && (force || !isDirectCall)) {
                mTuentiClient.endCall(mOriginatedP2pSid);
                // All bookkeeping for the target is cleared under the lock, so a later
                // openP2pChannel to it is no longer skipped.
                String target = bareJidToJingleJid(mOriginatedP2pTarget);
                mP2pConnections.remove(target);
                // longValue() selects LongSparseArray.remove(long) for the session id.
                mP2pReceivedCallIdToJingleId.remove(mOriginatedP2pSid.longValue());
                mOriginatedP2pSid = null;
                mOriginatedP2pTarget = null;
            }
        }
    }

    private boolean isSelfP2PAllowed() {
        CapabilityManager capmgr = CapabilityManager.getInstance(mContext);

        boolean capCellularModem = capmgr.isSelfP2pCapableMobileNetwork();
        boolean capWiFi = capmgr.isSelfP2pCapableWiFi();

        // This only logs; with both flags false the result below is always false.
        if (!capCellularModem && !capWiFi) {
            OLog.d(LOG_TAG, "Not capable of peer-to-peer calls");
        }

        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnectedToWiFi = true; // Fail safe

        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network counts as not on Wi-Fi, so cellular capability alone then decides.
            isConnectedToWiFi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        }

        // P2P is allowed on one bearer at a time. Cellular capability counts only off Wi-Fi, and
        // Wi-Fi capability only on Wi-Fi. For example, a device capable only on cellular gets
        // false while on Wi-Fi. If no ConnectivityManager is available, only Wi-Fi capability can
        // allow P2P.
        return (capCellularModem && !isConnectedToWiFi) || (capWiFi && isConnectedToWiFi);
    }

    @Override
    public void sendOmicronMessage(OmicronMessageRequestData data) {

        OLog.v(LOG_TAG, "sendOmicronMessage");
        OmicronMessageIq omicronMessageIq = new OmicronMessageIq();
        omicronMessageIq.setTo("omsg.ptt.example");
        omicronMessageIq.setCid(data.getId());
        // The message must be non-null; it is sent as Base64 without line breaks.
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

        // The result timer starts only after the IQ has been handed to the client.
        createOmicronMessageResultTimer(data.getId());
    }

    @Override
    public void sendPresenceRequest(String address) {
        PresenceIq iq = new PresenceIq();
        iq.setType(IQ.Type.SET);
        iq.setPresenceRequestDate(System.currentTimeMillis());
        iq.setTo(DispatchNumberUtils.getJidFromUfmi(address));
        mTuentiClient.sendIq(-1, iq.getType().toString(), iq.getTo(), iq.getChildElementXML());
        schedulePresenceStatusTimeoutTimer(address);
    }

    private void schedulePresenceStatusTimeoutTimer(final String address) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The timeout is in milliseconds, 30000 (30 s) unless the preference overrides it.
        long timeout = sharedPref.getLong("preference_presence_status_timeout", 30000);
        // There is one timer for all addresses. A new request cancels the pending timeout of an
        // earlier one, even for a different address.
        if (mPresenceTimeoutTimer != null) {
            mPresenceTimeoutTimer.cancel();
        }
        // This timer is not a daemon, unlike the call-quality timer.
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

    public void createOmicronMessageResultTimer(String msgId) {
        // Removing first keeps at most one pending message and one list entry per id. Resending
        // the same id restarts the 10 s window instead of adding a second timeout.
        removeOmicronMessageResultTimer(msgId);
        mSentMsgIds.add(msgId);
        // The message has what 10 and carries msgId as its object; it fires after 10*1000 = 10000
        // ms.
        mJingleHandler.sendMessageDelayed(mJingleHandler.obtainMessage(10, msgId),
                10*1000);
    }

    public void removeOmicronMessageResultTimer(String msgId) {
        final int index = mSentMsgIds.indexOf(msgId);
        if (index != -1) {
            // Handler.removeMessages(int, Object) matches the object by reference, not by
            // equals(). That is why the instance stored in mSentMsgIds is passed here, not the
            // caller's string.
            mJingleHandler.removeMessages(10,
                    mSentMsgIds.get(mSentMsgIds.indexOf(msgId)));
            mSentMsgIds.remove(msgId);
        }
    }

    @Override
    public void sendPendingContentRequest() {
        // new Handler() binds to the calling thread's Looper, so the first caller's thread decides
        // where the runnable runs.
        if (mCrowdContentHandler == null) {
            mCrowdContentHandler = new Handler();
        } else {
            // Each call removes the pending runnable and restarts the 10 s delay. A burst of calls
            // runs it once, 10 s after the last call.
            mCrowdContentHandler.removeCallbacks(mCrowdContentRunnable);
        }

        mCrowdContentHandler.postDelayed(mCrowdContentRunnable, 10000);
    }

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
}
