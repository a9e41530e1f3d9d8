/*
 * Holds the result of an Omicron config registration: an optional campaign message and a retry
 * interval that defaults to 1440. MessageType maps a text key to CARRIER or APP.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import com.motorola.ptt.campaign.CampaignMessage;

import java.util.HashMap;
import java.util.Map;

public class OmicronConfigRegistrationResult {
    /**
     * Message type
     */

    public enum MessageType {
        CARRIER("CARRIER"),
        APP("APP");

        private final CharSequence mStringKey;
        private static Map<CharSequence, MessageType> sMap = null;

        private MessageType(String key) {
            mStringKey = key.toUpperCase();
        }

        /**
         * Matching ignores case and unknown keys fall back to APP, so "carrier" gives CARRIER and
         * "other" gives APP; a null input throws.
         */
        public static MessageType getType(CharSequence in) {
            final String key = in.toString().toUpperCase();
            MessageType type = APP;

            // The lookup map is built on the first call and then reused.
            if (sMap == null) {
                initMap();
            }

            if (sMap.containsKey(key)) {
                type = sMap.get(key);
            }

            return type;
        }

        private static void initMap() {
            sMap = new HashMap<>(values().length);

            for (MessageType type : values()) {
                sMap.put(type.mStringKey, type);
            }
        }

    }

    private CampaignMessage mCampaignMessage;
    private int mRetryInterval = 1440;

    public OmicronConfigRegistrationResult() {}

    public void setCampaignMessage(CampaignMessage msg) {
        mCampaignMessage = msg;
    }

    public CampaignMessage getCampaignMessage() {
        // When nothing was set, each call returns a new empty message without storing it, so
        // callers never receive null.
        if (mCampaignMessage == null) {
            return new CampaignMessage();
        }
        return mCampaignMessage;
    }

    public int getRetryInterval() {
        return mRetryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        mRetryInterval = retryInterval;
    }
}
