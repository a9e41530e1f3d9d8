package com.motorola.ptt.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.data.db.NdmDatabaseHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The state the app keeps after a user went through the welcome screens and signed in, stored the
 * way those screens store it: the account with its NDM data, the welcome flag and the dispatch id
 * the server gave ({@link #OWN_ID}), the accepted terms and the permissions the user granted. Also closes the app's database between tests, whose helper is
 * a static that outlives each test's application.
 */
public final class SignedInUser {
    public static final String OWN_ID = "1*2*9";

    private SignedInUser() {
    }

    public static void signIn() {
        Context app = RuntimeEnvironment.getApplication();
        AccountHelper.newAccount(app, "ann", "secret");
        AccountHelper.updateAccount(app, "secret", "ann;secret;buid;http://localhost:1;0", null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true)
                .putBoolean("preference_new_terms_and_condition", true).commit();
        MainApp.getInstance().ipDispatch.setDispatchId(OWN_ID);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The main screen as the launcher opens it, with its first list (recents) on show. */
    public static MainActivity openMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, letting background work go on (up to 5 s). */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void closeDatabase() throws ReflectiveOperationException {
        Field singleton = NdmDatabaseHelper.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        NdmDatabaseHelper helper = (NdmDatabaseHelper) singleton.get(null);
        if (helper != null) {
            helper.close();
        }
        singleton.set(null, null);
    }
}
