/*
 * Represents a notification IQ in the omic1 namespace whose only payload is a type attribute. The
 * nested Provider reads that attribute into a new instance, and getChildElementXML writes it back
 * out.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class NotificationIq : IQ() {
    var notificationType: String? = null

    /**
     * Renamed on the JVM because the notificationType property already generates a setter with
     * this signature.
     */
    @JvmName("assignNotificationType")
    fun setNotificationType(notificationType: String?) {
        this.notificationType = notificationType
    }

    override fun getChildElementXML(): String? {
        return "<$ELEMENT_NAME xmlns='omic1' type='$notificationType'/>"
    }

    override fun toString(): String {
        return "NotificationIq [type=$notificationType]"
    }

    class Provider : IQProvider {
        override fun parseIQ(parser: XmlPullParser): IQ {
            // Elements outside omic1 are rejected with an exception before any attribute is read.
            if (NAMESPACE != parser.namespace) throw Exception("Not an Omicron packet")

            val notificationIq = NotificationIq()

            notificationIq.notificationType = parser.getAttributeValue("", "type")

            return notificationIq
        }
    }

    companion object {
        const val NAMESPACE = "omic1"
        const val ELEMENT_NAME = "notification"
    }
}
