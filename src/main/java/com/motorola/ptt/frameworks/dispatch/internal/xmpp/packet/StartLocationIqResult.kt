/*
 * Models a result IQ for the start-location element in the omic1 namespace, holding a session id,
 * an active flag and a numeric id. The nested Provider fills an instance from the attributes of
 * the parser's current element, and getChildElementXML writes the same three attributes back as
 * one self-closing element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class StartLocationIqResult : IQ() {
    var sessionId: String? = null
    var active: Boolean? = null
    var id: Long? = null

    init {
        type = Type.RESULT
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sessionId\" active=\"$active\" id=\"$id\"/>"
    }

    class Provider : IQProvider {
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            var iq = StartLocationIqResult()

            if (xmlPullParser != null) {
                if (xmlPullParser.namespace != NAMESPACE) {
                    throw Exception("Not an Omicron packet")
                }
                iq.sessionId = xmlPullParser.getAttributeValue("", "sid")
                // The safe call keeps active null when the attribute is absent, and any text other
                // than true, ignoring case, gives false.
                iq.active = xmlPullParser.getAttributeValue("", "active")?.toBoolean()
                iq.id = xmlPullParser.getAttributeValue("", "id").toLong()
            }

            return iq
        }
    }

    companion object {
        const val ELEMENT_NAME = "start-location"
        const val NAMESPACE = "omic1"
    }
}
