/*
 * Keeps one RegistrantList per kind of dispatch event and exposes register, unregister and notify
 * methods over those lists. Listeners register a Handler with a what code and obj, and are removed
 * by Handler alone. A notify method wraps its payload in an AsyncResult whose other two
 * constructor arguments are null and passes it to notifyRegistrants on the matching list. The
 * lists are protected and final, so subclasses share them and can notify directly but can never
 * replace a list. The Context passed at construction is kept for the object's lifetime.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.os.Handler;

import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.RegistrantList;
import com.motorola.ptt.presence.PresenceInfo;

import java.util.ArrayList;

/**
 * (Abstract) Base class for Dispatch Phones.
 *
 * {@hide}
 */
public abstract class DispatchPhoneBase implements Dispatch {
    private final static String TAG = "DispatchPhoneBase";

    /*
     * Registrant lists:
     * NOTE: member variables are protected for derived class access
     */

    protected final RegistrantList mDispatchStateRegistrants = new RegistrantList();

    /**
     * Each list below backs a register, an unregister and a notify method in this class, and all
     * three must name the same list, or listeners would never hear the events they signed up for.
     */
    protected final RegistrantList mIncomingDispatchConnectionRegistrants =
            new RegistrantList();

    protected final RegistrantList mDispatchCallStatusRegistrants =
            new RegistrantList();

    protected final RegistrantList mDispatchMissedCallRegistrants =
            new RegistrantList();

    /**
     * No method in this class adds to this list, though notifyCapabilityRequestStatus sends to it;
     * being protected, it can be filled by subclasses or by classes in this package.
     */
    protected final RegistrantList mDispatchCapabilityRequestStatusRegistrants =
            new RegistrantList();

    protected final RegistrantList mDispatchDisconnectRegistrants =
            new RegistrantList();

    protected final RegistrantList mDispatchServiceStateRegistrants =
            new RegistrantList();

    protected final RegistrantList mAffiliationChangedRegistrants =
            new RegistrantList();

    protected final RegistrantList mAudioQualityScoreRegistrants =
            new RegistrantList();

    protected final RegistrantList mPresenceRegistrants =
            new RegistrantList();

    protected final RegistrantList mDispatchRejectedPendingCallRegistrants =
            new RegistrantList();

    protected final RegistrantList mUpdateCallNotificationRegistrants =
            new RegistrantList();

    /**
     * Set once in the constructor and returned unchanged by getContext; the constructor is
     * protected and the class abstract, so instances exist only as subclasses.
     */
    private final Context mContext;

    protected DispatchPhoneBase(Context context) {
        this.mContext = context;
    }

    @Override
    public void registerForDispatchStateChanged(Handler h, int what, Object obj) {
        // register only once per handler
        mDispatchStateRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForDispatchStateChanged(Handler h) {
        mDispatchStateRegistrants.remove(h);
    }

    @Override
    public void registerForIncomingDispatchConnection(Handler h, int what, Object obj) {
        mIncomingDispatchConnectionRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForIncomingDispatchConnection(Handler h) {
        mIncomingDispatchConnectionRegistrants.remove(h);
    }

    @Override
    public void registerForDispatchCallStatus(Handler h, int what, Object obj) {
        mDispatchCallStatusRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void registerForUpdateCallNotification(Handler h, int what, Object obj) {
        mUpdateCallNotificationRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForUpdateCallNotification(Handler h) {
        mUpdateCallNotificationRegistrants.remove(h);
    }

    @Override
    public void unregisterForDispatchCallStatus(Handler h) {
        mDispatchCallStatusRegistrants.remove(h);
    }

    @Override
    public void registerForDispatchDisconnect(Handler h, int what, Object obj) {
        // register only once per handler
        mDispatchDisconnectRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForDispatchDisconnect(Handler h) {
        mDispatchDisconnectRegistrants.remove(h);
    }

    @Override
    public void registerForDispatchServiceStateChanged(Handler h, int what, Object obj) {
        // Uses add rather than addUnique, as do the missed-call, rejected-pending-call,
        // audio-quality and presence registrations; the state, incoming-connection, call-status,
        // update-notification, disconnect and affiliation registrations use addUnique.
        mDispatchServiceStateRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForDispatchServiceStateChanged(Handler h) {
        mDispatchServiceStateRegistrants.remove(h);
    }

    @Override
    public void registerForAffiliationChanged(Handler h, int what, Object obj) {
        mAffiliationChangedRegistrants.addUnique(h, what, obj);
    }

    @Override
    public void unregisterForAffiliationChanged(Handler h) {
        mAffiliationChangedRegistrants.remove(h);
    }

    @Override
    public void registerForMissedCallNotification(Handler h, int what, Object obj) {
        mDispatchMissedCallRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForMissedCallNotification(Handler h) {
        mDispatchMissedCallRegistrants.remove(h);
    }

    @Override
    public void registerForRejectedPendingCall(Handler h, int what, Object obj) {
        mDispatchRejectedPendingCallRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForRejectedPendingCall(Handler h) {
        mDispatchRejectedPendingCallRegistrants.remove(h);
    }

    @Override
    public void registerForListenerAudioQualityScore(Handler h, int what, Object obj) {
        mAudioQualityScoreRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForListenerAudioQualityScore(Handler h) {
        mAudioQualityScoreRegistrants.remove(h);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void registerForPresenceChanged(Handler h, int what, Object obj){
        mPresenceRegistrants.add(h, what, obj);
    }

    @Override
    public void unregisterForPresenceChanged(Handler h) {
        mPresenceRegistrants.remove(h);
    }

    /**
     * Protected, unlike the other notify methods, so outside this package only subclasses can
     * announce a disconnect; the DispatchConnection itself is the payload.
     */
    protected void notifyDispatchDisconnect(DispatchConnection dc) {
        AsyncResult ar = new AsyncResult(null, dc, null);
        mDispatchDisconnectRegistrants.notifyRegistrants(ar);
    }

    public void notifyMissedCall(DispatchCallMissedEvent missedCallUpdate) {
        AsyncResult ar = new AsyncResult(null, missedCallUpdate, null);
        mDispatchMissedCallRegistrants.notifyRegistrants(ar);
    }

    public void notifyCapabilityRequestStatus(CapbilityRequestStatus status) {
        AsyncResult ar = new AsyncResult(null, status, null);
        mDispatchCapabilityRequestStatusRegistrants.notifyRegistrants(ar);
    }

    public void notifyListenerAudioQualityScore(AudioQuality audioQuality) {
        AsyncResult ar = new AsyncResult(null, audioQuality, null);
        mAudioQualityScoreRegistrants.notifyRegistrants(ar);
    }

    public void notifyPresenceChanged(PresenceInfo presenceInfo) {
        AsyncResult ar = new AsyncResult(null, presenceInfo, null);
        mPresenceRegistrants.notifyRegistrants(ar);
    }

    /**
     * The payload is only the other party's name as a String, not a connection object.
     */
    public void notifyRejectedPendingCall(String otherPartyName) {
        AsyncResult ar = new AsyncResult(null, otherPartyName, null);
        mDispatchRejectedPendingCallRegistrants.notifyRegistrants(ar);
    }

    /**
     * Notify registrants of updated call notification data.
     */
    public void notifyUpdateCallNotification(ArrayList<CallStatusData> callStatusDataList){
        // Listeners added through registerForUpdateCallNotification receive the whole list of
        // CallStatusData in one notification rather than one notification per entry.
        AsyncResult ar = new AsyncResult(null, callStatusDataList, null);
        mUpdateCallNotificationRegistrants.notifyRegistrants(ar);
    }

    /**
     * Notify registrants of a state change in the specified Dispatch Call.
     *
     */
    public void notifyDispatchCallStateChanged(DispatchCall.State dc) {
        // Despite the parameter name dc, the payload is a DispatchCall.State value, not a
        // connection, so registrants on this list receive a State.
        AsyncResult ar = new AsyncResult(null, dc, null);
        mDispatchStateRegistrants.notifyRegistrants(ar);
    }

    /**
     * Notify registrants of new incoming Dispatch Connection.
     *
     */
    public void notifyNewIncomingDispatchConnection(DispatchConnection dc) {
        AsyncResult ar = new AsyncResult(null, dc, null);
        mIncomingDispatchConnectionRegistrants.notifyRegistrants(ar);
    }

    /**
     * Delivers the DispatchCallStatusData payload to listeners added through
     * registerForDispatchCallStatus.
     */
    public void notifyDispatchCallStatus(DispatchCallStatusData callStatusData) {
        AsyncResult ar = new AsyncResult(null, callStatusData, null);
        mDispatchCallStatusRegistrants.notifyRegistrants(ar);
    }

    /**
     * Notify registrants of state change in Dispatch Service
     *
     */
    public void notifyDispatchServiceStateChanged(DispatchServiceState state) {
        AsyncResult ar = new AsyncResult(null, state, null);
        mDispatchServiceStateRegistrants.notifyRegistrants(ar);
    }

    /**
     * Notify registrants of a change in Affiliation state on a Dispatch Service
     *
     */
    public void notifyAffiliationChanged(DispatchAffilInfo affilInfo) {
        AsyncResult ar = new AsyncResult(null, affilInfo, null);
        mAffiliationChangedRegistrants.notifyRegistrants(ar);
    }
}
