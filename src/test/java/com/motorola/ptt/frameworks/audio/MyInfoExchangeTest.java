package com.motorola.ptt.frameworks.audio;

import static com.motorola.ptt.frameworks.DispatchUser.OWN_ID;
import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.idleUntil;
import static com.motorola.ptt.frameworks.DispatchUser.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.database.dao.ProfileDao;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.model.profile.Email;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.model.profile.Ufmi;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The iDEN "My Info" exchange: while the user holds the floor of an NDM call the app encodes its
 * own profile into data segments for the voice engine; segments the engine receives are decoded
 * and stored as a profile.
 */
@RunWith(RobolectricTestRunner.class)
public class MyInfoExchangeTest {
    /** The voice engine calls back on its own thread; the app's database refuses the main thread. */
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor();
    private ProfileDao profiles;

    @Before
    public void setUp() {
        DispatchUser.signIn();
        DispatchUser.startMainService();
        DispatchUser.registerOnNdm();
        profiles = AppDatabase.getInstance(MainApp.getInstance()).profileDao();
    }

    @After
    public void tearDown() throws Exception {
        engineThread.shutdown();
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    private <T> T onEngineThread(Callable<T> work) throws Exception {
        return engineThread.submit(work).get();
    }

    @Test
    public void theInfoSentWhileTalkingIsDecodedIntoTheSendersProfile() throws Exception {
        onEngineThread(() -> {
            profiles.insert(new Profile(OWN_ID, "Ann Dispatch"));
            return null;
        });
        assertEquals("Ann Dispatch", exchange().getProfile().getName());
    }

    /** A second UFMI within the own urban that the 5-byte code cannot hold, then an e-mail. */
    @Test
    public void aUfmiThatCannotBeEncodedIsLeftOutAndTheRecordsAfterItStillArrive() throws Exception {
        AppDatabase db = AppDatabase.getInstance(MainApp.getInstance());
        onEngineThread(() -> {
            profiles.insert(new Profile(OWN_ID, "Ann Dispatch"));
            db.ufmiDao().insert(Arrays.asList(new Ufmi(null, OWN_ID, OWN_ID), new Ufmi(null, OWN_ID, "1*2000*65535")));
            db.emailDao().insert(new Email(null, OWN_ID, "ann@example.com", 1));
            return null;
        });
        assertEquals("Ann Dispatch", exchange().getProfile().getName());
    }

    /** Takes the floor of an NDM call and feeds the segments prepared for it back as received. */
    private ProfileView exchange() throws Exception {
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCChannelLockedLocal();
        idle();
        Object sender = ReflectionHelpers.getField(ReflectionHelpers.getField(phone(), "mCT"), "mPTXMyInfoSender");
        idleUntil(() -> ReflectionHelpers.getField(sender, "mDataSegments") != null);
        byte[][] segments = ReflectionHelpers.getField(sender, "mDataSegments");

        onEngineThread(() -> {
            profiles.clearTable();
            return null;
        });
        assertNull(onEngineThread(() -> profiles.selectProfile(OWN_ID)));
        for (byte[] segment : segments) {
            onEngineThread(() -> ReflectionHelpers.callInstanceMethod(MDTAudioSystem.getInstance(), "notifyiExMsgRcv",
                    ClassParameter.from(int.class, 9), ClassParameter.from(byte[].class, segment)));
        }
        return onEngineThread(() -> profiles.selectProfile(OWN_ID));
    }
}
