/*
 * Robolectric tests of the conversation screen and the controller that
 * ConversationControllerFactory gives it. setUp signs in and starts the main service, and each
 * test then sets its own NDM registration and capabilities. open builds a ConversationActivity for
 * an address through its full lifecycle. subtitle and the action bar's title are read to see what
 * the controller shows. Events are fed in through the engine, the OMICRON command interface or the
 * contacts provider.
 */
package com.motorola.ptt.callmanager;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static com.motorola.ptt.frameworks.DispatchUser.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.callmanager.privatecall.PrivateCallController;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.contacts.DeviceContacts;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.presence.PresenceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The controller ConversationControllerFactory gives the conversation screen for its address, and
 * what it shows there: the talker of a talkgroup call, the presence of a private contact, the
 * options its capabilities allow.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationControllersTest {
    /**
     * Replaced by each call to open, so a test that opens twice checks the newer screen.
     */
    private ConversationActivity activity;

    @Before
    public void setUp() {
        DispatchUser.signIn();
        DispatchUser.startMainService();
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    private void open(String address) {
        Intent intent = new Intent(MainApp.getInstance(), ConversationActivity.class).putExtra("address", address);
        // setup() takes the activity through create, start and resume, and the idle that follows
        // runs the work they posted.
        activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        idle();
    }

    private String subtitle() {
        idle();
        TextView subtitle = activity.getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
        // A hidden subtitle gives null, so tests can tell a hidden line from one that shows text.
        return subtitle.getVisibility() == View.VISIBLE ? subtitle.getText().toString() : null;
    }

    @Test
    public void aTalkgroupConversationShowsWhoIsTalking() {
        // Talkgroup 12 is stored and NdmSettings reloaded before registering on NDM and opening
        // "#12". isConversationActive then confirms that this screen is the active one for that
        // address.
        MainApp.sManifestPackage = "com.motorola.ptt";
        NdmAccount.setTalkgroupId("12");
        NdmSettings.getInstance(MainApp.getInstance()).refresh();
        DispatchUser.registerOnNdm();
        open("#12");
        assertTrue(ConversationControllerFactory.getInstance().isConversationActive("#12"));

        engine().notifyGCReceivePagingRequest((char) 1);
        idle();
        // A remote lock with PEER as the talker must show PEER as the subtitle. The channel
        // opening must hide it again.
        engine().notifyGCChannelLockedRemote(PEER, (char) 1);
        assertEquals(PEER, subtitle());

        engine().notifyGCOpenChannel((char) 1);
        assertNull(subtitle());
    }

    @Test
    public void aPrivateConversationShowsTheContactsPresence() {
        // The capabilities are set before registering, and the test relies on Presence being among
        // them for the presence subtitle to show.
        DispatchUser.setOwnCapabilities(CapabilitiesIndex.Omega, CapabilitiesIndex.Omicron,
                CapabilitiesIndex.Presence);
        DispatchUser.registerOnNdm();
        open(PEER);

        // The OMICRON command interface is cast so the test can report presence directly, as if
        // that technology had delivered it.
        DispatchBaseCommands xmpp = (DispatchBaseCommands) phone().getDispatchCommandsInterface(
                Dispatch.Technology.OMICRON);
        xmpp.notifyPresenceState(new PresenceInfo(PEER, 0, PresenceInfo.ONLINE));
        assertEquals(MainApp.getInstance().getString(R.string.status_online), subtitle());

        // Presence for a different address must leave this conversation's subtitle unchanged.
        xmpp.notifyPresenceState(new PresenceInfo("1*2*4", 0, PresenceInfo.OFFLINE));
        assertEquals(MainApp.getInstance().getString(R.string.status_online), subtitle());
    }

    @Test
    public void aPrivateConversationDropsTheNameOfAContactRemovedFromTheDevice() {
        MainApp app = MainApp.getInstance();
        // The contacts permissions are granted so that the screen can read the inserted row.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContentValues ana = new ContentValues();
        ana.put(ContactsContract.Data.RAW_CONTACT_ID, 7);
        ana.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        ana.put(Phone.NUMBER, PEER);
        ana.put(Phone.DISPLAY_NAME, "Ana");
        // Adds a data row with PEER as its number and "Ana" as its name, under raw contact 7.
        DeviceContacts.install().insert(ContactsContract.Data.CONTENT_URI, ana);
        open(PEER);
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        // The title switches to the contact name once the lookup has run.
        idleUntil(() -> "Ana".equals(title.getText().toString()));

        // Deletes every data row and notifies the contacts URI, so the title must fall back to the
        // bare address.
        app.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, null, null);
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        idleUntil(() -> PEER.equals(title.getText().toString()));
    }

    @Test
    public void aPrivateConversationOffersAddingToACrowdOnlyWhenCrowdCallsAreAllowed() {
        // With the default capabilities, the screen gets a PrivateCallController and offers no
        // add-to-crowd item.
        open(PEER);
        assertTrue(ConversationControllerFactory.getInstance().getConversationController(activity, PEER)
                instanceof PrivateCallController);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.menu_add_contact_to_group));

        // After setting Omega and CrowdCall capabilities, reopening builds a new activity whose
        // menu must hold the item.
        DispatchUser.setOwnCapabilities(CapabilitiesIndex.Omega, CapabilitiesIndex.CrowdCall);
        open(PEER);
        menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_add_contact_to_group));
    }
}
