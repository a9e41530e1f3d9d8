/*
 * Exercises attach and detach of the NDM dispatch service through MainApp and the phone. A
 * main-looper handler registered in setUp collects every service-state report and every
 * affiliation report. This lets the tests check both the latest state read from the phone and the
 * stream of reports. DispatchUser supplies the engine's answers, the config requests the server
 * saw and the loopers. Each test idles the relevant looper before reading results, because the
 * reports travel as messages.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static com.motorola.ptt.frameworks.DispatchUser.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.os.AsyncResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Attaching to and detaching from NDM dispatch as MainApp drives it: the service configuration is
 * downloaded from the account's server, the engine is connected with it, and the service state
 * that the engine's registration answers give reaches the phone's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchAttachTest {
    private static final int SERVICE = 1;
    private static final int AFFILIATION = 2;

    private final List<DispatchServiceState> services = new ArrayList<>();
    private final List<String> affiliations = new ArrayList<>();
    /**
     * Runs on the main looper, so its lists fill only when that looper is idled. Any what other
     * than SERVICE is taken as an affiliation report.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Object result = ((AsyncResult) msg.obj).result;
            if (msg.what == SERVICE) {
                services.add((DispatchServiceState) result);
            } else {
                affiliations.add(((DispatchAffilInfo) result).talkgroupId);
            }
        }
    };

    @Before
    public void setUp() {
        DispatchUser.signIn();
        phone().registerForDispatchServiceStateChanged(handler, SERVICE, null);
        phone().registerForAffiliationChanged(handler, AFFILIATION, null);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    private int ndmState() {
        return phone().getDispatchServiceState(Dispatch.Technology.NDM).getState();
    }

    @Test
    public void attachDownloadsTheConfigurationAndRegistersUntilDetached() {
        DispatchUser.attach();

        // Exactly one configuration request is expected. It is marked as the first one and carries
        // the Basic credentials of the signed-in account.
        assertEquals(Arrays.asList("buid=buid&first=true Basic YW5uOnNlY3JldA=="), DispatchUser.configRequests());
        // The downloaded configuration is stored in NdmRil's preferences file, and this port is
        // one of its values.
        assertEquals("10021", MainApp.getInstance().getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE)
                .getString("asp1Port", ""));

        DispatchUser.acceptRegistration();
        // The NDM state reads 0 once registration is accepted. After the detach it reads 1, and
        // the last report gives out-of-service reason 0.
        assertEquals(0, ndmState());

        MainApp.getInstance().detach();
        idle();
        assertEquals(1, ndmState());
        assertEquals(0, services.get(services.size() - 1).getOutOfServiceReason());
    }

    @Test
    public void attachWithoutRegistrationAnswerEndsOutOfServiceAfterTheTimeout() {
        DispatchUser.attach();
        // Counts the reports so far, so the assertion below needs at least one new report produced
        // by the timeout.
        int reports = services.size();

        // Eleven seconds pass on the NDM looper with no registration answer, which is past the
        // timeout. The main looper is then idled so the resulting report reaches the handler.
        shadowOf(DispatchUser.ndmLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(services.size() > reports);
        assertEquals(1, ndmState());
    }

    @Test
    public void losingTheNetworkDetachesAndRegainingItAttachesAgain() {
        // Registers first, so that losing the network has a registered state to end.
        DispatchUser.registerOnNdm();
        ConnectivityManager cm = (ConnectivityManager) MainApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Makes a disconnected mobile network the active one and sends the connectivity broadcast,
        // which the app takes as a loss and detaches.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(lost);
        MainApp.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        idle();
        assertEquals(1, ndmState());

        // Connected Wi-Fi as the active network makes the app attach again. This downloads the
        // configuration a second time, again marked first, and records the network as WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        MainApp.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> DispatchUser.configRequests().size() == 2);
        assertTrue(DispatchUser.configRequests().get(1).startsWith("buid=buid&first=true"));
        assertEquals("WIFI", phone().getIpDispatchNetworkDescription());
    }

    @Test
    public void affiliationIsReportedWithTheTalkgroupTheServerConfirms() {

        // Before registration, the affiliation report gives talkgroup "0", not the requested one.
        phone().affiliateGroup("12");
        idle();
        assertEquals("0", affiliations.get(0));

        DispatchUser.registerOnNdm();
        phone().affiliateGroup("12");
        idle();
        // The registration accept carries talkgroup 12 as a char. This confirmed value is the one
        // reported and stored in the service state.
        engine().notifyUpdRegistrationAccept(DispatchUser.OWN_ID, (char) 12, "", "", "");
        idle();

        // The whole list is the failure message, so a mismatch shows every report received.
        assertEquals(affiliations.toString(), "12", affiliations.get(affiliations.size() - 1));
        assertEquals(12, phone().getDispatchServiceState(Dispatch.Technology.NDM).getTalkgroupId());
    }
}
