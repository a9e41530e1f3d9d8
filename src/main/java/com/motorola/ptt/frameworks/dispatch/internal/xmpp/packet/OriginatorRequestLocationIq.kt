/*
 * Represents an originator-location-request IQ of type SET whose only payload is the sid
 * attribute. It is written as an empty element and read back by the nested Provider.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class OriginatorRequestLocationIq : IQ() {
    var sid: String? = null

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sid\"/>"
    }

    class Provider : IQProvider {
        /**
         * A null parser yields an instance whose sid is still null, with no error. Otherwise, a
         * non-omic1 element is rejected before sid is read.
         */
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            val originatorRequestLocationIq = OriginatorRequestLocationIq()

            if (xmlPullParser != null) {
                if (NAMESPACE != xmlPullParser.namespace) throw Exception("Not an Omicron packet")

                originatorRequestLocationIq.sid = xmlPullParser.getAttributeValue("", "sid")
            }

            return originatorRequestLocationIq
        }
    }

    companion object {
        const val ELEMENT_NAME = "originator-location-request"
        const val NAMESPACE = "omic1"
    }
}
