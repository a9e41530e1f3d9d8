/*
 * Turns stored workdays and their events into what the workday screens show and launch: padded
 * seven-day lists, tolerance checks against the clock, map and progress-screen intents, and
 * timelines with preview events. addWorkdayEvent saves a recorded event through the event
 * repository, then rewrites the workday and posts the cached list. addWorkdayEvent and
 * addPreviewItems both store the workday they last handled in currentWorkday. Event categories are
 * stored as Int and matched against WorkdayEventCategory ordinals throughout, so the enum order is
 * part of the stored data.
 */
package com.motorola.ptt.schedule.workday.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepository
import com.motorola.ptt.schedule.workday.repository.WorkdayRepository
import com.motorola.ptt.schedule.workday.view.WorkdayProgressActivity
import com.motorola.ptt.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * [AndroidViewModel] subclass that manages the data flow between the repository and UI.
 * Constructs and utilizes the [WorkdayRepository] to access the workday data source.
 *
 */
class WorkdayViewModel(application: Application) : AndroidViewModel(application) {

    private val workdayRepository = WorkdayRepository(application)
    private val workdayEventRepository = WorkdayEventRepository(application)
    /**
     * Posted to only by addWorkdayEvent, and only when it already holds a list; nothing in this
     * class sets its first value.
     */
    private var workdayLiveData: MutableLiveData<List<Workday>> = MutableLiveData()
    /**
     * Last workday passed to addWorkdayEvent or addPreviewItems; null until either runs.
     */
    private var currentWorkday: Workday? = null

    /**
     * Result codes of workdayTolerance: BEFORE when now is earlier than the planned time by more
     * than the tolerance, AFTER when later, NOTHING otherwise.
     */
    enum class WorkdayEventTiming(val value: Int) {
        AFTER(1),
        BEFORE(-1),
        NOTHING(0)
    }

    companion object {
        const val TAG = "WorkdayViewModel"

        /**
         * Pads a workday list to seven entries with blank Workday objects dated from today onward,
         * then sorts by the yyyy-MM-dd string, which orders chronologically. A list that already
         * has seven or more entries is only sorted.
         */
        fun fillEmptyWorkdays(workdays: List<Workday>): List<Workday> {
            val workdayList: MutableList<Workday> = workdays.toMutableList()
            val calendar = Calendar.getInstance()
            var date = calendar.time
            var dayOfWeek =
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
            // An empty input gets today's entry first, so the loop matches it and then appends the
            // following days, giving today plus the next six days.
            if (workdayList.isEmpty()) {
                workdayList.add(
                    Workday(
                        date = dayOfWeek
                    )
                )
            }
            var counter = 0
            while (workdayList.size < 7) {
                dayOfWeek =
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
                // Only workdayList[counter] is checked: a matching date moves counter past that
                // entry, and any other date is appended as a blank day. Example: input [today+2]
                // appends today and today+1, matches today+2, then appends today+3 to today+6.
                if ((counter < workdayList.size && dayOfWeek == workdayList[counter].date).not()) {
                    workdayList.add(
                        Workday(
                            date = dayOfWeek
                        )
                    )
                } else {
                    counter++
                }
                // Steps by a fixed 86,400,000 ms rather than by a calendar day.
                val oneDayMilis = 24 * 60 * 60 * 1000 // 24h
                date = Date(date.time + oneDayMilis)
            }
            return workdayList.sortedBy { it.date }
        }
    }

    /**
     * Returns a WorkdayEventTiming value for how now stands against the planned start or end; the
     * result is never null.
     */
    fun workdayTolerance(
        workday: Workday,
        workdayEventCategory: WorkdayEventCategory
    ): Int? {
        OLog.d(
            TAG,
            "Checking if workday $workday with ${workdayEventCategory.name} is out of tolerance"
        )
        // If the matching tolerance or planned time is null, or the category is neither Start nor
        // End, both stay 0 and the result is NOTHING.
        var tolerance = 0
        var diffInTime: Long = 0
        when (workdayEventCategory) {
            WorkdayEventCategory.Start -> {
                workday.startTimeTolerance?.let { startTolerance ->
                    workday.startTime?.let { startTime ->
                        tolerance = startTolerance
                        // Positive while the planned time is still ahead of now, negative once it
                        // has passed.
                        diffInTime = Date(startTime).time - Calendar.getInstance().time.time
                    }
                }
            }
            WorkdayEventCategory.End -> {
                workday.endTimeTolerance?.let { endTolerance ->
                    workday.endTime?.let { endTime ->
                        tolerance = endTolerance
                        diffInTime = Date(endTime).time - Calendar.getInstance().time.time
                    }
                }
            }
            else -> OLog.d(TAG, "Invalid Category")
        }
        // toMinutes truncates toward zero, so a gap under one minute counts as 0.
        val diffInMinutes =
            TimeUnit.MILLISECONDS.toMinutes(diffInTime)
        return isOutOfTolerance(diffInMinutes, tolerance)
    }

    /**
     * The q parameter repeats the coordinates, which asks a map app to mark that point; the caller
     * starts the returned intent.
     */
    fun launchMapIntent(workdayLocation: LatLng): Intent {
        val gmmIntentUri = Uri.parse(
            "geo:${workdayLocation.latitude},${workdayLocation.longitude}" +
                    "?q=${workdayLocation.latitude},${workdayLocation.longitude}"
        )
        return Intent(Intent.ACTION_VIEW, gmmIntentUri)
    }

    /**
     * Example with tolerance 15 and planned start 10:00: now 09:40 gives +20, so BEFORE (-1);
     * 10:20 gives -20, so AFTER (1); 10:10 gives -10, so NOTHING (0). A gap equal to the tolerance
     * is still NOTHING.
     */
    private fun isOutOfTolerance(diffInMinutes: Long, tolerance: Int): Int {
        return if (diffInMinutes > 0 && Math.abs(diffInMinutes) > tolerance) {
            WorkdayEventTiming.BEFORE.value
        } else if (diffInMinutes < 0 && Math.abs(diffInMinutes) > tolerance) {
            WorkdayEventTiming.AFTER.value
        } else {
            WorkdayEventTiming.NOTHING.value
        }
    }

    /**
     * Puts the event category, the event time as HH:mm in the device time zone, and Gson JSON of
     * the workday and the event into extras; WorkdayProgressActivity must read the same keys.
     */
    fun intentToProgressActivity(workdayEvent: WorkdayEvent, workday: Workday): Intent {
        OLog.d(TAG, "Calling startWorkday")
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        val intent = Intent(getApplication(), WorkdayProgressActivity::class.java)
        val calendar = Calendar.getInstance()
        // The cast needs a non-null timestamp; a null one throws here.
        calendar.timeInMillis = workdayEvent.timestamp as Long

        currentWorkday?.events?.toMutableList()?.apply {
            add(workdayEvent)
        }
        intent.putExtra("extra_workday_category", workdayEvent.category)
        intent.putExtra("extra_time_workday", sdf.format(calendar.time))
        intent.putExtra("extra_workday_value", Gson().toJson(workday))
        intent.putExtra("extra_workday_event", Gson().toJson(workdayEvent))
        return intent
    }

    /**
     * Saves the event through the repository first, then mirrors it in the passed workday,
     * currentWorkday and the posted list.
     */
    fun addWorkdayEvent(workdayEvent: WorkdayEvent, workday: Workday) {
        val workdays = workdayLiveData.value?.toMutableList()
        var events: MutableList<WorkdayEvent>? = mutableListOf()
        workdayEventRepository.addWorkdayEvent(workday, workdayEvent)
        // Appends the new event to a copy of the existing events, sorted by id when there are two
        // or more; if workday.events is null, the empty list created above is used instead.
        events = workday.events?.toMutableList()?.apply {
            add(workdayEvent)
            if (size > 1) {
                sortBy { it.id }
            }
            distinctBy { it.id }
        } ?: events
        workday.events = events
        currentWorkday = workday
        // Replaces slot 0 of the cached list, so the passed workday is treated as the first one
        // shown; this needs that list to be non-empty.
        workdays?.set(0, workday)
        // postValue lets this run off the main thread; observers receive the list on the main
        // thread.
        workdays?.let { workdayLiveData.postValue(it) }
    }

    /**
     * Returns a plain list for the DateUtils week range straight from the repository, unlike the
     * LiveData query in GetWorkdayManager.
     */
    fun findCurrentWeekWorkdays(): List<Workday> {
        val weekRange = DateUtils.getWeekRange()
        return workdayRepository.findBetweenDate(weekRange.first, weekRange.second)
    }

    /**
     * Any event whose stored category equals event.ordinal counts; a null events list gives false.
     */
    fun hasEvent(workday: Workday, event: WorkdayEventCategory): Boolean {
        workday.events?.let { events ->
            events.forEach { workdayEvent ->
                if (workdayEvent.category == event.ordinal) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds one workday's timeline: recorded events de-duplicated by id and adjusted, plus
     * previews for a start, interval start, interval end or end not yet recorded, sorted by
     * timestamp. Offsets are in milliseconds. Returns an empty list when workday.events is null.
     */
    fun addPreviewItems(workday: Workday): List<WorkdayEvent> {
        var eventStart: Long? = null
        var eventDelayedStart: Long? = null
        var eventEnd: Long? = null
        var eventEarlyEnd: Long? = null
        var eventStartInterval: Long? = null
        var eventEndInterval: Long? = null
        // A later event of the same category overwrites an earlier one; StartOutOfTolerance and
        // EndOutOfTolerance fill the Start and End slots, and DelayedStart and EarlyEnd offsets
        // are minutes converted to milliseconds.
        workday.events?.let { events ->
            events.forEach { workdayEvent ->
                when (workdayEvent.category) {
                    WorkdayEventCategory.Start.ordinal -> eventStart = workdayEvent.timestamp
                    WorkdayEventCategory.DelayedStart.ordinal -> eventDelayedStart =
                        workdayEvent.offset?.let { it * 60 * 1000L }
                    WorkdayEventCategory.End.ordinal -> eventEnd = workdayEvent.timestamp
                    WorkdayEventCategory.EarlyEnd.ordinal -> eventEarlyEnd =
                        workdayEvent.offset?.let { it * 60 * 1000L }
                    WorkdayEventCategory.StartInterval.ordinal -> eventStartInterval =
                        workdayEvent.timestamp
                    WorkdayEventCategory.EndInterval.ordinal -> eventEndInterval =
                        workdayEvent.timestamp
                    WorkdayEventCategory.StartOutOfTolerance.ordinal -> eventStart =
                        workdayEvent.timestamp
                    WorkdayEventCategory.EndOutOfTolerance.ordinal -> eventEnd =
                        workdayEvent.timestamp
                    // A Skip event returns the raw events at once, with no de-duplication,
                    // adjustment, previews or sorting, and currentWorkday stays unchanged.
                    WorkdayEventCategory.Skip.ordinal -> return events
                }
            }
            // distinctBy keeps the first event per id, and the new list holds the same event
            // objects, so the changes below also change workday.events.
            val distince = events.distinctBy { it.id }.toMutableList()

            val nowTime = System.currentTimeMillis()
            val workdayStartTime = workday.startTime
            // How late the start is: actual minus planned start, or, with no start event, the
            // larger of the declared delay and the time since the planned start. Example: planned
            // 08:00, no delay, now 08:20 gives 20 minutes; at 07:50 it gives 0.
            val offsetStart: Long = when {
                workdayStartTime == null -> 0
                eventStart != null -> eventStart!! - workdayStartTime
                else -> max(
                    eventDelayedStart ?: 0,
                    nowTime - workdayStartTime
                )
            }
            val workdayEndTime = workday.endTime
            // How much earlier than planned the day ends: planned minus actual end, or, with no
            // end event, the smaller of the declared early end and the time left. Example: planned
            // 17:00, no early end, now 17:10 gives -10 minutes; at 16:00 it gives 0.
            val offsetEnd: Long = when {
                workdayEndTime == null -> 0
                eventEnd != null -> workdayEndTime - eventEnd!!
                else -> min(
                    eventEarlyEnd ?: 0,
                    workdayEndTime - nowTime
                )
            }
            var workdayIntervalDuration: Long
            // Planned break length: interval minutes in milliseconds, else endInterval minus
            // startInterval, else 0.
            var workdayIntervalTime = workday.interval?.times(1000 * 60L)
            if (workdayIntervalTime == null) {
                workdayIntervalTime =
                    workday.startInterval?.let { startInterval ->
                        workday.endInterval?.let { endInterval ->
                            // diff between startInterval and endInterval
                            endInterval - startInterval
                        }
                    }
            }

            workdayIntervalDuration = workdayIntervalTime ?: 0
            // Actual break length minus planned, so 0 before the break starts. Example: planned 60
            // minutes, started 12:00, no planned endInterval, now 13:15 gives 75 - 60 = 15
            // minutes.
            val offsetInterval: Long = when {
                eventStartInterval == null -> workdayIntervalDuration
                eventEndInterval != null -> {
                    // Interval has both started and ended
                    eventEndInterval!! - eventStartInterval!!
                }
                else -> {
                    // Interval still running: planned end or now, whichever is later
                    max(
                        workday.endInterval ?: (eventStartInterval!! + workdayIntervalDuration),
                        nowTime
                    ) - eventStartInterval!!
                }
            } - workdayIntervalDuration

            // Sum in milliseconds; End and EndOutOfTolerance events store it as whole minutes, the
            // integer division truncating toward zero.
            val totalOffset = (offsetStart + offsetEnd + offsetInterval)

            // map runs only for its side effects: events are changed in place, DelayedStart moving
            // to the planned start and EarlyEnd to the planned end.
            distince.map { workdayEvent ->
                when (workdayEvent.category) {
                    WorkdayEventCategory.DelayedStart.ordinal ->
                        workdayEvent.timestamp = workday.startTime
                    WorkdayEventCategory.EndOutOfTolerance.ordinal,
                    WorkdayEventCategory.End.ordinal ->
                        workdayEvent.offset = (totalOffset / (1000 * 60)).toInt()
                    WorkdayEventCategory.EarlyEnd.ordinal ->
                        workdayEvent.timestamp = workday.endTime
                }
                workdayEvent.isLocationMandatory = workday.isLocationMandatory
            }
            currentWorkday = workday

            // Add preview items for events that are still missing;
            // their ids are the category ordinal times the event time
            if (eventStart == null && workday.startTime != null) {
                // Preview start is the planned start plus any declared delay.
                val startTime = workday.startTime!!
                distince.add(
                    WorkdayEvent(
                        id = WorkdayEventCategory.Start.ordinal * (startTime + offsetStart),
                        timestamp =
                        startTime + (eventDelayedStart ?: 0),
                        category = WorkdayEventCategory.Start.ordinal,
                        workdayId = workday.id,
                        isPreview = true
                    )
                )
            }
            if (eventStartInterval == null && workday.startInterval != null) {
                val startInterval = workday.startInterval!!
                distince.add(
                    WorkdayEvent(
                        id = WorkdayEventCategory.StartInterval.ordinal * startInterval,
                        timestamp = startInterval,
                        category = WorkdayEventCategory.StartInterval.ordinal,
                        workdayId = workday.id,
                        isPreview = true
                    )
                )
            }
            // Preview interval end is the planned endInterval, or else the recorded interval start
            // plus the planned interval minutes; with neither, no preview is added.
            if (eventEndInterval == null && (workday.endInterval ?: ((eventStartInterval?.let {
                    workday.interval?.times(60 * 1000L)?.plus(it)
                })) != null)) {
                val endTime = workday.endInterval ?: ((eventStartInterval?.let {
                    workday.interval?.times(60 * 1000L)?.plus(it)
                }))!!
                distince.add(
                    WorkdayEvent(
                        id = WorkdayEventCategory.EndInterval.ordinal * endTime,
                        timestamp = endTime,
                        category = WorkdayEventCategory.EndInterval.ordinal,
                        workdayId = workday.id,
                        isPreview = true
                    )
                )
            }
            // Subtracting offsetEnd moves the preview end with the clock: planned 17:00 and now
            // 17:10 give a preview at 17:10; a declared 30-minute early end at 16:00 gives 16:30.
            if (eventEnd == null && workday.endTime != null) {
                val endTime = workday.endTime!!
                distince.add(
                    WorkdayEvent(
                        id = WorkdayEventCategory.End.ordinal * (endTime - offsetEnd),
                        timestamp = endTime - offsetEnd,
                        category = WorkdayEventCategory.End.ordinal,
                        workdayId = workday.id,
                        offset = 0,
                        isPreview = true
                    )
                )
            }

            // With sortedBy, events with a null timestamp come first.
            return distince.sortedBy { it.timestamp }
        }
        return emptyList()
    }
}
