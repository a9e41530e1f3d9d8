package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronStates;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Tracks which maskers mask each service and tells the commands interface when a service's
 * masked state changes.
 */
public class ServiceMaskTracker {
    private static final String TAG = "ServiceMaskTracker";
    /**
     * Index i holds the masker bits for service 1 << i; only indices 0..7 are used here.
     */
    final int[] serviceMaskMatrix = new int[13];
    final DispatchCommandsInterface mDcm;
    final Dispatch.Technology mTech;

    ServiceMaskTracker(DispatchCommandsInterface ril, Dispatch.Technology idenOrTetra) {
        mDcm = ril;
        ril.setServiceMaskTracker(this);
        mTech = idenOrTetra;
    }

    /**
     * Stores one bit per masker for each service, so a service stays masked while any masker masks it.
     *
     * @param isInitiatingPT true to set the masker's bit, false to clear it
     */
    void maskServices(int value, boolean isInitiatingPT, int tetraDelegate) {
        // Each masker owns bit tetraDelegate, which must be 0..30: bit 31 makes the entry negative
        // and the > 0 tests would read it as unmasked. E.g. tetraDelegate 2 sets or clears 4.
        final int m = 1 << tetraDelegate;

        for (int i = 0; i < 8; i++) {
            final int service = 1 << i;
            // Only the low 8 bits of value are examined.
            if ((value & service) > 0) {
                final boolean servicePrevIsMasked = serviceMaskMatrix[i] > 0;

                if (isInitiatingPT) {
                    serviceMaskMatrix[i] |= m;
                } else {
                    serviceMaskMatrix[i] = serviceMaskMatrix[i] & ~m;
                }
                final boolean serviceNowIsMasked = serviceMaskMatrix[i] > 0;

                // mDcm hears only transitions: if maskers 0 and 1 both mask service 4, clearing
                // masker 0 leaves it masked and sends nothing.
                if (servicePrevIsMasked != serviceNowIsMasked) {
                    // only change DCM state is value mask really affecting the service
                    mDcm.maskService(service, serviceNowIsMasked);
                }
            }
        }
    }

    /**
     * Returns whether the given service bit is masked by any masker.
     */
    public boolean isMasked(int service) {
        int index;
        // service must be a single bit from 1 to 128; anything else throws.
        switch (service) {
        case ServiceMask.INCOMING_CALL_ALERT:
            index = ServiceMask._INDEX_INCOMING_CALL_ALERT;
            break;

        case ServiceMask.OUTGOING_CALL_ALERT:
            index = ServiceMask._INDEX_OUTGOING_CALL_ALERT;
            break;

        case ServiceMask.INCOMING_PRIVATE_CALL:
            index = ServiceMask._INDEX_INCOMING_PRIVATE_CALL;
            break;

        case ServiceMask.OUTGOING_PRIVATE_CALL:
            index = ServiceMask._INDEX_OUTGOING_PRIVATE_CALL;
            break;

        case ServiceMask.INCOMING_GROUP_CALL:
            index = ServiceMask._INDEX_INCOMING_GROUP_CALL;
            break;

        case ServiceMask.OUTGOING_GROUP_CALL:
            index = ServiceMask._INDEX_OUTGOING_GROUP_CALL;
            break;

        case ServiceMask.INCOMING_CROWD_CALL:
            index = ServiceMask._INDEX_INCOMING_CROWD_CALL;
            // log masking of the crowd call service outside Omicron state 10
            if (serviceMaskMatrix[index] > 0) {
                if (OmicronStates.getOmicronCurrentState() != 10) {
                    OLog.i(TAG, "isMasked: Incoming crowd call service masked with " + serviceMaskMatrix[index]);
                }
            }
            break;

        case ServiceMask.OUTGOING_CROWD_CALL:
            index = ServiceMask._INDEX_OUTGOING_CROWD_CALL;
            break;

        default:
            throw new IllegalArgumentException("invalid service: " + service);
        }
        return serviceMaskMatrix[index] > 0;
    }

}
