/*
 * Drives two details screens through Robolectric for a user signed in through SignedInUser, and
 * closes that user's database after each test. The first test stores two private incoming calls,
 * opens their conversation, and taps the bubble in the second timeline row. It then follows the
 * recorded intent into EventDetailsActivity, whose list must show two rows. The second test
 * creates an active crowd of three members owned by the signed-in user and sends a message to it.
 * It then opens MediaDetailsActivity for that pending event and expects two rows.
 */
package com.motorola.ptt.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The details screens: a group of calls opened from its bubble, and a crowd message's delivery
 * to each member.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * One fixed crowd address, used both to create the crowd and as the message's destination.
     */
    private static final String CROWD = "0a1b2c3d-0000-1111-2222-333344445555";

    private Context context;

    @Before
    public void setUp() {
        // Sign-in comes before any DAO or screen use in the tests.
        SignedInUser.signIn();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /**
     * Adapters fill in the background, so this idles through SignedInUser.idleUntil until the
     * adapter exists and reports exactly count items. Waiting for the exact count keeps a partly
     * loaded list from passing.
     */
    private static RecyclerView shownList(RecyclerView list, int count) {
        SignedInUser.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    @Test
    public void aCallBubbleOpensTheDetailsOfItsCalls() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            ConversationEvent call = new ConversationEvent();
            call.setType(ConversationEvent.EventType.Call);
            call.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());
            call.setDirection(ConversationEvent.EventDirection.Incoming);
            // The calls are a minute old and one millisecond apart, so their order is fixed.
            call.setTimestamp(now - 60_000L + i);
            new ConversationEventDAO().addEvent(context, "1*2*3", call);
        }
        ConversationActivity conversation = SignedInUser.openConversation("1*2*3");
        RecyclerView timeline = shownList(conversation.findViewById(R.id.conversation_view), 2);
        // A RecyclerView creates its child views only during layout, so without measuring and
        // laying it out, getChildAt(1) would return null.
        timeline.measure(0, 0);
        timeline.layout(0, 0, 480, 1600);
        timeline.getChildAt(1).findViewById(R.id.bubble).performClick();

        // The shadow records the started intent instead of launching it, so the test builds the
        // details activity from that intent itself.
        Intent details = shadowOf(conversation).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        EventDetailsActivity activity = Robolectric.buildActivity(EventDetailsActivity.class, details).setup().get();
        shownList(activity.findViewById(R.id.list), 2);
    }

    @Test
    public void aCrowdMessageShowsItsDeliveryToEachMember() throws Exception {
        Crowd crowd = new Crowd();
        crowd.setAddress(CROWD);
        crowd.setAlias("Crew");
        crowd.setOwnerAddress(SignedInUser.OWN_ID);
        crowd.setVersion(1);
        crowd.setActive(true);
        // The members are the signed-in user and two other addresses.
        new CrowdDAO().addCrowd(context, crowd, new HashSet<>(Arrays.asList(SignedInUser.OWN_ID, "1*2*3", "1*2*4")));
        // The message just sent is read back as the first pending event and is then handed to the
        // screen as an intent extra.
        ContentManager.getInstance().sendMessage("all here?", CROWD);
        ConversationEvent sent = new ConversationEventDAO().getAllPendingEvents(context).get(0);

        Intent intent = new Intent(context, MediaDetailsActivity.class);
        intent.putExtra("address", CROWD);
        intent.putExtra("extra_conversation_event", sent);
        MediaDetailsActivity activity = Robolectric.buildActivity(MediaDetailsActivity.class, intent).setup().get();

        // The list id comes from the com.motorola.mototalk package's R class, not the
        // com.motorola.ptt one.
        shownList(activity.findViewById(com.motorola.mototalk.R.id.recycler_view), 2);
    }
}
