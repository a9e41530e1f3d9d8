/*
 * Runs one call-alert scenario from end to end against a fresh signed-in session. The test peer
 * sends a call alert, and the test waits for the app to end the alert call and post a
 * notification. It then fires that notification's first action and hands the resulting service
 * intent to AlertIntentService by hand. Finally it checks that the notification is gone and that a
 * private-call page reaches the peer. signIn creates the session before each test and signOff
 * closes it after, so no call, notification or peer connection carries over.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.DOMAIN;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.AlertIntentService;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A call alert from the peer while the app runs in the background (API 29 and later) is posted as a
 * notification on the alert channel; its call-back action, handled by AlertIntentService, calls the
 * peer and clears the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CallAlertNotificationTest {

    /**
     * Created anew in signIn; it stays null only if the constructor threw, which is why signOff
     * checks it before closing.
     */
    private SignedInApp mSession;

    @Before
    public void signIn() throws Exception {
        mSession = new SignedInApp("alpha-secret");
        // Blocks until sign-in completes, because every step below sends or expects server
        // traffic.
        waitFor("the app in service", mSession::inService);
    }

    @After
    public void signOff() throws Exception {
        if (mSession != null) {
            mSession.close();
        }
    }

    /**
     * Scans all posted notifications instead of asking for a fixed id, and returns the first one
     * on the alert channel, or null when there is none; the waits below poll it both for the
     * notification to appear and for it to clear.
     */
    private Notification alertNotification() {
        NotificationManager manager = (NotificationManager) mSession.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("channel_alert_id".equals(notification.getChannelId())) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void theAlertsCallBackActionCallsThePeerAndClearsTheNotification() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            // The capability check is started and awaited before the alert, as in the other tests
            // where the app dials the peer, because the call-back below dials the peer.
            CapabilityManager.getInstance(mSession.app).precheckUserCapability(SignedInApp.PEER_USER);
            waitFor("the peer's capabilities",
                    () -> CapabilityManager.getInstance(mSession.app).isTargetOmicronCapable(SignedInApp.PEER_USER));
            peer.send("<iq type='set' id='ca1' to='o1.ptt-server.example'><ca xmlns='omic1' target='"
                    + APP_USER + DOMAIN + "'/></iq>");
            // The reply is matched by the request id together with the ca element; a code of "0"
            // is what the test accepts.
            assertEquals("0", attribute(peer.await("id='ca1'", "<ca "), "code"));
            // The alert arrives as a call that ends by itself; the notification is awaited only
            // after that end.
            mSession.awaitCallEnd();
            waitFor("the alert notification", () -> alertNotification() != null);

            Notification.Action callBack = alertNotification().actions[0];
            assertEquals(mSession.app.getString(R.string.fd_label), callBack.title.toString());
            // Under Robolectric, sending the PendingIntent only queues a started-service intent.
            // The loop skips other queued services until it finds the one for AlertIntentService,
            // and the service is then created and started with that intent. If the queue runs dry
            // first, the loop fails with an exception instead of hanging.
            callBack.actionIntent.send();
            Intent handled = shadowOf(mSession.app).getNextStartedService();
            while (!AlertIntentService.class.getName().equals(handled.getComponent().getClassName())) {
                handled = shadowOf(mSession.app).getNextStartedService();
            }
            Robolectric.buildService(AlertIntentService.class, handled).create().startCommand(0, 1);

            waitFor("the notification cleared", () -> alertNotification() == null);
            // The call-back reaches the peer as a pc-page; startsWith accepts an orig of APP_USER
            // followed by the domain or any other suffix.
            String page = peer.await("<pc-page");
            assertNotNull(page);
            assertTrue(page, attribute(page, "orig").startsWith(APP_USER));
        }
    }
}
