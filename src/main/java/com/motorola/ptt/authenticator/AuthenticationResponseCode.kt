/*
 * Maps the string codes returned by the authentication server to named outcomes: a next-step
 * marker, SUCCESS_ codes and ERROR_ codes. The companion lets callers write
 * AuthenticationResponseCode(code) to look up the constant whose serverCode matches.
 */
package com.motorola.ptt.authenticator

enum class AuthenticationResponseCode(val serverCode: String) {
    NEXT_STEP("FF"),
    SUCCESS("SUCCESS_00"),
    SKIP_CHALLENGE("SUCCESS_01"),
    CHALLENGE_SENT("SUCCESS_02"),
    SMS_RECEIVED("SUCCESS_03"),
    CHALLENGE_VERIFIED("SUCCESS_04"),
    CHALLENGE_SENT_BUT_EXPIRED("SUCCESS_05"),
    PASSWORD_CREATION_SENT_BUT_PENDING("SUCCESS_06"),
    ERROR_REQUEST_WITH_INVALID_PARAMETER("ERROR_01"),
    ERROR_UNEXPECTED_REQUEST("ERROR_02"),
    ERROR_INVALID_USERNAME("ERROR_03"),
    ERROR_CHALLENGE_CODE_INCORRECT("ERROR_04"),
    ERROR_CHALLENGE_EXPIRED("ERROR_05"),
    ERROR_LANGUAGE_NOT_SUPPORTED("ERROR_06"),
    ERROR_INVALID_PASSWORD("ERROR_07"),
    ERROR_INVALID_PTN("ERROR_08"),
    ERROR_CHALLENGE_ALREADY_VERIFIED("ERROR_09"),
    ERROR_CHALLENGE_VALIDATION_FAILURE("ERROR_10"),
    ERROR_AUTHENTICATION("ERROR_11"),
    ERROR_INVALID_CHALLENGE_REQUEST("ERROR_12"),
    ERROR_ATTEMPT_NUMBER_EXCEEDED("ERROR_13"),
    ERROR_INVALID_REQUEST_FORMAT("ERROR_14"),
    ERROR_INVALID_REQUEST_FORMAT_2("ERROR_15"),
    ERROR_INVALID_ACCOUNT("ERROR_16"),
    ERROR_ACCOUNT_SUSPEND("ERROR_17"),
    ERROR_SUBSCRIPTION_PENDING("ERROR_18");

    companion object {

        /**
         * Built once from all constants and keyed by serverCode. The codes are distinct, so each
         * key maps to exactly one constant.
         */
        private val FROM_STRING = values().associateBy { it.serverCode }

        /**
         * Returns null for a null or unknown code. For example, "ERROR_03" yields
         * ERROR_INVALID_USERNAME, while "ERROR_99" yields null.
         */
        operator fun invoke(serverCode: String?): AuthenticationResponseCode ? = FROM_STRING[serverCode]
    }
}
