/*
 * Builds and removes the app's call notifications: an ongoing-call notification that mirrors the
 * foreground dispatch connection, and heads-up notifications for incoming full-duplex and PTT
 * calls. On Android O and later, createChannels must run before any notify so that the two channel
 * ids exist. Each heads-up method first sets a shared flag and builds its PendingIntents. It then
 * loads the contact name and photo on a background thread and posts the notification back on the
 * UI thread. The matching clear method resets that flag, so a clear that lands during the load
 * stops the late post from appearing.
 */
package com.motorola.ptt.notification.calls

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.PttIntentService
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.fd.ui.FullDuplexActivity
import com.motorola.ptt.fd.ui.FullDuplexIntentService
import com.motorola.ptt.frameworks.audio.MDTAudioSystem
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.CallEventNotificationManager
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.util.AddressType
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.contactLoad.Contact
import com.motorola.ptt.util.contactLoad.ContactLoadUtils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object CallNotificationManager: CallEventNotificationManager() {

    /**
     * The application instance, captured once when the object is first used. updateNotification
     * relies on it, while the heads-up methods use the context passed by the caller.
     */
    private val context = MainApp.getInstance()
    private val TAG: String = CallNotificationManager::class.java.simpleName
    private const val CHANNEL_ONGOING_CALLS_ID = "channel_ongoing_calls_id"
    private const val CHANNEL_INCOMING_CALL_ID = "channel_incoming_call_id"
    private const val NOTIFICATION_ID = 1
    /**
     * Each id is a notification slot: notify with the same id replaces what is shown there, and
     * cancel with it removes it. Ids 2, 3 and 4 hold the in-call, full-duplex heads-up and PTT
     * heads-up notifications.
     */
    private const val PTT_IN_CALL_NOTIFICATION = 2
    private const val NOTIFICATION_FULL_DUPLEX_ID = 3
    private const val NOTIFICATION_PTT_ID = 4

    /**
     * The three full-duplex PendingIntents target the same service class and differ only in
     * extras. Android ignores extras when matching PendingIntents, so distinct request codes keep
     * FLAG_UPDATE_CURRENT from merging them into one.
     */
    private const val RC_INTENT_ACTION_ANSWER_FD = 0
    private const val RC_INTENT_ACTION_REJECT_FD = 1
    private const val RC_INTENT_ACTION_OPEN_FD = 2

    /**
     * Each flag is true from the moment its heads-up is requested until its clear method runs. The
     * UI-thread callbacks check the flag before posting.
     */
    private var isFullDuplexHeadsUpNotification = false
    private var isPttHeadsUpNotificationActive = false

    /**
     * Importance is fixed per channel: ongoing calls stay low so they post silently, and incoming
     * calls are high so they can appear as heads-up. Recreating an existing channel does not
     * change its importance.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channels = mutableListOf<NotificationChannel>()

        //Channel 1 - Ongoing calls
        channels.add(createChannel(context, CHANNEL_ONGOING_CALLS_ID, R.string.notif_channel_ongoing_calls, NotificationManager.IMPORTANCE_LOW))

        //Channel 2 - Incoming calls
        channels.add(createChannel(context, CHANNEL_INCOMING_CALL_ID, R.string.notif_channel_incoming_calls, NotificationManager.IMPORTANCE_HIGH))

        getNotificationManager().createNotificationChannels(channels)
    }

    /**
     * Reads the foreground call on every invocation, so callers re-run it whenever the connection
     * changes; it either cancels slot 2 or rebuilds it from scratch.
     */
    fun updateNotification() {
        val dispatch = MainApp.getInstance().ipDispatch
        val call = dispatch.foregroundDispatchCall
        val connection: DispatchConnection? = call.connection
        val isOpusOn = isOpusVocoderInUse()

        // A missing or dead connection, or a call alert, removes the in-call notification instead
        // of showing it.
        if (connection == null || !connection!!.isAlive() ||
                connection is CallAlertConnection) {
            getNotificationManager().cancel(PTT_IN_CALL_NOTIFICATION)
            return
        }

        var isFullDuplex = false
        // Only a PrivateCallConnection reporting isFullDuplex counts as full duplex; every other
        // connection type uses the conversation screen.
        isFullDuplex = connection is PrivateCallConnection && (connection as PrivateCallConnection).isFullDuplex

        var title: CharSequence? = null
        var value = connection!!.address
        var displayedName: String? = null

        val context = CallNotificationManager.context
        val builder = NotificationCompat.Builder(context, CHANNEL_ONGOING_CALLS_ID)
        val i = Intent(context,
                (if (isFullDuplex) FullDuplexActivity::class.java else ConversationActivity::class.java))
        // Reuses an existing activity instance and brings it forward rather than stacking a new
        // copy on the back stack.
        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        i.putExtra("address", value)
        // FLAG_CANCEL_CURRENT discards the previous request-code-0 PendingIntent, so a tap opens
        // the activity and address chosen on this run.
        val pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT)

        // The service notification is cleared before the in-call one is posted.
        ServiceNotificationManager.clearNotification()

        OLog.v(TAG, "addInCallNotification, connection is alive")
        // Title and text depend on the address type. For example, a talk-group address shows the
        // group-call title with the raw address as text, while a crowd address shows its alias. An
        // unrecognized type leaves both null and still posts the notification.
        when (PttUtils.getAddressType(value)) {
            AddressType.Private -> {
                if (isFullDuplex) {
                    title = context.getText(R.string.current_full_duplex_call)
                }
                else if (isOpusOn) {
                    title = context.getText(R.string.current_omicron_ptt_call)
                }
                else {
                    title = context.getText(R.string.current_ptt_call)
                }
                displayedName = ContactUtils.getContactName(context, value)
            }
            AddressType.TalkGroup ->  {
                title = context.getText(R.string.current_group_call)
                displayedName = value
            }
            AddressType.Crowd -> {
                title = context.getText(R.string.current_omicron_group_call)
                displayedName = getCrowdAlias(context, value)
            }
            else -> {
                OLog.v(TAG, "Invalid Address.")
            }
        }


        // On O and later, the channel's settings govern lights and importance; the builder calls
        // matter only on older releases.
        builder.setSmallIcon(if (isFullDuplex) R.drawable.ic_notif_full_duplex else R.drawable.ic_notif_online)
        builder.setWhen(System.currentTimeMillis())
        builder.setOngoing(true)
        builder.setLights(Color.GREEN, 1000, 2000)
        builder.setContentTitle(title)
        builder.setContentText(displayedName)
        builder.setColor(ContextCompat.getColor(context, R.color.theme_color))
        builder.setContentIntent(pi)

        getNotificationManager().notify(PTT_IN_CALL_NOTIFICATION, builder.build())
    }

    /**
     * True only when the audio system reports active vocoder value 2. It selects the omicron PTT
     * title; showIncomingPttNotification repeats the same comparison inline.
     */
    private fun isOpusVocoderInUse(): Boolean {
        return MDTAudioSystem.getInstance().activeVocoder == 2
    }

    fun isPttHeadsUpNotificationActive() : Boolean {
        return isPttHeadsUpNotificationActive
    }

    fun isFullDuplexHeadsUpNotificationActive() : Boolean {
        return isFullDuplexHeadsUpNotification
    }

    /**
     * The flag is set before any async work, so clearPendingFullDuplexNotification called during
     * the contact load wins. The answer and open intents carry the address, and the reject intent
     * carries only the action extra.
     */
    fun showIncomingFullDuplexNotification(context: Context, address: String) {
        isFullDuplexHeadsUpNotification = true

        val answerFullDuplexIntent = Intent(context, FullDuplexIntentService::class.java)
        answerFullDuplexIntent.putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", "com.motorola.ptt.ACTION_ANSWER_FULL_DUPLEX")
        answerFullDuplexIntent.putExtra("address", address)
        val piAnswerFullDuplex = PendingIntent.getService(context, RC_INTENT_ACTION_ANSWER_FD,
                answerFullDuplexIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val rejectFullDuplexIntent = Intent(context, FullDuplexIntentService::class.java)
        rejectFullDuplexIntent.putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", "com.motorola.ptt.ACTION_REJECT_FULL_DUPLEX")
        val piRejectFullDuplex = PendingIntent.getService(context, RC_INTENT_ACTION_REJECT_FD,
                rejectFullDuplexIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val openFullDuplexIntent = Intent(context, FullDuplexIntentService::class.java)
        openFullDuplexIntent.putExtra("address", address)
        openFullDuplexIntent.putExtra("com.motorola.ptt.ACTION_FULL_DUPLEX", "com.motorola.ptt.ACTION_OPEN_FULL_DUPLEX")
        val piOpenFullDuplex = PendingIntent.getService(context, RC_INTENT_ACTION_OPEN_FD,
                openFullDuplexIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The contact name defaults to the raw address. The contact lookup runs only when
        // READ_CONTACTS is granted; otherwise the thumbnail is built from a Profile holding just
        // the address.
        doAsync {
            var contactName: String? = address
            var contactIcon: Bitmap? = null

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED) {
                val contact = ContactLoadUtils.loadContact(context, address)
                if (contact != null) {
                    contactName = contact.displayName
                    contactIcon = getContactThumbnailPhoto(context, Profile(address,
                            contact.displayName))
                } else {
                    contactIcon = getContactThumbnailPhoto(context, Profile(address))
                }
            } else {
                contactIcon = getContactThumbnailPhoto(context, Profile(address))
            }

            // Tapping the body and the full-screen intent both open the full-duplex flow through
            // the service. The action buttons are added in order reject, then accept.
            uiThread {
                val builder = NotificationCompat.Builder(context, CHANNEL_INCOMING_CALL_ID)
                builder.setLargeIcon(contactIcon)
                builder.setSmallIcon(R.drawable.ic_notif_full_duplex)
                builder.setColor(ContextCompat.getColor(context, R.color.theme_color))
                builder.setContentTitle(context.getString(R.string.current_full_duplex_incoming_call))
                builder.setContentText(contactName)

                builder.setContentIntent(piOpenFullDuplex)
                builder.setAutoCancel(true)
                builder.setFullScreenIntent(piOpenFullDuplex, true)
                builder.setOngoing(true)

                builder.addAction(0, context.getString(R.string.fd_heads_up_reject_btn), piRejectFullDuplex)
                builder.addAction(0, context.getString(R.string.fd_heads_up_accept_btn), piAnswerFullDuplex)

                // Not once clearPendingFullDuplexNotification ran meanwhile (the call was handled).
                if (isFullDuplexHeadsUpNotification) doNotify(NOTIFICATION_FULL_DUPLEX_ID, builder.build())
            }
        }
    }

    /**
     * Follows the same flag, background-load and UI-post sequence as the full-duplex variant. When
     * isRecording is true, a recording subtext is added.
     */
    fun showIncomingPttNotification(context: Context, address: String, isRecording: Boolean) {
        isPttHeadsUpNotificationActive = true

        val openConversationIntent = Intent(context, PttIntentService::class.java)
        openConversationIntent.putExtra("address", address)
        openConversationIntent.putExtra("com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION", "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_OPEN_CONVERSATION")
        val piOpenConversation = PendingIntent.getService(context, 0, openConversationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val dismissPttCallNotification = Intent(context, PttIntentService::class.java)
        dismissPttCallNotification.putExtra("com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION", "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_DISMISS")
        // FLAG_ONE_SHOT lets the dismiss PendingIntent fire at most once.
        val piDismissPttCallNotification = PendingIntent.getService(context, 0, dismissPttCallNotification, PendingIntent.FLAG_ONE_SHOT)


        val conversationIntent = Intent(context, ConversationActivity::class.java)
        // NEW_TASK is required to start an activity from outside an activity context.
        // NO_USER_ACTION marks the launch as not initiated by the user.
        conversationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
        conversationIntent.putExtra("address", address)
        conversationIntent.putExtra("extra_call_direction_incoming", true)
        val piConversation = PendingIntent.getActivity(context, 0, conversationIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        doAsync {
            // Crowd addresses skip the contact lookup and use the group drawable and crowd alias
            // instead. Other addresses follow the permission-gated lookup, falling back to the raw
            // address as the name.
            val isSocialGroup = PttUtils.getAddressType(address) == AddressType.Crowd
            var contact: Contact? = null

            if (!isSocialGroup) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    contact = ContactLoadUtils.loadContact(context, address)
                }
            }
            var contactIcon: Bitmap? = null
            var contactName: String? = address

            if (isSocialGroup) {
                contactIcon = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)
                contactName = getCrowdAlias(context, address)
            } else {
                if (contact != null) {
                    contactIcon = getContactThumbnailPhoto(context, Profile(address,
                            contact.displayName))
                    contactName = contact.displayName
                } else {
                    contactIcon = getContactThumbnailPhoto(context, Profile(address))
                }
            }
            uiThread {
                // The title is chosen on the UI thread when the post happens. Every non-private
                // address, crowds included, gets the group-call title here, unlike
                // updateNotification, which gives crowds the omicron group title.
                val isOpusOn = MDTAudioSystem.getInstance().activeVocoder == 2

                val builder = NotificationCompat.Builder(context, CHANNEL_INCOMING_CALL_ID)

                val title = if(PttUtils.getAddressType(address) == AddressType.Private) {
                    (if (isOpusOn) context.getString(R.string.current_omicron_ptt_call) else context.getString(R.string.current_ptt_call))
                } else {
                    context.getString(R.string.current_group_call)
                }

                with(builder) {
                    setLargeIcon(contactIcon)
                    setSmallIcon(R.drawable.ic_notif_online)
                    setColor(ContextCompat.getColor(context, R.color.theme_color))
                    setContentTitle(title)
                    setContentText(contactName)

                    // Tapping the body opens the conversation through the service, while the
                    // full-screen intent launches ConversationActivity directly.
                    setContentIntent(piOpenConversation)
                    setAutoCancel(true)
                    setFullScreenIntent(piConversation, true)
                    setOngoing(true)

                    addAction(0, context.getString(R.string.ptt_heads_up_dismiss), piDismissPttCallNotification)
                    addAction(0, context.getString(R.string.ptt_heads_up_open_conversation), piOpenConversation)

                    if (isRecording) {
                        setSubText(context.getString(R.string.heads_up_recording_message))
                    }
                }
                // Not once clearPendingPttNotification ran meanwhile (the call ended).
                if (isPttHeadsUpNotificationActive) doNotify(NOTIFICATION_PTT_ID, builder.build())
            }
        }
    }

    /**
     * The flag is reset first so a pending UI-thread post sees it false, and any notification
     * already shown in slot 3 is cancelled.
     */
    fun clearPendingFullDuplexNotification() {
        isFullDuplexHeadsUpNotification = false
        clearNotification(NOTIFICATION_FULL_DUPLEX_ID)
    }

    /**
     * After the PTT heads-up goes away, if the current call's state is anything but
     * IDLE_OR_DISCONNECTED and the main service binder exists, the service is asked to restore the
     * in-call notification before slot 4 is cancelled.
     */
    fun clearPendingPttNotification() {
        isPttHeadsUpNotificationActive = false
        if (PttUtils.getCallState(PttUtils.getCurrentCallAddress()) != DispatchCall.State.IDLE_OR_DISCONNECTED
                && MainApp.getInstance().getMainServiceBinder() != null) {
            MainApp.getInstance().getMainServiceBinder().addIncallNotifiation()
        }
        clearNotification(NOTIFICATION_PTT_ID)
    }
}
