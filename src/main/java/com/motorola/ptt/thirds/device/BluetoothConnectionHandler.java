/*
 * Decides when to start SPPService by watching whether the saved voice responder is connected over
 * the headset profile. start makes an immediate check through a HEADSET profile proxy, then
 * registers ProfileReceiver for ACL connect and disconnect broadcasts. After an ACL connect of the
 * saved device, the receiver polls the shared proxy every half second until it reports the device
 * connected, then starts the service. mProfileProxy is shared by the proxy listener, the polling
 * timer and stop. stop must follow start, because it unregisters the receiver that start
 * registered.
 */
package com.motorola.ptt.thirds.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.thirds.SPPService;
import com.motorola.ptt.util.BluetoothUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothConnectionHandler {

    private static final String TAG = BluetoothConnectionHandler.class.getSimpleName();

    private final Context mContext;
    private BluetoothProfile mProfileProxy;

    public BluetoothConnectionHandler(Context context) {
        // Keeps the application context, so no shorter-lived context passed in is retained.
        mContext = context.getApplicationContext();
    }

    // Check if the voice responder that you want to connect is already connected
    public void start() {
        // The immediate check runs only when the voice responder is activated; the receiver below
        // is registered either way and checks the setting on every broadcast.
        if (isVoiceResponderEnabled()) {
            BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The polling timer can succeed only once this proxy is set.
                    mProfileProxy = proxy;

                    String address = getVoiceResponderAddress();

                    // Covers a device that was already connected before start, for which no new
                    // ACL_CONNECTED broadcast arrives.
                    if(BluetoothUtils.getBluetoothAdapter() != null &&
                            address != null && proxy.getConnectionState(BluetoothUtils.getBluetoothAdapter()
                            .getRemoteDevice(address)) == BluetoothAdapter.STATE_CONNECTED) {
                            startSppService();
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mProfileProxy = null;
                }
            };

            BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
            if (adapter != null) {
                // getProfileProxy answers asynchronously through the listener above.
                adapter.getProfileProxy(mContext, listener, BluetoothProfile.HEADSET);
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mProfileReceiver, filter);
    }

    public void stop() {
        // unregisterReceiver throws IllegalArgumentException if start did not register the
        // receiver first.
        mContext.unregisterReceiver(mProfileReceiver);
        if(BluetoothUtils.getBluetoothAdapter() != null) {
            BluetoothUtils.getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEADSET,
                    mProfileProxy);
        }
        // Cancels any polling still running, so it cannot start SPPService after stop.
        mProfileReceiver.cancelTimer();
        mProfileProxy = null;
    }

    private void startSppService() {
        OLog.d(TAG, "Starting SPPService");
        Intent sppIntent = new Intent(mContext, SPPService.class);
        mContext.startService(sppIntent);
    }

    /**
     * Reads only the classic address key, not the LE address that SPPService prefers when LE is
     * supported.
     */
    private String getVoiceResponderAddress() {
        SharedPreferences defaultPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return defaultPreferences.getString(
                "preference_ptt_voice_responder_address", null);
    }

    private boolean isVoiceResponderEnabled() {
        SharedPreferences defaultPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return defaultPreferences.getBoolean(
                "preference_ptt_voice_responder_activate", false);
    }

    private ProfileReceiver mProfileReceiver = new ProfileReceiver();

    /**
     * Receives ACL broadcasts for every device and acts only on the saved voice responder, and
     * only while it is activated. The ACL link comes up before the headset profile reports a
     * connection, which is why connects are polled.
     */
    private class ProfileReceiver extends BroadcastReceiver {

        private Timer mCheckConnectionTimer;

        /**
         * The first tick runs at once, then one tick every ATTEMPTS_INTERVAL ms. mAttempts passes
         * MAX_ATTEMPTS on the 31st failed tick, about 15 seconds (30 × 500 ms) after the connect.
         */
        private static final int MAX_ATTEMPTS = 30;
        private static final long ATTEMPTS_INTERVAL = 500;

        private int mAttempts;

        @Override
        public void onReceive(Context context, Intent intent) {

            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null) {
                return;
            }

            String deviceAddress = device.getAddress();
            String voiceResponderAddress = getVoiceResponderAddress();

            // A null saved address simply fails equals, so nothing happens.
            if (deviceAddress.equals(voiceResponderAddress) && isVoiceResponderEnabled()) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                    mAttempts = 0;
                    // The TimerTask runs on the Timer's own thread, not on the main thread.
                    mCheckConnectionTimer = new Timer();
                    mCheckConnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (mProfileProxy == null
                                    || mProfileProxy.getConnectionState(device) != BluetoothAdapter.STATE_CONNECTED) {
                                mAttempts++;
                            } else {
                                // Success cancels the timer, so one poll run starts SPPService at
                                // most once.
                                startSppService();
                                cancelTimer();
                            }
                            if (mAttempts > MAX_ATTEMPTS) {
                                cancelTimer();
                            }
                        }
                    }, 0, ATTEMPTS_INTERVAL);
                } else {
                    // The only other registered action is ACL_DISCONNECTED, which ends polling for
                    // that device.
                    cancelTimer();
                }
            }
        }

        /**
         * Calling it again, or before any poll, does nothing.
         */
        private void cancelTimer() {
            if (mCheckConnectionTimer != null) {
                mCheckConnectionTimer.cancel();
                mCheckConnectionTimer = null;
            }
        }
    }

}
