/*
 * Abstract base for dispatch command implementations that keeps the observer bookkeeping. Callers
 * register Handler targets in one of two ways: RegistrantList fields fan a result out to many
 * handlers, while single Registrant fields hold one target that each new registration replaces.
 * Subclasses call the notify methods, which wrap a payload in an AsyncResult and deliver it. An
 * incoming call is reported as a ring notification followed by a call-status list, and a missed
 * call becomes a DispatchCallMissedEvent with a call type, address and timestamp. Requests that
 * cannot be served are answered with an error result on the caller's Message.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.AbstractContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.LiveLocationContentRemoteData;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallSentData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ServiceMaskTracker;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.CapbilityRequestStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocation;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIqResult;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.frameworks.os.Registrant;
import com.motorola.ptt.frameworks.os.RegistrantList;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.presence.PresenceInfo;

import java.util.ArrayList;

public abstract class DispatchBaseCommands implements DispatchCommandsInterface {
	private static final String TAG = DispatchBaseCommands.class.getSimpleName();
	
	/**
	 * Release codes share the 0x8000 high bit. ERR_NORMAL_RELEASE equals the value notifyCallEnded
	 * builds for a zero status.
	 */
	public static final int ERR_ABORTED_NORMAL_RELEASE = 0x8100;
	public static final int ERR_NORMAL_RELEASE = 0x8400;
	public static final int ERR_OMICRON_CALL_TIMEOUT = 0x8300;

	public static final int ERR_UNSUPPORTED = 0x8500;
	public static final int ERR_OUT_OF_SERVICE = 0x8502;
	public static final int ERR_INVALID_TARGET = 0x84A0;

	public static final int XMPP_MODE = 2;
	public static final int NDM_MODE = 1;

	/**
	 * Used as the first element of every call-ended result, so call-ended listeners always see
	 * this id rather than a real per-call id.
	 */
	public static final int DEFAULT_DISPATCH_CALL_ID = 1;

	protected final Context mContext;

	/**
	 * Single-target slots: each set or register call overwrites the previous Registrant, so only
	 * the most recent handler is notified. Clearing a slot does not null the field.
	 */
	protected Registrant mCallStatusRegistrant;
	protected Registrant mCallSentRegistrant;
	protected Registrant mRingRegistrant;
	protected Registrant mCallMissedRegistrant;

	public static final MainApp sApp = MainApp.getInstance();
	
	protected ServiceMaskTracker mServiceMaskTracker;

	public DispatchBaseCommands(Context context) {
		// Keeps the application context rather than the one passed in, so the reference is not
		// tied to a single component. It is used for the default shared-preference read in
		// notifyMissedCrowdCall.
		mContext = context.getApplicationContext();
	}

	/**
	 * Multi-target lists: every registered handler receives each notification, and remove(h) drops
	 * the entries for that handler.
	 */
	protected final RegistrantList mNetworkStateRegistrants = new RegistrantList();

	protected final RegistrantList mDispatchCallStateRegistrants = new RegistrantList();

	protected final RegistrantList mCallEndedRegistrants = new RegistrantList();

	protected final RegistrantList mDispatchBusyRegistrants = new RegistrantList();

	protected final RegistrantList mCapabilityRequestRegistrants = new RegistrantList();

	protected final RegistrantList mCrowdCreatedResultRegistrants = new RegistrantList();

	protected final RegistrantList mCrowdDeletedResultRegistrants = new RegistrantList();

	protected final RegistrantList mCrowdUpdatedResultRegistrants = new RegistrantList();
	protected final RegistrantList mAudioQualityScoreRegistrants = new RegistrantList();
	protected final RegistrantList mContactDiscoveryRegistrants = new RegistrantList();
	protected final RegistrantList mContentRegistrants = new RegistrantList();
	protected final RegistrantList mContentRegistrantsStatus = new RegistrantList();
	protected final RegistrantList mContentUpdate = new RegistrantList();
	protected final RegistrantList mPresenceRegistrants = new RegistrantList();
	protected final RegistrantList mRejectedPendingCallRegistrants = new RegistrantList();

	@Override
	public void registerForNetworkStateChanged(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);

		mNetworkStateRegistrants.add(r);
	}

	@Override
	public void unregisterForNetworkStateChanged(Handler h) {
		mNetworkStateRegistrants.remove(h);
	}

	@Override
	public void registerForDispatchCallStateChanged(Handler h, int what,
			Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mDispatchCallStateRegistrants.add(r);
	}

	@Override
	public void setOnCallSent(Handler h, int what, Object obj) {
		// Replaces any earlier call-sent target; there is no matching unset method here.
		mCallSentRegistrant = new Registrant(h, what, obj);
	}

	@Override
	public void setOnCallStatus(Handler h, int what, Object obj) {
		mCallStatusRegistrant = new Registrant(h, what, obj);
	}

	@Override
	public void registerForCallEnded(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mCallEndedRegistrants.add(r);
	}

	@Override
	public void registerForDispatchBusy(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mDispatchBusyRegistrants.add(r);
	}

	@Override
	public void registerForCapabilityRequestStatus(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mCapabilityRequestRegistrants.add(r);
	}
	
	@Override
	public void unregisterForCapabilityRequestStatus(Handler h) {
		mCapabilityRequestRegistrants.remove(h);
	}
	
	@Override
	public void setOnCallRing(Handler h, int what, Object obj) {
		mRingRegistrant = new Registrant(h, what, obj);
	}

	@Override
	public void unSetOnCallRing(Handler h) {
		// Clears the single ring slot whatever handler is passed; the argument is not compared
		// with the registered one.
		mRingRegistrant.clear();
	}

	@Override
	public void registerForMissedCallEvents(Handler h, int what, Object obj) {
		mCallMissedRegistrant = new Registrant(h, what, obj);
	}

	@Override
	public void unregisterForMissedCallEvents(Handler h) {
		// The null check makes an unregister call before any register a no-op.
		if (this.mCallMissedRegistrant != null) {
			this.mCallMissedRegistrant.clear();
		}
	}

	/**
	 * Full-duplex calls ring with type 100 and pass the prop-config flag through; half-duplex
	 * calls ring with type 1 and no flag. The status that follows carries the caller number and,
	 * for full duplex, an extra pseudo-full-duplex entry.
	 */
	protected void notifyIncomingPrivateCall(String callerNumber, boolean fullDuplex, boolean propConfigPresent) {
		if (fullDuplex) {
			notifyRing(100, propConfigPresent);
		} else {
			notifyRing(1);
		}
		notifyDispatchCallStatus(callerNumber, fullDuplex);
	}

	/**
	 * Group calls ring with type 3 and send a status with an empty id, because no caller number is
	 * supplied.
	 */
	protected void notifyIncomingGroupCall() {
		notifyRing(3);
		notifyDispatchCallStatus("");
	}

	/**
	 * Call alerts ring with type 2. The type character is accepted but not used.
	 */
	protected void notifyIncomingCallAlert(String number, char type) {
		notifyRing(2);
		notifyDispatchCallStatus(number);
	}

	protected void notifyCallEnded(char status) {
		int[] ret = new int[2];

		ret[0] = DEFAULT_DISPATCH_CALL_ID;
		// Combines 0x8000 and 0x400 with the status character's code. For example, status 0 gives
		// 0x8400 and status 0x20 gives 0x8420.
		ret[1] = 0x8000 | 0x400 | status;
		// If mCallEndedRegistrant is null we should avoid nullpointerissue
		if (mCallEndedRegistrants != null) {
			mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, ret, null));
		}
	}

	/**
	 * Wraps the outgoing call in a CallSentData with fixed numberType 0x80, state 0 and an empty
	 * subdata list. Nothing is sent if no call-sent target was set.
	 */
	protected void notifyDispatchCallSent(String number, int subType, int callId) {
		CallSentData csd = new CallSentData();
		csd.number = number;
		csd.numberType = 0x80;
		csd.service = subType;
		csd.state = 0;
		csd.callId = callId;
		csd.subdata = new ArrayList<>(0);
		if (mCallSentRegistrant != null) {
			mCallSentRegistrant.notifyRegistrant(new AsyncResult(null, csd, null));
		}
	}

	/**
	 * Overloads without a timestamp use the current wall-clock time. Full-duplex and private
	 * variants differ only in the call type they pass to the shared private method.
	 */
	protected void notifyMissedPrivateCall(String from, long timestamp) {
		notifyMissedPrivateCall(from, false, timestamp);
	}

	protected void notifyMissedPrivateCall(String from) {
		notifyMissedPrivateCall(from, System.currentTimeMillis());
	}
	
	protected void notifyMissedFullDuplex(String from, long timestamp) {
	    notifyMissedPrivateCall(from, true, timestamp);
	}
	
	protected void notifyMissedFullDuplex(String from) {
	    notifyMissedFullDuplex(from, System.currentTimeMillis());
	}

	/**
	 * Every missed-call path builds its event only when a missed-call target exists, so missed
	 * calls are silently dropped before registration.
	 */
	private void notifyMissedPrivateCall(String from, boolean fullDuplex, long timestamp) {
		if (mCallMissedRegistrant != null) {
			DispatchCallMissedEvent event = new DispatchCallMissedEvent();
			event.setCallType(fullDuplex ? DispatchCallMissedEvent.CALL_TYPE_FULL_DUPLEX_CALL : DispatchCallMissedEvent.CALL_TYPE_PRIVATE_CALL);
			event.setAddress(from);
			event.setTimestamp(timestamp);
			mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
		}
	}
	
	protected void notifyMissedCACall(String groupName, long timestamp) {
		if (mCallMissedRegistrant != null) {
			DispatchCallMissedEvent event = new DispatchCallMissedEvent();
			event.setCallType(DispatchCallMissedEvent.CALL_TYPE_CALL_ALERT);
			event.setAddress(groupName);
			event.setTimestamp(timestamp);
			mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
		}
	}

	protected void notifyMissedCACall(String groupName) {
	    notifyMissedCACall(groupName, System.currentTimeMillis());
	}

	/**
	 * The numeric group id becomes the event address as a decimal string; for example, pgid 42
	 * gives address "42".
	 */
	protected void notifyMissedGroupCall(int pgid, long timestamp) {
		if (mCallMissedRegistrant != null) {
			DispatchCallMissedEvent event = new DispatchCallMissedEvent();
			event.setCallType(DispatchCallMissedEvent.CALL_TYPE_GROUP_CALL);
			event.setAddress(Integer.toString(pgid));
			event.setTimestamp(timestamp);
			mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
		}
	}
	
	protected void notifyMissedCrowdCall(String callerNumber, String crowdId) {
		notifyMissedCrowdCall(callerNumber, crowdId, System.currentTimeMillis());
	}
	
	protected void notifyMissedCrowdCall(String callerNumber, String crowdId, long timestamp) {
		// When the "preferences_crowd" preference is true, missed crowd calls produce no event.
		// The default of false means events are sent when the preference has never been stored.
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("preferences_crowd", false)) {
			return;
		}
		if (mCallMissedRegistrant != null) {
			DispatchCallMissedEvent event = new DispatchCallMissedEvent();
			event.setCallType(DispatchCallMissedEvent.CALL_TYPE_CROWD_CALL);
			event.setAddress(callerNumber);
			event.setCrowdId(crowdId);
			event.setTimestamp(timestamp);
			mCallMissedRegistrant.notifyRegistrant(new AsyncResult(null, event, null));
		}
	}

	/**
	 * The result is a two-element int array, [callState, callId], delivered to every call-state
	 * listener.
	 */
	public void notifyDispatchCallStateChanged(int callState, int callId) {
		int[] ret = new int[2];

		ret[0] = callState;
		ret[1] = callId;
		if (mDispatchCallStateRegistrants != null) {
			mDispatchCallStateRegistrants.notifyRegistrants(new AsyncResult(null, ret, null));
		}
	}

	protected void notifyServiceStateChanged(IpDispatchNetworkStateInfo info) {
		mNetworkStateRegistrants.notifyRegistrants(new AsyncResult(null, info, null));
	}

	/**
	 * Every ring carries 1 as RingData's second argument; only the type and the prop-config flag
	 * vary.
	 */
	private void notifyRing(int type, boolean propConfigPresent) {
		if (mRingRegistrant != null) {
			RingData ringData = new RingData(type, 1, propConfigPresent);
			mRingRegistrant.notifyRegistrant(new AsyncResult(null, ringData, null));
		}
	}

	protected void notifyRing(int type) {
		notifyRing(type, false);
	}

	/**
	 * Sends a two-entry status list: type 15 holds the recording flag as a Boolean, and type 9
	 * holds the string "1", the same entry the call-status list carries.
	 */
	public void notifyRecordingInfoChanged(boolean recording) {
		ArrayList<CallStatusData> data = new ArrayList<CallStatusData>(3);
		CallStatusData status = new CallStatusData();
		status.data = recording;
		status.type = 15;
		data.add(status);

		CallStatusData version = new CallStatusData();
		version.data = Integer.valueOf(1).toString();
		version.type = 9;
		data.add(version);

		if (mCallStatusRegistrant != null) {
			mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
		}
	}

	public void notifyDispatchCallStatus(String regId) {
		notifyDispatchCallStatus(regId, false);
	}

	/**
	 * Builds the status list in a fixed order: type 0 with regId, then type 9 with "1". A type 13
	 * entry holding Boolean true is appended only when pseudoFullDuplex is set, so listeners
	 * receive two or three entries.
	 */
	public void notifyDispatchCallStatus(String regId, boolean pseudoFullDuplex) {
		ArrayList<CallStatusData> data = new ArrayList<CallStatusData>(3);
		CallStatusData status = new CallStatusData();
		status.data = regId;
		status.type = 0;
		data.add(status);

		CallStatusData version = new CallStatusData();
		version.data = Integer.valueOf(1).toString();
		version.type = 9;
		data.add(version);
		
		if (pseudoFullDuplex) {
		    CallStatusData cleanIT = new CallStatusData();
		    cleanIT.data = pseudoFullDuplex;
		    cleanIT.type = 13;
		    data.add(cleanIT);
		}

		if (mCallStatusRegistrant != null) {
			mCallStatusRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
		}
	}
	
	public void notifyCapabilityRequestStatus (CapbilityRequestStatus status) {
		if (mCapabilityRequestRegistrants != null) {
			mCapabilityRequestRegistrants.notifyRegistrants(new AsyncResult(null, status, null));
		}
	}
	
	/**
	 * Single slot for shared-location results; registering replaces, and unregistering clears it
	 * without checking the handler.
	 */
	protected Registrant mSharedLocationReceivedRegistrant;

	@Override
	public void registerForSharedLocationReceived(Handler h, int what, Object obj) {
		mSharedLocationReceivedRegistrant = new Registrant(h, what, obj);
	}

	@Override
	public void unregisterForSharedLocationReceived(Handler h) {
		mSharedLocationReceivedRegistrant.clear();
	}

	@Override
	public void setServiceMaskTracker(ServiceMaskTracker serviceMaskTracker) {
		mServiceMaskTracker = serviceMaskTracker;
	}

	@Override
	public void registerForCrowdCreated(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mCrowdCreatedResultRegistrants.add(r);
	}

	@Override
	public void unregisterForCrowdCreated(Handler h) {
		mCrowdCreatedResultRegistrants.remove(h);
	}

	/**
	 * Crowd create, delete and update results each go to their own list. A deletion carries only
	 * the crowd id string.
	 */
	public void notifyCrowdCreated(CrowdData crowdData) {
		if (mCrowdCreatedResultRegistrants != null) {
			mCrowdCreatedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowdData, null));
		}
	}

	@Override
	public void registerForCrowdDeleted(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mCrowdDeletedResultRegistrants.add(r);
	}

	@Override
	public void unregisterForCrowdDeleted(Handler h) {
		mCrowdDeletedResultRegistrants.remove(h);
	}

	public void notifyCrowdDeleted(String crowdId) {
		if (mCrowdDeletedResultRegistrants != null) {
			mCrowdDeletedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowdId, null));
		}
	}

	@Override
	public void registerForCrowdUpdated(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mCrowdUpdatedResultRegistrants.add(r);
	}

	@Override
	public void unregisterForCrowdUpdated(Handler h) {
		mCrowdUpdatedResultRegistrants.remove(h);
	}

	public void notifyCrowdUpdated(CrowdUpdateMessageData crowdUpdateData) {
		if (mCrowdUpdatedResultRegistrants != null) {
			mCrowdUpdatedResultRegistrants.notifyRegistrants(new AsyncResult(null, crowdUpdateData, null));
		}
	}
	
	@Override
	public void registerForListenerAudioQualityScore(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		mAudioQualityScoreRegistrants.add(r);
	}
	
	@Override
	public void unregisterForListenerAudioQualityScore(Handler h) {
		mAudioQualityScoreRegistrants.remove(h);
	}
	
	public void notifyListenerAudioQualityScore(AudioQuality audioQuality) {
		if (mAudioQualityScoreRegistrants != null) {
			mAudioQualityScoreRegistrants.notifyRegistrants(new AsyncResult(null, audioQuality, null));
		}
	}
	
	@Override
	public void registerForContactDiscoveryResponse(Handler h, int what, Object obj) {
		mContactDiscoveryRegistrants.add(new Registrant(h, what, obj));
	}
	
	@Override
	public void unregisterForContactDiscoveryResponse(Handler h) {
		mContactDiscoveryRegistrants.remove(h);
	}
	
	@Override
	public void registerForContent(Handler h, int what, Object obj) {
		mContentRegistrants.add(new Registrant(h, what, obj));
	}

	@Override
	public void unregisterForContent(Handler h) {
		mContentRegistrants.remove(h);
	}

	@Override
	public void registerForUpdateLiveLocation(Handler h, int what, Object obj) {
		mContentUpdate.add(new Registrant(h, what, obj));
	}
	
	/**
	 * Live-location updates travel on mContentUpdate, a list separate from mContentRegistrants, so
	 * content listeners do not receive them.
	 */
	public void notifyUpdateLiveLocation(AbstractContentRemoteData data) {
		mContentUpdate.notifyRegistrants(new AsyncResult(null, data, null));
	}

	@Override
	public void unregisterForUpdateLiveLocation(Handler h) {
		mContentUpdate.remove(h);
	}

	public void notifyContent(AbstractContentRemoteData data) {
		mContentRegistrants.notifyRegistrants(new AsyncResult(null, data, null));
	}

	@Override
	public void registerForContentStatus(Handler h, int what, Object obj) {
		mContentRegistrantsStatus.add(new Registrant(h, what, obj));
	}

	@Override
	public void unregisterForContentStatus(Handler h) {
		mContentRegistrantsStatus.remove(h);
	}

	public void notifyContentStatus(ContentStatusData data) {
		mContentRegistrantsStatus.notifyRegistrants(new AsyncResult(null, data, null));
	}
	
	@Override
	public void registerForPresenceState(Handler h, int what, Object obj) {
		// Uses the list's (handler, what, obj) overload instead of building a Registrant. No
		// unregister method for presence exists in this class.
		mPresenceRegistrants.add(h, what, obj);
	}
	
	public void notifyPresenceState(PresenceInfo presenceInfo) {
		AsyncResult result = new AsyncResult(null, presenceInfo, null);
		mPresenceRegistrants.notifyRegistrants(result);
	}

	@Override
	public void registerForRejectedPendingCall(Handler h, int what, Object obj) {
		mRejectedPendingCallRegistrants.add(new Registrant(h, what, obj));
	}

	@Override
	public void unregisterForRejectedPendingCall(Handler h) {
		mRejectedPendingCallRegistrants.remove(h);
	}

	public void notifyRejectedPendingCall(String from) {
		AsyncResult result = new AsyncResult(null, from, null);
		mRejectedPendingCallRegistrants.notifyRegistrants(result);
	}

	protected Registrant mLiveLocationChangesRegistrant;
	protected Registrant mSelfLocationChangesRegistrant;

	@Override
	public void registerForLiveLocationChanges(Handler h, int what, Object obj) {
		mLiveLocationChangesRegistrant = new Registrant(h, what, obj);
	}

	@Override
	public void unregisterForLiveLocationChanges() {
		if (mLiveLocationChangesRegistrant != null) {
			mLiveLocationChangesRegistrant.clear();
		}
	}

	/**
	 * Converts each TargetLocation that has an address into a LocationByUfmi, skipping entries
	 * whose address is null, then tags the list with the request's session id. The payload is
	 * built even when no listener is set.
	 */
	public void notifyLiveLocationChanges(TargetLocationRequestIqResult targetLocationReq) {
		ArrayList<LocationByUfmi> locationList = new ArrayList<LocationByUfmi>();
		for (TargetLocation tl : targetLocationReq.getLocationList()) {
			if (tl.getAddress() != null) {
				locationList.add(new LocationByUfmi(tl.getAddress(), tl.getLatestLatitude(),
				        tl.getLatestLongitude(), "", null, tl.getLatestLocationDate(), tl.isSharing()));
			}
		}

		LiveLocationContentRemoteData remoteData = new LiveLocationContentRemoteData();
		remoteData.setLiveLocationSession(targetLocationReq.getSessionId());
		remoteData.setLocationList(locationList);

		if (mLiveLocationChangesRegistrant != null) {
			mLiveLocationChangesRegistrant.notifyRegistrant(new AsyncResult(null, remoteData, null));
		}
	}
	
	/**
	 * Signals the end of a live-location session with a payload whose only set field is the ended
	 * flag, so no session id or locations accompany it.
	 */
	public void notifyMapFragmentLiveLocationEnded() {
		if (mLiveLocationChangesRegistrant != null) {
			LiveLocationContentRemoteData remoteData = new LiveLocationContentRemoteData();
			remoteData.setEnded(true);
			mLiveLocationChangesRegistrant.notifyRegistrant(new AsyncResult(null, remoteData, null));
		}
	}

	@Override
	public void registerForSelfLocationChanges(Handler h, int what, Object obj) {
		mSelfLocationChangesRegistrant = new Registrant(h, what, obj);
	}

	@Override
	public void unregisterForSelfLocationChanges() {
		if (mSelfLocationChangesRegistrant != null) {
			mSelfLocationChangesRegistrant.clear();
		}
	}

	public void notifySelfLocationChanges(LiveLocation liveLocation) {
		if (mSelfLocationChangesRegistrant != null) {
			mSelfLocationChangesRegistrant.notifyRegistrant(new AsyncResult(null, liveLocation,
			        null));
		}
	}
	
	public void notifyContactDiscoveryResponse(ContactDiscoveryResponseData contactDiscoveryResponseData) {
		mContactDiscoveryRegistrants.notifyRegistrants(new AsyncResult(null, contactDiscoveryResponseData, null));
	}

	/**
	 * Logs the error, then, if the caller supplied a Message, attaches a CommandException made
	 * from code 100 and ERR_UNSUPPORTED and sends the Message to its target. A null response only
	 * produces the log line.
	 */
	protected void unsupported(Message response) {
		OLog.e(TAG, "invalid service, returning error");
		if (response != null) {
			AsyncResult.forMessage(response, null, CommandException.fromRilErrno(100, ERR_UNSUPPORTED));
			response.sendToTarget();
		}
	}
	
}
