/*
 * Test application that clears the state Robolectric keeps from earlier tests and then starts the
 * real app. onCreate first sets up the Firebase init provider. Next, forgetPreviousRun clears the
 * dispatch and audio singletons and related statics, and forgetPreviousApplication fixes
 * Retrofit's platform and drops the caches that hold an old application. All of this happens
 * before super.onCreate builds everything again for this test's application.
 */
package com.motorola.ptt;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.data.db.NdmDatabaseHelper;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronStates;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.tracklocation.TrackLocationManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.vn.VoiceNotePlayer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

/**
 * Robolectric runs this in place of MainApp (its Test+name convention). A device creates the manifest's
 * content providers before Application.onCreate; Robolectric creates them only when first resolved, so
 * FirebaseInitProvider, which nothing resolves, is set up here first, as the platform would.
 * A device also starts each run in a new process, while Robolectric keeps the statics of its sandbox
 * from test to test: the singletons that hold the previous test's application or dispatch phone are
 * dropped, and the static Omicron call state set back to idle, before the app starts.
 */
public class TestMainApp extends MainApp {
    @Override
    public void onCreate() {
        // Set up under the provider's authority before super.onCreate runs anything that may use
        // Firebase.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.motorola.mototalk.firebaseinitprovider");
        // Both resets must come before super.onCreate, which would otherwise reuse the old
        // instances.
        forgetPreviousRun();
        forgetPreviousApplication();
        super.onCreate();
    }

    /**
     * More singletons keep the previous test's application: the two databases (and their files),
     * the track-location sender, the lifecycle library's AndroidViewModelFactory, which would
     * build every AndroidViewModel with that application, and FileProvider's roots in its folders.
     */
    private static void forgetPreviousApplication() {
        try {
            useAndroidRetrofitPlatform();
            // Each field is static, so set(null, null) clears it. A renamed field throws
            // NoSuchFieldException, which is rethrown below as IllegalStateException, so the app
            // fails to start instead of keeping the old state.
            for (Field field : new Field[] {AppDatabase.class.getDeclaredField("instance"),
                    NdmDatabaseHelper.class.getDeclaredField("sSingleton"),
                    TrackLocationManager.class.getDeclaredField("trackLocationDataService"),
                    ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
            // The cache map is cleared in place, so FileProvider keeps its own map object.
            ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retrofit picks its platform once, by the VM's name: on a device (Dalvik) it calls back on the
     * main thread, where the app's callbacks set LiveData values; on the JVM it would call back on
     * OkHttp's threads. Its platform is made while the VM answers as a device does.
     */
    private static void useAndroidRetrofitPlatform() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Class initialization runs once per class loader, so only the first call in a sandbox
            // picks the platform; later calls find the class already initialized.
            Class.forName("retrofit2.Platform", true, TestMainApp.class.getClassLoader());
        } finally {
            // The real name is restored in finally, even if loading fails, so any later reader of
            // the property sees the JVM again.
            System.setProperty("java.vm.name", vm);
        }
    }

    private static void forgetPreviousRun() {
        // The previous tuning client's retries, 30 s apart at a server that was not running, would
        // go on after the run and reach a later test's server: they end at their next wake-up.
        ConfigurationUpdateClient tuningClient = ReflectionHelpers.getStaticField(ConfigurationUpdateClient.class, "mClient");
        // Done before the loop below clears the static mClient, since after that the old client
        // could no longer be reached.
        if (tuningClient != null) {
            ReflectionHelpers.setField(tuningClient, "mRetryCounter", Integer.MAX_VALUE);
            ReflectionHelpers.setField(tuningClient, "mTryAgain", false);
        }
        for (Class<?> singleton : new Class<?>[] {PacketManager.class, CapabilityManager.class, CrowdManager.class,
                ContentManager.class, NdmSettings.class, InputManager.class, ConversationControllerFactory.class,
                NDMAudioManager.class, AudioModeManager.class, ConfigurationUpdateClient.class,
                VoiceNotePlayer.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                // Only static fields typed as the class itself are cleared, which are the
                // singleton instances; the class's other statics stay as they are.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        OmicronStates.setOmicronStateAndEvent(OmicronStates.PC_OMICRON_IDLE_STATE, OmicronStates.EVENT_NONE);
        // The trouble log starts over too, so that its next use takes this run's application.
        ReflectionHelpers.setStaticField(EndUserLogger.class, "loggingState", 0);
        // So does the storage folder, which is the previous application's.
        ReflectionHelpers.setStaticField(DeviceProfile.class, "sStoragePath", null);
        // Screens a previous test left open no longer observe the account's status.
        ReflectionHelpers.<List<?>>getStaticField(NdmAccount.class, "sObservers").clear();
    }
}
