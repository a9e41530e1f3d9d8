/*
 * Drives an NDM call through the DispatchUser engine and checks how its call detail record reaches
 * an HTTP receiver whose address the test writes into preferences. Records wait as files in the
 * app's "omega_cdrs" directory, so pendingRecords counts what is still unsent. One test posts to
 * RestServer under the DEVELOPMENT environment, one to a JDK HttpServer that answers from a
 * scripted list of status codes, and one to a port with no listener. setUp signs in, starts the
 * main service and registers before any call; tearDown stops the REST server and resets the static
 * environment override, so later tests start from DEFAULT.
 */
package com.motorola.ptt.cdr;

import static com.motorola.ptt.frameworks.DispatchUser.OWN_ID;
import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.call.ServerCallType;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.DispatchUser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.RestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Call detail records: each NDM call's record is kept as a file until the CDR receiver has
 * inserted it; a record the receiver calls a bad request is dropped, any other failure keeps it
 * for the next send.
 */
@RunWith(RobolectricTestRunner.class)
public class CallDetailRecordsTest {
    private MainApp app;

    @Before
    public void setUp() {
        app = DispatchUser.signIn();
        DispatchUser.startMainService();
        DispatchUser.registerOnNdm();
    }

    @After
    public void tearDown() throws Exception {
        RestServer.stop();
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT;
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    /**
     * listFiles returns null while the directory does not exist, as before the first record is
     * written; that case counts as zero pending records.
     */
    private File[] pendingRecords() {
        File[] files = new File(app.getFilesDir(), "omega_cdrs").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * commit, unlike apply, writes the preference synchronously, so the address is in place before
     * the call that follows tries to send.
     */
    private void receiverAt(String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_omega_cdr_server_address", url).commit();
    }

    /**
     * Paging request, remote channel lock, then completion, with the looper idled after each step
     * so the engine handles one notification before the next; the tests expect a record once this
     * sequence ends.
     */
    private void incomingCall() {
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCChannelLockedRemote();
        idle();
        engine().notifyPCComplete((char) 0);
        idle();
    }

    @Test
    public void aCallsRecordIsPostedToTheCdrReceiverAndThenForgotten() throws Exception {
        // RestServer takes the port the DEVELOPMENT environment names for its token issuer.
        for (int i = 0; ; i++) {
            // Retries the bind every 500 ms while the port is held; the test fails when i reaches
            // 600, after about five minutes of waiting.
            try {
                RestServer.start(8080);
                break;
            } catch (BindException busy) {
                if (i == 600) {
                    fail("port 8080 stayed busy");
                }
                Thread.sleep(500);
            }
        }
        RestServer.setSubscriptionState("55*100*1", "ACTIVE");
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        // The account string is the id, a semicolon, then the Base64 of the secret; NO_WRAP keeps
        // a line break out of the encoded part.
        AccountHelper.setNIIAccount(app, "55*100*1;" + Base64.encodeToString("alpha-secret".getBytes(), Base64.NO_WRAP));
        receiverAt("http://127.0.0.1:8080");

        incomingCall();
        // Both conditions must hold together: exactly one body received under "cdr" and no record
        // file left on disk.
        idleUntil(() -> RestServer.received("cdr").size() == 1 && pendingRecords().length == 0);

        JSONObject cdr = new JSONObject(RestServer.received("cdr").get(0));
        assertEquals(PEER, cdr.getString("originatorUfmi"));
        assertEquals(OWN_ID, cdr.getJSONArray("targetsUfmi").getString(0));
        // The call type travels as the ordinal of ServerCallType, so reordering that enum changes
        // the number the receiver reads.
        assertEquals(ServerCallType.PRIVATE_CALL.ordinal(), cdr.getInt("initialCallType"));
    }

    @Test
    public void aRecordIsKeptWhileTheReceiverFailsAndDroppedWhenItCallsItBad() throws Exception {
        // Answers are consumed one per request, 500 for the first POST and 400 for the second;
        // CopyOnWriteArrayList because the handler runs on the server's thread while the test
        // thread reads. A third request would find the list empty and remove(0) would throw.
        List<Integer> answers = new CopyOnWriteArrayList<>(List.of(500, 400));
        List<String> posted = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes()));
            // A response length of -1 sends no body.
            exchange.sendResponseHeaders(answers.remove(0), -1);
            exchange.close();
        });
        receiver.start();
        try {
            receiverAt("http://127.0.0.1:" + receiver.getAddress().getPort());
            incomingCall();
            idleUntil(() -> posted.size() == 1);
            // Gives the client time to handle the 500 answer before the directory is counted; that
            // answer must leave the one record file in place.
            Thread.sleep(200);
            assertEquals(1, pendingRecords().length);

            // Called directly on the test thread, the resend posts the stored record again, and
            // the 400 answer makes it be dropped.
            OmegaCdrManager.getInstance().sendPendingData();
            assertEquals(2, posted.size());
            // The retry sends exactly the body of the first attempt, so the file keeps the record
            // as first posted.
            assertEquals(posted.get(0), posted.get(1));
            assertTrue(pendingRecords().length == 0);
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    public void aLateCapabilityAnswerForAnIncomingCallDropsThatCallsRecordAndNotTheNextOnes() throws Exception {
        // Nothing listens on port 1, so every send fails and each record stays on disk to be
        // counted.
        receiverAt("http://127.0.0.1:1");
        incomingCall();
        // An outgoing private call to the same peer adds a second record while the first is still
        // pending.
        app.getMainServiceBinder().dialPrivate(PEER, false);
        idleUntil(() -> pendingRecords().length == 2);

        // The capability answer for PEER comes after both calls; one record goes, and the
        // survivor's originator is the own id, the outgoing call's, so the record dropped is the
        // incoming one.
        CapabilityManager.getInstance(app).setTargetCapabilities(PEER, BigInteger.ONE);
        idleUntil(() -> pendingRecords().length == 1);
        JSONObject kept = new JSONObject(Files.readString(pendingRecords()[0].toPath()));
        assertEquals(OWN_ID, kept.getString("originatorUfmi"));
    }
}
