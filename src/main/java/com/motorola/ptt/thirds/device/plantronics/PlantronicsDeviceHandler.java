/*
 * Supplies the vendor id 0x55 to the generic Bluetooth handler and declares that this headset has
 * no second PTT button, so only the first PTT button is handled.
 */
package com.motorola.ptt.thirds.device.plantronics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.thirds.device.GenericBluetoothDeviceHandler;

public final class PlantronicsDeviceHandler extends GenericBluetoothDeviceHandler {
  public PlantronicsDeviceHandler(Context context,
                                  BluetoothDevice bluetoothDevice,
                                  DeviceListener deviceListener) {
    super(context, bluetoothDevice, deviceListener);
  }

  @Override
  protected int getHeadsetVendorId() {
    return 0x55;
  }

  @Override
  protected boolean hasPtt2Button() {
    return false;
  }
}
