/*
 * Sends a password change request to a server as one semicolon-separated POST body and turns the
 * reply into a success flag plus a string resource id for the screen to show. changePassword
 * builds the URL through getServerUrl, posts the bytes through HttpsUtils, then reads a
 * three-digit status code from the start of the reply.
 */
package com.motorola.ptt.settings.repository

import android.net.Uri
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.HttpsUtils
import java.io.IOException

class ChangePasswordRepository {
    companion object {
        const val TAG = "ChangePasswordRepository"
        const val SERVER_PATH = "/chgpwd/chgpwd"
        const val OMEGA_SERVER_PROTOCOL = "https://"
    }

    fun changePassword(
        oldPassword: String,
        newPassword: String,
        name: String,
        buid: String,
        server: String
    ): Pair<Boolean, Int> {
        var result: Pair<Boolean, Int>

        val serverUrl = getServerUrl(server)
        // Fields are joined in the order name, old password, buid, new password.
        val request = "$name;$oldPassword;$buid;$newPassword"
        val postData = request.toByteArray()

        try {
            val response = HttpsUtils.httpConnection(
                MainApp.getInstance(),
                serverUrl,
                postData,
                1,
                false,
                null,
                0,
                false
            )

            // Replies shorter than three bytes, or a null reply, count as a failure.
            if (response != null && response.size >= 3) {
                val responseString = String(response, 0, 3)
                // If the first three bytes are not a number, the code stays 200, which falls to
                // the else branch and reports a failure.
                var responseCode = 200
                try {
                    responseCode = responseString.toInt()
                } catch (e: Exception) {
                    OLog.e(TAG, e.toString())
                }

                // For example, a reply starting "300" maps to wrong_old_password, "100" to
                // password_changed, and "404" to server_request_failure.
                result = when (responseCode) {
                    100 -> true to R.string.password_changed
                    300 -> {
                        false to R.string.wrong_old_password
                    }
                    else -> {
                        false to R.string.server_request_failure
                    }
                }
            } else {
                OLog.e(TAG, "Did not get a response from server")
                result = false to R.string.server_request_failure
            }
        } catch (e: IOException) {
            OLog.e(TAG, "exception in http connection: ${e.message}")
            result = false to R.string.server_request_failure
        }

        return result
    }

    private fun getServerUrl(server: String): String {
        val serverAddr = server.run {
            if (startsWith("http://") || startsWith("https://")) this else "$OMEGA_SERVER_PROTOCOL$this"
        }

        return Uri.parse(serverAddr).buildUpon().apply {
            path(SERVER_PATH)
        }.build().toString()
    }
}
