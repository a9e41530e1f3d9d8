/*
 * Brings the whole app up against the local server, in the order each step needs. It starts the
 * server, grants permissions, writes the preferences and XMPP overrides and sets the dispatch id.
 * It then runs config registration until XmppRil is configured, creates and binds MainService and
 * attaches dispatch. Tests keep one instance, read its fields and probes, and open peers on the
 * same port. waitFor, shared by all the tests, keeps the main looper running while it polls. close
 * undoes the setup in roughly reverse order and resets the account overrides to their defaults.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.os.AsyncResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.OmicronServer;

/**
 * The app under test as a user who accepted the terms runs it: the local OmicronServer started on a
 * free port, the app pointed at it only through its settings (config registration address, XMPP
 * connection overrides without encryption), its dispatch id stored as the login screen stores it,
 * its own config registration done, MainService bound as MainApp binds it, and dispatch attached
 * through MainApp.
 */
final class SignedInApp implements AutoCloseable {

    /**
     * The app signs in as APP_USER and the peer as PEER_USER; a full address is the user followed
     * by DOMAIN.
     */
    static final String APP_USER = "55*100*1";
    static final String DOMAIN = "@dispatch.example";
    static final String PEER_USER = "55*100*2";
    static final String PEER_PASSWORD = "bravo-secret";

    final MainApp app;
    final int port;
    final XmppRil ril;
    final MainService.MainServiceBinder binder;
    /** The connections the dispatch phone reported disconnected, as MainService hears of them. */
    final List<DispatchConnection> disconnected = new CopyOnWriteArrayList<>();
    private final ServiceController<MainService> mService;
    /**
     * Runs on the main looper, so disconnects are recorded only while waitFor or a test idles that
     * looper.
     */
    private final Handler mDisconnects = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            disconnected.add((DispatchConnection) ((AsyncResult) msg.obj).result);
        }
    };

    SignedInApp(String password) throws Exception {
        // The HTTP servers the config registration names are not part of these exchanges: nothing
        // listens where they point.
        this(password, unusedPort());
    }

    /** The config registration points the app's HTTP servers (content, crowds, ...) at restPort. */
    SignedInApp(String password, int restPort) throws Exception {
        // The server is started first so that its port can be written into the preferences and
        // overrides below.
        OmicronServer.start(0, OmicronServer.DEFAULT_ACCOUNTS, restPort);
        port = OmicronServer.port();
        app = MainApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_NETWORK_STATE);
        // commit, unlike apply, writes synchronously, so the values are stored before config
        // registration starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("service_enabled", true)
                .putBoolean("preference_new_terms_and_condition", true)
                .putString("preference_config_registration_server_address",
                        "http://127.0.0.1:" + port + "/config-registration")
                .commit();
        // Points XMPP at the local server without encryption, signing in as APP_USER with DOMAIN.
        // The overrides are saved into the app's preferences.
        AccountOverrides.xmppHost = "127.0.0.1";
        AccountOverrides.xmppPort = port;
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.xmppUsername = APP_USER + DOMAIN;
        AccountOverrides.xmppPassword = password;
        AccountOverrides.saveToSharedPrefs(app);
        app.getIpDispatch().setDispatchId(APP_USER);
        // The Omicron commands interface of the dispatch phone is the XmppRil that the tests
        // probe.
        ril = (XmppRil) ((IdenDispatchPhone) app.getIpDispatch())
                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);

        NotificationBoss.getInstance().initConfigRegistration(false);
        // Both conditions must hold before MainService is created.
        waitFor("config registration", () -> ril.isInterfaceConfigured() && app.isOmicronAllowed());

        mService = Robolectric.buildService(MainService.class).create();
        MainService service = mService.get();
        // The platform tells a new call state listener the state with an empty number when there
        // is none; Robolectric tells it null, which the app's Kotlin listeners do not take.
        ReflectionHelpers.setField(shadowOf((TelephonyManager) service.getSystemService(
                Context.TELEPHONY_SERVICE)), "incomingPhoneNumber", "");
        Intent bind = new Intent(app, MainService.class);
        // Hands the binder from onBind to bindService calls for MainService, so that
        // startMainService below gets a bound service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(bind));
        app.startMainService();
        waitFor("MainService bound", () -> app.getMainServiceBinder() != null);
        binder = app.getMainServiceBinder();

        // Registered before attach so that a disconnect during sign-in is also recorded.
        app.getIpDispatch().registerForDispatchDisconnect(mDisconnects, 0, null);
        app.attach();
    }

    private static int unusedPort() throws Exception {
        // The socket is closed on return, so nothing listens on the port handed back.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    DispatchCall.State callState() {
        return app.getIpDispatch().getForegroundDispatchCall().getState();
    }

    /** Whether XmppRil has an alarm set to sign in again. */
    boolean reconnectScheduled() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms without an operation are skipped; a match is found by the action of the saved
        // intent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && "com.motorola.ndm.INTENT_LIBJINGLE_XMPP_RECONNECT_ALARM"
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The intent of the first activity the app starts of that class; fails after 20 s. */
    Intent awaitStartedActivity(Class<?> activity) throws InterruptedException {
        // An array of one lets the lambda hand its find back out.
        Intent[] started = new Intent[1];
        waitFor(activity.getSimpleName(), () -> {
            // Drains the queue of started activities until a match is found. Activities of other
            // classes met on the way are consumed and not seen again.
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null && started[0] == null;
                    next = shadowOf(app).getNextStartedActivity()) {
                if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The disconnect cause of the call that ends next; fails after 20 s. */
    DispatchConnection.DisconnectCause awaitCallEnd() throws InterruptedException {
        // Counting from the size now means that an earlier disconnect is not taken for this call's
        // end.
        int before = disconnected.size();
        waitFor("the call to end", () -> disconnected.size() > before);
        return disconnected.get(before).getDisconnectCause();
    }

    boolean inService() {
        return app.getIpDispatch().getDispatchServiceState(Dispatch.Technology.OMICRON).getState() == 0;
    }

    OmicronPeer peer() throws Exception {
        return new OmicronPeer(port, PEER_USER, PEER_PASSWORD);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Idles before checking, so the first check already sees what the main looper had pending.
        // fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep lets the server and the peer's reader thread make progress between
            // checks.
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        // Unregistered first, so signing off adds nothing to disconnected.
        app.getIpDispatch().unregisterForDispatchDisconnect(mDisconnects);
        app.detach();
        // Waits until XmppRil has dropped its connection before the service and the server are
        // stopped.
        waitFor("sign-off", () -> !ril.isConnected());
        mService.destroy();
        OmicronServer.stop();
        // Reset last, so the next session starts from the default account overrides.
        AccountOverrides.resetToDefaults(app);
    }
}
