/*
 * Converts a portal server reply into local workday and workday event models. Each WorkdayResponse
 * maps straight to a Workday. Events are rebuilt per workday from the response entry whose
 * workdayId matches the workday's remoteId, reading only its first server event. That event's
 * operations are topped up from its own time fields, and each operation is turned into a
 * categorized WorkdayEvent. Start and Stop categories come from comparing the operation time with
 * a scheduled time and an optional tolerance.
 */
package com.motorola.ptt.portal

import com.motorola.ptt.database.converters.LocationConverter
import com.motorola.ptt.schedule.Features
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.DateUtils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

/**
 * The workdays list is the input both conversion methods read.
 */
data class PortalInfoResponse(
    val company: String,
    val workdays: List<WorkdayResponse>,
    val features: Features,
    val evidencesWorkdayUrl: String? = null
) {

    /**
     * Returns one Workday per response entry, in the same order.
     */
    fun getWorkdaysFromResponse(): List<Workday> {
        return workdays.map { it.getWorkday() }
    }

    /**
     * Matching is by remoteId, but the local workday.id and workday.date are stamped onto each
     * produced event. A date string outside the formatter's pattern makes parse throw a
     * ParseException out of this method.
     */
    fun getWorkdayEventsFromResponse(workday: Workday): List<WorkdayEvent> {
        // Uses only the first response with a matching workdayId and only its first workdayEvent;
        // any missing step falls through to the empty list at the end.
        workdays.firstOrNull { it.workdayId == workday.remoteId }?.let { workdayResponse ->
            workdayResponse.workdayEvent?.firstOrNull()?.let { serverEvent ->
                val simpleDateFormat = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'.000Z'",
                    Locale.getDefault()
                ).apply { timeZone = TimeZone.getTimeZone("UTC") }

                // The formatter only accepts UTC timestamps ending in the literal .000Z. A mutable
                // copy lets synthesized operations be appended without changing serverEvent's
                // list.
                val workdayLoadOperations = serverEvent.workdayEventOperations.toMutableList()
                // Each flag starts true and is cleared once that operation kind is found, so true
                // means the kind is absent and may be synthesized.
                var containsStart = true
                var containsStop = true
                var containStartInterval = true
                var containEndInterval = true
                workdayLoadOperations.forEach { op ->
                    when (op.operation) {
                        WorkdayOperation.Start.id -> {
                            containsStart = false
                        }
                        WorkdayOperation.Stop.id -> {
                            containsStop = false
                        }
                        WorkdayOperation.StartInterval.id -> {
                            containStartInterval = false
                        }
                        WorkdayOperation.EndInterval.id -> {
                            containEndInterval = false
                        }
                    }
                }

                // Synthesized entries carry id 0, offset 0, no message or evidence, and link back
                // via serverEvent.id; a null time field adds nothing. Example: operations [Stop]
                // with startClientTime set gain a Start entry, and Stop is not duplicated.
                if (containsStart) {
                    serverEvent.startClientTime?.let {
                        workdayLoadOperations.add(
                            WorkdayEventOperation(
                                0,
                                it,
                                WorkdayOperation.Start.id,
                                null,
                                null,
                                0,
                                serverEvent.id
                            )
                        )
                    }
                }
                if (containsStop) {
                    serverEvent.stopClientTime?.let {
                        workdayLoadOperations.add(
                            WorkdayEventOperation(
                                0,
                                it,
                                WorkdayOperation.Stop.id,
                                null,
                                null,
                                0,
                                serverEvent.id
                            )
                        )
                    }
                }
                // Interval entries follow the same rule using intervalStartTime and
                // intervalEndTime.
                if (containStartInterval) {
                    serverEvent.intervalStartTime?.let {
                        workdayLoadOperations.add(
                            WorkdayEventOperation(
                                0,
                                it,
                                WorkdayOperation.StartInterval.id,
                                null,
                                null,
                                0,
                                serverEvent.id
                            )
                        )
                    }
                }
                if (containEndInterval) {
                    serverEvent.intervalEndTime?.let {
                        workdayLoadOperations.add(
                            WorkdayEventOperation(
                                0,
                                it,
                                WorkdayOperation.EndInterval.id,
                                null,
                                null,
                                0,
                                serverEvent.id
                            )
                        )
                    }
                }

                // Every operation, existing or synthesized, becomes one event, and duplicates of a
                // kind are all kept. The stable sortedBy orders events by ascending timestamp and
                // keeps list order on ties.
                return workdayLoadOperations.map {
                    // Unknown operations produce an empty event
                    val operation = WorkdayOperation.FromId[it.operation]
                        ?: return@map WorkdayEvent()
                    // A null category is stored as a null category ordinal.
                    var category: WorkdayEventCategory? = null
                    when (operation) {
                        WorkdayOperation.Start -> {
                            // Without a tolerance every Start is a plain Start, however far it is
                            // from the schedule.
                            val startTolerance = workdayResponse.startTimeTolerance
                            category = if (startTolerance != null) {
                                val start = startTolerance.plus(0)
                                // The scheduled start is built from the response's date, startTime
                                // and timezone, so the comparison below is in absolute
                                // milliseconds.
                                val startScheduleDate = DateUtils.buildDate(
                                    workdayResponse.date,
                                    workdayResponse.startTime,
                                    TimeZone.getTimeZone(workdayResponse.timezone)
                                )
                                // The tolerance check measures the event's startClientTime, or
                                // this operation's own date when that field is absent.
                                val operationDate = simpleDateFormat.parse(serverEvent.startClientTime ?: it.date).time
                                // Positive when the operation happened after the scheduled start;
                                // for example, scheduled 08:00 and actual 08:10 give 600000.
                                val difference = operationDate.minus(startScheduleDate.time)
                                // The tolerance is compared directly as milliseconds: with 300000,
                                // a difference of 600000 is out of tolerance, while exactly 300000
                                // is not.
                                val warningTimingEvent = getIsOutOfTolerance(
                                    difference,
                                    start
                                )
                                // Both directions count as out of tolerance; only NOTHING keeps
                                // the ordinary Start category.
                                if (warningTimingEvent == WorkdayViewModel.WorkdayEventTiming.BEFORE.value ||
                                    warningTimingEvent == WorkdayViewModel.WorkdayEventTiming.AFTER.value
                                ) {
                                    WorkdayEventCategory.StartOutOfTolerance
                                } else {
                                    WorkdayEventCategory.Start
                                }
                            } else {
                                WorkdayEventCategory.Start
                            }
                        }
                        WorkdayOperation.Stop -> {
                            // Mirrors the Start branch, using endTime and endTimeTolerance to
                            // choose between EndOutOfTolerance and End.
                            val endTolerance = workdayResponse.endTimeTolerance
                            category = if (endTolerance != null) {
                                val end = endTolerance.plus(0)
                                val endScheduleDate = DateUtils.buildDate(
                                    workdayResponse.date,
                                    workdayResponse.endTime,
                                    TimeZone.getTimeZone(workdayResponse.timezone)
                                )
                                // Stop is measured from the event's stopClientTime, or from this
                                // operation's own date when that field is absent.
                                val operationDate = simpleDateFormat.parse(serverEvent.stopClientTime ?: it.date).time
                                val difference = operationDate.minus(endScheduleDate.time)
                                val warningTimingEvent = getIsOutOfTolerance(
                                    difference,
                                    end
                                )
                                if (warningTimingEvent == WorkdayViewModel.WorkdayEventTiming.BEFORE.value ||
                                    warningTimingEvent == WorkdayViewModel.WorkdayEventTiming.AFTER.value
                                ) {
                                    WorkdayEventCategory.EndOutOfTolerance
                                } else {
                                    WorkdayEventCategory.End
                                }
                            } else {
                                WorkdayEventCategory.End
                            }
                        }
                        // These kinds get a fixed category without any tolerance check.
                        WorkdayOperation.Delay -> category = WorkdayEventCategory.DelayedStart
                        WorkdayOperation.EndEarly -> category = WorkdayEventCategory.EarlyEnd
                        WorkdayOperation.Skip -> category = WorkdayEventCategory.Skip
                        WorkdayOperation.StartInterval -> category =
                            WorkdayEventCategory.StartInterval
                        WorkdayOperation.EndInterval -> category =
                            WorkdayEventCategory.EndInterval
                    }

                    // The timestamp always comes from the operation's own date, even when the
                    // category was judged on startClientTime or stopClientTime.
                    return@map WorkdayEvent(
                        category = category?.ordinal,
                        timestamp = simpleDateFormat.parse(it.date).time,
                        location = when (operation) {
                            // Start and Stop take the event's own locations, and every other kind
                            // falls back to the workday's location.
                            WorkdayOperation.Start -> LocationConverter.toLocation(serverEvent.startLocation)
                            WorkdayOperation.Stop -> LocationConverter.toLocation(serverEvent.stopLocation)
                            else -> LocationConverter.toLocation(workdayResponse.location)
                        },
                        workdayId = workday.id,
                        notes = it.message ?: "",
                        offset = it.offset,
                        evidencePath = it.evidence,
                        workdayDate = workday.date,
                        remoteEvidence = if (it.evidence != null) Evidence(
                            "",
                            try {
                                // Takes the text between the first and second dot, so photo.jpg
                                // gives jpg and a.b.c gives b; with no dot, the index is out of
                                // range.
                                it.evidence.split(".")[1]
                            } catch (error: Exception) {
                                // The caught exception's message, or Error, is stored in its
                                // place, so one bad name does not fail the whole conversion.
                                error.message ?: "Error"
                            },
                            it.evidence,
                        ) else null
                    )
                }.sortedBy { it.timestamp }
            }
        }

        // Reached when no response matches remoteId or the matching response has no event.
        return emptyList()
    }

    /**
     * Classifies a signed millisecond difference against a tolerance. Positive beyond it gives
     * BEFORE, negative beyond it gives AFTER, and anything within it, equality included, gives
     * NOTHING. Example: with tolerance 60000, -90000 gives AFTER and 60000 gives NOTHING.
     */
    private fun getIsOutOfTolerance(
        diffInMillis: Long,
        tolerance: Int
    ): Int {
        return when {
            diffInMillis > 0 && abs(diffInMillis) > tolerance -> WorkdayViewModel.WorkdayEventTiming.BEFORE.value
            diffInMillis < 0 && abs(diffInMillis) > tolerance -> WorkdayViewModel.WorkdayEventTiming.AFTER.value
            else -> WorkdayViewModel.WorkdayEventTiming.NOTHING.value
        }
    }
}
