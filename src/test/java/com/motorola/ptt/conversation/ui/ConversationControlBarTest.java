/*
 * Checks which control-bar fragment ConversationActivity puts in its bottom frame for an address:
 * a private id, the talkgroup "#12", or the crowd stored active or inactive, with capabilities,
 * the static package name or the subscription preference changed first. open builds the activity
 * from an intent carrying the address and then polls the bottom frame, since the bar is added
 * after setup. setUp signs in and grants the Bluetooth permissions before any activity is built;
 * tearDown closes the database.
 */
package com.motorola.ptt.conversation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdNotAvailableControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PendingAccountControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.TalkgroupControlBar;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.DispatchUser;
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
 * The control bar a conversation shows, opened on ConversationActivity as the lists open it, for
 * the address's type and the crowd's and account's state.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationControlBarTest {
    private static final String CROWD = "0a1b2c3d-0000-1111-2222-333344445555";

    @Before
    public void setUp() {
        SignedInUser.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /** Opens the conversation and waits (up to 5 s) for its bottom bar. */
    private Fragment open(String address) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        intent.putExtra("address", address);
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent)
                .setup().get();
        Fragment bar = null;
        // Up to 100 rounds of idling the main looper and sleeping 50 ms; null comes back if no bar
        // appears, and the instanceof checks then fail.
        for (int i = 0; i < 100 && bar == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            bar = activity.getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
            Thread.sleep(50);
        }
        return bar;
    }

    /**
     * Owned by the signed-in user, with the own id and 1*2*3 as members; only the active flag
     * differs between the two crowd tests.
     */
    private void addCrowd(boolean active) throws Exception {
        Crowd crowd = new Crowd();
        crowd.setAddress(CROWD);
        crowd.setAlias("Crew");
        crowd.setOwnerAddress(SignedInUser.OWN_ID);
        crowd.setVersion(1);
        crowd.setActive(active);
        new CrowdDAO().addCrowd(RuntimeEnvironment.getApplication(), crowd,
                new HashSet<>(Arrays.asList(SignedInUser.OWN_ID, "1*2*3")));
    }

    @Test
    public void aPrivateConversationShowsThePushToTalkBar() throws Exception {
        assertTrue(open("1*2*3") instanceof PrivateControlBar);
    }

    /** Messages and full duplex without voice notes leave the bar no voice note button. */
    @Test
    public void withoutVoiceNotesThePrivateBarHidesItsRightButton() throws Exception {
        // VoiceNotes is cleared from the user's own capabilities before the screen opens, so the
        // bar is built without it.
        CapabilityManager.getInstance(RuntimeEnvironment.getApplication()).setSelfCapabilities(
                SignedInUser.capabilities().clearBit(CapabilitiesIndex.VoiceNotes.ordinal()));
        assertEquals(View.GONE, open("1*2*3").getView().findViewById(R.id.right_button).getVisibility());
    }

    @Test
    public void aTalkgroupShowsTheTalkgroupBarOnlyWhereTalkgroupsAreOn() throws Exception {
        // With sManifestPackage as earlier setup leaves it, a talkgroup address still gets the
        // private bar.
        assertTrue(open("#12") instanceof PrivateControlBar);

        // sManifestPackage is static and is not reset in tearDown, so later tests in the same
        // process see this value.
        MainApp.sManifestPackage = "com.motorola.ptt";
        assertTrue(open("#12") instanceof TalkgroupControlBar);
    }

    @Test
    public void anActiveCrowdShowsTheCrowdBar() throws Exception {
        addCrowd(true);
        assertTrue(open(CROWD) instanceof CrowdControlBar);
    }

    @Test
    public void anInactiveCrowdSaysItIsNotAvailable() throws Exception {
        addCrowd(false);
        assertTrue(open(CROWD) instanceof CrowdNotAvailableControlBar);
    }

    @Test
    public void aPendingSubscriptionShowsOnlyThePendingAccountBar() throws Exception {
        // Stored before the screen opens, the pending flag decides the bar whatever the address
        // type.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_subscription_pending", true).commit();
        assertTrue(open("1*2*3") instanceof PendingAccountControlBar);
    }
}
