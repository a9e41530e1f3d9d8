/*
 * Converts a profile Email into a request value, substituting type 1 when the profile's type is
 * null.
 */
package com.motorola.ptt.model.remote

import com.motorola.ptt.model.profile.Email

data class EmailRequest(val email: String = "", val type: Int = 1) {
    companion object {
        fun fromEmail(email: Email): EmailRequest {
            return EmailRequest(
                email = email.email,
                type = email.type ?: 1
            )
        }
    }
}
