/*
 * Tests the recents loader by writing conversation events straight through the DAO, then calling
 * loadInBackground() synchronously and checking the order and kind of the returned items. event()
 * builds an incoming event of any type with a chosen subtype and time. A shared preference decides
 * whether a PTT key is set to the last caller, and with it whether sections and a last-caller
 * entry appear. The dispatch database is closed after each test so the next one starts empty.
 */
package com.motorola.ptt.recents.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.frameworks.DispatchUser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recents list: newest conversation first with its latest event, under the last caller when a
 * PTT key is set to call the last caller.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentListLoaderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /**
     * Every built event is incoming; only type, subtype and timestamp vary. The subtype is passed
     * as the ordinal of the matching subtype enum.
     */
    private ConversationEvent event(ConversationEvent.EventType type, int subtype, long timestamp) {
        ConversationEvent event = new ConversationEvent();
        event.setType(type);
        event.setSubtype(subtype);
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setTimestamp(timestamp);
        return event;
    }

    @Test
    public void listsConversationsNewestFirstUnderTheLastCaller() {
        // commit() writes synchronously, so the loader already sees the key set when it runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_dedicated_ptt1", "preference_dedicated_last_caller").commit();
        ConversationEventDAO dao = new ConversationEventDAO();
        dao.addEvent(context, "1*2*3", event(ConversationEvent.EventType.Call,
                ConversationEvent.EventCallSubtype.Private.ordinal(), 1_000L));
        RemoteMedia media = new RemoteMedia();
        media.setText("on my way");
        dao.addEvent(context, "1*2*4", event(ConversationEvent.EventType.Media,
                ConversationEvent.EventMediaSubtype.TextOnly.ordinal(), 2_000L), media);

        List<NamedListItem> items = new RecentListLoader(context).loadInBackground();

        // Worked example: the private call from 1*2*3 at 1000 is the only call, so 1*2*3 is the
        // last caller even though the text from 1*2*4 at 2000 is newer. That gives five items: a
        // section, the last caller 1*2*3, a second section, then the recents newest first, 1*2*4
        // with its text and 1*2*3 with its call.
        assertEquals(5, items.size());
        assertTrue(items.get(0) instanceof Section);
        assertEquals("1*2*3", ((Entry) items.get(1)).getAddress());
        assertTrue(items.get(2) instanceof Section);
        RecentEntry newest = (RecentEntry) items.get(3);
        assertEquals("1*2*4", newest.getAddress());
        assertEquals("on my way", newest.getRecentConversation().getMedia().getText());
        assertEquals(ConversationEvent.EventType.Call,
                ((RecentEntry) items.get(4)).getRecentConversation().getType());
    }

    @Test
    public void withoutALastCallerKeyTheRecentsHaveNoHeader() {
        // Type Alert takes subtype 0 here. With no dedicated-key preference stored, the list is
        // the single recent entry alone.
        new ConversationEventDAO().addEvent(context, "1*2*3", event(ConversationEvent.EventType.Alert, 0, 1_000L));

        List<NamedListItem> items = new RecentListLoader(context).loadInBackground();

        assertEquals(1, items.size());
        assertTrue(items.get(0) instanceof RecentEntry);
    }
}
