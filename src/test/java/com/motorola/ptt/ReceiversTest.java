/*
 * Robolectric tests of the widget toggle, MainReceiver's boot and shutdown handling, the
 * device-user switch broadcasts and a talkgroup join. The widget and user-switch tests run against
 * the local servers through LocalServers, and tearDown stops them after every test. The boot test
 * only fakes a signed-in state. The talkgroup test uses DispatchUser's own setup and closes its
 * service and database in a finally block.
 */
package com.motorola.ptt;

import static com.motorola.ptt.LocalServers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.util.PttUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.RestServer;

/**
 * The on/off home-screen widget, MainReceiver's system broadcasts and talkgroup joins, and the device
 * user switches.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether or not it started servers, so no port or override carries
        // into the next one.
        LocalServers.stop();
    }

    /** What the widget's click PendingIntent sends. */
    private static void tap(Application app) {
        // The explicit class sends the broadcast only to SwitchWidget; idling the looper
        // afterwards lets its work finish before the test checks.
        app.sendBroadcast(new Intent(SwitchWidget.SWITCHWIDGET_ACTION_CLICK).setClass(app, SwitchWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWidgetOpensTheAppWithoutAnAccountAndOtherwiseSwitchesTheServiceOnAndOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no account yet, a tap only opens the app: started asserts that MainActivity was the
        // next screen started.
        tap(app);
        started(MainActivity.class);

        LocalServers.start("55*100*1", "alpha-secret");
        RestServer.setSubscriptionState("55*100*1", "ACTIVE");
        LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        // The service stays off, so the first tap below is what turns it on.
        NdmAccount.setNdmEnabled(false);
        MainApp.getInstance().startMainService();
        // The daily registration alarm, which XMPP waits for.
        app.sendBroadcast(new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION").setClass(app, MainReceiver.class));
        LocalServers.waitFor("the config registration", () -> PreferenceManager.getDefaultSharedPreferences(app)
                .getString("preference_config_reg_initial_complete", "").equals("true"));

        // The first tap with an account switches the service on; the second, once the service is
        // up, switches it off again.
        tap(app);
        assertTrue(NdmAccount.getNdmEnabled());
        LocalServers.waitFor("the service", () -> MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() == 0);
        tap(app);
        assertFalse(NdmAccount.getNdmEnabled());
    }

    @Test
    public void bootStartsTheServiceAndTurnsItBackOnIfAnUpgradeTookItDown() {
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The state an upgrade leaves: the service off but remembered as on, plus a volume-boost
        // warning flag.
        prefs.edit().putBoolean("service_enabled", false).putBoolean("preference_upgrade_was_service_enabled", true)
                .putBoolean("preference_vol_boost_warning", true).commit();

        // Called directly rather than broadcast, so it runs synchronously and its service start is
        // already in the shadow's queue.
        new MainReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Boot switches the service back on and removes both upgrade markers.
        assertTrue(prefs.getBoolean("service_enabled", false));
        assertFalse(prefs.contains("preference_upgrade_was_service_enabled"));
        assertFalse(prefs.contains("preference_vol_boost_warning"));

        // Shutdown clears the upgrade-completed flag that signedIn stored.
        new MainReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(prefs.contains("preference_upgrade_completed"));
    }

    @Test
    public void anotherDeviceUserInTheForegroundTakesDispatchDownUntilThisUserReturns() throws Exception {
        // inService has already waited for the service, so the first wait below starts from a
        // running service.
        Application app = LocalServers.inService("alice@company.example", "alpha-secret", "55*100*1");

        app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        // Each wait idles the main looper, which delivers the broadcast sent just before it.
        LocalServers.waitFor("the service down", () -> MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() != 0);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        LocalServers.waitFor("the service back", () -> MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() == 0);
    }

    @Test
    public void aTalkgroupJoinedFromTheRecentsBecomesTheAccountsTalkgroup() throws Exception {
        MainApp app = DispatchUser.signIn();
        DispatchUser.startMainService();
        try {
            DispatchUser.registerOnNdm();
            PttUtils.joinGroup(app, "5");
            // Idles until the account's talkgroup reads "5". The finally block stops the service
            // and closes the database even when this wait fails, so the next test does not find
            // them open.
            DispatchUser.idleUntil(() -> "5".equals(NdmAccount.getCurrentNdmAccount().getTalkgroup()));
        } finally {
            DispatchUser.stopMainService();
            DispatchUser.closeDatabase();
        }
    }
}
