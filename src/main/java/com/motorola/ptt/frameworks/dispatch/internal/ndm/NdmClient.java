/*
 * Binds a native voice engine to the application. Native methods carry commands such as connect,
 * dial, floor control and audio tuning. Public Java methods relay engine events to two listeners
 * registered through init(listener, type), with the private native init() run only once both
 * listener slots are filled. Most relays call the NDM listener first and the XMPP listener second,
 * with the same arguments. A few relays go to one listener only: getMaxKeepAliveWaitTime and
 * printEndUserLogNative go to the NDM one, and notifyListenerAudioQualityScore goes to the XMPP
 * one.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;

import com.motorola.ptt.StatisticsLogger;

public class NdmClient {
    /**
     * Set by listenerType 1. Every relay except notifyListenerAudioQualityScore dereferences it,
     * so it must be non-null before those methods run.
     */
    private NdmClientListener ndmClientListener;
    /**
     * Set by listenerType 2. It receives every two-way relay and is the only target of the audio
     * quality score, but it is not consulted for the keep-alive time or end-user logs.
     */
    private NdmClientListener xmppClientListener;

    /**
     * Registers a listener; type 1 is the NDM listener, type 2 the XMPP listener.
     * Native callbacks are initialized once both are set.
     */
    public void init(NdmClientListener ndmListener, int listenerType) {
        // Any other listenerType is ignored, yet the both-set check below still runs; passing null
        // for a type clears that slot.
        if (listenerType == 1) {
            ndmClientListener = ndmListener;
        } else if (listenerType == 2) {
            xmppClientListener = ndmListener;
        }

        // This check runs on every call, so re-registering either listener after both are set
        // calls native init() again.
        if (ndmClientListener != null && xmppClientListener != null) {
            init();
        }
    }

    public void setVoiceStreamState(int streamId, int state, int ssType) {
        // Fills callMode with -1 for callers that have no call mode to pass to the four-argument
        // native form.
        setVoiceStreamState(streamId, state, ssType, -1);
    }

    /**
     * @return The Dispatch Id
     */
    public native String getDispatchId();

    public native int getCurrentPosition();

    /**
     * Calculate and set audioEqCoeffs variable
     */
    public static native int saveAudioEqCoeffs(short[] audioEqFilterCoeffs, int audioEqNumStages, int headPhoneMode,
            int audioEqFilterType);

    public native void enableQualityInd(boolean itsLocationLocal);

    public native void setCurrentPosition(int secs);

    /**
     * 0 - headset/speaker 1 - speaker phone 2 - bluetooth box
     */
    public static native void setActiveAudioAccessory(int accessory);

    /**
     * Register the Data object
     */
    public native int connect(NdmConfigData ndmConfigData);

    /**
     * Xmpp registered in fork detection
     */
    public native int connectXmpp();

    /**
     * Abort NDM
     */
    public native int abort();

    /**
     * Disconnects NDM, indicates if there are Afs to align after receiving DS.
     */
    public native int disconnect(boolean afAlignment);

    /**
     * Affiliates group.
     */
    public native int affiliateGroup(int groupId);

    /**
     * Dial group.
     */
    public native int dialGroup();

    /**
     * Dial private.
     */
    public native int dialPrivate(int door, int hint1, int hint2);

    /**
     * Dial callAlert.
     */
    public native int dialCallAlert(int door, int hint1, int hint2);

    /**
     * Request floor.
     */
    public native int requestFloor();

    /**
     * Initialize a voice note
     *
     * @param numSeconds The number of seconds to allocate
     */
    public native int initVoiceNote(int numSeconds, String path);

    /**
     * Callback from application to indicate that the voice note has been
     * recorded or played so far
     *
     * @param samplesDone The number of samples done in this call
     */
    public native int recordedDataReady(short[] data, int samplesDone);

    /**
     * Toggles pause/play for voice note playback
     *
     * @param pause true if we should pause, false if we should play
     */
    public native void setVoiceNotePause(boolean pause);

    /**
     * Release floor.
     */
    public native int releaseFloor();

    /**
     * Set encryption key
     *
     * @param encryptionKey The encryption key to be used for voice data.
     */
    public native void setEncryptionKey(byte[] encryptionKey);

    /**
     * Enable or disable automatic gain control
     */
    public static native void setAutomaticGainControl(boolean enabled);

    public native void setEvrcParams(int threashold, int hysterisis);

    public native void tick();

    /**
     * Set Current Vocoder
     */
    public native void setLocalVocoder(int vocoder);

    public native void setVocoder(int vocoder);

    /**
     * Set native app path
     */
    public native void setNativeAppPath(String nativeAppPath);

    public native void setLocalVoiceStreamState(int srcId, int evrcState);

    /**
     * The three-argument overload above delegates here.
     */
    public native void setVoiceStreamState(int streamId, int voiceStreamState, int callStreamType, int callMode);

    public native void setNativeVolume(int nativeVolume);

    /**
     * Being static, this and the other static natives can be called without an instance or any
     * registered listener.
     */
    public static native void setNsTuningMode(boolean nsTuningMode);

    public native void FDSetSpeakerphoneState(boolean state);

    /**
     * Mute / unmute microphone also called for duplex. Send UMTS status
     * UE_REPORT MS on demand sends out a UE_REPORT
     *
     * @param mute Mute flag
     */
    public native void muteDuplexMicrophone(boolean mute);

    /**
     * Set the log level for the native
     */
    public native void setNativeLogLevel(int logLevel);

    /**
     * Set the end user logging flags for the native
     */
    public static native void setEndUserLoggingNative(int flags);

    public static native void setLocalPresenceState(int localPresenceState);

    public native void createVoiceStream(String serverStreamId, int streamType);

    public native void destroyVoiceStream();

    public native void createLocalVoiceStream();

    public native void setCallID(long callID);

    public native void setCallJid(String callJid);

    public native void destroyLocalVoiceStream();

    /**
     * The only stream-state call that also passes an Android Context through to the native side.
     */
    public native void setVoiceStreamStateDuplex(int serverStreamId, int serverStreamState, int mode, Context context);

    /**
     * Tells the engine whether this user belongs to a private fleet.
     */
    public native void setPrivateFleet(boolean isPrivate);

    /**
     * Sets the temporary silent state of the talk group
     */
    public native int setTalkgroupSilent(boolean isSilent);

    /**
     * Called on the expiration of an alarm
     *
     * @param timerId
     */
    public native void onAlarmManagerTimeout(int timerId, int alarmEventId);

    public native int maskService(int groupId, int serviceId, int subscribe);

    // Call Statistics Logging methods
    public native int statLogAudioGetSum();

    public native int statLogAudioGetCDFN();

    public native void statLogAudioCreate();

    public native void statLogAudioReset();

    public native void statLogAudioPopulate(StatisticsLogger.FloorRecord.PacketSummary summary);

    public native void statLogAudioPopulateMedia(StatisticsLogger.CallRecord.mediaRecord data);

    public native void statLogAudioPrint();

    public native void statLogAudioDestroy();

    /**
     * Initialize JNI callbacks to the application
     */
    private native void init();

    /**
     * The NDM listener runs first; if it throws, the XMPP listener is not reached for this event.
     * Every other two-listener relay below follows the same order and carries the same risk.
     */
    public void stateChangeEvent(int state, int oldState, int reason) {
        ndmClientListener.stateChangeEvent(state, oldState, reason);
        xmppClientListener.stateChangeEvent(state, oldState, reason);
    }

    public void notifyRSDisabled() {
        ndmClientListener.notifyRSDisabled();
        xmppClientListener.notifyRSDisabled();
    }

    public void notifyGCRequest() {
        ndmClientListener.notifyGCRequest();
        xmppClientListener.notifyGCRequest();
    }

    /**
     * The char appId is forwarded unchanged to both listeners, as are the other char arguments
     * such as responseType and cause.
     */
    public void notifyGCReceivePagingRequest(char appId) {
        ndmClientListener.notifyGCReceivePagingRequest(appId);
        xmppClientListener.notifyGCReceivePagingRequest(appId);
    }

    public void notifyGCPagingResponse() {
        ndmClientListener.notifyGCPagingResponse();
        xmppClientListener.notifyGCPagingResponse();
    }

    public void notifyGCChannelLockedLocal() {
        ndmClientListener.notifyGCChannelLockedLocal();
        xmppClientListener.notifyGCChannelLockedLocal();
    }

    /**
     * Both the source string and the appId go to each listener in the same order they arrive.
     */
    public void notifyGCChannelLockedRemote(String src, char appId) {
        ndmClientListener.notifyGCChannelLockedRemote(src, appId);
        xmppClientListener.notifyGCChannelLockedRemote(src, appId);
    }

    public void notifyGCOpenChannel(char appId) {
        ndmClientListener.notifyGCOpenChannel(appId);
        xmppClientListener.notifyGCOpenChannel(appId);
    }

    public void notifyGCUpdateRequest() {
        ndmClientListener.notifyGCUpdateRequest();
        xmppClientListener.notifyGCUpdateRequest();
    }

    public void notifyGCComplete(char responseType) {
        ndmClientListener.notifyGCComplete(responseType);
        xmppClientListener.notifyGCComplete(responseType);
    }

    public void notifyGCEot() {
        ndmClientListener.notifyGCEot();
        xmppClientListener.notifyGCEot();
    }

    public void notifyGCMsgTimeout() {
        ndmClientListener.notifyGCMsgTimeout();
        xmppClientListener.notifyGCMsgTimeout();
    }

    public void notifyPCRequest(String src) {
        ndmClientListener.notifyPCRequest(src);
        xmppClientListener.notifyPCRequest(src);
    }

    public void notifyPCReceivePagingRequest(String src) {
        ndmClientListener.notifyPCReceivePagingRequest(src);
        xmppClientListener.notifyPCReceivePagingRequest(src);
    }

    public void notifyPCPagingResponse() {
        ndmClientListener.notifyPCPagingResponse();
        xmppClientListener.notifyPCPagingResponse();
    }

    public void notifyPCChannelLockedLocal() {
        ndmClientListener.notifyPCChannelLockedLocal();
        xmppClientListener.notifyPCChannelLockedLocal();
    }

    public void notifyPCChannelLockedRemote() {
        ndmClientListener.notifyPCChannelLockedRemote();
        xmppClientListener.notifyPCChannelLockedRemote();
    }

    public void notifyPCOpenChannel() {
        ndmClientListener.notifyPCOpenChannel();
        xmppClientListener.notifyPCOpenChannel();
    }

    public void notifyPCUpdateRequest() {
        ndmClientListener.notifyPCUpdateRequest();
        xmppClientListener.notifyPCUpdateRequest();
    }

    public void notifyPCComplete(char responseType) {
        ndmClientListener.notifyPCComplete(responseType);
        xmppClientListener.notifyPCComplete(responseType);
    }

    public void notifyPCEot() {
        ndmClientListener.notifyPCEot();
        xmppClientListener.notifyPCEot();
    }

    public void notifyPCMsgTimeout() {
        ndmClientListener.notifyPCMsgTimeout();
        xmppClientListener.notifyPCMsgTimeout();
    }

    public void notifyCallAlertRequest(String src) {
        ndmClientListener.notifyCallAlertRequest(src);
        xmppClientListener.notifyCallAlertRequest(src);
    }

    public void notifyCallAlertPagingRequest(String src, char appId) {
        ndmClientListener.notifyCallAlertPagingRequest(src, appId);
        xmppClientListener.notifyCallAlertPagingRequest(src, appId);
    }

    public void notifyCallAlertComplete(char responseType) {
        ndmClientListener.notifyCallAlertComplete(responseType);
        xmppClientListener.notifyCallAlertComplete(responseType);
    }

    public void notifyCallAlertPagingResponse(String src) {
        ndmClientListener.notifyCallAlertPagingResponse(src);
        xmppClientListener.notifyCallAlertPagingResponse(src);
    }

    public void notifyCallAlertMsgTimeout() {
        ndmClientListener.notifyCallAlertMsgTimeout();
        xmppClientListener.notifyCallAlertMsgTimeout();
    }

    /**
     * All five registration-accept values pass straight through; this class does not parse or
     * check them.
     */
    public void notifyUpdRegistrationAccept(String appId, char duration, String emgCalls, String maskedGroupIds, String appRegList) {
        ndmClientListener.notifyUpdRegistrationAccept(appId, duration, emgCalls, maskedGroupIds, appRegList);
        xmppClientListener.notifyUpdRegistrationAccept(appId, duration, emgCalls, maskedGroupIds, appRegList);
    }

    public void notifyUpdRegistrationReject(char cause) {
        ndmClientListener.notifyUpdRegistrationReject(cause);
        xmppClientListener.notifyUpdRegistrationReject(cause);
    }

    public void notifyUpdRegistrationRequest(String appId, char duration) {
        ndmClientListener.notifyUpdRegistrationRequest(appId, duration);
        xmppClientListener.notifyUpdRegistrationRequest(appId, duration);
    }

    public void notifyUpdRegistrationTimeout() {
        ndmClientListener.notifyUpdRegistrationTimeout();
        xmppClientListener.notifyUpdRegistrationTimeout();
    }

    public void notifyMissedPCReceived(String param) {
        ndmClientListener.notifyMissedPCReceived(param);
        xmppClientListener.notifyMissedPCReceived(param);
    }

    public void notifyMissedGCReceived() {
        ndmClientListener.notifyMissedGCReceived();
        xmppClientListener.notifyMissedGCReceived();
    }

    /**
     * Relayed as scheduleNdmAlarmManagerTimer to both listeners with the same timerId and delay in
     * seconds.
     */
    public void scheduleAlarmManagerTimer(int timerId, int secondsFromNow) {
        ndmClientListener.scheduleNdmAlarmManagerTimer(timerId, secondsFromNow);
        xmppClientListener.scheduleNdmAlarmManagerTimer(timerId, secondsFromNow);
    }

    /**
     * Cancels by the same timerId that was given to scheduleAlarmManagerTimer, on both listeners.
     */
    public void cancelAlarmManagerTimer(int timerId) {
        ndmClientListener.cancelNdmAlarmManagerTimer(timerId);
        xmppClientListener.cancelNdmAlarmManagerTimer(timerId);
    }

    public void notifyNoAudioPacketsReceived(int packets) {
        ndmClientListener.notifyNoAudioPacketsReceived(packets);
        xmppClientListener.notifyNoAudioPacketsReceived(packets);
    }

    /**
     * Returns only the NDM listener's value; the XMPP listener is not asked.
     */
    public int getMaxKeepAliveWaitTime() {
        return ndmClientListener.getMaxKeepAliveWaitTime();
    }

    // NAT related

    public void notifyNatProcedureComplete() {
        // The NAT relays use the same NDM-then-XMPP fan-out as the call relays above.
        ndmClientListener.notifyNatProcedureComplete();
        xmppClientListener.notifyNatProcedureComplete();
    }

    public void notifyPreNatPCPagingRequest(String src) {
        ndmClientListener.notifyPreNatPCPagingRequest(src);
        xmppClientListener.notifyPreNatPCPagingRequest(src);
    }

    public void notifyPreNatGCPagingRequest(char appId) {
        ndmClientListener.notifyPreNatGCPagingRequest(appId);
        xmppClientListener.notifyPreNatGCPagingRequest(appId);
    }

    public void notifyNatTimeoutOnPageReq() {
        ndmClientListener.notifyNatTimeoutOnPageReq();
        xmppClientListener.notifyNatTimeoutOnPageReq();
    }

    /**
     * Both numeric return codes and the error string pass unchanged, so each listener reads its
     * own meaning from them.
     */
    public void notifyBindingRequestComplete(int returnCode, int sirpReturnCode, String errorStr) {
        ndmClientListener.notifyBindingRequestComplete(returnCode, sirpReturnCode, errorStr);
        xmppClientListener.notifyBindingRequestComplete(returnCode, sirpReturnCode, errorStr);
    }

    public void notifyBindingInvalidated() {
        ndmClientListener.notifyBindingInvalidated();
        xmppClientListener.notifyBindingInvalidated();
    }

    public void acquireTimedWakeLock(int timeoutMsec, int lockType) {
        // Both listeners get the same timeout in milliseconds and the same lock type; the matching
        // release below is keyed only by lockType.
        ndmClientListener.acquireTimedWakeLock(timeoutMsec, lockType);
        xmppClientListener.acquireTimedWakeLock(timeoutMsec, lockType);
    }

    public void releaseTimedWakeLock(int lockType) {
        ndmClientListener.releaseTimedWakeLock(lockType);
        xmppClientListener.releaseTimedWakeLock(lockType);
    }

    public void notifyListenerAudioQualityScore(int qualitityScore) {
        // Only the XMPP listener is notified, so this relay works even while the NDM slot is still
        // empty.
        xmppClientListener.notifyListenerAudioQualityScore(qualitityScore);
    }

    /**
     * End User Logging
     */
    public void printEndUserLogNative(String key, String log) {
        // Only the NDM listener gets end-user log lines; the XMPP listener never sees them.
        ndmClientListener.printEndUserLogNative(key, log);
    }
}
