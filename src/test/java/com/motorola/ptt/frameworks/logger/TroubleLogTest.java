/*
 * Signs a user in against local servers, opens the trouble-log screen, and toggles a session on
 * and off around three log lines. Each toggle click opens a confirmation dialog, which answer
 * accepts before the next line is logged. The test waits for the upload and checks its user id and
 * zip part. It then reads the log file to see that only the line logged between the two toggles
 * was recorded. tearDown stops the logger before it stops the servers.
 */
package com.motorola.ptt.frameworks.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.EndUserLoggingActivity;
import com.motorola.ptt.LocalServers;
import com.motorola.ptt.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import localserver.RestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The end-user trouble log, started and stopped from its screen: while it runs, the app's log
 * lines are written to the log file that sending uploads; before and after, they are not. Sending
 * now posts the stanza and the zipped log to the receiver that the config registration names.
 */
@RunWith(RobolectricTestRunner.class)
public class TroubleLogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The returned Application gives the files folder that holds the log the test reads.
        app = LocalServers.inService("alice@company.example", "alpha-secret", "55*100*1");
    }

    @After
    public void tearDown() throws Exception {
        // Ends any session a failed test left running, so the next test starts without one.
        EndUserLogger.stopLogging();
        LocalServers.stop();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSessionRecordsTheLinesLoggedWhileItRuns() throws Exception {
        EndUserLoggingActivity screen = Robolectric.buildActivity(EndUserLoggingActivity.class).setup().get();
        ToggleButton startStop = screen.findViewById(R.id.toggleButton2);
        // Logged before the session starts, so it must be missing from the file.
        OLog.i("TroubleLogTest", "before the session");

        startStop.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        OLog.i("TroubleLogTest", "the fault happens now");
        startStop.performClick();
        // The second confirmation stops the session; the upload awaited below is the only send in
        // this test.
        answer(DialogInterface.BUTTON_POSITIVE);
        OLog.i("TroubleLogTest", "after the session");
        LocalServers.waitFor("the upload", () -> !RestServer.received("trouble-log").isEmpty());
        List<String> uploads = RestServer.received("trouble-log");
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).contains("<user-id>55*100*1</user-id>"));
        // (?s) lets .* cross line breaks, so the multipart body must name an all-digit .zip file
        // and later mention encrypted.log.
        assertTrue(uploads.get(0).matches("(?s).*filename=\"\\d+\\.zip\".*encrypted\\.log.*"));

        // Read as UTF-8 after the upload.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "encrypted.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("TroubleLogTest: the fault happens now"));
        assertFalse(log.contains("before the session"));
        assertFalse(log.contains("after the session"));
    }
}
