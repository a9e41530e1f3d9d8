/*
 * One email address linked to a profile through profileUfmi; id and type optional.
 */
package com.motorola.ptt.model.profile

data class Email (
    var id: Long? = null,
    var profileUfmi: String,
    var email: String,
    var type: Int? = null
)
