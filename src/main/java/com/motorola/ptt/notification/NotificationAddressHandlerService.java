/*
 * Handles a tap routed from a notification: unless a dispatch call is already active, it opens
 * either the main screen or a conversation screen and passes along every extra from the starting
 * intent. The screen is chosen only by whether the extras carry an "address" string, and the
 * service stops itself after each start command.
 */
package com.motorola.ptt.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.PttUtils;

public final class NotificationAddressHandlerService extends Service {
    private static final String TAG = NotificationAddressHandlerService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bridgeIntentExtras = intent.getExtras();
        Intent notifierIntentToFire;
        int contactsNull = 0;
        int bridgeIntentExtrasNull = 0;

        // While a call is active, no activity opens and the user sees only a short centered toast;
        // the service still stops below.
        if (PttUtils.isDispatchCallActive()) {
            OLog.v(TAG, "There's an active call ongoing. Abort activity opening.");
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error_user_already_in_call, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            if (bridgeIntentExtras != null) {
                bridgeIntentExtrasNull = 1;
            }

            String address = null;
            // The two ints act as booleans: 1 means the extras exist, and a missing "address"
            // (absent extras included) later sets contactsNull to 1.
            if (bridgeIntentExtrasNull != 0) {
                address = bridgeIntentExtras.getString("address", null);
            }
            if (address == null) {
                contactsNull = 1;
            }

            // Without an address open the main screen, otherwise the conversation
            Class<?> dest;
            if (contactsNull != 0) {
                dest = MainActivity.class;
            } else {
                dest = ConversationActivity.class;
            }

            notifierIntentToFire = new Intent(this, dest);
            if (bridgeIntentExtrasNull != 0) {
                notifierIntentToFire.putExtras(bridgeIntentExtras);
            }

            if (contactsNull != 0) {
                // A Service is not an activity context, so NEW_TASK is required to start an
                // activity from it; CLEAR_TOP closes activities above an existing MainActivity in
                // that task.
                notifierIntentToFire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(notifierIntentToFire);
            } else {
                // The conversation is pushed on top of any parent activities declared for it, so
                // Back leads to the parent instead of leaving the app.
                TaskStackBuilder.create(this).addNextIntentWithParentStack(notifierIntentToFire).startActivities();
            }
        }

        // Runs on both branches; START_NOT_STICKY keeps the system from recreating the service
        // after it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
