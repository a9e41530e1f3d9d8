/*
 * Signs a dispatch user in, stores a voice responder address and starts SPPService for a device
 * whose shadow name and type pick the handler. Each test then feeds that handler one kind of input
 * and checks the key broadcasts that follow. SPP text is written into the handler's connected
 * socket, BLE masks go straight to its GATT callback, and headset events arrive as system
 * broadcasts. keyReceiver records each broadcast as the action without its prefix, a space and the
 * event source, so expected lists read like "PTT_DOWN accessory". The service is destroyed and the
 * database closed after each test.
 */
package com.motorola.ptt.thirds;

import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.thirds.device.BluetoothDeviceHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bluetooth PTT accessories: SPPService connects to the voice responder chosen in the settings,
 * picks the handler for its name, and turns what the device sends (SPP text, a BLE button mask,
 * vendor headset events) into the app's accessory key broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRespondersTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private MainApp app;
    private BluetoothDevice device;
    private ServiceController<SPPService> service;
    /**
     * A copy-on-write list, so the test can read, copy and sort it while broadcasts may still be
     * adding keys.
     */
    private final List<String> keys = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            keys.add(intent.getAction().replace("com.motorola.ptt.ACTION_", "") + " "
                    + intent.getStringExtra("extra_event_source"));
        }
    };

    @Before
    public void setUp() {
        app = DispatchUser.signIn();
        IntentFilter filter = new IntentFilter();
        // Registers down and up for PTT, PTT2 and ALERT, six actions in all.
        for (String key : new String[] {"PTT", "PTT2", "ALERT"}) {
            filter.addAction("com.motorola.ptt.ACTION_" + key + "_DOWN");
            filter.addAction("com.motorola.ptt.ACTION_" + key + "_UP");
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(keyReceiver, filter);
        // commit rather than apply, so the address is written before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_ptt_voice_responder_address", ADDRESS).commit();
        // Each connect sets this device's name and type on its shadow before the service starts.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        // A test that destroys the service itself sets the field to null, so the service is not
        // destroyed twice.
        if (service != null) {
            service.destroy();
        }
        DispatchUser.closeDatabase();
    }

    private BluetoothDeviceHandler connect(String name, int type) {
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        service = Robolectric.buildService(SPPService.class).create().startCommand(0, 1);
        // The handler chosen for the device's name is read from the service's private field, so
        // the tests can drive it directly.
        return ReflectionHelpers.getField(service.get(), "mDeviceHandler");
    }

    private void send(BluetoothDeviceHandler handler, String text) throws Exception {
        // The socket is made and connected off the test's own call, so idleUntil waits until the
        // field is set and connected before anything is written.
        idleUntil(() -> ReflectionHelpers.getField(handler, "mSppBluetoothSocket") != null
                && ((BluetoothSocket) ReflectionHelpers.getField(handler, "mSppBluetoothSocket")).isConnected());
        BluetoothSocket socket = ReflectionHelpers.getField(handler, "mSppBluetoothSocket");
        // Bytes written to the feeder become what the handler reads from the socket, as if the
        // device had sent them.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.US_ASCII));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    private void awaitKeys(int count) {
        // Waits for at least count keys, so a wait passes even if more have come; exact lists are
        // checked afterwards.
        idleUntil(() -> keys.size() >= count);
    }

    @Test
    public void ainaSppCommandsBecomeAccessoryKeysOneButtonAtATime() throws Exception {
        BluetoothDeviceHandler handler = connect("APTT-0042", BluetoothDevice.DEVICE_TYPE_CLASSIC);

        // The first press on this line wins. +PTT=P gives PTT_DOWN, and the other presses while it
        // is held add no key before the release on the next line.
        send(handler, "+PTT=P;+PTTS=P;+PTTE=P\r\n");
        awaitKeys(1);
        // Of this line, only +PTT=R gives a key, PTT_UP.
        send(handler, "+PTTS=R;+PTT=R;+VGS=U\r\n");
        awaitKeys(2);
        // A lone +PTTS press after the release gives PTT2_DOWN and records that the device has a
        // second PTT.
        send(handler, "+PTTS=P\r\n");
        awaitKeys(3);
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("preference_voice_responder_has_ptt2", false));

        // Destroying the service while PTT2 is held must release it.
        service.destroy();
        service = null;
        // The held second PTT is released, and the disconnect that the closed socket brings on
        // the listener thread releases both; the two may come in either order.
        awaitKeys(6);
        assertEquals(List.of("PTT_DOWN accessory", "PTT_UP accessory", "PTT2_DOWN accessory"), keys.subList(0, 3));
        List<String> releases = new ArrayList<>(keys.subList(3, keys.size()));
        Collections.sort(releases);
        assertEquals(List.of("PTT2_UP accessory", "PTT2_UP accessory", "PTT_UP accessory"), releases);
    }

    @Test
    public void dellKingSppCommandsPressAndReleaseTheFirstPtt() throws Exception {
        BluetoothDeviceHandler handler = connect("DellKing PTT Kodiak 7", BluetoothDevice.DEVICE_TYPE_CLASSIC);

        send(handler, "ET=103;ET=102;ET=102\r\n");
        awaitKeys(1);
        send(handler, "ET=103\r\n");
        awaitKeys(2);

        // Across both lines, the first two keys must be one press and one release of the first
        // PTT; later keys are not checked.
        assertEquals(List.of("PTT_DOWN accessory", "PTT_UP accessory"), keys.subList(0, 2));
    }

    @Test
    public void ainaBleButtonMaskPressesTheHighestPriorityButtonUntilReleased() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDeviceHandler handler = connect("APTT-0042", BluetoothDevice.DEVICE_TYPE_LE);
        // The handler's own callback and GATT object are used, so masks can be fed without a real
        // notification.
        BluetoothGattCallback callback = ReflectionHelpers.getField(handler, "mGattCallback");
        BluetoothGatt gatt = ReflectionHelpers.getField(handler, "mBluetoothGatt");
        // Any UUID does here, since the expected keys follow from the value alone.
        BluetoothGattCharacteristic buttons = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

        // 0x05 presses PTT, and 0x85 while PTT is held adds no key. 0x00 releases PTT, 0x03
        // presses ALERT and the last 0x00 releases it: four keys from five masks.
        for (int mask : new int[] {0x05, 0x85, 0x00, 0x03, 0x00}) {
            buttons.setValue(new byte[] {(byte) mask});
            callback.onCharacteristicChanged(gatt, buttons);
        }
        awaitKeys(4);

        assertEquals(List.of("PTT_DOWN accessory", "PTT_UP accessory", "ALERT_DOWN accessory",
                "ALERT_UP accessory"), keys);
    }

    @Test
    public void headsetVendorEventsAreTheTalkAndSosButtons() {
        connect("RG RSM 300", BluetoothDevice.DEVICE_TYPE_CLASSIC);

        // The second TALK 1 while talk is held gives no key. TALK 0 releases PTT, and SOS 1
        // presses ALERT, which is left held.
        for (Object[] event : new Object[][] {{"TALK", 1}, {"TALK", 1}, {"TALK", 0}, {"SOS", 1}}) {
            Intent intent = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                    .addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85")
                    .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, event);
            app.sendBroadcast(intent);
            // Each broadcast is handled on the main looper before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Compared as an exact list, so any extra key fails.
        assertEquals(List.of("PTT_DOWN accessory", "PTT_UP accessory", "ALERT_DOWN accessory"), keys);
    }
}
