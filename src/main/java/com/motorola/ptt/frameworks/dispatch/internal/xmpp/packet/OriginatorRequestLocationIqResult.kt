/*
 * Builds the RESULT reply to an OriginatorRequestLocationIq. The reply is sent to a fixed location
 * address, from the request's destination, and reuses the request's sid and packet id.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils

class OriginatorRequestLocationIqResult(originatorRequestLocationIq: OriginatorRequestLocationIq) : IQ() {
    var sid: String? = null
    /**
     * The constructor does not set this value; the caller assigns it before serializing, or the
     * attribute carries the text null.
     */
    var latestLocation: String? = null

    init {
        type = Type.RESULT
        to = "location.dispatch.example"
        from = originatorRequestLocationIq.to

        sid = originatorRequestLocationIq.sid
        packetID = originatorRequestLocationIq.packetID
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"${TextUtils.htmlEncode(sid.toString())}\" current-location=\"${TextUtils.htmlEncode(latestLocation.toString())}\"/>"
    }

    companion object {
        const val ELEMENT_NAME = "originator-location-request"
        const val NAMESPACE = "omic1"
    }
}
