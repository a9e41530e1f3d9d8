/*
 * Lists the push-to-talk error kinds, each pairing a readable description with an Android string
 * resource id. The id is null only for INVALID_ERROR_ID. The companion maps each description back
 * to its constant, so a description string received elsewhere can be turned back into the enum.
 */
package com.motorola.ptt

enum class PttErrorType (val description: String, val stringResource : Int?) {
    INVALID_ERROR_ID("Generic Error", null),
    MESSAGE_DISPATCH_INVALID_NUMBER("Invalid Number", R.string.message_dispatch_invalid_number),
    MESSAGE_AIRPLANE_MODE("Airplane Mode", R.string.message_airplane_mode),
    MESSAGE_PHONE_ONLY_MODE("Phone Only Mode", R.string.message_phone_only_mode),
    MESSAGE_GROUP_NUMBER_NOT_MATCHED("Unable to join Talkgroup", R.string.message_group_number_not_matched),
    MESSAGE_SERVICE_RESTRICTED ("Service Restricted", R.string.message_service_restricted),
    MESSAGE_MOTOTALK_RECEIVE_ALL("Error Transmit On Receive All", R.string.message_mototalk_code_receive_all),
    MESSAGE_MOTOTALK_PRIVATE_ONLY("Private Only Message", R.string.message_mototalk_code_private_only),
    MESSAGE_MOTOTALK_FEATURE_NOT_AVAILABLE("Turn Off Mototalk To Use Feature", R.string.feature_not_available_in_mototalk),
    MESSAGE_MOTOTALK_NOT_IN_MOTOTALK_MODE("Turn On Mototalk To Use Feature", R.string.not_in_mototalk_mode),
    MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED("Ptt Disconnected when Voice Call", R.string.message_ptt_is_force_disconnect),
    MESSAGE_ALREADY_IN_VOICE_CALL("Ptt Restricted when Voice Call Ongoing", R.string.message_already_in_voice_call),
    MESSAGE_ALREADY_IN_PTT_CALL("Already In Call", R.string.error_user_already_in_call),
    MESSAGE_MICROPHONE_IS_BEING_USED("Microphone is being used", R.string.error_microphone_is_being_used),
    MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED_FULL_DUPLEX("Ptt Disconnected when Voice Call", R.string.message_full_duplex_is_force_disconnect),
    MESSAGE_SECONDARY_PTT_NOT_CONFIGURED("Secondary Ptt Not Configured", R.string.secondary_ptt_not_configured);

    companion object {
        /**
         * associateBy keeps the last constant for a repeated key, so "Ptt Disconnected when Voice
         * Call", which two constants share, resolves to
         * MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED_FULL_DUPLEX.
         */
        private val fromDescription = values().associateBy(PttErrorType::description)
        /**
         * Matching is exact and case-sensitive, and any text not in the table gives null rather
         * than INVALID_ERROR_ID.
         */
        fun String.toPttErrorType(): PttErrorType? = fromDescription[this]
    }
}
