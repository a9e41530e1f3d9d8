/*
 * Holds the enums AnalyticsWrapper records as event origins and one-touch settings. The two
 * ButtonShortcuts enums also map stored preference strings back to constants, falling back to
 * UNKNOWN when nothing matches.
 */
package com.motorola.ptt.analytics

/**
 * Where an analytics event started.
 */
class EventSource {
    enum class InviteSource { Email, SMS }
    enum class ActionSource { PTT, Message, VoiceNote, Alert, FullDuplex }
    enum class AddToCrowdSource { Recent, Contacts, Conversation, Dialer }
    enum class AddressTypeSource { CompleteUFMI, FleetAndMember, MemberOnly, TalkGroup }
    enum class AlertSource { Screen }
    enum class PttSource { Screen }
    enum class ClickInsideViewDetailsSource { ContactBadge, ContactBody }

    /**
     * The one-touch shortcut preferences ("preference_dedicated_*" and "preference_headset_*").
     */
    enum class ButtonShortcutsPreferenceSource(private val suffix: String) {
        DISABLED("disabled"),
        RECENTS("recents"),
        LAST_CALLER("last_caller"),
        CONTACTS("contacts"),
        GROUP("group"),
        TALKGROUP("talkgroup"),
        /**
         * Fallback for a null or unmatched string; the lookup skips it, so it is only ever
         * returned by the ?: branch.
         */
        UNKNOWN("");

        companion object {
            @JvmStatic
            fun getByStringConstant(constant: String?): ButtonShortcutsPreferenceSource =
                values().firstOrNull {
                    // Each suffix matches under both prefixes: "preference_dedicated_group" and
                    // "preference_headset_group" both give GROUP, and any other string, or null,
                    // gives UNKNOWN.
                    it != UNKNOWN && (constant == "preference_dedicated_${it.suffix}" ||
                        constant == "preference_headset_${it.suffix}")
                } ?: UNKNOWN
        }
    }

    /**
     * The "preference_locked_level" values.
     */
    enum class ButtonShortcutsSecurityLevelSource(private val constant: String) {
        UNLOCKED("preference_locked_level_unlocked"),
        SEMI_LOCKED("preference_locked_level_semi_locked"),
        LOCKED("preference_locked_level_locked"),
        UNKNOWN("");

        companion object {
            /**
             * Exact match on the full constant: "preference_locked_level_locked" gives LOCKED, and
             * null or any other string gives UNKNOWN.
             */
            @JvmStatic
            fun getByStringConstant(constant: String?): ButtonShortcutsSecurityLevelSource =
                values().firstOrNull { it != UNKNOWN && it.constant == constant } ?: UNKNOWN
        }
    }
}
