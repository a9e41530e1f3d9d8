/*
 * Runs FullDuplexIntentService's open action and checks that it starts FullDuplexActivity for the
 * address. That screen shows the address as its title and, with no call in progress, finishes
 * itself within three seconds of main-looper time.
 */
package com.motorola.ptt.fd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.SignedInUser;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full-duplex notification's "open" action and the screen it opens. With no dispatch server
 * there is no call, so the screen closes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class FullDuplexTest {

    @Before
    public void setUp() {
        SignedInUser.signIn();
    }

    @Test
    public void openingTheNotificationShowsTheCallScreenWhichClosesWithoutACall() {
        Intent action = new Intent(RuntimeEnvironment.getApplication(), FullDuplexIntentService.class);
        action.putExtra("address", "1*2*3");
        // The service picks its action from this extra, and the open action is the one that starts
        // the call screen.
        action.putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", "com.motorola.ptt.ACTION_OPEN_FULL_DUPLEX");
        // handleIntent runs the intent on the test thread, so the started activity is already
        // recorded when the next line reads it.
        Robolectric.buildIntentService(FullDuplexIntentService.class, action).create().handleIntent();

        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullDuplexActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("1*2*3", screen.getStringExtra("address"));

        FullDuplexActivity activity = Robolectric.buildActivity(FullDuplexActivity.class, screen).setup().get();
        assertEquals("1*2*3", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // Right after setup the screen is still open, so the close comes from a delayed step and
        // not from setup itself.
        assertFalse(activity.isFinishing());
        // Advancing the main looper's clock by three seconds runs that delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
    }
}
