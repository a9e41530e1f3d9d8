/*
 * Drives the main screen's drawer lists under Robolectric, with a signed-in user, a fake contacts
 * provider and stored events or crowds, and checks that tapping an entry starts
 * ConversationActivity with the entry's address in the "address" extra. Each test seeds its data
 * before it opens MainActivity. tapFirstEntry switches the content to a list, waits for its
 * adapter to fill, skips section rows and clicks the first Entry. openedAddress then reads the
 * next started activity. The last test checks which fragment is left after a pause and resume that
 * follow a notification launch.
 */
package com.motorola.ptt.entry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntryLoadersTest.FakeContactsProvider;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.notification.internal.view.NotificationFragment;
import com.motorola.ptt.ui.NavigationDrawerManager.DrawerAction;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen's lists, each opened as the drawer opens it: a tap on an entry opens its
 * conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryListsTest {
    /**
     * The same crowd address is used to store the crowd and to check the opened conversation, so
     * the two must match.
     */
    private static final String CROWD = "0a1b2c3d-0000-1111-2222-333344445555";

    @Before
    public void setUp() {
        SignedInUser.signIn();
        // ROWS is a static list, so it is cleared to keep contacts from an earlier test out of
        // this one.
        FakeContactsProvider.ROWS.clear();
        // Registers the fake provider under the contacts authority, so the app's contact queries
        // read ROWS.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the static database helper so the next test's application opens its own database
        // instead of this one's.
        DispatchUser.closeDatabase();
    }

    /** Taps the list's first entry (past its section rows) and returns the address it opened. */
    private String tapFirstEntry(MainActivity main, DrawerAction list) {
        // Swaps the content to the chosen list by its drawer item id, as a drawer tap does; idling
        // lets the fragment transaction run.
        main.replaceListFragment(list.getId());
        SignedInUser.idle();
        ListView view = main.findViewById(android.R.id.list);
        // The list fills only after its data loads, so the adapter's count is polled rather than
        // read once.
        SignedInUser.idleUntil(() -> view.getAdapter().getCount() > 0);
        int position = 0;
        // Section header rows come before entries; the loop has no bound of its own and relies on
        // at least one Entry row.
        while (!(view.getAdapter().getItem(position) instanceof Entry)) {
            position++;
        }
        // A null view still reaches the list's item click listener with the position and id.
        view.performItemClick(null, position, position);
        return openedAddress(main);
    }

    private String openedAddress(MainActivity main) {
        // The started intent is only recorded, not run; checking the class first makes a wrong
        // target fail here rather than as a missing extra.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("address");
    }

    @Test
    public void recentsListTheLastConversationsAndATapOpensOne() {
        // A private incoming call stored for the address gives the recents list exactly one
        // conversation.
        ConversationEvent call = new ConversationEvent();
        call.setType(ConversationEvent.EventType.Call);
        call.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());
        call.setDirection(ConversationEvent.EventDirection.Incoming);
        call.setTimestamp(System.currentTimeMillis());
        new ConversationEventDAO().addEvent(RuntimeEnvironment.getApplication(), "1*2*3", call);

        MainActivity main = SignedInUser.openMainActivity();
        RecyclerView recents = main.findViewById(R.id.recents_recycler);
        SignedInUser.idleUntil(() -> recents.getAdapter().getItemCount() == 1);
        // A RecyclerView creates its child views only during layout, so without measure and layout
        // getChildAt(0) would be null.
        recents.measure(0, 0);
        recents.layout(0, 0, 480, 800);
        recents.getChildAt(0).performClick();

        assertEquals("1*2*3", openedAddress(main));
    }

    @Test
    public void aContactOpensItsPrivateConversation() {
        // One contact row whose third field is the address the tap is expected to open.
        FakeContactsProvider.ROWS.add(new Object[]{7L, "Ann", "1*2*3", null, "ann"});

        assertEquals("1*2*3", tapFirstEntry(SignedInUser.openMainActivity(), DrawerAction.CONTACTS));
    }

    /** Talkgroups belong to the app's com.motorola.ptt build; this one (com.motorola.mototalk) hides them. */
    @Test
    public void aTalkgroupOpensItsConversationWhereTalkgroupsAreOn() {
        FakeContactsProvider.ROWS.add(new Object[]{9L, "Dispatch", "#12", null, "tg"});
        NavigationView drawer = SignedInUser.openMainActivity().findViewById(R.id.navigation_view);
        // With the default manifest package, the drawer hides the talkgroups item.
        assertFalse(drawer.getMenu().findItem(DrawerAction.TALK_GROUPS.getId()).isVisible());

        // Setting the static package makes the next MainActivity show talkgroups.
        MainApp.sManifestPackage = "com.motorola.ptt";
        assertEquals("#12", tapFirstEntry(SignedInUser.openMainActivity(), DrawerAction.TALK_GROUPS));
    }

    @Test
    public void aCrowdOpensItsConversation() throws Exception {
        Crowd crowd = new Crowd();
        crowd.setAddress(CROWD);
        crowd.setAlias("Crew");
        crowd.setOwnerAddress(SignedInUser.OWN_ID);
        crowd.setVersion(1);
        crowd.setActive(true);
        // An active crowd owned by the signed-in user with one member gives the crowd list one
        // entry.
        new CrowdDAO().addCrowd(RuntimeEnvironment.getApplication(), crowd, Collections.singleton("1*2*3"));

        assertEquals(CROWD, tapFirstEntry(SignedInUser.openMainActivity(), DrawerAction.CROWD_CALL));
    }

    /** Opened from a notification, the main screen shows the notifications once: a list picked after stays on resume. */
    @Test
    public void aListPickedAfterANotificationOpenedTheScreenStaysOnResume() {
        // The launch intent carries extra_show_notification, so the first content is the
        // notification fragment.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra("extra_show_notification", true)).setup();
        SignedInUser.idle();
        MainActivity main = controller.get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationFragment);

        main.replaceListFragment(DrawerAction.CONTACTS.getId());
        SignedInUser.idle();
        // Pausing and resuming must not bring the notification fragment back over the list picked
        // after launch.
        controller.pause().resume();
        SignedInUser.idle();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContactListFragment);
    }
}
