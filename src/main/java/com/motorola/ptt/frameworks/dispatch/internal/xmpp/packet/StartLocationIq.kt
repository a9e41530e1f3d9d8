/*
 * Builds a start-location IQ of type SET. Its location text is Base64-encoded on serialization,
 * and crowdId, target and sid are added as attributes only when they are present.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.util.Base64

class StartLocationIq : IQ() {

    var id: Long? = null
    var location: String? = null
    var duration: Int? = null
    var target: String? = null
    var crowdId: String? = null
    var sid: String? = null

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String? {
        val crowdIdStr = if (crowdId == null) "" else "crowdId=\"$crowdId\" "
        val targetStr = if (target == null) "" else "target=\"$target\" "
        // sid is added only when it is neither null nor blank; NO_WRAP keeps the encoded location
        // on one line inside the attribute.
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" id=\"$id\" location=\"" + Base64.encodeToString(location?.toByteArray(), Base64.NO_WRAP) + "\" duration=\"$duration\" $crowdIdStr$targetStr ${if (sid.isNullOrBlank().not()) " sid=\"${sid}\"" else ""}/>"
    }

    companion object {
        const val ELEMENT_NAME = "start-location"
        const val NAMESPACE = "omic1"
    }
}
