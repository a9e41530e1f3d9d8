package com.motorola.ptt.schedule.task.remote

/**
 * Every field defaults to null, so it builds with no arguments. Dates and times stay unparsed
 * strings.
 */
data class TaskSummaryResponse(

    /** End date of task **/
    var endDate: String? = null,

    /** Start date of task **/
    var startDate: String? = null,

    /** Start time of task **/
    var startTime: String? = null,

    /** End time of task **/
    var endTime: String? = null,

    /** Timezone of the task **/
    var timezone: String? = null,

    var title: String? = null
)
