/*
 * Maps each permission purpose to the string resource whose text PermissionDisclaimer shows in its
 * dialog, formatted with the app name.
 */
package com.motorola.ptt.permission

import com.motorola.ptt.R

enum class PermissionType(val stringResource: Int) {
    /**
     * UNDEFINED uses a no-internet message rather than a permission justification.
     */
    @Suppress("Unused")
    UNDEFINED(R.string.error_no_internet),

    LIVE_LOCATION(R.string.permission_justification_live_location),

    STATIC_LOCATION(R.string.permission_justification_static_location),

    TASK_START(R.string.permission_justification_start_task),

    TASK_MONITORING(R.string.permission_justification_task_monitoring),

    WORKDAY(R.string.permission_justification_workday),

    TRACK_LOCATION(R.string.permission_justification_track_location),

    BLE(R.string.permission_justification_ble)
}
