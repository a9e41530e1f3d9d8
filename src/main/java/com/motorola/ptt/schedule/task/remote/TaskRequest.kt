package com.motorola.ptt.schedule.task.remote

import java.util.TimeZone

/**
 * The location flags default to whether pointOfSaleCode is non-null, read only at construction, so
 * setting pointOfSaleCode later leaves them unchanged. pointOfSaleCode must stay declared before
 * them for those defaults to see it. timezone defaults to the device's default zone ID at
 * construction. Dates and times are unchecked strings.
 */
data class TaskRequest(

    /** Task activities **/
    var activities: List<Activity> = listOf(),

    /** Additional description in task **/
    var description: String? = null,

    /** Task employees id **/
    var employees: List<Int> = listOf(),

    /** End date of the task **/
    var endDate: String? = null,

    /** End time of the task **/
    var endTime: String? = null,

    /** True to ensure requirement for evidence before end a task **/
    var isEvidenceMandatory: Boolean = true,

    /** Configured tolerance in search for locations **/
    var locationTolerance: Int? = null,

    /** Custom identifier to reference any location on the system **/
    var pointOfSaleCode: String? = null,

    /** True to enable the usage of configured locations for task **/
    var isLocationEventEnabled: Boolean = pointOfSaleCode != null,

    /** True to ensure only tasks with configured locations that users are positioned in a location could be started **/
    var isStartLocationMandatory: Boolean = pointOfSaleCode != null,

    /** Start date of the task **/
    var startDate: String? = null,

    /** Start time of the task **/
    var startTime: String? = null,

    /** Time tolerance in relation of start and end time **/
    var timeTolerance: Int? = null,

    /** Timezone of the mobile device, must be considered in start and end times **/
    var timezone: String = TimeZone.getDefault().id,

    /** Title of the task **/
    var title: String? = null)
