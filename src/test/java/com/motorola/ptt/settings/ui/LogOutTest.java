/*
 * Logs out through the settings screen while the main screen sits behind it, with local servers in
 * service. The test confirms the dialog and waits for settings to finish. It then checks that the
 * account and the welcome flag are gone and that the last started screen is the welcome screen,
 * which stays open when built from that intent.
 */
package com.motorola.ptt.settings.ui;

import static com.motorola.ptt.LocalServers.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.WelcomeActivity;
import com.motorola.ptt.accounts.AccountHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Log out from the settings of a user in service, with the main screen behind them. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @After
    public void tearDown() throws Exception {
        LocalServers.stop();
    }

    @Test
    public void logOutErasesTheAccountAndItsDataAndShowsTheFirstRunScreen() throws Exception {
        Application app = LocalServers.inService("alice@company.example", "alpha-secret", "55*100*1");
        // The main screen is shown before settings so that the log-out happens with it underneath,
        // as it would for a user.
        show(Robolectric.buildActivity(MainActivity.class));
        ActivityController<SettingsActivity> settings = show(Robolectric.buildActivity(SettingsActivity.class));
        SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_fragment_preferences);
        fragment.findPreference("preference_log_out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waiting for the settings screen to finish marks the end of the log-out, which completes
        // after the dialog's click returns.
        LocalServers.waitFor("the log out", settings.get()::isFinishing);
        assertNull(AccountHelper.getCurrentAccount(app));
        // With the welcome flag removed, the first-run flow is no longer marked complete.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("preferences_welcome_complete"));
        List<Intent> started = LocalServers.startedIntents();
        // Only the last started intent is checked, so screens started earlier in the run do not
        // matter.
        Intent welcome = started.get(started.size() - 1);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // Building the welcome screen from that very intent and seeing it stay open shows it
        // accepts the state the log-out leaves.
        assertFalse(show(Robolectric.buildActivity(WelcomeActivity.class, welcome)).get().isFinishing());
    }
}
