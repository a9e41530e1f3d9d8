package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import androidx.preference.PreferenceManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContactContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentTypes;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.FileContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.VoiceNoteRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MulticastMessageExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Omicron;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.tuenti.voice.core.VoiceClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppRil extends DispatchBaseCommands {
    private static SharedPreferences.OnSharedPreferenceChangeListener spListener = null;
    private String mReflexiveAddress;
    private VoiceClient mTuentiClient;
    private int mNumAuthenticationFailures = 0;
    private volatile boolean mIsXmppAttachingOrRetrying = false;
    private final Random mRandomGenerator = new Random();
    private String mActiveSignalingSid = null;
    private final Object mVoiceStreamLock;
    private AudioQuality mLastReceivedCallQuality;
    private volatile boolean mShouldXmppConnect;
    private int mBindingState;
    final ArrayList<RelayHostData> mRelayHosts;
    private String mActiveRelayHostAddress;
    private OmicronPageIq mPendingPageRequest;
    private ModifyPageIq mPendingModifyPageRequest;
    private final NdmClient mAudioClient;
    private Handler mJingleHandler;

    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;
    }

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
                        // The null checks are needed because creation may have thrown. In that
                        // case the metadata is read but nothing is copied, including the values
                        // mirrored onto contentPageIq.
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
                        // Metadata was parsed, so the outcome depends only on whether creation
                        // succeeded. A JSONException skips this line, which leaves hasErrors true
                        // even when creation worked.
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
                // The result is sent for every content page, whether it succeeded or failed, so
                // the server always gets an answer to its packet ID.
                XmppRil.this.sendContentPageIqResult(contentPageIq, hasErrors);
            }
        });
    }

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
                        // Both fileName and payloadSize are required. A missing key throws
                        // JSONException and the page is reported with errors. The file name
                        // arrives Base64-encoded with default flags and is decoded as UTF-8.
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
     * Marks the message as delivered, then sends a re-ack to the original sender through the raw
     * message path.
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
     * An empty crowd id is always accepted. Otherwise the crowd must already exist in the local
     * crowd store, where -1 means not found.
     */
    private boolean canHandleCrowdContent(String crowdId) {
        return TextUtils.isEmpty(crowdId) || new CrowdDAO().getCrowdId(MainApp.getInstance(), crowdId) != -1;
    }

    /**
     * The listener is static and created only once, so it keeps updating the relay hosts of the
     * XmppRil that created it. The static field also keeps it reachable, since SharedPreferences
     * holds listeners weakly.
     */
    private void initSPListener() {
        if (spListener == null) {
            spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    switch (key) {
                        case "preference_primary_relay_server_address":
                            // A changed address clears the failed flag so the new server can be
                            // selected. mRelayHosts must hold at least two entries for indexes 0
                            // and 1.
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

    public void attachInternal(boolean forceAttach) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        long lastDetach = defaultSharedPreferences.getLong("preference_last_xmpp_detach", 0L);
        long allCrowdsThreshold = defaultSharedPreferences.getLong("preference_all_crowds_time_threshold", DateUtils.WEEK_IN_MILLIS);
        // Refreshes all crowds when more than the threshold (one week by default) has passed since
        // the stored detach stamp. Writing the stamp here makes the next full refresh wait another
        // threshold.
        if (System.currentTimeMillis() - lastDetach > allCrowdsThreshold) {
            defaultSharedPreferences.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
            CrowdManager.getInstance().queryAllCrowds();
        }
        acquireWakeLock(2, 20000L);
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
            this.mJingleHandler.sendEmptyMessage(1);
            attachStarted = 1;
        }
        // The wake lock is kept only while an attach is in progress
        if (attachStarted == 0) {
            releaseWakeLock(2);
        }
    }

    private void detachInternal() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        long lastDetach = defaultSharedPreferences.getLong("preference_last_xmpp_detach", 0L);
        long allCrowdsThreshold = defaultSharedPreferences.getLong("preference_all_crowds_time_threshold", DateUtils.WEEK_IN_MILLIS);
        if (System.currentTimeMillis() - lastDetach < allCrowdsThreshold) {
            // The stamp moves only while still inside the threshold, so a gap longer than the
            // threshold is left unrecorded and the next attach refreshes all crowds. For example,
            // with the one-week default and a last stamp eight days old, nothing is written here
            // and the next attachInternal calls queryAllCrowds.
            defaultSharedPreferences.edit().putLong("preference_last_xmpp_detach", System.currentTimeMillis()).apply();
        }
        acquireWakeLock(3, 3000L);
        // The flags are cleared before the detach message is posted, so a later attach is not
        // ignored as already in progress.
        this.mShouldXmppConnect = false;
        this.mIsXmppAttachingOrRetrying = false;
        this.mJingleHandler.sendEmptyMessage(2);
    }

    private void destroyAudioStream() {
        OLog.d("XmppRil", "DESTROY_AUDIOSTREAM");
        // Resets all per-stream binding and relay state under the voice stream lock, and cancels
        // the binding-expiry alarm so it cannot fire for a stream that is gone.
        synchronized (this.mVoiceStreamLock) {
            destroyVoiceStream();
            cancelCallQualityTimer();
            this.mLastReceivedCallQuality = AudioQuality.UNKNOWN;
            this.mBindingState = 0;
            this.mReflexiveAddress = null;
            this.mActiveRelayHostAddress = "";
            cancelAlarm("com.motorola.libjingle.INTENT_LIBJINGLE_BINDING_EXPIRED_ALARM");
        }
    }

    private void updateHostRelayAddresses() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        // A missing preference leaves the address empty.
        this.mRelayHosts.get(0).relayServerAddress = defaultSharedPreferences.getString("preference_primary_relay_server_address", "");
        this.mRelayHosts.get(1).relayServerAddress = defaultSharedPreferences.getString("preference_secondary_relay_server_address", "");
        OLog.v("XmppRil", "mRelayHostAddress Primary=" + this.mRelayHosts.get(0).relayServerAddress + ", mRelayHostAddress Secondary" + this.mRelayHosts.get(1).relayServerAddress);
    }

    public void processPostLogin() {
        this.mAudioClient.connectXmpp();
    }

    @Override
    public void sendEarlyWakeup(String target, int size) {
        String padding;
        // Pad the wakeup message with random filler so it reaches the requested size
        if (size > 0) {
            // Padding length is the size minus a fixed overhead, with a minimum of one character.
            // For example, a 20-character target and a size of 200 give an overhead of 75, so 125
            // random characters are added. A size of 0 or less sends an empty body.
            int overhead = target.length() + 32 + 23;
            padding = "<z xmlns='omic1' z='" + StringUtils.randomString(size <= overhead ? 1 : size - overhead) + "'/>";
        } else {
            padding = "";
        }
        sendRawMessage(target, padding);
    }

    @Override
    public void sendBulkEarlyWakeup(String targets, int size) {
        String padding;
        if (!MainApp.getInstance().isOmicronAllowed()) {
            return;
        }
        String xml = new MulticastMessageExtension(targets).toXML();
        if (size > 0) {
            // The overhead here is based on the multicast XML length instead of the target. For
            // example, XML of 100 characters and a size of 300 give an overhead of 168, so 132
            // random characters are added.
            int overhead = xml.length() + 45 + 23;
            padding = "<z xmlns='omic1' z='" + StringUtils.randomString(size <= overhead ? 1 : size - overhead) + "'/>";
        } else {
            padding = "";
        }
        sendRawMultiElementMessage("ptt-service.example", new MulticastMessageExtension(targets).toXML() + padding);
    }

    /**
     * The incoming packet ID is reused so the result matches the request. Unlike the other
     * senders, this call does not check connectionIsOpen.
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

    public void sendGenericIq(IQ iq) {
        if (connectionIsOpen()) {
            this.mTuentiClient.sendIq(-1, iq.getType().toString(), iq.getTo(), iq.getChildElementXML(), iq.getPacketID());
        }
    }

    /**
     * Messages are dropped silently when the connection is not open.
     */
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
            // The enum ordinal is sent as-is, so reordering XmppMessageState constants changes the
            // value on the wire.
            this.mTuentiClient.sendChatMessage(to, xmppMessageState.ordinal(), body);
        }
    }

    /**
     * Walks every relay entry. Failed entries have their flag cleared so they can be chosen on a
     * later pass, and the last healthy entry becomes active. For example, with the primary failed
     * and the secondary healthy, the secondary is chosen and the primary is eligible again next
     * time. If every entry failed, the loop sets nothing and the previous active address is kept.
     * This needs at least two entries because of the random pick.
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
            this.mActiveRelayHostAddress = this.mRelayHosts.get(this.mRandomGenerator.nextInt(2)).relayServerAddress;
        }
        // Falls back to the primary address, which may itself be empty when neither preference is
        // set.
        if (this.mActiveRelayHostAddress.equals("")) {
            this.mActiveRelayHostAddress = this.mRelayHosts.get(0).relayServerAddress;
        }
    }

    /**
     * Marks every entry whose address matches the active one, so two entries with the same address
     * are both marked failed.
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
        // 47 is '/'. Only a slash after the first character is cut, so "a@b/res" becomes "a@b",
        // while a leading slash keeps the whole string. Null gives an empty string.
        int indexOf = jid.indexOf(47);
        return indexOf > 0 ? jid.substring(0, indexOf) : jid;
    }

    @Override
    public boolean isAuthenticated() {
        // Being authenticated is treated the same as having an open connection.
        return isConnected();
    }

    public boolean isConnected() {
        return connectionIsOpen();
    }

    public void notifyServiceChanged(boolean inService, int reason) {
        notifyServiceStateChanged(new IpDispatchNetworkStateInfo(inService, 0, false, false, reason));
    }

    private void notifyIncomingCallAlert(String caller) {
        super.notifyRing(2);
        notifyDispatchCallStatus(caller);
    }

    @Override
    public void resetNumAuthenticationFailures() {
        this.mNumAuthenticationFailures = 0;
    }

    @Override
    public void respondToFullDuplex(String ufmi, boolean accept) {
        // When accepting, the pending page is used only if it is a one-to-one page from this
        // caller.
        String jidFromUfmi = DispatchNumberUtils.getJidFromUfmi(ufmi);
        if (accept) {
            OmicronPageIq pendingPage = this.mPendingPageRequest;
            final OneToOnePageIq pendingOneToOnePage = (pendingPage == null || !(pendingPage instanceof OneToOnePageIq)) ? null : (OneToOnePageIq) pendingPage;
            if (pendingOneToOnePage != null && pendingOneToOnePage.originator.equals(jidFromUfmi)) {
                // A page that is no longer pending, or that already owns the active signaling
                // session, is answered directly.
                if (!pendingOneToOnePage.isPending() || pendingOneToOnePage.sid.equals(this.mActiveSignalingSid)) {
                    respondToFullDuplex(pendingOneToOnePage, true, -1, null);
                    return;
                }
                // If no session is active, the accepted page is opened right away. Otherwise the
                // open is deferred until after the hangup.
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
                    respondToFullDuplex(pendingOneToOnePage, false, 235, "call-target-rejected");
                }
                respondToFullDuplex(this.mPendingModifyPageRequest, true, -1, null);
            }
        } else {
            // On reject, the pending page is used if it came from this caller. Otherwise the
            // pending modify request is rejected, and that may be null.
            respondToFullDuplex(this.mPendingPageRequest != null && this.mPendingPageRequest.originator.equals(jidFromUfmi) ? this.mPendingPageRequest : this.mPendingModifyPageRequest, false, 235, "call-target-rejected");
        }
    }

    /**
     * mPendingPageRequest must be null or a OneToOnePageIq, otherwise the cast throws. Only a page
     * that is still pending is opened.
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
}
