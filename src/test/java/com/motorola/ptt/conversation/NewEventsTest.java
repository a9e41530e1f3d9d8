/*
 * Checks that unseen events come back with the address, crowd and text they were stored with. Each
 * test stores events through ConversationEventDAO and reads them back with getNewEvents, so the
 * whole path runs through the app's database. The database stays open between the DAO calls and is
 * closed only in tearDown. A message sent in a crowd has to come back marked as a crowd event,
 * with the id that CrowdDAO gave that crowd.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.DispatchUser;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Unseen events as the notifications read them: with their conversation's address, crowd and
 * message text.
 */
@RunWith(RobolectricTestRunner.class)
public class NewEventsTest {
    private static final String CROWD = "0a1b2c3d-0000-1111-2222-333344445555";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, closing the database that DispatchUser holds.
        DispatchUser.closeDatabase();
    }

    /**
     * Stores one incoming text-only message under the given address with its new flag set, which
     * is what getNewEvents selects on. The originator is always "1*2*3", so two such events can
     * only be told apart by address.
     */
    private void addNewMessage(String address, String text) {
        ConversationEvent event = new ConversationEvent();
        event.setType(ConversationEvent.EventType.Media);
        event.setSubtype(ConversationEvent.EventMediaSubtype.TextOnly.ordinal());
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setOriginatorAddress("1*2*3");
        event.setNewEvent(true);
        RemoteMedia media = new RemoteMedia();
        media.setText(text);
        assertTrue(new ConversationEventDAO().addEvent(context, address, event, media));
    }

    @Test
    public void newMessagesCarryTheirTextAndTellCrowdsApart() throws Exception {
        Crowd crowd = new Crowd();
        crowd.setAddress(CROWD);
        crowd.setOwnerAddress(SignedInUser.OWN_ID);
        crowd.setVersion(1);
        crowd.setActive(true);
        // The member set holds only "1*2*3", not the owner, and the returned row id is what the
        // crowd event must later report.
        long crowdId = new CrowdDAO().addCrowd(context, crowd, Collections.singleton("1*2*3"));
        addNewMessage("1*2*3", "hi");
        addNewMessage(CROWD, "hi all");

        // Nothing here depends on the order of the result, which is why the two events are picked
        // out by address below.
        List<NewEvent> events = new ConversationEventDAO().getNewEvents(context);

        assertEquals(2, events.size());
        // The direct message is the one whose address is "1*2*3". The other must be the crowd one,
        // because both messages share an originator and only the address differs.
        NewEvent direct = "1*2*3".equals(events.get(0).getAddress()) ? events.get(0) : events.get(1);
        NewEvent inCrowd = direct == events.get(0) ? events.get(1) : events.get(0);
        assertFalse(direct.isCrowd());
        assertEquals("hi", direct.getMedia().getText());
        assertTrue(inCrowd.isCrowd());
        assertEquals(crowdId, inCrowd.getCrowdId());
        assertEquals("hi all", inCrowd.getMedia().getText());
    }
}
