/*
 * Exercises ConfigurationUpdateClient through NDMAudioManager and the hidden settings against the
 * local RestServer, and records each result code the client reports. setUp signs in, starts the
 * server and adds a result listener. Each test then triggers an update and waits with idleUntil
 * for a result, while RestServer.received("tuning") returns the query strings of the requests in
 * order.
 */
package com.motorola.ptt.frameworks.audio;

import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceFragmentCompat;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.hiddensettings.ui.HiddenSettingsActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.RestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio tuning download, as the app's in-service check starts it (NDMAudioManager, with the
 * app's tuning server, served by the local RestServer): ConfigurationUpdateClient asks for this
 * phone's files, unpacks the zip it gets into the app's files, keeps the version the server named,
 * and asks again only when the request interval has passed, naming that version. The hidden
 * "Audio tuning mode" switch turns the development tuning on, which is asked for every time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTuningDownloadTest {
    /**
     * Result codes in arrival order, kept in a concurrent list because idleUntil polls it while
     * the update runs.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private ConfigurationUpdateClient client;

    @Before
    public void setUp() throws Exception {
        DispatchUser.signIn();
        LocalServers.startRestServer();
        client = ConfigurationUpdateClient.getInstance();
        // The client is a singleton, so the listener sits on the same instance the app triggers.
        client.addResultListener((updateClient, result) -> results.add(result));
    }

    @After
    public void tearDown() throws Exception {
        RestServer.stop();
        DispatchUser.closeDatabase();
    }

    @Test
    public void tuningFilesAreDownloadedForThisPhoneAndUnpacked() {
        NDMAudioManager.getInstance().checkConfigurationUpdate();
        idleUntil(() -> !results.isEmpty());

        assertEquals(List.of(ConfigurationUpdateClient.DATA_SAVED), results);
        String request = RestServer.received("tuning").get(0);
        // The first request names this phone by query parameters and carries no ccv, since no
        // version is stored yet.
        assertTrue(request.startsWith("pma="));
        assertTrue(request.contains("&pmo=") && request.contains("&pca="));
        assertFalse(request.contains("ccv="));
        // The zip's files are unpacked straight into the app's files directory.
        assertTrue(new File(MainApp.getInstance().getFilesDir(), "tuning_eq.xml").exists());
        assertTrue(new File(MainApp.getInstance().getFilesDir(), "tuning_tone.xml").exists());
    }

    @Test
    public void theNextRequestWaitsForTheIntervalAndNamesTheVersionItHas() throws Exception {
        NDMAudioManager.getInstance().checkConfigurationUpdate();
        idleUntil(() -> !results.isEmpty());

        // Asking again at once does nothing because the interval has not passed: after 200 ms the
        // server still has one request.
        client.startUpdate();
        Thread.sleep(200);
        assertEquals(1, RestServer.received("tuning").size());

        // 31 days back is 31 × 86,400,000 = 2,678,400,000 ms, which is past the interval.
        long thirtyOneDaysAgo = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        MainApp.getInstance().getSharedPreferences(ConfigurationUpdateClient.PREFERENCE_NAME,
                Context.MODE_PRIVATE).edit().putLong("last_request_time", thirtyOneDaysAgo).commit();
        client.startUpdate();
        idleUntil(() -> results.size() == 2);

        // The second request names the version from the first answer, and the server replies that
        // nothing changed.
        assertTrue(RestServer.received("tuning").get(1).endsWith("&ccv=12"));
        assertEquals(ConfigurationUpdateClient.NO_UPDATE, (int) results.get(1));
    }

    @Test
    public void theHiddenAudioTuningModeAsksForTheDevelopmentTuning() {
        // Only the developers can answer the screen's password dialog: the switch is tapped behind it.
        HiddenSettingsActivity settings = Robolectric.buildActivity(HiddenSettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .findPreference("preference_audio_tuning_mode").performClick();
        idleUntil(() -> !results.isEmpty());

        // The switch turns development tuning on and starts a download at once; atd=1 in the query
        // asks for that tuning.
        assertTrue(client.getDevTuningMode());
        assertTrue(RestServer.received("tuning").get(0).endsWith("&atd=1"));
        assertEquals(List.of(ConfigurationUpdateClient.DATA_SAVED), results);
    }
}
