/*
 * Phone counterpart of the security-code flow. Both sendUserName and sendChallengeCode strip
 * formatting from the number with PHONE_FORMAT_REGEX before sending it. sendUserName goes through
 * SignUpRepository with isPhone true, and sendChallengeCode goes through SimplifiedLoginRetrieval
 * on the IO dispatcher with the phone flag set. An IOException from the challenge call is logged
 * and yields null.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.authenticator.SignUpRepository
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import java.io.IOException
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class PhoneSecurityCodeViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope by GlobalScope {

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendChallengeCode(username: String?, challengeCode: String, languageCode: String) =
        withContext(Dispatchers.IO) {
            try {
                // A null username stays null through the safe call instead of being stripped.
                SimplifiedLoginRetrieval().registerOmicronUser(
                    MainApp.getInstance(),
                    username?.replace(PHONE_FORMAT_REGEX, ""),
                    languageCode,
                    challengeCode,
                    null, // no password
                    STEP_SEND_CHALLENGE_CODE,
                    true // phone
                )
            } catch (e: IOException) {
                OLog.e(TAG, "SimplifiedLoginRetrieval failed for phone", e)
                null
            }
        }

    suspend fun sendUserName(username: String, languageCode: String) =
        signUpRepository.sendUserName(username.replace(PHONE_FORMAT_REGEX, ""), isPhone = true, languageCode)

    companion object {
        const val TAG: String = "PhoneSecurityCodeViewModel"
        const val STEP_SEND_CHALLENGE_CODE: Int = 2
        // Matches runs of '+', whitespace and '-', so replacing with an empty string turns "+1
        // 555-0100" into "15550100"; parentheses and all other characters are kept.
        val PHONE_FORMAT_REGEX = Regex("(\\+*\\s*-*)*")
    }

}
