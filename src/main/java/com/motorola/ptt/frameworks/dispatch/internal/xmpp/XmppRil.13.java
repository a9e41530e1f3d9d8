package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import android.os.Message;
import android.text.TextUtils;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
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
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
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
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PresenceIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Receives the XMPP packets for dispatch and passes each one to the matching handler inherited
 * from DispatchBaseCommands.
 */
public class XmppRil extends DispatchBaseCommands {

    /**
     * Condition names are kept as strings because getCondition() returns a String, and the
     * comparisons below use equals on that string.
     */
    private static final String XMPP_ERROR_UNDEFINED_CONDITION = XMPPError.Condition.undefined_condition
            .toString();
    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED = XMPPError.Condition.feature_not_implemented
            .toString();
    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR = XMPPError.Condition.interna_server_error
            .toString();
    private static final String XMPP_ERROR_ITEM_NOT_FOUND = XMPPError.Condition.item_not_found
            .toString();
    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE = XMPPError.Condition.service_unavailable
            .toString();

    /**
     * Nonzero means a call alert is in progress. Every call-error branch below then ends the alert
     * through handleCallAlertEnded instead of ending the dispatch call.
     */
    private int mCallAlertState;

    /**
     * Routes each incoming packet by IQ type first, then by concrete class. A packet that matches
     * no branch is ignored without a log, so a new packet class needs its own branch under the
     * right IQ type.
     */
    class OmicronPacketListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {

            if (packet instanceof IQ) {

                IQ iq = (IQ) packet;

                // RESULT answers requests this side sent. SET carries server-initiated pages and
                // indications. GET is handled only for the in-call heartbeat. ERROR is split by
                // sender.
                if (iq.getType() == IQ.Type.RESULT) {
                    if (iq instanceof StartCallAlertIqResult) {

                        StartCallAlertIqResult callAlertResultIq = (StartCallAlertIqResult) iq;

                        // The result code must be a decimal integer string; a null or non-numeric
                        // code throws NumberFormatException.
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

                    if (packet instanceof OneToOnePageIq) {
                        // The wake lock is taken before the page handler runs, so it covers the
                        // whole handling of the page.
                        acquireWakeLock(4, 6000L);
                        final OneToOnePageIq page = (OneToOnePageIq) packet;
                        handleOneToOnePageRequest(page);

                    } else if (packet instanceof CallAlertPageIq) {

                        CallAlertPageIq pageIq = (CallAlertPageIq) packet;
                        handleCallAlertPage(pageIq);

                    } else if (packet instanceof CrowdCallPageIq) {
                        // This lock is taken before the rejoin check, so it also covers ending the
                        // current call.
                        acquireWakeLock(4, 6000L);

                        final CrowdCallPageIq page = (CrowdCallPageIq) packet;

                        if (page.isRejoin()) {
                            // A rejoin page ends the call of the current state at once
                            if (OmicronStates.getOmicronCurrentState() == 13) {
                                // This runs before handleCrowdCallPageRequest, so the call in
                                // state 13 is ended (code 128, sid "0") before the rejoin page is
                                // processed. A rejoin page in any other state skips straight to
                                // the page handler.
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
                        LocationNotificationIQ locationNotificationIQ = (LocationNotificationIQ) packet;
                        String locationCrowdId = locationNotificationIQ
                                .getCrowdId();

                        boolean locationPackageFromEmptyOrActiveCrowd = false;

                        // TextUtils.isEmpty is true for both null and "". So a notification with
                        // no crowd id is always handled, and one with an id is handled only when
                        // its stored crowd is active.
                        if (TextUtils.isEmpty(locationCrowdId)) {
                            locationPackageFromEmptyOrActiveCrowd = true;
                        } else {
                            // The crowd lookup result is dereferenced directly, so it must return
                            // a crowd for every id that arrives here.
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

                    // An ERROR IQ is assumed to carry an error element, and the error is assumed
                    // to have a condition; both are dereferenced without checks.
                    XMPPError xmppError = iq.getError();
                    String condition = xmppError.getCondition();

                    // Only errors from this exact sender string are turned into call-end codes;
                    // the match is case-sensitive and whole-string, so a sender with any extra
                    // part takes the presence-error path below.
                    if (iq.getFrom().equals("o1.ptt-service.example")) {

                        // Default code for any condition not matched below, and for an undefined
                        // condition that has no omicron-error extension.
                        int call_error = 111;

                        if (condition
                                .equals(XMPP_ERROR_UNDEFINED_CONDITION)) {
                            // For an undefined condition, only the omicron-error extension in the
                            // "omic1" namespace is consulted.
                            OmicronError omicronExt = (OmicronError) xmppError
                                    .getExtension("omicron-error",
                                            "omic1");

                            if (omicronExt != null) {
                                String value = omicronExt.getCode();
                                String reason = omicronExt.getReason();
                                String sid = omicronExt.getSid();

                                // The extension code must be a decimal integer string; parseInt
                                // throws NumberFormatException otherwise, and nothing here catches
                                // it.
                                int code = Integer.parseInt(value);

                                switch (code) {

                                // Code 240 is swallowed here: nothing is reported and the call
                                // state is left as it is.
                                case 240:

                                    break;

                                default:
                                    // Every other extension code goes to the application-error
                                    // handler, never to a call-end handler.
                                    handleOmicronApplicationErrorMessage(
                                            code, reason, sid);

                                }

                            } else {
                                // An undefined condition without an extension
                                // means platform reject
                                if (mCallAlertState != 0) {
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

                            // Feature-not-implemented, internal-server-error and
                            // service-unavailable all collapse to the same code 133.
                            call_error = 133;

                            if (mCallAlertState != 0) {
                                handleCallAlertEnded(call_error);
                            } else {
                                handleOmicronDispatchCallEnded(call_error, null);
                            }

                        } else if (condition
                                .equals(XMPP_ERROR_ITEM_NOT_FOUND)) {

                            // Item-not-found is the only condition mapped to 230.
                            call_error = 230;

                            if (mCallAlertState != 0) {
                                handleCallAlertEnded(call_error);
                            } else {
                                handleOmicronDispatchCallEnded(call_error, null);
                            }

                        } else {
                            if (mCallAlertState != 0) {
                                handleCallAlertEnded(call_error);
                            } else {
                                handleOmicronDispatchCallEnded(call_error, null);
                            }
                        }

                    } else {
                        // Errors from any other sender are all treated as presence errors,
                        // whatever their condition.
                        handlePresenceIqError(iq);
                    }
                }

            } else if (packet instanceof com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) {
                com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message message = (com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) packet;
                // Only the "omic1" extension is looked at. Each cast below relies on the parser
                // having built the matching class for that element name; a mismatch throws
                // ClassCastException. An element name that matches no branch is dropped without a
                // log.
                PacketExtension ext = message.getExtension("omic1");

                if (ext != null) {
                    String element = ext.getElementName();
                    if ("floor".equals(element)) {
                        FloorStatus floorStatus = (FloorStatus) ext;
                        handleOmicronFloorStatusMessage(floorStatus);
                    } else if ("end"
                            .equals(element)) {

                        CallEnd callEndExt = (CallEnd) ext;

                        // The end code must parse as an integer or parseInt throws out of
                        // processPacket.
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


    private class RelayHostData {
        String relayServerAddress = "";
        boolean relayServerFailed = false;
    }
}
