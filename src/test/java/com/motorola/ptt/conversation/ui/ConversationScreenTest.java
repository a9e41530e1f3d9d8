/*
 * Runs user actions on ConversationActivity for the private peer at ADDRESS, whose capabilities
 * setUp sets to the user's own, and checks the screen and the stored events that result. Incoming
 * events are written through ConversationEventDAO before the screen opens, and shownTimeline lays
 * the RecyclerView out so its children exist to be read. Sends are read back with events(), since
 * with no dispatch server they stay pending. Dialogs are found either as fragments under
 * DIALOG_TAG or through ShadowDialog; tests that start the local RestServer rely on tearDown to
 * stop it before the database is closed.
 */
package com.motorola.ptt.conversation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.SignedInUser;
import com.motorola.ptt.conversation.attachment.ui.ShareLocationActivity;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBar;
import com.motorola.ptt.conversation.location.ui.MapContentFragment;
import com.motorola.ptt.conversation.privatefleet.ui.PrivateFleetMismatchDialog;
import com.motorola.ptt.conversation.privatefleet.ui.PrivateFleetTargetErrorDialog;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import localserver.RestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the user does on an open conversation: dial on the keypad, read the timeline, set the
 * volume, see a location on its map, send a message, a file or a location, and what private
 * fleets forbid. With no dispatch server the sends stay pending in the conversation, to be
 * transferred once the app connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {
    private static final String ADDRESS = "1*2*3";

    private Context context;

    @Before
    public void setUp() {
        SignedInUser.signIn();
        context = RuntimeEnvironment.getApplication();
        CapabilityManager.getInstance(context).setTargetCapabilities(ADDRESS, SignedInUser.capabilities());
    }

    @After
    public void tearDown() throws Exception {
        RestServer.stop();
        DispatchUser.closeDatabase();
    }

    private Fragment bottomBar(ConversationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
    }

    private Fragment dialog(ConversationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(ConversationActivity.DIALOG_TAG);
    }

    /**
     * A down and an up at the same instant and place, a tap delivered as raw touch events.
     */
    private void press(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The events waiting for the dispatch server: every send while there is none. */
    private List<ConversationEvent> events() {
        return new ConversationEventDAO().getAllPendingEvents(context);
    }

    @Test
    public void theKeypadDialsANumberAndTakesTheKpiCode() {
        ConversationActivity activity = SignedInUser.openConversation(null);

        // Dialling 1*2*3 on a conversation opened with no address makes it a private one; the
        // bar's "address" argument holds the dialled digits.
        for (int key : new int[]{R.id.one, R.id.star, R.id.two, R.id.star, R.id.three}) {
            press(activity.findViewById(key));
        }
        SignedInUser.idle();
        assertTrue(bottomBar(activity) instanceof PrivateControlBar);
        assertEquals(ADDRESS, ((PrivateControlBar) bottomBar(activity)).getArguments().getString("address"));

        // A long press on backspace clears the digits, and the pound-led sequence that follows is
        // taken as a code: it switches customer logging on and leaves the digits field empty.
        activity.findViewById(R.id.backspace).performLongClick();
        for (int key : new int[]{R.id.pound, R.id.pound, R.id.five, R.id.seven, R.id.four, R.id.pound}) {
            press(activity.findViewById(key));
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_olog_customer_logging_enabled", false));
        assertEquals("", ((TextView) activity.findViewById(R.id.digits)).getText().toString());
    }

    /** An incoming text message in the conversation, and its timeline laid out with it. */
    private RecyclerView timelineWithText(ConversationEvent event) {
        // The subtype is the ordinal of TextOnly, set on the caller's own event object, whose id
        // the caller may read after the DAO has stored it.
        incoming(event, ConversationEvent.EventType.Media).setSubtype(ConversationEvent.EventMediaSubtype.TextOnly.ordinal());
        RemoteMedia media = new RemoteMedia();
        media.setText("see you at noon");
        new ConversationEventDAO().addEvent(context, ADDRESS, event, media);
        return shownTimeline();
    }

    /** The event, of the given type, as one that the peer at ADDRESS sent just now. */
    private ConversationEvent incoming(ConversationEvent event, ConversationEvent.EventType type) {
        event.setType(type);
        event.setDirection(ConversationEvent.EventDirection.Incoming);
        event.setOriginatorAddress(ADDRESS);
        event.setTimestamp(System.currentTimeMillis());
        return event;
    }

    /** The conversation opened, its timeline laid out once it holds its one stored event. */
    private RecyclerView shownTimeline() {
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        RecyclerView timeline = activity.findViewById(R.id.conversation_view);
        // One stored event gives two adapter items; the wait ends once the load has reached the
        // adapter.
        SignedInUser.idleUntil(() -> timeline.getAdapter().getItemCount() == 2);
        // Measuring and laying out at 480 by 1600 makes the RecyclerView bind the children that
        // getChildAt returns.
        timeline.measure(0, 0);
        timeline.layout(0, 0, 480, 1600);
        return timeline;
    }

    @Test
    public void theTimelineShowsTheConversationsEvents() {
        RecyclerView timeline = timelineWithText(new ConversationEvent());

        // The bubble pads the text with no-break spaces to leave room for its time.
        String shown = ((TextView) timeline.getChildAt(1).findViewById(R.id.bubble_text)).getText().toString();
        assertEquals("see you at noon", shown.replace('\u00a0', ' ').trim());
    }

    // A timeline reload while the item goes must not find its event without its media.
    @Test
    public void anItemDeletedFromItsMenuLeavesNoEventWithoutItsMedia() {
        ConversationEvent event = new ConversationEvent();
        RecyclerView timeline = timelineWithText(event);
        // A one-element array so the anonymous observer can set the flag from inside.
        boolean[] eventWithoutMedia = {false};
        // Watches the media URI and everything below it; on each change it looks the event up, and
        // a row still found there would mean the media changed while its event remained.
        context.getContentResolver().registerContentObserver(NdmContract.MEDIA_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // try-with-resources closes the cursor after each check.
                try (Cursor row = new ConversationEventDAO().getEvent(context, event.getId())) {
                    eventWithoutMedia[0] |= row.moveToFirst();
                }
            }
        });

        timeline.getChildAt(1).findViewById(R.id.bubble).performLongClick();
        // The message's menu: Copy, Remove.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A count of 0 shows the deletion reached the timeline before the flag is checked.
        SignedInUser.idleUntil(() -> timeline.getAdapter().getItemCount() == 0);
        assertFalse(eventWithoutMedia[0]);
    }

    /**
     * An incoming picture still in transfer shows its thumbnail blurred: the thumbnail, left half
     * black and right half white, is drawn with grey between the halves. It is as large as the
     * bubble, so the bubble draws it unscaled and only the blur can make that grey.
     */
    @Test
    public void anIncomingPictureInTransferShowsItsThumbnailBlurred() throws Exception {
        // The thumbnail is made as large as the media height, so the bubble draws it unscaled.
        int size = context.getResources().getDimensionPixelSize(R.dimen.media_height);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            // i % size is the column: columns below size / 2 are black, the rest white; with size
            // 100, columns 0 to 49 are black and 50 to 99 white.
            pixels[i] = i % size < size / 2 ? Color.BLACK : Color.WHITE;
        }
        Bitmap sharp = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        File thumbnail = new File(context.getCacheDir(), "photo_thumbnail.png");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            sharp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ConversationEvent event = incoming(new ConversationEvent(), ConversationEvent.EventType.Media);
        event.setSubtype(ConversationEvent.EventMediaSubtype.Image.ordinal());
        RemoteMedia media = new RemoteMedia();
        media.setThumbnailPath(thumbnail.getAbsolutePath());
        // Stored with status Transferring, the state that marks the picture as still in transfer.
        new ConversationEventDAO().addMedia(context, ADDRESS, event, media, EventStatus.Status.Transferring);

        RecyclerView timeline = shownTimeline();
        ImageView image = timeline.getChildAt(1).findViewById(R.id.image);
        // Waits until a bitmap as wide as the thumbnail is on the view before its pixels are read.
        SignedInUser.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == size);

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int middle = size / 2;
        assertEquals(Color.BLACK, shown.getPixel(0, middle));
        assertEquals(Color.WHITE, shown.getPixel(size - 1, middle));
        // Checks the two columns on each side of the edge, 48 to 51 when size is 100; in the sharp
        // image they are pure black or white, so a red value between 20 and 235 can only come from
        // the blur.
        for (int x = middle - 2; x <= middle + 1; x++) {
            int grey = Color.red(shown.getPixel(x, middle));
            assertTrue("pixel " + x + " is " + grey, grey > 20 && grey < 235);
        }
    }

    /** Played after a garbage collection, a voice note whose file is gone offers to remove it. */
    @Test
    public void aVoiceNoteWhoseFileIsGoneOffersToRemoveIt() {
        ConversationEvent event = incoming(new ConversationEvent(), ConversationEvent.EventType.Media);
        event.setSubtype(ConversationEvent.EventMediaSubtype.VoiceNote.ordinal());
        RemoteMedia media = new RemoteMedia();
        // The path names a file that is never created.
        media.setPath(new File(context.getCacheDir(), "gone.vnf").getAbsolutePath());
        new ConversationEventDAO().addMedia(context, ADDRESS, event, media, EventStatus.Status.Delivered);

        RecyclerView timeline = shownTimeline();
        System.gc();
        timeline.getChildAt(1).findViewById(R.id.button_play).performClick();
        SignedInUser.idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.vn_filedeleted), message.getText().toString());
    }

    @Test
    public void aLocationBubbleOpensItsMapAndBackReturnsToTheTimeline() {
        ConversationEvent event = incoming(new ConversationEvent(), ConversationEvent.EventType.Location);
        LocationInfo location = new LocationInfo();
        // The coordinates only make a valid location; what the test checks is the fragment that
        // opens.
        location.setCoordinates(41.39, 2.17);
        new ConversationEventDAO().addLocation(context, ADDRESS, event, location, EventStatus.Status.Delivered);

        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        RecyclerView timeline = activity.findViewById(R.id.conversation_view);
        SignedInUser.idleUntil(() -> timeline.getAdapter().getItemCount() == 2);
        timeline.measure(0, 0);
        timeline.layout(0, 0, 480, 1600);
        timeline.getChildAt(1).findViewById(R.id.bubble).performClick();
        SignedInUser.idle();

        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(map instanceof MapContentFragment);
        // Back leaves the map and brings the timeline fragment back into the content frame.
        activity.onBackPressed();
        SignedInUser.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ConversationContentFragment);

        // The timeline's new view again takes its bubbles' storage requests.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, the broadcast should end in a request for it, which only
        // happens if the new timeline view receives the broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("action_request_storage_permission")
                .putExtra("extra_message", R.string.play_voice_note_permission_warning));
        SignedInUser.idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Dragging the volume up steps it; the first step into the boost range asks first. */
    @Test
    public void theVolumeBarSetsTheVolumeAndWarnsBeforeTheBoost() {
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        SeekBar volume = activity.findViewById(R.id.volume_seek);
        NDMAudioManager audio = NDMAudioManager.getInstance();
        // The three steps below the seek bar's top are the boost range, so max is the highest
        // level set without a warning; with getMax() 10, max is 7 and 8 asks first.
        int max = volume.getMax() - 3;

        volume.setProgress(max);
        assertEquals(max, audio.getCurrentVolumeLevel());
        volume.setProgress(max + 1);
        // The level stays at max until the warning is confirmed.
        assertEquals(max, audio.getCurrentVolumeLevel());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInUser.idle();

        assertEquals(max + 1, audio.getCurrentVolumeLevel());
        // Confirming also stores that the boost warning is no longer to be shown.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_vol_boost_warning", true));
    }

    /**
     * Outside the own fleet, private fleets restrict who may be reached; each side has its dialog.
     * The app first probes its connection, here on the local REST server.
     */
    @Test
    public void privateFleetRestrictionsAreExplained() throws Exception {
        // Port 0 picks a free port, and the test-connection URL points the app's connection probe
        // at it.
        RestServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_test_connection_url", "http://127.0.0.1:" + RestServer.port() + "/").commit();
        CapabilityManager capabilities = CapabilityManager.getInstance(context);
        // With PrivateFleet on the own side, 1*3*5 is out of reach: the messages button opens the
        // mismatch dialog and no message bar replaces the bottom bar.
        capabilities.setSelfCapabilities(SignedInUser.capabilities().setBit(CapabilitiesIndex.PrivateFleet.ordinal()));
        ConversationActivity activity = SignedInUser.openConversation("1*3*5");
        activity.findViewById(R.id.left_button).performClick();
        SignedInUser.idleUntil(() -> dialog(activity) instanceof PrivateFleetMismatchDialog);
        assertFalse(bottomBar(activity) instanceof MessageControlBar);

        // The other side next: the own capabilities plain, the target's with PrivateFleet, which
        // gives the target-error dialog.
        capabilities.setSelfCapabilities(SignedInUser.capabilities());
        capabilities.setTargetCapabilities("1*3*6", SignedInUser.capabilities().setBit(CapabilitiesIndex.PrivateFleet.ordinal()));
        ConversationActivity other = SignedInUser.openConversation("1*3*6");
        other.findViewById(R.id.left_button).performClick();
        SignedInUser.idleUntil(() -> dialog(other) instanceof PrivateFleetTargetErrorDialog);
        assertFalse(bottomBar(other) instanceof MessageControlBar);
    }

    /** A peer of the own fleet, named by its short number, is in reach of a private fleet. */
    @Test
    public void aPrivateFleetReachesItsOwnFleetByTheShortNumber() {
        CapabilityManager capabilities = CapabilityManager.getInstance(context);
        capabilities.setSelfCapabilities(SignedInUser.capabilities().setBit(CapabilitiesIndex.PrivateFleet.ordinal()));
        // Target "3" has plain capabilities, so only the own private fleet could restrict the
        // message bar.
        capabilities.setTargetCapabilities("3", SignedInUser.capabilities());
        // The own urban and fleet ids are parsed once a process; an earlier test's user may be held.
        DispatchNumberUtils.resetParserPrivateIdFlag();
        ConversationActivity activity = SignedInUser.openConversation("3");
        activity.findViewById(R.id.left_button).performClick();
        SignedInUser.idleUntil(() -> bottomBar(activity) instanceof MessageControlBar);
    }

    @Test
    public void aMessageIsSentFromTheMessageBarAndItsDraftDropped() {
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        activity.findViewById(R.id.left_button).performClick();
        SignedInUser.idleUntil(() -> bottomBar(activity) instanceof MessageControlBar);

        EditText text = activity.findViewById(R.id.text);
        text.setText("on my way");
        // Typing saves the draft in ContentManager straight away; sending must clear it.
        assertEquals("on my way", ContentManager.getInstance().getMessageDraft(ADDRESS));
        activity.findViewById(R.id.right_button).performClick();

        // With no dispatch server the sent message stays among the pending events, where its
        // direction and text are read.
        SignedInUser.idleUntil(() -> events().size() == 1);
        ConversationEvent sent = events().get(0);
        assertEquals(ConversationEvent.EventDirection.Outgoing, sent.getDirection());
        assertEquals("on my way", sent.getRemoteMedia().getText());
        assertFalse(ContentManager.getInstance().hasMessageDraft(ADDRESS));
    }

    /**
     * Opens the attachment sheet, waits for its dialog fragment, and returns the chosen option's
     * view from that dialog.
     */
    private View attachmentChoice(ConversationActivity activity, int choice) {
        activity.findViewById(R.id.attach_button).performClick();
        SignedInUser.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_FRAGMENT") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_FRAGMENT"))
                .getDialog().findViewById(choice);
    }

    /** The location itself comes from Play services' fused provider, which has no stand-in here. */
    @Test
    public void theLocationChoiceOpensTheSharingScreenWhichAsksForLocationToBeOn() {
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        // The location option starts ShareLocationActivity with the conversation's address as its
        // extra.
        attachmentChoice(activity, R.id.location).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareLocationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ADDRESS, opened.getStringExtra("address"));

        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the sharing screen asks for location; the positive button opens
        // the location settings and the screen finishes.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShareLocationActivity sharing = Robolectric.buildActivity(ShareLocationActivity.class, opened).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInUser.idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(sharing).getNextStartedActivity().getAction());
        assertTrue(sharing.isFinishing());
    }

    @Test
    public void aFileChosenFromTheAttachmentsIsSent() throws Exception {
        File file = new File(context.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("shift notes".getBytes());
        }
        ConversationActivity activity = SignedInUser.openConversation(ADDRESS);
        attachmentChoice(activity, R.id.file).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The document picker is started asynchronously, so wait for its request.
        SignedInUser.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());

        // Answers the picker with a file URI as a successful pick would; the file is then sent as
        // an outgoing media event that stays pending.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        SignedInUser.idleUntil(() -> events().size() == 1);
        assertEquals(ConversationEvent.EventType.Media, events().get(0).getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, events().get(0).getDirection());
    }
}
