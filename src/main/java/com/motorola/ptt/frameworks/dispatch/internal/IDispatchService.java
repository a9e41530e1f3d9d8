/*
 * Defines the calls a dispatch service exposes to other processes and the two Binder halves that
 * carry them. A client turns an IBinder into this interface through Stub.asInterface. In the
 * service's own process that yields the Stub subclass itself. Elsewhere it yields a Proxy that
 * writes the interface token and the arguments into a Parcel, sends them under a numeric
 * transaction code and reads back an exception status and a result. On the service side
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the concrete
 * method and writes the reply, so both sides must agree on every code, argument order and
 * encoding. Default gives empty answers, and one process-wide fallback can take calls the remote
 * side reports as unhandled.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.ptt.frameworks.dispatch.DetailedDispatchCallState;
import com.motorola.ptt.frameworks.dispatch.MototalkServiceState;

/**
 * Each of the 47 operations declares RemoteException. Through a Proxy it is thrown when the
 * transaction fails or when the service sends back an exception status. A direct call on a local
 * Stub subclass throws only what that implementation throws.
 */
public interface IDispatchService extends IInterface {
  /**
   * Notification requests like this one return nothing, yet a proxy caller still blocks until the
   * reply arrives, because every proxy transaction passes flag 0 rather than a one-way flag.
   */
  public abstract void addNotificationCallAlert(final String callerName, final String callerId) throws RemoteException;
  public abstract void addNotificationMototalkGroup(final int backgroundColor, final int backgroundResId) throws RemoteException;
  public abstract void addNotificationMototalkInCall(final String mGroupCall, final String mPrivateCall) throws RemoteException;
  public abstract void addNotificationMototalkPrivate(final String mGroupCall, final String mPrivateCall) throws RemoteException;
  /**
   * Four values travel in declaration order, three Strings then the boolean encoded as an int;
   * onTransact reads them back in exactly this order.
   */
  public abstract void addNotificationPrivateCall(final String callerName, final String alias, final String callerId, final boolean broadcastContactChangeNeeded) throws RemoteException;
  public abstract void addNotificationPttBacklight(final int tgHandle) throws RemoteException;
  public abstract void addNotificationTalkgroup(final String groupName, final String groupId, final boolean emergency) throws RemoteException;
  /**
   * The int result comes from the implementation; across processes it is read after the exception
   * status, and Default returns 0.
   */
  public abstract int addTalkgroupArea(final String key, final int value) throws RemoteException;
  public abstract void affiliateMototalkGroup(final int serialNumber, final int typeOfRequest) throws RemoteException;
  public abstract void clearCallAlertNotification() throws RemoteException;
  /**
   * Arguments are sent int, String, int. Changing the parameter order here means changing both the
   * proxy writes and the onTransact reads together.
   */
  public abstract int deleteTalkgroupArea(final int oldReqSize, final String key, final int value) throws RemoteException;
  /**
   * May return null; on the wire a 1/0 presence flag precedes the Bundle so the proxy can rebuild
   * null faithfully.
   */
  public abstract Bundle getCurrentDispatchCallerInfo() throws RemoteException;
  public abstract String getCurrentDispatchUFMI() throws RemoteException;
  public abstract int getCurrentTechnology() throws RemoteException;
  public abstract DetailedDispatchCallState getDetailedDispatchCallState() throws RemoteException;
  public abstract int getDispatchCallState() throws RemoteException;
  public abstract int getInterconnectCallState() throws RemoteException;
  public abstract int getMostRecentDispatchCallType() throws RemoteException;
  /**
   * This int getter and the Parcelable getter on the next line differ in name only by letter case
   * but are separate transactions, codes 9 and 24, with different reply layouts.
   */
  public abstract int getMotoTalkServiceState() throws RemoteException;
  public abstract MototalkServiceState getMototalkServiceState() throws RemoteException;
  public abstract String getTalkGroupTalkerId() throws RemoteException;
  /**
   * Boolean results cross the process boundary as an int, 1 or 0, and any non-zero value is read
   * back as true.
   */
  public abstract boolean hangupDispatchCall() throws RemoteException;
  public abstract boolean hasDispatchCall() throws RemoteException;
  public abstract boolean isAmericanDialingFormatEnabled() throws RemoteException;
  public abstract boolean isCallAlertConnection() throws RemoteException;
  public abstract boolean isCallAlertMTDialogShowing() throws RemoteException;
  public abstract boolean isInTalkgroupCall() throws RemoteException;
  public abstract boolean isPttToastShowing() throws RemoteException;
  public abstract void loginToWiFiPTT(final boolean autoLogin, final boolean networkHandover) throws RemoteException;
  public abstract void maskServiceForPtx(final int pDuration) throws RemoteException;
  public abstract void onPttCallScreenGotoBackground() throws RemoteException;
  public abstract void onScreenUnlocked() throws RemoteException;
  public abstract void playListenPermitTone(final int streamType, final int volume) throws RemoteException;
  public abstract void playTalkPermitTone() throws RemoteException;
  public abstract boolean processBackPressed() throws RemoteException;
  public abstract boolean processEndPressed() throws RemoteException;
  /**
   * The flag is sent as an int and the result comes back as an int; processPttReleased sends the
   * same flag but returns nothing.
   */
  public abstract boolean processPttPressed(final boolean fromHeadsetHook) throws RemoteException;
  public abstract void processPttReleased(final boolean fromHeadsetHook) throws RemoteException;
  public abstract boolean processReturnToCallRequest() throws RemoteException;
  public abstract void setCallAlertNotificationNeedsClear(final boolean yesOrNo) throws RemoteException;
  public abstract void setMototalkMode(final boolean isMototalkEnabled) throws RemoteException;
  public abstract void setResumePtt(final boolean resume) throws RemoteException;
  public abstract void setServiceMask(final int mask, final int mod) throws RemoteException;
  public abstract void setTimedServiceMask() throws RemoteException;
  public abstract void setWaitForCallAlertDisconnect(final boolean waitCallAlert) throws RemoteException;
  public abstract void setWaitForChangePriTec(final boolean isWaitChMode) throws RemoteException;
  /**
   * Same argument layout as deleteTalkgroupArea; only the transaction code decides which of the
   * two runs remotely.
   */
  public abstract int updateTalkgroupArea(final int oldReqSize, final String key, final int value) throws RemoteException;
  /**
   * Service-side base class: a concrete service extends it and implements the interface methods,
   * and Binder hands each incoming transaction to onTransact, which unpacks it and calls those
   * methods on this object.
   */
  public static abstract class Stub extends Binder implements IDispatchService {
    /**
     * Interface token: the same literal is written at the start of every proxy request and checked
     * by every onTransact case, so all copies must change together or enforceInterface rejects the
     * call.
     */
    private static final String DESCRIPTOR = "com.motorola.ptt.frameworks.dispatch.internal.IDispatchService";
    /**
     * Wire identifiers for the 47 methods, each a distinct value from 1 to 47; Proxy and Stub pick
     * methods only by these numbers, so a client and a service built with different numbers would
     * run the wrong method with misread arguments.
     */
    static final int TRANSACTION_addNotificationCallAlert = 26;
    static final int TRANSACTION_addNotificationMototalkGroup = 30;
    static final int TRANSACTION_addNotificationMototalkInCall = 28;
    static final int TRANSACTION_addNotificationMototalkPrivate = 29;
    static final int TRANSACTION_addNotificationPrivateCall = 25;
    static final int TRANSACTION_addNotificationPttBacklight = 31;
    static final int TRANSACTION_addNotificationTalkgroup = 27;
    static final int TRANSACTION_addTalkgroupArea = 34;
    static final int TRANSACTION_affiliateMototalkGroup = 38;
    static final int TRANSACTION_clearCallAlertNotification = 11;
    static final int TRANSACTION_deleteTalkgroupArea = 36;
    static final int TRANSACTION_getCurrentDispatchCallerInfo = 40;
    static final int TRANSACTION_getCurrentDispatchUFMI = 5;
    static final int TRANSACTION_getCurrentTechnology = 47;
    static final int TRANSACTION_getDetailedDispatchCallState = 7;
    static final int TRANSACTION_getDispatchCallState = 6;
    static final int TRANSACTION_getInterconnectCallState = 8;
    static final int TRANSACTION_getMostRecentDispatchCallType = 10;
    static final int TRANSACTION_getMotoTalkServiceState = 9;
    static final int TRANSACTION_getMototalkServiceState = 24;
    static final int TRANSACTION_getTalkGroupTalkerId = 23;
    static final int TRANSACTION_hangupDispatchCall = 22;
    static final int TRANSACTION_hasDispatchCall = 4;
    static final int TRANSACTION_isAmericanDialingFormatEnabled = 17;
    static final int TRANSACTION_isCallAlertConnection = 15;
    static final int TRANSACTION_isCallAlertMTDialogShowing = 14;
    static final int TRANSACTION_isInTalkgroupCall = 20;
    static final int TRANSACTION_isPttToastShowing = 19;
    static final int TRANSACTION_loginToWiFiPTT = 44;
    static final int TRANSACTION_maskServiceForPtx = 32;
    static final int TRANSACTION_onPttCallScreenGotoBackground = 39;
    static final int TRANSACTION_onScreenUnlocked = 33;
    static final int TRANSACTION_playListenPermitTone = 43;
    static final int TRANSACTION_playTalkPermitTone = 42;
    static final int TRANSACTION_processBackPressed = 16;
    static final int TRANSACTION_processEndPressed = 3;
    static final int TRANSACTION_processPttPressed = 1;
    static final int TRANSACTION_processPttReleased = 2;
    static final int TRANSACTION_processReturnToCallRequest = 46;
    static final int TRANSACTION_setCallAlertNotificationNeedsClear = 18;
    static final int TRANSACTION_setMototalkMode = 37;
    static final int TRANSACTION_setResumePtt = 13;
    static final int TRANSACTION_setServiceMask = 21;
    static final int TRANSACTION_setTimedServiceMask = 12;
    static final int TRANSACTION_setWaitForCallAlertDisconnect = 41;
    static final int TRANSACTION_setWaitForChangePriTec = 45;
    static final int TRANSACTION_updateTalkgroupArea = 35;
    /**
     * attachInterface registers this object under the token so queryLocalInterface in the same
     * process returns it, letting asInterface skip marshalling.
     */
    public Stub() {
      this.attachInterface(this, "com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
    }
    /**
     * A null binder gives null. A binder registered in this process by a Stub under this token is
     * returned as is, so calls run directly without parcels. Any other binder, including one from
     * another process, is wrapped in a new Proxy on each call.
     */
    public static IDispatchService asInterface(final IBinder obj) {
      if (obj == null) {
        return null;
      }
      // queryLocalInterface returns null for a binder owned by another process, and that case
      // falls through to the Proxy.
      final IInterface queryLocalInterface = obj.queryLocalInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
      if (queryLocalInterface != null && queryLocalInterface instanceof IDispatchService) {
        return (IDispatchService)queryLocalInterface;
      }
      return new Proxy(obj);
    }
    /**
     * The fallback that every Proxy uses when transact reports a code as unhandled; it stays null
     * until setDefaultImpl succeeds.
     */
    public static IDispatchService getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    /**
     * The fallback can be set at most once per process. The first non-null argument is stored and
     * true is returned; a null argument, or any call after one has been stored, returns false and
     * changes nothing.
     */
    public static boolean setDefaultImpl(final IDispatchService sDefaultImpl) {
      if (Proxy.sDefaultImpl == null && sDefaultImpl != null) {
        Proxy.sDefaultImpl = sDefaultImpl;
        return true;
      }
      return false;
    }
    /**
     * The Stub is its own binder, so sending it across a process hands out this Binder object.
     */
    @Override
    public IBinder asBinder() {
      return this;
    }
    /**
     * Dispatches one incoming call by its code. Every handled case first checks the token, reads
     * the arguments in the order the matching proxy wrote them, calls the implementation and then
     * writes a no-exception status followed by any result. An exception thrown by the
     * implementation leaves this method before writeNoException is reached.
     */
    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
      // 1598968902 is INTERFACE_TRANSACTION ('_NTF'): reply with the descriptor
      if (code != INTERFACE_TRANSACTION) {
        // Cases appear in no particular order; a case is matched by its code, not by its position.
        switch (code) {
          // Binder's own handler answers codes it doesn't recognise with false; the proxy sees
          // that false from transact and may use the fallback.
          default: {
            return super.onTransact(code, data, reply, flags);
          }
          // Int results are written raw after the status, and the proxy reads them with readInt in
          // the same order.
          case TRANSACTION_getCurrentTechnology: {
            // enforceInterface reads the token the proxy wrote first and throws SecurityException
            // if it differs, so a parcel written for another interface never reaches the
            // implementation.
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final int currentTechnology = this.getCurrentTechnology();
            reply.writeNoException();
            reply.writeInt(currentTechnology);
            return true;
          }
          case TRANSACTION_processReturnToCallRequest: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean processReturnToCallRequest = this.processReturnToCallRequest();
            reply.writeNoException();
            // A boolean goes out as 1 or 0; on the proxy side any non-zero int counts as true.
            reply.writeInt(processReturnToCallRequest ? 1 : 0);
            return true;
          }
          case TRANSACTION_setWaitForChangePriTec: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Only an int of exactly 0 decodes as false; any other value becomes true.
            this.setWaitForChangePriTec(data.readInt() != 0);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_loginToWiFiPTT: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Two separate reads in the proxy's write order, autoLogin then networkHandover; both
            // are plain ints, so swapping the reads would swap the flags without any error.
            final boolean autoLogin = data.readInt() != 0;
            final boolean networkHandover = data.readInt() != 0;
            this.loginToWiFiPTT(autoLogin, networkHandover);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_playListenPermitTone: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Java evaluates arguments left to right, so the first readInt is streamType and the
            // second volume, matching the proxy's order.
            this.playListenPermitTone(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_playTalkPermitTone: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.playTalkPermitTone();
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_setWaitForCallAlertDisconnect: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.setWaitForCallAlertDisconnect(data.readInt() != 0);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_getCurrentDispatchCallerInfo: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // The result may be null, which is why a presence flag is written before the Bundle
            // itself.
            final Bundle currentDispatchCallerInfo = this.getCurrentDispatchCallerInfo();
            reply.writeNoException();
            // Null is encoded as a lone 0. Otherwise 1 is written and then the Bundle's contents,
            // flag 1 marking them as a return value. The case ends with break, reaching the shared
            // return true after the switch.
            if (currentDispatchCallerInfo != null) {
              reply.writeInt(1);
              currentDispatchCallerInfo.writeToParcel(reply, 1);
              break;
            }
            reply.writeInt(0);
            break;
          }
          case TRANSACTION_onPttCallScreenGotoBackground: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.onPttCallScreenGotoBackground();
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_affiliateMototalkGroup: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // serialNumber is read before typeOfRequest, the order in which the proxy wrote them.
            this.affiliateMototalkGroup(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_setMototalkMode: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.setMototalkMode(data.readInt() != 0);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_deleteTalkgroupArea: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Reads run int, String, int as the proxy wrote them; reading in another order would
            // misalign every read after the first one that differs.
            final int deleteTalkgroupArea = this.deleteTalkgroupArea(data.readInt(), data.readString(), data.readInt());
            reply.writeNoException();
            reply.writeInt(deleteTalkgroupArea);
            return true;
          }
          case TRANSACTION_updateTalkgroupArea: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Same layout as the delete case, oldReqSize, key, value, and the int result is
            // written after the status.
            final int updateTalkgroupArea = this.updateTalkgroupArea(data.readInt(), data.readString(), data.readInt());
            reply.writeNoException();
            reply.writeInt(updateTalkgroupArea);
            return true;
          }
          case TRANSACTION_addTalkgroupArea: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Only the key and the value are sent here, without the leading size that update and
            // delete carry.
            final int addTalkgroupArea = this.addTalkgroupArea(data.readString(), data.readInt());
            reply.writeNoException();
            reply.writeInt(addTalkgroupArea);
            return true;
          }
          case TRANSACTION_onScreenUnlocked: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.onScreenUnlocked();
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_maskServiceForPtx: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // The single int is passed on unchecked; any range rules are left to the
            // implementation.
            this.maskServiceForPtx(data.readInt());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_addNotificationPttBacklight: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.addNotificationPttBacklight(data.readInt());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_addNotificationMototalkGroup: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Both ints are read in parameter order, backgroundColor then backgroundResId.
            this.addNotificationMototalkGroup(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_addNotificationMototalkPrivate: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // readString gives null back for a string the proxy wrote as null, so either argument
            // may arrive null.
            this.addNotificationMototalkPrivate(data.readString(), data.readString());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_addNotificationMototalkInCall: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Same two-string layout as the private variant; only the code separates the two
            // methods.
            this.addNotificationMototalkInCall(data.readString(), data.readString());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_addNotificationTalkgroup: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Two strings, then an int flag decoded as non-zero means true.
            this.addNotificationTalkgroup(data.readString(), data.readString(), data.readInt() != 0);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_addNotificationCallAlert: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.addNotificationCallAlert(data.readString(), data.readString());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_addNotificationPrivateCall: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Four reads in declaration order, three Strings and then the int flag; the locals
            // keep that order explicit before the call.
            final String callerName = data.readString();
            final String alias = data.readString();
            final String callerId = data.readString();
            final boolean broadcastContactChangeNeeded = data.readInt() != 0;
            this.addNotificationPrivateCall(callerName, alias, callerId, broadcastContactChangeNeeded);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_getMototalkServiceState: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // A null result is allowed and is sent as a lone 0, like the Bundle case.
            final MototalkServiceState mototalkServiceState = this.getMototalkServiceState();
            reply.writeNoException();
            if (mototalkServiceState != null) {
              reply.writeInt(1);
              // Flag 1 marks the written object as a return value; the proxy rebuilds it through
              // MototalkServiceState.CREATOR.
              mototalkServiceState.writeToParcel(reply, 1);
              break;
            }
            reply.writeInt(0);
            break;
          }
          case TRANSACTION_getTalkGroupTalkerId: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final String talkGroupTalkerId = this.getTalkGroupTalkerId();
            reply.writeNoException();
            // writeString accepts null, and the proxy's readString returns null in that case.
            reply.writeString(talkGroupTalkerId);
            return true;
          }
          case TRANSACTION_hangupDispatchCall: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean hangupDispatchCall = this.hangupDispatchCall();
            reply.writeNoException();
            // The implementation's answer goes out as 1 or 0 after the status.
            reply.writeInt(hangupDispatchCall ? 1 : 0);
            return true;
          }
          case TRANSACTION_setServiceMask: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // mask is read before mod, matching the proxy's write order.
            this.setServiceMask(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_isInTalkgroupCall: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean inTalkgroupCall = this.isInTalkgroupCall();
            reply.writeNoException();
            reply.writeInt(inTalkgroupCall ? 1 : 0);
            return true;
          }
          case TRANSACTION_isPttToastShowing: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean pttToastShowing = this.isPttToastShowing();
            reply.writeNoException();
            reply.writeInt(pttToastShowing ? 1 : 0);
            return true;
          }
          case TRANSACTION_setCallAlertNotificationNeedsClear: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // The parameter is a single boolean sent as one int.
            this.setCallAlertNotificationNeedsClear(data.readInt() != 0);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_isAmericanDialingFormatEnabled: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean americanDialingFormatEnabled = this.isAmericanDialingFormatEnabled();
            reply.writeNoException();
            reply.writeInt(americanDialingFormatEnabled ? 1 : 0);
            return true;
          }
          case TRANSACTION_processBackPressed: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean processBackPressed = this.processBackPressed();
            reply.writeNoException();
            reply.writeInt(processBackPressed ? 1 : 0);
            return true;
          }
          case TRANSACTION_isCallAlertConnection: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean callAlertConnection = this.isCallAlertConnection();
            reply.writeNoException();
            reply.writeInt(callAlertConnection ? 1 : 0);
            return true;
          }
          case TRANSACTION_isCallAlertMTDialogShowing: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean callAlertMTDialogShowing = this.isCallAlertMTDialogShowing();
            reply.writeNoException();
            reply.writeInt(callAlertMTDialogShowing ? 1 : 0);
            return true;
          }
          case TRANSACTION_setResumePtt: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            this.setResumePtt(data.readInt() != 0);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_setTimedServiceMask: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // No arguments: the token is the only content of the request parcel.
            this.setTimedServiceMask();
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_clearCallAlertNotification: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // Another call with no arguments and no result; the reply holds only the status.
            this.clearCallAlertNotification();
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_getMostRecentDispatchCallType: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final int mostRecentDispatchCallType = this.getMostRecentDispatchCallType();
            reply.writeNoException();
            reply.writeInt(mostRecentDispatchCallType);
            return true;
          }
          // This case, code 9, replies with a plain int, unlike the Parcelable-returning case at
          // code 24.
          case TRANSACTION_getMotoTalkServiceState: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final int motoTalkServiceState = this.getMotoTalkServiceState();
            reply.writeNoException();
            reply.writeInt(motoTalkServiceState);
            return true;
          }
          case TRANSACTION_getInterconnectCallState: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final int interconnectCallState = this.getInterconnectCallState();
            reply.writeNoException();
            reply.writeInt(interconnectCallState);
            return true;
          }
          case TRANSACTION_getDetailedDispatchCallState: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final DetailedDispatchCallState detailedDispatchCallState = this.getDetailedDispatchCallState();
            reply.writeNoException();
            // Same presence flag as the Bundle case; the proxy rebuilds the object with
            // DetailedDispatchCallState.CREATOR after reading 1.
            if (detailedDispatchCallState != null) {
              reply.writeInt(1);
              detailedDispatchCallState.writeToParcel(reply, 1);
              break;
            }
            reply.writeInt(0);
            break;
          }
          case TRANSACTION_getDispatchCallState: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final int dispatchCallState = this.getDispatchCallState();
            reply.writeNoException();
            reply.writeInt(dispatchCallState);
            return true;
          }
          case TRANSACTION_getCurrentDispatchUFMI: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final String currentDispatchUFMI = this.getCurrentDispatchUFMI();
            reply.writeNoException();
            // A null UFMI string passes through writeString and comes back as null.
            reply.writeString(currentDispatchUFMI);
            return true;
          }
          case TRANSACTION_hasDispatchCall: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean hasDispatchCall = this.hasDispatchCall();
            reply.writeNoException();
            reply.writeInt(hasDispatchCall ? 1 : 0);
            return true;
          }
          case TRANSACTION_processEndPressed: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            final boolean processEndPressed = this.processEndPressed();
            reply.writeNoException();
            reply.writeInt(processEndPressed ? 1 : 0);
            return true;
          }
          case TRANSACTION_processPttReleased: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // The release carries the same headset flag as the press but writes no result after
            // the status.
            this.processPttReleased(data.readInt() != 0);
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_processPttPressed: {
            data.enforceInterface("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
            // The headset flag is read first, and the handled result is written back as 1 or 0.
            final boolean processPttPressed = this.processPttPressed(data.readInt() != 0);
            reply.writeNoException();
            reply.writeInt(processPttPressed ? 1 : 0);
            return true;
          }
        }
      }
      else {
        // No enforceInterface here, since the caller is asking for the token rather than sending
        // one.
        reply.writeString("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
      }
      // Reached by the descriptor branch and by the three Parcelable-returning cases after their
      // break; each reports the transaction as handled.
      return true;
    }
    private static class Proxy implements IDispatchService {
      /**
       * Fallback shared by all Proxy instances in the process; it is written only by
       * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
       */
      public static IDispatchService sDefaultImpl;
      /**
       * Binder of the service, fixed at construction; every transaction goes through it.
       */
      private IBinder mRemote;
      Proxy(final IBinder mRemote) {
        this.mRemote = mRemote;
      }
      /**
       * Returns the wrapped remote binder, so passing a Proxy to another process sends the
       * service's binder rather than this wrapper.
       */
      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }
      /**
       * Pattern for every void call below: obtain request and reply parcels, write the token then
       * the arguments, transact with flags 0 so the call waits for a reply, then readException.
       * Both parcels are recycled in finally, also when the fallback returns early or transact
       * throws.
       */
      @Override
      public void addNotificationCallAlert(final String callerName, final String callerId) throws RemoteException {
        // Parcels come from a shared pool and must go back through recycle, which the finally
        // block guarantees.
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          data.writeString(callerName);
          data.writeString(callerId);
          // transact returns false when the remote onTransact did not handle the code. A
          // registered fallback then takes the call with the same arguments. Without one the
          // method goes on to readException on the reply.
          if (!this.mRemote.transact(TRANSACTION_addNotificationCallAlert, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().addNotificationCallAlert(callerName, callerId);
              return;
            }
          }
          // Reads the status the stub wrote with writeNoException; a status that carries an
          // exception is rethrown here in the caller's process.
          reply.readException();
        } finally {
          // The reply is released before the request; neither parcel may be touched after recycle.
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void addNotificationMototalkGroup(final int backgroundColor, final int backgroundResId) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // Both ints are written in parameter order; onTransact reads them the same way.
          data.writeInt(backgroundColor);
          data.writeInt(backgroundResId);
          if (!this.mRemote.transact(TRANSACTION_addNotificationMototalkGroup, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().addNotificationMototalkGroup(backgroundColor, backgroundResId);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void addNotificationMototalkInCall(final String mGroupCall, final String mPrivateCall) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // Either string may be null; writeString encodes that and the stub's readString restores
          // it.
          data.writeString(mGroupCall);
          data.writeString(mPrivateCall);
          if (!this.mRemote.transact(TRANSACTION_addNotificationMototalkInCall, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().addNotificationMototalkInCall(mGroupCall, mPrivateCall);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void addNotificationMototalkPrivate(final String mGroupCall, final String mPrivateCall) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The layout matches the in-call variant; only the transaction code, 29 here against 28,
          // selects the method run remotely.
          data.writeString(mGroupCall);
          data.writeString(mPrivateCall);
          if (!this.mRemote.transact(TRANSACTION_addNotificationMototalkPrivate, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().addNotificationMototalkPrivate(mGroupCall, mPrivateCall);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void addNotificationPrivateCall(final String callerName, final String alias, final String callerId, final boolean broadcastContactChangeNeeded) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          data.writeString(callerName);
          data.writeString(alias);
          data.writeString(callerId);
          // The boolean becomes 1 or 0 and is written last, after the three strings.
          data.writeInt(broadcastContactChangeNeeded ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_addNotificationPrivateCall, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().addNotificationPrivateCall(callerName, alias, callerId, broadcastContactChangeNeeded);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void addNotificationPttBacklight(final int tgHandle) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The single handle goes out as a raw int with no checks on this side.
          data.writeInt(tgHandle);
          if (!this.mRemote.transact(TRANSACTION_addNotificationPttBacklight, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().addNotificationPttBacklight(tgHandle);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void addNotificationTalkgroup(final String groupName, final String groupId, final boolean emergency) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          data.writeString(groupName);
          data.writeString(groupId);
          // emergency is written after both strings, the position where onTransact reads it.
          data.writeInt(emergency ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_addNotificationTalkgroup, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().addNotificationTalkgroup(groupName, groupId, emergency);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      /**
       * Pattern for int results: a fallback's answer is returned directly. Otherwise the status is
       * read first and then the int.
       */
      @Override
      public int addTalkgroupArea(final String key, final int value) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          data.writeString(key);
          data.writeInt(value);
          if (!this.mRemote.transact(TRANSACTION_addTalkgroupArea, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().addTalkgroupArea(key, value);
            }
          }
          reply.readException();
          // Reading the int before readException would take the status word for the result and
          // leave the status unread.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void affiliateMototalkGroup(final int serialNumber, final int typeOfRequest) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // serialNumber first, then typeOfRequest, matching the stub's two reads.
          data.writeInt(serialNumber);
          data.writeInt(typeOfRequest);
          if (!this.mRemote.transact(TRANSACTION_affiliateMototalkGroup, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().affiliateMototalkGroup(serialNumber, typeOfRequest);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void clearCallAlertNotification() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // With no arguments, the request carries only the token.
          if (!this.mRemote.transact(TRANSACTION_clearCallAlertNotification, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().clearCallAlertNotification();
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public int deleteTalkgroupArea(final int oldReqSize, final String key, final int value) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The size is written before the key and value; the stub reads int, String, int in this
          // order.
          data.writeInt(oldReqSize);
          data.writeString(key);
          data.writeInt(value);
          if (!this.mRemote.transact(TRANSACTION_deleteTalkgroupArea, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().deleteTalkgroupArea(oldReqSize, key, value);
            }
          }
          reply.readException();
          // The int comes after the status; on a fallback path the fallback's own result is
          // returned instead.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public Bundle getCurrentDispatchCallerInfo() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getCurrentDispatchCallerInfo, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getCurrentDispatchCallerInfo();
            }
          }
          reply.readException();
          Bundle bundle;
          // A 0 flag means the service returned null. Otherwise Bundle.CREATOR rebuilds the Bundle
          // from the bytes after the flag.
          if (reply.readInt() != 0) {
            bundle = Bundle.CREATOR.createFromParcel(reply);
          }
          else {
            bundle = null;
          }
          return bundle;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String getCurrentDispatchUFMI() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getCurrentDispatchUFMI, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getCurrentDispatchUFMI();
            }
          }
          reply.readException();
          // May be null when the service sent a null string.
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public int getCurrentTechnology() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getCurrentTechnology, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getCurrentTechnology();
            }
          }
          reply.readException();
          // The int is returned without any range check; interpreting it is up to the caller.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public DetailedDispatchCallState getDetailedDispatchCallState() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getDetailedDispatchCallState, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getDetailedDispatchCallState();
            }
          }
          reply.readException();
          DetailedDispatchCallState detailedDispatchCallState;
          if (reply.readInt() != 0) {
            // The object is rebuilt through its CREATOR only after the stub's flag says one was
            // written.
            detailedDispatchCallState = DetailedDispatchCallState.CREATOR.createFromParcel(reply);
          }
          else {
            detailedDispatchCallState = null;
          }
          return detailedDispatchCallState;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public int getDispatchCallState() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getDispatchCallState, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getDispatchCallState();
            }
          }
          reply.readException();
          // Returned unchanged; Default would answer 0 for the same call.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      /**
       * Returns the token written at the start of every request; it is not a method of
       * IDispatchService.
       */
      public String getInterfaceDescriptor() {
        return "com.motorola.ptt.frameworks.dispatch.internal.IDispatchService";
      }
      @Override
      public int getInterconnectCallState() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getInterconnectCallState, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getInterconnectCallState();
            }
          }
          reply.readException();
          // Read after the status, the same order the stub wrote them.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public int getMostRecentDispatchCallType() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getMostRecentDispatchCallType, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getMostRecentDispatchCallType();
            }
          }
          reply.readException();
          // Another plain int read; the value is passed through unchanged.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      /**
       * Int-returning call with code 9; the Parcelable variant below uses code 24 and a
       * flag-prefixed reply.
       */
      @Override
      public int getMotoTalkServiceState() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getMotoTalkServiceState, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getMotoTalkServiceState();
            }
          }
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public MototalkServiceState getMototalkServiceState() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getMototalkServiceState, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getMototalkServiceState();
            }
          }
          reply.readException();
          MototalkServiceState mototalkServiceState;
          // A 0 flag means the service returned null, so null is passed back to the caller
          // unchanged.
          if (reply.readInt() != 0) {
            mototalkServiceState = MototalkServiceState.CREATOR.createFromParcel(reply);
          }
          else {
            mototalkServiceState = null;
          }
          return mototalkServiceState;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String getTalkGroupTalkerId() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_getTalkGroupTalkerId, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().getTalkGroupTalkerId();
            }
          }
          reply.readException();
          // readString returns null when the stub wrote a null string.
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean hangupDispatchCall() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // result starts false and turns true only for a non-zero reply int; a fallback's answer
          // is returned without going through it.
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_hangupDispatchCall, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().hangupDispatchCall();
            }
          }
          reply.readException();
          // Any non-zero value counts as true, not only 1.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean hasDispatchCall() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_hasDispatchCall, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().hasDispatchCall();
            }
          }
          reply.readException();
          // Same decoding as the hang-up call: 0 gives false and anything else true.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean isAmericanDialingFormatEnabled() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          // A false from transact with no fallback still reaches readException and the readInt
          // that follows it.
          if (!this.mRemote.transact(TRANSACTION_isAmericanDialingFormatEnabled, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().isAmericanDialingFormatEnabled();
            }
          }
          reply.readException();
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean isCallAlertConnection() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_isCallAlertConnection, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().isCallAlertConnection();
            }
          }
          reply.readException();
          // The boolean is decoded only after readException has confirmed that no exception was
          // sent.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean isCallAlertMTDialogShowing() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_isCallAlertMTDialogShowing, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().isCallAlertMTDialogShowing();
            }
          }
          reply.readException();
          // Returns false when the service replied with 0.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean isInTalkgroupCall() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_isInTalkgroupCall, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().isInTalkgroupCall();
            }
          }
          reply.readException();
          // The int read here is the one the stub wrote after writeNoException.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean isPttToastShowing() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_isPttToastShowing, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().isPttToastShowing();
            }
          }
          reply.readException();
          // The same 1/0 decoding as the other boolean queries.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void loginToWiFiPTT(final boolean autoLogin, final boolean networkHandover) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The two flags are written as separate ints, autoLogin first; the stub reads them in
          // that order.
          data.writeInt(autoLogin ? 1 : 0);
          data.writeInt(networkHandover ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_loginToWiFiPTT, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().loginToWiFiPTT(autoLogin, networkHandover);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void maskServiceForPtx(final int pDuration) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The duration is sent as a raw int with no checks here; any range rules are left to the
          // implementation.
          data.writeInt(pDuration);
          if (!this.mRemote.transact(TRANSACTION_maskServiceForPtx, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().maskServiceForPtx(pDuration);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void onPttCallScreenGotoBackground() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          // No arguments and no result; the call still waits for the reply and its status.
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_onPttCallScreenGotoBackground, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().onPttCallScreenGotoBackground();
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void onScreenUnlocked() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          // Like the call above, only the token is sent.
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_onScreenUnlocked, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().onScreenUnlocked();
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void playListenPermitTone(final int streamType, final int volume) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // streamType is written before volume, the order the stub's left-to-right readInt calls
          // expect.
          data.writeInt(streamType);
          data.writeInt(volume);
          if (!this.mRemote.transact(TRANSACTION_playListenPermitTone, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().playListenPermitTone(streamType, volume);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void playTalkPermitTone() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          // No arguments; an exception raised by the service still comes back through
          // readException.
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_playTalkPermitTone, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().playTalkPermitTone();
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean processBackPressed() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_processBackPressed, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().processBackPressed();
            }
          }
          reply.readException();
          // A non-zero reply int turns the false default into true.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean processEndPressed() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_processEndPressed, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().processEndPressed();
            }
          }
          reply.readException();
          // The same status-then-boolean layout as the back-key call.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean processPttPressed(final boolean fromHeadsetHook) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The argument is written before result is declared; only the request parcel carries it.
          data.writeInt(fromHeadsetHook ? 1 : 0);
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_processPttPressed, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().processPttPressed(fromHeadsetHook);
            }
          }
          reply.readException();
          // The stub writes 1 or 0 here from the implementation's answer.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void processPttReleased(final boolean fromHeadsetHook) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The release sends the same flag as the press but reads no result.
          data.writeInt(fromHeadsetHook ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_processPttReleased, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().processPttReleased(fromHeadsetHook);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public boolean processReturnToCallRequest() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          boolean result = false;
          if (!this.mRemote.transact(TRANSACTION_processReturnToCallRequest, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().processReturnToCallRequest();
            }
          }
          reply.readException();
          // A non-zero int gives true; 0 leaves the false default.
          if (reply.readInt() != 0) {
            result = true;
          }
          return result;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void setCallAlertNotificationNeedsClear(final boolean yesOrNo) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The parameter is written as 1 or 0, and the stub decodes any non-zero value as true.
          data.writeInt(yesOrNo ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_setCallAlertNotificationNeedsClear, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().setCallAlertNotificationNeedsClear(yesOrNo);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void setMototalkMode(final boolean isMototalkEnabled) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // The flag is the only argument after the token.
          data.writeInt(isMototalkEnabled ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_setMototalkMode, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().setMototalkMode(isMototalkEnabled);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void setResumePtt(final boolean resume) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // One boolean argument, written as an int.
          data.writeInt(resume ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_setResumePtt, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().setResumePtt(resume);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void setServiceMask(final int mask, final int mod) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // mask is written before mod, the order the stub reads them.
          data.writeInt(mask);
          data.writeInt(mod);
          if (!this.mRemote.transact(TRANSACTION_setServiceMask, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().setServiceMask(mask, mod);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void setTimedServiceMask() throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          // No arguments, unlike setServiceMask, which sends two ints.
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          if (!this.mRemote.transact(TRANSACTION_setTimedServiceMask, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().setTimedServiceMask();
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void setWaitForCallAlertDisconnect(final boolean waitCallAlert) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // One boolean, written as 1 or 0.
          data.writeInt(waitCallAlert ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_setWaitForCallAlertDisconnect, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().setWaitForCallAlertDisconnect(waitCallAlert);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void setWaitForChangePriTec(final boolean isWaitChMode) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // One boolean, written as 1 or 0.
          data.writeInt(isWaitChMode ? 1 : 0);
          if (!this.mRemote.transact(TRANSACTION_setWaitForChangePriTec, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              Stub.getDefaultImpl().setWaitForChangePriTec(isWaitChMode);
              return;
            }
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public int updateTalkgroupArea(final int oldReqSize, final String key, final int value) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.motorola.ptt.frameworks.dispatch.internal.IDispatchService");
          // Layout int, String, int as for deleteTalkgroupArea; the code, 35 here, decides which
          // runs remotely.
          data.writeInt(oldReqSize);
          data.writeString(key);
          data.writeInt(value);
          if (!this.mRemote.transact(TRANSACTION_updateTalkgroupArea, data, reply, 0)) {
            if (Stub.getDefaultImpl() != null) {
              return Stub.getDefaultImpl().updateTalkgroupArea(oldReqSize, key, value);
            }
          }
          reply.readException();
          // Read after the status, as with the other int results.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  /**
   * Empty implementation: void methods do nothing, numeric results are 0, booleans false and
   * object results null. It can be given to Stub.setDefaultImpl as the fallback, or extended to
   * override only some methods.
   */
  public static class Default implements IDispatchService {
    @Override
    public void addNotificationCallAlert(final String callerName, final String callerId) throws RemoteException {
    }
    @Override
    public void addNotificationMototalkGroup(final int backgroundColor, final int backgroundResId) throws RemoteException {
    }
    @Override
    public void addNotificationMototalkInCall(final String mGroupCall, final String mPrivateCall) throws RemoteException {
    }
    @Override
    public void addNotificationMototalkPrivate(final String mGroupCall, final String mPrivateCall) throws RemoteException {
    }
    @Override
    public void addNotificationPrivateCall(final String callerName, final String alias, final String callerId, final boolean broadcastContactChangeNeeded) throws RemoteException {
    }
    @Override
    public void addNotificationPttBacklight(final int tgHandle) throws RemoteException {
    }
    @Override
    public void addNotificationTalkgroup(final String groupName, final String groupId, final boolean emergency) throws RemoteException {
    }
    @Override
    public int addTalkgroupArea(final String key, final int value) throws RemoteException {
      // 0 is the answer whenever this class acts as the fallback.
      return 0;
    }
    @Override
    public void affiliateMototalkGroup(final int serialNumber, final int typeOfRequest) throws RemoteException {
    }
    /**
     * Returns null because no binder backs this object, so there is nothing to send to another
     * process.
     */
    @Override
    public IBinder asBinder() {
      return null;
    }
    @Override
    public void clearCallAlertNotification() throws RemoteException {
    }
    @Override
    public int deleteTalkgroupArea(final int oldReqSize, final String key, final int value) throws RemoteException {
      return 0;
    }
    @Override
    public Bundle getCurrentDispatchCallerInfo() throws RemoteException {
      // Null here matches what a proxy returns when the service sends a 0 presence flag.
      return null;
    }
    @Override
    public String getCurrentDispatchUFMI() throws RemoteException {
      // Null, the same value a proxy returns when the service writes a null string.
      return null;
    }
    @Override
    public int getCurrentTechnology() throws RemoteException {
      return 0;
    }
    @Override
    public DetailedDispatchCallState getDetailedDispatchCallState() throws RemoteException {
      // Null, which callers already have to handle because the proxy can return null too.
      return null;
    }
    @Override
    public int getDispatchCallState() throws RemoteException {
      return 0;
    }
    @Override
    public int getInterconnectCallState() throws RemoteException {
      return 0;
    }
    @Override
    public int getMostRecentDispatchCallType() throws RemoteException {
      return 0;
    }
    @Override
    public int getMotoTalkServiceState() throws RemoteException {
      // The int variant answers 0, while the Parcelable variant below answers null.
      return 0;
    }
    @Override
    public MototalkServiceState getMototalkServiceState() throws RemoteException {
      return null;
    }
    @Override
    public String getTalkGroupTalkerId() throws RemoteException {
      return null;
    }
    @Override
    public boolean hangupDispatchCall() throws RemoteException {
      // Always false, so a caller relying on the fallback never sees the hang-up reported as done.
      return false;
    }
    @Override
    public boolean hasDispatchCall() throws RemoteException {
      return false;
    }
    @Override
    public boolean isAmericanDialingFormatEnabled() throws RemoteException {
      return false;
    }
    @Override
    public boolean isCallAlertConnection() throws RemoteException {
      return false;
    }
    @Override
    public boolean isCallAlertMTDialogShowing() throws RemoteException {
      return false;
    }
    @Override
    public boolean isInTalkgroupCall() throws RemoteException {
      return false;
    }
    @Override
    public boolean isPttToastShowing() throws RemoteException {
      return false;
    }
    @Override
    public void loginToWiFiPTT(final boolean autoLogin, final boolean networkHandover) throws RemoteException {
    }
    @Override
    public void maskServiceForPtx(final int pDuration) throws RemoteException {
    }
    @Override
    public void onPttCallScreenGotoBackground() throws RemoteException {
    }
    @Override
    public void onScreenUnlocked() throws RemoteException {
    }
    @Override
    public void playListenPermitTone(final int streamType, final int volume) throws RemoteException {
    }
    @Override
    public void playTalkPermitTone() throws RemoteException {
    }
    @Override
    public boolean processBackPressed() throws RemoteException {
      return false;
    }
    @Override
    public boolean processEndPressed() throws RemoteException {
      return false;
    }
    @Override
    public boolean processPttPressed(final boolean fromHeadsetHook) throws RemoteException {
      // False, and the matching release method does nothing.
      return false;
    }
    @Override
    public void processPttReleased(final boolean fromHeadsetHook) throws RemoteException {
    }
    @Override
    public boolean processReturnToCallRequest() throws RemoteException {
      return false;
    }
    @Override
    public void setCallAlertNotificationNeedsClear(final boolean yesOrNo) throws RemoteException {
    }
    @Override
    public void setMototalkMode(final boolean isMototalkEnabled) throws RemoteException {
    }
    @Override
    public void setResumePtt(final boolean resume) throws RemoteException {
    }
    @Override
    public void setServiceMask(final int mask, final int mod) throws RemoteException {
    }
    @Override
    public void setTimedServiceMask() throws RemoteException {
    }
    @Override
    public void setWaitForCallAlertDisconnect(final boolean waitCallAlert) throws RemoteException {
    }
    @Override
    public void setWaitForChangePriTec(final boolean isWaitChMode) throws RemoteException {
    }
    @Override
    public int updateTalkgroupArea(final int oldReqSize, final String key, final int value) throws RemoteException {
      // 0, like the add and delete variants.
      return 0;
    }
  }
}
