/*
 * Describes one crowd call participant's state: a Status parsed from its wire string, a recording
 * flag, and a DroppedReason decoded from a numeric code. The second constructor parses the raw
 * reason code and checks the description only for logging. Only droppedReason can change after
 * construction.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.logger.OLog;

public class CrowdCallParticipantStatus {
    
    private static final String TAG = "CrowdCallParticipantStatus";

    public static enum Status {
        PENDING("pending"), JOINED("joined"), DROPPED("dropped"), INVALID("n/a");

        private final String status;

        private Status(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return status;
        }

        /**
         * Matches are exact and case-sensitive, so "Joined" yields INVALID. Null and "n/a" also
         * yield INVALID.
         */
        public static Status fromString(String statusAsString) {
            if (statusAsString == null) {
                return INVALID;
            }

            if (statusAsString.equals(PENDING.toString())) {
                return PENDING;
            } else if (statusAsString.equals(JOINED.toString())) {
                return JOINED;
            } else if (statusAsString.equals(DROPPED.toString())) {
                return DROPPED;
            } else {
                return INVALID;
            }
        }
    }

    public static enum DroppedReason {

        //Drop codes
        PAGE_REJECT         (0, "page-reject"),            
        RELAY_ERROR         (1, "relay-error"),            
        ABORTED             (2, "aborted"),            
        BOOTED              (3, "booted"),            
        NO_JID              (4, "no-jid"),            
        BAD_JID             (5, "bad-jid"),            
        ACCT_NOT_FOUND      (6, "acct-not-found"),            
        USER_NOT_AVAILABLE  (7, "user-not-available"),            
        NOT_OMICRON_ALLOWED (8, "not-omicron-allowed"),
        NOT_DROPPED         (255, "n/a"); //Not an actual Drop code

        /**
         * Codes 0 to 8 map to their named reasons. Any other value, such as 9 or -1, gives
         * NOT_DROPPED.
         */
        public static DroppedReason fromCode(int code) {
            if (code == PAGE_REJECT.code) {
                return PAGE_REJECT;
            }
            if (code == RELAY_ERROR.code) {
                return RELAY_ERROR;
            }
            if (code == ABORTED.code) {
                return ABORTED;
            }
            if (code == BOOTED.code) {
                return BOOTED;
            }
            if (code == NO_JID.code) {
                return NO_JID;
            }
            if (code == BAD_JID.code) {
                return BAD_JID;
            }
            if (code == ACCT_NOT_FOUND.code) {
                return ACCT_NOT_FOUND;
            }
            if (code == USER_NOT_AVAILABLE.code) {
                return USER_NOT_AVAILABLE;
            }
            if (code == NOT_OMICRON_ALLOWED.code) {
                return NOT_OMICRON_ALLOWED;
            }
            return NOT_DROPPED;
        }

        public final String description;
        public final int code;

        private DroppedReason(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }

    public final boolean recordingCall;
    public final Status status;
    public DroppedReason droppedReason;

    public CrowdCallParticipantStatus(Status status) {
        this.status = status;
        this.recordingCall = false;
        this.droppedReason = DroppedReason.NOT_DROPPED;
    }

    /**
     * A null reasonCode leaves NOT_DROPPED. A non-numeric code such as "x" is logged and falls
     * back to 255, which decodes to NOT_DROPPED. The reason is decoded whatever the status is.
     */
    public CrowdCallParticipantStatus(Status status, String reasonCode, String description,
            boolean recordingCall) {
        this.status = status;
        this.recordingCall = recordingCall;
        this.droppedReason = DroppedReason.NOT_DROPPED;
        
        if (reasonCode == null) {
            return;
        }

        int code = DroppedReason.NOT_DROPPED.code;
        try {
            code = Integer.parseInt(reasonCode);
        } catch (NumberFormatException e) {
            OLog.e(TAG, e.getMessage());
        }
        
        droppedReason = DroppedReason.fromCode(code);
        // A mismatched or null description is only logged. For example, code "0" with "rejected"
        // still gives PAGE_REJECT.
        if (!droppedReason.description.equals(description)) {
            OLog.d(TAG, "Unknown crowdcall participant status description " + description);
        }
    }
}
