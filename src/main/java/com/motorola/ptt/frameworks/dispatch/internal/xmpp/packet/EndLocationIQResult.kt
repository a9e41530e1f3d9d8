/*
 * Builds the RESULT reply to a received EndLocationIQ. It is addressed to a fixed location host
 * and echoes the request's sid, originator and packet id in an empty end-location element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils

class EndLocationIQResult(private val endLocationIQ: EndLocationIQ) : IQ() {

    init {
        this.type = IQ.Type.RESULT
        this.to = "location.host.example"
        // The reply is sent from the address the request was delivered to.
        this.from = endLocationIQ.to
    }

    override fun getChildElementXML(): String {
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' sid='" + TextUtils.htmlEncode(endLocationIQ.sid.toString()) +
                 "' originator='" + TextUtils.htmlEncode(endLocationIQ.originator.toString())  + "' id='" + TextUtils.htmlEncode(endLocationIQ.packetID.toString())  + "'></" + ELEMENT_NAME + ">"
    }

    companion object {
        const val ELEMENT_NAME = "end-location"
        const val NAMESPACE = "omic1"
    }
}
