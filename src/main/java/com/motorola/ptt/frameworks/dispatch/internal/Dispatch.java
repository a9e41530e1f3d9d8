/*
 * Declares the operations of a dispatch phone as the rest of the app sees it: paired methods that
 * register and unregister a Handler for each kind of event, dial and affiliation calls, queries of
 * service and call state, attach and detach, and network diagnostics. The dial methods return a
 * DispatchConnection and throw DispatchCallStateException. Many operations come in two overloads,
 * one that names a Technology and one that does not. Without the Technology argument, choosing a
 * technology is left to the implementation.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;

import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;

/**
 * A phone that makes push-to-talk calls over one or more dispatch technologies. Listeners get their
 * events as AsyncResult objects in Message.obj.
 */
public interface Dispatch {

    /**
     * The ordinal is the DispatchManager.DISPATCH_TECHNOLOGY_* value: it is passed as such to
     * DispatchServiceState(int) and DispatchManager.dispatchTechnologyToString(int), and MainService
     * reads 3 as NDM, 5 as OMICRON and 0 as no technology.
     */
    enum Technology {
        UNKNOWN,
        IDEN,
        POC,
        NDM,
        QCHAT,
        OMICRON
    }

    enum DispatchState {
        IDLE,
        IN_DISPATCH
    }

    /**
     * Each register method has an unregister partner that takes only the Handler, so a handler is
     * removed without giving its what or obj again.
     */
    void registerForDispatchStateChanged(Handler h, int what, Object obj);

    void unregisterForDispatchStateChanged(Handler h);

    void registerForIncomingDispatchConnection(Handler h, int what, Object obj);

    void unregisterForIncomingDispatchConnection(Handler h);

    void registerForDispatchCallStatus(Handler h, int what, Object obj);

    void unregisterForDispatchCallStatus(Handler h);

    void registerForUpdateCallNotification(Handler h, int what, Object obj);

    void unregisterForUpdateCallNotification(Handler h);

    void registerForDispatchDisconnect(Handler h, int what, Object obj);

    void unregisterForDispatchDisconnect(Handler h);

    void registerForDispatchServiceStateChanged(Handler h, int what, Object obj);

    void unregisterForDispatchServiceStateChanged(Handler h);

    void registerForAffiliationChanged(Handler h, int what, Object obj);

    void unregisterForAffiliationChanged(Handler h);

    void registerForMissedCallNotification(Handler h, int what, Object obj);

    void unregisterForMissedCallNotification(Handler h);

    void registerForRejectedPendingCall(Handler h, int what, Object obj);

    void unregisterForRejectedPendingCall(Handler h);

    void registerForListenerAudioQualityScore(Handler h, int what, Object obj);

    void unregisterForListenerAudioQualityScore(Handler h);

    void registerForPresenceChanged(Handler h, int what, Object obj);

    void unregisterForPresenceChanged(Handler h);

    /**
     * The overload without duplex leaves the duplex choice to the implementation, and dialGroup
     * without a Technology does the same for the technology.
     */
    DispatchConnection dialPrivate(String dial, Technology technology)
            throws DispatchCallStateException;

    DispatchConnection dialPrivate(String dial, Technology technology, boolean duplex)
            throws DispatchCallStateException;

    DispatchConnection dialCrowd(String dial) throws DispatchCallStateException;

    /**
     * The talkgroup is an int here, while affiliateGroup takes it as a String.
     */
    DispatchConnection dialGroup(int tgid, int callType) throws DispatchCallStateException;

    DispatchConnection dialGroup(int tgid, int callType, Technology technology)
            throws DispatchCallStateException;

    DispatchConnection dialCallAlert(String dial, Technology technology)
            throws DispatchCallStateException;

    void affiliateGroup(String tgid);

    void affiliateGroup(String tgid, Technology technology);

    void acceptFullDuplex() throws DispatchCallStateException;

    void rejectFullDuplex() throws DispatchCallStateException;

    void maskIncomingDispatchCallOnAlternativeTech(Technology technology, boolean mask);

    /**
     * The mask, the on or off flag and the capability are passed as plain ints and a boolean, so
     * their meaning is set by the implementation.
     */
    void maskServices(int mask, boolean maskService, int capability);

    /**
     * The overload without a Technology gives a single state with no technology named. The other
     * overload gives the state of the technology passed in.
     */
    DispatchServiceState getDispatchServiceState();

    DispatchServiceState getDispatchServiceState(Technology technology);

    DispatchState getDispatchState();

    DispatchCall getForegroundDispatchCall();

    int getLastSelectTalkgroupID();

    boolean getTalkgroupSilentSetting();

    void setTalkgroupSilentSetting(boolean mode);

    String getDispatchId();

    /**
     * The argument named ufmi is the value that getDispatchId returns.
     */
    void setDispatchId(String ufmi);

    String getIpDispatchNetworkDescription();

    int getIpDispatchNetworkType();

    boolean isXmppConnected();

    String getCurrentMccMnc();

    boolean getBackgroundDataState();

    String getSIMSubscriptionInfo();

    void attach();

    /**
     * attach has a form without notifyUser, but detach always asks for it.
     */
    void attach(boolean notifyUser);

    void detach(boolean notifyUser);

    void reattachXmpp();

    void validatePtxAuthentication();

    void disableDig();

    void foregroundStateChanged(boolean foreground);

    void setRadioDormant();

    void setNativeLogLevel(int moduleMask);

    void sendCapabilityReq(String ufmi);

    /**
     * A ping is named by its network int, which stopSandPing takes back. The stop delay is in
     * milliseconds, and one overload also names the host to ping.
     */
    void startSandPing(int network, int stopDelayMillis);

    void startSandPing(int network, String hostname, int stopDelayMillis);

    void stopSandPing(int network);

    void stopNonInCallSandPings();
}
