/*
 * Runs each settings sub-screen in Robolectric for a user whom SignedInRest.start signs in before
 * every test and SignedInRest.stop undoes after. Tests build an activity and act through its views
 * or preferences. They then check what was stored: the account password, shared preferences read
 * through prefs, started services, scheduled alarms or rows left in the media table. Bluetooth,
 * power and package state is set on Robolectric shadows before the screen that reads it is built.
 * shown, voiceResponderActivateWithPttConnected, recordedCall and recordings are the helpers that
 * stage input or read results.
 */
package com.motorola.ptt.settings.ui;

import static com.motorola.ptt.repository.SignedInRest.USER;
import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.prefs;
import static com.motorola.ptt.repository.SignedInRest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.repository.SignedInRest;
import com.motorola.ptt.thirds.SPPService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each settings sub-screen doing its own job for a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void signIn() throws Exception {
        SignedInRest.start(USER);
    }

    @After
    public void signOut() throws Exception {
        SignedInRest.stop();
    }

    /**
     * Fragment transactions run on the main looper, so it is idled first. Without that, a fragment
     * just committed would not yet be in content_frame, and null would come back.
     */
    private static Fragment shown(androidx.fragment.app.FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void thePasswordIsChangedOnTheServerFromTheAccountScreen() throws Exception {
        // setup runs create, start and resume, so the account values are on screen with no further
        // steps.
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        assertEquals(USER, ((TextView) info.findViewById(R.id.text_view_uid_value)).getText().toString());
        // The server shown is the local address that the test user is signed in to.
        assertEquals("http://localhost:8080", ((TextView) info.findViewById(R.id.text_view_server_value)).getText().toString());
        tap(info.findViewById(R.id.btn_change_password));
        // The button only asks for an activity; the intent is taken from the shadow and used to
        // build the change screen.
        Intent next = shadowOf(info).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();

        ((EditText) change.findViewById(R.id.old_password_edit)).setText("not-my-password");
        ((EditText) change.findViewById(R.id.new_password_edit)).setText("alpha-secret-2");
        ((EditText) change.findViewById(R.id.confirm_password_edit)).setText("alpha-secret-2");
        // The old password given is not the user's, so the change must fail with a toast and leave
        // the screen open.
        tap(change.findViewById(R.id.ok_button));
        // The answer arrives asynchronously, so awaitUntil polls for the toast text instead of
        // reading it once.
        awaitUntil(() -> app().getString(R.string.wrong_old_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());

        ((EditText) change.findViewById(R.id.old_password_edit)).setText("alpha-secret");
        // Only the old password changes between the two tries, so this try shows that a correct
        // old password alone lets the same new one through.
        tap(change.findViewById(R.id.ok_button));
        awaitUntil(change::isFinishing);
        assertEquals(app().getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The stored account holds the new password once the change succeeds.
        assertEquals("alpha-secret-2", NdmAccount.getCurrentNdmAccount().getPassword());
    }

    @Test
    public void aNewPasswordWithOtherThanLettersDigitsDashAndUnderscoreIsRefused() throws Exception {
        // Built from a plain intent, so this test skips the account screen.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app(), ChangePasswordActivity.class)).setup().get();

        ((EditText) change.findViewById(R.id.old_password_edit)).setText("alpha-secret");
        ((EditText) change.findViewById(R.id.new_password_edit)).setText("alpha;secret");
        ((EditText) change.findViewById(R.id.confirm_password_edit)).setText("alpha;secret");
        // The semicolon is outside letters, digits, dash and underscore. The refusal shows at once
        // as a dialog, with no wait.
        tap(change.findViewById(R.id.ok_button));

        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(change.isFinishing());
        // The stored password is still the old one, so nothing was changed.
        assertEquals("alpha-secret", NdmAccount.getCurrentNdmAccount().getPassword());
    }

    @Test
    public void autoVoiceNoteSwitchesAreKeptAsTheSettingsTheCallsRead() {
        AutoVoiceNoteSettingsActivity activity = Robolectric.buildActivity(AutoVoiceNoteSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(AutoVoiceNoteSettingsActivity.AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG);
        SwitchPreferenceCompat source = fragment.findPreference("preference_auto_voice_note_source_enabled");
        assertFalse(source.isChecked());

        // performClick toggles the switch and saves it as a user's tap would.
        source.performClick();

        // The on state is also kept as the int 1 under another key; the default of 0 makes a
        // missing key fail.
        assertEquals(1, prefs().getInt("preference_source_auto_voice_note", 0));
        // Turning on the source leaves the target setting unwritten.
        assertFalse(prefs().contains("preference_target_auto_voice_note"));
    }

    @Test
    public void theLockedScreenLevelChosenIsStoredAndSummarised() {
        OneTouchSettingsActivity activity = Robolectric.buildActivity(OneTouchSettingsActivity.class).setup().get();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) shown(activity);
        Preference level = list.findPreference("preference_locked_level");
        // With nothing stored, the summary shows the semi-lock level.
        assertEquals(app().getString(R.string.locked_screen_semi_lock), level.getSummary().toString());

        // The click swaps a chooser fragment into content_frame; shown idles the looper, so the
        // swap has happened before the cast.
        level.performClick();
        LockedScreenFragment chooser = (LockedScreenFragment) shown(activity);
        // The click goes to the root view inside the lock radio item.
        chooser.requireView().findViewById(R.id.lockRadio).findViewById(R.id.root).performClick();

        assertEquals("preference_locked_level_locked", prefs().getString("preference_locked_level", null));
        // After the choice the chooser is gone and the list fragment is back, with its summary
        // already updated.
        assertTrue(shown(activity) instanceof OneTouchSettingsFragment);
        assertEquals(app().getString(R.string.locked_screen_lock), level.getSummary().toString());
    }

    // The voice responder screen's activate box, with a PTT device connected over A2DP.
    private CheckBoxPreference voiceResponderActivateWithPttConnected() {
        // Bluetooth state is set on the shadow adapter before the settings activity is built at
        // the end of this helper.
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice ptt = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(ptt).setName("APTT 01");
        // The two devices differ in name and last byte. The car kit comes first in the proxy's
        // list, yet the tests expect the PTT device's address, so the choice does not go by order.
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:DD");
        shadowOf(speaker).setName("Car kit");
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // The A2DP proxy of the platform, of which the scan only asks the connected devices.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, (BluetoothProfile) Proxy.newProxyInstance(
                BluetoothProfile.class.getClassLoader(), new Class<?>[]{BluetoothProfile.class},
                (proxy, method, args) -> "getConnectedDevices".equals(method.getName())
                        ? Arrays.asList(speaker, ptt) : null));
        PttVoiceResponderSettingsActivity activity =
                Robolectric.buildActivity(PttVoiceResponderSettingsActivity.class).setup().get();
        // Returns the checkbox from the fragment in content_frame after shown idles the main
        // looper.
        return ((PreferenceFragmentCompat) shown(activity)).findPreference("preference_ptt_voice_responder_activate");
    }

    @Test
    public void activatingTheVoiceResponderFindsTheConnectedPttDevice() throws Exception {
        // Unlike the BLE scan test, this one does not turn on the LE system feature.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CheckBoxPreference activate = voiceResponderActivateWithPttConnected();

        activate.performClick();

        // The box becomes checked asynchronously once the device is found, hence the poll.
        awaitUntil(activate::isChecked);
        // Of the two connected devices, only the PTT one is saved, although the car kit is listed
        // first.
        assertEquals("00:11:22:AA:BB:CC", prefs().getString("preference_ptt_voice_responder_address", null));
        // Activation also starts SPPService.
        assertEquals(SPPService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    // The low-latency BLE scan for the device's BLE side ends with the wait: on a cancel, and on a match.
    @Test
    public void theBleScanOfTheVoiceResponderStopsOnCancelAndOnAMatch() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the LE feature on, activation also starts a BLE scan, seen here as one registered
        // scan callback.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        CheckBoxPreference activate = voiceResponderActivateWithPttConnected();
        ShadowBluetoothLeScanner scanner = shadowOf(((BluetoothManager) app()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());

        activate.performClick();
        awaitUntil(() -> scanner.getScanCallbacks().size() == 1);
        // Cancelling the wait dialog must unregister the scan callback.
        ShadowDialog.getLatestDialog().cancel();
        awaitUntil(() -> scanner.getScanCallbacks().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the box takes clicks again
        activate.performClick();
        awaitUntil(() -> scanner.getScanCallbacks().size() == 1);
        // A result for a new device is fed straight into the registered callback, as if the
        // scanner had found it.
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:EE"), null, -50, 0));
        awaitUntil(activate::isChecked);
        // The BLE match is saved under its own le_address key, apart from the classic address.
        assertEquals("00:11:22:AA:BB:EE", prefs().getString("preference_ptt_voice_responder_le_address", null));
        // The match ends the scan just as the cancel did.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void theBatterySettingSaysWhetherTheSystemMayStopTheApp() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // This screen's preferences live in content_fragment_preferences rather than
        // content_frame, so shown is not used.
        SwitchPreferenceCompat battery = ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_fragment_preferences)).findPreference("preferences_battery_optimization");
        // Checked means the app is not exempt from battery optimization, so the system may stop
        // it.
        assertTrue(battery.isChecked());
        assertEquals("MotoTalk may be stopped in the background", battery.getSummary().toString());

        // Exempts the app's package on the shadow power manager.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        // The switch picks up the change only on resume, so the pause and resume bring it in.
        settings.pause().resume();

        assertFalse(battery.isChecked());
        assertEquals("MotoTalk keeps running in the background", battery.getSummary().toString());
    }

    /**
     * Inserts an incoming call with a recording stamped age milliseconds in the past. It returns
     * the recording's id for comparison with the ids that recordings reads.
     */
    private long recordedCall(long age) {
        ConversationEvent call = new ConversationEvent();
        call.setType(ConversationEvent.EventType.Call);
        call.setDirection(ConversationEvent.EventDirection.Incoming);
        call.setOriginatorAddress("55*100*2");
        call.setTimestamp(System.currentTimeMillis() - age);
        Media recording = new Media();
        // The path is named by the age, so two calls give two distinct recordings.
        recording.setPath("/recordings/" + age + ".amr");
        assertTrue(new ConversationEventDAO().addEvent(app(), "55*100*2", call, recording));
        return recording.getId();
    }

    /**
     * Reads every _id in the media table; try-with-resources closes the cursor even if a read
     * throws.
     */
    private List<Long> recordings() {
        List<Long> ids = new java.util.ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(NdmContract.MEDIA_URI, new String[]{"_id"},
                null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    // The value stored is the age, in seconds, past which the recorded calls are deleted.
    @Test
    public void keepingRecordingsForADayDeletesOnlyOlderOnes() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two days old, or 172800 s, which is past the one-day limit chosen below.
        recordedCall(2 * 24 * 3600 * 1000L);
        // One hour old, or 3600 s, which is within one day; it is the only id expected to remain.
        long recent = recordedCall(3600 * 1000L);
        RecordPttSettingsActivity activity = Robolectric.buildActivity(RecordPttSettingsActivity.class).setup().get();
        // A dialog comes up when the screen opens; it is dismissed to reach the choices.
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        RadioGroup choices = activity.findViewById(R.id.record_ptt_chooser_radiogroup);
        // The first choice is checked by default.
        assertEquals(choices.getChildAt(0).getId(), choices.getCheckedRadioButtonId());

        // The second choice is one day; picking it closes the screen at once.
        choices.getChildAt(1).performClick();

        assertTrue(activity.isFinishing());
        // 24 * 3600 = 86400 s. The call 172800 s old is past this limit and the 3600 s one is not.
        assertEquals(24 * 3600L, prefs().getLong("preference_record_ptt", 0));
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The deletion runs asynchronously, so the test polls until one row is left.
        awaitUntil(() -> recordings().size() == 1);
        assertEquals(Collections.singletonList(recent), recordings());
    }
}
