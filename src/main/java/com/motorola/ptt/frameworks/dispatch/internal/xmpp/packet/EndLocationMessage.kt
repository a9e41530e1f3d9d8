/*
 * Packet extension reporting the end of a location session. It carries the session id and the last
 * location as Base64 in a self-closing end-location element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils
import android.util.Base64

class EndLocationMessage : PacketExtension {
    var latestLocation: String? = null
    var sessionId: String? = null

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }

    override fun toXML(): String {
        // NO_WRAP keeps the Base64 text on one line inside the attribute. A null latestLocation is
        // encoded as empty bytes, and a null sessionId is written as "null".
        return "<end-location xmlns=\"omic1\" sid=\"" + TextUtils.htmlEncode(sessionId.toString()) + "\" latest_location=\"" +
            Base64.encodeToString(latestLocation.orEmpty().toByteArray(), Base64.NO_WRAP) + "\"/>"
    }

    companion object {
        const val NAMESPACE = "omic1"
        const val ELEMENT_NAME = "end-location"
    }
}
