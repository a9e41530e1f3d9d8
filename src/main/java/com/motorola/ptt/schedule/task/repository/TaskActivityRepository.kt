/*
 * Keeps task activities and their events in the local database, stores photo evidence as files in
 * app storage and sends activity events to the remote task API. sendTaskActivity posts events,
 * marks them pending according to the outcome, merges them into the activity, saves it through
 * insertTaskActivities and reports a status code on RxBus. insertTaskActivities writes activities
 * first to get their ids, gives those ids to the events, swaps remote photo URLs for local file
 * paths through saveActivityEvidence, and then writes the events. sendPendingTaskActivityEvents
 * sends stored pending events again, one event per call.
 */
package com.motorola.ptt.schedule.task.repository

import android.app.Application
import android.graphics.Bitmap
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskActivityRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.api.TaskApi
import com.motorola.ptt.schedule.task.dao.TaskActivityDao
import com.motorola.ptt.schedule.task.dao.TaskActivityEventDao
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import com.motorola.ptt.util.mergeWith
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TaskActivityRepository(
    application: Application
) : BaseRepository(application = application) {

    private val taskActivityDao: TaskActivityDao = AppDatabase.getInstance(application).taskActivityDao()
    private val taskActivityEventDao: TaskActivityEventDao = AppDatabase.getInstance(application).taskActivityEventDao()
    /**
     * The API client is built once per repository, using the HTTP client inherited from
     * BaseRepository.
     */
    private val api: TaskApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TaskApi::class.java)

    companion object {
        const val TAG = "TaskActivityRepository"
        // Both codes are negative, so in statusCode they cannot be confused with HTTP status
        // codes.
        const val NO_INTERNET = -2
        const val DEFAULT_ERROR = -1
        private const val PHOTO_EXTENSION = "jpg"
        private const val TASK_ACTIVITY_EVIDENCE_BASE_PATH = "/task/activity/evidence"
        val evidenceDirectory = "${MainApp.getInstance()?.filesDir?.absolutePath}$TASK_ACTIVITY_EVIDENCE_BASE_PATH"

        // For example, remoteActivityId 42 with the default extension gives "/activityId42.jpg".
        fun getFileName(remoteActivityId: Long?, extension: String = PHOTO_EXTENSION): String =
            "/activityId$remoteActivityId.$extension"

        fun getEvidencePath(event: TaskActivityEvent): String {
            // The extension is the text after the last dot, so "a/b.png" with remoteActivityId 7
            // maps to evidenceDirectory plus "/activityId7.png". If there is no dot, the whole
            // string is used. "jpg" is used only when the evidence is null.
            val extension = event.evidence?.evidence?.split(".")?.last() ?: PHOTO_EXTENSION
            return evidenceDirectory + getFileName(event.remoteActivityId, extension)
        }

    }

    /**
     * Runs on the IO dispatcher and returns nothing, so callers learn the outcome only from the
     * RxBus event published at the end.
     */
    suspend fun sendTaskActivity(
        taskActivity: TaskActivity,
        activityEvents: List<TaskActivityEvent>
    ) = withContext(Dispatchers.IO) {


        val taskActivityEventRequestList =
            activityEvents.map { it.toTaskActivityEventRequest() }

        // With no remote task id, the function returns here: nothing is sent, saved or published.
        val remoteTaskId =
            taskActivity.remoteTaskId ?: return@withContext

        val call = api.updateActivity(
            remoteTaskId = remoteTaskId,
            activityEvents = taskActivityEventRequestList
        )

        // When offline, the call is never executed. The events are flagged pending and the shared
        // hasPendingEvents flag is set.
        val status = if (!NetworkUtils.isNetworkConnected(MainApp.getInstance())) {
            TaskEventRepository.hasPendingEvents = true
            activityEvents.forEach {
                it.isPending = true
            }
            NO_INTERNET
        } else {
            var exception: IOException? = null
            // Only IOException is caught here. Any other exception from execute leaves this
            // function.
            val response = try {
                OLog.d(TAG, "Request: ${call.request()}")
                call.execute()
            } catch (e: IOException) {
                exception = e
                null
            }

            if (exception != null) {
                OLog.d(TAG, "Failure to send TaskActivityEvent: ${exception.message}")
            }

            // Every response yields its HTTP code, error codes included. Only a successful
            // response clears isPending, and an exception yields DEFAULT_ERROR.
            response?.let {
                if (it.isSuccessful) {
                    OLog.d(TAG, "TaskActivityEvent sent successfully")
                    activityEvents.forEach {
                        it.isPending = false
                    }
                } else {
                    OLog.d(TAG, "Occurred an error to send TaskActivityEvent: ${it.message()}")
                }
                it.code()
            } ?: DEFAULT_ERROR
        }

        // The status becomes CHECKED whatever the send result was, so failed events are still
        // stored with the activity.
        taskActivity.status = TaskActivityStatus.CHECKED
        taskActivity.events = taskActivity.events.mergeWith(activityEvents) { it.finishTimestamp }

        // Any storage failure is swallowed and turned into the -3 code below.
        val insertedActivity =
            try {
                insertTaskActivities(listOf(taskActivity))[0]
            } catch (e: Exception) {
                null
            }

        // -3 signals that the activity could not be stored locally
        val resultCode = if (insertedActivity != null) status else -3

        // When storage failed, subscribers receive a null activity together with -3.
        RxBus.publish(
            TaskActivityRxEvent.EventUpdateTaskActivity(
                taskActivity = insertedActivity,
                statusCode = resultCode
            )
        )
    }

    /**
     * Each activity's events are loaded in a separate query. Activities without a local id keep
     * whatever events they already held.
     */
    fun getFromTaskId(
        taskId: Long
    ): List<TaskActivity> = taskActivityDao.selectByTaskId(taskId).apply {
        forEach { taskActivity ->
            taskActivity.id?.let {
                taskActivity.events = taskActivityEventDao.selectByActivityId(it)
            }
        }
    }

    fun insertTaskActivities(
        taskActivities: List<TaskActivity>
    ): List<TaskActivity> {

        // Activities are paired with the returned row ids by position, and each activity object
        // gets its id in place.
        taskActivities.zip(
            taskActivityDao.insert(taskActivities)
        ).forEach { (taskActivity, activityId) ->
            taskActivity.id = activityId
            // return@forEach skips only the evidence handling for one event. That event is still
            // inserted below.
            taskActivity.events.forEach { event ->
                event.activityId = activityId

                val evidenceUrl = event.evidence?.evidence
                val remoteTaskId = taskActivity.remoteTaskId
                if (remoteTaskId == null || evidenceUrl.isNullOrBlank())
                    return@forEach

                // Photos already stored on the device are not downloaded again
                if (event.evidence?.type == TaskActivityEvidenceType.PHOTO &&
                    !evidenceUrl.contains("data/user")
                ) {
                    // If the download yields no bitmap, saveActivityEvidence returns the original
                    // string, so the evidence stays unchanged.
                    event.evidence?.evidence =
                        saveActivityEvidence(event, remoteTaskId)
                }
            }

            // Events are written only after activityId and the evidence path are set, so the
            // stored rows carry both.
            taskActivity.events.zip(taskActivityEventDao.insert(taskActivity.events))
                .forEach { (event, eventId) ->
                    event.id = eventId
                }
        }

        return taskActivities
    }

    /**
     * Unlike insertTaskActivities, this writes only the activity row and downloads any photo
     * evidence when monitoring. A missing remote task id becomes 0, which is used only to fill the
     * URL placeholder.
     */
    fun insertTaskActivity(
        taskActivity: TaskActivity,
        isMonitoring: Boolean
    ) {

        if (isMonitoring) {
            taskActivity.events.forEach { event ->
                if (event.evidence?.type == TaskActivityEvidenceType.PHOTO) {
                    event.evidence?.evidence = saveActivityEvidence(
                        event,
                        taskActivity.remoteTaskId ?: 0L
                    )
                }
            }
        }

        taskActivityDao.insert(taskActivity)
    }

    /**
     * Same evidence handling as insertTaskActivity, followed by an update instead of an insert.
     */
    fun updateTaskActivity(
        taskActivity: TaskActivity,
        isMonitoring: Boolean
    ) {

        if (isMonitoring) {
            taskActivity.events.forEach { event ->
                if (event.evidence?.type == TaskActivityEvidenceType.PHOTO) {
                    event.evidence?.evidence = saveActivityEvidence(
                        event,
                        taskActivity.remoteTaskId ?: 0L
                    )
                }
            }
        }
        taskActivityDao.update(taskActivity)
    }

    /**
     * Returns the local file path when a bitmap was fetched, the original evidence string when it
     * was not, and null when the event has no evidence.
     */
    private fun saveActivityEvidence(event: TaskActivityEvent, remoteTaskId: Long): String? {
        var filePath: String? = null
        event.evidence?.evidence?.let { imageUrl ->
            var urlToRead = imageUrl

            // Relative evidence paths are resolved against the configured evidence URL
            if (!imageUrl.contains("http")) {
                // The stored URL template has its :taskId and :activityId placeholders replaced.
                // With task 5 and remote activity 9, both become 5 and 9 before imageUrl is
                // appended.
                val baseUrl = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                    .getString("preference_evidence_activity_url", "")
                    ?.replace(":taskId", remoteTaskId.toString())
                    ?.replace(":activityId", event.remoteActivityId.toString())
                urlToRead = baseUrl + imageUrl
            }

            val image = ImageUtils.getBitmapFromURL(urlToRead)

            val evidenceDir = File(evidenceDirectory)
            // mkdirs creates the evidence directory on first use and does nothing if it already
            // exists.
            evidenceDir.mkdirs()

            val evidencePath = getEvidencePath(event)
            filePath = if (image != null) evidencePath else imageUrl
            image?.let {
                saveEvidenceImage(it, evidencePath)
            }
            OLog.d(TAG, "Task activity event evidence from server:${imageUrl.split("/").last()}, " +
                    "\n Saved on path:${filePath}")
        }
        return filePath
    }

    /**
     * Always writes JPEG at quality 100, whatever extension the path carries. IOExceptions are
     * printed and not passed to the caller.
     */
    private fun saveEvidenceImage(image: Bitmap, imgPath: String) {
        try {
            val fOut = FileOutputStream(imgPath)
            image.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.close()
            fOut.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * With no taskId, every pending event is grouped by its activity. With a taskId, only that
     * task's activities are checked. Each event goes through sendTaskActivity on its own, so each
     * event causes its own request, database write and RxBus event.
     */
    fun sendPendingTaskActivityEvents(
        taskId: Long? = null
    ) {
        if (taskId == null) {
            val taskActivityEvents = mutableMapOf<Long?, MutableList<TaskActivityEvent>>().apply {
                taskActivityEventDao.selectPendingTaskActivityEvents().forEach {
                    // getOrPut collects events that share an activityId into one list.
                    getOrPut(it.activityId) { mutableListOf() }.add(it)
                }
            }

            taskActivityEvents.toList().forEachParallel { (activityId, taskActivityEventList) ->

                val taskActivity = taskActivityDao.selectById(activityId) ?: return@forEachParallel

                taskActivity.id ?: return@forEachParallel

                taskActivityEventList.forEach {
                    sendTaskActivity(taskActivity, listOf(it))
                }
            }
        } else {
            taskActivityDao.selectByTaskId(taskId).forEachParallel { taskActivity ->

                val activityId = taskActivity.id ?: return@forEachParallel

                // Pending events are looked up per activity, using the local id checked just
                // above.
                val pendingEvents = taskActivityEventDao.selectPendingTaskActivityEvents(
                    activityId
                )
                pendingEvents.forEach {
                    sendTaskActivity(taskActivity, listOf(it))
                }
            }
        }
    }
}
