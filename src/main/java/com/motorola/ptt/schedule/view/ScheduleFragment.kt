/*
 * Shows a schedule screen driven by ScheduleViewModel: a horizontal strip of dates, a month header
 * with previous/next arrows, and a tab pager with workday and task pages, with an absence panel
 * and a clock/timezone warning layered on top. Data arrives through LiveData (schedulesResult,
 * formsResult and the selected tab/schedule pair), which is observed against the view lifecycle
 * and pushed into views looked up with requireView. User actions such as arrows, swipe refresh,
 * tab selection and month clicks call back into the view model, which then emits again. Feature
 * flags come from default SharedPreferences ints, are cached in fields, and decide which pages
 * updateTabs builds; local broadcasts trigger a refetch or a feature-change dialog. onViewCreated
 * must create the pager adapter and view model before any observer or updateTabs runs, and the
 * receiver it registers is unregistered in onDestroyView.
 */
package com.motorola.ptt.schedule.view

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextClock
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.schedule.absence.model.AbsenceType
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.view.TaskFragment
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.goal.view.MyGoalActivity
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.view.WorkdayFragment
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * The optional intent is read only at the end of onViewCreated, and its date extra is removed
 * after use. If the view is later recreated with the same intent, the tab is selected again but
 * the date is not.
 */
class ScheduleFragment(var intent: Intent? = null) : Fragment() {

    /**
     * TAG is used for every log line here; the durations are in milliseconds, 250 for the collapse
     * fade and 500 for the expand fade.
     */
    companion object {
        const val TAG = "ScheduleFragment"
        private const val SHORT_ANIM_TIME = 250L
        private const val LONG_ANIM_TIME = 500L
    }

    /**
     * Assigned in onViewCreated, so any use before the view exists, including in the broadcast
     * receiver, would throw.
     */
    internal lateinit var scheduleViewModel: ScheduleViewModel
    /**
     * Stays null until the first schedulesResult emission and is replaced on every later one,
     * which is why the arrow handlers call it with a safe call.
     */
    private var scheduleAdapter: ScheduleAdapter? = null
    private lateinit var schedulePagerAdapter: SchedulePagerAdapter
    /**
     * Guards showDialogScheduleFeature so that only one feature dialog is shown; a dialog
     * requested while it is true is built but not shown.
     */
    internal var dialogOpened = false
    /**
     * Remembers the user's collapse choice so that setupScheduleDates does not reopen the date
     * strip when new schedules arrive.
     */
    private var isDateCollapsed = false


    /**
     * Cached copies of the preference flags; scheduleFeaturesChanges compares fresh reads against
     * them to detect which feature changed.
     */
    private var isWorkdayEnabled = false
    private var isTaskEnabled = false

    /**
     * Replaced with the latest list on each formsResult emission.
     */
    private var forms: List<Form> = listOf()
    /**
     * Holds the title of the last selected pager page, which onRefresh compares with tab names;
     * while it is still empty, a refresh is logged as UNKNOWN.
     */
    private var selectedTab = ""

    /**
     * Because it is registered with LocalBroadcastManager, it only receives in-process broadcasts
     * sent for the two actions in onViewCreated's filter.
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a null action is ignored before the action switch.
            val action = intent?.action ?: return
            when (action) {
                "android.intent.action.SCHEDULE_UPDATE" -> {
                    // Refreshing the pager first makes it re-query its pages, and then the view
                    // model refetches, so the observers redraw with new data.
                    val pager: ViewPager = requireView().findViewById(R.id.pager)
                    pager.adapter?.notifyDataSetChanged()
                    scheduleViewModel.getSchedules()
                }
                "android.intent.action.SCHEDULE_FEATURES_UPDATE" -> {
                    OLog.d(TAG, "Schedule features update")
                    scheduleFeaturesChanges()
                }
                else -> OLog.d(TAG, "Invalid case")

            }
        }
    }


    /**
     * The clock click listener compares the stored "preference_clock_status" int against these
     * ordinals (SYNC 0, WRONG_TIME 1, WRONG_TIMEZONE 2), so reordering the constants changes how
     * saved values are read.
     */
    enum class ClockState {
        SYNC, WRONG_TIME, WRONG_TIMEZONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as MainActivity?)?.getFloatingActionButton()?.hide()
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
        registerForContextMenu(view)

        val intentFilter = IntentFilter().apply {
            addAction("android.intent.action.SCHEDULE_UPDATE")
            addAction("android.intent.action.SCHEDULE_FEATURES_UPDATE")
        }
        // The receiver is registered only when a context exists; onDestroyView does the matching
        // unregister.
        this.context?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(broadcastReceiver, intentFilter)
        }
        // This instance is also captured by onClockChangeListener below, which reads the clock
        // status at click time rather than now.
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)

        // childFragmentManager ties the page fragments to this fragment, so they are destroyed
        // with it and not with the activity.
        schedulePagerAdapter = SchedulePagerAdapter(childFragmentManager)
        // Scoping to this fragment lets the view model outlive view recreation, keeping selection
        // state while observers are registered again.
        scheduleViewModel = ViewModelProvider(this).get(ScheduleViewModel::class.java)

        // Each forms emission rebuilds the tabs, which also happens when the cached feature flags
        // change.
        observe(scheduleViewModel.formsResult) {
            this.forms = it
            updateTabs()
        }

        // A missing key defaults to the DISABLED ordinal, and only an exact match with the ENABLED
        // ordinal counts as enabled, so any other stored value reads as false.
        isWorkdayEnabled =
            sharedPreference.getInt(
                "preference_work_day_status",
                FeatureRepository.WorkdayState.DISABLED.ordinal
            ) == FeatureRepository.WorkdayState.ENABLED.ordinal
        isTaskEnabled = sharedPreference.getInt(
            "preference_task_status",
            FeatureRepository.TaskState.DISABLED.ordinal
        ) == FeatureRepository.TaskState.ENABLED.ordinal

        // Both calls need schedulePagerAdapter and scheduleViewModel from above; updateTabs builds
        // the initial pages from the flags just read.
        setupScheduleDates()
        updateTabs()
        // The observer receives the selected tab position and the selected day's schedule. The
        // arrows hide at the ends of the range: position 0 hides previous, 6 or more hides next,
        // and position 3 shows both.
        observe(scheduleViewModel.getSelectedTabAndSchedule()) { (tabPosition, schedule) ->
            requireView().findViewById<TextView>(R.id.text_view_month).text =
                scheduleViewModel.getMonth(schedule.date)
            requireView().findViewById<ImageView>(R.id.image_view_icon_previous)?.visibility =
                if (scheduleViewModel.selectedItemPosition <= 0) View.INVISIBLE else View.VISIBLE
            requireView().findViewById<ImageView>(R.id.image_view_icon_next)?.visibility =
                if (scheduleViewModel.selectedItemPosition >= 6) View.INVISIBLE else View.VISIBLE
            //Absence
            schedule.absence?.let { absence ->
                requireView().findViewById<TabLayout>(R.id.tab_layout).visibility = View.GONE
                // When the day has an absence, the absence group replaces the tabs and pager, so
                // workday and task pages cannot be reached for that day.
                requireView().findViewById<ViewPager>(R.id.pager).visibility = View.GONE
                requireView().findViewById<Group>(R.id.group_absence).visibility = View.VISIBLE
                // Both when blocks are expressions over the enum, so they must cover every
                // AbsenceType; adding a type fails to compile until both are updated. PTO and
                // OTHER share an icon but get different titles.
                val iconId = when (absence.type) {
                    AbsenceType.VACATION -> {
                        R.drawable.ic_vacation
                    }
                    AbsenceType.PTO -> {
                        R.drawable.ic_out_of_office
                    }
                    AbsenceType.OTHER -> {
                        R.drawable.ic_out_of_office
                    }
                }
                requireView().findViewById<ImageView>(R.id.image_view_absence)
                    .setImageResource(iconId)
                val titleId = when (absence.type) {
                    AbsenceType.VACATION -> {
                        R.string.on_vacation
                    }
                    AbsenceType.PTO -> {
                        R.string.out_of_office
                    }
                    AbsenceType.OTHER -> {
                        R.string.other_absence_type
                    }
                }
                requireView().findViewById<TextView>(R.id.text_view_absence_title).text =
                    getString(titleId)

                // The skeleton only lists the fields, and the platform orders them for the locale,
                // so US English, for example, shows month before day.
                val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd/MM/yyyy")
                val formatter = SimpleDateFormat(pattern, Locale.getDefault())
                // A null timestamp stays null and is passed to the format string as a null
                // argument.
                val (startTime, endTime) = listOf(
                    absence.startTimestamp,
                    absence.endTimestamp
                ).map { timestamp ->
                    timestamp?.let { formatter.format(it) }
                }
                requireView().findViewById<TextView>(R.id.text_view_absence_date_range).text =
                    getString(
                        R.string.absence_range,
                        startTime,
                        endTime
                    )
                // The reason text is set only when the description has non-blank content;
                // otherwise the whole group is hidden, so stale text from another day is not seen.
                requireView().findViewById<Group>(R.id.group_absence_reason).visibility =
                    if (absence.description.isNullOrBlank()) {
                        View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.text_view_absence_reason_details).text =
                            absence.description
                        View.VISIBLE
                    }
            } ?: run {
                // These views are reused as the selection moves between days, so both absence
                // groups must be hidden and the tabs and pager restored explicitly.
                requireView().findViewById<Group>(R.id.group_absence).visibility = View.GONE
                requireView().findViewById<Group>(R.id.group_absence_reason).visibility = View.GONE
                requireView().findViewById<TabLayout>(R.id.tab_layout).visibility = View.VISIBLE
                requireView().findViewById<ViewPager>(R.id.pager).visibility = View.VISIBLE

                // The clock check runs only when the app enables the warning, and then only for
                // the non-absence branch.
                val enableClockWarning = MainApp.enableClockWarning()
                if (enableClockWarning) {
                    // The workday tab checks the workday's timezone, or only the device clock when
                    // the day has no workday. The task tab uses the first task's timezone, falls
                    // back to the clock check for an empty list, and makes no update when the task
                    // list is null, so the earlier warning state stays.
                    when (tabPosition) {
                        AnalyticsWrapper.ScheduleTabsOrder.WORKDAY.getOrder() -> {
                            schedule.workday?.let { workday ->
                                updateClock(workday)
                            } ?: run {
                                updateClock()
                            }
                        }
                        AnalyticsWrapper.ScheduleTabsOrder.TASK.getOrder() -> {
                            schedule.tasks?.let { tasksForTheDay ->
                                if (tasksForTheDay.isNotEmpty()) {
                                    updateClock(tasksForTheDay[0])
                                } else {
                                    updateClock()
                                }
                            }
                        }
                        else -> {
                            OLog.e(TAG, "Tab not existent")
                        }
                    }
                }
            }
        }

        // The pager's current item is used rather than the tab's own position; it indexes the
        // adapter's list, whose entries pair a page with its title.
        requireView().findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    OLog.d(TAG, "Tab Reselected")
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    OLog.d(TAG, "Tab Unselected")
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    selectedTab = schedulePagerAdapter.fragmentList[
                            requireView().findViewById<ViewPager>(R.id.pager).currentItem
                    ].second
                    // postValue delivers the position on the main thread later, so the combined
                    // tab/schedule observer runs after this callback returns.
                    scheduleViewModel.selectedTab
                        .postValue(requireView().findViewById<ViewPager>(R.id.pager).currentItem)
                }

            })

        // With the default of -1, meaning no state has been stored, a click only logs. Otherwise
        // the stored state, last written by handleClockVisibility or updateClock, picks which
        // dialog opens.
        val onClockChangeListener = {
            val clockStatus =
                sharedPreference.getInt(
                    "preference_clock_status", -1
                )
            when (clockStatus) {
                ClockState.WRONG_TIME.ordinal -> {
                    AnalyticsWrapper.logClockWarningClick(
                        AnalyticsWrapper.ClockWarningClick.WRONG_TIME
                    )
                    onWrongTime()
                }
                ClockState.WRONG_TIMEZONE.ordinal -> {
                    AnalyticsWrapper.logClockWarningClick(
                        AnalyticsWrapper.ClockWarningClick.WRONG_TIMEZONE
                    )
                    onWrongTimezone()
                }
                else -> {
                    OLog.d(TAG, "Clock shouldn't be clickable")
                }
            }
        }

        // The clock and the warning icon share the listener, but the timezone text goes straight
        // to the timezone dialog regardless of the stored state.
        requireView().findViewById<TextClock>(R.id.text_clock_utc)
            .setSafeOnClickListener { onClockChangeListener.invoke() }
        requireView().findViewById<ImageView>(R.id.image_view_warning_utc)
            .setSafeOnClickListener { onClockChangeListener.invoke() }
        requireView().findViewById<TextView>(R.id.text_view_timezone)
            .setSafeOnClickListener {
                onWrongTimezone()
            }
        // The arrows move the selection by one and then redraw the date strip so its highlight
        // follows; the observer above hides each arrow at its end of the range.
        requireView().findViewById<ImageView>(R.id.image_view_icon_next)
            .setSafeOnClickListener {
                AnalyticsWrapper.logScheduleCalendarAction(
                    AnalyticsWrapper.ScheduleCalendarAction.NEXT_DAY
                )
                scheduleViewModel.updateSelectedSchedule(scheduleViewModel.selectedItemPosition + 1)
                scheduleAdapter?.notifyDataSetChanged()
            }
        requireView().findViewById<ImageView>(R.id.image_view_icon_previous)
            .setSafeOnClickListener {
                AnalyticsWrapper.logScheduleCalendarAction(
                    AnalyticsWrapper.ScheduleCalendarAction.PREVIOUS_DAY
                )
                scheduleViewModel.updateSelectedSchedule(scheduleViewModel.selectedItemPosition - 1)
                scheduleAdapter?.notifyDataSetChanged()
            }

        // The refreshed screen is chosen by matching the stored page title with each tab's name.
        // The spinner this gesture starts is turned off by the schedulesResult observer in
        // setupScheduleDates.
        requireView().findViewById<SwipeRefreshLayout>(R.id.schedule_fragment)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    val refreshedScreen = when {
                        selectedTab == AnalyticsWrapper.ScheduleTabsOrder.WORKDAY.getTabName() -> {
                            AnalyticsWrapper.RefreshedScreen.WORKDAY
                        }
                        selectedTab == AnalyticsWrapper.ScheduleTabsOrder.TASK.getTabName() -> {
                            AnalyticsWrapper.RefreshedScreen.TASK_LIST
                        }
                        else -> {
                            AnalyticsWrapper.RefreshedScreen.UNKNOWN
                        }
                    }
                    AnalyticsWrapper.logRefresh(refreshedScreen)
                    scheduleViewModel.getSchedules()
                }
            })

        // Select the tab and date requested by the intent extras
        intent?.apply {
            // A missing flag defaults to the workday tab: true gives position 0 and false gives
            // position 1. The tab is selected even when no date extra is present.
            val isWorkday = getBooleanExtra("extra_is_workday", true)
            val scheduleDate: String? =
                getStringExtra("extra_schedule_date")
            val tabPosition = if (isWorkday) 0 else 1
            (requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(tabPosition))?.select()
            scheduleDate?.let {
                // The date string is handed to the view model, which picks the matching schedule;
                // posting the tab position makes the combined observer redraw for that tab.
                scheduleViewModel.updateSelectedScheduleByDate(scheduleDate)
                scheduleViewModel.selectedTab.postValue(tabPosition)
                removeExtra("extra_schedule_date")
            }
        }
    }

    /**
     * Unregistering here, before super, pairs with the registration in onViewCreated, so
     * broadcasts stop reaching requireView once the view is gone.
     */
    override fun onDestroyView() {
        this.context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(broadcastReceiver)
        }
        super.onDestroyView()
    }

    override fun onResume() {
        // The title is set on every resume because the activity hosts other screens that set their
        // own titles.
        activity?.setTitle(R.string.schedule_title)

        // Skip refreshing while a workday or task process is running
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
        val isWorkdayInProcess =
            sharedPreference.getBoolean("preference_is_during_workday_process", false)
        val isTaskInProcess =
            sharedPreference.getBoolean("preference_is_during_task_process", false)
        if (isWorkdayInProcess || isTaskInProcess) {
            OLog.d(
                TAG,
                "Not is necessary to update schedule, workday is in progress"
            )
        } else {
            // Each resume refetches, unless either process flag is set in preferences.
            scheduleViewModel.getSchedules()
        }
        // The toggle reads the strip's current visibility rather than isDateCollapsed, so a
        // collapse still fading out, which is only GONE at the end of the animation, is treated as
        // expanded.
        requireView().findViewById<TextView>(R.id.text_view_month).setSafeOnClickListener {
            if (requireView().findViewById<RecyclerView>(R.id.recycler_view_dates).visibility == View.GONE) {
                AnalyticsWrapper.logScheduleCalendarAction(
                    AnalyticsWrapper.ScheduleCalendarAction.EXPAND
                )
                setDateCollapsed(false)
            } else {
                AnalyticsWrapper.logScheduleCalendarAction(
                    AnalyticsWrapper.ScheduleCalendarAction.COLLAPSE
                )
                setDateCollapsed(true)
            }
        }
        // isInMultiWindowMode exists only from API 24, hence the version check; in multi-window
        // mode the strip is collapsed on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && requireActivity().isInMultiWindowMode) {
            setDateCollapsed(true)
        }
        super.onResume()
    }

    /**
     * Stores the choice first, so a schedules emission during the animation respects it, then
     * fades the strip in or out.
     */
    private fun setDateCollapsed(collapsed: Boolean) {
        isDateCollapsed = collapsed
        val calendarRecyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_dates)
        // expand: show the dates and fade them in
        if (!collapsed) {
            calendarRecyclerView.visibility = View.VISIBLE

            // reference animation using alpha transition
            val expandAnimation = AlphaAnimation(0F, 1F)

            // configure the animation
            expandAnimation.interpolator = AccelerateInterpolator()

            // Expanding sets the strip to visible before starting the animation, because a GONE
            // view is not drawn and the 500 ms fade would not show.
            expandAnimation.duration = LONG_ANIM_TIME

            // set the animation and start it
            calendarRecyclerView.animation = expandAnimation

            calendarRecyclerView.startAnimation(calendarRecyclerView.animation)

        }
        // collapse: fade the dates out and hide them when done
        else {
            isDateCollapsed = true
            val calendarRecyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_dates)
            val collapseAnimation = AlphaAnimation(1F, 0F)
            collapseAnimation.interpolator = DecelerateInterpolator()
            collapseAnimation.duration = SHORT_ANIM_TIME

            // set the animation and add a listener to it
            calendarRecyclerView.animation = collapseAnimation
            // The strip stays laid out while it fades out over 250 ms and is only set to GONE when
            // the animation ends.
            calendarRecyclerView.animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    calendarRecyclerView.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animation?) {
                }

            })

            calendarRecyclerView.startAnimation(calendarRecyclerView.animation)

        }
    }

    /**
     * The goal item is added only when the app-wide goal feature is on and this fragment is
     * visible at the moment the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (MainApp.isGoalFeatureOn() && isVisible) {
            inflater.inflate(R.menu.goal_menu, menu)
        }
    }

    /**
     * The goal item opens MyGoalActivity and returns true to consume the event; other items go to
     * the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_goal -> {
                AnalyticsWrapper.logGoalMenuClick()
                val intent = Intent(context, MyGoalActivity::class.java)
                activity?.startActivity(intent)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Each schedules emission builds a new adapter over a mutable copy of the list, then reveals
     * the header, tabs and pager, hides the progress bar and stops any swipe refresh.
     */
    private fun setupScheduleDates() {
        observe(scheduleViewModel.schedulesResult) { schedules ->
            val recyclerViewDates: RecyclerView =
                requireView().findViewById(R.id.recycler_view_dates)
            scheduleAdapter = ScheduleAdapter(
                recyclerViewDates.context, schedules.toMutableList(),
                scheduleViewModel
            )
            recyclerViewDates.adapter = scheduleAdapter
            // The strip is only made visible when the user has not collapsed it, so a refresh
            // keeps the collapsed state.
            if (!isDateCollapsed) recyclerViewDates.visibility = View.VISIBLE
            recyclerViewDates.layoutManager =
                LinearLayoutManager(recyclerViewDates.context, LinearLayoutManager.HORIZONTAL, false)

            requireView().findViewById<ProgressBar>(R.id.progress_bar)?.progress = 100
            requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_view_month)?.visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.view_background)?.visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.view_margin)?.visibility = View.VISIBLE
            requireView().findViewById<TabLayout>(R.id.tab_layout)?.visibility = View.VISIBLE
            requireView().findViewById<ViewPager>(R.id.pager).visibility = View.VISIBLE

            // This is the clock-only check; the timezone-aware checks run from the selected
            // tab/schedule observer in onViewCreated.
            if (MainApp.enableClockWarning()) {
                updateClock()
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.schedule_fragment).isRefreshing =
                false
        }
    }

    /**
     * Observing with viewLifecycleOwner removes observers at onDestroyView, so a recreated view
     * does not get duplicate callbacks. It must be called only while the view exists, which is why
     * every call sits in onViewCreated or in code it runs.
     */
    private fun <T> Fragment.observe(liveData: LiveData<T>, block: (T) -> Unit) {
        liveData.observe(viewLifecycleOwner, Observer {
            block.invoke(it)
        })
    }

    //Clock is used by workday and task
    private fun updateClock() {
        // An unsynchronized clock stores WRONG_TIME and shows the warning without timezone text;
        // the synchronized branch only hides the warning and leaves the stored state as it was.
        if (!scheduleViewModel.isClockSynchronized()) {
            scheduleViewModel.setScheduleTimePreference(ClockState.WRONG_TIME)
            requireView().findViewById<Group>(R.id.group_clock).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.text_view_timezone).visibility =
                View.GONE
        } else {
            //Hide time warning
            requireView().findViewById<Group>(R.id.group_clock).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_view_timezone).visibility =
                View.GONE
        }
    }

    /**
     * The offset text is computed only when the workday's timezone differs; otherwise an empty
     * string is passed on.
     */
    private fun updateClock(workday: Workday) {
        val isTimeZoneSync = scheduleViewModel.getWorkdayManager.isTimeZoneSynchronized(
            workday
        )
        val textTimezone =
            if (isTimeZoneSync) {
                ""
            } else {
                getTimezoneText(workday.timezone)
            }
        handleClockVisibility(isTimeZoneSync, textTimezone)
    }

    /**
     * A task without a timezone is treated as UTC when building the offset text.
     */
    private fun updateClock(task: Task) {
        val isTimeZoneSync = scheduleViewModel.getTaskManager.isTimeZoneSynchronized(task)
        val textTimezone =
            if (isTimeZoneSync) {
                ""
            } else {
                getTimezoneText(task.timezone ?: "UTC")
            }
        handleClockVisibility(isTimeZoneSync, textTimezone)
    }

    /**
     * Uses the raw offset, so daylight saving is not included. A raw offset of -16200000 ms gives
     * -270 minutes, then 270, 4 hours and 30 minutes, so "GMT-04:30". An unknown id falls back to
     * GMT in TimeZone.getTimeZone and gives "GMT+00:00".
     */
    private fun getTimezoneText(timezoneId: String): String {
        val tz = TimeZone.getTimeZone(timezoneId)
        val offset = tz.rawOffset / 60000
        val dtOffset = abs(offset.toLong())
        val sign = if (offset >= 0) "+" else "-"
        return "GMT${sign}${(dtOffset / 60).toString().padStart(2, '0')}" +
                ":${(dtOffset % 60).toString().padStart(2, '0')}"
    }

    /**
     * A timezone mismatch wins over a clock mismatch. Timezone out of sync stores WRONG_TIMEZONE
     * and shows the offset text whatever the clock says; timezone in sync but clock wrong stores
     * WRONG_TIME without the text; both in sync stores SYNC and hides the warning. The stored
     * state later picks the dialog opened by a clock click.
     */
    private fun handleClockVisibility(isTimeZoneSync: Boolean, textTimezone: String) {
        val isClockSync = scheduleViewModel.isClockSynchronized()
        when {
            isTimeZoneSync && !isClockSync -> {
                scheduleViewModel.setScheduleTimePreference(ClockState.WRONG_TIME)
                requireView().findViewById<Group>(R.id.group_clock).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.text_view_timezone).visibility = View.GONE
            }
            !isTimeZoneSync -> {
                scheduleViewModel.setScheduleTimePreference(ClockState.WRONG_TIMEZONE)
                requireView().findViewById<Group>(R.id.group_clock).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.text_view_timezone).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.text_view_timezone).text = textTimezone
            }
            else -> {
                scheduleViewModel.setScheduleTimePreference(ClockState.SYNC)
                requireView().findViewById<Group>(R.id.group_clock).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.text_view_timezone).visibility = View.GONE
            }
        }
    }

    /**
     * The title gets the theme color across its full length. The positive button opens the system
     * date settings, and the negative one only dismisses the dialog.
     */
    internal fun onWrongTime() {
        var colorSpan = ForegroundColorSpan(
            context?.let {
                ContextCompat.getColor(
                    it,
                    R.color.theme_color
                )
            } ?: 0
        )
        context?.let {

            val title = resources.getText(R.string.workday_wrong_time_title)
            val spannableTitle = SpannableStringBuilder(title)
            spannableTitle.setSpan(colorSpan, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder(it).apply {
                setTitle(spannableTitle)
                setMessage(R.string.workday_wrong_time_description)
                setPositiveButton(R.string.workday_wrong_time_positive) { _, _ ->
                    startActivity(Intent(android.provider.Settings.ACTION_DATE_SETTINGS))
                }
                setNegativeButton(R.string.cancel_label) { _, _ ->
                    // User cancelled the dialog
                }
                show()
            }
        }

    }

    /**
     * This works like onWrongTime with timezone strings, and it reuses the same positive label and
     * date settings screen.
     */
    internal fun onWrongTimezone() {
        var colorSpan = ForegroundColorSpan(
            context?.let {
                ContextCompat.getColor(
                    it,
                    R.color.theme_color
                )
            } ?: 0
        )
        context?.let {
            val title = resources.getText(R.string.workday_wrong_timezone_title)
            val spannableTitle = SpannableStringBuilder(title)
            spannableTitle.setSpan(colorSpan, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder(it).apply {
                setTitle(spannableTitle)
                setMessage(R.string.workday_wrong_timezone_description)
                setPositiveButton(R.string.workday_wrong_time_positive) { _, _ ->
                    startActivity(Intent(android.provider.Settings.ACTION_DATE_SETTINGS))
                }
                setNegativeButton(R.string.cancel_label) { _, _ ->
                    // User cancelled the dialog
                }
                show()
            }
        }
    }


    /**
     * The cached flags are updated before deciding, so they already match preferences even if no
     * dialog ends up shown. For example, going from workday on and task off to workday off and
     * task on changes both flags, leaves one enabled, and gives the "schedule update" dialog.
     */
    private fun scheduleFeaturesChanges() {
        val sharedPreference =
            PreferenceManager.getDefaultSharedPreferences(context)

        val workdayEnabledBefore = isWorkdayEnabled
        isWorkdayEnabled = sharedPreference.getInt(
            "preference_work_day_status",
            FeatureRepository.WorkdayState.DISABLED.ordinal
        ) == FeatureRepository.WorkdayState.ENABLED.ordinal
        val changeInWorkday = isWorkdayEnabled != workdayEnabledBefore

        val taskEnabledBefore = isTaskEnabled
        isTaskEnabled = sharedPreference.getInt(
            "preference_task_status",
            FeatureRepository.TaskState.DISABLED.ordinal
        ) == FeatureRepository.TaskState.ENABLED.ordinal
        val changeInTask = isTaskEnabled != taskEnabledBefore

        when {
            // When both features change together, the result only asks whether anything is still
            // enabled: if so, the dialog offers a refresh; if not, it closes the screen.
            changeInWorkday && changeInTask -> {
                OLog.d(TAG, "Changes in task and workday")
                val title: String
                val message: String
                var isClose: Boolean
                if (isWorkdayEnabled || isTaskEnabled) {
                    OLog.d(TAG, "Schedule changed")
                    title = resources.getString(R.string.schedule_update_title)
                    message = resources.getString(R.string.schedule_update_message)
                    isClose = false
                } else {
                    OLog.d(TAG, "Schedule disabled")
                    title = resources.getString(R.string.schedule_disabled)
                    message = resources.getString(R.string.schedule_closed_message)
                    isClose = true
                }
                showDialogScheduleFeature(title, message, isClose)

            }
            // When only workday changes, enabling it gives the enabled message. Disabling it
            // closes the screen if task is also off, or shows the workday-disabled message with a
            // refresh if task remains on.
            changeInWorkday -> {
                OLog.d(TAG, "Changes only in workday")
                val title: String
                val message: String
                var isClose: Boolean
                if (isWorkdayEnabled) {
                    OLog.d(TAG, "Workday enabled")
                    title = resources.getString(R.string.schedule_enabled)
                    message = resources.getString(R.string.schedule_workday_enabled_message)
                    isClose = false
                } else {
                    if (!isTaskEnabled) {
                        title = resources.getString(R.string.schedule_disabled)
                        message = resources.getString(R.string.schedule_closed_message)
                        isClose = true
                    } else {
                        OLog.d(TAG, "Workday disabled")
                        title = resources.getString(R.string.schedule_workday_disabled)
                        message = resources.getString(R.string.schedule_disable_message)
                        isClose = false
                    }
                }
                showDialogScheduleFeature(title, message, isClose)
            }
            // This branch mirrors the workday-only one, with the roles of task and workday
            // swapped; when neither flag changed, no branch matches and nothing is shown.
            changeInTask -> {
                OLog.d(TAG, "Changes only in task")
                val title: String
                val message: String
                var isClose: Boolean
                if (isTaskEnabled) {
                    OLog.d(TAG, "Task enabled")
                    title = resources.getString(R.string.schedule_enabled)
                    message = resources.getString(R.string.schedule_task_enabled_message)
                    isClose = false
                } else {
                    if (!isWorkdayEnabled) {
                        title = resources.getString(R.string.schedule_disabled)
                        message = resources.getString(R.string.schedule_closed_message)
                        isClose = true
                    } else {
                        OLog.d(TAG, "Task disabled")
                        title = resources.getString(R.string.schedule_task_disabled)
                        message = resources.getString(R.string.schedule_disable_message)
                        isClose = false
                    }
                }
                showDialogScheduleFeature(title, message, isClose)
            }
        }
    }

    /**
     * isClose decides the positive action: OK pops the activity's back stack to leave the schedule
     * screen, while the refresh button refetches and rebuilds the tabs. Because of the
     * dialogOpened guard, a second request while one dialog is open is dropped, even though its
     * flags were already applied.
     */
    private fun showDialogScheduleFeature(title: String, message: String, isClose: Boolean) {
        val colorSpan = ForegroundColorSpan(
            context?.let {
                ContextCompat.getColor(
                    it,
                    R.color.theme_color
                )
            } ?: 0
        )
        context?.let {
            val spannableScheduleDisable = SpannableStringBuilder(title)
            spannableScheduleDisable.setSpan(
                colorSpan,
                0,
                title.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            AlertDialog.Builder(it).apply {
                setTitle(spannableScheduleDisable)
                setMessage(message)
                // When all features are off, there are no pages to show, so the only choice
                // offered is to leave.
                if (isClose) {
                    setPositiveButton(R.string.ok_label) { _, _ ->
                        activity?.getSupportFragmentManager()?.popBackStack()
                        dialogOpened = false
                    }
                } else {
                    setPositiveButton(R.string.schedule_refresh_now) { dialog, _ ->
                        scheduleViewModel.getSchedules()
                        // The spinner started here is cleared by the schedulesResult observer when
                        // the refetch delivers data; updateTabs then rebuilds the pages from the
                        // new flags.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.schedule_fragment).isRefreshing =
                            true
                        updateTabs()
                        dialogOpened = false
                    }
                }
                // dialogOpened lets only one feature dialog show at a time. It is cleared when
                // the shown dialog is dismissed in any way.
                setOnDismissListener { dialogOpened = false }
                if (!dialogOpened) {
                    dialogOpened = true
                    show()
                }
            }
        }
    }


    /**
     * This rebuilds the pager from scratch. Workday is added before task, so when both are enabled
     * workday is position 0 and task is position 1. The position of the tab selected before the
     * rebuild is captured first so it can be selected again afterwards.
     */
    internal fun updateTabs() {
        // If the rebuilt pager has fewer tabs than the old position, or no tab was selected,
        // giving -1, getTabAt returns null and nothing is selected explicitly.
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        val tabSelected = tabLayout?.selectedTabPosition

        // Clearing first means that disabling a feature removes its page; with both features off,
        // the adapter stays empty.
        schedulePagerAdapter.clearAll()
        if (isWorkdayEnabled) {
            // Each rebuild creates new page fragments that share this fragment's view model, so
            // they see the same schedules and selection.
            val workdayFragment = WorkdayFragment(scheduleViewModel)
            schedulePagerAdapter.addFragment(
                workdayFragment,
                getString(R.string.menu_work_day)
            )
        }
        if (isTaskEnabled) {
            val taskFragment =
                TaskFragment(scheduleViewModel)
            schedulePagerAdapter.addFragment(
                taskFragment,
                getString(R.string.menu_task)
            )
        }
        val viewPager = requireView().findViewById<ViewPager>(R.id.pager)
        // Setting the adapter again makes the pager drop its old pages and load the new list.
        viewPager.adapter = schedulePagerAdapter
        // setupWithViewPager recreates the tabs from the adapter's page titles, which is why the
        // selection captured above must be applied again afterwards.
        tabLayout?.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager))
        tabSelected?.let { tabLayout?.getTabAt(it)?.select() }
    }

}
