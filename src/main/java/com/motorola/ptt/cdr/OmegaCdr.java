/*
 * Collects the fields of one call detail record through setters and turns them into a JSON string
 * for upload. The copy constructor duplicates every field, including the -1 termination-reason
 * sentinel. toJson mixes stored fields with values read at serialization time (network operator,
 * network technology, roaming and timezone offset), so the output reflects device state when
 * toJson is called, not when the call happened. OmegaCdrManager names the saved file from the
 * start timestamp.
 */
package com.motorola.ptt.cdr;

import android.content.Context;

import com.motorola.ptt.call.ServerCallType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.TelephonyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OmegaCdr {
    private static final String TAG = OmegaCdr.class.getSimpleName();


    private String mOriginatorAddress;
    private String mTargetAddress;
    private long mCreatedTimestamp;
    private long mStartTimestamp;
    private ServerCallType mInitialCallType;
    private ServerCallType mFinalCallType;
    private long mCallDuration;
    private CdrDirection mDirection;
    /**
     * -1 means no reason was set, and toJson then leaves out terminationCode.
     */
    private int mTerminationReason = -1;

    public OmegaCdr() {
    }

    /**
     * Copies field by field and shares the ServerCallType and CdrDirection enum constants with the
     * source.
     */
    public OmegaCdr(OmegaCdr Cdr) {
        this.mOriginatorAddress = Cdr.getOriginatorAddress();
        this.mTargetAddress = Cdr.getTargetAddress();
        this.mCreatedTimestamp = Cdr.getCreatedTimestamp();
        this.mStartTimestamp = Cdr.getStartTimestamp();
        this.mInitialCallType = Cdr.getInitialCallType();
        this.mFinalCallType = Cdr.getFinalCallType();
        this.mCallDuration = Cdr.getCallDuration();
        this.mTerminationReason = Cdr.getTerminationReason();
        this.mDirection = Cdr.getDirection();
    }

    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    public void setOriginatorAddress(String originatorAddress) {
        this.mOriginatorAddress = originatorAddress;
    }

    private long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.mCreatedTimestamp = createdTimestamp;
    }

    /**
     * Package-private because OmegaCdrManager builds the file name from it.
     */
    long getStartTimestamp() {
        return mStartTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.mStartTimestamp = startTimestamp;
    }

    private ServerCallType getInitialCallType() {
        return mInitialCallType;
    }

    public void setInitialCallType(ServerCallType callType) {
        this.mInitialCallType = callType;
    }

    private ServerCallType getFinalCallType() {
        return mFinalCallType;
    }

    public void setFinalCallType(ServerCallType callType) {
        this.mFinalCallType = callType;
    }

    private long getCallDuration() {
        return mCallDuration;
    }

    public void setCallDuration(long callDuration) {
        this.mCallDuration = callDuration;
    }

    private String getTargetAddress() {
        return mTargetAddress;
    }

    public void setTargetAddress(String targetAddress) {
        this.mTargetAddress = targetAddress;
    }

    private int getTerminationReason() {
        return mTerminationReason;
    }

    public void setTerminationReason(int terminationReason) {
        this.mTerminationReason = terminationReason;
    }

    public CdrDirection getDirection() {
        return mDirection;
    }

    public void setDirection(CdrDirection direction) {
        this.mDirection = direction;
    }

    /**
     * Returns null when a JSONException occurs, and OmegaCdrManager then saves nothing. mDirection
     * must be set before this is called, because getValue is called on it directly.
     */
    String toJson(Context context) {
        String cdrJson = null;
        try {
            JSONObject json = new JSONObject();
            json.put("originatorUfmi", this.mOriginatorAddress);
            JSONArray targetsUfmiArray = new JSONArray();
            // The single target is wrapped in a one-element array under targetsUfmi.
            targetsUfmiArray.put(mTargetAddress);
            json.put("targetsUfmi", targetsUfmiArray);
            // Written as the short code from CdrDirection, so for example Outgoing becomes "MO".
            json.put("direction", mDirection.getValue());
            json.put("startTime", mStartTimestamp);
            // Call types are sent as enum ordinals. org.json's put with a null value removes the
            // key, so an unset type is left out of the output.
            json.put("initialCallType", mInitialCallType != null ? mInitialCallType.ordinal() : null);
            json.put("finalCallType", mFinalCallType != null ? mFinalCallType.ordinal() : null);
            json.put("callDuration", mCallDuration);
            json.put("mccMnc", TelephonyUtils.getNetworkOperator(context));
            if (mTerminationReason != -1 ) {
                json.put("terminationCode", mTerminationReason);
            }
            // Network, roaming and OS are sent as ordinals, so reordering these enums changes the
            // numbers the server receives.
            json.put("network", OmegaCdrUtils.getNetworkTechnologyType(context).ordinal());
            json.put("roamingIndicator", OmegaCdrUtils.getRoamingIndicator(context).ordinal());
            json.put("timezone", OmegaCdrUtils.getCurrentTimezoneOffsetMs());
            json.put("os", OperatingSystem.ANDROID.ordinal());
            json.put("appVersion", "OMEGA-6-10-0-37");
            cdrJson = json.toString();
        } catch (JSONException e) {
            OLog.e(TAG, "Fail to create Cdr Json.", e);
        }
        return cdrJson;
    }

    /**
     * The ordinal order is part of the JSON format: for example, WIFI serializes as 3.
     */
    public enum TechnologyType {
        MOBILE_3G, MOBILE_4G, MOBILE_UNKNOWN, WIFI, UNKNOWN
    }

    /**
     * Serializes as HOME=0, ROAMING=1 and UNKNOWN=2.
     */
    public enum RoamingIndicator {
        HOME, ROAMING, UNKNOWN
    }

    /**
     * toJson writes only ANDROID, which is ordinal 0.
     */
    public enum OperatingSystem {
        ANDROID, IOS, UNKNOWN
    }

    /**
     * Unlike the other enums, direction is sent as its string value, not its ordinal.
     */
    public enum CdrDirection {
        Incoming("MT"), Outgoing("MO");

        private final String mValue;

        CdrDirection(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return this.mValue;
        }
    }
}
