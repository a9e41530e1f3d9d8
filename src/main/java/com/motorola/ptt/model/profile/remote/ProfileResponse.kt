/*
 * Turns a server profile reply into a local Profile. convert() copies the scalar fields and maps
 * the permission text onto a RequestAnswer constant. It wraps each ufmi string in a Ufmi tied to
 * the owner, then appends the given phones and emails after stamping each with the owner's ufmi.
 */
package com.motorola.ptt.model.profile.remote

import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.Ufmi
import com.motorola.ptt.tracklocation.TrackLocationManager

data class ProfileResponse(val ufmi : String,
                           val name : String,
                           val imageHash : String?,
                           val phones : List<Phone>?,
                           val emails : List<Email>?,
                           val ufmis : List<String>?,
                           val thumbnailUrl : String?,
                           val description: String?,
                           val error : List<String>?,
                           val trackLocationPermission : String? = null) {
    fun convert() : Profile {
        val result = Profile()
        result.ufmi = this.ufmi
        result.name = this.name
        result.imageHash = this.imageHash
        if (trackLocationPermission != null) {
            // valueOf throws IllegalArgumentException when the text matches no constant name
            // exactly, so convert() fails instead of skipping the field.
            result.trackLocationPermission =
                    TrackLocationManager.RequestAnswer.valueOf(trackLocationPermission)
        }

        ufmis?.forEach {
            result.ufmis.add(Ufmi(profileUfmi = result.ufmi, ufmi = it))
        }

        if (phones != null) {
            // The response's own Phone objects are added, so setting profileUfmi below also
            // changes them.
            result.phones.addAll(phones)
            result.phones.forEach { phone -> phone.profileUfmi = this.ufmi }
        }

        if (emails != null) {
            result.emails.addAll(emails)
            result.emails.forEach { email -> email.profileUfmi = this.ufmi }
        }

        return result
    }
}
