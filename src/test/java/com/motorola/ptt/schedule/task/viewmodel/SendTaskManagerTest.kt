/*
 * Checks that SendTaskManager sends a task's working status and an activity's text evidence, and
 * that the server keeps them. Each test signs in through SignedInRest, loads the seeded task via
 * TaskRepository, and listens on RxBus for the activity update's status code. The local database
 * is then wiped and the task loaded again, so the event read back can only have come from the
 * server.
 */
package com.motorola.ptt.schedule.task.viewmodel

import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskActivityRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskRepository
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SendTaskManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()

    @Before
    fun signIn() = SignedInRest.start(SignedInRest.USER)

    @After
    fun stop() = SignedInRest.stop()

    /**
     * Observes the repository's task list and records the first task with this title that meets
     * the condition; each emission replaces found, and the method returns once a match has been
     * seen.
     */
    private fun shelfCheck(condition: (Task) -> Boolean): Task {
        var found: Task? = null
        // The seed's task is today's in the company's zone: the days around the device's today hold it.
        TaskRepository(app).getTaskBetweenDate(today.minusDays(1).toString(), today.plusDays(1).toString()).observeForever { tasks ->
            found = tasks.firstOrNull { it.title == "Shelf check" && condition(it) }
        }
        awaitUntil { found != null }
        return found!!
    }

    @Test
    fun aStartedTaskReportsAnActivityAndTheServerKeepsIt() {
        val task = shelfCheck { true }
        val manager = SendTaskManager(app)
        val statuses = mutableListOf<Int?>()
        val subscription = RxBus.listen(TaskActivityRxEvent.EventUpdateTaskActivity::class.java)
            .subscribe { statuses += it.statusCode }
        // The first activity with TEXT evidence is the one reported; its remote id finds it again
        // after the reload.
        val counting = task.activities.first { it.evidenceType == TaskActivityEvidenceType.TEXT }
        val finished = System.currentTimeMillis()

        manager.updateTaskEvent(TaskEvent(status = TaskStatus.WORKING, timestamp = finished, taskId = task.id,
            remoteTaskId = task.remoteId))
        manager.updateTaskActivity(counting, TaskActivityEvent(finishTimestamp = finished,
            remoteActivityId = counting.remoteId, nextActivityStatus = TaskActivityStatus.CHECKED,
            evidence = TaskActivityEvidence(TaskActivityEvidenceType.TEXT, "12 facings"), activityId = counting.id))
        // The list must equal exactly one 200, so a second update or another code keeps the wait
        // going.
        awaitUntil { statuses == listOf(200) }
        subscription.dispose()

        // Another device (an empty database) reads the task back from the server.
        onWorker { AppDatabase.getInstance(app).clearAllTables() }
        // Waits for a copy whose status is WORKING, the status sent above.
        val again = shelfCheck { it.taskStatus == TaskStatus.WORKING }
        // single requires exactly one event on that activity.
        val event = again.activities.first { it.remoteId == counting.remoteId }.events.single()
        assertEquals("12 facings", event.evidence?.evidence)
        assertEquals(finished, event.finishTimestamp)
        assertEquals(TaskActivityStatus.CHECKED, event.nextActivityStatus)
    }
}
