/*
 * Tests how queued task work is sent to a RecordingServer, whose URL is written into the workday
 * server address preference before each test. The first test takes the active network away and
 * finishes an activity, then checks that nothing was sent and the event is pending. It then
 * restores the network, sends the pending events and checks both the request body and the database
 * afterwards. The second test seeds two pending task events, the first pointing at a photo file
 * that does not exist, and checks that one request still reaches the server. Database reads and
 * writes go through onWorker.
 */
package com.motorola.ptt.schedule.task.repository

import android.content.Context
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.schedule.RecordingServer
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskActivityRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so AppDatabase.getInstance is asked again on every use.
     */
    private val db get() = AppDatabase.getInstance(app)

    @Test
    fun anActivityFinishedOfflineIsSentLaterAndMarkedSent() {
        RecordingServer().use { server ->
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_workday_server_address", server.url).commit()
            // The activity is returned with the id assigned by its insert. That id later links the
            // event to it and looks it up again.
            val activity = onWorker {
                val taskId = db.taskDao().insert(Task(remoteId = 9, date = "2024-05-02"))
                TaskActivity(remoteId = 1, taskId = taskId, remoteTaskId = 9, evidenceType = TaskActivityEvidenceType.NONE)
                    .apply { id = db.taskActivityDao().insert(this) }
            }
            val repository = TaskActivityRepository(app)
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The current network is kept so it can be restored after the offline step.
            val online = connectivity.activeNetworkInfo

            // A null active network makes the device look offline while the event is sent.
            shadowOf(connectivity).setActiveNetworkInfo(null)
            runBlocking {
                repository.sendTaskActivity(activity, listOf(TaskActivityEvent(
                    finishTimestamp = 1000, remoteActivityId = 1, nextActivityStatus = TaskActivityStatus.FINISHED,
                    evidence = TaskActivityEvidence(TaskActivityEvidenceType.NONE), activityId = activity.id)))
            }
            assertTrue(server.requests.isEmpty())
            assertEquals(1, onWorker { db.taskActivityEventDao().selectPendingTaskActivityEvents() }.size)
            // Three signs that the event was queued: no request reached the server, one pending
            // row is stored, and the repository's pending flag is set.
            assertTrue(TaskEventRepository.hasPendingEvents)

            shadowOf(connectivity).setActiveNetworkInfo(online)
            // Sending pending events after the network returns is what produces the single request
            // checked below.
            onWorker { repository.sendPendingTaskActivityEvents() }

            // single requires exactly one recorded request. Each request is a pair of the method
            // and path line and the body.
            val (request, body) = server.requests.single()
            assertEquals("POST /task/9/activity-event", request)
            // The body is a JSON array holding one event. Its finishedAt of 1000 comes from
            // finishTimestamp, and its activityId of 1 comes from remoteActivityId.
            val sent = JsonParser.parseString(body).asJsonArray.single().asJsonObject
            assertEquals(1L, sent["activityId"].asLong)
            assertEquals(1000L, sent["finishedAt"].asLong)
            assertEquals("NONE", sent["evidence"].asJsonObject["type"].asString)
            assertTrue(onWorker { db.taskActivityEventDao().selectPendingTaskActivityEvents() }.isEmpty())
            // After a successful send no event is pending, and the stored activity's status is
            // CHECKED, although the event asked for FINISHED.
            assertEquals(TaskActivityStatus.CHECKED, onWorker { db.taskActivityDao().selectById(activity.id) }?.status)
        }
    }

    /** A start whose photo is gone fails alone: the task's end, queued after it, is still sent. */
    @Test
    fun aPendingStartWithoutItsPhotoLeavesTheRestOfTheQueueToBeSent() {
        RecordingServer().use { server ->
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_workday_server_address", server.url).commit()
            onWorker {
                val taskId = db.taskDao().insert(Task(remoteId = 9, date = "2024-05-02"))
                db.taskEventDao().insert(listOf(
                    TaskEvent(timestamp = 1000, status = TaskStatus.WORKING, photoEvidence = "/gone.jpg", pending = true,
                        taskId = taskId, remoteTaskId = 9),
                    TaskEvent(timestamp = 2000, status = TaskStatus.DONE, pending = true, taskId = taskId, remoteTaskId = 9)))
            }
            // This call is not wrapped in onWorker, and its effect is awaited on the server's side
            // rather than checked at once.
            TaskEventRepository(app).sendPendingTaskEvents()
            awaitUntil { server.requests.isNotEmpty() }
            // The one recorded request is a POST to the task's event path. The event with the
            // missing photo did not stop it.
            assertEquals("POST /task/9/event", server.requests.single().first)
        }
    }
}
