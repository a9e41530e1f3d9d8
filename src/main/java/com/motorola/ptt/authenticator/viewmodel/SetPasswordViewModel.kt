/*
 * Submits the chosen password in the sign-up flow. sendPassword calls
 * SimplifiedLoginRetrieval.registerOmicronUser on the IO dispatcher with the user name, language,
 * challenge code, password and STEP_SEND_PASSWORD, and returns its result. An IOException is
 * logged and returns null, while other exceptions reach the caller.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class SetPasswordViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope by GlobalScope {

    suspend fun sendPassword(
        userName: String?,
        challengeCode: String?,
        password: String,
        language: String
    ) = withContext(Dispatchers.IO) {
        try {
            // userName and challengeCode may be null and are forwarded unchanged; unlike the
            // challenge-code view models, no phone flag argument is passed here.
            SimplifiedLoginRetrieval().registerOmicronUser(
                MainApp.getInstance(),
                userName,
                language,
                challengeCode,
                password,
                STEP_SEND_PASSWORD
            )
        } catch (e: IOException) {
            OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
            null
        }
    }

    companion object {
        const val TAG: String = "SetPasswordViewModel"
        const val STEP_SEND_PASSWORD: Int = 3
    }

}
