/*
 * Starts email sign-up by forwarding the address and language code to
 * SignUpRepository.sendUserName with isPhone false, adding no dispatcher switch or error handling
 * of its own.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.authenticator.SignUpRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

class SignUpEmailViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope by GlobalScope {

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendUserName(username: String, languageCode: String) =
        signUpRepository.sendUserName(username, isPhone = false, languageCode)

    companion object {
        const val TAG: String = "SignUpEmailViewModel"
    }
}
