/*
 * Exercises the conversation screen of one crowd, stored in setUp through SignedInUser.addCrowd
 * with two member addresses, and the screens it leads to. Each test opens the conversation through
 * SignedInUser, acts on a view, a menu item or a dialog, idles the looper, then looks up what the
 * activity shows: the fragment in the content frame, or the dialog fragment kept under
 * ConversationActivity.DIALOG_TAG. The menu tests run against the crowd as addCrowd leaves it,
 * while the leaving test first rewrites its owner. tearDown closes the database the DAOs share, so
 * the next test starts from an empty one.
 */
package com.motorola.ptt.conversation.crowd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.DispatchUser;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A crowd's own conversation: its member list, its owner's menu (delete, edit on the crowd
 * screen) and the silenced-crowds warning.
 */
@RunWith(RobolectricTestRunner.class)
public class CrowdConversationTest {
    /**
     * Crowd address in UUID form, stored in setUp and opened by each test.
     */
    private static final String CROWD = "0a1b2c3d-0000-1111-2222-333344445555";

    private Context context;

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn();
        context = RuntimeEnvironment.getApplication();
        SignedInUser.addCrowd(CROWD, "1*2*3", "1*2*4");
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /**
     * Whatever fragment fills the content frame at the time: the timeline, or the member list
     * after a toggle.
     */
    private static Fragment content(ConversationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static DialogFragment dialog(ConversationActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConversationActivity.DIALOG_TAG);
    }

    @Test
    public void theMemberListButtonTogglesTheMembersInPlaceOfTheTimeline() {
        ConversationActivity activity = SignedInUser.openConversation(CROWD);
        View button = activity.findViewById(R.id.member_list_button);

        // The first click swaps the member list in; idling lets the fragment transaction run
        // before the check, and the second click swaps the timeline back.
        button.performClick();
        SignedInUser.idle();
        assertTrue(content(activity) instanceof CrowdMemberListFragment);

        button.performClick();
        SignedInUser.idle();
        assertTrue(content(activity) instanceof ConversationContentFragment);
    }

    /** Another member sees the owner's leaving by the owner's address, not as the own leaving. */
    @Test
    public void theOwnerLeavingIsShownByAddress() throws Exception {
        // The crowd is reread and saved with owner 1*2*3, so the leaving event below comes from
        // the crowd's owner.
        Crowd crowd = new CrowdDAO().getCrowd(context, CROWD, true);
        crowd.setOwnerAddress("1*2*3");
        new CrowdDAO().updateCrowd(context, crowd, null, null);
        ConversationEvent left = new ConversationEvent();
        left.setType(ConversationEvent.EventType.Control);
        left.setSubtype(ConversationEvent.EventControlSubtype.CrowdCallLeft.getValue());
        left.setOriginatorAddress("1*2*3");
        left.setTimestamp(System.currentTimeMillis());
        // A Control event of subtype CrowdCallLeft, stored before the screen opens so the timeline
        // loads it with the rest.
        new ConversationEventDAO().addEvent(context, CROWD, left);

        RecyclerView timeline = SignedInUser.openConversation(CROWD).findViewById(R.id.conversation_view);
        // One stored event gives two adapter items, and after layout the event's view is child 1.
        SignedInUser.idleUntil(() -> timeline.getAdapter().getItemCount() == 2);
        // Nothing is laid out on its own here; measuring and laying out at 480 by 1600 makes the
        // RecyclerView create the child views read below.
        timeline.measure(0, 0);
        timeline.layout(0, 0, 480, 1600);
        SignedInUser.idle();
        TextView text = timeline.getChildAt(1).findViewById(R.id.control_message);
        // The expected text is the crowd-removed string formatted with the owner's address.
        assertEquals(context.getString(R.string.conversation_crowd_removed, "1*2*3"), text.getText().toString());
    }

    @Test
    public void theOwnerMayDeleteTheCrowdOnceConfirmed() {
        ConversationActivity activity = SignedInUser.openConversation(CROWD);

        // clickMenuItem returns whether the activity handled the item, so a delete entry it does
        // not handle fails here; the confirmation is then expected as a DeleteCrowdDialog.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.delete_crowd));
        SignedInUser.idle();
        assertTrue(dialog(activity) instanceof DeleteCrowdDialog);
    }

    /** Saving needs the dispatch (Omicron) service, which has no server here: the user is told so. */
    @Test
    public void theOwnerEditsTheCrowdOnItsManagementScreen() {
        ConversationActivity activity = SignedInUser.openConversation(CROWD);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.edit_crowd));
        // The edit entry starts CrowdManagementActivity; getNextStartedActivity takes that intent
        // from the application's queue, and the same intent builds the screen below.
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrowdManagementActivity.class.getName(), edit.getComponent().getClassName());

        CrowdManagementActivity screen = Robolectric.buildActivity(CrowdManagementActivity.class, edit).setup().get();
        ListView members = screen.findViewById(R.id.list_selected_contacts);
        // The member list fills asynchronously, so wait until its adapter exists and holds two
        // entries; the name field must show the crowd's alias.
        SignedInUser.idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        assertEquals("Crew", ((EditText) screen.findViewById(R.id.crowd_name)).getText().toString());

        // Saving goes to the dispatch service; without it the screen answers with the
        // service-restricted toast, which the wait below picks up.
        screen.findViewById(R.id.action_save).performClick();
        SignedInUser.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.message_service_restricted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void talkingWhileCrowdsAreSilencedOffersToTurnThemBackOn() {
        // Stored true before the screen opens, the preference marks crowds as silenced.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preferences_crowd", true).commit();
        ConversationActivity activity = SignedInUser.openConversation(CROWD);

        View ptt = activity.findViewById(R.id.ptt_button);
        long now = SystemClock.uptimeMillis();
        // Touch down opens CrowdSilentDialog; the touch up follows only once the dialog is shown,
        // as a user releasing the button.
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        SignedInUser.idleUntil(() -> dialog(activity) instanceof CrowdSilentDialog);
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        ((AlertDialog) dialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInUser.idle();

        // Read with default true, so only a stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_crowd", true));
    }
}
