/*
 * The states a workday can be in; WorkdayFragment also uses Empty when there is no workday at all.
 */
package com.motorola.ptt.schedule.workday.model

/**
 * The states Workday.getStatus() yields, in the order it tests them.
 */
enum class WorkdayStatus {
    Empty,
    Skipped,
    Ended,
    ImpossibleToStart,
    AfterBreak,
    InBreak,
    BeforeBreak,
    Started,
    Delayed,
    NotStarted
}
