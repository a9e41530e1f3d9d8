/*
 * Carries a theme id and name, mapped to ThemeItem with id as remoteId.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.ThemeItem

data class ThemeItemResponse(
    var id: Long,
    var name: String?
) {
    fun toThemeItem() = ThemeItem(name = name, remoteId = id)
}
