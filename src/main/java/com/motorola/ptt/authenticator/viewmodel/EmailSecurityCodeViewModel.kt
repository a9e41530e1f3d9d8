/*
 * Backs the email security-code screen. sendUserName hands the address to SignUpRepository with
 * isPhone false, and sendChallengeCode submits the entered code through SimplifiedLoginRetrieval
 * on the IO dispatcher. Both are suspend functions, so callers must run them from a coroutine. An
 * IOException from the challenge call is logged and turned into a null result.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.authenticator.SignUpRepository
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

/**
 * Because it is a CoroutineScope by delegation to GlobalScope, coroutines launched on this
 * instance run application-wide and are not cancelled when the view model is cleared.
 */
class EmailSecurityCodeViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope by GlobalScope {

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendUserName(username: String, languageCode: String) =
        signUpRepository.sendUserName(username, isPhone = false, languageCode)

    suspend fun sendChallengeCode(username: String?, challengeCode: String, languageCode: String) =
        withContext(Dispatchers.IO) {
            try {
                // Sends no password and false for the phone flag, with the step set to
                // STEP_SEND_CHALLENGE_CODE.
                SimplifiedLoginRetrieval().registerOmicronUser(
                    MainApp.getInstance(),
                    username,
                    languageCode,
                    challengeCode,
                    null, // no password
                    STEP_SEND_CHALLENGE_CODE,
                    false
                )
            } catch (e: IOException) {
                OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
                null
            }
        }

    companion object {
        const val TAG: String = "EmailSecurityCodeViewModel"
        const val STEP_SEND_CHALLENGE_CODE: Int = 2
    }
}
