/*
 * Builds the target location request as an IQ whose only child names the session. The type is
 * fixed to set in init, so every instance goes out as a set without the caller choosing.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

/**
 * Asks the location service for the latest locations shared in session sessionId; answered by a
 * TargetLocationRequestIqResult.
 */
class TargetLocationRequestIq : IQ() {
    var sessionId: String? = null

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sessionId\"/>"
    }

    companion object {
        const val ELEMENT_NAME = "target-location-request"
        const val NAMESPACE = "omic1"
    }
}
