/*
 * Parses a JSON array of missed-call records into a set of immutable MissedCallInfo values, one
 * value per timestamp. buildFromJson walks the outer array and hands each object to
 * createMissedCalls. createMissedCalls splits each event entry's comma-separated time list into
 * separate instances and picks a ServerCallType by ordinal. Parse errors are logged and swallowed,
 * so callers get a non-null set that may be partial. Equality uses only event time, originator and
 * event type, so records that differ only in address or conversation id collapse into one set
 * entry.
 */
package com.motorola.ptt.frameworks.dispatch.internal.missedcalls;

import com.motorola.ptt.call.ServerCallType;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissedCallInfo {
    private static final String TAG = "MissedCallInfo";

    private final String mOriginator;
    /**
     * Holds the "address" value, or the originator when the JSON has no "address" key.
     */
    private final String mAddress;
    /**
     * Epoch-style millisecond value parsed from one token of a "time" list.
     */
    private final long mEventTime;
    private final ServerCallType mEventType;
    /**
     * Kept for callers, but left out of equals and hashCode.
     */
    private final String mConversationId;

    private MissedCallInfo(String originator, String address, long eventTime, String conversationId, ServerCallType eventType) {
        this.mOriginator = originator;
        this.mEventTime = eventTime;
        this.mEventType = eventType;
        this.mAddress = address;
        this.mConversationId = conversationId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getOriginator() {
        return mOriginator;
    }

    public long getEventTime() {
        return mEventTime;
    }

    public ServerCallType getEventType() {
        return mEventType;
    }

    public static Set<MissedCallInfo> buildFromJson(String jsonStringMissedCalls) {
        Set<MissedCallInfo> missedCalls = new HashSet<MissedCallInfo>();
        // A null input gives an empty set without logging anything.
        if (jsonStringMissedCalls != null) {
            try {
                // A malformed top-level string throws here, so the method returns an empty set.
                JSONArray jsonArray = new JSONArray(jsonStringMissedCalls);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object element throws and ends the loop, but entries added from
                    // earlier elements are kept.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    missedCalls.addAll(createMissedCalls(jsonObject));
                }
            } catch (JSONException e) {
                OLog.e(TAG, "Error parsing missed call json", e);
            }
        }
        return missedCalls;
    }

    public static Set<MissedCallInfo> createMissedCalls(JSONObject jsonObject) {
        Set<MissedCallInfo> missedCalls = new HashSet<MissedCallInfo>();
        try {
            String originator = jsonObject.getString("originator");
            String address = jsonObject.optString("address", originator);
            String conversationId = jsonObject.getString("conversationId");
            // "eventTime" is read as a string and then parsed again as its own JSON array of
            // {time, event} objects.
            JSONArray eventTime = new JSONArray(jsonObject.getString("eventTime"));
            for (int i = 0; i < eventTime.length(); i++) {
                JSONObject event = eventTime.getJSONObject(i);
                // For example, "1000,2000" yields two instances that share one event type; an
                // empty "time" yields one empty token, which fails to parse below and is skipped.
                String[] timestamps = event.getString("time").split(",");
                int eventType = event.getInt("event");
                for (String timeStamp : timestamps) {
                    try {
                        long timeInMillis = Long.parseLong(timeStamp);
                        // The event number is used as an enum ordinal. For example, 0 selects the
                        // first ServerCallType constant, and a negative number or one at least the
                        // constant count throws.
                        MissedCallInfo missedCallInfo = new MissedCallInfo(originator, address, timeInMillis, conversationId,
                                ServerCallType.values()[eventType]);
                        missedCalls.add(missedCallInfo);
                    } catch (NumberFormatException e) {
                        OLog.e(TAG, "Could not convert missed call timestamp", e);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        OLog.e(TAG, "Unknown missed call event type " + eventType, e);
                    }
                }
            }
        } catch (JSONException e) {
            // A missing required key ends parsing of this object; instances built before the
            // failure are still returned.
            OLog.e(TAG, "Error parsing missed call json", e);
        }
        return missedCalls;
    }

    @Override
    public String toString() {
        return "MissedCallInfo{" + "mEventTime=" + mEventTime + ", mOriginator='" + mOriginator + '\'' + ", mEventType=" + mEventType
                + ", mConversationId" + mConversationId + ""
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MissedCallInfo that = (MissedCallInfo) o;

        // Compares only time, originator and type, which is how duplicates reported across events
        // or objects merge in the HashSet.
        if (mEventTime != that.mEventTime) {
            return false;
        }
        if (!Objects.equals(mOriginator, that.mOriginator)) {
            return false;
        }
        return mEventType == that.mEventType;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XOR of its halves, then mixes in the same two
        // fields equals checks, keeping hashCode consistent with equals.
        int result = (int) (mEventTime ^ (mEventTime >>> 32));
        result = 31 * result + (mOriginator != null ? mOriginator.hashCode() : 0);
        result = 31 * result + (mEventType != null ? mEventType.hashCode() : 0);
        return result;
    }
}
