/*
 * Handles heads-up notification actions on the IntentService worker thread, one intent at a time.
 * Every non-null intent first clears the pending PTT notification and then reads its action from a
 * string extra. Only the open-conversation action does more: it launches ConversationActivity for
 * the intent's address. Any other action, or no action, just clears the notification.
 */
package com.motorola.ptt.conversation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.notification.calls.CallNotificationManager;

/**
 * Handles the actions of the incoming PTT heads-up notification: open the conversation of the
 * call, or dismiss the notification. The action travels as an extra, as in
 * {@link com.motorola.ptt.fd.ui.FullDuplexIntentService}.
 */
public final class PttIntentService extends IntentService {

    public PttIntentService() {
        super("PttIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Both actions consume the heads-up notification.
        CallNotificationManager.INSTANCE.clearPendingPttNotification();
        final String action = intent.getStringExtra("com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION");
        // A missing extra gives null, which equals() rejects, so only this exact action opens
        // anything.
        if ("com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_OPEN_CONVERSATION".equals(action)) {
            openConversation(intent.getStringExtra("address"));
        }
    }

    /**
     * Opens the conversation as the notification's full-screen intent does, as an incoming call.
     */
    private void openConversation(String address) {
        Context context = getApplicationContext();
        Intent launchIntent = new Intent(context, ConversationActivity.class);
        launchIntent.putExtra("address", address);
        launchIntent.putExtra("extra_call_direction_incoming", true);
        // NEW_TASK is required to start an activity from the application context. NO_USER_ACTION
        // keeps the current foreground activity from receiving onUserLeaveHint for this launch.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
