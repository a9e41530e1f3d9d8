package com.motorola.ptt.schedule.task.view

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SignedInPortal
import com.motorola.ptt.schedule.awaitUntil
import com.motorola.ptt.schedule.row
import com.motorola.ptt.schedule.tap
import com.motorola.ptt.schedule.view.ScheduleFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The task tab of the schedule as the user reaches it (from the task notification), and the
 * screens it opens.
 */
class TaskScreens {
    val main: ActivityController<MainActivity> = SignedInPortal.openSchedule(tasks = true).first

    init {
        awaitUntil { tasks.adapter?.itemCount ?: 0 > 0 }
    }

    /** Looked up each time: the schedule rebuilds its tabs when the day's forms arrive. */
    val tab: TaskFragment
        get() = main.get().supportFragmentManager.fragments.filterIsInstance<ScheduleFragment>()
            .last { it.view != null }.childFragmentManager.fragments.filterIsInstance<TaskFragment>()
            .last { it.view != null }

    val tasks: RecyclerView get() = tab.requireView().findViewById(R.id.recycler_view_tasks)!!

    /** The screen the last tap opened. */
    fun nextScreen(): Intent = shadowOf(main.get()).nextStartedActivity!!

    /** Taps the day's task with this title and opens its details. */
    fun details(title: String): TaskDetailsActivity {
        val position = (0 until tasks.adapter!!.itemCount).first {
            tasks.row(it).findViewById<TextView>(R.id.text_view_task_title)!!.text == title
        }
        tasks.row(position).tap()
        return Robolectric.buildActivity(TaskDetailsActivity::class.java, nextScreen()).setup().get()
    }
}
