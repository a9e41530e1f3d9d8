/*
 * Builds the persistent service-status notification and uses it to keep the main service in the
 * foreground. updateNotification does nothing unless the service_enabled preference is set. It
 * then derives online or offline from the service binder and chooses a hint text by a fixed
 * priority. The first successful build goes through the binder to put the service in the
 * foreground; later builds are re-posted with doNotify. clearNotification moves the service back
 * to the background and resets that state.
 */
package com.motorola.ptt.notification.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.callmanager.PttHeadphoneStateManager
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.util.AccountUtils

import java.util.ArrayList

object ServiceNotificationManager : BaseNotificationManager() {

    private const val TAG = "ServiceNotificationManager"

    const val NOTIFICATION_ID = 1

    private const val CHANNEL_SERVICE_ID = "ChannelServiceId"

    /**
     * Holds the most recently built notification, handed to the binder when the service is
     * promoted to the foreground.
     */
    var serviceNotification: Notification = Notification()
    /**
     * Records whether the service has already been put in the foreground, so later updates re-post
     * the notification rather than promote the service again.
     */
    private var isMainServiceRunFg = false

    /**
     * Synchronized so that concurrent updates cannot both see the flag as false and promote the
     * service twice.
     */
    @Synchronized
    fun updateNotification() {
        val context = MainApp.getInstance()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.getBoolean("service_enabled", false)) {
            OLog.d(TAG, "Service is not enabled so no notification is built")
            return
        }

        // online when either dispatch technology is in service
        val mainServiceBinder = MainApp.getInstance().getMainServiceBinder()
        // Stays false when the binder is null, so a service that is not bound is shown as offline.
        var serviceOnline = false
        if (mainServiceBinder == null) {
            OLog.d(TAG, "mainServiceBinder is null so an offline notification is built")
        } else {
            if (mainServiceBinder.isInService(Dispatch.Technology.NDM) || mainServiceBinder.isInService(Dispatch.Technology.OMICRON)){
                serviceOnline = true
            }
        }

        var status = context.getString(R.string.service_offline, context.getString(R.string.app_name))

        // Without the mandatory permissions the status shows offline, even when dispatch reports
        // being in service.
        val iconRes = if (!serviceOnline || !PermissionManager.hasMandatoryPermissions(context)) {
            status = context.getString(R.string.service_offline, context.getString(R.string.app_name))
            OLog.d(TAG, "Service status is Offline")
            R.drawable.ic_notif_offline
        } else if (serviceOnline) {
            status = context.getString(R.string.service_online, context.getString(R.string.app_name))
            OLog.d(TAG, "Service status is Online")
            R.drawable.ic_notif_online
        } else {
            R.drawable.ic_notif_offline
        }

        // The first matching case sets the tip, in this order: subscription error, headset plugged
        // in, wifi-only preference, and finally the background-data check.
        val tips: CharSequence
        if (AccountUtils.hasSubscriptionError(context)) {
            tips = context.getText(R.string.service_tips_subscription_pending)
        } else if (PttHeadphoneStateManager.isHeadsetOn()) {
            tips = context.getText(R.string.service_tips_headset_plugged)
        } else if (prefs.getBoolean("preferences_wifi_only", false)) {
            tips = context.getText(R.string.preferences_wifi_only_title)
        } else {
            val ndmDispatch = MainApp.getInstance().getIpDispatch()
            val bgDataMode = ndmDispatch.getBackgroundDataState()
            // The limited-background-data tip shows only when background data is limited and the
            // service is offline. In every other case the generic tip is used.
            tips = if (bgDataMode && !serviceOnline)
                context.getText(R.string.service_tips_bgdata_limited)
            else
                context.getText(R.string.service_tips)
        }

        val notificationIntent = Intent(Intent.ACTION_MAIN).apply {
            flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addCategory(Intent.CATEGORY_LAUNCHER)
            setClass(context, MainActivity::class.java)
        }
        val pendingIntent =
            PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, CHANNEL_SERVICE_ID).apply {
            setSmallIcon(iconRes)
            setContentTitle(status)
            setShowWhen(false)
            // Ongoing, with no auto-cancel, so the user cannot dismiss the foreground service's
            // notification.
            setOngoing(true)
            setContentIntent(pendingIntent)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setColor(
                ContextCompat.getColor(
                    context,
                    R.color.theme_color
                )
            )
            setContentText(tips)
        }

        createChannels(context)
        serviceNotification = builder.build()
        if (isMainServiceRunFg) {
            doNotify(NOTIFICATION_ID, serviceNotification)
        } else {
            // If the binder is null here, the notification is built but not shown and the flag
            // stays false, so the next update tries the foreground promotion again.
            MainApp.getInstance().getMainServiceBinder()?.run {
                setMainServiceToFg(NOTIFICATION_ID, serviceNotification)
                isMainServiceRunFg = true
            }
        }
    }

    /**
     * When the binder is null, this does nothing at all: the flag keeps its value and the
     * notification stays up.
     */
    fun clearNotification() {
        if (MainApp.getInstance().getMainServiceBinder() != null) {
            MainApp.getInstance().getMainServiceBinder().setMainServiceToBg()
            isMainServiceRunFg = false
            clearNotification(NOTIFICATION_ID)
            OLog.d(TAG, "Service status notification is cleared")
        }
    }

    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelList = ArrayList<NotificationChannel>()
            channelList.add(
                createChannel(
                    context,
                    CHANNEL_SERVICE_ID,
                    R.string.notif_channel_status,
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            notificationManager.createNotificationChannels(channelList)
        }
    }
}
