/*
 * Converts a profile Phone into a request value, substituting type 1 when the phone's type is
 * null.
 */
package com.motorola.ptt.model.remote

import com.motorola.ptt.model.profile.Phone

data class PhoneRequest(val number: String = "", val type: Int = 1) {
    companion object {
        fun fromPhone(phone: Phone): PhoneRequest {
            return PhoneRequest(
                number = phone.number,
                type = phone.type ?: 1
            )
        }
    }
}
