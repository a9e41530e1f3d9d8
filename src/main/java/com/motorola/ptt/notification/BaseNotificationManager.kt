/*
 * Supplies shared notification plumbing to subclasses. It holds the system NotificationManager,
 * looked up from the application instance when the object is built. Channels come out silent and
 * without a badge, and subclasses register them in createChannels. Notifications are posted and
 * cancelled by integer id. Circular large-icon bitmaps are loaded synchronously through Glide. On
 * API 26 and above, a subclass must register its channel before calling doNotify, or the
 * notification is not shown.
 */
package com.motorola.ptt.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog

import java.util.concurrent.ExecutionException

abstract class BaseNotificationManager {
    companion object {
        private val TAG = BaseNotificationManager::class.java.simpleName
    }

    /**
     * The getter keeps the property name for Java callers; getNotificationManager returns the same
     * instance.
     */
    @get:JvmName("notificationManager")
    val notificationManager: NotificationManager =
        MainApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

    abstract fun createChannels(context: Context)

    fun getNotificationManager() = notificationManager

    fun createChannel(context: Context, channelId: String, nameResource: Int, importance: Int): NotificationChannel {
        val channel = NotificationChannel(channelId, context.getString(nameResource), importance)
        // A null sound makes every channel built here silent, so any audio for an alert has to be
        // played elsewhere.
        channel.setSound(null, null)
        channel.setShowBadge(false)
        return channel
    }

    fun doNotify(tagID: Int, builder: Notification) {
        this.notificationManager.notify(tagID, builder)
    }

    fun clearNotification(notificationID: Int) {
        this.notificationManager.cancel(notificationID)
    }

    /**
     * Loads a bitmap sized for a notification large icon from the given source,
     * cropped to a circle.
     *
     * @param context The calling context.
     * @param source  The source to be loaded.
     */
    fun <T : Any?> getLargeIconForDrawable(context: Context, source: T): Bitmap? {
        // Stays null when the load is interrupted or fails, so callers must accept a missing icon.
        var bitmap: Bitmap? = null
        val width = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        val height = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
        try {
            // Keying the signature on the current time gives each call a new cache key, so Glide
            // reloads the source instead of reusing an earlier bitmap.
            var options: RequestOptions = RequestOptions()
                    .signature(ObjectKey(System.currentTimeMillis()))
                    .centerCrop()
                    .override(width, height)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                options = options.circleCrop()
            }
            // submit().get() blocks until decoding finishes, so this method must run off the main
            // thread.
            bitmap = Glide.with(context).asBitmap()
                    .load(source)
                    .apply(options)
                    .submit().get()
        } catch (e: InterruptedException) {
            OLog.e(TAG, "Error to load bitmap", e)
        } catch (e: ExecutionException) {
            OLog.e(TAG, "Error to load bitmap", e)
        }
        return bitmap
    }
}
