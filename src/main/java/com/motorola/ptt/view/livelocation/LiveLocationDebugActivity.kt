/*
 * Debug screen that sends hand-built live-location packets over the XMPP dispatch link, one packet
 * per button. The property initializers look up the dispatch phone, the user's own JID and the
 * XMPP command interface once, when the activity is constructed. Every send method follows the
 * same path. It checks that XMPP is connected, fills one packet with `apply`, and hands it to
 * `xmppRil` inside `doAsync`. It then toasts the packet's XML, or shows the restricted-service
 * toast when disconnected. Some packets have a dedicated `XmppRil` sender, and the rest go through
 * `sendGenericIq`.
 */
package com.motorola.ptt.view.livelocation

import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorLocationMessage
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq

import org.jetbrains.anko.doAsync

/**
 * Debug screen whose buttons each send a hand-built live-location packet over XMPP.
 */
class LiveLocationDebugActivity : BaseActivity() {
    /**
     * Property initializers run at construction, before `onCreate`, so `ipDispatch` must already
     * be an `IdenDispatchPhone` then; otherwise the cast throws a `ClassCastException` and the
     * activity is never created.
     */
    private val idenDispatchPhone = MainApp.getInstance().ipDispatch as IdenDispatchPhone
    /**
     * The user's own JID, derived once from the dispatch id. Several packets reuse it as `to`,
     * `originator` or `target`, so those packets are addressed to this same user.
     */
    private val jid = DispatchNumberUtils.getJidFromUfmi(MainApp.getInstance().ipDispatch.dispatchId)
    /**
     * Shared session id that the ack IQ, end message, target request, originator request, target
     * message and originator message all carry. Packets sent from different buttons therefore
     * refer to one session, "1".
     */
    private val sessionId = "1"
    /**
     * Command interface for the OMICRON technology, cast to `XmppRil` so the typed senders are
     * reachable. The same precondition as the phone cast applies: a different implementation fails
     * at construction.
     */
    private val xmppRil = idenDispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil
    /**
     * Plain, unencoded location string, used only by the start IQ and the originator location
     * message.
     */
    private val location = "45.0,90.0"
    /**
     * Encoded location used as `latestLocation` in the notification IQ and inside the single
     * `LocationByUfmi` entry of the end IQ.
     */
    private var locationBase64 = "LTIyLjgxMjIzMTUsLTQ3LjA2MTM4ODU= "

    /**
     * Inflates the layout, installs the toolbar as the action bar with an up arrow, and binds each
     * of the nine buttons to exactly one sender below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_location_debug)

        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        // The toolbar must be set as the support action bar before `supportActionBar` returns it.
        // The safe call on the next line simply skips the up arrow if the bar is absent.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btn_startLocationIq).setOnClickListener {
            sendStartLocationIq()
        }

        findViewById<Button>(R.id.btn_locationNotificationIq).setOnClickListener {
            sendLocationNotificationIQ()
        }

        findViewById<Button>(R.id.btn_locationAckIq).setOnClickListener {
            sendLocationAckIq()
        }

        findViewById<Button>(R.id.btn_endLocationIq).setOnClickListener {
            sendEndLocationIQ()
        }

        findViewById<Button>(R.id.btn_endLocationMessage).setOnClickListener {
            sendEndLocationMessage()
        }

        findViewById<Button>(R.id.btn_locationRequestIqTarget).setOnClickListener {
            sendTargetLocationRequestIq()
        }

        findViewById<Button>(R.id.btn_locationRequestIqOriginator).setOnClickListener {
            sendRequestLocationIQOriginator()
        }

        findViewById<Button>(R.id.btn_LocationMessageTarget).setOnClickListener {
            sendLocationMessageTarget()
        }

        findViewById<Button>(R.id.btn_LocationMessageOriginator).setOnClickListener {
            sendOriginatorLocationMessage()
        }
    }

    /**
     * Builds a `StartLocationIq` that asks for location sharing with the fixed UFMI
     * "100*200*3001", with `duration` 180 and packet id 1.
     */
    private fun sendStartLocationIq() {
        // Connectivity is checked only when the button is clicked. The actual send runs later on a
        // background thread, so the link can still drop in between.
        if (idenDispatchPhone.isXmppConnected) {
            val startLocationIq = StartLocationIq().apply {
                location = this@LiveLocationDebugActivity.location
                duration = 180
                target = DispatchNumberUtils.getJidFromUfmi("100*200*3001")
                // Recomputes the sender JID from `dispatchId`, which is the same derivation as the
                // `jid` field.
                from = DispatchNumberUtils.getJidFromUfmi(MainApp.getInstance().ipDispatch.dispatchId)
                id = 1
            }
            // Android rejects network I/O on the main thread, so the send is queued to a
            // background thread through `doAsync`.
            doAsync {
                xmppRil.sendStartLocationIq(startLocationIq)
            }
            // Shown right after the send is scheduled, so this toast does not confirm that the
            // packet was delivered.
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Start Location IQ " + startLocationIq.toXML() + " sent",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Disconnected branch: no packet is built or sent, and only the restricted-service
            // string is shown.
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds a `LocationNotificationIQ` from the fixed location service address to the user's own
     * JID. It has zeroed server dates, `duration` 300, and its own sid "123", which differs from
     * the shared `sessionId`.
     */
    private fun sendLocationNotificationIQ() {
        if (idenDispatchPhone.isXmppConnected) {
            val locationNotificationIQ = LocationNotificationIQ().apply {
                from = "location.dispatch.example"
                to = this@LiveLocationDebugActivity.jid
                latestLocation = this@LiveLocationDebugActivity.locationBase64
                serverCurrentDate = 0
                serverReceivingDate = 0
                duration = 300
                setSid("123")
                originator = "100*200*3003@dispatch.example"
            }
            // `XmppRil` has no typed sender for this IQ in the shown calls, so it goes through the
            // generic IQ path.
            doAsync {
                xmppRil.sendGenericIq(locationNotificationIQ)
            }
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Iq: " + locationNotificationIQ.toXML() + " sent",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds a `LocationAckIq` with the same service-to-self addressing as the notification IQ. It
     * carries the shared session id "1" and a fixed target JID.
     */
    private fun sendLocationAckIq() {
        if (idenDispatchPhone.isXmppConnected) {
            val locationAckIq = LocationAckIq().apply {
                from = "location.dispatch.example"
                to = this@LiveLocationDebugActivity.jid
                serverCurrentDate = 0
                serverReceivingDate = 0
                sessionId = this@LiveLocationDebugActivity.sessionId
                target = "100*200*3003@dispatch.example"
            }
            doAsync {
                xmppRil.sendGenericIq(locationAckIq)
            }
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Iq: " + locationAckIq.toXML() + " sent",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds an `EndLocationIQ` whose server dates and sid are fixed literals rather than the
     * shared session id. Its `originator` is the same JID as the single list entry.
     */
    private fun sendEndLocationIQ() {
        if (idenDispatchPhone.isXmppConnected) {
            val endLocationIQ = EndLocationIQ().apply {
                from = "location.dispatch.example"
                to = this@LiveLocationDebugActivity.jid
                serverCurrentDate = 1553525644744
                serverReceivingDate = 1553525644744
                setSid("b1880077-1eca-49ab-a3ab-896c7433db1a")
                originator = "100*200*3002@dispatch.example"

                // `LocationByUfmi` takes its arguments by position. Here the entry holds the
                // originator JID, two coordinates, the encoded location, a null, a fixed numeric
                // value and `false`.
                locationList = arrayListOf(
                    LocationByUfmi(
                        "100*200*3002@dispatch.example",
                        30.0,
                        -37.0,
                        this@LiveLocationDebugActivity.locationBase64,
                        null,
                        1553525542893,
                        false
                    )
                )
            }
            // Like the other IQ-only packets, this one goes out through `sendGenericIq`.
            doAsync {
                xmppRil.sendGenericIq(endLocationIQ)
            }
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Iq: " + endLocationIQ.toXML() + " sent",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds an `EndLocationMessage` that carries only the shared session id, and sends it through
     * its dedicated `XmppRil` method.
     */
    private fun sendEndLocationMessage() {
        if (idenDispatchPhone.isXmppConnected) {
            val endLocationMessage = EndLocationMessage().apply {
                sessionId = this@LiveLocationDebugActivity.sessionId
            }
            // Runs off the main thread for the same reason as the start IQ.
            doAsync {
                xmppRil.sendEndLocationMessage(endLocationMessage)
            }
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "End location message sent: " + endLocationMessage.toXML(),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds a `TargetLocationRequestIq` that sets only the shared session id. Any other fields
     * keep whatever defaults the packet class gives them.
     */
    private fun sendTargetLocationRequestIq() {
        if (idenDispatchPhone.isXmppConnected) {
            val targetLocationRequestIq = TargetLocationRequestIq().apply {
                sessionId = this@LiveLocationDebugActivity.sessionId
            }
            // Uses the typed `XmppRil` sender for this request.
            doAsync {
                xmppRil.sendTargetLocationRequestIq(targetLocationRequestIq)
            }
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Location Request IQ " + targetLocationRequestIq.toXML() + " sent",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds an `OriginatorRequestLocationIq` from the fixed service address to the user's own
     * JID. This class names the session field `sid`, but it is given the same value "1".
     */
    private fun sendRequestLocationIQOriginator() {
        if (idenDispatchPhone.isXmppConnected) {
            val originatorRequestLocationIq = OriginatorRequestLocationIq().apply {
                from = "location.dispatch.example"
                to = this@LiveLocationDebugActivity.jid
                sid = this@LiveLocationDebugActivity.sessionId
            }
            // Sent through the generic IQ path, as the notification, ack and end IQs are.
            doAsync {
                xmppRil.sendGenericIq(originatorRequestLocationIq)
            }
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Iq: " + originatorRequestLocationIq.toXML() + " sent",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds a `LocationMessageTarget` with `currentLocation` "0" and zeroed server dates. Both
     * `originator` and `target` are the user's own JID, so the message names this user on both
     * ends.
     */
    private fun sendLocationMessageTarget() {
        if (idenDispatchPhone.isXmppConnected) {
            val locationMessageTarget = LocationMessageTarget().apply {
                sid = this@LiveLocationDebugActivity.sessionId
                currentLocation = "0"
                serverCurrentDate = 0
                serverReceivingDate = 0
                originator = this@LiveLocationDebugActivity.jid
                target = this@LiveLocationDebugActivity.jid
            }
            // Uses the dedicated target-message sender on `XmppRil`.
            doAsync {
                xmppRil.sendLocationMessageTarget(locationMessageTarget)
            }
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Location message target " + locationMessageTarget.toXML() + " sent.",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds an `OriginatorLocationMessage` that pairs the shared session id with the plain
     * `location` string, not the encoded one.
     */
    private fun sendOriginatorLocationMessage() {
        if (idenDispatchPhone.isXmppConnected) {
            val originatorLocationMessage = OriginatorLocationMessage().apply {
                sessionId = this@LiveLocationDebugActivity.sessionId
                currentLocation = this@LiveLocationDebugActivity.location
            }
            // Uses the dedicated originator-message sender, again inside `doAsync`, so the send
            // runs off the main thread.
            doAsync {
                xmppRil.sendOriginatorLocationMessage(originatorLocationMessage)
            }
            // The toast prints the XML after the text, unlike the start IQ, which puts the XML
            // before "sent". It still appears before the background send finishes.
            Toast.makeText(
                this@LiveLocationDebugActivity,
                "Location Message (Originator) sent: " + originatorLocationMessage.toXML(),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this@LiveLocationDebugActivity,
                getString(R.string.message_service_restricted),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
