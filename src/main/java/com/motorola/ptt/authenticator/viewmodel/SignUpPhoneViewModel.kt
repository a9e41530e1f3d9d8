/*
 * Starts phone sign-up by forwarding the number and language code to SignUpRepository.sendUserName
 * with isPhone true. The number is passed as typed, without PHONE_FORMAT_REGEX stripping, and no
 * dispatcher switch or error handling is added here.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.authenticator.SignUpRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

class SignUpPhoneViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope by GlobalScope {

    private val signUpRepository = SignUpRepository(application)

    suspend fun sendUserName(username: String, languageCode: String) =
        signUpRepository.sendUserName(username, isPhone = true, languageCode)

    companion object {
        const val TAG: String = "SignUpPhoneViewModel"
    }
}
