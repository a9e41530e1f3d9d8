/*
 * Checks how dispatch services are masked and unmasked through four routes: the IOmegaInterface
 * binder another app would bind, in-call alert broadcasts, the telephony call state, and direct
 * calls on phone(). Each test starts signed in with MainService running, and tearDown stops the
 * service and closes the database. Masking is read from both the NDM and XMPP mask trackers on
 * phone(). The binder tests pass different masker values, and the assertions show that one
 * masker's unmask leaves another masker's mask in place.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import static com.motorola.ptt.frameworks.DispatchUser.PEER;
import static com.motorola.ptt.frameworks.DispatchUser.engine;
import static com.motorola.ptt.frameworks.DispatchUser.idle;
import static com.motorola.ptt.frameworks.DispatchUser.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Masking dispatch services: every masker (external app, telephony, the app itself) keeps its own
 * bit per service, and a service stays masked while any masker masks it. Other apps reach it
 * through the binder MainService returns for the IOmegaInterface action.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMaskingTest {
    /**
     * Tracker index checked by masked() and passed to phone().maskServices for incoming private
     * calls.
     */
    private static final int INCOMING_PRIVATE = 4;
    private IOmegaInterface omega;

    @Before
    public void setUp() {
        DispatchUser.signIn();
        DispatchUser.startMainService();
        // The binder comes from onBind with an intent whose action is the interface's class name;
        // Stub.asInterface wraps it as the interface a client app would use.
        omega = IOmegaInterface.Stub.asInterface(DispatchUser.service()
                .onBind(new Intent(IOmegaInterface.class.getName())));
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.stopMainService();
        DispatchUser.closeDatabase();
    }

    /** One {service, direction, status} entry: private call (2), incoming (1), mask (1) or unmask (0). */
    private static List<Object[]> incomingPrivateCalls(boolean mask) {
        // Masking gives the single triple {2, 1, 1}; unmasking gives {2, 1, 0}.
        return Collections.singletonList(new Object[] {2, 1, mask ? 1 : 0});
    }

    private boolean masked() {
        // True only when both technologies' trackers report the service masked.
        return phone().mNdmServiceMaskTracker.isMasked(INCOMING_PRIVATE)
                && phone().mXmppServiceMaskTracker.isMasked(INCOMING_PRIVATE);
    }

    @Test
    public void anotherAppMasksIncomingPrivateCallsUntilEveryMaskerUnmasks() throws Exception {
        // Masker 0 masks, so both trackers report masked.
        omega.maskServices(incomingPrivateCalls(true), 0, false, false);
        assertTrue(masked());

        // Masker 0x3E masks too, so after masker 0 unmasks, 0x3E's bit still holds the service
        // masked.
        omega.maskServices(incomingPrivateCalls(true), 0x3E, false, false);
        omega.maskServices(incomingPrivateCalls(false), 0, false, false);
        assertTrue(masked());

        // An unmask from masker 99, which never masked, leaves the service masked.
        omega.maskServices(incomingPrivateCalls(false), 99, false, false);
        assertTrue(masked());

        // The last masker holding a bit unmasks, which clears the mask.
        omega.maskServices(incomingPrivateCalls(false), 0x3E, false, false);
        assertFalse(masked());
    }

    @Test
    public void thePhonesInCallAlertDialogMasksEveryServiceUntilItIsDismissed() {
        MainApp app = MainApp.getInstance();
        Intent popup = new Intent("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP");
        // Sent before MODIFY_PHONE_STATE is granted, the popup broadcast must leave services
        // unmasked.
        app.sendBroadcast(popup);
        idle();
        assertFalse(masked());

        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_PHONE_STATE);
        app.sendBroadcast(popup);
        idle();
        assertTrue(masked());

        app.sendBroadcast(new Intent("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS"));
        idle();
        assertFalse(masked());
    }

    @Test
    public void anotherAppHearsWhenDispatchCallsStartAndEnd() throws Exception {
        DispatchUser.registerOnNdm();
        List<Integer> states = new ArrayList<>();
        // The listener only records the states it receives, in order.
        omega.listen(new IOmegaListener.Stub() {
            @Override
            public void onOmegaCallStateChanged(int state) {
                states.add(state);
            }
        }, 2);

        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        engine().notifyPCComplete((char) 0);
        idle();

        // The paging request and the completion yield 0, 1, 0 in that order, and the polled call
        // state is back to 0 afterwards.
        assertEquals(List.of(0, 1, 0), states);
        assertEquals(0, omega.getOmegaPttCallState());
    }

    @Test
    public void aPhoneCallEndsTheDispatchCallAndMasksDispatchUntilItEnds() {
        DispatchUser.registerOnNdm();
        engine().notifyPCReceivePagingRequest(PEER);
        idle();
        TelephonyManager telephony = (TelephonyManager) MainApp.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Going off-hook both ends the incoming dispatch call and masks; going idle unmasks again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        idle();
        assertTrue(masked());
        assertEquals(DispatchCall.State.IDLE_OR_DISCONNECTED, phone().getForegroundDispatchCall().getState());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        idle();
        assertFalse(masked());
    }

    @Test
    public void unmaskingIncomingPrivateCallsAfterAMissedOneRegistersWithNdmAgain() {
        DispatchUser.registerOnNdm();
        // The missed call comes first, then masker 2 masks incoming private calls, after which the
        // NDM service state reads 0; unmasking brings it back to 1.
        engine().notifyMissedPCReceived(PEER);
        phone().maskServices(INCOMING_PRIVATE, true, 2);
        idle();
        assertEquals(0, phone().getDispatchServiceState(Dispatch.Technology.NDM).getState());

        phone().maskServices(INCOMING_PRIVATE, false, 2);
        idle();
        assertEquals(1, phone().getDispatchServiceState(Dispatch.Technology.NDM).getState());
    }
}
