/*
 * Checks the event notification lifecycle against the SignedInRest app. It first confirms the five
 * channels exist. It then inserts an unseen incoming text event through ConversationEventDAO and
 * asks EventNotificationManager to refresh, after which notification id 1000 must show the sender
 * and the quoted text. Its content intent is replayed into NotificationAddressHandlerService,
 * which must open ConversationActivity for the sender. Marking every event read and refreshing
 * again must remove the notification; stop after the test closes the databases.
 */
package com.motorola.ptt.notification.event;

import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.notification.NotificationAddressHandlerService;
import com.motorola.ptt.repository.SignedInRest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's channels exist from its start; an unseen incoming message is posted as the event
 * notification, whose tap opens the conversation, and the notification goes once it is read.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationManagerTest {
    private static final String SENDER = "55*100*2";

    @After
    public void closeDatabases() throws Exception {
        SignedInRest.stop();
    }

    private NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void anUnseenMessageIsPostedOpensItsConversationAndGoesWhenRead() throws Exception {
        for (String channel : new String[]{"channel_default_id", "channel_information_id", "channel_missed_calls_id",
                "channel_ongoing_calls_id", "channel_incoming_call_id"}) {
            // The channel id is the assert's message, so a failure names the missing channel.
            assertNotNull(channel, manager().getNotificationChannel(channel));
        }
        ConversationEvent event = new ConversationEvent();
        event.setType(ConversationEvent.EventType.Media);
        // The subtype is stored as the enum's ordinal.
        event.setSubtype(ConversationEvent.EventMediaSubtype.TextOnly.ordinal());
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setOriginatorAddress(SENDER);
        // Marking the event new makes it the unseen message the notification is built from.
        event.setNewEvent(true);
        RemoteMedia media = new RemoteMedia();
        media.setText("see you at noon");
        assertTrue(new ConversationEventDAO().addEvent(app(), SENDER, event, media));

        EventNotificationManager.INSTANCE.updateNotification();

        // Polled with awaitUntil rather than read at once, because the notification is not
        // necessarily posted by the time updateNotification returns.
        awaitUntil(() -> shadowOf(manager()).getNotification(1000) != null);
        Notification posted = shadowOf(manager()).getNotification(1000);
        assertEquals("channel_default_id", posted.getChannelId());
        assertEquals(SENDER, shadowOf(posted).getContentTitle().toString());
        // The message text is shown wrapped in double quotes.
        assertEquals("\"see you at noon\"", shadowOf(posted).getContentText().toString());
        // getSavedIntent gives the intent inside the PendingIntent; passing it to onStartCommand
        // does what a tap would.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        NotificationAddressHandlerService handler = Robolectric.setupService(NotificationAddressHandlerService.class);
        handler.onStartCommand(tap, 0, 1);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SENDER, opened.getStringExtra("address"));

        ContentValues read = new ContentValues();
        read.put("is_new", 0);
        // With no selection, the update marks every conversation event as read.
        app().getContentResolver().update(NdmContract.CONVERSATION_EVENTS_URI, read, null, null);
        EventNotificationManager.INSTANCE.updateNotification();

        // Once nothing is new, the refresh must cancel notification 1000.
        awaitUntil(() -> shadowOf(manager()).getNotification(1000) == null);
    }
}
