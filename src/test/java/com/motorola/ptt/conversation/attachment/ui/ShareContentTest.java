/*
 * Drives ShareContentActivity with a send intent from another app, as Android delivers one. setUp
 * signs in and stores one call with "1*2*3", so the share screen's list has a conversation to
 * pick. The first test picks that conversation, confirms the dialog, and then checks three things:
 * a pending outgoing message with the text, a started ConversationActivity, and the share screen
 * finishing. The second test checks that a multi-item share is measured per type against the
 * file-count preference.
 */
package com.motorola.ptt.conversation.attachment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.frameworks.DispatchUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Text shared from another app goes, once confirmed, as a message to the conversation picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareContentTest {
    private static final String ADDRESS = "1*2*3";

    private Context context;

    @Before
    public void setUp() {
        SignedInUser.signIn();
        context = RuntimeEnvironment.getApplication();
        // The target gets the same capability mask as the user, so that sharing text to it is
        // allowed.
        CapabilityManager.getInstance(context).setTargetCapabilities(ADDRESS, SignedInUser.capabilities());
        // A stored call is enough to give the address a row in the conversation list. Its
        // timestamp is taken from the current time.
        ConversationEvent call = new ConversationEvent();
        call.setType(ConversationEvent.EventType.Call);
        call.setSubtype(ConversationEvent.EventCallSubtype.Private.ordinal());
        call.setDirection(ConversationEvent.EventDirection.Incoming);
        call.setTimestamp(System.currentTimeMillis());
        new ConversationEventDAO().addEvent(context, ADDRESS, call);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    @Test
    public void sharedTextIsSentToTheChosenConversation() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "meet at gate 4");
        share.setClass(context, ShareContentActivity.class);
        ShareContentActivity activity = Robolectric.buildActivity(ShareContentActivity.class, share).setup().get();

        ListView list = activity.findViewById(R.id.list_view);
        // The adapter is filled in the background. The wait ends once it exists and has at least
        // one row.
        SignedInUser.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        // Skips rows whose item is not an Entry, such as any headers, and stops at the first
        // conversation. If there were none, getItem would go past the end and fail.
        while (!(list.getAdapter().getItem(row) instanceof Entry)) {
            row++;
        }
        // The position and the id are both given as the row index, and no view is passed.
        list.performItemClick(null, row, row);
        // The confirmation is an AlertDialog, and its positive button sends the text.
        SignedInUser.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the confirmation run before the pending events are read.
        SignedInUser.idle();

        List<ConversationEvent> pending = new ConversationEventDAO().getAllPendingEvents(context);
        assertEquals(1, pending.size());
        assertEquals("meet at gate 4", pending.get(0).getRemoteMedia().getText());
        // The conversation is started from the share activity itself, so its shadow is asked
        // rather than the application's.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ADDRESS, opened.getStringExtra("address"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachSharedItemIsCountedByItsOwnType() {
        // Limits each share to one file, written synchronously with commit so the activity reads
        // it on creation.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("preference_max_file_count", 1).commit();
        // Robolectric's MimeTypeMap starts empty, so these mappings let the two URIs resolve to a
        // PDF and a vCard by their extensions.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("vcf", "text/x-vcard");
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.parse("file:///sdcard/report.pdf"), Uri.parse("file:///sdcard/bruno.vcf"))));
        share.setClass(context, ShareContentActivity.class);
        ShareContentActivity activity = Robolectric.buildActivity(ShareContentActivity.class, share).setup().get();
        SignedInUser.idle();

        // One file and one contact, each within the limit of one: no limit dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The activity stays open, which means the two items were not refused together against the
        // limit of one.
        assertFalse(activity.isFinishing());
    }
}
