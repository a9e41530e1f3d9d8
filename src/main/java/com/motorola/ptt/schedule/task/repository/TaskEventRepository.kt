/*
 * Sends task status updates to a remote task API through Retrofit, and keeps events that fail for
 * network reasons in the local database so they can be sent again later. updateTaskEvent builds a
 * request with makeTaskEventRequest and enqueues it. Its callback routes to handleSuccess,
 * handleError or handleFailure, which all end by saving the event with a pending flag and
 * publishing TaskRxEvent.EventUpdateTask on RxBus, carrying either the HTTP code or a negative
 * local code. sendPendingTaskEvents reloads the pending events and resends them with blocking
 * calls. insertTaskEvents downloads photo evidence into app storage before storing the events it
 * is given. Pending state is tracked both in the shared companion flag hasPendingEvents and in a
 * shared preference.
 */
package com.motorola.ptt.schedule.task.repository

import android.app.Application
import android.graphics.Bitmap
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.TaskRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.api.TaskApi
import com.motorola.ptt.schedule.task.dao.TaskDao
import com.motorola.ptt.schedule.task.dao.TaskEventDao
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.DetailsEvidenceRequest
import com.motorola.ptt.schedule.task.remote.EvidenceEventRequest
import com.motorola.ptt.schedule.task.remote.TaskErrorBody
import com.motorola.ptt.schedule.task.remote.TaskEventRequest
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TaskEventRepository(application: Application) : BaseRepository(application), CoroutineScope {

    /**
     * Local failure causes are negative so subscribers can tell them apart from real HTTP status
     * codes, which are positive.
     */
    companion object {
        const val TAG = "TaskEventRepository"
        const val CATCH_ERROR_CODE = -1
        const val NO_INTERNET = -2
        const val DELETED_TASK = -3
        const val TIMEOUT = -4
        const val EVIDENCE_ALREADY_PROVIDED = -5
        const val TASK_NOT_FOUND = -6
        const val UNKNOWN_HOST = -7
        const val CONNECT_ERROR = -8
        const val PHOTO_EXTENSION = "jpg"
        const val TASK_EVENT_EVIDENCE_BASE_PATH = "/task/event/evidence"
        const val TASK_START_EVIDENCE_BASE_PATH = "/task/start/evidence"
        private const val EVIDENCE_ALREADY_PROVIDED_TAG = "selfieAlreadyProvided"
        private const val TASK_NOT_FOUND_TAG = "taskNotFound"
        /**
         * Lives in the companion, so every instance shares it; it is set when an event is saved
         * for retry and cleared when sendPendingTaskEvents starts.
         */
        var hasPendingEvents: Boolean = false
    }

    /**
     * MainScope makes launch in sendPendingTaskEvents start on the main dispatcher, so each
     * blocking step there is moved to Dispatchers.IO explicitly.
     */
    private val job: CoroutineScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = job.coroutineContext

    internal val taskEventDao: TaskEventDao = AppDatabase.getInstance(application).taskEventDao()
    private val taskDao: TaskDao = AppDatabase.getInstance(application).taskDao()
    internal val taskActivityRepository =
        TaskActivityRepository(application)

    internal val api: TaskApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TaskApi::class.java)

    /**
     * Returns silently when remoteTaskId is null: nothing is sent, saved or published on RxBus.
     */
    fun updateTaskEvent(taskEvent: TaskEvent) {
        val taskEventResponse = makeTaskEventRequest(taskEvent)

        val remoteTaskId = taskEvent.remoteTaskId ?: return

        val taskEventRequest = api.updateTask(remoteTaskId, taskEventResponse)
        OLog.d(TAG, "Request: " + taskEventRequest.request())
        // On Android, Retrofit delivers enqueue callbacks on the main thread, and the handlers
        // push their database writes to doAsync.
        taskEventRequest.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                handleFailure(taskEvent, error)
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    handleSuccess(taskEvent, response)
                } else {
                    handleError(taskEvent, response)
                }
            }

        })
    }

    /**
     * If the device is offline, handleFailureStatus replaces any code mapped here with
     * NO_INTERNET. Otherwise CATCH_ERROR_CODE is not in the retry set, so such an event is
     * reported but not saved as pending.
     */
    internal fun handleFailure(taskEvent: TaskEvent, error: Throwable) {
        OLog.e(TAG, "Couldn't update task event: ${error.message}")
        val code = when (error) {
            is SocketTimeoutException -> TIMEOUT
            is UnknownHostException -> UNKNOWN_HOST
            is ConnectException -> CONNECT_ERROR
            else -> CATCH_ERROR_CODE
        }
        handleFailureStatus(taskEvent, code)
    }

    /**
     * Only PENDING and WORKING events get an evidence object, and a photo takes precedence over
     * text; for example, a DONE event with a photo sends evidencePhoto as null but still sends
     * textEvidence at top level. The completion date is the time the request is built, so a
     * retried event carries the retry time.
     */
    internal fun makeTaskEventRequest(taskEvent: TaskEvent): TaskEventRequest {
        val status = taskEvent.status.string
        val textEvidence = taskEvent.textEvidence
        val completionDate = Calendar.getInstance().time.time

        val evidencePhoto: EvidenceEventRequest? =
            if (setOf(TaskStatus.PENDING, TaskStatus.WORKING).contains(taskEvent.status)) {
                if (taskEvent.photoEvidence != null) {
                    EvidenceEventRequest(
                        taskEvent.textEvidence,
                        DetailsEvidenceRequest(
                            PHOTO_EXTENSION,
                            Base64.encodeBase64String(File(taskEvent?.photoEvidence ?: "").readBytes()),
                            taskEvent?.photoEvidence
                        )
                    )
                } else if (taskEvent.textEvidence != null) {
                    EvidenceEventRequest(taskEvent.textEvidence, null)
                } else null
            } else null

        return TaskEventRequest(status, textEvidence, completionDate, evidencePhoto)
    }

    /**
     * Used only to format log lines.
     */
    fun TaskEvent.show() =
        "taskId: $taskId" + "\ntaskEventId: $id" + "\nstatus:$status"

    /**
     * The preference is set to true for every failure. Being offline overrides the given code, so
     * a 500 passed in from handleError is published as NO_INTERNET. Only NO_INTERNET,
     * UNKNOWN_HOST, CONNECT_ERROR and TIMEOUT save the event as pending; TASK_NOT_FOUND and other
     * server codes are published without a retry.
     */
    private fun handleFailureStatus(taskEvent: TaskEvent, status: Int) {
        setHasPendingTasks(true)
        val networkStatus = if (MainApp.getInstance().let { NetworkUtils.isNetworkConnected(it) }) status else NO_INTERNET

        networkStatus.takeIf { networkStatus in setOf(NO_INTERNET, UNKNOWN_HOST, CONNECT_ERROR, TIMEOUT) }?.let {
            hasPendingEvents = true
            // The write runs on a background thread, so the RxBus event below may be published
            // before the row is saved.
            doAsync {
                taskEvent.pending = true
                insertTaskEvent(taskEvent)
            }
        }

        OLog.d(TAG, "Failure to send taskEvent \n${taskEvent.show()}")
        RxBus.publish(TaskRxEvent.EventUpdateTask(networkStatus))
    }

    /**
     * Rewriting the event with pending=false keeps sendPendingTaskEvents from selecting it again.
     * Here the response code, such as 200, is published only after the database write.
     */
    internal fun handleSuccess(taskEvent: TaskEvent, response: Response<ResponseBody>) {
        OLog.d(TAG, "TaskEvent sent successfully \n${taskEvent.show()}")
        setHasPendingTasks(false)
        doAsync {
            taskEvent.pending = false
            insertTaskEvent(taskEvent)
            RxBus.publish(TaskRxEvent.EventUpdateTask(response.code()))
        }
    }

    /**
     * A null id means the row was never stored, so it is inserted; otherwise the existing row is
     * updated.
     */
    private fun insertTaskEvent(taskEvent: TaskEvent) {
        if (taskEvent.id != null) {
            OLog.d(TAG, "update on database taskEvent: $taskEvent")
            taskEventDao.update(taskEvent)
        } else {
            OLog.d(TAG, "insert on database taskEvent: $taskEvent")
            taskEventDao.insert(taskEvent)
        }
    }

    /**
     * map with apply rewrites photoEvidence on the caller's objects. The returned copies take the
     * DAO's new ids, paired to the events by position, while the input objects keep their old id.
     */
    fun insertTaskEvents(taskEvents: List<TaskEvent>): List<TaskEvent> {
        val saveEvidence = taskEvents.map {
            it.apply {
                photoEvidence = saveEvidence(this)
            }
        }
        val localIds = taskEventDao.insert(saveEvidence)
        return saveEvidence.zip(localIds) { taskEvent, result ->
            taskEvent.copy(id = result)
        }
    }

    /**
     * Paths containing "data/user" count as already local and are returned unchanged. Other values
     * are downloaded: a value without "http" is appended to the preference URL template after
     * ":taskId" is replaced by remoteTaskId. For example, "/s.jpg" with remoteTaskId 42 and status
     * DONE is saved to filesDir/task/event/evidence/42.jpg. Files are named by task, so a later
     * download for the same task and folder overwrites the earlier one. The local path is returned
     * even when the download gives no bitmap.
     */
    private fun saveEvidence(taskEvent: TaskEvent): String? =
        taskEvent.photoEvidence?.let {
            if (!it.contains("data/user")) {
                val evidencePath =
                    if (!it.contains("http")) {
                        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                            .getString(
                                "preference_evidence_task_url",
                                ""
                            )?.replace(
                                ":taskId",
                                taskEvent.remoteTaskId.toString()
                            ) + it
                    } else {
                        it
                    }
                val selfie = ImageUtils.getBitmapFromURL(evidencePath)
                val folder = MainApp.getInstance()?.filesDir?.absolutePath
                val folderPath = if (taskEvent.status == TaskStatus.WORKING) {
                    "$folder$TASK_START_EVIDENCE_BASE_PATH"
                } else {
                    "$folder$TASK_EVENT_EVIDENCE_BASE_PATH"
                }
                File(folderPath).mkdirs()
                val taskEventImgPath = "$folderPath/${taskEvent.remoteTaskId}.$PHOTO_EXTENSION"
                if (selfie != null) {
                    saveEvidenceImage(selfie, taskEventImgPath)
                }
                OLog.d(
                    TAG,
                    "Task event evidence from server:" + it.split("/").last() + ", \n Saved on path:" + taskEventImgPath
                )
                taskEventImgPath
            } else it
        }

    /**
     * Writes JPEG at quality 100. An IOException is printed and swallowed, so saveEvidence still
     * returns the path.
     */
    private fun saveEvidenceImage(image: Bitmap, imgPath: String) {
        try {
            val fos = FileOutputStream(imgPath)
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
            fos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The flag is cleared before the query, so a failure during this run sets it again through
     * handleFailureStatus. Events are grouped by taskId and handed to forEachParallel. Within a
     * group they are sent in list order with blocking execute. A DONE event first flushes its
     * task's pending activity events. After the groups, the remaining activity events are flushed
     * without a task filter.
     */
    fun sendPendingTaskEvents() = launch {
        withContext(Dispatchers.IO) {
            hasPendingEvents = false
            taskEventDao.selectPendingTaskEvents(true).groupBy { it.taskId }.toList()
                .forEachParallel { (taskId, taskEvents) ->
                    OLog.d(TAG, "sendPendingTaskEvents: taskId: ${taskId ?: "null"} have ${taskEvents.size} task events")
                    taskEvents.forEach {
                        withContext(Dispatchers.IO) {
                            if (it.status == TaskStatus.DONE) {
                                it.taskId?.apply { taskActivityRepository.sendPendingTaskActivityEvents(this) }
                            }
                        }
                        withContext(Dispatchers.IO) {
                            try {
                                val taskEventResponse = makeTaskEventRequest(it)
                                // Skips only this event; with no remoteTaskId it stays pending in
                                // the database.
                                val remoteTaskId = it.remoteTaskId ?: return@withContext
                                val taskEventRequest = api.updateTask(remoteTaskId, taskEventResponse)
                                OLog.d(TAG, "Request: " + taskEventRequest.request())
                                val response = taskEventRequest.execute()
                                OLog.d(TAG, "Response is: $response")
                                if (response.isSuccessful) {
                                    handleSuccess(it, response)
                                } else {
                                    handleError(it, response)
                                }
                            } catch (error: Exception) {
                                handleFailure(it, error)
                            }
                        }
                    }
            }
        }
        withContext(Dispatchers.IO) {
            taskActivityRepository.sendPendingTaskActivityEvents()
        }
    }

    /**
     * Uses apply, so the preference is persisted asynchronously.
     */
    private fun setHasPendingTasks(hasPending: Boolean) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit()
            .putBoolean("preference_should_send_task_to_server", hasPending)
            .apply()
        OLog.d(TAG, "SHARED_PREF_SHOULD_SEND_TASK_TO_SERVER changed to $hasPending")
    }

    /**
     * body.string() consumes the OkHttp body, so it can be read only once. An unparseable body
     * yields a default TaskErrorBody, whose description then falls to the else branch of
     * handleError.
     */
    private fun toErrorBody(body: ResponseBody) =
        try {
            Gson().fromJson(body.string(), TaskErrorBody::class.java)
        } catch (e: Exception) {
            OLog.d(TAG, "Occurred an error at try get error body")
            TaskErrorBody()
        }

    /**
     * A null error body or an unknown description falls through to reporting the HTTP code, for
     * example 400.
     */
    internal fun handleError(taskEvent: TaskEvent, response: Response<ResponseBody>) {
        when(response.errorBody()
            ?.let { toErrorBody(it) }
            ?.description
        ) {
            // The local task is deleted, and TASK_NOT_FOUND is published without saving the event
            // for retry.
            TASK_NOT_FOUND_TAG -> {
                doAsync {
                    taskEvent.remoteTaskId?.let { taskDao.deleteTaskByRemoteId(it) }
                }
                handleFailureStatus(taskEvent, TASK_NOT_FOUND)
            }
            // Resends the event without its photo, so makeTaskEventRequest falls back to text
            // evidence if there is any. Because updateTaskEvent enqueues asynchronously, the
            // outcome is reported by that second request, even when this path was reached from
            // sendPendingTaskEvents.
            EVIDENCE_ALREADY_PROVIDED_TAG -> {
                taskEvent.apply {
                    photoEvidence = null
                    updateTaskEvent(this)
                }
            }
            else -> {
                handleFailureStatus(taskEvent, response.code())
            }
        }
    }
}
