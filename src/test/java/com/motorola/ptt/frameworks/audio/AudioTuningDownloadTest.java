package com.motorola.ptt.frameworks.audio;

import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio tuning download: ConfigurationUpdateClient asks the tuning server for this phone's
 * files, unpacks the zip it gets into the app's files, keeps the version the server named, and
 * asks again only when the request interval has passed, naming that version.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTuningDownloadTest {
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private ConfigurationUpdateClient client;

    @Before
    public void setUp() throws Exception {
        MainApp app = DispatchUser.signIn();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requests.add(query);
            if (query.contains("ccv=105")) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            byte[] zip = tuningZip();
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=tuning_105.zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();
        client = ConfigurationUpdateClient.getInstance();
        // What NDMAudioManager.checkConfigurationUpdate sets, with the tuning server here.
        client.setContext(app);
        client.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/audio");
        client.addResultListener((updateClient, result) -> results.add(result));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        DispatchUser.closeDatabase();
    }

    private static byte[] tuningZip() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("tuning/tuning_eq.xml"));
            zip.write("<settings disableBluetooth=\"false\" disableVolBoost=\"false\"/>"
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @Test
    public void tuningFilesAreDownloadedForThisPhoneAndUnpacked() {
        client.startUpdate();
        idleUntil(() -> !results.isEmpty());

        assertEquals(List.of(ConfigurationUpdateClient.DATA_SAVED), results);
        assertTrue(requests.get(0).startsWith("pma="));
        assertTrue(requests.get(0).contains("&pmo=") && requests.get(0).contains("&pca="));
        assertFalse(requests.get(0).contains("ccv="));
        assertTrue(new File(MainApp.getInstance().getFilesDir(), "tuning_eq.xml").exists());
    }

    @Test
    public void theNextRequestWaitsForTheIntervalAndNamesTheVersionItHas() throws Exception {
        client.startUpdate();
        idleUntil(() -> !results.isEmpty());

        client.startUpdate();
        Thread.sleep(200);
        assertEquals(1, requests.size());

        long thirtyOneDaysAgo = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        MainApp.getInstance().getSharedPreferences(ConfigurationUpdateClient.PREFERENCE_NAME,
                Context.MODE_PRIVATE).edit().putLong("last_request_time", thirtyOneDaysAgo).commit();
        client.startUpdate();
        idleUntil(() -> results.size() == 2);

        assertTrue(requests.get(1).endsWith("&ccv=105"));
        assertEquals(ConfigurationUpdateClient.NO_UPDATE, (int) results.get(1));
    }
}
