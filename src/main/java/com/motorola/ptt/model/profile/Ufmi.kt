/*
 * Pairs a ufmi value with a profileUfmi string and optional id.
 */
package com.motorola.ptt.model.profile

data class Ufmi(
    var id: Long? = null,
    var profileUfmi: String,
    var ufmi: String
)
