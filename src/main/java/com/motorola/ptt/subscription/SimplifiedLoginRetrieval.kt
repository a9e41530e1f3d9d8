/*
 * Builds the register request element by element through SubscriptionLoginRetrieval, posts it with
 * postXml and keeps only the response code and the message from the flattened answer. Null
 * arguments become empty elements, so every step sends all six fields.
 */
package com.motorola.ptt.subscription

import android.content.Context
import android.util.Base64
import com.motorola.ptt.MainApp
import com.motorola.ptt.util.UrlUtils
import java.io.IOException

/**
 * Sign-up and password reset at the activation server ("register" under the activation URL), in
 * three steps: 1 asks for a challenge code for the user name (email or phone), 2 verifies the
 * code, 3 sets the password. The answer carries a response code read by
 * AuthenticationResponseCode and a message.
 */
class SimplifiedLoginRetrieval {

    class SimplifiedLoginResult(val response_code: String?, val message: String)

    /**
     * languageCode is "1" English, "2" Portuguese or "3" Spanish. The password is sent Base64
     * encoded. Throws IOException when the server cannot be reached or gives no readable answer.
     */
    @Throws(IOException::class)
    fun registerOmicronUser(
        context: Context?,
        username: String?,
        languageCode: String,
        challengeCode: String?,
        password: String?,
        step: Int,
        isPhone: Boolean = false
    ): SimplifiedLoginResult? {
        /**
         * NO_WRAP keeps the encoded password on one line inside its element.
         */
        val encodedPassword = password?.let {
            Base64.encodeToString(it.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
        val request = "<register version=\"1\"><request>" +
            SubscriptionLoginRetrieval.element("step", step.toString()) +
            SubscriptionLoginRetrieval.element("username", username) +
            SubscriptionLoginRetrieval.element("isPhone", isPhone.toString()) +
            SubscriptionLoginRetrieval.element("language", languageCode) +
            SubscriptionLoginRetrieval.element("challengeCode", challengeCode) +
            SubscriptionLoginRetrieval.element("password", encodedPassword) +
            "</request></register>"
        val response = SubscriptionLoginRetrieval.postXml(
            UrlUtils.getActivationUrl(context ?: MainApp.getInstance()) + "register", request
        )
        /**
         * A missing response code stays null, while a missing message becomes an empty string.
         */
        return SimplifiedLoginResult(response["response_code"], response["message"] ?: "")
    }
}
