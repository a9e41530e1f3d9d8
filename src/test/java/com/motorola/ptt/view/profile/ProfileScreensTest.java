/*
 * Exercises the own-profile, editor, other-user and first-run screens against the local profile
 * server. Tests that need an existing profile first run signInWithProfile, which waits until the
 * profile is cached. Results are checked both on the server, through onServer and serverHas, and
 * in the cache, through myProfile. Screens started for a result are built from the captured
 * intent, and their result is handed back with receiveResult, since Robolectric does not deliver
 * it.
 */
package com.motorola.ptt.view.profile;

import static com.motorola.ptt.repository.SignedInRest.PEER;
import static com.motorola.ptt.repository.SignedInRest.USER;
import static com.motorola.ptt.repository.SignedInRest.app;
import static com.motorola.ptt.repository.SignedInRest.awaitUntil;
import static com.motorola.ptt.repository.SignedInRest.callAs;
import static com.motorola.ptt.repository.SignedInRest.onWorker;
import static com.motorola.ptt.repository.SignedInRest.prefs;
import static com.motorola.ptt.repository.SignedInRest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.contacts.DeviceContacts;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.repository.SignedInRest;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile screens over the public-profile server (RestServer), each starting from the state
 * the app's own sign-in leaves: the user's profile as the login screen fetched (or created) it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @After
    public void signOut() throws Exception {
        SignedInRest.stop();
        // Both are stopped because one test also starts in-service servers through LocalServers.
        LocalServers.stop();
    }

    /** What the login screen does once the user is in: the own profile from the server, or a new one. */
    private Profile signInWithProfile(String user) throws Exception {
        SignedInRest.start(user);
        ProfileViewModel login = new ProfileViewModel(app());
        // The empty observer only keeps the result LiveData observed; the outcome is read from the
        // cache, which is polled until the fetched or created profile appears.
        login.getMyProfileResult().observeForever(profile -> { });
        login.getMyProfile(true);
        awaitUntil(() -> myProfile() != null);
        return myProfile();
    }

    /**
     * Reads the cached profile through onWorker and turns checked exceptions into AssertionError
     * so it can be used inside awaitUntil predicates.
     */
    private static Profile myProfile() {
        try {
            return onWorker(() -> ProfileUtils.getMyProfile(app()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String onServer(String ufmi) throws Exception {
        return callAs(ufmi, "GET", "profile?ufmis=[\"" + ufmi + "\"]", null);
    }

    private static boolean serverHas(String ufmi, String text) {
        try {
            return onServer(ufmi).contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lays the list out first, since a RecyclerView has no row views before layout, then reads one
     * row's info text.
     */
    private static String row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(position).findViewById(R.id.textview_info)).getText().toString();
    }

    @Test
    public void myNameEditedInItsEditorReachesTheServerAndTheCache() throws Exception {
        assertEquals("Alice Alpha", signInWithProfile(USER).getName());
        MyProfileActivity screen = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        TextView name = screen.findViewById(R.id.textView_username);
        awaitUntil(() -> "Alice Alpha".contentEquals(name.getText()));
        // The phone number from sign-in is shown here, and the last check proves the name edit
        // leaves it on the server.
        assertEquals("+5511990000001", row(screen.findViewById(R.id.recyclerView_phone), 0));

        // Tapping the name starts the about editor for a result, with the current name as its
        // first field.
        tap(name);
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EditAboutProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("Alice Alpha", edit.intent.getStringExtra("extra_edit_profile_field1"));
        EditAboutProfileActivity editor = Robolectric.buildActivity(EditAboutProfileActivity.class, edit.intent)
                .setup().get();
        ((EditText) editor.findViewById(R.id.first_field_edit)).setText("Alice A. Alpha ");
        // The typed name has a trailing space, and the server check below expects the name without
        // it.
        shadowOf(editor).clickMenuItem(R.id.menu_confirm_edit);
        assertTrue(editor.isFinishing());
        // The editor's result code and intent are handed to the profile screen by hand; without
        // this the screen never sees the edit.
        shadowOf(screen).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        awaitUntil(() -> serverHas(USER, "\"name\":\"Alice A. Alpha\""));
        awaitUntil(() -> "Alice A. Alpha".equals(myProfile().getName()));
        assertEquals("Alice A. Alpha", name.getText().toString());
        assertTrue(serverHas(USER, "+5511990000001"));
    }

    @Test
    public void theEditorsReturnWhatWasTypedAndKeepBadEntriesOpen() throws Exception {
        SignedInRest.start(USER);
        EditAboutProfileActivity about = Robolectric.buildActivity(EditAboutProfileActivity.class,
                new Intent().putExtra("extra_edit_profile_field1", "Alice")).setup().get();
        ((EditText) about.findViewById(R.id.first_field_edit)).setText("   ");
        // A name made only of spaces is refused, so the editor stays open.
        shadowOf(about).clickMenuItem(R.id.menu_confirm_edit);
        assertFalse(about.isFinishing());

        EditEmailProfileActivity email = Robolectric.buildActivity(EditEmailProfileActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.second_field_edit)).setText("a@company.example");
        shadowOf(email).clickMenuItem(R.id.menu_confirm_edit);
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        assertEquals("a@company.example", shadowOf(email).getResultIntent().getStringExtra("extra_edit_profile_field1"));
        // A blank second field comes back as an empty string, not null.
        assertEquals("", shadowOf(email).getResultIntent().getStringExtra("extra_edit_profile_field2"));

        EditPTTProfileActivity ptt = Robolectric.buildActivity(EditPTTProfileActivity.class).setup().get();
        // The PTT editor fills its first field with the signed-in user's id.
        assertEquals(USER, ((EditText) ptt.findViewById(R.id.first_field_edit)).getText().toString());
        EditText second = ptt.findViewById(R.id.second_field_edit);
        second.setText("55*100");
        // The two-part value is refused and the editor stays open; the three-part value is
        // accepted and returned as the second field.
        shadowOf(ptt).clickMenuItem(R.id.menu_confirm_edit);
        assertFalse(ptt.isFinishing());
        second.setText("55*100*7");
        shadowOf(ptt).clickMenuItem(R.id.menu_confirm_edit);
        assertTrue(ptt.isFinishing());
        assertEquals("55*100*7", shadowOf(ptt).getResultIntent().getStringExtra("extra_edit_profile_field2"));
    }

    @Test
    public void anotherUsersProfileShowsItsDetailsAndOffersToAddTheContact() throws Exception {
        // In service, so the screen may ask the profile server; nothing of the peer is cached.
        LocalServers.inService("alice@company.example", "alpha-secret", USER);
        DeviceContacts.install();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        // The screen is given only the peer's address, so the name, email and phone it shows must
        // come from the server.
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("address", PEER)).setup().get();
        TextView name = screen.findViewById(R.id.textView_username);
        awaitUntil(() -> "Bruno Bravo".contentEquals(name.getText()));
        assertEquals("bruno@company.example", row(screen.findViewById(R.id.recyclerView_email), 0));
        assertEquals("+5511990000002", row(screen.findViewById(R.id.recyclerView_phone), 0));

        // The add-contact intent uses the peer's PTT address as the main phone and the profile's
        // phone number as the secondary one.
        screen.findViewById(R.id.add_view_contact).performClick();

        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("Bruno Bravo", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals(PEER, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("+5511990000002", add.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        assertEquals("bruno@company.example", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void aFirstRunNameCreatesTheProfileAndOpensTheApp() throws Exception {
        String newUser = "55*100*4";
        // A user with no profile gets a newly created one with no name, and it then appears on the
        // server under that id.
        Profile created = signInWithProfile(newUser);
        assertEquals(null, created.getName());
        awaitUntil(() -> serverHas(newUser, "\"ufmi\":\"" + newUser + "\""));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        prefs().edit().putBoolean("preference_mandatory_profile_screen", true).commit();

        MandatoryProfileActivity screen = Robolectric.buildActivity(MandatoryProfileActivity.class,
                new Intent(app(), MandatoryProfileActivity.class).putExtra("is_after_login", true)).setup().get();
        // The next button is not shown while the name field is empty.
        assertFalse(screen.findViewById(R.id.btn_next_enabled).isShown());
        ((EditText) screen.findViewById(R.id.first_field_edit)).setText("Davi Delta");
        screen.findViewById(R.id.btn_next_enabled).performClick();

        // Submitting the name opens MainActivity, closes this screen and updates the first-run and
        // login flags; the name then reaches both the server and the cache.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(prefs().getBoolean("preference_mandatory_profile_screen", true));
        assertTrue(prefs().getBoolean("preference_is_login_completed", false));
        assertTrue(prefs().getBoolean("preference_show_contacts", false));
        awaitUntil(() -> serverHas(newUser, "\"name\":\"Davi Delta\""));
        awaitUntil(() -> "Davi Delta".equals(myProfile().getName()));
    }

    @Test
    public void aUserWhoFinishedTheFirstRunScreenIsForwardedAndNotSentBackToIt() throws Exception {
        SignedInRest.start(USER);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        prefs().edit().putBoolean("preference_mandatory_profile_screen", false).commit();

        // With the mandatory flag already false, setup alone forwards to MainActivity and finishes
        // the screen.
        ActivityController<MandatoryProfileActivity> screen =
                Robolectric.buildActivity(MandatoryProfileActivity.class).setup();
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        // Pausing and stopping runs the rest of the lifecycle, and the flag must still be false
        // afterwards.
        screen.pause().stop();

        assertFalse(prefs().getBoolean("preference_mandatory_profile_screen", true));
    }

    /** Red within what the app's JPEG compression leaves of it. */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 && Color.green(pixel) < 60;
    }

    // The crop stand-in does the real work: the picture saved and sent is the rectangle the user
    // moved over the picked image (left half red, right half blue), not its centred default.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureIsCroppedToTheChosenSquareAndSent() throws Exception {
        signInWithProfile(USER);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(app().getCacheDir(), "picked.png");
        // A 200 by 100 image that is red from x 0 to 100 and blue from 100 to 200, saved as PNG so
        // its colours are exact before the app compresses it.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(100, 0, 200, 100, blue);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        MyProfileActivity screen = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        screen.findViewById(R.id.profile_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The picked file's Uri is returned as the result of the content request, as a gallery
        // would return it.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A one-element array lets the polling lambda keep the preview request it finds, because a
        // lambda cannot assign to a local variable.
        ShadowActivity.IntentForResult[] preview = new ShadowActivity.IntentForResult[1];
        awaitUntil(() -> (preview[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);

        ImagePreviewActivity cropper = Robolectric.buildActivity(ImagePreviewActivity.class, preview[0].intent)
                .setup().get();
        View progress = cropper.findViewById(R.id.progressbar_crop_image);
        // The cropper is ready once its progress bar turns invisible.
        awaitUntil(() -> progress.getVisibility() == View.INVISIBLE);
        View crop = cropper.findViewById(R.id.profile_image);
        // The crop view is drawn once onto an off-screen bitmap before any touch, so anything it
        // sets up while drawing is already in place.
        crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888)));
        // scale fits the 200 by 100 image into the view; a 400 by 400 view gives min(2, 4) = 2, so
        // 50 image pixels span 100 view pixels.
        float scale = Math.min(crop.getWidth() / 200f, crop.getHeight() / 100f);
        float x = crop.getWidth() / 2f;
        float y = crop.getHeight() / 2f;
        // A drag from the centre to 50 image pixels left, at 0, 10 and 20 ms. A centred 100-pixel
        // square spans x 50 to 150 and would be blue at its right tenth, but the checks expect the
        // square moved to x 0 to 100, which is red at both sample points.
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 50 * scale, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - 50 * scale, y, 0));
        cropper.findViewById(R.id.btn_done_picture).performClick();
        // The cropper finishes some time after the click, so its finishing is polled.
        awaitUntil(cropper::isFinishing);

        // The saved file is found through the path the cached profile gives; it must be square and
        // red at one tenth and at nine tenths of its width.
        Bitmap saved = BitmapFactory.decodeFile(ProfileUtils.getMyProfile().getImagePath(app()));
        assertEquals(saved.getWidth(), saved.getHeight());
        assertTrue(isRed(saved.getPixel(saved.getWidth() / 10, saved.getHeight() / 2)));
        assertTrue(isRed(saved.getPixel(saved.getWidth() * 9 / 10, saved.getHeight() / 2)));
        // Handing the cropper's result to the profile screen sends the picture; the server then
        // holds a non-empty image hash while keeping the name set at sign-in.
        shadowOf(screen).receiveResult(preview[0].intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        awaitUntil(() -> serverHas(USER, "\"imageHash\":\"") && !serverHas(USER, "\"imageHash\":\"\""));
        assertTrue(serverHas(USER, "\"name\":\"Alice Alpha\""));
    }
}
