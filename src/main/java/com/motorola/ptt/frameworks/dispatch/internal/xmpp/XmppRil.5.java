package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentTypes;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ImageContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.LocationContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.exception.InvalidUserException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronMessageIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.PttUtils;
import com.tuenti.voice.core.VoiceClient;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppRil extends DispatchBaseCommands {

    private int mCallAlertState;

    private IQ mPendingCallRequest;

    private int mAudioTransportType = 1;

    private OmicronPageIq mPendingPageRequest;
    private CrowdCallParticipantStatusGroup mPendingParticipantStatusGroup;

    private String mActiveSignalingSid = null;
    private String mActivePrivateCallAddress = null;
    private String mPendingModifyPageIqId;

    private VoiceClient mTuentiClient;

    private ModifyPageIq mPendingModifyPageRequest;

    private Handler mJingleHandler;

    private HashMap<String, Long> mCapabilityRequestTimes;

    private final Object mOmicronStateUpdateLock;

    private final NdmClient mAudioClient;

    private void handleOmicronParticipantStatusMessage(final CrowdCallParticipantStatusGroup statusGroup) {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, CrowdCallParticipantStatus> entry : statusGroup.getStatuses().entrySet()) {
                    CrowdCallParticipantStatus status = entry.getValue();
                    // The drop code is appended only for participants that were actually dropped.
                    // A NOT_DROPPED status logs just the status.
                    OLog.customerKpi("CROWD-PARTICIPANT-STATUS," + status.status + (status.droppedReason.code == CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED.code ? "" : ("," + status.droppedReason.code)),
                                                                        Dispatch.Technology.OMICRON);
                }

                // Statuses that arrive with no active sid, or with a sid other than the active
                // one, are dropped here. They have already been logged as KPIs above.
                if (mActiveSignalingSid == null) {
                    OLog.w("XmppRil", "Participant status received while idle");
                    return;
                } else if (!mActiveSignalingSid.equals(statusGroup.getSid())) {
                    OLog.w("XmppRil", "Participant status received does not match the current call");
                    return;
                }

                // While a CrowdCallPageIq is still pending, statuses are held back instead of
                // being delivered. A group with the same sid is merged into the held one, and a
                // group with any other sid replaces it.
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
     * Both updates go to the registrant in one list: the participant map as type 14, then type 9
     * carrying the string "1". That count is "1" whatever the size of the group. Nothing is sent
     * when there is no registrant.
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
     * Only "conf-update-check" is accepted. It clears the stored config registration and restarts
     * registration before replying. Any other command is answered with accepted=false and
     * "command-not-implemented". A reply carrying the request's execution id is always sent.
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
     * The result IQ goes out before the local checks below. The server therefore sees an accept
     * even when the alert ends up as a missed call. The page is rejected only when Omicron is not
     * allowed.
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
            acquireWakeLock(4, 3000L);
        }

        MainService.MainServiceBinder service = MainApp.getInstance().getMainServiceBinder();
        // The track id is recorded whether or not the page is accepted. It is skipped when the
        // service binder is null.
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

            // If the service mask bit 1 is set, the state is not 1, dispatch is not IDLE, or a
            // voice note is recording, an accepted page is turned into a missed call alert.
            if(mServiceMaskTracker.isMasked(1) ||
                    OmicronStates.getOmicronCurrentState() != 1 ||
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

    private void handleCapIqResult(CapabilityIqResult capabilityIqResult) {
        // Message 9 is removed on every capability result, even for a device that has no recorded
        // start time.
        mJingleHandler.removeMessages(9);
        String device = capabilityIqResult.getAddress();
        Long startTime = mCapabilityRequestTimes.get(device);
        if (startTime != null) {
            // The delay is clamped at 0 so that a backwards wall-clock step never logs a negative
            // value. For example, a start of 1000 and a now of 1250 gives 250 ms. Removing the
            // entry afterwards keeps a repeated result for the same device from being timed twice.
            long delay = Math.max(System.currentTimeMillis() - startTime, 0);
            OLog.v("XmppRil", "Capability request delay " + delay + " ms.");
            AnalyticsWrapper.logCapabilityRequestDelay(delay);
            mCapabilityRequestTimes.remove(device);
        }

        if(PttUtils.isValidCrowdAddress(device)) {
            Map<String, String> crowdMembersCap = capabilityIqResult.getCrowdMembersCap();
            Map<String, BigInteger> newCrowdMembersCap = new HashMap<String, BigInteger>(crowdMembersCap.size());

            for (Map.Entry<String, String> capEntry : crowdMembersCap.entrySet()) {
                // Values are parsed as decimal strings. A non-numeric value makes BigInteger throw
                // NumberFormatException, which is not caught here. Members that report zero are
                // left out of the map.
                BigInteger cap = new BigInteger(capEntry.getValue());

                if (!cap.equals(BigInteger.ZERO)) {
                    newCrowdMembersCap.put(capEntry.getKey(), cap);
                }
            }

            addCapabilities(newCrowdMembersCap);
        }else{
            // Single devices are reduced to their name part before being stored. The notification
            // below therefore carries the bare name for a device but the full address for a crowd.
            device = StringUtils.parseName(device);
            String sCap64 = capabilityIqResult.getCap64();
            // Cap64 takes precedence. The exact string "0" falls back to getCap().
            String sCapRet = sCap64.equals("0")?capabilityIqResult.getCap():sCap64;
            BigInteger cap = new BigInteger(sCapRet);
            addCapabilities(device, cap);
        }

        notifyCapabilityRequestStatus(new CapbilityRequestStatus(CapbilityRequestStatus.CapbilityRequestState.CAPABILITY_UPDATED, device));
    }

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
     * An unexpected status string is logged, but the data is still notified with no status set.
     * When ContentTypes.fromValue rejects the ctype, the catch skips notification only.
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

    private void handleModifyPageIq(final ModifyPageIq modifyPage) {

        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only pages with fullDuplex set are handled. Any other ModifyPageIq is ignored,
                // and no reply is sent.
                if(modifyPage.fullDuplex) {
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_PAGE", Dispatch.Technology.OMICRON);
                    if(OmicronStates.getOmicronCurrentState() == 1){
                        OLog.d("XmppRil", "Got ModifyPageIq in IDLE state, send Abort to clear up the stale state in the plugin");
                        abortCall(modifyPage.sid, true);
                    } else if (OmicronStates.canHandleEventInCurrentState(17)){
                        // The page id and the request are kept so that the later response can
                        // refer to them.
                        mAudioClient.setVoiceStreamState(0,
                                mAudioTransportType, 0);
                        mPendingModifyPageIqId = modifyPage.getPacketID();
                        mPendingModifyPageRequest = modifyPage;
                        if (!TextUtils.isEmpty(mActivePrivateCallAddress)) {
                            enableCallQualityIndication(new AudioQualityIndicationParams(
                                    AudioQualityIndicationParams.CallType.FullDuplex, mActivePrivateCallAddress));
                        }
                        // In state 14 the page is answered at once. Otherwise the state moves to
                        // 15, and message 8 is re-armed for 22000 ms, with any earlier one removed
                        // first.
                        if (OmicronStates.getOmicronCurrentState() == 14) {
                            respondToFullDuplex(mPendingModifyPageIqId, true);
                        } else {
                            notifyDispatchCallStateChanged(1101, 1);

                            // State writes are made under mOmicronStateUpdateLock here, in the
                            // same way as in handleOmicronTimeout.
                            synchronized (mOmicronStateUpdateLock) {
                                OmicronStates.setOmicronStateAndEvent(15, 12);
                            }

                            mJingleHandler.removeMessages(8);
                            mJingleHandler.sendEmptyMessageDelayed(8, 22000L);
                        }
                    } else{
                        OLog.w("XmppRil", "rejecting modify page due to unexpected state ("
                                + OmicronStates.getOmicronCurrentState() + ")");
                        // Any state that cannot take event 17 gets a rejection with 232 and
                        // "bad-call-state".
                        respondToFullDuplex(modifyPage, false, 232, "bad-call-state");
                    }
                }
            }
        });
    }

    private void handleOmicronTimeout() {
        mJingleHandler.post(new Runnable() {
            @Override
            public void run() {

                OLog.e("XmppRil", "handleOmicronTimeout: OmicronState: "
                        + OmicronStates.getOmicronStateName(OmicronStates.getOmicronCurrentState()));

                // When a call alert is pending, the timeout only ends the alert with 192 and
                // leaves the state and the pending call fields untouched. All the reset work below
                // runs only when no alert is pending.
                if (mCallAlertState != 0) {
                    handleCallAlertEnded(192);
                } else {
                    if (OmicronStates.getOmicronCurrentState() == 6
                            && mActiveSignalingSid != null) {
                        abortCall(mActiveSignalingSid, false);
                    }

                    // Stop the ping
                    sApp.getIpDispatch().stopSandPing(1);

                    int[] response = new int[2];
                    response[0] = 1;
                    // The ended registrants get {1, 33536} when the timeout hits in state 3 or 13,
                    // and {1, 33792} in any other state.
                    if (OmicronStates.getOmicronCurrentState() == 3
                            || OmicronStates.getOmicronCurrentState() == 13) {
                        response[1] = 33536;
                    } else {
                        response[1] = 33792;
                    }

                    // Removing message 7 before sending it again keeps at most one copy queued.
                    mJingleHandler.removeMessages(7);
                    mJingleHandler.sendEmptyMessage(7);

                    // Notify the application
                    if (mCallEndedRegistrants != null) {
                        mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, response, null));
                    }

                    // This check runs before mPendingPageRequest is cleared and before the state
                    // is reset to 1 below. Moving it after either step would mean the missed full
                    // duplex notification never fires.
                    if(OmicronStates.getOmicronCurrentState() == 15 &&
                            mPendingPageRequest != null) {
                        notifyMissedFullDuplex(StringUtils.parseName(mPendingPageRequest.originator));
                    }

                    // Every pending call field is cleared before the state returns to 1, so the
                    // next page starts with no leftover request, held participant statuses or sid.
                    mPendingPageRequest = null;
                    mPendingParticipantStatusGroup = null;
                    mPendingCallRequest = null;
                    mActiveSignalingSid = null;

                    synchronized (mOmicronStateUpdateLock) {
                        OmicronStates.setOmicronStateAndEvent(1, 12);
                    }
                }
            }
        });
    }

    private void handleOmicronApplicationErrorMessage(int omicronErrorCode,
            String omicronErrorReason, String sid) {
        OLog.d("XmppRil", "handleOmicronApplicationErrorMessage: " + omicronErrorCode
                + " omicronErrorReason: " + omicronErrorReason);

        boolean isFatalError = false;

        // Code 98 is non-fatal and is ignored. Code 229 also clears the self
        // Omicron-server-allowed flag. Every fatal code ends the pending call alert if there is
        // one, and otherwise ends the dispatch call for sid.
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
            if (mCallAlertState != 0) {
                handleCallAlertEnded(omicronErrorCode);
            } else {
                handleOmicronDispatchCallEnded(omicronErrorCode, sid);
            }
        }
    }

    /**
     * Content is notified only when the metadata has a "location" object whose latitude and
     * longitude strings both parse. If the metadata is null or has no "location", hasError stays
     * true and an error result is sent. If the originator is rejected, data is null and no result
     * is sent at all.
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

                    // The package name is used as the provider. Only latitude and longitude are
                    // set on it.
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
                                // This is cleared before parsing. A JSON or number failure below
                                // sets it back to true.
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
     * Once the remote data is built, hasError is false. Metadata that is absent or has neither key
     * is therefore still reported as a success. If the constructor throws, nothing is notified and
     * no result is sent.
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
                                // For example, "640x480" gives a width of 640 and a height of 480,
                                // and "1x2x3" gives 1 and 2. A value with no "x" is raised as
                                // NumberFormatException so that it takes the same error path as a
                                // bad number.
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

                    // The content is notified even when the metadata parse failed. The failure
                    // shows up only in the result's error flag.
                    notifyContent(data);
                    sendContentPageIqResult(contentPageIq, hasError);
                }
            }
        });
    }

}
