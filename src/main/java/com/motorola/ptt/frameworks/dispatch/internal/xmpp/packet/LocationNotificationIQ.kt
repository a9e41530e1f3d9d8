/*
 * Represents a location-notification IQ of type SET. Its fields are written as attributes of one
 * empty element in the omic1 namespace. The nested Provider fills a new instance from the same
 * attributes when such an element is parsed. The optional crowdId attribute is written only when
 * it is set, and every text attribute passes through escapeAttr.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class LocationNotificationIQ : IQ() {
    var latestLocation: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var duration: Int? = null
    var originator: String? = null
    var sid: String? = null
    var crowdId: String? = null

    /**
     * The sid property already produces a JVM setter named setSid, so this explicit setter is
     * renamed to avoid a clashing signature.
     */
    @JvmName("assignSid")
    fun setSid(sid: String?) {
        this.sid = sid
    }

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String? {
        // A crowdId of "c1" gives crowdId="c1" followed by a space, placed before originator; a
        // null crowdId adds nothing.
        val crowdIdStr = if (crowdId == null) "" else "crowdId=\"${escapeAttr(crowdId)}\" "
        return "<location-notification xmlns='omic1' latest-location='${escapeAttr(latestLocation)}' server-current-date='$serverCurrentDate' server-receiving-date='$serverReceivingDate' duration='$duration' sid='${escapeAttr(sid)}' $crowdIdStr" +
                "originator='${escapeAttr(originator)}'/>"
    }

    private fun escapeAttr(value: String?): String =
        value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

    class Provider : IQProvider {
        override fun parseIQ(parser: XmlPullParser): IQ {
            if (NAMESPACE != parser.namespace) throw Exception("Not an Omicron packet")

            val locationNotificationIQ = LocationNotificationIQ()

            locationNotificationIQ.latestLocation = parser.getAttributeValue("", "latest-location")
            // The server dates and the duration are converted with toLong and toInt, so a missing
            // or non-numeric attribute makes parsing throw.
            locationNotificationIQ.serverCurrentDate = parser.getAttributeValue("", "server-current-date").toLong()
            locationNotificationIQ.serverReceivingDate = parser.getAttributeValue("", "server-receiving-date").toLong()
            locationNotificationIQ.duration = parser.getAttributeValue("", "duration").toInt()
            locationNotificationIQ.sid = parser.getAttributeValue("", "sid")
            locationNotificationIQ.originator = parser.getAttributeValue("", "originator")
            locationNotificationIQ.crowdId = parser.getAttributeValue("", "crowdId")


            return locationNotificationIQ
        }
    }


    companion object {
        const val ELEMENT_NAME = "location-notification"
        const val NAMESPACE = "omic1"
    }
}
