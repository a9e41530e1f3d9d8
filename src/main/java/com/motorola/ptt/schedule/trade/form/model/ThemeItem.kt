/*
 * Plain data record of a theme: local and remote ids, name and form id.
 */
package com.motorola.ptt.schedule.trade.form.model

data class ThemeItem(
    var id: Long? = null,
    var name: String? = null,
    var formId: Long? = null,
    var remoteId: Long? = null
)
