/*
 * One phone number linked to a profile through profileUfmi; id and type optional.
 */
package com.motorola.ptt.model.profile

data class Phone (
    var id: Long? = null,
    var profileUfmi: String,
    var number: String,
    var type: Int? = null
)
