/*
 * Builds the RESULT reply to a LocationNotificationIQ. The reply is sent to a fixed location
 * address, from the address the notification was sent to. It echoes the notification's sid,
 * originator and packet id as HTML-encoded attributes.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.text.TextUtils

class LocationNotificationIQResult(private val locationNotificationIQ: LocationNotificationIQ) : IQ() {
    init {
        type = Type.RESULT
        to = "location.dispatch.example"
        from = locationNotificationIQ.to
    }

    override fun getChildElementXML(): String? {
        // The id attribute carries the notification's packet id inside the child element itself.
        return "<location-notification xmlns='omic1' " +
                "sid='" + TextUtils.htmlEncode(locationNotificationIQ.sid.toString()) + "' " +
                "originator='" + TextUtils.htmlEncode(locationNotificationIQ.originator.toString()) + "' " +
                "id='" + TextUtils.htmlEncode(locationNotificationIQ.packetID.toString()) + "'> " +
                "</location-notification>"
    }


    companion object {
        const val ELEMENT_NAME = "location-notification"
        const val NAMESPACE = "omic1"
    }
}
