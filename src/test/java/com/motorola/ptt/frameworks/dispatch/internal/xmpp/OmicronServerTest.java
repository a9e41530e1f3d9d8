/*
 * Starts the local server without Robolectric or the app, and lets a raw peer send a call and a
 * call alert to a user missing from the default accounts. It then checks that the server itself
 * refuses both. Each test gets a server of its own, started before the test and stopped after it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronPeer.attribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import localserver.OmicronServer;

/**
 * The local Omicron server's rules that the app cannot reach: the app only calls users whose
 * capabilities the server reported, so a call to a user the server does not know never leaves it.
 */
public class OmicronServerTest {

    @Before
    public void start() throws Exception {
        // The first 0 lets the server take a free port, which is read back through port().
        OmicronServer.start(0, OmicronServer.DEFAULT_ACCOUNTS, 0);
    }

    @After
    public void stop() {
        OmicronServer.stop();
    }

    @Test
    public void callsAndCallAlertsToUnknownUsersAreRefusedAsNotFound() throws Exception {
        try (OmicronPeer caller = new OmicronPeer(OmicronServer.port(), "55*100*2", "bravo-secret")) {
            caller.send("<iq type='set' id='pc1' to='o1.dispatch.example'><pc xmlns='omic1' "
                    + "target='55*999*9@dispatch.example' fd='false'/></iq>");
            caller.send("<iq type='set' id='ca1' to='o1.ptt-server.example'><ca xmlns='omic1' "
                    + "target='55*999*9@dispatch.example'/></iq>");

            // Both requests are sent before either reply is read. When the reply to ca1 arrives
            // first, await keeps it for the second round.
            for (String id : new String[] {"pc1", "ca1"}) {
                String refusal = caller.await("id='" + id + "'");
                assertEquals("error", attribute(refusal, "type"));
                // The refusal comes from one fixed service address, not from the address each
                // request was sent to.
                assertEquals("o1.ptt-service.example", attribute(refusal, "from"));
                assertTrue(refusal.contains("<item-not-found"));
            }
        }
    }
}
