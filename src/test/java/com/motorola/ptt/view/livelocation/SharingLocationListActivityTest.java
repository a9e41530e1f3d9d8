/*
 * Stores two outgoing live locations through ConversationEventDAO, opens
 * SharingLocationListActivity on them, and ends one of them while offline. share builds each event
 * the way the conversation screens do and returns its location with the id the DAO gave the event.
 * The test then checks the list, the live-location table, the active-location query, and the
 * preference that holds end messages waiting for the network.
 */
package com.motorola.ptt.view.livelocation;

import static com.motorola.ptt.repository.SignedInRest.USER;
import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.repository.SignedInRest;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's own live locations, stored as the conversation screens store them, are listed with
 * their target; stopping one ends its session in the database and queues its end message while
 * offline.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingLocationListActivityTest {

    @Before
    public void signIn() throws Exception {
        SignedInRest.start(USER);
    }

    @After
    public void signOut() throws Exception {
        SignedInRest.stop();
    }

    private LiveLocation share(String target, String session, double latitude) {
        ConversationEvent event = new ConversationEvent();
        event.setType(ConversationEvent.EventType.LiveLocation);
        event.setDirection(ConversationEvent.EventDirection.Outgoing);
        event.setOriginatorAddress(USER);
        event.setTimestamp(System.currentTimeMillis());
        // Only the latitude and the session differ between the two shares, and both end up in the
        // queued end message checked at the end.
        LiveLocation location = new LiveLocation(latitude, -46.6, System.currentTimeMillis(), 15, session);
        assertTrue(new ConversationEventDAO().addLiveLocation(app(), target, event, location, EventStatus.Status.Sent));
        // addLiveLocation sets the id on the event rather than on the location, so it is copied
        // across; without it, the later selectLiveLocation lookup would have no id.
        location.setLiveLocationId(event.getLiveLocationId());
        return location;
    }

    @Test
    public void stoppingOneLocationOfflineEndsItsSessionAndQueuesItsEndMessage() throws Exception {
        LiveLocation toBruno = share("55*100*2", "session-b", -23.5);
        share("55*100*3", "session-c", -23.6);

        SharingLocationListActivity activity =
                Robolectric.buildActivity(SharingLocationListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView_active_live_locations);
        awaitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(prefs().getBoolean("preference_is_sharing_location_list_opened", false));
        // Measuring and laying out the list creates its row views, which the search below needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Rows are found by their target text because the test does not fix their order; if none
        // matched, row stays -1 and the click below fails.
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textView_name_target);
            if ("55*100*2".equals(name.getText().toString())) {
                row = i;
            }
        }
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so ending the location queues its end message
        // instead of sending it.
        shadowOf(network).setActiveNetworkInfo(null);
        list.getChildAt(row).findViewById(R.id.btn_end_live_location).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed stop finish before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(new LiveLocationDao().selectLiveLocation(toBruno.getLiveLocationId(), app()).getSessionNumber());
        assertEquals(1, new ConversationEventDAO().selectActiveLiveLocationsByAddress(USER, app()).size());
        // The queued entry is the session, a '#', then latitude and longitude, so session-b with
        // -23.5 and -46.6 gives session-b#-23.5,-46.6. Only the stopped location's entry is
        // present.
        assertEquals(Collections.singleton("session-b#-23.5,-46.6"),
                prefs().getStringSet("preference_should_send_end_location", null));
    }
}
