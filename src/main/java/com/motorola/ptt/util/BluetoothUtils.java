/*
 * Helpers over the system Bluetooth adapter. They recognise supported PTT accessories by name
 * prefix, report whether such an accessory is bonded, resolve a device name from its address and
 * check for LE hardware. Each call fetches the adapter afresh from the application's
 * BluetoothManager. When the adapter or a name is missing, the helpers return false, an empty list
 * or null.
 */
package com.motorola.ptt.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.motorola.ptt.MainApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothUtils {
  public static final String AINA_BLUETOOTH_NAME = "APTT";
  public static final String RUGGEAR_RSM_BLUETOOTH_NAME = "RG RSM";
  public static final String DELLKING_H3B_KODIAK = "DellKing PTT Kodiak";
  public static final String DELLKING_H4_KODIAK = "H4 Kodiak";
  // Supported PTT devices
  private static final String[] SUPPORTED_DEVICE_NAME = {AINA_BLUETOOTH_NAME,
      RUGGEAR_RSM_BLUETOOTH_NAME, DELLKING_H3B_KODIAK, DELLKING_H4_KODIAK
  };

  public static boolean isSupportedDevice(final String deviceName) {
    boolean supported = false;
    if (deviceName != null) {
      for (String name : SUPPORTED_DEVICE_NAME) {
        // Prefix match, so a name such as "H4 Kodiak 2" also counts; a null name returns false.
        if (deviceName.startsWith(name)) {
          supported = true;
        }
      }
    }
    return supported;
  }

  public static boolean isPttDevicePaired() {
    // True when at least one bonded device has a supported name; false when there is no adapter.
    return !getPairedDevices().isEmpty();
  }

  /**
   * Get paired devices with supported names
   * @return the paired devices
   */
  private static List<BluetoothDevice> getPairedDevices() {
    List<BluetoothDevice> pairedDevices = new ArrayList<>();
    final BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
    if (adapter != null) {
      Set<BluetoothDevice> devices = adapter.getBondedDevices();
      // A null bonded set is treated like an empty one, giving an empty list.
      if (devices != null) {
        for (BluetoothDevice device : devices) {
          if (BluetoothUtils.isSupportedDevice(device.getName())) {
            pairedDevices.add(device);
          }
        }
      }
    }
    return pairedDevices;
  }

  public static BluetoothAdapter getBluetoothAdapter() {
    BluetoothManager manager = (BluetoothManager) MainApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);

    return manager != null ? manager.getAdapter() : null;
  }

  public static String getDeviceName(String deviceAddress) {
    String deviceName = null;

    // The address is checked first because getRemoteDevice throws on a malformed address; an
    // invalid address or missing adapter returns null.
    if (BluetoothAdapter.checkBluetoothAddress(deviceAddress) && getBluetoothAdapter() != null) {
      BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(deviceAddress);
      // May still be null when the remote device's name is not known.
      deviceName = device.getName();
    }

    return deviceName;
  }


  public static boolean isLeSupported() {
    // Reports whether the hardware has LE, whether or not Bluetooth is turned on.
    return MainApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }
}
