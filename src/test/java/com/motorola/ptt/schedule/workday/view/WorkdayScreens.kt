/*
 * Wraps the schedule's main activity for the workday tests. Constructing it opens the schedule
 * through SchedulePortal and waits until the workday tab shows its action button. Tests then use
 * tab and action, which are looked up anew on every access. They open screens with report or
 * nextScreen, run the progress screen with progress, and bring the main screen back with
 * backToSchedule. Every started screen is read from the same main controller's shadow. Each
 * nextScreen call takes one entry off that queue, so calls must match taps one for one.
 */
package com.motorola.ptt.schedule.workday.view

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.row
import com.motorola.ptt.repository.SignedInRest.tap
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The workday tab of the schedule as the user reaches it, and the screens it opens.
 */
class WorkdayScreens {
    /**
     * Only the activity controller of the returned pair is kept; it is what later pause and resume
     * calls act on.
     */
    private val main: ActivityController<MainActivity> = SchedulePortal.openSchedule().first

    init {
        // settle is given a lookup of the tab rather than a fragment, so it can read the tab again
        // while the schedule replaces its fragments.
        SchedulePortal.settle({ tab }) { action.visibility == View.VISIBLE }
    }

    /**
     * Looked up each time: the main screen opens a new schedule on each return (the notification's
     * extra stays in its intent), and the schedule rebuilds its tabs when the day's forms arrive.
     */
    val tab: WorkdayFragment
        get() = main.get().supportFragmentManager.fragments.filterIsInstance<ScheduleFragment>()
            .last { it.view != null }.childFragmentManager.fragments.filterIsInstance<WorkdayFragment>()
            .last { it.view != null }

    val action: Button get() = tab.requireView().findViewById(R.id.button_workday_action)!!

    /** The screen the last tap opened. */
    fun nextScreen(): Intent = shadowOf(main.get()).nextStartedActivity!!

    /** Taps a row of the report sheet and returns the screen it opens. */
    fun report(title: Int): Intent {
        // The report sheet must be the latest dialog; the cast throws if any other dialog was
        // shown after the tap.
        tap(tab.requireView().findViewById<Button>(R.id.button_workday_report)!!)
        val sheet = com.google.android.material.bottomsheet.BottomSheetDialog::class.java.cast(
            org.robolectric.shadows.ShadowDialog.getLatestDialog())!!
        val rows = sheet.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view_report)!!
        // first throws when no row's description equals the requested title, so a missing report
        // option fails here.
        val position = (0 until rows.adapter!!.itemCount).first {
            rows.row(it).findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)!!.text ==
                tab.getString(title)
        }
        // Each row has a click listener of its own, so no wait is needed before the tap.
        rows.row(position).performClick()
        return nextScreen()
    }

    /**
     * Runs the progress screen until it shows how the sending went, and returns the line it shows
     * (the event and its time, or the error).
     */
    fun progress(intent: Intent): String {
        // The check mark is awaited whether sending succeeded or failed; only then is the error
        // view read to decide which text is the result.
        val controller = Robolectric.buildActivity(WorkdayProgressActivity::class.java, intent).setup()
        val progress = controller.get()
        awaitUntil { progress.findViewById<ImageView>(R.id.image_view_check)!!.visibility == View.VISIBLE }
        val error = progress.findViewById<TextView>(R.id.text_view_error)!!
        val line = if (error.visibility == View.VISIBLE) error.text
        else progress.findViewById<TextView>(R.id.text_view_event)!!.text
        // Tapping the understand button may finish the screen, and only in that case is the
        // controller taken on through pause, stop and destroy.
        tap(progress.findViewById<Button>(R.id.btn_understand)!!)
        if (progress.isFinishing) controller.pause().stop().destroy()
        return line.toString()
    }

    /** Back on the schedule, which fetches the week again; waits until the action button is as expected. */
    fun backToSchedule(expected: (Button) -> Boolean) {
        // Pausing and resuming the main activity stands in for the user returning to it from the
        // report screens.
        main.pause().resume()
        SchedulePortal.settle({ tab }) { expected(action) }
    }
}
