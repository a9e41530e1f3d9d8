/*
 * Live-location content record built on the remote content base. It adds session, timing,
 * coordinate and end-state fields, plus a per-UFMI location list. Its type is fixed to
 * LIVE_LOCATION.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi

class LiveLocationContentRemoteData: AbstractContentRemoteData() {
    var locationId: Long? = null
    var lastUpdated: Long? = null
    var coordinates: String? = null
    var ended: Boolean = false

    var duration: Int? = null
    var liveLocationSession: String? = null
    var locationList = arrayListOf<LocationByUfmi>()

    override val type: ContentTypes = ContentTypes.LIVE_LOCATION
}
