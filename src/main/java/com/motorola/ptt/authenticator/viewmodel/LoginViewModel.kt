/*
 * Looks up a subscription account for the entered login: sendAccount runs
 * SubscriptionLoginRetrieval.getSubAccount on the IO dispatcher with the application instance and
 * returns its result, or logs and returns null when that call throws IOException.
 */
package com.motorola.ptt.authenticator.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class LoginViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope by GlobalScope {

    suspend fun sendAccount(account: String) = withContext(Dispatchers.IO) {
        try {
            SubscriptionLoginRetrieval().getSubAccount(
                MainApp.getInstance() as Context?,
                account
            )
        } catch (e: IOException) {
            // Only IOException is caught here; any other exception propagates to the calling
            // coroutine.
            OLog.e(TAG, "SimplifiedLoginRetrieval failed", e)
            null
        }
    }

    companion object {
        const val TAG: String = "EmailLoginViewModel"
    }

}
