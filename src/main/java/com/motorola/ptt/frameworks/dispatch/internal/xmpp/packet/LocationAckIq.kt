/*
 * Location acknowledgement IQ of type SET. Its session, date and target fields are written as
 * attributes of a self-closing location-ack element. Provider fills the same fields from an
 * incoming element, and LocationAckIqResult builds the reply from them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class LocationAckIq : IQ() {
    init {
        type = Type.SET
    }

    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var sessionId: String? = null
    var target: String? = null

    override fun getChildElementXML(): String {
        // Any null field is written as the text "null", including the two dates, which are not
        // escaped.
        return ("<" + ELEMENT_NAME + " " + "xmlns=\'" + NAMESPACE + "\' " + "sid=\'" + TextUtils.htmlEncode(sessionId.toString()) + "\' " + "server-current-date=\'" + serverCurrentDate + "\' " + "server-receiving-date=\'" + serverReceivingDate + "\' " + "target=\'" + TextUtils.htmlEncode(target.toString()) + "\'" + "/>")
    }

    class Provider : IQProvider {

        /**
         * A null parser returns an ack with every field null instead of failing. A parser
         * positioned outside the omic1 namespace throws.
         */
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            val eiq = LocationAckIq()
            if (xmlPullParser != null) {
                if (xmlPullParser.namespace != NAMESPACE) {
                    throw Exception("Not an Omicron packet")
                }
                eiq.sessionId = xmlPullParser.getAttributeValue("", "sid")
                // A missing or non-numeric date attribute makes toLong throw, which aborts the
                // parse.
                eiq.serverCurrentDate = xmlPullParser.getAttributeValue("", "server-current-date").toLong()
                eiq.serverReceivingDate = xmlPullParser.getAttributeValue("", "server-receiving-date").toLong()
                eiq.target = xmlPullParser.getAttributeValue("", "target")
            }
            return eiq
        }
    }

    companion object {
        const val ELEMENT_NAME = "location-ack"
        const val NAMESPACE = "omic1"
    }

}
