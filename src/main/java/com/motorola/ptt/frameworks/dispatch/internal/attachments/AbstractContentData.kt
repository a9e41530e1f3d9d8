/*
 * Shared base for content records, holding the sender, target, crowd and content identifiers plus
 * streaming counters. Its derived getters turn the stored originator JID into a UFMI, and they
 * pick the crowd or the originator as the conversation key. The companion constants are key names
 * for these fields.
 */
package com.motorola.ptt.frameworks.dispatch.internal.attachments

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.util.PttUtils

abstract class AbstractContentData {
    var target: String? = null
    var crowdId: String? = null
    var originatorJid: String? = null
    var contentId: String? = null
    abstract val type: ContentTypes
    var numberOfStreamedPtt: Long? = null
    var isAutoVoiceNotes: String? = null

    constructor(originatorJid: String?) {
        this.originatorJid = originatorJid
    }

    constructor()

    val originator: String
        get() = DispatchNumberUtils.getUfmiFromJid(originatorJid)

    /**
     * Returns crowdId when one is set and otherwise falls back to the originator UFMI, so crowd
     * content is grouped by crowd and one-to-one content by sender.
     */
    val conversationAddress: String
        get() = if (crowdId!=null)  crowdId!! else originator

    /**
     * A valid crowd address is stored in crowdId as given, and any other address is turned into a
     * JID and stored in target. Neither branch clears the other field.
     */
    fun setTargetAddress(targetAddress: String?) = if (PttUtils.isValidCrowdAddress(targetAddress)) {
         crowdId=targetAddress
    } else {
         target = DispatchNumberUtils.getJidFromUfmi(targetAddress)
    }

    companion object {
        private val TAG = AbstractContentData::class.java.simpleName

        const val CTYPE = "ctype"
        const val TARGET_JID = "targetJID"
        const val CROWD_ID = "crowdId"
        const val CONTENT_ID = "contentId"
        const val NUMBER_OF_STREAMED_PTTS = "numberOfStreamedPTTs"
        const val AUTO_VOICE_NOTE = "isAutoVoiceNotes"
    }
}
