/*
 * The kinds of workday event: start, end, break start and end, and the reported skip, delay, early
 * end and out-of-tolerance start and end.
 */
package com.motorola.ptt.schedule.workday.model

/**
 * Stored and sent by ordinal (workday_event.category, the JSON "category" and the timeline view
 * type). The order is the one the code lists the categories in, in
 * WorkdayTimelineItemView.setLineConfig and WorkdayEventRepository.getCategoryOperation.
 */
enum class WorkdayEventCategory {
    Start,
    End,
    StartInterval,
    EndInterval,
    Skip,
    DelayedStart,
    EarlyEnd,
    StartOutOfTolerance,
    EndOutOfTolerance
}
