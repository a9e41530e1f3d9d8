/*
 * Runs a password change through a new ChangePasswordRepository on the IO dispatcher and suspends
 * the caller until the repository returns its pair of a flag and a number.
 */
package com.motorola.ptt.settings.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.motorola.ptt.settings.repository.ChangePasswordRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext

class ChangePasswordViewModel(application: Application) : AndroidViewModel(application),
    CoroutineScope by GlobalScope {

    companion object {
        const val TAG = "ChangePasswordViewModel"
    }

    suspend fun changePassword(
        oldPassword: String,
        newPassword: String,
        name: String,
        buid: String,
        server: String,
    ): Pair<Boolean, Int> {
        // withContext keeps the repository call off the caller's thread and hands back its result
        // unchanged.
        return withContext(Dispatchers.IO) {
            ChangePasswordRepository().changePassword(
                oldPassword,
                newPassword,
                name,
                buid,
                server
            )
        }
    }
}
