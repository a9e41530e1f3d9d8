/*
 * Drives a whole upgrade campaign against the local servers. A signed-in client that reports an
 * older version gets a forced upgrade on its config registration, follows the upgrade notification
 * into UpgradeActivity, downloads the new build and is offered the install. It then registers
 * again as the newer version, and the campaign is lifted. installed sets the version the
 * registration reports and register fires the registration alarm, so each register call must come
 * after the installed call it depends on. The default SharedPreferences hold the force instruction
 * while the campaign stands, and the notice's content intent is what leads to the upgrade screen.
 */
package com.motorola.ptt;

import static com.motorola.ptt.LocalServers.show;
import static com.motorola.ptt.LocalServers.started;
import static com.motorola.ptt.LocalServers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.settings.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import localserver.RestServer;

/**
 * Upgrade campaigns of the config registration: OmicronServer gives a client older than the latest
 * version a forced upgrade, which takes the service down and keeps its dialog up; Upgrade downloads
 * the new version from portal.example (this machine, through the JVM's hosts file) and offers to
 * install it; the registration of the upgraded client lifts the campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCampaignTest {
    /**
     * The preferences and the package manager used below both come from the test's Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() throws Exception {
        // Stops the local servers after every test, so the next test starts with none running.
        LocalServers.stop();
    }

    /** The installed client's version, which the registration carries. */
    private void installed(String version) {
        // Changes versionName in place in the package info that Robolectric's package manager
        // keeps for the app's own package, and the registration then reports it; the value holds
        // until the next call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
    }

    /** The alarm that MainReceiver turns into a registration, the last one being due again. */
    private void register() {
        // Clears the stored registration so that the alarm below counts as due again, which the
        // second registration of the test relies on.
        OmicronConfigRegistration.clearConfigRegistration();
        // The alarm's action is sent explicitly to MainReceiver, so only that receiver handles it.
        app.sendBroadcast(new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION").setClass(app, MainReceiver.class));
    }

    @Test
    public void anOlderClientIsForcedToUpgradeDownloadsTheNewVersionAndIsLetInOnceUpgraded() throws Exception {
        // Starts the servers for one subscriber and secret, marks the subscription active and
        // signs that subscriber in, so the registration below comes from a signed-in, subscribed
        // client.
        LocalServers.start("55*100*1", "alpha-secret");
        RestServer.setSubscriptionState("55*100*1", "ACTIVE");
        LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        installed("OMEGA-6-10-0-36");
        register();
        // waitFor polls until an activity start is recorded; the checks that follow expect the
        // service to be off and the force instruction stored by then.
        waitFor("the forced upgrade", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(NdmAccount.getNdmEnabled());
        assertTrue(prefs.contains("preference_config_reg_force_instruction"));
        // The recorded start must be the settings screen; the notice's PendingIntent is then
        // unwrapped through its shadow to check that it leads to UpgradeActivity.
        started(SettingsActivity.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken as the upgrade notice, and its content intent is
        // kept to check at the end that the notice was withdrawn.
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        Intent upgrade = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        // The upgrade screen is built with the notification's intent; its dialog must not be
        // cancelable, so a forced upgrade can't be dismissed.
        ActivityController<UpgradeActivity> screen = show(Robolectric.buildActivity(UpgradeActivity.class, upgrade));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("MotoTalk 6.10.0.37", shadowOf(dialog).getTitle().toString());
        // The user has let the app install packages.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Accepting starts the download; with install permission granted, it ends in an
        // ACTION_VIEW intent whose data has the app's file provider authority, which waitFor looks
        // for among the started intents.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the offer to install the download", () -> LocalServers.startedIntents().stream().anyMatch(i ->
                Intent.ACTION_VIEW.equals(i.getAction()) && "com.motorola.mototalk.file.provider".equals(i.getData().getAuthority())));
        // Once the install is offered the screen finishes itself, and MotoTalk.apk in the external
        // Downloads directory must equal target/resources.ap_ byte for byte.
        assertTrue(screen.get().isFinishing());
        assertArrayEquals(Files.readAllBytes(Paths.get("target/resources.ap_")), Files.readAllBytes(
                new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MotoTalk.apk").toPath()));

        // Reporting 6-10-0-37 on a fresh registration must turn the service back on, remove the
        // stored instruction and cancel the notice, which is found by its content intent.
        installed("OMEGA-6-10-0-37");
        register();
        waitFor("the lifted upgrade", () -> NdmAccount.getNdmEnabled());
        assertFalse(prefs.contains("preference_config_reg_force_instruction"));
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .noneMatch(n -> n.contentIntent == notice.contentIntent));
    }
}
