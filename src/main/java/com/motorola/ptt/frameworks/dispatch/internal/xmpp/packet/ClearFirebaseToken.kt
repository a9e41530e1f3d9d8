/*
 * Builds one fixed token-update packet extension in the omic1 namespace. Callers set no fields, so
 * toXML always emits the same string: os='0', the constant app package, an empty push-token, and a
 * token-type from pushToken.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class ClearFirebaseToken : PacketExtension {

    /**
     * Despite its name, this value fills the token-type attribute, not push-token.
     */
    private val pushToken: String
        get() = "production"

    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String {
        return NAMESPACE
    }

    // The push token is sent empty to clear it on the server
    override fun toXML(): String {
        return ("<token-update xmlns='" + NAMESPACE + "' os='0' app-package='" + APP_PACKAGE
                + "' push-token='' token-type='" + pushToken + "'/>")
    }

    companion object {
        const val NAMESPACE = "omic1"
        const val ELEMENT_NAME = "token-update"
        const val APP_PACKAGE = "com.motorola.mototalk"
    }
}
