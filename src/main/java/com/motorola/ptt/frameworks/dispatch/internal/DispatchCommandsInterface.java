/*
 * Declares what a dispatch back end for one network technology must provide: placing and ending
 * private, group and crowd calls, taking and releasing the floor, attaching to and masking
 * services, and sending presence, capability, location, wakeup and binding requests. Replies come
 * in two styles. One-shot commands take a Message parameter named result or response, while
 * ongoing events go to a Handler registered with a what code and an opaque obj. Most register
 * methods have an unregister partner keyed by the Handler alone. Callers can also query the
 * technology in use and whether the interface is authenticated, authorized and configured.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.frameworks.dispatch.internal.attachments.OmicronMessageRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ServiceMaskTracker;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;

/**
 * DispatchCommandsInterface is the abstraction of the functionalities that should be provided by
 * each interface specialization, targeted to one specific Dispatch network technology.
 *
 * {@hide }
 */
public interface DispatchCommandsInterface {
    /* Event registrations */
    /**
     * Registers callback for sent calls.
     */
    public void setOnCallSent(Handler h, int what, Object obj);

    /**
     * Register callback for incoming call.
     */
    public void setOnCallRing(Handler h, int what, Object obj);

    /**
     * Remove callback for incoming call.
     */
    public void unSetOnCallRing(Handler h);

    /**
     * Registers callback for call control.
     */
    public void setOnCallStatus(Handler h, int what, Object obj);

    public void setTalkgroupSilent(boolean isTalkGroupSilent);

    public String getDispatchId();

    /* Call control */
    public void dialPrivate(String dialString, Message result, boolean isEmergency);

    /**
     * The group id is an int here, whereas affiliateGroup takes its group id as a String and
     * dialCrowd names its target by a String crowd id.
     */
    public void dialGroup(int gid, int callType, Message result);

    public void dialCrowd(String crowdId, Message result);

    public void hangupDispatch(Message result);

    /**
     * Overload that names the call to end by its callId; the one-argument form above carries no
     * id, so which call it ends is left to the implementation.
     */
    public void hangupDispatch(int callId, Message result);

    public void dialCallAlert(String dialNumber, Message response);

    public void requestFloor(Message result);

    /**
     * Same split as hangupDispatch: this form targets the call with the given callId, and the two
     * releaseFloor forms below follow the same pattern.
     */
    public void requestFloor(int callId, Message result);

    /**
     * Unlike the other call-control methods, this takes no Message, so the caller gets no reply
     * through this call; accept carries the answer being given.
     */
    public void respondToFullDuplex(String logicId, boolean accept);

    public void releaseFloor(Message result);

    public void releaseFloor(int callId, Message result);

    public void upgradeToFullDuplex(Message result);

    /**
     * Takes neither a call id nor a Message, so it names no call and returns nothing to the caller
     * through this call.
     */
    public void voteToGoDormant();

    public void registerForRejectedPendingCall(Handler h, int what, Object obj);

    public void unregisterForRejectedPendingCall(Handler h);

    public void affiliateGroup(String gid, Message response);

    public void registerForCrowdCreated(Handler h, int what, Object obj);

    public void unregisterForCrowdCreated(Handler h);

    public void registerForCrowdUpdated(Handler h, int what, Object obj);

    public void unregisterForCrowdUpdated(Handler h);

    public void registerForCrowdDeleted(Handler h, int what, Object obj);

    public void unregisterForCrowdDeleted(Handler h);

    /* Service attachment */
    public void attach(int maskedServices, boolean isInService, boolean isMobDataDormant,
            int numActiveCalls);

    /**
     * Takes one service and one flag at a time, whereas attach above receives the masked services
     * as a single int; ServiceMask in this package offers single-bit service constants and MASK
     * and UNMASK booleans of this shape.
     */
    public void maskService(int service, boolean isMasked);

    public void detach(Message response, boolean shouldPersist);

    public void setServiceMaskTracker(ServiceMaskTracker tracker);

    // ***** Listeners
    public void registerForDispatchCallStateChanged(Handler h, int what, Object obj);

    public void registerForDispatchBusy(Handler h, int what, Object obj);

    public void registerForCallEnded(Handler h, int what, Object obj);

    public void registerForMissedCallEvents(Handler h, int what, Object obj);

    public void unregisterForMissedCallEvents(Handler h);

    public void registerForContent(Handler h, int what, Object obj);

    public void unregisterForContent(Handler h);

    public void registerForContentStatus(Handler h, int what, Object obj);

    public void unregisterForContentStatus(Handler h);

    public void registerForCapabilityRequestStatus(Handler h, int what, Object obj);

    public void unregisterForCapabilityRequestStatus(Handler h);

    public void registerForNetworkStateChanged(Handler h, int what, Object obj);

    public void unregisterForNetworkStateChanged(Handler h);

    public void registerForContactDiscoveryResponse(Handler h, int what, Object obj);

    public void unregisterForContactDiscoveryResponse(Handler h);

    public void registerForListenerAudioQualityScore(Handler h, int what, Object obj);

    public void unregisterForListenerAudioQualityScore(Handler h);

    public void registerForSelfLocationChanges(Handler h, int what, Object obj);

    /**
     * Unlike most unregister methods here, this one and unregisterForLiveLocationChanges take no
     * Handler, so they name no particular registrant.
     */
    public void unregisterForSelfLocationChanges();

    public void registerForSharedLocationReceived(Handler h, int what, Object obj);

    public void unregisterForSharedLocationReceived(Handler h);

    public void registerForLiveLocationChanges(Handler h, int what, Object obj);

    public void unregisterForLiveLocationChanges();

    public void registerForUpdateLiveLocation(Handler h, int what, Object obj);

    public void unregisterForUpdateLiveLocation(Handler h);

    public void resetNumAuthenticationFailures();

    // ***** Presence request ****//
    public void sendPresenceRequest(String to);

    public void sendCapabilityReq(String to);

    public void sendPendingContentRequest();

    public void sendStartLocationIq(StartLocationIq iq);

    public void sendEndLocationMessage(EndLocationMessage message);

    /* Dispatch connection states */
    /**
     * Return a Dispatch.Technology indicating the technology used by this interface.
     */
    public Dispatch.Technology getDispatchTechnology();

    /**
     * Return true if the interface is authenticated.
     */
    public boolean isAuthenticated();

    /**
     * Return true if the interface is authorized.
     */
    public boolean isAuthorized();

    /**
     * Return true if the interface is configured.
     */
    public boolean isInterfaceConfigured();

    public void setNativeLogLevel(int level);

    public void sendClearFirebaseTokenMessage();

    public void sendEarlyWakeup(String rawAddress, int requestType);

    /**
     * Bulk form of sendEarlyWakeup: it names a crowd id instead of a single raw address, with the
     * same requestType code.
     */
    public void sendBulkEarlyWakeup(String crowdId, int requestType);

    public void setPrivateFleet(boolean isOn);

    public void sendOmicronMessage(OmicronMessageRequestData dataToBeSent);

    public void registerForPresenceState(Handler h, int what, Object obj);

    /**
     * Starts a binding request.
     */
    public void startBindingRequest();
}
