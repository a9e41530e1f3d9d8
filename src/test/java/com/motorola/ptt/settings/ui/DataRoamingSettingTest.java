/*
 * Tests the setting that allows PTT while data roaming, with local servers. The test first puts
 * the app in service. It then makes the active network a connected mobile network that reports
 * roaming and broadcasts the connectivity change, and waits until dispatch is back in service on
 * that network. Then it opens the settings screen and flips the roaming switch off and on. It
 * answers each warning positively and waits for the dispatch state to drop and then return.
 * inService reads the state straight from the app instance, so every wait polls the live dispatch
 * state and not the UI.
 */
package com.motorola.ptt.settings.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * PTT while the phone is in data roaming: turning the setting off, once confirmed, takes dispatch
 * off the roaming network; turning it back on, once confirmed, brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRoamingSettingTest {

    @After
    public void tearDown() throws Exception {
        LocalServers.stop();
    }

    private static boolean inService() {
        // Only a dispatch state of 0 counts as in service here; any other value counts as out of
        // service.
        return MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() == 0;
    }

    /** The user flips the switch and answers the warning with its positive button. */
    private static void flipAndConfirm(SwitchPreferenceCompat roaming) {
        // Idling the main looper lets the click's warning dialog be shown before it is read as the
        // latest dialog.
        roaming.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void turningPttInRoamingOffTakesDispatchDownUntilItIsTurnedBackOn() throws Exception {
        // The app is brought into service first, so the roaming network below is met by a running
        // dispatch service.
        Application app = LocalServers.inService("alice@company.example", "alpha-secret", "55*100*1");
        // The flag is preset to true so that the switch starts checked, as asserted below; commit
        // writes it synchronously, before the settings screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_data_roaming_flag", true).commit();
        // ShadowNetworkInfo.newInstance has no roaming argument, so the roaming flag is set
        // afterwards through reflection.
        NetworkInfo roamingMobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(roamingMobile, "setRoaming",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Making the roaming network the active one and then broadcasting the connectivity action
        // lets the app's receivers see the change as they would on a device.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roamingMobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Passing this wait shows that with the setting on, dispatch stays in service while
        // roaming, which is the state the switch then changes.
        LocalServers.waitFor("the service on the roaming network", DataRoamingSettingTest::inService);

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The try block makes the settings screen close even when a wait fails or times out.
        try {
            SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager()
                    .findFragmentById(com.motorola.ptt.R.id.content_fragment_preferences);
            SwitchPreferenceCompat roaming = fragment.findPreference("preferences_data_roaming_flag");
            assertTrue(roaming.isChecked());

            // The first flip turns the setting off, which takes the service down while roaming;
            // the second turns it on again.
            flipAndConfirm(roaming);
            LocalServers.waitFor("the service down", () -> !inService());
            flipAndConfirm(roaming);
            LocalServers.waitFor("the service back", DataRoamingSettingTest::inService);
        } finally {
            // The screen leaves the account's status observers as it does on a device.
            LocalServers.close(settings);
        }
    }
}
