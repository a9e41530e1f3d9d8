/*
 * Turns text commands from the headset's serial link into first-PTT press and release events for
 * the device listener. A release is reported only after a matching press, and the device is
 * declared to have a single PTT button.
 */
package com.motorola.ptt.thirds.device.dellking;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.thirds.device.GenericSppBluetoothDeviceHandler;

public final class DellKingBluetoothDeviceHandler extends GenericSppBluetoothDeviceHandler {
  private static final String SPP_FIRST_PTT_PRESSED = "ET=102";
  private static final String SPP_FIRST_PTT_RELEASED = "ET=103";

  /**
   * Command of the press still in progress, or null when no button is held; it blocks repeated
   * presses and releases that have no press.
   */
  private String mLastPressedButton = null;

  public DellKingBluetoothDeviceHandler(Context context,
                                        BluetoothDevice bluetoothDevice,
                                        DeviceListener deviceListener) {
    super(context, bluetoothDevice, deviceListener);
  }

  @Override
  public void stop() {
    super.stop();
    // Cleared so that a press still open when the link stopped cannot block the first press after
    // a restart.
    mLastPressedButton = null;
  }

  @Override
  protected void handleCommand(String command) {
    switch (command) {
      case SPP_FIRST_PTT_PRESSED: {
        // A second ET=102 while a press is open is ignored, so ET=102, ET=102, ET=103 gives
        // exactly one press and one release; any other command falls through the switch unhandled.
        if (mLastPressedButton == null) {
          mLastPressedButton = command;
          mDeviceListener.onPtt1Pressed();
        }
        break;
      }
      case SPP_FIRST_PTT_RELEASED: {
        if (SPP_FIRST_PTT_PRESSED.equals(mLastPressedButton)) {
          mDeviceListener.onPtt1Released();
          mLastPressedButton = null;
        }
        break;
      }
    }
  }

  @Override
  protected BluetoothGattCallback createBluetoothGattCallback() {
    return null;
  }

  @Override
  protected boolean hasPtt2Button() {
    return false;
  }
}
