/*
 * Sets up Robolectric tests against the two local servers and moves the app from screen to screen
 * as the platform would. start brings up RestServer on its fixed port and OmicronServer on a free
 * one, then writes the preferences and overrides that aim the app at them and binds MainService.
 * signedIn fakes a finished sign-in, and inService runs both, then waits out the config
 * registration and the service coming up. The screen helpers take intents from the application
 * shadow's queue of started activities, skipping permission requests, and run each new screen
 * through its lifecycle. stop undoes start between tests: it shuts both servers and resets the
 * overrides.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.OmicronServer;
import localserver.RestServer;

/**
 * The two local servers and the settings that point the app at them, as a tester sets them: the
 * DEVELOPMENT environment (its strings name http://localhost:8080 for the token issuer and the
 * subscription lookup, which have no setting of their own, so RestServer takes that port), the hidden
 * XMPP connection settings (OmicronServer on a free port, the user who signs in) and the config
 * registration address. Also follows the app from screen to screen as the platform would.
 */
public final class LocalServers {
    private LocalServers() {
    }

    /**
     * RestServer must hold port 8080 before OmicronServer starts, since OmicronServer is given
     * that same 8080. OmicronServer must be running before its port() is read for the registration
     * address and the XMPP override. Returns the Robolectric application with the overrides saved
     * and MainService bound.
     */
    public static Application start(String xmppUser, String xmppPassword) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions of the manifest (API 30 target: BLUETOOTH also covers API 31's
        // BLUETOOTH_CONNECT), and the runtime ones a user grants at the first start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        startRestServer();
        // Port 0 gives the free port the class comment names; port() afterwards tells which port
        // was taken.
        OmicronServer.start(0, OmicronServer.DEFAULT_ACCOUNTS, 8080);
        // apply() updates the in-memory preferences at once, so later reads in this process
        // already see the address even before the disk write ends.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_config_registration_server_address",
                        "http://127.0.0.1:" + OmicronServer.port() + "/config-registration").apply();
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        AccountOverrides.xmppHost = "127.0.0.1";
        AccountOverrides.xmppPort = OmicronServer.port();
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.xmppUsername = xmppUser;
        AccountOverrides.xmppPassword = xmppPassword;
        // Saved only after every field above is set, so the stored copy holds the whole set.
        AccountOverrides.saveToSharedPrefs(app);
        // Bound last, so MainService is created after every setting above is in place.
        runMainService(app);
        return app;
    }

    /**
     * Lets MainApp's bind reach a running MainService, as on a device (Robolectric binds nothing by
     * itself). The platform tells a new call state listener an empty number when there is none;
     * Robolectric tells it null, which the app's Kotlin listeners do not take.
     */
    public static void runMainService(Application app) {
        // create() runs onCreate once; this one instance is what every later bind to MainService
        // receives.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        ReflectionHelpers.setField(shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)),
                "incomingPhoneNumber", "");
        // From here on, any bindService on the application for MainService's component gets the
        // binder of the instance above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
    }

    /**
     * What a finished sign-in leaves, without the servers: the account as the login screen stores
     * it, the dispatch id, the welcome, profile and terms screens passed, the service on and
     * MainService bound, as the main screen binds it.
     */
    public static Application signedIn(String login, String password, String ufmi) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // The account is created first and then given the data the login screen stores: a
        // semicolon-separated entry of the ufmi, the password, "local", the REST base and 0, and a
        // login entry of the login name and the Base64 of the password.
        AccountHelper.newAccount(app, login, password);
        AccountHelper.updateAccount(app, password, ufmi + ";" + password + ";local;http://localhost:8080;0", null,
                login + ";" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
        MainApp.getInstance().getIpDispatch().setDispatchId(ufmi);
        // commit() returns only after the write, so every flag is stored before the listener and
        // the service below read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true)
                .putBoolean("preference_upgrade_completed", true)
                .putBoolean("preference_mandatory_profile_screen", false)
                .putBoolean("preference_is_login_completed", true)
                .putBoolean("preference_new_terms_and_condition", true)
                .putBoolean("service_enabled", true).commit();
        MainApp.getInstance().enableServiceEnabledListener(true);
        // Robolectric keeps statics from test to test, so a new MainService is bound only when
        // there is none or the existing one belongs to an earlier test's application; after
        // start() in the same test, the service it bound is reused.
        if (MainService.getInstance() == null || MainService.getInstance().getApplication() != app) {
            runMainService(app);
        }
        // Started last, once the account, the dispatch id, the flags and the binding are all in
        // place.
        MainApp.getInstance().startMainService();
        return app;
    }

    /**
     * A paid user signed in at both servers, in service over XMPP: the registration alarm's config
     * registration done, then the service switched on, as the user does from settings.
     */
    public static Application inService(String login, String password, String ufmi) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ufmi doubles as the XMPP user, so the XMPP login and the dispatch id are the same.
        start(ufmi, password);
        // Marked active before the sign-in, so the subscription lookup against RestServer finds a
        // paid user.
        RestServer.setSubscriptionState(ufmi, "ACTIVE");
        signedIn(login, password, ufmi);
        // The service stays off while the registration runs and is switched on only after it is
        // done.
        NdmAccount.setNdmEnabled(false);
        app.sendBroadcast(new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION").setClass(app, MainReceiver.class));
        // The preference holds the string "true", not a boolean; an absent key reads as "" and the
        // wait goes on.
        waitFor("the config registration", () -> PreferenceManager.getDefaultSharedPreferences(app)
                .getString("preference_config_reg_initial_complete", "").equals("true"));
        NdmAccount.setNdmEnabled(true);
        waitFor("the service", () -> MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() == 0);
        return app;
    }

    /** Another build on this machine may hold the fixed port for a while. */
    public static void startRestServer() throws IOException, InterruptedException {
        // Tries every 500 ms for up to 120 s; the sleep is the loop's step, so it runs only after
        // a failed bind. Past the deadline the last BindException is rethrown, and any other
        // IOException ends the wait at once.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
            try {
                RestServer.start(8080);
                return;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
            }
        }
    }

    /**
     * Test teardown calls this after every test, including tests that only signed in and never
     * called start.
     */
    public static void stop() throws JSONException {
        OmicronServer.stop();
        RestServer.stop();
        AccountOverrides.resetToDefaults(RuntimeEnvironment.getApplication());
    }

    /** Runs the main thread until the condition holds, while the servers answer on theirs. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Each pass checks the condition first, then runs everything posted to the main looper,
        // then sleeps 50 ms so the server threads can answer. A condition already true on entry
        // returns without idling. After 60 s, fail() throws an AssertionError that names what was
        // awaited.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /** A user taps a second after a screen shows (SafeClickListener drops quicker taps). */
    public static void pause() {
        // idleFor moves the main looper's clock forward 2 s and runs what falls due, so taps count
        // as a second apart without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The screen that the given one started, brought up as the platform does: one that finishes in
     * onCreate gets no onStart/onResume. A finished screen is then taken down.
     */
    public static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen) {
        // The started intent is taken first; the old screen is closed only if it called finish, so
        // a screen that stays below keeps its state.
        Intent intent = started(screen);
        if (from.get().isFinishing()) {
            close(from);
        }
        return show(Robolectric.buildActivity(screen, intent));
    }

    /** The next screen started, past the platform's permission requests. */
    public static Intent started(Class<? extends Activity> screen) {
        Intent intent;
        // Loops past any number of permission-request intents. An empty queue fails the assertion
        // with the expected screen's name rather than throwing a NullPointerException.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("nothing started; expected " + screen.getSimpleName(), intent);
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        // Compares full class names, so a screen with the same simple name in another package
        // still fails.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The message of the dialog shown last, "" for none or one without a message. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing decides. A dialog whose
        // layout has no android.R.id.message also gives "".
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** A first run from the launcher through the welcome screen to the login screen's start. */
    public static ActivityController<AuthenticatorActivity> firstRunToLogin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // The launcher may finish in onCreate; next then takes the screen it started and closes
        // it.
        ActivityController<MainActivity> launcher = show(Robolectric.buildActivity(MainActivity.class));
        ActivityController<WelcomeActivity> welcome = next(launcher, WelcomeActivity.class);
        // Continue sends the app back through MainActivity, which this time goes on to the login
        // screen.
        welcome.get().findViewById(R.id.btn_continue).performClick();
        ActivityController<AuthenticatorActivity> login =
                next(next(welcome, MainActivity.class), AuthenticatorActivity.class);
        // The pause lets the login screen's first tap get past SafeClickListener.
        pause();
        return login;
    }

    /** Every activity intent started so far and not yet taken, permission requests left out. */
    public static List<Intent> startedIntents() {
        List<Intent> started = new ArrayList<>();
        // Drains the shadow's whole queue, so a later started() sees only screens started after
        // this call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                started.add(intent);
            }
        }
        return started;
    }

    public static <T extends Activity> ActivityController<T> show(ActivityController<T> screen) {
        // A screen that calls finish() in onCreate is only created, as on a device; any other
        // screen is taken up to visible. postCreate(null) passes no saved state.
        screen.create();
        if (!screen.get().isFinishing()) {
            screen.start().postCreate(null).resume().visible();
        }
        return screen;
    }

    public static void close(ActivityController<?> screen) {
        // The state is read once, before pausing. A resumed screen therefore goes through pause,
        // stop and destroy in that order, while a screen that was only created goes straight to
        // destroy. The cast needs the activity to be a ComponentActivity.
        Lifecycle.State state = ((ComponentActivity) screen.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            screen.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            screen.stop();
        }
        screen.destroy();
    }
}
