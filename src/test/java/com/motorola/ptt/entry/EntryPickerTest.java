/*
 * Covers the crowd picker in two modes, each starting from a signed-in user and one crowd created
 * in setUp. In the first, EntryPickerActivity opened for crowds finishes with RESULT_OK and hands
 * back the crowd's address and name. In the second, AddToCrowdActivity asks for confirmation
 * before adding the contact. After the positive button the test waits for a new dialog to replace
 * the confirmation, then checks that it shows the error text and that the screen stays open.
 */
package com.motorola.ptt.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.util.AddressType;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Picking a crowd: for a setting (the picker hands the choice back) and to add a contact to it.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPickerTest {
    private static final String CROWD = "0a1b2c3d-0000-1111-2222-333344445555";

    private Context context;

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn();
        context = RuntimeEnvironment.getApplication();
        // Both tests expect this crowd to show under the alias Crew, with the address 1*2*3 as a
        // member.
        SignedInUser.addCrowd(CROWD, "1*2*3");
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /**
     * Waits until the list has rows and lays it out, since a RecyclerView creates child views only
     * during layout. It then taps the first row and idles, so that the click's work is done before
     * the caller asserts.
     */
    private static void tapFirstRow(Activity picker) {
        RecyclerView list = picker.findViewById(R.id.entries_recycler_view);
        SignedInUser.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        SignedInUser.idle();
    }

    @Test
    public void thePickerHandsTheChosenCrowdBack() {
        Intent intent = new Intent(context, EntryPickerActivity.class);
        // This extra selects which kind of address the picker lists.
        intent.putExtra("extra_entry_picker_type", AddressType.Crowd);
        EntryPickerActivity picker = Robolectric.buildActivity(EntryPickerActivity.class, intent).setup().get();

        tapFirstRow(picker);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result intent carries the choice under the keys address and name.
        assertEquals(CROWD, shadowOf(picker).getResultIntent().getStringExtra("address"));
        assertEquals("Crew", shadowOf(picker).getResultIntent().getStringExtra("name"));
    }

    /** With no dispatch server the crowd can't be updated: the screen says so and stays open. */
    @Test
    public void addingAContactToACrowdAsksFirstAndReportsTheOutcome() {
        Intent intent = new Intent(context, AddToCrowdActivity.class);
        // The contact to add is passed by address and name; the name appears in both dialogs.
        intent.putExtra("address", "1*2*4");
        intent.putExtra("name", "Bob");
        AddToCrowdActivity picker = Robolectric.buildActivity(AddToCrowdActivity.class, intent).setup().get();

        tapFirstRow(picker);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text is built from the same string resource, with the contact's name and
        // the crowd's alias.
        assertEquals(context.getString(R.string.add_to_group_dialog_message, "Bob", "Crew"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The outcome dialog appears only after the add attempt ends, so the test waits until a
        // dialog other than the confirmation is the latest one.
        SignedInUser.idleUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        Dialog outcome = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.add_to_group_error_message, "Bob", "Crew"),
                ((TextView) outcome.findViewById(android.R.id.message)).getText().toString());
        // After the failure, the activity is not finishing.
        assertFalse(picker.isFinishing());
    }
}
