/*
 * One instance per process watches headset connections and forwards each change as a local and an
 * in-package broadcast. The headset proxy arrives asynchronously, so isBluetoothHeasetConnected
 * answers false until the profile service connects; connectAudio and disconnectAudio only start or
 * stop SCO through AudioManager.
 */
package com.motorola.ptt.frameworks.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Tracks the Bluetooth headset and routes PTT audio to it over SCO. Headset connection changes are
 * re-sent as ACTION_BLUETOOTH_STATUS_CHANGED with BLUETOOTH_STATUS_EXTRA 1 (connected) or 0.
 */
public final class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    public static final String ACTION_BLUETOOTH_STATUS_CHANGED =
            "com.motorola.ptt.frameworks.audio.ACTION_BLUETOOTH_STATUS_CHANGED";
    public static final String BLUETOOTH_STATUS_EXTRA = "bluetooth_status";

    private static BluetoothManager sInstance;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private BluetoothHeadset mHeadset;

    private BluetoothManager(Context context) {
        // The application context is kept because the instance lives in a static field and would
        // otherwise hold an activity.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                // getProfileProxy answers through the listener later, so mHeadset stays null right
                // after construction; without an adapter it stays null.
                adapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        mHeadset = (BluetoothHeadset) proxy;
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        mHeadset = null;
                    }
                }, BluetoothProfile.HEADSET);
            }
        } catch (SecurityException e) {
            // Without the permission the manager still works, reporting no headset.
            OLog.w(TAG, "no Bluetooth permission: " + e.getMessage());
        }
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the state extra counts as disconnected, so it is reported as
                // 0.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                Intent status = new Intent(ACTION_BLUETOOTH_STATUS_CHANGED);
                status.putExtra(BLUETOOTH_STATUS_EXTRA,
                        state == BluetoothProfile.STATE_CONNECTED ? 1 : 0);
                // Sent twice, through LocalBroadcastManager and as a system broadcast limited to
                // this package, so receivers registered either way see it.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(status);
                mContext.sendBroadcast(new Intent(status).setPackage(mContext.getPackageName()));
            }
        }, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls ignore their
     * context argument.
     */
    public static synchronized BluetoothManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothManager(context);
        }
        return sInstance;
    }

    public boolean isBluetoothHeasetConnected() {
        // Read into a local once because the service callbacks can set the field to null between
        // the null check and the call.
        BluetoothHeadset headset = mHeadset;
        try {
            return headset != null && !headset.getConnectedDevices().isEmpty();
        } catch (SecurityException e) {
            OLog.w(TAG, "no Bluetooth permission: " + e.getMessage());
            return false;
        }
    }

    public void connectAudio() {
        mAudioManager.startBluetoothSco();
    }

    public void disconnectAudio() {
        mAudioManager.stopBluetoothSco();
    }
}
