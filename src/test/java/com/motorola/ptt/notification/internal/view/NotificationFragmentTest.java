/*
 * Drives the notification screen end to end against the local server. The peer skips today's
 * workday through its own REST calls. The signed-in user then opens the main activity straight
 * onto the notification fragment, and the test checks the list, the cached row and the mark-all
 * control. The @Before and @After pair starts and stops the signed-in session around each test, so
 * every test gets a fresh server, account and database.
 */
package com.motorola.ptt.notification.internal.view;

import static com.motorola.ptt.repository.SignedInRest.PEER;
import static com.motorola.ptt.repository.SignedInRest.USER;
import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.callAs;
import static com.motorola.ptt.repository.SignedInRest.onWorker;
import static com.motorola.ptt.repository.SignedInRest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.notification.internal.model.InternalNotification;
import com.motorola.ptt.notification.internal.model.NotificationStatus;
import com.motorola.ptt.notification.internal.model.NotificationType;
import com.motorola.ptt.repository.SignedInRest;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    @Before
    public void signIn() throws Exception {
        SignedInRest.start(USER);
    }

    @After
    public void signOut() throws Exception {
        SignedInRest.stop();
    }

    /**
     * Returns the whole cached table, read on a background thread and handed back to the test
     * thread.
     */
    private List<InternalNotification> stored() throws Exception {
        return onWorker(() -> AppDatabase.getInstance(app()).internalNotificationDao().selectAll());
    }

    // The supervisor's list shows what the server holds for it, cached in the app's database, and
    // "mark all" reads them on the server and in the cache.
    @Test
    public void aSupervisorSeesTheEmployeesSkippedDayAndMarksItRead() throws Exception {
        // The portal query is bounded to today at both ends, so the first workday in the reply is
        // today's. Skipping it is what gives the signed-in user a notification.
        String today = LocalDate.now().toString();
        JSONObject portal = new JSONObject(callAs(PEER, "GET", "portal-info/" + PEER
                + "?resources=[workday]&startDate=" + today + "&endDate=" + today, null));
        long workdayId = portal.getJSONArray("workdays").getJSONObject(0).getLong("workdayId");
        callAs(PEER, "POST", "workday/" + workdayId + "/event", "{\"operation\":\"skipWorkday\",\"data\":{}}");

        // Both permissions are granted before the activity is built, so they are already in place
        // when setup() takes it through its lifecycle.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // The extra asks the activity to open on the notification fragment, which is then picked
        // out by type from the fragment manager.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("extra_show_notification", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        NotificationFragment fragment = (NotificationFragment) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof NotificationFragment).findFirst().get();
        RecyclerView list = fragment.requireView().findViewById(R.id.recycler_view_notifications);

        // The list fills in the background. The adapter reports two items while the cache holds
        // the single skipped-day notification, so the count is compared with 2, not 1.
        awaitUntil(() -> list.getAdapter().getItemCount() == 2);
        List<InternalNotification> notifications = stored();
        assertEquals(1, notifications.size());
        assertEquals(NotificationType.WORKDAY_SKIP, notifications.get(0).getType());
        assertEquals(NotificationStatus.NOT_VISUALIZED, notifications.get(0).getStatus());
        assertTrue(notifications.get(0).getDescription().contains("Bruno Bravo"));
        TextView markAll = fragment.requireView().findViewById(R.id.text_view_mark_all);
        assertTrue(markAll.isEnabled());

        // Once nothing is left unread, the control is disabled. Both the cached status and the
        // server's unread count, queried as the user, must then show the notification as read.
        tap(markAll);

        awaitUntil(() -> !markAll.isEnabled());
        assertEquals(NotificationStatus.VISUALIZED, stored().get(0).getStatus());
        assertTrue(callAs(USER, "GET", "notification?isVisualized=0&page=1&size=20", null)
                .contains("\"notificationsCount\":0"));
    }
}
