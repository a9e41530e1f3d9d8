/*
 * Opens the schedule on its task tab and drives the screens reached from it. Construction opens
 * MainActivity through SchedulePortal and waits until the task list is visible and non-empty, so
 * later calls can assume rows exist. Robolectric only records screens opened by taps as intents;
 * details, progress and nextScreen build those into activities. backToSchedule pauses and resumes
 * the main activity so the tab loads the day again, and the tab and its list are looked up afresh
 * on each access.
 */
package com.motorola.ptt.schedule.task.view

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SchedulePortal
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.row
import com.motorola.ptt.repository.SignedInRest.tap
import com.motorola.ptt.schedule.view.ScheduleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The task tab of the schedule as the user reaches it (from the task notification), and the
 * screens it opens.
 */
class TaskScreens {
    /**
     * Declared before init, which reads it through tab; only the controller half of openSchedule's
     * pair is kept.
     */
    val main: ActivityController<MainActivity> = SchedulePortal.openSchedule(tasks = true).first

    init {
        // An adapter not yet set counts as 0 items, which keeps the wait going instead of failing
        // on null.
        SchedulePortal.settle({ tab }) { tasks.visibility == View.VISIBLE && tasks.adapter?.itemCount ?: 0 > 0 }
    }

    /** Looked up each time: the schedule rebuilds its tabs when the day's forms arrive. */
    val tab: TaskFragment
        get() = main.get().supportFragmentManager.fragments.filterIsInstance<ScheduleFragment>()
            .last { it.view != null }.childFragmentManager.fragments.filterIsInstance<TaskFragment>()
            .last { it.view != null }

    /**
     * Read through tab, which takes the last ScheduleFragment and TaskFragment that still have a
     * view, so after a rebuild the new list is found.
     */
    val tasks: RecyclerView get() = tab.requireView().findViewById(R.id.recycler_view_tasks)!!

    /** The screen the last tap opened. */
    fun nextScreen(): Intent = shadowOf(main.get()).nextStartedActivity!!

    /**
     * Runs the progress screen the intent opens, `meanwhile` acting on it (a location fix), until it
     * shows how the sending went; returns the line it shows (the event or the error) and the
     * screen.
     */
    fun progress(intent: Intent, meanwhile: (TaskProgressActivity) -> Unit = {}): Pair<String, TaskProgressActivity> {
        assertEquals(TaskProgressActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(TaskProgressActivity::class.java, intent).setup()
        val progress = controller.get()
        // meanwhile runs after setup but before the wait, so a location reaches a screen still
        // waiting for one.
        meanwhile(progress)
        // The check image marks the end of the sending, whether it worked or not.
        awaitUntil { progress.findViewById<ImageView>(R.id.image_view_check)!!.visibility == View.VISIBLE }
        val error = progress.findViewById<TextView>(R.id.text_view_error)!!
        // A visible error wins; otherwise the event line is returned, so callers get one line
        // either way.
        val line = if (error.visibility == View.VISIBLE) error.text
        else progress.findViewById<TextView>(R.id.text_view_event)!!.text
        return line.toString() to progress
    }

    /** Closes a progress screen with its button. */
    fun close(progress: TaskProgressActivity) {
        tap(progress.findViewById<Button>(R.id.btn_understand)!!)
        assertTrue(progress.isFinishing)
    }

    /** Back on the schedule, which fetches the day again; waits for the task to show this status. */
    fun backToSchedule(title: String, status: Int) {
        main.pause().resume()
        // Polls until some row has both the title and the status text, resolved through the tab.
        SchedulePortal.settle({ tab }) {
            (0 until (tasks.adapter?.itemCount ?: 0)).map { tasks.row(it) }.any {
                it.findViewById<TextView>(R.id.text_view_task_title)!!.text == title &&
                    it.findViewById<TextView>(R.id.text_view_task_status)!!.text == tab.getString(status)
            }
        }
    }

    /** Taps the day's task with this title and opens its details. */
    fun details(title: String): TaskDetailsActivity {
        // first fails if no row has the title, and takes the topmost row if several do.
        val position = (0 until tasks.adapter!!.itemCount).first {
            tasks.row(it).findViewById<TextView>(R.id.text_view_task_title)!!.text == title
        }
        tap(tasks.row(position))
        return Robolectric.buildActivity(TaskDetailsActivity::class.java, nextScreen()).setup().get()
    }
}
