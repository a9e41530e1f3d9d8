/*
 * Pushes a create-notification payload to PushNotificationService, as a Firebase message would,
 * for a signed-in supervisor. It then inspects the notification posted on channel_notification_id.
 * Two tests share pushAWorkdayDelay, one posting the service status notification first. Both
 * content intents must open MainActivity, and only the pushed one may carry
 * extra_show_notification. A third test drops notificationDate and expects the same title.
 * tearDown stops the local servers after each test.
 */
package com.motorola.ptt.notification.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.firebase.PushNotificationService;
import com.motorola.ptt.notification.service.ServiceNotificationManager;
import com.motorola.ptt.repository.SignedInRest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A server notification pushed to the supervisor (an employee started the workday late) is posted
 * on the notification channel with its worded description; its tap opens the notification list.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalNotificationManagerTest {

    @After
    public void tearDown() throws Exception {
        LocalServers.stop();
    }

    @Test
    public void aPushedWorkdayDelayIsPostedAndOpensTheNotificationList() throws Exception {
        pushAWorkdayDelay(false);
    }

    /** The service status notification is shown when the server notification arrives. */
    @Test
    public void theStatusNotificationStillOpensTheMainScreenAfterAPush() throws Exception {
        pushAWorkdayDelay(true);
    }

    private void pushAWorkdayDelay(boolean withStatusNotification) throws Exception {
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        if (withStatusNotification) {
            // Posting the status notification before the push puts both notifications up at once.
            ServiceNotificationManager.INSTANCE.updateNotification();
        }
        Date now = new Date();
        // Both dates come from the current moment in the default time zone, so the event falls
        // today and the title uses the today wording.
        String json = "{\"operation\":\"create-notification\",\"data\":[{\"status\":\"NOT_VISUALIZED\","
                + "\"type\":\"WORKDAY_START_DELAYED\",\"name\":\"Bruno\",\"ufmi\":\"55*100*2\",\"notificationDate\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now) + "\",\"eventDate\":\""
                + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now) + "\"}]}";
        Notification posted = pushAndFindPosted(app, json);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.notification_today_workday_start_delayed, "Bruno"),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // send fires the PendingIntent, and the activity it starts is recorded for
        // getNextStartedActivity.
        posted.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("extra_show_notification", false));
        if (withStatusNotification) {
            ServiceNotificationManager.INSTANCE.getServiceNotification().contentIntent.send();
            // The status notification's intent must not carry the flag; a null next activity here
            // would throw instead of failing the assert.
            assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("extra_show_notification"));
        }
    }

    @Test
    public void aPushedNotificationWithoutItsDateIsStillPosted() throws Exception {
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        // The same payload as above, except that it has no notificationDate.
        String json = "{\"operation\":\"create-notification\",\"data\":[{\"status\":\"NOT_VISUALIZED\","
                + "\"type\":\"WORKDAY_START_DELAYED\",\"name\":\"Bruno\",\"ufmi\":\"55*100*2\",\"eventDate\":\""
                + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + "\"}]}";
        Notification posted = pushAndFindPosted(app, json);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.notification_today_workday_start_delayed, "Bruno"),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** Delivers the push as Firebase does and returns the notification it posted, or null. */
    private static Notification pushAndFindPosted(Application app, String json) throws Exception {
        Bundle message = new Bundle();
        message.putString("from", "YOUR_FCM_SENDER_ID");
        // The JSON goes under the payload key, alongside from, to make the data of the
        // RemoteMessage.
        message.putString("payload", json);
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        // Firebase delivers messages on its own thread.
        SignedInRest.onWorker(() -> {
            service.onMessageReceived(new RemoteMessage(message));
            return null;
        });
        // Running the main looper afterwards finishes any posting work queued there.
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The last match in list order wins. Group summaries are skipped, so a summary on the same
        // channel is never returned in place of the notification.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("channel_notification_id".equals(notification.getChannelId())
                    && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                posted = notification;
            }
        }
        // Null when nothing matched, which the callers' assertNotNull turns into a failure.
        return posted;
    }
}
