/*
 * A plain value object for a missed dispatch call: call type, remote address, crowd id and
 * timestamp. It is filled through setters, and equality and hashing cover all four fields.
 */
package com.motorola.ptt.frameworks.dispatch;

import com.motorola.ptt.util.PttUtils;

import java.util.Objects;

public class DispatchCallMissedEvent {
	/**
	 * These codes are numbered separately from DispatchManager's call types. Here 3 means group
	 * call, while DispatchManager uses 3 for call alert.
	 */
	public static final int CALL_TYPE_PRIVATE_CALL = 1;
	public static final int CALL_TYPE_GROUP_CALL = 3;
	public static final int CALL_TYPE_FULL_DUPLEX_CALL = 5;
	public static final int CALL_TYPE_CALL_ALERT = 4;
        public static final int CALL_TYPE_CROWD_CALL = 6;

	/**
	 * Starts as CALL_TYPE_PRIVATE_CALL until setCallType changes it.
	 */
	private int mCallType = 1;
	private String mAddress;
	private String mCrowdId;
	private long mTimestamp;

	public int getCallType() {
		return mCallType;
	}

	public String getAddress() {
		return mAddress;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DispatchCallMissedEvent that = (DispatchCallMissedEvent) o;

		if (mCallType != that.mCallType) return false;
		if (mTimestamp != that.mTimestamp) return false;
		if (!Objects.equals(mAddress, that.mAddress)) return false;
		return Objects.equals(mCrowdId, that.mCrowdId);
	}

	@Override
	public int hashCode() {
		int result = mCallType;
		result = 31 * result + (mAddress != null ? mAddress.hashCode() : 0);
		result = 31 * result + (mCrowdId != null ? mCrowdId.hashCode() : 0);
		result = 31 * result + (int)(mTimestamp ^ (mTimestamp >>> 32));
		return result;
	}

	/**
	 * Call alert (4), crowd call (6) and any other value fall through to the bare number. The
	 * crowd id and timestamp are left out of the text.
	 */
	public String toString() {
		String callTypeString = null;
		switch (mCallType) {
		case CALL_TYPE_PRIVATE_CALL:
			callTypeString = "PC";
			break;
		case CALL_TYPE_GROUP_CALL:
			callTypeString = "GC";
			break;
		case CALL_TYPE_FULL_DUPLEX_CALL:
			callTypeString = "FD";
			break;
		default:
			callTypeString = String.valueOf(mCallType);
		}
		return " mCallType:" + callTypeString + " mAddress:" + mAddress
				+ " mAddressType:" + PttUtils.getAddressType(mAddress);
	}

	public void setCallType(int callType) {
		mCallType = callType;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setCrowdId(String crowdId) {
		mCrowdId = crowdId;
	}
	public String getCrowdId() {
		return mCrowdId;
	}

        public long getTimestamp() {
		return mTimestamp;
	}

        public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}
}
