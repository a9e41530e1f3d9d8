package com.motorola.ptt.model.profile

/**
 * Data class for a single labelled piece of profile information.
 */
data class ProfileItem(
    var information: String,
    var label: String
)
