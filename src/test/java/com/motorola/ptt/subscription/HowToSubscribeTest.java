/*
 * Checks the how-to-subscribe screen against the activation server in the development environment.
 * With the local REST server up, the steps it serves fill the list. With nothing listening, the
 * error view shows and the progress bar hides. AccountOverrides.environment is a static field, so
 * tearDown stops the server and puts the environment back to DEFAULT after each test.
 */
package com.motorola.ptt.subscription;

import static com.motorola.ptt.LocalServers.show;
import static com.motorola.ptt.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountOverrides;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.RestServer;

/**
 * The ways to subscribe that the activation server lists for an unpaid user (DEVELOPMENT names it
 * at http://localhost:8080).
 */
@RunWith(RobolectricTestRunner.class)
public class HowToSubscribeTest {

    @After
    public void tearDown() {
        RestServer.stop();
        // Reset because a static field outlives this test and would send other tests to the
        // development server.
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT;
    }

    @Test
    public void theServersStepsAreListed() throws Exception {
        LocalServers.startRestServer();
        // Set before the activity is built, so its request goes to the development address.
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        HowToSubscribeActivity screen = show(Robolectric.buildActivity(HowToSubscribeActivity.class)).get();
        RecyclerView steps = screen.findViewById(R.id.recycler_view_how_to_subscribe);
        // The list fills asynchronously, so waitFor polls until the adapter has items.
        waitFor("the steps", () -> steps.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, screen.findViewById(R.id.text_view_error).getVisibility());
        // A RecyclerView attaches child views only during layout. It is measured and laid out at
        // 480 by 800 so that getChildAt(0) returns the first step instead of null.
        steps.measure(0, 0);
        steps.layout(0, 0, 480, 800);
        View first = steps.getChildAt(0);
        assertEquals("Choose a plan", ((TextView) first.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("Pick the plan that fits your team.",
                ((TextView) first.findViewById(R.id.textview_description)).getText().toString());
    }

    @Test
    public void anUnreachableServerShowsTheError() throws Exception {
        // Nothing listens on the activation server's port, so the request fails without a response.
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        HowToSubscribeActivity screen = show(Robolectric.buildActivity(HowToSubscribeActivity.class)).get();
        waitFor("the error", () -> screen.findViewById(R.id.text_view_error).getVisibility() == View.VISIBLE);
        // Once the request has failed, the progress bar is hidden as well.
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
    }
}
