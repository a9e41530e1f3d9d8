/*
 * Handles taps on the full-duplex call notification on the IntentService worker thread. It clears
 * the pending notification, then reads the requested action from an extra rather than from the
 * intent's own action. It then answers, opens or rejects the pending call through the Omicron XMPP
 * dispatch interface. Answering and opening also launch the full-duplex activity for the caller's
 * address.
 */
package com.motorola.ptt.fd.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.vn.VoiceNoteRecorder;

public final class FullDuplexIntentService extends IntentService {

    public FullDuplexIntentService() {
        super("FullDuplexIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
        final String action = intent.getStringExtra("com.motorola.ptt.ACTION_FULL_DUPLEX");
        // Any other action string falls through and does nothing beyond clearing the notification.
        switch(action) {
            case "com.motorola.ptt.ACTION_OPEN_FULL_DUPLEX":
                answer(intent.getStringExtra("address"), false);
                break;
            case "com.motorola.ptt.ACTION_ANSWER_FULL_DUPLEX":
                answer(intent.getStringExtra("address"), true);
                break;
            case "com.motorola.ptt.ACTION_REJECT_FULL_DUPLEX":
                reject();
                break;
            default:
        }
    }

    /**
     * With accept true the call is answered at once through respondToFullDuplex; with false the
     * pending call is only opened. Any voice-note recording is stopped first, and the activity is
     * launched even when XMPP is not connected.
     */
    private void answer(final String address, final boolean accept) {
        Context context = getApplicationContext();
        VoiceNoteRecorder.getInstance().stopRecording();

        IdenDispatchPhone dispatchInterface =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        if (dispatchInterface.isXmppConnected()) {
            XmppRil omicronDispatchInterface =
                    (XmppRil) dispatchInterface.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            if (accept) {
                omicronDispatchInterface.respondToFullDuplex(address, true);
            } else {
                omicronDispatchInterface.openPendingFullDuplex();
            }

        }

        Intent launchIntent = new Intent(context, FullDuplexActivity.class);
        launchIntent.putExtra("address", address);
        // NEW_TASK is needed to start an activity from a service context; NO_USER_ACTION marks the
        // launch as not caused by the user.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    private void reject() {
        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
        IdenDispatchPhone dispatchInterface =
                (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        if (dispatchInterface.isXmppConnected()) {
            XmppRil omicronDispatchInterface =
                    (XmppRil) dispatchInterface.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            omicronDispatchInterface.rejectPendingFullDuplex();
        }
    }
}
