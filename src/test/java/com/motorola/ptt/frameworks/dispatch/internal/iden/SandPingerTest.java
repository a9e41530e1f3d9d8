/*
 * Checks the early wake-up pinger with a real UDP socket on the loopback address; setUp binds the
 * socket to a free port and writes that address into the setting the pinger reads. Pings are read
 * straight from the socket, while time on the pinger's own looper is advanced by hand with pass,
 * so each interval is a controlled jump rather than a real wait. tearDown stops the pings before
 * closing the socket, so none are sent to a closed port.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import static com.motorola.ptt.frameworks.DispatchUser.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Early wake-up pings: while any source asks for them, UDP pings go to the early wake-up server
 * the settings name, every 2.5 s, each with the next sequence number.
 */
@RunWith(RobolectricTestRunner.class)
public class SandPingerTest {
    private DatagramSocket server;

    @Before
    public void setUp() throws Exception {
        DispatchUser.signIn();
        // Port 0 lets the system pick a free port, which getLocalPort then reads back.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .putString("preference_early_wakeup_server_address", "127.0.0.1:" + server.getLocalPort())
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        phone().stopNonInCallSandPings();
        server.close();
        DispatchUser.closeDatabase();
    }

    /** The sequence number of the next ping, or null when none comes within the wait. */
    private Integer nextPing(int waitMillis) throws Exception {
        server.setSoTimeout(waitMillis);
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            server.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Every ping is 512 bytes. Its sequence number is bytes 1 and 2, high byte first, so bytes
        // 0x01 and 0x02 give 258. Masking with 0xff keeps a negative byte from sign-extending.
        assertEquals(512, packet.getLength());
        return ((packet.getData()[1] & 0xff) << 8) | (packet.getData()[2] & 0xff);
    }

    private int nextPing() throws Exception {
        // Waits up to five seconds of real time, for a ping that must come.
        Integer sequence = nextPing(5000);
        assertNotNull(sequence);
        return sequence;
    }

    private boolean pinged() throws Exception {
        // A short wait, just long enough to tell that no ping was sent.
        return nextPing(500) != null;
    }

    private void pass(long millis) {
        // Advances the clock of the pinger's sending thread only. The packet itself then travels
        // over the socket in real time.
        shadowOf(phone().mSandPinger.mPingSenderThread.getLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pingsRepeatWithTheNextSequenceNumberUntilTheirTimeRunsOut() throws Exception {
        // A 6000 ms duration covers the pings at 0, 2500 and 5000 ms. By 7500 ms the time has run
        // out.
        phone().startSandPing(SandPinger.SRC_SESSION, 6000);
        int first = nextPing();
        // The sequence number wraps from 32767 to 0.

        pass(2500);
        // With first at 32767, (first + 1) % 32768 expects 0.
        assertEquals((first + 1) % 32768, nextPing());
        pass(2500);
        assertEquals((first + 2) % 32768, nextPing());

        pass(2500);
        assertFalse(pinged());
    }

    @Test
    public void pingsGoOnWhileAnySourceAsksAndDiallingStopsTheSessionAndScreenOnes() throws Exception {
        // A duration of 0 keeps these sources pinging until they are stopped.
        phone().startSandPing(SandPinger.SRC_SESSION, 0);
        phone().startSandPing(SandPinger.SRC_UI_ACTIVE, 0);
        nextPing();

        phone().stopSandPing(SandPinger.SRC_SESSION);
        pass(2500);
        // Pings continue after the session source stops, because the UI-active source still asks
        // for them.
        assertTrue(pinged());

        DispatchUser.registerOnNdm();
        phone().dialPrivate(DispatchUser.PEER, Dispatch.Technology.NDM);
        pass(2500);
        // Pings already due may still arrive after the dial. The loop drains them until an
        // interval passes with none, and the final check shows that none resume.
        while (pinged()) {
            pass(2500);
        }
        pass(2500);
        assertFalse(pinged());
    }
}
