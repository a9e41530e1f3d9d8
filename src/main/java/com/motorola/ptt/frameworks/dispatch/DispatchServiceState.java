/*
 * Describes the dispatch service status: service state, talkgroup id, roaming flag, technology and
 * out-of-service reason. It starts out of service on IDEN with no reason. It can be built empty,
 * for a given technology, from a Parcel or as a copy of another instance. The setStateOutOfService
 * and setStateOff helpers reset the per-session fields together. It travels as a Parcelable with
 * five ints in a fixed order.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Parcel;
import android.os.Parcelable;

public class DispatchServiceState implements Parcelable {

	public static final int STATE_IN_SERVICE = 0;
	public static final int STATE_OUT_OF_SERVICE = 1;
	public static final int STATE_POWER_OFF = 2;
	public static final int STATE_OUT_OF_SERVICE_BACKGROUND_LIMITED = 3;

	public static final int REASON_NONE = 0x00;
	public static final int REASON_NOT_AUTHORIZED = 0x01;
	public static final int REASON_KILLED_BY_SERVER = 0x02;
	public static final int REASON_NOT_CONFIGURED = 0x03;
	public static final int REASON_INVALID_SERVER = 0x04;
	public static final int REASON_ACCOUNT_ERROR = 0x05;

	private int mState = STATE_OUT_OF_SERVICE;

	private int mTalkgroupId = 0;

	private boolean mRoaming;

	/**
	 * The no-arg constructor sets IDEN again. Only the int constructor, the Parcel and copy
	 * constructors, or setDispatchTechnlogy give it another value.
	 */
	private int mDispatchTechnology = DispatchManager.DISPATCH_TECHNOLOGY_IDEN;
	
	private int mOutOfServiceReason = REASON_NONE;

	public static final Parcelable.Creator<DispatchServiceState> CREATOR = new Parcelable.Creator<DispatchServiceState>() {
		public DispatchServiceState createFromParcel(Parcel in) {
			return new DispatchServiceState(in);
		}

		public DispatchServiceState[] newArray(int size) {
			return new DispatchServiceState[size];
		}
	};

	/**
	 * hashCode sums four fields times this constant but leaves out mRoaming, which equals does
	 * compare. Equal objects therefore still hash alike, and states that differ only in roaming
	 * collide. For example, state 1, tgid 0, technology 1 and reason 0 give 2 * 0x1234.
	 */
	private static final int MAGIC_HASH_NUMBER = 0x1234;

	public int getState() {
		return mState;
	}

	public int getTalkgroupId() {
		return mTalkgroupId;
	}

	public boolean getRoaming() {
		return mRoaming;
	}
	
	public int getDispatchTechnology() {
		return mDispatchTechnology;
	}
	public int getOutOfServiceReason() {
		return mOutOfServiceReason;
	}

	@Override
	public int hashCode() {
		int hashValue = 0;
		hashValue += mState * MAGIC_HASH_NUMBER;
		hashValue += mTalkgroupId * MAGIC_HASH_NUMBER;
		hashValue += mDispatchTechnology * MAGIC_HASH_NUMBER;
		hashValue += mOutOfServiceReason * MAGIC_HASH_NUMBER;
		return hashValue;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		DispatchServiceState aRhs;
		// Null survives the cast and is rejected just after it. Other classes raise
		// ClassCastException and yield false.
		try {
			aRhs = (DispatchServiceState) o;

			if (o == null) {
				return false;
			}
		} catch (ClassCastException e) {
			return isEqual;
		}

		isEqual = (mState == aRhs.mState) && (mTalkgroupId == aRhs.mTalkgroupId)
				&& (mRoaming == aRhs.mRoaming)
				&& (mDispatchTechnology == aRhs.mDispatchTechnology)
				&& (mOutOfServiceReason == aRhs.mOutOfServiceReason);


		return isEqual;
	}

	public DispatchServiceState() {
		mDispatchTechnology = DispatchManager.DISPATCH_TECHNOLOGY_IDEN;
	}
	public DispatchServiceState(int targetDispatchTechnology) {
		mDispatchTechnology = targetDispatchTechnology;
	}
	/**
	 * Must mirror writeToParcel field for field. Roaming arrives as an int, and any nonzero value
	 * reads as true.
	 */
	public DispatchServiceState(Parcel in) {
		mState = in.readInt();
		mTalkgroupId = in.readInt();
		mRoaming = in.readInt() != 0;
		mDispatchTechnology = in.readInt();
		mOutOfServiceReason = in.readInt();
	}

	/**
	 * Copies all five fields through copyFrom. A null original throws NullPointerException when
	 * its fields are read.
	 */
	public DispatchServiceState(DispatchServiceState original) {
		copyFrom(original);
	}

	/**
	 * Protected so a subclass can reuse the field-by-field copy.
	 */
	protected void copyFrom(DispatchServiceState original) {
		mState = original.mState;
		mTalkgroupId = original.mTalkgroupId;
		mRoaming = original.mRoaming;
		mDispatchTechnology = original.mDispatchTechnology;
		mOutOfServiceReason = original.mOutOfServiceReason;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mState);
		out.writeInt(mTalkgroupId);
		out.writeInt(mRoaming ? 1 : 0);
		out.writeInt(mDispatchTechnology);
		out.writeInt(mOutOfServiceReason);
	}

	/**
	 * Clears talkgroup, roaming and reason but keeps mDispatchTechnology, so the technology
	 * survives the reset.
	 */
	public void setStateOutOfService() {
		mState = STATE_OUT_OF_SERVICE;
		mTalkgroupId = 0;
		mRoaming = false;
		mOutOfServiceReason = REASON_NONE;
	}

	/**
	 * Same reset as setStateOutOfService, but the state becomes POWER_OFF.
	 */
	public void setStateOff() {
		mState = STATE_POWER_OFF;
		mTalkgroupId = 0;
		mRoaming = false;
		mOutOfServiceReason = REASON_NONE;
	}
	
	public void setState(int state) {
		mState = state;
	}

	public void setTalkgroupId(int talkgroupId) {
		mTalkgroupId = talkgroupId;
	}

	public void setRoaming(boolean inRoaming) {
		mRoaming = inRoaming;
	}
	public void setDispatchTechnlogy(int technology) {
		mDispatchTechnology = technology;
	}
	public void setOutOfServiceReason(int outofServiceReason) {
		mOutOfServiceReason = outofServiceReason;
	}


	/**
	 * QCHAT, UNKNOWN and any other code print as "unknown tech", and the reason prints as a raw
	 * number. For example, "IDEN: IN_SERVICE, tgid=5, isRoaming=false, reason=0".
	 */
	public String toString() {
		String stateString = null;
		switch (mState) {
		case STATE_IN_SERVICE:
			stateString = "IN_SERVICE";
			break;
		case STATE_OUT_OF_SERVICE:
			stateString = "OUT_OF_SERVICE";
			break;
		case STATE_POWER_OFF:
			stateString = "POWER_OFF";
			break;
		case STATE_OUT_OF_SERVICE_BACKGROUND_LIMITED:
			stateString = "OUT_OF_SERVICE_BACKGROUND_LIMITED";
			break;
		default:
			stateString = "invalid state";
		}

		String technString = null;
		switch (mDispatchTechnology) {

		case DispatchManager.DISPATCH_TECHNOLOGY_IDEN:
			technString = "IDEN";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_POC:
			technString = "POC";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_NDM:
			technString = "NDM";
			break;
		case DispatchManager.DISPATCH_TECHNOLOGY_OMICRON:
			technString = "OMICRON";
			break;
			default:
		technString = "unknown tech";
		}

		return technString + ": " + stateString + ", tgid=" + mTalkgroupId
				+ ", isRoaming=" + mRoaming + ", reason=" + mOutOfServiceReason;
	}

}
