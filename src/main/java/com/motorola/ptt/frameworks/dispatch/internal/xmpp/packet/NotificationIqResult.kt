/*
 * Builds the RESULT reply to a NotificationIq, addressed back to its sender and echoing its type
 * HTML-encoded.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils

class NotificationIqResult(private val notificationIq: NotificationIq) : IQ() {
    init {
        type = Type.RESULT
        to = notificationIq.from
        // Reusing the request's packet id ties this result to the request it answers.
        packetID = notificationIq.packetID
    }

    override fun getChildElementXML(): String? {
        return "<$ELEMENT_NAME xmlns='omic1' type='" + TextUtils.htmlEncode(notificationIq.notificationType.toString()) + "'></$ELEMENT_NAME>"
    }


    companion object {
        const val NAMESPACE = "omic1"
        const val ELEMENT_NAME = "notification"
    }
}
