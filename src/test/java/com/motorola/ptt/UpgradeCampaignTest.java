package com.motorola.ptt;

import static com.motorola.ptt.LocalServers.show;
import static com.motorola.ptt.LocalServers.started;
import static com.motorola.ptt.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Upgrade campaigns of the config registration: a forced upgrade takes the service down and keeps
 * its dialog up until a later registration lifts it. The campaigns come from a small HTTP answer
 * here, on a free port set as the config registration address (OmicronServer sends none).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCampaignTest {
    private final Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private volatile String campaign;
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The alarm that MainReceiver turns into a registration. */
    private void register(String id, String action) {
        campaign = "<config-registration><RetryInterval>0</RetryInterval><Id>" + id + "</Id><Action>" + action
                + "</Action><Title>" + b64("Version 7") + "</Title><InstructionMsg>" + b64("Please upgrade")
                + "</InstructionMsg><Type>APP</Type></config-registration>";
        app.sendBroadcast(new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION").setClass(app, MainReceiver.class));
    }

    @Test
    public void aForcedUpgradeKeepsTheServiceOffUntilALaterRegistrationLiftsIt() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = campaign.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        prefs.edit().putString("preference_config_registration_server_address",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/config-registration").commit();

        register("7", "FORCE_UPGRADE");
        waitFor("the forced upgrade", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(NdmAccount.getNdmEnabled());
        assertTrue(prefs.contains("preference_config_reg_force_instruction"));
        started(SettingsActivity.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        Intent upgrade = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        ActivityController<UpgradeActivity> screen = show(Robolectric.buildActivity(UpgradeActivity.class, upgrade));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Version 7", shadowOf(dialog).getTitle().toString());

        register("8", "NOACTION");
        waitFor("the lifted upgrade", () -> NdmAccount.getNdmEnabled());
        assertFalse(prefs.contains("preference_config_reg_force_instruction"));
        waitFor("the upgrade screen to close", () -> screen.get().isFinishing());
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .noneMatch(n -> n.contentIntent == notice.contentIntent));
    }
}
