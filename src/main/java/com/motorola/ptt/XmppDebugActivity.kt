/*
 * Debug screen with two buttons, each acting at once or after 10 seconds depending on its own
 * checkbox. One builds a NotificationIq addressed to the user's own JID and sends it through the
 * XMPP commands interface when connected; the other flips the subscription-pending boolean
 * preference. Delayed actions are posted to a Handler created in onCreate, so they run on the main
 * thread.
 */
package com.motorola.ptt

import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq

import org.jetbrains.anko.doAsync

class XmppDebugActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.xmpp_debug_activity_layout)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val dispatch = MainApp.getInstance().ipDispatch
        // Computed once at creation, so a later change of the dispatch id is not reflected in sent
        // IQs.
        val selfJid = DispatchNumberUtils.getJidFromUfmi(dispatch.dispatchId)
        val handler = Handler()

        val btnSendNotificationIq = findViewById<Button>(R.id.btn_sendNotificationIq)
        btnSendNotificationIq.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checkbox is read at click time, so toggling it afterwards does not cancel an
                // action already posted.
                val createPsaCheckbox = findViewById<CheckBox>(R.id.checkbox_notificationIqDelay)

                if (createPsaCheckbox.isChecked) {
                    Toast.makeText(this@XmppDebugActivity, "A NotificationIq will be sent in 10s",
                        Toast.LENGTH_SHORT).show()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            sendIqMessage(selfJid)
                        }
                    }, 10000L)
                } else {
                    sendIqMessage(selfJid)
                }
            }
        })

        val btnChangeSuspendedState = findViewById<Button>(R.id.btn_changeSuspendedAccountState)
        btnChangeSuspendedState.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@XmppDebugActivity)

                // Read at click time, so a delayed toggle writes the negation of the value at the
                // click: if it is false when clicked, true is written 10 seconds later, even if
                // the preference changed in between.
                val currentSubscriptionPendingSate =
                    preferences.getBoolean("preference_subscription_pending", false)
                val createPsaCheckbox = findViewById<CheckBox>(R.id.checkbox_changeSuspendedStateDelay)

                if (createPsaCheckbox.isChecked) {
                    Toast.makeText(this@XmppDebugActivity,
                        "Account Subscription Pending state will be changed in 10s", Toast.LENGTH_SHORT).show()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            changeSubscriptionPendingState(!currentSubscriptionPendingSate)
                        }
                    }, 10000L)
                } else {
                    changeSubscriptionPendingState(!currentSubscriptionPendingSate)
                }
            }
        })
    }

    /**
     * Sends a SET NotificationIq from a fixed admin address to the given JID; when XMPP is not
     * connected it only shows the restricted-service message.
     */
    fun sendIqMessage(jid: String) {
        val notificationIq = NotificationIq()
        notificationIq.from = "admin.omega.example"
        notificationIq.setNotificationType("generic_disconnect_reason")
        notificationIq.to = jid
        notificationIq.type = IQ.Type.SET

        // The cast throws ClassCastException if the dispatch instance is not an IdenDispatchPhone.
        val dispatch = MainApp.getInstance().ipDispatch as IdenDispatchPhone
        if (dispatch.isXmppConnected) {
            val commands = dispatch.getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil
            // Sent off the main thread, so the toast below appears before the send completes.
            doAsync {
                commands.sendGenericIq(notificationIq)
            }
            Toast.makeText(this, "Iq: " + notificationIq.toXML() + " sent", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.message_service_restricted), Toast.LENGTH_LONG).show()
        }
    }

    fun changeSubscriptionPendingState(state: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // apply updates the in-memory value at once and writes to disk in the background.
        preferences.edit().putBoolean("preference_subscription_pending", state).apply()
        Toast.makeText(this, "Subscription Pending state set to $state", Toast.LENGTH_SHORT).show()
    }
}
