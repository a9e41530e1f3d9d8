/*
 * Exercises the upgrade and campaign-message flow with a signed-in REST session started before
 * each test and stopped after it. message builds a CampaignMessage that differs only in id, action
 * and title, with fixed HTML instructions. show builds UpgradeActivity from an intent and returns
 * the newest alert dialog Robolectric recorded. The first test seeds the stored force instruction
 * and follows the settings screen's redirect into show; the second hands an INFO message to show
 * directly.
 */
package com.motorola.ptt.campaign;

import static com.motorola.ptt.repository.SignedInRest.USER;
import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;


import com.motorola.ptt.UpgradeActivity;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.repository.SignedInRest;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.SerializationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Campaign messages of the config registration: a stored force-upgrade instruction keeps sending
 * the settings screen to the upgrade dialog, and a message shown as information is recorded so a
 * repeat of it is recognised.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignMessageTest {

    @Before
    public void signIn() throws Exception {
        SignedInRest.start(USER);
    }

    @After
    public void signOut() throws Exception {
        SignedInRest.stop();
    }

    /**
     * The instructions are fixed so that each test varies only the id, the action and the title.
     */
    private static CampaignMessage message(String id, String action, String title) {
        CampaignMessage message = new CampaignMessage();
        message.setMessageId(id);
        message.setAction(action);
        message.setTitle(title);
        message.setInstructions("<p>Install the new version.</p>");
        return message;
    }

    /**
     * Returns whichever alert dialog was shown last, so it depends on UpgradeActivity showing its
     * dialog during setup.
     */
    private static AlertDialog show(Intent intent) {
        Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // The state NotificationBoss leaves after a FORCE_UPGRADE answer: the instruction stored, the service off.
    @Test
    public void aStoredForceUpgradeSendsTheSettingsScreenToTheUpgradeDialog() throws Exception {
        // Stored as the string SerializationUtils produces, under the key the settings screen
        // reads when it starts.
        prefs().edit().putString("preference_config_reg_force_instruction",
                SerializationUtils.toString(message("c-9", "FORCE_UPGRADE", "Version 7 required"))).commit();
        // NDM is switched off too, matching the state after a force-upgrade answer; with both in
        // place the settings screen redirects at once.
        NdmAccount.setNdmEnabled(false);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The redirect is the first activity the settings screen starts, and it carries the stored
        // message under "campaign_message".
        Intent upgrade = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        CampaignMessage carried = (CampaignMessage) upgrade.getSerializableExtra("campaign_message");
        assertEquals("FORCE_UPGRADE", carried.getAction());
        AlertDialog dialog = show(upgrade);
        assertTrue(dialog.isShowing());
        assertEquals("Version 7 required", shadowOf(dialog).getTitle().toString());
        // A force-upgrade dialog cannot be cancelled, so the user cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        // Unlike an INFO message, showing a force upgrade does not record its id as seen.
        assertFalse(new CampaignMessagesDAO().hasCampaign(app(), "c-9"));
    }

    @Test
    public void anInformationMessageShownIsRecordedAsSeen() throws Exception {
        Intent intent = new Intent(app(), UpgradeActivity.class)
                .putExtra("campaign_message", message("c-7", "INFO", "New features"));

        AlertDialog dialog = show(intent);

        assertTrue(dialog.isShowing());
        // The seen record is written asynchronously, hence the wait; the c-8 check shows that only
        // the id actually shown gets recorded.
        awaitUntil(() -> new CampaignMessagesDAO().hasCampaign(app(), "c-7"));
        assertFalse(new CampaignMessagesDAO().hasCampaign(app(), "c-8"));
    }
}
