/*
 * Carries a profile image's ufmi, hash and url returned together.
 */
package com.motorola.ptt.model.profile.remote

data class ProfileImageResponse (val ufmi : String, val imageHash : String, val url : String)
