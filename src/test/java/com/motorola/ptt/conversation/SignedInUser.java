package com.motorola.ptt.conversation;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.data.db.NdmDatabaseHelper;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The state the app keeps after a user went through the welcome screens and signed in, stored the
 * way those screens store it: the account with its NDM data, the welcome flag and the dispatch id
 * the server gave ({@link #OWN_ID}). Also closes the app's database between tests, whose helper is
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
                .putBoolean("preferences_welcome_complete", true).commit();
        MainApp.getInstance().ipDispatch.setDispatchId(OWN_ID);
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
