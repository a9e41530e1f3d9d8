/*
 * Checks that the statistics a call writes are posted on the next XMPP keep-alive, and that the
 * log is then deleted. signIn starts the local REST server and builds a SignedInApp on its port.
 * It then waits both for service and for the audio tuning download to end, so that download cannot
 * wipe the call's log later. The test places a call through OmicronPeer, aborts it, and fires the
 * keep-alive alarm by hand after backdating the voice client's last activity. signOff closes the
 * session before it stops the server.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.APP_USER;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.DOMAIN;
import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.repository.SignedInRest;
import com.tuenti.voice.core.VoiceClient;

import java.io.File;
import java.util.List;

import localserver.RestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Call statistics: the lines the app logs for a call are posted to the metrics receiver that the
 * config registration names, on the XMPP keep-alive, once a day, and the log then starts over.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest {

    /**
     * Stays null if the SignedInApp constructor throws, which signOff checks before closing.
     */
    private SignedInApp mSession;

    @Before
    public void signIn() throws Exception {
        // Runs before the session is built, because the SignedInApp constructor is handed
        // RestServer.port().
        SignedInRest.start(SignedInRest.USER);
        mSession = new SignedInApp("alpha-secret", RestServer.port());
        waitFor("the app in service", mSession::inService);
        // The start's audio tuning download empties the files folder once saved: it is let end
        // before the call, whose statistics that folder holds.
        waitFor("the audio tuning download", () -> !RestServer.received("tuning").isEmpty()
                && !ReflectionHelpers.<Boolean>getField(ConfigurationUpdateClient.getInstance(), "mRunning"));
    }

    @After
    public void signOff() throws Exception {
        if (mSession != null) {
            mSession.close();
        }
        // Runs after the close, so the server outlives the session it served.
        SignedInRest.stop();
    }

    /** The keep-alive alarm XmppRil set, going off once the connection has been idle past its interval. */
    private void keepAliveAfterIdling() throws Exception {
        // The voice client is read by reflection, since its last activity time must be moved back
        // before the alarm fires.
        VoiceClient client = ReflectionHelpers.getField(mSession.ril, "mTuentiClient");
        client.setNonKeepalivePacketActivityTime(System.currentTimeMillis() - XmppAccount.getXmppKeepAliveInterval());
        AlarmManager alarms = (AlarmManager) mSession.app.getSystemService(Context.ALARM_SERVICE);
        // Searches the alarms Robolectric recorded for the keep-alive action; alarms without a
        // PendingIntent operation are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && XmppRil.INTENT_XMPP_KEEP_ALIVE_ALARM.equals(
                    shadowOf(operation).getSavedIntent().getAction())) {
                // Sending the PendingIntent delivers the keep-alive at once rather than at the
                // alarm time; only the first match is fired.
                operation.send();
                return;
            }
        }
        // Reached when no keep-alive alarm is scheduled, so the test fails with a stated cause
        // instead of timing out on the upload.
        throw new AssertionError("no keep-alive alarm set");
    }

    @Test
    public void aCallsStatisticsReachTheMetricsReceiverOnTheKeepAlive() throws Exception {
        File log = new File(mSession.app.getFilesDir(), "statistics.log");
        try (OmicronPeer peer = mSession.peer()) {
            // Asks the server to start a call to the app's own user over the session's relay port,
            // with fd and p2p-capable off and call channel 1.
            peer.send("<iq type='set' id='pc1' to='o1.dispatch.example'><pc xmlns='omic1' target='" + APP_USER + DOMAIN
                    + "' relay='127.0.0.1:" + mSession.port + "' fd='false' p2p-capable='false' call-channel='1'/></iq>");
            // The reply to id pc1 carries the call's sid, which the abort below must name.
            String started = peer.await("id='pc1'");
            // Waiting for the talking floor means the call is set up before it is aborted.
            peer.await("<floor", "state='talking'");
            peer.send("<message to='o1.dispatch.example'><abort xmlns='omic1' sid='" + attribute(started, "sid") + "'/></message>");
            mSession.awaitCallEnd();
        }
        // Proves the call wrote statistics, so the file's later absence can only come from the
        // upload.
        assertTrue(log.exists());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mSession.app);

        keepAliveAfterIdling();
        // Both conditions are awaited, because the upload arriving and the log being deleted may
        // not happen in the same step.
        waitFor("the statistics upload", () -> !RestServer.received("statistics").isEmpty() && !log.exists());

        List<String> posted = RestServer.received("statistics");
        assertEquals(1, posted.size());
        // The posted body must contain the field run ",8,OMICRON,"; on failure the assert message
        // shows the body.
        assertTrue(posted.get(0), posted.get(0).contains(",8,OMICRON,"));
        // The last dump time must lie within the past 60000 ms, so it was written by this upload;
        // a missing key reads as 0 and fails.
        assertTrue(System.currentTimeMillis() - prefs.getLong("preference_last_metrics_dump", 0) < 60000);
    }
}
