package com.motorola.ptt.schedule.workday.model

/**
 * Element type of Workday.getWorkdayActions(), which yields no action.
 */
enum class WorkdayAction
