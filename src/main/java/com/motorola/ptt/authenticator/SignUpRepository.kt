/*
 * Runs the first registration step for a username off the main thread. sendUserName switches to
 * the IO dispatcher and calls registerOmicronUser with the challenge-code step. Any IOException is
 * logged and turned into null, so callers see a failed request as a null result.
 */
package com.motorola.ptt.authenticator

import android.app.Application
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SignUpRepository(application: Application) : BaseRepository(application) {

    /**
     * The two null arguments are passed as they stand; isPhone tells the call whether the username
     * is a phone number.
     */
    suspend fun sendUserName(username: String, isPhone: Boolean, languageCode: String) =
        withContext(Dispatchers.IO) {
            try {
                SimplifiedLoginRetrieval().registerOmicronUser(
                    MainApp.getInstance(),
                    username,
                    languageCode,
                    null,
                    null,
                    STEP_GET_CHALLENGE_CODE,
                    isPhone
                )
            } catch (e: IOException) {
                OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
                null
            }
        }

    companion object {
        const val TAG = "SignUpRepository"
        /**
         * Step value sent to registerOmicronUser when asking for the challenge code.
         */
        const val STEP_GET_CHALLENGE_CODE = 1
    }
}
