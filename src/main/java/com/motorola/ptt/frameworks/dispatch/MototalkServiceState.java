/*
 * Holds the MOTOTALK service status: state, channel, code and hop count. It starts powered off,
 * with -1 in the other three fields. The same four ints travel either through a Parcel or through
 * a Bundle with the keys "state", "channel", "code" and "numHops". newFromBundle and
 * fillInNotifierBundle are the two sides of the Bundle form.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MototalkServiceState implements Parcelable {

	/**
	 * Marks channel, code and hop count as not set, both on a new instance and after setStateOff.
	 */
	public static final int INVALID_VALUE = -1;

	public static final int STATE_IN_SERVICE = 0;
	public static final int STATE_POWER_OFF = 2;

	public static final int CODE_RECEIVE_ALL = 0;
	/**
	 * The private-only code is 255, and receive-all is 0.
	 */
	public static final int CODE_PRIVATE_ONLY = 0xff;

	private int mState = STATE_POWER_OFF;

	private int mChannel = INVALID_VALUE;

	private int mCode = INVALID_VALUE;

	private int mNumHops = INVALID_VALUE;

	public static final Parcelable.Creator<MototalkServiceState> CREATOR = new Parcelable.Creator<MototalkServiceState>() {
		public MototalkServiceState createFromParcel(Parcel in) {
			return new MototalkServiceState(in);
		}

		public MototalkServiceState[] newArray(int size) {
			return new MototalkServiceState[size];
		}
	};

	/**
	 * Builds a default instance, then overwrites all four fields from the bundle through
	 * setFromNotifierBundle.
	 */
	public static MototalkServiceState newFromBundle(Bundle bundle) {
		MototalkServiceState serviceState = new MototalkServiceState();
		serviceState.setFromNotifierBundle(bundle);
		return serviceState;
	}

	private static final int MAGIC_HASH_NUMBER = 0x1234;

	public int getState() {
		return mState;
	}

	public int getChannel() {
		return mChannel;
	}

	public int getCode() {
		return mCode;
	}

	public int getNumHops() {
		return mNumHops;
	}

	/**
	 * The fields are summed with the same weight, so the hash is 0x1234 * (state + channel + code
	 * + hops). Equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		int hashValue = 0;
		hashValue += mState * MAGIC_HASH_NUMBER;
		hashValue += mChannel * MAGIC_HASH_NUMBER;
		hashValue += mCode * MAGIC_HASH_NUMBER;
		hashValue += mNumHops * MAGIC_HASH_NUMBER;
		return hashValue;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		MototalkServiceState aRhs;
		try {
			aRhs = (MototalkServiceState) o;

			if (o == null) {
				return false;
			}
		} catch (ClassCastException e) {
			return isEqual;
		}

		isEqual = (mState == aRhs.mState) && (mChannel == aRhs.mChannel)
				&& (mCode == aRhs.mCode) && (mNumHops == aRhs.mNumHops);

		return isEqual;
	}

	public MototalkServiceState() {
	}

	/**
	 * Reads in the order writeToParcel writes: state, channel, code, hops.
	 */
	public MototalkServiceState(Parcel in) {
		mState = in.readInt();
		mChannel = in.readInt();
		mCode = in.readInt();
		mNumHops = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mState);
		out.writeInt(mChannel);
		out.writeInt(mCode);
		out.writeInt(mNumHops);
	}

	/**
	 * Returns every field to the values a new instance starts with.
	 */
	public void setStateOff() {
		mState = STATE_POWER_OFF;
		mChannel = INVALID_VALUE;
		mCode = INVALID_VALUE;
		mNumHops = INVALID_VALUE;
	}

	public void setState(int state) {
		mState = state;
	}

	public void setChannel(int channel) {
		mChannel = channel;
	}

	public void setCodeReceiveAll() {
		mCode = CODE_RECEIVE_ALL;
	}

	public void setCodePrivateOnly() {
		mCode = CODE_PRIVATE_ONLY;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public void setNumHops(int numHops) {
		mNumHops = numHops;
	}

	/**
	 * Bundle.getInt returns 0 for a missing key. A bundle without these keys therefore yields
	 * IN_SERVICE and CODE_RECEIVE_ALL, not the -1 defaults.
	 */
	private void setFromNotifierBundle(Bundle bundle) {
		mState = bundle.getInt("state");
		mChannel = bundle.getInt("channel");
		mCode = bundle.getInt("code");
		mNumHops = bundle.getInt("numHops");
	}

	public void fillInNotifierBundle(Bundle bundle) {
		bundle.putInt("state", mState);
		bundle.putInt("channel", mChannel);
		bundle.putInt("code", mCode);
		bundle.putInt("numHops", mNumHops);
	}

	/**
	 * Only states 0 and 2 have names, and any other value prints as "STATE UNKNOWN!". The other
	 * three fields print as raw numbers, including -1 when unset.
	 */
	public String toString() {
		String stateString = null;
		switch (mState) {
		case STATE_IN_SERVICE:
			stateString = "IN_SERVICE";
			break;
		case STATE_POWER_OFF:
			stateString = "POWER_OFF";
			break;
		default:
			stateString = "STATE UNKNOWN!";
		}

		return stateString + ": chan=" + mChannel + " code=" + mCode
				+ " numHops=" + mNumHops;
	}

}
