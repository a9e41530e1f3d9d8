/*
 * Background service that links one saved Bluetooth push-to-talk accessory to the app's input
 * pipeline. onCreate resolves the device from preferences. onStartCommand builds and starts a
 * matching handler through BluetoothDeviceHandlerFactory, and that handler calls back through the
 * DeviceListener methods here. Button callbacks become local broadcasts tagged with the
 * "accessory" source, volume callbacks adjust the music stream directly, and connection callbacks
 * keep the PTT2 preference in step. The service stops itself when no device is configured, when
 * connecting throws, or when the device disconnects; onDestroy then stops the handler.
 */
package com.motorola.ptt.thirds;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.thirds.device.BluetoothDeviceHandler;
import com.motorola.ptt.thirds.device.BluetoothDeviceHandlerFactory;
import com.motorola.ptt.thirds.device.DeviceListener;
import com.motorola.ptt.util.BluetoothUtils;

import java.io.IOException;

public final class SPPService extends Service implements DeviceListener {

    private static final String TAG = SPPService.class.getSimpleName();

    /**
     * Created at most once per service instance, by startDeviceHandler; it stays null until then,
     * or when the factory finds no match.
     */
    private BluetoothDeviceHandler mDeviceHandler;
    private AudioManager mAudioManager;
    /**
     * Set in onCreate only when an address is saved and an adapter exists; null here makes
     * onStartCommand stop the service at once.
     */
    private BluetoothDevice mDevice;
    /**
     * Whether the connected device reports a second PTT button; decides whether a PTT2 release is
     * sent on disconnect.
     */
    private boolean mHasPtt2;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Runs before the first onStartCommand, so mDevice is already settled when a start request
        // arrives.
        initDevice();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OLog.v(TAG, "onStartCommand");
        if (mDevice != null) {
            try {
                startDeviceHandler();
            } catch (IOException e) {
                OLog.d(TAG, "Could not establish a connection with the BT device.");
                Toast.makeText(getApplicationContext(),
                        getString(R.string.bluetooth_connection_not_established),
                        Toast.LENGTH_SHORT).show();
                // Stopping leads to onDestroy, which stops a handler if one was created before the
                // exception.
                stopSelf();
            }
        } else {
            stopSelf();
        }
        // Returns the base Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is null when no device was configured or the factory found no match.
        if(mDeviceHandler != null) {
            mDeviceHandler.stop();
        }
    }

    private void initDevice() {
        String address;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // With LE support, the LE address takes priority, and the classic address is the fallback
        // when the LE one is missing or empty.
        if(BluetoothUtils.isLeSupported()) {
            address = sharedPrefs.getString("preference_ptt_voice_responder_le_address", null);
            if( TextUtils.isEmpty(address)) {
                address = sharedPrefs.getString("preference_ptt_voice_responder_address", null);
            }
        } else {
            address = sharedPrefs.getString("preference_ptt_voice_responder_address", null);
        }


        if (!TextUtils.isEmpty(address)) {
            BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter();
            if (bluetoothAdapter != null) {
                // getRemoteDevice throws IllegalArgumentException for a malformed hardware
                // address, so the saved string must be a valid address.
                mDevice = bluetoothAdapter.getRemoteDevice(address);
            }
        }
    }

    /**
     * A local broadcast reaches only receivers in this process. The "accessory" extra makes
     * getEventSourceFromIntent pick SOURCE_ACCESSORY, so onPtt1Pressed ends up as a PTT1 press
     * from SOURCE_ACCESSORY.
     */
    private void sendAccessoryBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_event_source",
                "accessory");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPtt1Pressed() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT_DOWN");
    }

    @Override
    public void onPtt1Released() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT_UP");
    }

    @Override
    public void onPtt2Pressed() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT2_DOWN");
    }

    @Override
    public void onPtt2Released() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT2_UP");
    }

    @Override
    public void onAlertPressed() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_ALERT_DOWN");
    }

    @Override
    public void onAlertReleased() {
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_ALERT_UP");
    }

    @Override
    public void onVolumeUpPressed() {
        // Volume buttons skip the broadcast path; each press moves the music stream one step and
        // shows the system volume UI.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void onVolumeDownPressed() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void onDeviceConnected(boolean hasPtt2Button) {
        this.mHasPtt2 = hasPtt2Button;
        updatePtt2Visibility();
    }

    @Override
    public void onDeviceDisconnected() {
        // Releases are sent without checking for a prior press, so a button held at disconnect is
        // not left pressed. A PTT2 release is sent only when the device has that button.
        sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT_UP");
        if (mHasPtt2) {
            sendAccessoryBroadcast("com.motorola.ptt.ACTION_PTT2_UP");
        }
        // stopSelf does not return early, so the flag reset and preference write below still run.
        stopSelf();
        mHasPtt2 = false;
        updatePtt2Visibility();
    }

    private void startDeviceHandler() throws IOException {
        // The null check makes repeated start commands reuse the running handler instead of
        // creating another.
        if (mDevice != null && mDeviceHandler == null) {
            mDeviceHandler = BluetoothDeviceHandlerFactory.createDeviceHandler(this, mDevice, this);
            if (mDeviceHandler != null) {
                mDeviceHandler.start();
            } else {
                // Without a handler no button events arrive; the service is not stopped in this
                // case.
                OLog.e(TAG, String.format("No BluetoothDeviceHandler found to a '%s' device.", mDevice.getName()));
            }
        }
    }

    /**
     * Writes the same key that the BluetoothDeviceHandler constructor writes, so whichever write
     * comes last decides the stored value.
     */
    private void updatePtt2Visibility() {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putBoolean("preference_voice_responder_has_ptt2", mHasPtt2)
                .apply();
    }
}
