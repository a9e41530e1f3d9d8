/*
 * Sets up, under Robolectric, the state a signed-in NDM user leaves behind, and drives MainService
 * and the NDM layer from tests. signIn stores the account, which points at a local HTTP
 * configuration server, along with preferences, dispatch id, permissions and own capabilities.
 * startMainService binds MainApp to a real MainService. attach and acceptRegistration then bring
 * NDM into service, with tests playing the engine through engine(). idle and idleUntil pump the
 * NDM handler looper and the main looper, since the app's work moves between them; static fields
 * keep the service controller and the server across calls.
 */
package com.motorola.ptt.frameworks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClientListener;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a user who went through sign-in runs it, stored as the app stores it: the account with
 * its NDM data, the accepted terms and welcome, the dispatch id and own capabilities the servers
 * gave, the permissions granted. MainService is started and bound as MainApp binds it; the NDM
 * engine (the voiceclient stand-in, which calls nothing back) is spoken for by the test through
 * the listener NdmRil hands the engine.
 */
public final class DispatchUser {
    /**
     * Own dispatch id, set at sign-in and used for own capabilities and the registration
     * acceptance; PEER is the other party in call tests.
     */
    public static final String OWN_ID = "1*2*9";
    public static final String PEER = "1*2*3";

    /**
     * Controller of the running service, kept for service() and stopMainService; null when none
     * has been started or after it is stopped.
     */
    private static ServiceController<MainService> sService;
    /**
     * Created on first use and then reused by every later sign-in in the same JVM.
     */
    private static HttpServer sConfigServer;
    /**
     * Copy-on-write, because the HTTP server's handler thread appends while the test thread reads.
     */
    private static final List<String> sConfigRequests = new CopyOnWriteArrayList<>();

    private DispatchUser() {
    }

    /**
     * The account's NDM server as far as the app reaches it: it hands out the PTX service
     * configuration (NdmPtxAsClient's GET {server}/ptx/config) for the account ann:secret.
     */
    private static synchronized String configServer() throws IOException {
        // Binding to port 0 lets the system pick a free port, and that port goes into the returned
        // URL.
        if (sConfigServer == null) {
            sConfigServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sConfigServer.createContext("/ptx/config", exchange -> {
                // Records each request as its query string plus the Authorization header, so tests
                // can check what the app sent.
                sConfigRequests.add(exchange.getRequestURI().getQuery() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization"));
                // The body is encoded before the headers go out because its exact byte length is
                // sent as the content length.
                byte[] body = "CfgVersion=7\nasp1Ip=127.0.0.1\nasp1Port=10021\ndmPort=16801\n"
                        .getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            sConfigServer.start();
        }
        return "http://127.0.0.1:" + sConfigServer.getAddress().getPort();
    }

    /** The configuration requests the account's server got in this test: query and credentials. */
    public static List<String> configRequests() {
        return sConfigRequests;
    }

    /** Signs in with an NDM account on the local configuration server; own capabilities Omega and Omicron. */
    public static MainApp signIn() {
        MainApp app = MainApp.getInstance();
        // Cleared so configRequests holds only requests made after this sign-in.
        sConfigRequests.clear();
        try {
            AccountHelper.newAccount(app, "ann", "secret");
            // The account data carries the configuration server's URL among its
            // semicolon-separated fields, so configuration fetches reach the local server.
            AccountHelper.updateAccount(app, "secret", "ann;secret;buid;" + configServer() + ";0", null, null);
        } catch (IOException e) {
            // Wraps configServer's IOException so callers need not declare it.
            throw new IllegalStateException(e);
        }
        // Refreshed after the account is stored, so NDM settings read the new account data.
        NdmSettings.getInstance(app).refresh();
        // Marks welcome and terms as done and the service as enabled, as a user who finished them
        // would have.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true)
                .putBoolean("preference_new_terms_and_condition", true)
                .putBoolean("service_enabled", true).commit();
        app.getIpDispatch().setDispatchId(OWN_ID);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        // Default own capabilities; a test needing others calls setOwnCapabilities again, which
        // replaces the stored value.
        setOwnCapabilities(CapabilitiesIndex.Omega, CapabilitiesIndex.Omicron);
        return app;
    }

    /** Stores the own capabilities as the config registration stores the server's answer. */
    public static void setOwnCapabilities(CapabilitiesIndex... granted) {
        Capabilities caps = new Capabilities(OWN_ID);
        caps.enableCapabilities(granted);
        CapabilityManager.getInstance(MainApp.getInstance()).setSelfCapabilities(caps.getValue());
    }

    /** Creates MainService and binds MainApp to it, as MainApp.startMainService does. */
    public static MainService.MainServiceBinder startMainService() {
        MainApp app = MainApp.getInstance();
        sService = Robolectric.buildService(MainService.class).create();
        MainService service = sService.get();
        // The platform tells a new call state listener the state with an empty number when there
        // is none; Robolectric tells it null, which the app's Kotlin listeners do not take.
        ReflectionHelpers.setField(shadowOf((TelephonyManager) service.getSystemService(
                Context.TELEPHONY_SERVICE)), "incomingPhoneNumber", "");
        // Registers the service's binder for the app's bindService to MainService, so this must
        // come before app.startMainService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
        app.startMainService();
        // The bind connection arrives through the looper, so the binder appears only after idling.
        idleUntil(() -> app.getMainServiceBinder() != null);
        return app.getMainServiceBinder();
    }

    public static MainService service() {
        // Throws NullPointerException when no service was started or after stopMainService.
        return sService.get();
    }

    public static void stopMainService() {
        // Does nothing when no service is running, so a tearDown can call it either way.
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
    }

    public static IdenDispatchPhone phone() {
        // Throws ClassCastException if the app's dispatch is of another type.
        return (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
    }

    public static NdmRil ndmRil() {
        return (NdmRil) phone().getDispatchCommandsInterface(Dispatch.Technology.NDM);
    }

    /** What the NDM engine calls back into. */
    public static NdmClientListener engine() {
        // Read directly from NdmRil's field; calling its notify methods plays the NDM engine's
        // callbacks.
        return ndmRil().mNdmClientListener;
    }

    /** Attaches as MainApp does, until the service configuration is downloaded and stored. */
    public static void attach() {
        MainApp app = MainApp.getInstance();
        app.attach();
        // Waits until the stored configuration status reads success and NdmRil is authorized; the
        // idle after it runs whatever those steps queued.
        idleUntil(() -> "SRVC_CFG_SUCCESS".equals(app.getSharedPreferences(NdmRil.CFG_NAME,
                Context.MODE_PRIVATE).getString("CfgStatus", "")) && ndmRil().isAuthorized());
        idle();
    }

    /** The NDM server accepts the registration the engine sent: NDM is in service. */
    public static void acceptRegistration() {
        // Accepts for OWN_ID with zero and empty values for the remaining arguments.
        engine().notifyUpdRegistrationAccept(OWN_ID, (char) 0, "", "", "");
        idle();
    }

    /** Attaches, and the NDM server accepts the registration. */
    public static void registerOnNdm() {
        // attach comes first so the configuration is stored and NdmRil is authorized when the
        // acceptance arrives.
        attach();
        acceptRegistration();
    }

    /** The looper of NdmRil's handler thread, where NDM commands and engine events are handled. */
    public static Looper ndmLooper() {
        // NdmRil does not expose its handler thread, so it is read by field name.
        return ((HandlerThread) ReflectionHelpers.getField(ndmRil(), "mHandlerThread")).getLooper();
    }

    /** Runs what the NDM handler thread and the main looper have queued, and what that queues. */
    public static void idle() {
        // Runs three rounds because work on one looper can post to the other; a longer chain needs
        // idleUntil.
        for (int round = 0; round < 3; round++) {
            shadowOf(ndmLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the loopers until the condition holds, letting background threads go on (up to 10 s). */
    public static void idleUntil(BooleanSupplier condition) {
        // Up to 500 rounds with a 20 ms sleep each, about 10 s; the sleep gives threads outside
        // the loopers, such as the HTTP server, time to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks once more after the loop, so a condition met in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The conversation events the app stored for the address, oldest first. */
    public static List<ConversationEvent> events(String address) {
        MainApp app = MainApp.getInstance();
        List<ConversationEvent> events = new ArrayList<>();
        // When no conversation exists for the address, the result is an empty list, not null.
        Conversation conversation = new ConversationDAO().getConversation(app, address, false);
        if (conversation != null) {
            ConversationEventDAO dao = new ConversationEventDAO();
            // try-with-resources closes the cursor even when reading an event throws.
            try (Cursor cursor = dao.getCompleteEventsCursor(app, conversation.getId(), -1, -1)) {
                while (cursor.moveToNext()) {
                    events.add(dao.getCompleteEvent(cursor));
                }
            }
        }
        return events;
    }

    /** The app's database helper is a static that outlives each test's application. */
    public static void closeDatabase() throws ReflectiveOperationException {
        // Uses reflection because the field is private; clearing it makes the next test's
        // application build a new helper instead of reusing a closed one.
        Field singleton = NdmDatabaseHelper.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        NdmDatabaseHelper helper = (NdmDatabaseHelper) singleton.get(null);
        if (helper != null) {
            helper.close();
        }
        singleton.set(null, null);
    }
}
