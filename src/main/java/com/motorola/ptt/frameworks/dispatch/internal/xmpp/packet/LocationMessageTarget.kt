/*
 * Models a location packet extension in the omic1 namespace. toXML writes the six fields as
 * attributes of an empty location element and escapes the text fields. The nested Provider reads
 * the same attributes back from a parser that is positioned on that element. Both date fields are
 * written and read as plain numbers.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider
import org.xmlpull.v1.XmlPullParser

class LocationMessageTarget : PacketExtension {
    var sid: String? = null
    var currentLocation: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var originator: String? = null
    var target: String? = null

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }

    override fun toXML(): String {
        return "<location xmlns='omic1' sid='${esc(sid)}' current-location='${esc(currentLocation)}' server-current-date='$serverCurrentDate' server-receiving-date='$serverReceivingDate' originator='${esc(originator)}' target='${esc(target)}'/>"
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped again; a null value is written as the text null.
     */
    private fun esc(value: String?): String {
        return value.toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("'", "&apos;")
            .replace("\"", "&quot;")
    }

    class Provider : PacketExtensionProvider {
        override fun parseExtension(parser: XmlPullParser): PacketExtension {
            // Rejects any element outside the omic1 namespace before it reads any attribute.
            if ("omic1" != parser.namespace) throw Exception("Not an Omicron packet")

            val locationMessageTarget = LocationMessageTarget()

            locationMessageTarget.sid = parser.getAttributeValue("", "sid")
            locationMessageTarget.currentLocation = parser.getAttributeValue("", "current-location")
            // Both date attributes must be present and numeric, because toLong throws on a missing
            // or non-numeric value.
            locationMessageTarget.serverCurrentDate = parser.getAttributeValue("", "server-current-date").toLong()
            locationMessageTarget.serverReceivingDate = parser.getAttributeValue("", "server-receiving-date").toLong()
            locationMessageTarget.originator = parser.getAttributeValue("", "originator")
            locationMessageTarget.target = parser.getAttributeValue("", "target")

            return locationMessageTarget
        }
    }

    companion object {
        const val ELEMENT_NAME = "location"
        const val NAMESPACE = "omic1"
    }
}
