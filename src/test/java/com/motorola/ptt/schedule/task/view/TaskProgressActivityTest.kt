package com.motorola.ptt.schedule.task.view

import android.widget.Button
import com.motorola.ptt.R
import com.motorola.ptt.schedule.SignedInPortal
import com.motorola.ptt.schedule.tap
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TaskProgressActivityTest {

    @After
    fun signOut() = SignedInPortal.stop()

    @Test
    fun explore() {
        ShadowLog.stream = System.out
        SignedInPortal.start()
        val screens = TaskScreens()
        val details = screens.details("Shelf check")
        details.findViewById<Button>(R.id.button_task_action)!!.tap()
        val progress = Robolectric.buildActivity(TaskProgressActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        println("EVENT " + progress.findViewById<android.widget.TextView>(R.id.text_view_event)!!.text)
    }
}
