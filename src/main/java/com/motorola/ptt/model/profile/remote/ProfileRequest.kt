/*
 * Builds the outgoing profile payload from a stored Profile. to() reads the profile's image file
 * as Base64 when one exists and copies the name. It keeps only entries whose ufmi, number or email
 * text is non-blank.
 */
package com.motorola.ptt.model.profile.remote

import android.content.Context
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.remote.EmailRequest
import com.motorola.ptt.model.remote.PhoneRequest
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File

data class ProfileRequest(
    val ufmi : String,
    var image : String = "",
    var name : String? = "",
    var ufmis : MutableList<String> = mutableListOf(),
    var phones : MutableList<PhoneRequest> = mutableListOf(),
    var emails : MutableList<EmailRequest> = mutableListOf()) {

    companion object {
        fun to(context: Context, profile: Profile) : ProfileRequest {
            val result = ProfileRequest(ufmi = profile.ufmi)
            if (profile.imageExists(context)) {
                val bytes = File(profile.getImagePath(context)).readBytes()
                val base64 = Base64.encodeBase64String(bytes)
                // When no image exists, image keeps its empty-string default.
                result.image = base64
            }
            result.name = profile.name
            // Blank entries are dropped, so entries with ufmi values "" and "123" yield just
            // ["123"].
            result.ufmis = profile.ufmis.filter { it.ufmi.isNotBlank() }.map { it.ufmi }.toMutableList()
            result.phones = profile.phones.filter { it.number.isNotBlank() }.map { PhoneRequest.fromPhone(it) }.toMutableList()
            result.emails = profile.emails.filter { it.email.isNotBlank() }.map { EmailRequest.fromEmail(it) }.toMutableList()
            return result
        }
    }
}
