/*
 * Picks a handler subclass by the prefix of the device's reported name; it returns null when the
 * name is unavailable or matches no listed prefix.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.motorola.ptt.thirds.device.aina.AinaDeviceHandler;
import com.motorola.ptt.thirds.device.dellking.DellKingBluetoothDeviceHandler;
import com.motorola.ptt.thirds.device.plantronics.PlantronicsDeviceHandler;

public final class BluetoothDeviceHandlerFactory {

    public static BluetoothDeviceHandler createDeviceHandler(Context context, BluetoothDevice device, DeviceListener listener) {
        String deviceName = device.getName();
        // A null name cannot be matched, so no handler is built and SPPService logs an error.
        if (deviceName == null) {
            return null;
        }
        // Prefixes are checked top to bottom with case-sensitive startsWith. The first matching
        // branch wins, and a name that differs only in letter case gets null.
        if (deviceName.startsWith("APTT")) {
            return new AinaDeviceHandler(context, device, listener);
        } else if (deviceName.startsWith("RG RSM") || deviceName.startsWith("H4 Kodiak")) {
            return new PlantronicsDeviceHandler(context, device, listener);
        } else if (deviceName.startsWith("DellKing PTT Kodiak")) {
            return new DellKingBluetoothDeviceHandler(context, device, listener);
        }

        return null;
    }

}
