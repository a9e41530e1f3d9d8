package com.motorola.ptt

import android.app.IntentService
import android.content.Intent
import com.motorola.ptt.notification.alert.AlertNotificationManager

class AlertIntentService : IntentService("AlertIntentService") {

    private val mainApp: MainApp = MainApp.getInstance()

    /**
     * Get the intent from notification manager and perform the action
     * associated with the notification clicked.
     *
     * @param intent The intent. May be `null`.
     */
    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            // Without an address there is nothing to act on, so the intent is dropped.
            val address = intent.getStringExtra("address") ?: return
            // A missing or unrecognised action matches no branch and does nothing.
            when (intent.getStringExtra("com.motorola.ptt.ACTION_ALERT")) {
                "com.motorola.ptt.ACTION_OPEN_ALERT" -> open(address)
                "com.motorola.ptt.ACTION_CALL_ALERT" -> call(address)
                "com.motorola.ptt.ACTION_STOP_ALERT" -> stop(address)
            }
        }
    }

    /**
     * Open the alert.
     *
     * @param address The address of the alert. Cannot be `null`.
     */
    private fun open(address: String) {
        applicationContext.startActivity(Intent(applicationContext, CallAlertBackgroundActivity::class.java).apply {
            // NEW_TASK is required because the activity is started from a service context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            putExtra("address", address)
        })
        // Opening the alert also clears its notification.
        stop(address)
    }

    /**
     * Call to the caller.
     *
     * @param address The address of the alert. Cannot be `null`.
     */
    private fun call(address: String) {
        mainApp.mainServiceBinder.dialPrivate(address, true)
        // Placing the call also clears the notification.
        stop(address)
    }

    /**
     * Stop the alert.
     *
     * @param address The address of the alert. Cannot be `null`.
     */
    private fun stop(address: String) {
        AlertNotificationManager.clearAlertNotification(address)
    }
}
