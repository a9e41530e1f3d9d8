/*
 * Drives the push service directly with hand-built messages, then checks what it changed in the
 * default shared preferences, the workday table and static state on MainApp. Each push carries its
 * JSON under a "payload" key next to a "from" sender. The tests expect only messages from the
 * sender in the app's own Firebase options to take effect. The last test shows the launcher screen
 * twice and checks which remote config defaults it copies into the settings, and that account
 * creation depends on the device model.
 */
package com.motorola.ptt.firebase;

import static com.motorola.ptt.LocalServers.show;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.schedule.FeatureRepository;
import com.motorola.ptt.schedule.workday.dao.WorkdayDao;
import com.motorola.ptt.schedule.workday.model.Workday;
import com.motorola.ptt.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

/**
 * Push messages (one data value holding JSON, from the app's sender only) and the remote config
 * defaults that the launcher screen copies into the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndRemoteConfigTest {

    /** FCM puts the sender of the app's own Firebase options in a message's from. */
    private static String appSender() {
        // Reads the sender id from the Firebase options built from the app's resources, which is
        // the value a genuine message's from holds.
        return FirebaseOptions.fromResource(RuntimeEnvironment.getApplication()).getGcmSenderId();
    }

    /**
     * A new service instance is built and created for every push, so no state held in one instance
     * carries over to the next message.
     */
    private static void push(String from, String json) {
        Bundle message = new Bundle();
        message.putString("from", from);
        message.putString("payload", json);
        // create() runs the service's onCreate before the message is handed to it, as the platform
        // would.
        Robolectric.buildService(PushNotificationService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void anActiveAccountStatusFromTheAppsSenderLiftsTheSubscriptionNotice() {
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeds a billing-issue status so that hasSubscriptionError starts out true.
        prefs.edit().putString("preference_subscription_status", "naturalPersonBillingIssue").commit();

        // An Active status from a foreign sender must change nothing, and a Suspended status from
        // the app's sender keeps the error; only the final Active from the app's sender clears it.
        push("another-sender", "{\"ACCOUNT_STATUS\":\"Active\"}");
        assertTrue(AccountUtils.hasSubscriptionError(app));
        push(appSender(), "{\"ACCOUNT_STATUS\":\"Suspended\"}");
        assertTrue(AccountUtils.hasSubscriptionError(app));

        push(appSender(), "{\"ACCOUNT_STATUS\":\"Active\"}");
        assertFalse(AccountUtils.hasSubscriptionError(app));
    }

    @Test
    public void aFeatureListSwitchesEachNamedFeatureAndKeepsTheCompany() {
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Survey Report has no "enabled" key, and the test expects 0 for it: a missing flag is
        // stored like false, while Task's true is stored as 1.
        push(appSender(), "{\"features\":[{\"name\":\"Workday\",\"enabled\":false},"
                + "{\"name\":\"Task\",\"enabled\":true},{\"name\":\"Survey Report\"}],\"company\":\"Acme\"}");

        // Workday is stored as the ordinal of a WorkdayState, not as a 0 or 1 flag.
        assertEquals(FeatureRepository.WorkdayState.DISABLED.ordinal(), prefs.getInt("preference_work_day_status", -1));
        assertEquals(1, prefs.getInt("preference_task_status", -1));
        assertEquals(0, prefs.getInt("preference_survey_report_status", -1));
        assertEquals("Acme", prefs.getString("preference_company_name", null));
    }

    @Test
    public void aWorkdayRemovalDeletesEachOfItsDates() throws Exception {
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        WorkdayDao workdays = AppDatabase.getInstance(app).workdayDao();
        // Seeds both dates the push will name, so an empty table afterwards shows each date was
        // deleted.
        onWorker(() -> workdays.insert(Arrays.asList(new Workday("2024-05-01"), new Workday("2024-05-02"))));

        push(appSender(), "{\"operation\":\"remove-workday\",\"dates\":[\"2024-05-01\",\"2024-05-02\"]}");
        // The deletion finishes after the push returns, so the table is polled until it is empty;
        // the lambda cannot throw checked exceptions, so worker failures are rethrown as
        // AssertionError.
        awaitUntil(() -> {
            try {
                return onWorker(workdays::selectAll).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theLauncherCopiesTheRemoteDefaultsAndOffersAccountCreationOnListedDevicesOnly() {
        // Nobody signs in here; the launcher runs on the bare Robolectric application.
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        show(Robolectric.buildActivity(MainActivity.class));
        // Showing the launcher is what copies these remote config defaults into the preferences
        // and MainApp.
        assertEquals("trial.app-service.example", prefs.getString("preference_create_account_url", null));
        assertEquals("http://tools.vendor.example/ping", MainApp.getTestConnectionUrl());
        assertFalse(MainApp.hasCreateAccount());

        // Changing the model and showing the launcher again re-evaluates whether account creation
        // is offered.
        ShadowBuild.setModel("Defy Mini");
        show(Robolectric.buildActivity(MainActivity.class));
        assertTrue(MainApp.hasCreateAccount());
    }
}
