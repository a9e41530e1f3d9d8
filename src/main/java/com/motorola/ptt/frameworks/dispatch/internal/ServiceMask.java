/*
 * Defines bit flags for eight dispatch services, codes for thirteen sources, and converters from
 * one service flag to lower-level type, direction and mask-action codes. Each service has an index
 * from 0 to 7 and a flag equal to 1 shifted left by that index, so masks are built by OR-ing
 * flags. The converters and serviceToString match exactly one flag, never a composite.
 * serviceToRilValue and serviceToRilDirection throw IllegalArgumentException for anything else,
 * while the two toString helpers fall back to text that includes the bad value.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * Defines service mask and unmask constants.
 * {@hide }
 */
public class ServiceMask {

    // Service Type
    public static final int RIL_SERVICE_TYPE_CALL_ALERT = 0x00;
    /**
     * Type codes do not follow the index order: group call is 1 and private call is 2, although
     * private call has the lower index, so INCOMING_PRIVATE_CALL (4) maps to 2 and
     * INCOMING_GROUP_CALL (16) maps to 1.
     */
    public static final int RIL_SERVICE_TYPE_GROUP_CALL = 0x01;
    public static final int RIL_SERVICE_TYPE_PRIVATE_CALL = 0x02;
    public static final int RIL_SERVICE_TYPE_CROWDCALL = 0x03;

    // Service Direction
    public static final int RIL_DIR_OUTGOING = 0x00;
    public static final int RIL_DIR_INCOMING = 0x01;

    public static final boolean MASK = true;
    public static final boolean UNMASK = false;

    // Mask Action
    public static final int RIL_STATUS_MASK = 0x00;
    /**
     * Inverted with respect to the booleans above: MASK (true) maps to 0 and UNMASK (false) maps
     * to 1 in maskActionToRilValue.
     */
    public static final int RIL_STATUS_UNMASK = 0x01;

    /**
     * Indices come in pairs per service type, incoming at the even index and outgoing at the odd
     * one; each flag below is derived from its index, so changing an index moves that flag's bit.
     */
    public static final int _INDEX_INCOMING_CALL_ALERT = 0;
    public static final int _INDEX_OUTGOING_CALL_ALERT = 1;
    public static final int _INDEX_INCOMING_PRIVATE_CALL = 2;
    public static final int _INDEX_OUTGOING_PRIVATE_CALL = 3;
    public static final int _INDEX_INCOMING_GROUP_CALL = 4;
    public static final int _INDEX_OUTGOING_GROUP_CALL = 5;
    public static final int _INDEX_INCOMING_CROWD_CALL = 6;
    public static final int _INDEX_OUTGOING_CROWD_CALL = 7;

    public static final int NUM_SERVICES = 8;

    /** Service bitmasks: must be powers of two.  Zero means no services. */
    public static final int INCOMING_CALL_ALERT = 1 << (_INDEX_INCOMING_CALL_ALERT);
    public static final int OUTGOING_CALL_ALERT = 1 << (_INDEX_OUTGOING_CALL_ALERT);
    public static final int INCOMING_PRIVATE_CALL = 1 << (_INDEX_INCOMING_PRIVATE_CALL);
    public static final int OUTGOING_PRIVATE_CALL = 1 << (_INDEX_OUTGOING_PRIVATE_CALL);
    public static final int INCOMING_GROUP_CALL = 1 << (_INDEX_INCOMING_GROUP_CALL);
    public static final int OUTGOING_GROUP_CALL = 1 << (_INDEX_OUTGOING_GROUP_CALL);
    public static final int INCOMING_CROWD_CALL = 1 << (_INDEX_INCOMING_CROWD_CALL);
    public static final int OUTGOING_CROWD_CALL = 1 << (_INDEX_OUTGOING_CROWD_CALL);

    /** Composite voice services mask */
    public static final int ALL_VOICE_SERVICES = INCOMING_PRIVATE_CALL | OUTGOING_PRIVATE_CALL
            | INCOMING_GROUP_CALL | OUTGOING_GROUP_CALL
            | INCOMING_CROWD_CALL | OUTGOING_CROWD_CALL;

    /**
     * ALL_VOICE_SERVICES is 4 | 8 | 16 | 32 | 64 | 128 = 252, so this one is 252 | 2 = 254, which
     * is every service bit except bit 0, the incoming call alert.
     */
    public static final int ALL_VOICE_AND_OUTGOING_CALL_ALERT = ALL_VOICE_SERVICES
            | OUTGOING_CALL_ALERT;

    /** Composite incoming voice services mask */
    public static final int INCOMING_VOICE_SERVICES = INCOMING_PRIVATE_CALL
            | INCOMING_GROUP_CALL | INCOMING_CROWD_CALL;

    /**
     * INCOMING_VOICE_SERVICES is 4 | 16 | 64 = 84, so this one is 84 | 2 = 86.
     */
    public static final int INCOMING_VOICE_AND_OUTGOING_CALL_ALERT = INCOMING_VOICE_SERVICES
            | OUTGOING_CALL_ALERT;

    /**
     * (1 << 8) - 1 = 255 sets bits 0 to 7, one per service; a new service needs a new index and
     * NUM_SERVICES raised to stay inside this mask.
     */
    public static final int ALL_SERVICES = (1 << NUM_SERVICES) - 1;

    /**
     * Equals the number of source codes below, which run from 0 to 12, and sourceToString names
     * each one.
     */
    public static final int NUM_SOURCES = 13;

    /**
     * Sources are consecutive plain numbers, not bit flags like the services above, so they cannot
     * be OR-ed together.
     */
    public static final int SOURCE_PHONE_APP = 0;
    public static final int SOURCE_CROWD_CALL_FEATURE_ENABLE = 1;
    public static final int SOURCE_SCREEN_OR_BUTTON_PRESS = 2;
    public static final int SOURCE_CALL_ALERT_QUEUED = 3;
    public static final int SOURCE_BATT_TEMP_MONITOR = 4;
    public static final int SOURCE_PROVISIONING_APP = 5;
    public static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER = 6;
    public static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL = 7;
    public static final int SOURCE_GC_FEATURE_ENABLE = 8;
    public static final int SOURCE_OMEGA_APP = 9;
    public static final int SOURCE_NOT_IDEN_PHONE_APP = 10;
    public static final int SOURCE_TELEPHONY_MANAGER = 11;
    public static final int SOURCE_SECONDARY_TELEPHONY_MANAGER = 12;

    /**
     * Switches on exact values, so a composite such as 254 falls through to "unknown (254)".
     */
    public static String serviceToString(int service) {
        switch (service) {
            case INCOMING_CALL_ALERT:
                return "INCOMING_CALL_ALERT";
            case OUTGOING_CALL_ALERT:
                return "OUTGOING_CALL_ALERT";
            case INCOMING_PRIVATE_CALL:
                return "INCOMING_PRIVATE_CALL";
            case OUTGOING_PRIVATE_CALL:
                return "OUTGOING_PRIVATE_CALL";
            case INCOMING_GROUP_CALL:
                return "INCOMING_GROUP_CALL";
            case OUTGOING_GROUP_CALL:
                return "OUTGOING_GROUP_CALL";
            case INCOMING_CROWD_CALL:
                return "INCOMING_CROWD_CALL";
            case OUTGOING_CROWD_CALL:
                return "OUTGOING_CROWD_CALL";
        }

        return "unknown (" + service + ")";
    }

    /**
     * Values outside 0 to 12 give text such as "unknown source <13>" rather than an exception.
     */
    public static String sourceToString(int source) {
        switch (source) {
            case SOURCE_PHONE_APP:
                return "PHONE_APP";
            case SOURCE_CROWD_CALL_FEATURE_ENABLE:
                return "CROWD_CALL_FEATURE_ENABLE";
            case SOURCE_SCREEN_OR_BUTTON_PRESS:
                return "SCREEN_OR_BUTTON_PRESS";
            case SOURCE_CALL_ALERT_QUEUED:
                return "CALL_ALERT_QUEUED";
            case SOURCE_BATT_TEMP_MONITOR:
                return "BATT_TEMP_MONITOR";
            case SOURCE_PROVISIONING_APP:
                return "PROVISIONING_APP";
            case SOURCE_MULTI_DISPATCH_SERVICE_LAYER:
                return "MULTI_DISPATCH_SERVICE_LAYER";
            case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL:
                return "MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL";
            case SOURCE_GC_FEATURE_ENABLE:
                return "GC_FEATURE_ENABLE";
            case SOURCE_OMEGA_APP:
                return "OMEGA_APP";
            case SOURCE_NOT_IDEN_PHONE_APP:
                return "NOT_IDEN_PHONE_APP";
            case SOURCE_TELEPHONY_MANAGER:
                return "TELEPHONY_MANAGER";
            case SOURCE_SECONDARY_TELEPHONY_MANAGER:
                return "SECONDARY_TELEPHONY_MANAGER";
        }

        return "unknown source <" + source + ">";
    }

    /**
     * Drops direction and keeps only type: both INCOMING_CROWD_CALL (64) and OUTGOING_CROWD_CALL
     * (128) give 3; a composite or zero throws IllegalArgumentException.
     */
    public static int serviceToRilValue(int service) {
        switch (service) {
            case INCOMING_CALL_ALERT:
            case OUTGOING_CALL_ALERT:
                return RIL_SERVICE_TYPE_CALL_ALERT;
            case INCOMING_PRIVATE_CALL:
            case OUTGOING_PRIVATE_CALL:
                return RIL_SERVICE_TYPE_PRIVATE_CALL;
            case INCOMING_GROUP_CALL:
            case OUTGOING_GROUP_CALL:
                return RIL_SERVICE_TYPE_GROUP_CALL;
            case INCOMING_CROWD_CALL:
            case OUTGOING_CROWD_CALL:
                return RIL_SERVICE_TYPE_CROWDCALL;
        }

        throw new IllegalArgumentException("invalid service: " + service);
    }

    /**
     * Drops type and keeps only direction: OUTGOING_CALL_ALERT (2) gives RIL_DIR_OUTGOING (0) and
     * INCOMING_GROUP_CALL (16) gives RIL_DIR_INCOMING (1); a composite or zero throws.
     */
    public static int serviceToRilDirection(int service) {
        switch (service) {
            case INCOMING_CALL_ALERT:
            case INCOMING_PRIVATE_CALL:
            case INCOMING_GROUP_CALL:
            case INCOMING_CROWD_CALL:
                return RIL_DIR_INCOMING;
            case OUTGOING_PRIVATE_CALL:
            case OUTGOING_GROUP_CALL:
            case OUTGOING_CROWD_CALL:
            case OUTGOING_CALL_ALERT:
                return RIL_DIR_OUTGOING;
        }

        throw new IllegalArgumentException("invalid service: " + service);
    }

    public static int maskActionToRilValue(boolean mask) {
        return mask ? RIL_STATUS_MASK : RIL_STATUS_UNMASK;
    }
}
