package com.motorola.ptt.schedule.workday.model

import android.view.View

/**
 * Bottom sheet item, it represents a item (MenuItem) from bottomSheet
 */
data class ReportBottomSheetItem(
    var description: String,
    var icon: Int,
    var action: (v: View) -> Unit
)
