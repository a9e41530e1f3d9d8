/*
 * Writes one session's current location as a self-closing location element in namespace omic1. The
 * session id is HTML-escaped into sid. The location's bytes are Base64-encoded without line breaks
 * into current-location.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils
import android.util.Base64

/**
 * The sharer's current location in session sessionId, sent to the location service, which hands
 * it on to the targets as a LocationMessageTarget. The location is sent in Base64.
 */
class OriginatorLocationMessage : PacketExtension {
    var sessionId: String? = null
    var currentLocation: String? = null

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }

    override fun toXML(): String {
        // Base64 output holds only letters, digits, +, / and =, none of which need escaping inside
        // the quoted attribute.
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"" + TextUtils.htmlEncode(sessionId.toString()) +
            "\" current-location=\"" + Base64.encodeToString(currentLocation?.toByteArray(), Base64.NO_WRAP) + "\"/>"
    }

    companion object {
        const val NAMESPACE = "omic1"
        const val ELEMENT_NAME = "location"
    }
}
