/*
 * Builds the RESULT reply to a LocationAckIq. It echoes that ack's session id, target and packet
 * id in a self-closing location-ack element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils

class LocationAckIqResult(locationAckIq: LocationAckIq) : IQ() {
    private val sessionId: String?
    private val target:String?
    private val id:String?
    override fun getChildElementXML(): String {
        return ("<" + ELEMENT_NAME + " " + "xmlns=\"" + NAMESPACE + "\" "
                + "sid=\"" + TextUtils.htmlEncode(sessionId.toString()) + "\" "
                + "target=\"" + TextUtils.htmlEncode(target.toString()) + "\" "
                + "id=\"" + TextUtils.htmlEncode(id.toString()) + "\"/>")
    }

    companion object {
        const val ELEMENT_NAME = "location-ack"
        const val NAMESPACE = "omic1"
    }

    /**
     * The values are copied once at construction, so later edits to the ack do not change this
     * reply. The id echoes the request's packetID so the reply can be matched to it.
     */
    init {
        sessionId = locationAckIq.sessionId
        target = locationAckIq.target
        id = locationAckIq.packetID
        type = Type.RESULT
    }
}
