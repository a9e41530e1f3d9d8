/*
 * Delivers a tracking request push to PushNotificationService, follows the notification's tap
 * intent into TrackLocationDetailsActivity, and answers the request. The answer is then checked in
 * the preferences, in the tracking manager and on the profile server. Each test signs in USER
 * through SignedInRest, whose helpers supply the app, the preferences and signed-in server calls.
 * openRequest is shared by both answers, and permissionOnServer reads back the stored permission.
 */
package com.motorola.ptt.tracklocation;

import static com.motorola.ptt.repository.SignedInRest.USER;
import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.callAs;
import static com.motorola.ptt.repository.SignedInRest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.motorola.ptt.R;
import com.motorola.ptt.firebase.PushNotificationService;
import com.motorola.ptt.repository.SignedInRest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The company's request to track the user arrives as a push message, shows the request
 * notification, whose tap opens the details screen; the user's answer goes to the public-profile
 * server and stays in the app's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackLocationDetailsActivityTest {

    @Before
    public void signIn() throws Exception {
        SignedInRest.start(USER);
    }

    @After
    public void signOut() throws Exception {
        SignedInRest.stop();
    }

    private TrackLocationDetailsActivity openRequest() {
        Bundle push = new Bundle();
        push.putString("from", "YOUR_FCM_SENDER_ID");
        // The payload is JSON naming a feature and the company; the details text must contain that
        // company name, which ties the screen to this push.
        push.putString("payload", "{\"features\":[{\"name\":\"Map View\",\"enabled\":true}],\"company\":\"Acme\"}");
        Robolectric.setupService(PushNotificationService.class).onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The request is looked up as notification id 3, and the accept test later requires the
        // same id to be gone once the request is answered.
        Notification request = shadowOf(manager).getNotification(3);
        Intent tap = shadowOf(request.contentIntent).getSavedIntent();
        assertEquals(TrackLocationDetailsActivity.class.getName(), tap.getComponent().getClassName());
        // The activity is built from the notification's own saved intent, so it gets the same
        // extras a real tap would deliver.
        TrackLocationDetailsActivity activity =
                Robolectric.buildActivity(TrackLocationDetailsActivity.class, tap).setup().get();
        TextView details = activity.findViewById(R.id.text_view_track_location_details);
        assertTrue(details.getText().toString().contains("Acme"));
        return activity;
    }

    private String permissionOnServer() throws Exception {
        return callAs(USER, "GET", "profile?ufmis=[\"" + USER + "\"]", null);
    }

    @Test
    public void allowingWithLocationOnSendsTheAcceptance() throws Exception {
        // Fine and background location are granted and GPS is enabled before the request opens,
        // the "location on" conditions this test depends on.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackLocationDetailsActivity activity = openRequest();

        activity.findViewById(R.id.btn_allow_track_location).performClick();

        assertTrue(activity.isFinishing());
        // -9 comes back only if no answer was ever saved, so this check fails when the preference
        // is missing.
        assertEquals(TrackLocationManager.RequestAnswer.ACCEPTED.getValue(),
                prefs().getInt("preference_track_location_response", -9));
        // The answer reaches the server later, so it is polled; the predicate cannot throw checked
        // exceptions, so a failed call surfaces as AssertionError.
        awaitUntil(() -> {
            try {
                return permissionOnServer().contains("\"trackLocationPermission\":\"ACCEPTED\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(3));
    }

    @Test
    public void denyingSendsTheRefusalAndStopsTracking() throws Exception {
        TrackLocationDetailsActivity activity = openRequest();

        activity.findViewById(R.id.btn_deny_track_location).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(TrackLocationManager.INSTANCE.isTracking());
        assertEquals(TrackLocationManager.RequestAnswer.DENIED.getValue(),
                prefs().getInt("preference_track_location_response", -9));
        awaitUntil(() -> {
            try {
                return permissionOnServer().contains("\"trackLocationPermission\":\"DENIED\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Once the refusal is on the server, no confirmation is left waiting to be sent.
        assertFalse(prefs().getBoolean("preference_should_send_confirmation_to_server", false));
    }
}
