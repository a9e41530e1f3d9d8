/*
 * Finds the Bluetooth audio device to use for the voice responder and stores its address. A
 * progress dialog shows on the UI thread while doInBackground starts a helper thread. That thread
 * looks through the connected A2DP profile, or the headset profile when A2DP isn't connected, for
 * a device whose name BluetoothUtils supports. It may then run a BLE scan for a device with the
 * same name that advertises the service UUID. The background thread waits on mScanLock until a
 * callback releases it, the 15 s timeout passes or the task is cancelled. onPostExecute then
 * writes the addresses found to shared preferences.
 */
package com.motorola.ptt.settings.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.thirds.device.aina.AinaBleCharacteristics;
import com.motorola.ptt.util.BluetoothUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.UUID;

class PttVoiceResponderScannerTask extends AsyncTask<Void, String, String> {

    /**
     * Total time doInBackground waits for the profile lookup and BLE scan, in milliseconds.
     */
    private static final long SCAN_TIMEOUT = 15000; // 15s

    private final Context mApplicationContext;
    private final WeakReference<Context> mContextReference;

    private ProgressDialog mProgressDialog;

    /**
     * Guards the wait in doInBackground; callbacks on other threads clear mScanning and notify it
     * to end that wait.
     */
    private final Object mScanLock = new Object();
    private volatile boolean mScanning;

    // The BLE scan's callback, kept so the scan can be stopped when the wait ends.
    private volatile ScanCallback mScanCallback;
    private volatile BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Address of the connected classic device, null when none was found; mLeDeviceAddress is set
     * only by a BLE scan match.
     */
    private String mDeviceAddress;
    private String mLeDeviceAddress;

    PttVoiceResponderScannerTask(Context context) {
        // use a weak reference to prevent memory leak if the activity is destroyed
        // but the task is still in progress
        mContextReference = new WeakReference<>(context);

        // use application context to prevent memory leak if the activity is destroyed
        // but the application is still in use
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs the activity context; if that context is already gone, the task is
        // cancelled before any scanning starts.
        Context context = mContextReference.get();

        if (context != null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(context.getString(
                    R.string.voice_responder_scanner_msg_scanning_bt));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so backing
                    // out of the dialog saves nothing.
                    cancel(true);
                }
            });
            mProgressDialog.show();
        } else {
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        startBtScan(); // asynchronous

        synchronized (mScanLock) {
            // The deadline is fixed once, so a wake-up that does not end the scan re-waits only
            // the time left. Example: woken 6 s in with mScanning still true, it waits the
            // remaining 9 s.
            long endTime = System.currentTimeMillis() + SCAN_TIMEOUT;

            while (mScanning) {
                try {
                    mScanLock.wait(endTime - System.currentTimeMillis());

                    // Reaching the deadline is the only way out of the loop besides a release or
                    // an interrupt.
                    if (System.currentTimeMillis() >= endTime) {
                        mScanning = false;
                    }
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the wait, which then ends at once.
                    mScanning = false;
                }
            }
        }

        // The BLE scan ends with the wait: on a match, the timeout or a cancel. With Bluetooth
        // off the system has already stopped it.
        BluetoothAdapter btAdapter = BluetoothUtils.getBluetoothAdapter();
        if (btAdapter != null && btAdapter.isEnabled()) {
            // Only one of the two callbacks is ever assigned, depending on which scan path ran;
            // both stay null if no BLE scan started.
            if (mScanCallback != null) {
                btAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            if (mLeScanCallback != null) {
                btAdapter.stopLeScan(mLeScanCallback);
            }
        }

        // if no device found, the last released lock contains null in mDeviceAddress,
        // otherwise, a real device address was elected
        return mDeviceAddress;
    }

    /**
     * Runs the profile lookup on a separate thread; getProfileProxy reports the proxy later
     * through the listener, not from this thread.
     */
    private void startBtScan() {
        // Set before the scan thread starts, so a result it finds at once is not overwritten.
        mScanning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BluetoothProfile.ServiceListener profileServiceListener =
                        new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                BluetoothDevice supportedDevice = null;
                                // The first connected device whose name BluetoothUtils supports is
                                // taken; any others are ignored.
                                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                                    if (BluetoothUtils.isSupportedDevice(device.getName())) {
                                        supportedDevice = device;
                                        break;
                                    }
                                }

                                if (supportedDevice != null) {
                                    publishProgress(mApplicationContext.getString(
                                            R.string.voice_responder_scanner_msg_supported_device_found));
                                    onSupportedDeviceFound(supportedDevice);
                                } else {
                                    publishProgress(mApplicationContext.getString(
                                            R.string.voice_responder_scanner_msg_no_device_found));
                                    // Releasing with null makes the task report that no device was
                                    // found.
                                    setDeviceAddressReleasingLock(null);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                                publishProgress(mApplicationContext.getString(
                                        R.string.voice_responder_scanner_msg_no_device_found));
                                // Releases the wait while keeping whatever classic address is
                                // already set.
                                setDeviceAddressReleasingLock(mDeviceAddress);
                            }
                        };

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

                // A2DP is checked first; the headset profile is queried only when no A2DP device
                // is connected.
                if (btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                        BluetoothProfile.STATE_CONNECTED) {
                    btAdapter.getProfileProxy(mApplicationContext, profileServiceListener,
                            BluetoothProfile.A2DP);
                } else if (btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                        BluetoothProfile.STATE_CONNECTED) {
                    btAdapter.getProfileProxy(mApplicationContext, profileServiceListener,
                            BluetoothProfile.HEADSET);
                } else {
                    publishProgress(mApplicationContext.getString(
                            R.string.voice_responder_scanner_msg_no_device_found));
                    setDeviceAddressReleasingLock(null);
                }
            }
        }).start();
    }

    /**
     * Without BLE support or the coarse location grant, the classic address alone is the result.
     * Otherwise the classic address is stored without releasing the wait, and a BLE scan runs. The
     * wait then lasts until a BLE match or the timeout, and on timeout the classic address is
     * still returned with no BLE address.
     */
    private void onSupportedDeviceFound(BluetoothDevice device) {
        boolean hasPermission = ContextCompat.checkSelfPermission(mApplicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!BluetoothUtils.isLeSupported() || !hasPermission) {
            setDeviceAddressReleasingLock(device.getAddress());
            return;
        }

        mDeviceAddress = device.getAddress();

        publishProgress(mApplicationContext.getString(
                R.string.voice_responder_scanner_msg_scanning_ble_devices));

        // next step is to look for a BLE device which matches the same name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanLe(device.getName());
        } else {
            scanLeLegacy(device.getName());
        }
    }

    @TargetApi(21)
    private void scanLe(final String a2dpDeviceName) {
        if (BluetoothUtils.getBluetoothAdapter() != null) {
            BluetoothLeScanner btLeScanner =
                    BluetoothUtils.getBluetoothAdapter().getBluetoothLeScanner();

            // A result must match both the classic device's name and the advertised service UUID.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceName(a2dpDeviceName)
                    .setServiceUuid(new ParcelUuid(AinaBleCharacteristics.BLE_SERVICE_UUID))
                    .build();

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // The callback is kept in mScanCallback by assignment here, so doInBackground can stop
            // this scan when the wait ends.
            btLeScanner.startScan(Collections.singletonList(scanFilter), scanSettings,
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            // Each match releases the wait; a later match before the scan stops
                            // overwrites the stored BLE address.
                            setLeDeviceAddressReleasingLock(result.getDevice().getAddress());
                        }
                    });
        }
    }

    @SuppressWarnings("deprecation")
    private void scanLeLegacy(final String a2dpDeviceName) {
        if (BluetoothUtils.getBluetoothAdapter() != null) {
            BluetoothUtils.getBluetoothAdapter().startLeScan(
                    new UUID[] { AinaBleCharacteristics.BLE_SERVICE_UUID },
                    mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi,
                                             byte[] scanRecord) {
                            // The legacy scan filters only by service UUID, so the name is
                            // compared here; devices with no name are skipped.
                            if (device.getName() != null && device.getName().equals(a2dpDeviceName)) {
                                setLeDeviceAddressReleasingLock(device.getAddress());
                            }
                        }
                    });
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Shows each message from publishProgress in the dialog in the order the messages arrive.
        mProgressDialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(String deviceAddress) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                mApplicationContext).edit();
        // A null address is written too; the Editor treats putString with null as removing the
        // key.
        editor.putString("preference_ptt_voice_responder_address", deviceAddress);
        // The BLE address is written only when a scan matched, so an address saved earlier stays
        // when none is found this time.
        if (!TextUtils.isEmpty(mLeDeviceAddress)) {
            editor.putString("preference_ptt_voice_responder_le_address", mLeDeviceAddress);
        }
        editor.apply();

        mProgressDialog.dismiss();

        // if no device found, the last released lock contains null in mDeviceAddress,
        // otherwise, a real device address was elected
        if (mDeviceAddress == null) {
            Context context = mContextReference.get();

            if (context != null) {
                Toast.makeText(context,
                        R.string.voice_responder_scanner_msg_no_device_found,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The field is written before the release, so the waiting thread reads the new value once it
     * wakes.
     */
    private void setDeviceAddressReleasingLock(String deviceAddress) {
        mDeviceAddress = deviceAddress;
        releaseLock();
    }

    /**
     * Stores the BLE match, then ends the wait the same way as a classic result.
     */
    private void setLeDeviceAddressReleasingLock(String leDeviceAddress) {
        mLeDeviceAddress = leDeviceAddress;
        releaseLock();
    }

    private void releaseLock() {
        // mScanning is cleared before the lock is taken. A release that lands before the waiter
        // starts waiting is still seen, because the loop checks the flag under the lock first.
        mScanning = false;
        synchronized (mScanLock) {
            mScanLock.notifyAll();
        }
    }
}
