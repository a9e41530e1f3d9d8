/*
 * Exercises CapabilityManager against a signed-in user registered on NDM, with the service started
 * before each test and stopped after it. mask turns a set of capability indexes into the
 * BigInteger bit value that setTargetCapabilities takes, which stands in for the server's answer.
 * into collects every update a listener receives and fails the test on any error callback. The
 * three tests cover target caching, the own-capability override and the Omicron failure block.
 */
package com.motorola.ptt.capabilities;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Capabilities: a target's are asked of the server once and then answered from the cache; the
 * user's own may be overridden; a failed Omicron call keeps the target from counting as Omicron
 * capable for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesTest {
    private MainApp app;
    private CapabilityManager capabilities;

    @Before
    public void setUp() {
        app = DispatchUser.signIn();
        DispatchUser.startMainService();
        DispatchUser.registerOnNdm();
        capabilities = CapabilityManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    /**
     * Builds a Capabilities with the given indexes enabled and returns its bit value; the PEER
     * target only satisfies the constructor.
     */
    private static BigInteger mask(CapabilitiesIndex... granted) {
        Capabilities caps = new Capabilities(PEER);
        caps.enableCapabilities(granted);
        return caps.getValue();
    }

    /**
     * Each update is appended in arrival order; onFail throws an AssertionError, so any failed
     * lookup ends the test at once.
     */
    private static CapabilityManager.OnTargetCapabilitiesUpdateListener into(List<Capabilities> answers) {
        return new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities updated) {
                answers.add(updated);
            }

            @Override
            public void onFail(CapabilityManager.TargetCapabilitiesUpdateError cause) {
                throw new AssertionError(cause);
            }
        };
    }

    @Test
    public void aTargetsCapabilitiesAreAskedOnceThenAnsweredFromTheCache() {
        List<Capabilities> first = new ArrayList<>();
        // The first request goes to the server and returns with no answer yet, so the list stays
        // empty.
        capabilities.updateTargetCapabilities(PEER, into(first));
        assertTrue(first.isEmpty());

        // The server's answer, as XmppRil hands it on.
        capabilities.setTargetCapabilities(PEER, mask(CapabilitiesIndex.Omega, CapabilitiesIndex.FullDuplex));
        // Setting the target's bits answers the pending request: its listener receives the
        // FullDuplex capability.
        assertTrue(first.get(0).isFullDuplexCapable());

        List<Capabilities> second = new ArrayList<>();
        // The second request is answered synchronously from the cache, giving exactly one update
        // with no server answer needed.
        capabilities.updateTargetCapabilities(PEER, into(second));
        assertEquals(1, second.size());
        assertTrue(capabilities.isTargetFullDuplexCapable(PEER));
        // Omicron was not in the mask, so the cached value reports it as missing.
        assertFalse(capabilities.isTargetOmicronCapable(PEER));
    }

    @Test
    public void ownCapabilitiesFollowTheOverrideWhileItIsOn() {
        DispatchUser.setOwnCapabilities(CapabilitiesIndex.Omega, CapabilitiesIndex.CrowdCall);
        assertTrue(capabilities.isSelfCrowdCallCapable());

        // The override has no target, and only Omega is enabled; while it is on, self checks read
        // it instead of the capabilities granted above.
        Capabilities overridden = new Capabilities(null);
        overridden.enableCapability(CapabilitiesIndex.Omega);
        capabilities.setOwnCapabilitiesOverridden(overridden);
        assertFalse(capabilities.isSelfCrowdCallCapable());
        // Omega stays allowed because the override itself enables it.
        assertTrue(MainApp.isOmegaAllowed());

        // Turning the override off brings back the own capabilities set earlier, CrowdCall
        // included.
        capabilities.disableOverrides();
        assertTrue(capabilities.isSelfCrowdCallCapable());
    }

    @Test
    public void aFailedOmicronCallBlocksOmicronCallsToTheTargetUntilTheBlockEnds() throws InterruptedException {
        capabilities.setTargetCapabilities(PEER, mask(CapabilitiesIndex.Omega, CapabilitiesIndex.Omicron));
        assertTrue(capabilities.isTargetOmicronCapable(PEER));

        // A single failure is enough to stop the target counting as Omicron capable.
        capabilities.increaseOmicronFailCount(PEER);
        assertFalse(capabilities.isTargetOmicronCapable(PEER));

        // A duration of 0 means any failure older than now no longer blocks; the 2 ms sleep makes
        // the recorded failure strictly older.
        capabilities.setmOmicronResourcesBlockedDuration(0);
        Thread.sleep(2); // the block ends once the failure is older than the duration
        assertTrue(capabilities.isTargetOmicronCapable(PEER));
    }
}
