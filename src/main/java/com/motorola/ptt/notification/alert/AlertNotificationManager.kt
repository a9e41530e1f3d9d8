/*
 * Posts and clears one high-priority alert notification per remote address. createNotification
 * gives each new address a lasting index and keeps an AlertDetail for it. It then builds three
 * service PendingIntents for that address. A background task looks up the contact name and
 * thumbnail, and the UI thread builds the notification, registers the channel and posts it.
 * clearAlertNotification stops the address's alert sound, drops its detail and cancels its
 * notification. clearPendingAlertNotification repeats this for every address in the index map.
 */
package com.motorola.ptt.notification.alert

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.AlertIntentService
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.alert.AlertDetail
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.CallEventNotificationManager
import com.motorola.ptt.util.ContactUtils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object AlertNotificationManager: CallEventNotificationManager() {

    private const val CHANNEL_SERVICE_ID = "channel_alert_id"

    private const val BASE_NOTIFICATION_ID = 25

    /**
     * Entries are never removed, so an address that alerts again reuses its index. The first
     * address gets 0, which becomes notification id 25, and the second gets 1, which becomes id
     * 26.
     */
    private val notificationIdFromAddress = LinkedHashMap<String, Int>()
    private val alertDetailFromAddress = LinkedHashMap<String, AlertDetail>()

    fun createNotification(address: String, context: Context = MainApp.getInstance()) {
        // getOrPut takes the map size before inserting, so indexes run 0, 1, 2 in order of first
        // alert.
        val notificationId = notificationIdFromAddress.getOrPut(address) { notificationIdFromAddress.size }
        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL)

        // A repeated alert keeps the existing AlertDetail until clearAlertNotification removes it.
        if (!alertDetailFromAddress.containsKey(address)) {
            alertDetailFromAddress[address] = AlertDetail(address, context)
        }

        // Pending intent delivering the given alert action to AlertIntentService
        fun pendingIntent(requestCode: Int, action: String): PendingIntent {
            val intent = Intent(context, AlertIntentService::class.java)
                    .apply {
                        putExtra("com.motorola.ptt.ACTION_ALERT", action)
                        putExtra("address", address)
                    }
            return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val actionsCount = 3
        // Three request codes per index keep actions distinct across addresses. Index 2 uses 6, 7
        // and 8. Intents that differ only in extras would otherwise share one PendingIntent, and
        // FLAG_UPDATE_CURRENT would overwrite its address.
        val currentPendingIntentRequestCode = actionsCount * notificationId
        val openAlertIntent = pendingIntent(currentPendingIntentRequestCode + 0, "com.motorola.ptt.ACTION_OPEN_ALERT")
        val fullDuplexIntent = pendingIntent(currentPendingIntentRequestCode + 1, "com.motorola.ptt.ACTION_CALL_ALERT")
        val stopAlertIntent = pendingIntent(currentPendingIntentRequestCode + 2, "com.motorola.ptt.ACTION_STOP_ALERT")

        // Contact lookup runs off the main thread; only building and posting happen on the UI
        // thread.
        doAsync {

            val contactName = ContactUtils.getContactName(context, address)
            val largeIcon = getContactThumbnailPhoto(context, Profile(address, contactName))

            uiThread {
                // create notification
                val notification = NotificationCompat.Builder(context, CHANNEL_SERVICE_ID)
                        .apply {
                            setLargeIcon(largeIcon)
                            setSmallIcon(R.drawable.ic_notif_actions)
                            setContentTitle(context.getString(R.string.alert_label))
                            setContentText(address)
                            setPriority(NotificationCompat.PRIORITY_HIGH)
                            setColor(ContextCompat.getColor(context, R.color.theme_color))
                            setCategory(NotificationCompat.CATEGORY_CALL)
                            setContentIntent(openAlertIntent)
                            setFullScreenIntent(openAlertIntent, true)
                            // Dismissing the notification sends the same stop action as the
                            // dismiss button.
                            setDeleteIntent(stopAlertIntent)
                            setAutoCancel(true)
                            setOngoing(true)
                            addAction(0, context.getString(R.string.fd_label), fullDuplexIntent)
                            addAction(0, context.getString(R.string.dismiss_label), stopAlertIntent)
                        }.build()
                // update notification
                createChannels(context)
                // The channel is registered right before posting, because on API 26 and above a
                // notification on an unregistered channel is not shown.
                doNotify(notificationId + BASE_NOTIFICATION_ID, notification)
            }
        }
    }

    /**
     * Stops the alert sound for the address and cancels its notification.
     */
    fun clearAlertNotification(address: String) {
        // The sound is stopped before the detail is removed, since afterwards nothing refers to
        // it.
        alertDetailFromAddress[address]?.removeAlertSound()
        alertDetailFromAddress.remove(address)
        // An address that never alerted has no index, so nothing is cancelled for it.
        notificationIdFromAddress[address]?.let {
            clearNotification(BASE_NOTIFICATION_ID.plus(it))
        }
    }

    fun clearPendingAlertNotification() {
        // Iterates over a copy of the keys, so already-cleared addresses are cancelled again
        // harmlessly.
        notificationIdFromAddress.keys
                .toSet()
                .forEach { clearAlertNotification(it) }
    }

    // From BaseNotificationManager//////////////////////////////////////////////////////
    override fun createChannels(context: Context) {
        // High importance lets the alert appear as a heads-up notification.
        notificationManager.createNotificationChannels(
                arrayListOf(
                        createChannel(context, CHANNEL_SERVICE_ID, R.string.notif_channel_alert, NotificationManager.IMPORTANCE_HIGH)
                )
        )
    }
//////////////////////////////////////////////////////// BaseNotificationManager //From


}
