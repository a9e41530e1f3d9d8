/*
 * Drives PttIntentService the way a tap on one of the heads-up notification's actions does. Each
 * action name is the base ACTION string plus a suffix, carried in an extra keyed by ACTION itself.
 * The tests then read the application's queue of started activities to see whether the
 * conversation was opened.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.motorola.ptt.conversation.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The actions of the incoming PTT heads-up notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PttIntentServiceTest {
    private static final String ACTION = "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION";

    /**
     * Builds the intent with the conversation's address and the chosen action, then creates the
     * service and runs handleIntent directly on the test thread. Any activity it starts is queued
     * by the time this returns.
     */
    private void handle(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PttIntentService.class);
        intent.putExtra("address", "1*2*3");
        intent.putExtra(ACTION, action);
        Robolectric.buildIntentService(PttIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void openingTheConversationShowsItAsAnIncomingCall() {
        handle(ACTION + "_OPEN_CONVERSATION");

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        // The opened screen must be given the same address that the notification carried.
        assertEquals("1*2*3", started.getStringExtra("address"));
        assertTrue(started.getBooleanExtra("extra_call_direction_incoming", false));
    }

    @Test
    public void dismissingOpensNothing() {
        handle(ACTION + "_DISMISS");

        // getNextStartedActivity returns null when nothing was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
