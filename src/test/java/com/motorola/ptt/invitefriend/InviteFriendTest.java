/*
 * Shows InviteFriendDialog in a plain AppCompatActivity for a signed-in user and follows it
 * through to an SMS. The notice's message is checked first. Its positive button then raises a
 * choice list, and picking the second entry must start an ACTION_SENDTO intent. That intent's body
 * is the invitation string built from the download text and the user's number. After each click
 * the main looper is idled, so the next dialog or intent exists before it is read.
 */
package com.motorola.ptt.invitefriend;

import static com.motorola.ptt.LocalServers.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The notice a call controller shows for a contact the service cannot reach yet, and the invitation
 * it sends by SMS with the user's own number.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest {

    @Test
    public void theNoticeInvitesTheContactBySmsWithTheDownloadTextAndTheUsersNumber() {
        Application app = LocalServers.signedIn("alice@company.example", "alpha-secret", "55*100*1");
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before show creates the activity, since AppCompat dialogs and widgets
        // need an AppCompat theme.
        controller.get().setTheme(R.style.Theme_Moto);
        AppCompatActivity host = show(controller).get();
        InviteFriendDialog.newInstance(R.string.message_invite).show(host.getSupportFragmentManager(), "invite");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_invite), LocalServers.dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is now the choice list raised by the positive button, not the notice.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is the second entry, the one this test expects to send by SMS.
        shadowOf(choice.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        // findFirst().get() throws NoSuchElementException when no SENDTO intent was started.
        Intent sms = LocalServers.startedIntents().stream()
                .filter(i -> Intent.ACTION_SENDTO.equals(i.getAction())).findFirst().get();
        // The smsto URI carries no recipient, so only the body is filled in.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(app.getString(R.string.invitation, app.getString(R.string.omega_server_download), "55*100*1"),
                sms.getStringExtra("sms_body"));
    }
}
