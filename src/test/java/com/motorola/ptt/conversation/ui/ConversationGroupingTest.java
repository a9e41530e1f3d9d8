/*
 * Stores a private conversation's calls and messages through ConversationEventDAO. It then runs
 * ConversationListItemsLoader synchronously and checks the rows that ConversationAdapter receives.
 * The loader inserts a TIME row where the day changes, and it merges adjacent calls of one kind
 * into a single row with an event count. It marks a row as a group head when it follows a date or
 * comes from the other side. The second test calls ConversationEventUtils.areEventsGroupable
 * directly, with pairs that differ in one respect each.
 */
package com.motorola.ptt.conversation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEvent.EventDirection;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ConversationEventUtils;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.ui.ConversationListItem.AdapterEventType;
import com.motorola.ptt.frameworks.DispatchUser;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A private conversation's events, stored through the DAOs, as the timeline loader groups them
 * for ConversationAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationGroupingTest {
    private static final String ADDRESS = "1*2*3";
    private static final long MINUTE = 60_000L;

    private Context context;
    private long noon;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Only the hour is set, so "noon" keeps the current minutes and seconds. Adding four
        // minutes still stays on the same day, while adding 24 × 60 minutes moves to the next day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        noon = calendar.getTimeInMillis();
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /**
     * Stores an incoming private call. A missed call is told apart from answered ones only by the
     * missed flag.
     */
    private void addCall(long timestamp, boolean missed) {
        ConversationEvent event = new ConversationEvent();
        event.setType(ConversationEvent.EventType.Call);
        event.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());
        event.setDirection(EventDirection.Incoming);
        event.setMissed(missed);
        event.setTimestamp(timestamp);
        assertTrue(new ConversationEventDAO().addEvent(context, ADDRESS, event));
    }

    /**
     * Stores an outgoing text message, so it is on the other side from the incoming calls.
     */
    private void addMessage(long timestamp, String text) {
        ConversationEvent event = new ConversationEvent();
        event.setType(ConversationEvent.EventType.Media);
        event.setSubtype(ConversationEvent.EventMediaSubtype.TextOnly.ordinal());
        event.setDirection(EventDirection.Outgoing);
        event.setTimestamp(timestamp);
        RemoteMedia media = new RemoteMedia();
        media.setText(text);
        assertTrue(new ConversationEventDAO().addEvent(context, ADDRESS, event, media));
    }

    @Test
    public void groupsLikeCallsOfOneDayAndMarksWhereTheSenderChanges() {
        // Trace: a TIME row, then the two answered calls as one CALL row with count 2, then the
        // missed call as a CALL row with count 1, then "hello" and "again" as two MESSAGE rows.
        // The next day adds a TIME row and a CALL row, seven rows in all.
        addCall(noon, false);
        addCall(noon + MINUTE, false);
        addCall(noon + 2 * MINUTE, true);
        addMessage(noon + 3 * MINUTE, "hello");
        addMessage(noon + 4 * MINUTE, "again");
        addCall(noon + 24 * 60 * MINUTE, false);

        // loadInBackground is called directly on the test thread, so the data is ready as soon as
        // it returns.
        ConversationAdapterData data = new ConversationListItemsLoader(context, ADDRESS).loadInBackground();
        List<ConversationListItem> items = data.getConversationListItems();

        AdapterEventType[] types = {AdapterEventType.TIME, AdapterEventType.CALL, AdapterEventType.CALL,
                AdapterEventType.MESSAGE, AdapterEventType.MESSAGE, AdapterEventType.TIME, AdapterEventType.CALL};
        assertEquals(types.length, items.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals("item " + i, types[i], items.get(i).getType());
        }
        // Two answered calls share a row; a missed one starts its own; messages never group.
        assertEquals(2, items.get(1).getEventCount());
        assertEquals(1, items.get(2).getEventCount());
        assertEquals("again", items.get(4).getNewestConversationEvent().getRemoteMedia().getText());
        // A row heads a group when the previous row is a date or came from the other side.
        assertTrue(items.get(1).isGroupHead());
        assertFalse(items.get(2).isGroupHead());
        assertTrue(items.get(3).isGroupHead());
        assertFalse(items.get(4).isGroupHead());
        assertTrue(items.get(6).isGroupHead());

        // The adapter shows one item per loader row. Both TIME rows share a view type, both CALL
        // rows share another, and CALL and MESSAGE use different ones.
        ConversationAdapter adapter = new ConversationAdapter();
        adapter.setData(data);
        assertEquals(types.length, adapter.getItemCount());
        assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(5));
        assertEquals(adapter.getItemViewType(1), adapter.getItemViewType(6));
        assertNotEquals(adapter.getItemViewType(1), adapter.getItemViewType(3));
    }

    @Test
    public void eventsOfOtherKindsOrDaysAreNotGroupable() {
        // Each event below differs from this call in exactly one respect: its type, its day, or
        // its originator address. That is why each pair must be refused.
        ConversationEvent call = new ConversationEvent();
        call.setType(ConversationEvent.EventType.Call);
        call.setTimestamp(noon);
        ConversationEvent alert = new ConversationEvent();
        alert.setType(ConversationEvent.EventType.Alert);
        alert.setTimestamp(noon);
        ConversationEvent nextDayCall = new ConversationEvent();
        nextDayCall.setType(ConversationEvent.EventType.Call);
        nextDayCall.setTimestamp(noon + 24 * 60 * MINUTE);
        // Same type and time as the first call, but with originator "1*2*4", while the first call
        // has no originator set.
        ConversationEvent otherCaller = new ConversationEvent();
        otherCaller.setType(ConversationEvent.EventType.Call);
        otherCaller.setTimestamp(noon);
        otherCaller.setOriginatorAddress("1*2*4");

        assertFalse(ConversationEventUtils.areEventsGroupable(call, alert));
        assertFalse(ConversationEventUtils.areEventsGroupable(call, nextDayCall));
        assertFalse(ConversationEventUtils.areEventsGroupable(call, otherCaller));
    }
}
