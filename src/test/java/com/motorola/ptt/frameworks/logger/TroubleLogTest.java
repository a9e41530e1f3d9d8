package com.motorola.ptt.frameworks.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.EndUserLoggingActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.DispatchUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The end-user trouble log, started and stopped from its screen: while it runs, the app's log
 * lines are written to the log file that sending uploads; before and after, they are not.
 */
@RunWith(RobolectricTestRunner.class)
public class TroubleLogTest {
    private MainApp app;

    @Before
    public void setUp() {
        app = DispatchUser.signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_log_file_upload_enabled", "TRUE").commit();
    }

    @After
    public void tearDown() throws Exception {
        EndUserLogger.stopLogging();
        DispatchUser.closeDatabase();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSessionRecordsTheLinesLoggedWhileItRuns() throws Exception {
        EndUserLoggingActivity screen = Robolectric.buildActivity(EndUserLoggingActivity.class).setup().get();
        ToggleButton startStop = screen.findViewById(R.id.toggleButton2);
        OLog.i("TroubleLogTest", "before the session");

        startStop.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        OLog.i("TroubleLogTest", "the fault happens now");
        startStop.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        OLog.i("TroubleLogTest", "after the session");

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "encrypted.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("TroubleLogTest: the fault happens now"));
        assertFalse(log.contains("before the session"));
        assertFalse(log.contains("after the session"));
    }
}
