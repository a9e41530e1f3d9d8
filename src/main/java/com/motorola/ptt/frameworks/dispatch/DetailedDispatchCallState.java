/*
 * Holds three integer codes for one dispatch call: call state, call type and technology. It
 * carries them across a Parcel in the fixed order state, call type, technology, and compares and
 * hashes them by value. toString turns the codes into labels using the constants in
 * DispatchManager. The only constructor reads from a Parcel, and the setters then change the
 * fields in place.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailedDispatchCallState implements Parcelable {

	private int mState;

	private int mDispatchCallType;

	private int mTechnology;

	public static final Parcelable.Creator<DetailedDispatchCallState> CREATOR = new Parcelable.Creator<DetailedDispatchCallState>() {
		public DetailedDispatchCallState createFromParcel(Parcel in) {
			return new DetailedDispatchCallState(in);
		}

		public DetailedDispatchCallState[] newArray(int size) {
			return new DetailedDispatchCallState[size];
		}
	};

	/**
	 * Every field is multiplied by this same constant and the results are summed, so the hash is
	 * 0x1234 * (state + type + technology). Swapped values collide: state 2 with type 1 hashes the
	 * same as state 1 with type 2. Equal objects still get equal hashes.
	 */
	private static final int MAGIC_HASH_NUMBER = 0x1234;

	public int getState() {
		return mState;
	}

	public int getDispatchCallType() {
		return mDispatchCallType;
	}

	public int getTechnology() {
		return mTechnology;
	}

	@Override
	public int hashCode() {
		int hashValue = 0;
		hashValue += mState * MAGIC_HASH_NUMBER;
		hashValue += mDispatchCallType * MAGIC_HASH_NUMBER;
		hashValue += mTechnology * MAGIC_HASH_NUMBER;
		return hashValue;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		DetailedDispatchCallState aRhs;
		try {
			// Casting null succeeds, so the null check comes after the cast. An object of another
			// class throws ClassCastException, which is caught below and turns into false.
			aRhs = (DetailedDispatchCallState) o;

			if (o == null) {
				return false;
			}
		} catch (ClassCastException e) {
			return isEqual;
		}

		isEqual = (mState == aRhs.mState)
				&& (mDispatchCallType == aRhs.mDispatchCallType)
				&& (mTechnology == aRhs.mTechnology);

		return isEqual;
	}

	/**
	 * Reads the three ints in the order writeToParcel writes them. If one order changes without
	 * the other, the values land in the wrong fields.
	 */
	public DetailedDispatchCallState(Parcel in) {
		mState = in.readInt();
		mDispatchCallType = in.readInt();
		mTechnology = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mState);
		out.writeInt(mDispatchCallType);
		out.writeInt(mTechnology);
	}

	public void setState(int state) {
		mState = state;
	}

	public void setDispatchCallType(int dispatchCallType) {
		mDispatchCallType = dispatchCallType;
	}

	public void setTechnlogy(int technology) {
		mTechnology = technology;
	}

	/**
	 * Each switch maps an unrecognised code to an INVALID label instead of throwing. For example,
	 * state 2, type 1 and technology 2 give "TALKING, PRIVATE_CALL, TECH_POC".
	 */
	public String toString() {
		String stateString = null;
		switch (mState) {
		case DispatchManager.DETAILED_DISPATCH_CALL_STATE_IDLE_OR_DISCONNECTED:
			stateString = "IDLE_OR_DISCONNECTED";
			break;
		case DispatchManager.DETAILED_DISPATCH_CALL_STATE_CONNECTING:
			stateString = "CONNECTING";
			break;
		case DispatchManager.DETAILED_DISPATCH_CALL_STATE_TALKING:
			stateString = "TALKING";
			break;
		case DispatchManager.DETAILED_DISPATCH_CALL_STATE_LISTENING:
			stateString = "LISTENING";
			break;
		case DispatchManager.DETAILED_DISPATCH_CALL_STATE_LISTEN_INHIBIT:
			stateString = "LISTEN_INHIBIT";
			break;
		case DispatchManager.DETAILED_DISPATCH_CALL_STATE_TALK_INHIBIT:
			stateString = "TALK_INHIBIT";
			break;
		default:
			stateString = "INVALID STATE";
			break;
		}

		String dispatchCallTypeString = null;
		switch (mDispatchCallType) {
		case DispatchManager.DISPATCH_CALL_TYPE_NONE:
			dispatchCallTypeString = "CALL_TYPE_NONE";
			break;
		case DispatchManager.DISPATCH_CALL_TYPE_PRIVATE_CALL:
			dispatchCallTypeString = "PRIVATE_CALL";
			break;
		case DispatchManager.DISPATCH_CALL_TYPE_TALK_GROUP:
			dispatchCallTypeString = "TALK_GROUP";
			break;
		case DispatchManager.DISPATCH_CALL_TYPE_CALL_ALERT:
			dispatchCallTypeString = "CALL_ALERT";
			break;
		case DispatchManager.DISPATCH_CALL_TYPE_MOTOTALK_PRIVATE_CALL:
			dispatchCallTypeString = "MOTOTALK_PRIVATE_CALL";
			break;
		case DispatchManager.DISPATCH_CALL_TYPE_MOTOTALK_GROUP_CALL:
			dispatchCallTypeString = "MOTOTALK_GROUP_CALL";
			break;
		case DispatchManager.DISPATCH_CALL_TYPE_SDG_CALL:
			dispatchCallTypeString = "SDG_CALL";
			break;
		default:
			dispatchCallTypeString = "INVALID_CALL_TYPE";
			break;
		}

		String technologyString = null;
		switch (mTechnology) {
		case DispatchManager.DISPATCH_TECHNOLOGY_UNKNOWN:
			technologyString = "TECH_UNKNOWN";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_IDEN:
			technologyString = "TECH_IDEN";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_POC:
			technologyString = "TECH_POC";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_NDM:
			technologyString = "TECH_NDM";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_QCHAT:
			technologyString = "TECH_QCHAT";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_OMICRON:
			technologyString = "TECH_OMICRON";
			break;
		default:
			technologyString = "INVALID_TECH";
			break;
		}

		return stateString + ", " + dispatchCallTypeString + ", "
				+ technologyString;
	}
}
