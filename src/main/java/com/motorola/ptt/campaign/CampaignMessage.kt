/*
 * Serializable data holder for a campaign message with an id, a title, instructions and an upgrade
 * link. The action and type setters substitute defaults instead of storing empty values, so
 * readers always get "NOACTION" or APP rather than an empty or null value.
 */
package com.motorola.ptt.campaign

import android.text.TextUtils

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult.MessageType

import java.io.Serializable

class CampaignMessage : Serializable {

    var messageId: String? = null

    var title: String? = null

    var instructions: String? = null

    var upgradeLink: String? = null

    private var defaultAction: String = "NOACTION"

    var action: String
        get() = defaultAction
        set(action) {
            // An empty string maps to "NOACTION", so setting "" reads back as "NOACTION".
            defaultAction = if(TextUtils.isEmpty(action)) {
                "NOACTION"
            } else {
                action
            }
        }

    private var defaultType: MessageType? = MessageType.APP

    var type: MessageType?
        get() =  defaultType
        set(type) {
            // Null falls back to APP, so type never reads null despite its nullable type.
            defaultType =  if (type != null) {
                type
            } else {
                MessageType.APP
            }
        }

    companion object {
        /**
         * A fixed serialVersionUID lets Java serialization keep accepting stored instances after
         * compatible class changes.
         */
        private const val serialVersionUID = 6281193488286392018L
    }
}
