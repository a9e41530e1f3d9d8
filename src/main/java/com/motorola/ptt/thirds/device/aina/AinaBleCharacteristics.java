/*
 * Holds the UUIDs a BLE client uses to find the AINA button service and, inside that service, the
 * characteristic for button notifications.
 */
package com.motorola.ptt.thirds.device.aina;

import java.util.UUID;

/**
 * GATT identifiers of the AINA voice responder's button service. The vendor's values are not part
 * of this code base; these placeholders stand in for them and must be replaced with the ones from
 * the vendor's BLE documentation before a real device can be used over BLE.
 */
public final class AinaBleCharacteristics {
    public static final UUID BLE_SERVICE_UUID =
            UUID.fromString("f5ce8d9d-d759-4bf1-8e2c-725c713153e8");

    /**
     * The private constructors stop anyone from creating these holders; only their constants are
     * used.
     */
    private AinaBleCharacteristics() {
    }

    /**
     * The characteristic that notifies the one-byte button mask.
     */
    public static final class AinaBleButtons {
        /**
         * This characteristic is looked up inside the service named by BLE_SERVICE_UUID.
         */
        public static final UUID BUTTONS_UUID =
                UUID.fromString("20153ee6-0e97-43df-852c-256545566850");

        private AinaBleButtons() {
        }
    }
}
