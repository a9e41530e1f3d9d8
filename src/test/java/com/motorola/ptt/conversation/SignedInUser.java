/*
 * Sets up the state that the conversation tests share: a signed-in user with a fixed own address,
 * granted capabilities and granted permissions. It also provides helpers that open screens and
 * then run the main looper until they settle. signIn must come first in a test's setup, because
 * the helpers that open screens rely on the signed-in state and permissions it leaves behind.
 * Crowds stored by addCrowd are always owned by OWN_ID. That is what lets the owner-only menus
 * appear.
 */
package com.motorola.ptt.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.motorola.ptt.LocalServers;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The state the app keeps after a user signed in (LocalServers.signedIn), with the capabilities
 * the server gave ({@link #CAPABILITIES}) and the permissions the conversation screens ask for.
 */
public final class SignedInUser {
    /**
     * The signed-in user's own address, used as the owner of every crowd created here.
     */
    public static final String OWN_ID = "1*2*9";

    /** What the dispatch server grants the user and, as answered to a capability query, its contacts. */
    public static final CapabilitiesIndex[] CAPABILITIES = {CapabilitiesIndex.Omicron,
            CapabilitiesIndex.VoiceNotes, CapabilitiesIndex.Message, CapabilitiesIndex.Image, CapabilitiesIndex.File,
            CapabilitiesIndex.Contact, CapabilitiesIndex.Location, CapabilitiesIndex.LiveLocation,
            CapabilitiesIndex.CrowdCall, CapabilitiesIndex.MessageCrowd, CapabilitiesIndex.ImageCrowd,
            CapabilitiesIndex.FileCrowd, CapabilitiesIndex.ContactCrowd, CapabilitiesIndex.LocationCrowd,
            CapabilitiesIndex.FullDuplex};

    private SignedInUser() {
    }

    public static void signIn() {
        Context app = RuntimeEnvironment.getApplication();
        // This runs before anything can create a content URI, so FileProvider rebuilds its roots
        // for the current test's data folder.
        forgetFileProviderRoots();
        LocalServers.signedIn("ann", "secret", OWN_ID);
        // The user's own capabilities are the bitmask built from CAPABILITIES. Tests give the same
        // mask to target addresses through setTargetCapabilities.
        CapabilityManager.getInstance(app).setSelfCapabilities(capabilities());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Lets the main-looper work queued by sign-in run before the test goes on.
        idle();
    }

    /** Stores an active crowd "Crew" that the user owns, with the user and the other members. */
    public static void addCrowd(String address, String... others) throws Exception {
        Crowd crowd = new Crowd();
        crowd.setAddress(address);
        crowd.setAlias("Crew");
        crowd.setOwnerAddress(OWN_ID);
        crowd.setVersion(1);
        crowd.setActive(true);
        // The members are kept in a set, so naming the user among the others, or naming an address
        // twice, still stores each member only once.
        HashSet<String> members = new HashSet<>(Arrays.asList(others));
        members.add(OWN_ID);
        new CrowdDAO().addCrowd(RuntimeEnvironment.getApplication(), crowd, members);
    }

    /**
     * Sets one bit per listed capability, at that capability's ordinal. For example, ordinals 0
     * and 3 give 1 + 8 = 9. A capability listed twice sets the same bit again and changes nothing.
     */
    public static BigInteger capabilities() {
        BigInteger value = BigInteger.ZERO;
        for (CapabilitiesIndex index : CAPABILITIES) {
            value = value.setBit(index.ordinal());
        }
        return value;
    }

    /** A conversation opened as the lists open it (the keypad without an address), once its bottom bar shows. */
    public static ConversationActivity openConversation(String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        // With a null address no extra is put, and the activity opens as the lists open the
        // keypad.
        if (address != null) {
            intent.putExtra("address", address);
        }
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        // setup() returns before the bottom bar fragment exists, so this waits until bottom_frame
        // holds one.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.bottom_frame) != null);
        return activity;
    }

    /** The main screen as the launcher opens it, with its first list (recents) on show. */
    public static MainActivity openMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, letting background work go on (up to 5 s). */
    public static void idleUntil(BooleanSupplier condition) {
        // Checks the condition first, then idles the looper and sleeps 20 ms of real time so
        // background threads can finish. That gives at most 250 × 20 ms = 5000 ms of sleeping.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked exception, so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
        // The condition is checked once more after the last round, so a condition that became true
        // during the final sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileProvider keeps its roots in a static, which would still name an earlier test's data folder. */
    private static void forgetFileProviderRoots() {
        try {
            // Reads FileProvider's private static field sCache by reflection and empties that map.
            // If the field cannot be found, the setup fails at once.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
