/*
 * Shares a live location from the app to the peer, then fires the expiry alarm the app scheduled
 * for it. The test checks that the session ends both among the app's stored active live locations
 * and through an end-location message to the peer. The sid from the peer's location notification
 * links the steps: it must match the stored session number and the end message. signOff closes the
 * DispatchUser database after each test, as well as the session.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.PEER_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.model.livelocation.LiveLocation;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A live location shared for a set time: the peer is told of it, and when its alarm goes off
 * (MainReceiver) the session ends for the peer and in the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationExpiryTest {

    private SignedInApp mSession;

    @Before
    public void signIn() throws Exception {
        mSession = new SignedInApp("alpha-secret");
        waitFor("the app in service", mSession::inService);
    }

    @After
    public void signOff() throws Exception {
        if (mSession != null) {
            mSession.close();
        }
        DispatchUser.closeDatabase();
    }

    /**
     * Queries the database again on every call, so the polling waits see rows as they are added or
     * removed.
     */
    private List<LiveLocation> activeSessions() {
        return new ConversationEventDAO().selectActiveLiveLocationsByAddress(APP_USER, mSession.app);
    }

    @Test
    public void aLiveLocationEndsForThePeerWhenItsTimeRunsOut() throws Exception {
        try (OmicronPeer peer = mSession.peer()) {
            // The test expects the 15 given here to turn into an expiry alarm 15 minutes ahead.
            ContentManager.getInstance().sendLiveLocation(PEER_USER, APP_USER,
                    new LiveLocation(-23.5, -46.6, System.currentTimeMillis(), 15, null));
            String sid = attribute(peer.await("<location-notification"), "sid");
            waitFor("the session stored", () -> activeSessions().size() == 1);
            assertEquals(sid, activeSessions().get(0).getSessionNumber());

            AlarmManager alarms = (AlarmManager) mSession.app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm expiry = null;
            // Picks the alarm by the action of its saved intent and skips alarms without a
            // PendingIntent; if several match, the last one wins.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.operation != null && "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME"
                        .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    expiry = alarm;
                }
            }
            assertNotNull(expiry);
            // 15 * 60 * 1000 = 900000 ms past elapsedRealtime, give or take 1000 ms for the time
            // spent since the alarm was set.
            assertEquals(15 * 60 * 1000, expiry.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
            // Sending the alarm's PendingIntent stands for the alarm going off, since the clock is
            // never advanced.
            expiry.operation.send();
            waitFor("the session ended", () -> activeSessions().isEmpty());
            assertNotNull(peer.await("<end-location", "sid='" + sid + "'"));
        }
    }
}
