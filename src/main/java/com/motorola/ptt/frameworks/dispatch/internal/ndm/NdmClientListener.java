/*
 * Declares every callback the native engine can raise. Most are one-way notifications about engine
 * state and the GC, PC, call alert, registration, missed call, NAT, binding and audio flows. A few
 * make the listener act on the engine's behalf: it schedules and cancels timers by id, holds and
 * releases wake locks, supplies a keep-alive limit and writes end-user log lines. Any class that
 * passes itself to the engine must implement all of them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

/**
 * Receiver of the events that the native engine reports through NdmClient.
 */
public interface NdmClientListener {
    /**
     * State, previous state and reason arrive as bare ints, so the listener has to know what each
     * number means.
     */
    void stateChangeEvent(int state, int oldState, int reason);

    void notifyRSDisabled();

    void notifyGCRequest();

    /**
     * Here appId arrives as a single char, while the registration callbacks below pass it as a
     * String.
     */
    void notifyGCReceivePagingRequest(char appId);

    void notifyGCPagingResponse();

    void notifyGCChannelLockedLocal();

    void notifyGCChannelLockedRemote(String src, char appId);

    void notifyGCOpenChannel(char appId);

    void notifyGCUpdateRequest();

    void notifyGCComplete(char responseType);

    void notifyGCEot();

    void notifyGCMsgTimeout();

    void notifyPCRequest(String src);

    void notifyPCReceivePagingRequest(String src);

    void notifyPCPagingResponse();

    void notifyPCChannelLockedLocal();

    void notifyPCChannelLockedRemote();

    void notifyPCOpenChannel();

    void notifyPCUpdateRequest();

    void notifyPCComplete(char responseType);

    void notifyPCEot();

    void notifyPCMsgTimeout();

    void notifyCallAlertRequest(String src);

    void notifyCallAlertPagingRequest(String src, char appId);

    void notifyCallAlertComplete(char responseType);

    void notifyCallAlertPagingResponse(String src);

    void notifyCallAlertMsgTimeout();

    void notifyUpdRegistrationAccept(String appId, char duration, String emgCalls,
            String maskedGroupIds, String appRegList);

    void notifyUpdRegistrationReject(char cause);

    void notifyUpdRegistrationRequest(String appId, char duration);

    void notifyUpdRegistrationTimeout();

    void notifyMissedPCReceived(String param);

    void notifyMissedGCReceived();

    /**
     * Asks the listener to fire a timer later, with the delay in seconds;
     * cancelNdmAlarmManagerTimer names the same timerId to stop it.
     */
    void scheduleNdmAlarmManagerTimer(int timerId, int secondsFromNow);

    void cancelNdmAlarmManagerTimer(int timerId);

    void notifyNoAudioPacketsReceived(int packets);

    /**
     * The only callback that returns a value, so the engine uses it to ask the listener for a
     * limit.
     */
    int getMaxKeepAliveWaitTime();

    void notifyNatProcedureComplete();

    void notifyPreNatPCPagingRequest(String src);

    void notifyPreNatGCPagingRequest(char appId);

    void notifyNatTimeoutOnPageReq();

    void notifyBindingRequestComplete(int returnCode, int sirpReturnCode, String errorStr);

    void notifyBindingInvalidated();

    /**
     * The timeout is in milliseconds; releaseTimedWakeLock takes the same lockType.
     */
    void acquireTimedWakeLock(int timeoutMsec, int lockType);

    void releaseTimedWakeLock(int lockType);

    void notifyListenerAudioQualityScore(int qualityScore);

    void printEndUserLogNative(String key, String log);
}
