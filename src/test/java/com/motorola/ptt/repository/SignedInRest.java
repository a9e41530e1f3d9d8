/*
 * Gives tests a signed-in app backed by a local REST server. start() brings the server up and
 * makes the user's subscription active. It then runs the app's own subscription login on a worker
 * thread, and writes the account, NII credentials, dispatch id and first-run preferences in that
 * order. stop() must run in @After for every test that called start(), since it frees the port and
 * clears static singletons. awaitUntil, tap and onWorker pace the main looper and background work,
 * and callAs acts as another user straight against the server.
 */
package com.motorola.ptt.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.tracklocation.TrackLocationManager;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import localserver.OmicronServer;
import localserver.RestServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;

/**
 * A user signed in the way the login screens leave the app (account with its NDM data, NII
 * credentials, dispatch id, welcome done) against RestServer on localhost:8080, the address the
 * DEVELOPMENT environment names for the token issuer and the other servers; the server holds the
 * user's subscription ACTIVE, with the service switched on as the first-run profile screen leaves
 * it. The token comes through the app's own 401 path (TokenInterceptor). stop() also drops the
 * singletons (databases, track-location sender) that outlive each test's application.
 */
public final class SignedInRest {
    public static final String USER = "55*100*1";
    public static final String PEER = "55*100*2";
    /**
     * Passwords keyed by dispatch id. start() and callAs() only work for these three users: any
     * other id gets a null password, and getBytes throws NullPointerException.
     */
    private static final Map<String, String> PASSWORDS = new HashMap<>();

    static {
        PASSWORDS.put("55*100*1", "alpha-secret");
        PASSWORDS.put("55*100*2", "bravo-secret");
        PASSWORDS.put("55*100*4", "delta-secret");
    }

    private SignedInRest() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void start(String user) throws Exception {
        start(user, RestServer.DEFAULT_DATA);
    }

    /** The server starts with the given data file in place of its seed. */
    public static void start(String user, String dataFile) throws Exception {
        // Order matters here. The server must be listening and the subscription ACTIVE before the
        // login lookup, and the DEVELOPMENT environment must be set so the app addresses the local
        // server.
        startServer(dataFile);
        RestServer.setSubscriptionState(user, "ACTIVE");
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        String password = PASSWORDS.get(user);
        // NII credentials are the user id and the Base64 of the password, joined by ';'. NO_WRAP
        // keeps the encoded part on one line with no trailing newline.
        String nii = user + ";" + Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
        // The lookup does network I/O, so it runs off the main thread; its result fields then fill
        // the account.
        SubscriptionLoginRetrieval.SubscriptionLoginResult status =
                onWorker(() -> new SubscriptionLoginRetrieval().getSubAccount(app(), nii));
        assertEquals("ACTIVE", status.Status);
        AccountHelper.newAccount(app(), user, password);
        // Account data is stored as one ';'-separated string: username, password, BUID and server
        // from the lookup, then a trailing 0.
        AccountHelper.updateAccount(app(), password, status.Username + ";" + status.Password + ";"
                + status.BUID + ";" + status.Server + ";0", null, null);
        AccountHelper.setNIIAccount(app(), nii);
        MainApp.getInstance().ipDispatch.setDispatchId(status.UFMI);
        // Install-time permissions of the manifest, granted as a device grants them.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // commit() rather than apply() writes synchronously, so the flags are set before the test
        // touches the app.
        prefs().edit().putBoolean("preferences_welcome_complete", true)
                .putBoolean("service_enabled", true).commit();
    }

    /** Other builds on this machine may hold the port for a while; wait for it rather than fail. */
    private static void startServer(String dataFile) throws Exception {
        // 600 tries half a second apart give the port up to five minutes. Only BindException is
        // retried; any other failure propagates at once.
        for (int i = 0; i < 600; i++) {
            try {
                RestServer.start(8080, dataFile, OmicronServer.DEFAULT_ACCOUNTS);
                return;
            } catch (BindException busy) {
                Thread.sleep(500);
            }
        }
        fail("port 8080 stayed busy");
    }

    /**
     * The environment goes back to DEFAULT, so a later test that does not use this helper
     * addresses the default servers again.
     */
    public static void stop() throws Exception {
        RestServer.stop();
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT;
        // Each singleton is closed before its static field is nulled. The next test's application
        // then opens fresh databases instead of reusing one bound to the old application.
        Field room = AppDatabase.class.getDeclaredField("instance");
        room.setAccessible(true);
        AppDatabase database = (AppDatabase) room.get(null);
        if (database != null) {
            database.close();
        }
        room.set(null, null);
        Field ndm = NdmDatabaseHelper.class.getDeclaredField("sSingleton");
        ndm.setAccessible(true);
        NdmDatabaseHelper helper = (NdmDatabaseHelper) ndm.get(null);
        if (helper != null) {
            helper.close();
        }
        ndm.set(null, null);
        // The track-location sender is only dropped, not closed.
        Field tracking = TrackLocationManager.class.getDeclaredField("trackLocationDataService");
        tracking.setAccessible(true);
        tracking.set(null, null);
    }

    /** Waits up to ten seconds for background work, running the main looper meanwhile. */
    public static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before each check, so results that background work posts to the main
        // thread are applied first. A condition that already holds returns without sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /**
     * A tap a second after the last, as a user makes it: the app's SafeClickListener drops taps
     * within a second of elapsedRealtime, which starts near zero under Robolectric. What the tap
     * posted (a fragment shown, a dialog) then runs, as the main loop goes on.
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs blocking or database work off the main thread, as Room requires and the app's callers do. */
    public static <T> T onWorker(Callable<T> block) throws Exception {
        // Each call gets a new single-thread executor. get() blocks until the work ends and
        // rethrows its failure wrapped in ExecutionException, and shutdown in finally lets the
        // thread end either way.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(block).get();
        } finally {
            worker.shutdown();
        }
    }

    /**
     * Another employee's app, seen only from the server: a token for that user and a JSON call
     * made with it (what that user's own app would send).
     */
    public static String callAs(String user, String method, String path, String json) throws Exception {
        // Each call makes the user's subscription ACTIVE and fetches a fresh token. It needs only
        // the running server, not start() for that user.
        RestServer.setSubscriptionState(user, "ACTIVE");
        OkHttpClient client = new OkHttpClient();
        String login = "<omega><auth><username>" + user + "</username><password>"
                + Base64.encodeToString(PASSWORDS.get(user).getBytes("UTF-8"), Base64.NO_WRAP)
                + "</password></auth></omega>";
        String token;
        try (Response response = client.newCall(new Request.Builder().url("http://127.0.0.1:8080/jwt")
                .post(RequestBody.create(MediaType.parse("text/xml"), login)).build()).execute()) {
            String body = response.body().string();
            // The token is the text between <jwt> and </jwt>; the 5 skips the opening tag's five
            // characters.
            token = body.substring(body.indexOf("<jwt>") + 5, body.indexOf("</jwt>"));
        }
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:8080/portal/" + path)
                .header("Authorization", "Bearer " + token);
        // A null json argument sends no body, which OkHttp requires for GET. The response body is
        // returned whatever the status code.
        request.method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        try (Response response = client.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }
}
