/*
 * Checks the service's status notification through Robolectric shadows. status() reads the title
 * of the notification posted under the manager's id, and wifi() fakes losing or regaining the
 * Wi-Fi connection. The notification follows the network and the account setting asynchronously,
 * so the test polls with LocalServers.waitFor after each change. @After stops the local servers
 * each run started.
 */
package com.motorola.ptt.notification.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The service's status notification: online while dispatch is in service, offline while the
 * network is gone, and removed when the user switches the service off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationManagerTest {

    @After
    public void tearDown() throws Exception {
        LocalServers.stop();
    }

    /**
     * Returns null when no notification with that id is posted, which is how removal is detected;
     * otherwise it returns the title text.
     */
    private static String status(Application app) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ServiceNotificationManager.NOTIFICATION_ID);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The Wi-Fi network the phone is on is lost or found again. */
    private static void wifi(Application app, boolean connected) {
        // Disconnected Wi-Fi leaves no active network at all (null). The broadcast carries the
        // same NetworkInfo, so a receiver reading the extra and one asking the ConnectivityManager
        // see the same state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    @Test
    public void theStatusFollowsTheServiceUntilTheUserSwitchesItOff() throws Exception {
        Application app = LocalServers.inService("alice@company.example", "alpha-secret", "55*100*1");
        // The expected titles are formatted from the app's own string resources with its name, so
        // the checks follow any change to the text.
        String appName = app.getString(R.string.app_name);
        LocalServers.waitFor("online", () -> app.getString(R.string.service_online, appName).equals(status(app)));

        wifi(app, false);
        LocalServers.waitFor("offline", () -> app.getString(R.string.service_offline, appName).equals(status(app)));
        wifi(app, true);
        LocalServers.waitFor("online again", () -> app.getString(R.string.service_online, appName).equals(status(app)));

        // Switching the account's service off must remove the notification altogether rather than
        // show it as offline.
        NdmAccount.setNdmEnabled(false);
        LocalServers.waitFor("the notification removed", () -> status(app) == null);
    }
}
