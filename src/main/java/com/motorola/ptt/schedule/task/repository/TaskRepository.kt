/*
 * Keeps a local database of tasks in step with a remote task service and hands results back
 * through LiveData or RxBus events. A date-range fetch enqueues a request, and on success each
 * received task is matched by remote id against stored tasks in that range. Matches are updated
 * and the rest inserted on a background thread, then the sorted list is posted; on failure the
 * stored tasks are posted instead. add and update write the task row before stamping its id onto
 * events and activities and writing them through the event and activity repositories. Task
 * creation and the monitoring fetch report outcomes as integer status codes on RxBus.
 */
package com.motorola.ptt.schedule.task.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringDetailsRxEvent
import com.motorola.ptt.bus.event.TaskCreationRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.api.TaskApi
import com.motorola.ptt.schedule.task.dao.TaskDao
import com.motorola.ptt.schedule.task.dao.TaskEventDao
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.remote.Activity
import com.motorola.ptt.schedule.task.management.remote.ErrorResponse
import com.motorola.ptt.schedule.task.remote.TaskErrorBody
import com.motorola.ptt.schedule.task.remote.TaskRequest
import com.motorola.ptt.schedule.task.remote.TaskResponse
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.util.UrlUtils
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TaskRepository(application: Application) :
    BaseRepository(application) {
    private val taskDao: TaskDao
    private val taskEventDao: TaskEventDao
    private val formDao: FormDao
    private val taskActivityRepository: TaskActivityRepository
    private val taskEventRepository: TaskEventRepository
    private val api: TaskApi
    /**
     * A single instance is returned by every getTaskBetweenDate call, so an observer of one date
     * range also receives lists posted by later calls for other ranges.
     */
    private val tasksMutableLiveData: MutableLiveData<List<Task>> = MutableLiveData()

    companion object {
        const val TAG = "TaskRepository"
        // Compared in getTask with the code parsed from the JSON error body, not with the HTTP
        // status of the response.
        const val FORBIDDEN_ACCESS = 403
    }

    init {
        taskDao = AppDatabase.getInstance(application).taskDao()
        taskEventDao = AppDatabase.getInstance(application).taskEventDao()
        formDao = AppDatabase.getInstance(application).formDao()
        taskActivityRepository = TaskActivityRepository(application)
        taskEventRepository = TaskEventRepository(application)
        // Requests go to the base URL that UrlUtils gives for this application, through the shared
        // client, with Gson decoding response bodies.
        api = Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TaskApi::class.java)
    }

    /**
     * Returns at once; the list is posted later from a worker thread, with fresh server data when
     * the request succeeds and stored data otherwise.
     */
    fun getTaskBetweenDate(startDate: String, endDate: String): LiveData<List<Task>> {
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        val call = api.getTask(dispatchId, startDate, endDate)
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<List<TaskResponse>> {
            // With the network unavailable the caller still gets whatever tasks are stored for the
            // range.
            override fun onFailure(call: Call<List<TaskResponse>>, t: Throwable) {
                OLog.i(TAG, t.toString())
                doAsync {
                    val taskList = findBetweenDate(startDate, endDate)
                    tasksMutableLiveData.postValue(taskList)
                }
            }

            override fun onResponse(
                call: Call<List<TaskResponse>>,
                response: Response<List<TaskResponse>>
            ) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val taskResponseResponse = response.body()

                    doAsync {
                        // This name shadows the Retrofit response from here to the end of the
                        // block.
                        val response = taskResponseResponse?.map { it.getTaskFromResponse() }
                        OLog.d(TAG, "Tasks from response: $response")
                        val tasks: List<Task>? =
                            response?.mapNotNull { task ->
                                val remoteTask = task.remoteId?.let {
                                    selectBetweenDateByRemoteId(
                                        startDate, endDate, remoteId = it
                                    )
                                }
                                (remoteTask?.let {
                                    OLog.i(TAG, "Task updating in database")
                                    task.id = remoteTask.id
                                    // The stored status becomes the greatest stored event under
                                    // TaskEvent's ordering; a stored task with no events gets
                                    // UNDEFINED.
                                    val status = remoteTask.events.maxOrNull()?.status ?: TaskStatus.UNDEFINED
                                    remoteTask.taskStatus = status
                                    // Stored events take the remote id of the first received event that is not NEW
                                    remoteTask.events.forEach { event ->
                                        val remoteId = task.events.find { e -> e.status != TaskStatus.NEW }?.remoteId
                                        event.remoteId = remoteId
                                    }
                                    // The stored event history replaces the received events, so
                                    // update writes back local events rather than the server's.
                                    task.events = remoteTask.events
                                    val remoteActivitiesId = remoteTask.activities.map { a -> a.remoteId }
                                    val localActivitiesId = task.activities.map { a -> a.remoteId }
                                    // Only activities present on both sides take their stored
                                    // events; server-only activities keep the events they arrived
                                    // with, and both first calls succeed because each id comes
                                    // from the intersection.
                                    remoteActivitiesId.intersect(localActivitiesId).forEach { remoteId ->
                                        val oldActivity = task.activities.first { a -> remoteId == a.remoteId }
                                        val newEvents = remoteTask.activities.first { r -> remoteId == r.remoteId }.events
                                        oldActivity.events = newEvents
                                    }
                                    // Both branches return a non-null task, so mapNotNull drops
                                    // nothing and the result has one entry per received task,
                                    // sorted by start time.
                                    update(task)
                                } ?: run {
                                    OLog.i(TAG, "New task, adding in database")
                                    add(task)
                                }).also { persistedTask ->
                                    OLog.d(TAG, "Task: $persistedTask")
                                }
                            }?.sortedBy { it.startTimestamp }
                        OLog.d(TAG, "Tasks saved $tasks")
                        // A missing response body posts an empty list rather than falling back to
                        // stored tasks.
                        tasks?.let { tasksMutableLiveData.postValue(it) } ?: run {
                            tasksMutableLiveData.postValue(emptyList())
                        }
                    }
                } else {
                    // A non-2xx status is treated like a network failure and the stored tasks for
                    // the range are posted.
                    OLog.e(TAG, "Task request error - status code: ${response.code()}")
                    doAsync {
                        val tasks = findBetweenDate(startDate, endDate)
                        tasksMutableLiveData.postValue(tasks)
                    }
                }
            }
        })
        return tasksMutableLiveData
    }

    /**
     * The row is inserted first because its generated id is needed as the foreign key of every
     * event and activity. A task with no events is seeded with one NEW event stamped with the
     * current time in epoch milliseconds. Both events and activities are replaced by what their
     * repositories return after insertion.
     */
    internal fun add(task: Task): Task {
        task.id = taskDao.insert(task)
        if (task.events == null || task.events.isEmpty()) {
            task.events += TaskEvent(status = TaskStatus.NEW, timestamp = Calendar.getInstance().time.time)
        }
        task.events.forEach { event ->
            event.taskId = task.id
            event.remoteTaskId = task.remoteId
        }
        task.events = taskEventRepository.insertTaskEvents(task.events)
        task.activities.forEach { activity ->
            activity.taskId = task.id
        }
        task.activities = taskActivityRepository.insertTaskActivities(task.activities)
        return task
    }

    /**
     * Events go through insertTaskEvents, as in add, after the task row itself is updated.
     * Activities are matched to the stored ones by remote id: a match takes the stored row id and
     * is updated, and anything else is inserted. Stored activities missing from the task are left
     * untouched, and a task with a null id skips the activity step altogether. isMonitoring is
     * passed on to each activity write.
     */
    internal fun update(task: Task, isMonitoring: Boolean = false): Task {
        if (task.events == null || task.events.isEmpty()) {
            task.events += TaskEvent(status = TaskStatus.NEW, timestamp = Calendar.getInstance().time.time)
        }
        task.events.forEach { taskEvent ->
            taskEvent.taskId = task.id
            taskEvent.remoteTaskId = task.remoteId
        }
        taskDao.update(task)
        task.events = taskEventRepository.insertTaskEvents(task.events)

        task.activities.forEach { activity ->
            activity.taskId = task.id
        }
        task.id?.let { taskId ->
            val currentActivities: List<TaskActivity> = taskActivityRepository.getFromTaskId(taskId)
            task.activities.forEach { a1 ->
                currentActivities.find { a2 -> a1.remoteId == a2.remoteId }?.also {
                    a1.id = it.id
                    taskActivityRepository.updateTaskActivity(a1, isMonitoring)
                } ?: run {
                    taskActivityRepository.insertTaskActivity(a1, isMonitoring)
                }
            }
        }
        return task
    }

    /**
     * Runs one event query and one activity query per task, so it belongs on a background thread,
     * as its callers in this class run it.
     */
    internal fun findBetweenDate(startDate: String, endDate: String): List<Task> {
        val tasks = taskDao.selectBetween(startDate, endDate)
        return tasks.map { task ->
            task.events = taskEventDao.selectByTask(task.id)
            task.apply {
                activities = task.id?.let { taskId ->
                    taskActivityRepository.getFromTaskId(taskId)
                } ?: emptyList()
            }
        }
    }

    /**
     * Returns null when no task in the range carries this remote id; otherwise the task comes back
     * with its events and activities attached.
     */
    internal fun selectBetweenDateByRemoteId(startDate: String, endDate: String, remoteId: Long): Task? {
        val task: Task? = taskDao.selectBetweenDateByRemoteId(startDate, endDate, remoteId)
        task?.apply { events = taskEventDao.selectByTask(id) }

        task?.apply {
            activities = id?.let { taskId ->
                taskActivityRepository.getFromTaskId(taskId)
            } ?: emptyList()
        }
        return task
    }

    fun deleteTaskByDate(date: String) {
        // The DAO returns the number of rows removed, which is only logged.
        val cont = taskDao.deleteTaskByDate(date)
        OLog.d(TAG, "Quantity of tasks affected by delete operation $cont, date: $date")
    }

    fun deleteTaskByDate(startDate: String, endDate: String) {
        val cont = taskDao.deleteTaskByDateRange(startDate, endDate)
        OLog.d(
            TAG,
            "Quantity of tasks affected by delete operation $cont, start date: $startDate and end date: $endDate"
        )
    }

    /**
     * A task with this remote id outside the given range is not deleted, and a missing match does
     * nothing.
     */
    fun deleteTaskByRemoteId(remoteId: Long, startDate: String, endDate: String) {
        val oldTask = taskDao.selectBetweenDateByRemoteId(startDate, endDate, remoteId)
        oldTask?.let {
            taskDao.delete(it)
            OLog.d(TAG, "Deleted task $it")
        }
    }

    /**
     * Returns the remote id of a WORKING task dated today, or -1 when there is none. Today's date
     * is formatted as yyyy-MM-dd in the default time zone. If several tasks are WORKING, the last
     * one in DAO order wins, and the list built by map is thrown away.
     */
    fun getCurrentDayActiveTaskId(): Long {
        var remoteId: Long = -1
        val calendar = Calendar.getInstance()
        val currentDayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(calendar.time)
        taskDao.selectBetween(currentDayDate, currentDayDate).map { task ->
            task.events = taskEventDao.selectByTask(task.id)
            if (task.taskStatus == TaskStatus.WORKING) {
                task.remoteId?.let { ro -> remoteId = ro }
            }
        }
        return remoteId
    }

    /**
     * Sends the task and reports only through RxBus: an EventCreateTask carrying a status code
     * and, for schedule conflicts, the conflicting task details.
     */
    fun createTask(task: Task) {
        val call = api.createTask(task.toRequest())
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.e(TAG, "Couldn't create task: ${t.message}")
                doAsync {
                    // -2 means the device is online yet the call failed; -1 means there is no
                    // network.
                    val code = with(MainApp.getInstance()) {
                        if (isNetworkAvailable) -2 else -1
                    }
                    RxBus.publish(TaskCreationRxEvent.EventCreateTask(code))
                }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")
                // The error body can be read only once, so it is kept as a string for parsing and
                // logging; on success it is null and the parsed value is not consulted.
                val errorBody = response.errorBody()?.string()
                val errorResponse = toErrorBody(errorBody)
                // Success passes the HTTP code through. Failures map the code in the error body:
                // 400 with a dateAndTimeInThePast error gives 709, and 409 gives 609 with
                // conflicting tasks or else 509 with absences. Anything else gives -2. For a 409
                // listing both tasks and absences the result is 609, because tasks are checked
                // first.
                val code = if (response.isSuccessful) response.code()
                else when {
                    errorResponse.code == 400 && errorResponse.errors.isNotEmpty()
                            && errorResponse.errors.any { e: ErrorResponse ->
                        e.description == "dateAndTimeInThePast"
                    } -> 709
                    errorResponse.code == 409 && errorResponse.tasks.isNotEmpty() -> 609
                    errorResponse.code == 409 && errorResponse.absences.isNotEmpty() -> 509
                    else -> {
                        OLog.e(TAG, "Error message: $errorBody")
                        -2
                    }
                }
                // Details accompany only the 609 case; every other outcome publishes null.
                val detailsList = if (!response.isSuccessful && errorResponse.code == 409 && errorResponse.tasks.isNotEmpty()) {
                    errorResponse.tasksDetails
                } else {
                    null
                }
                RxBus.publish(TaskCreationRxEvent.EventCreateTask(code, detailsList))
            }
        })
    }

    /**
     * Start and end times are formatted as HH:mm in the task's own zone, so a timestamp at 14:30
     * UTC becomes 11:30 for a zone three hours behind UTC. An unknown zone id makes
     * TimeZone.getTimeZone return GMT, so the device-zone fallback applies only when the call
     * throws. Both dates are the task date, and the only employee listed is the current user.
     */
    fun Task.toRequest(): TaskRequest {
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val taskTimeZone = try {
            TimeZone.getTimeZone(timezone)
        } catch (e: Exception) {
            TimeZone.getDefault()
        }
        timeFormat.timeZone = taskTimeZone
        return TaskRequest(
            activities = activities.map { activity ->
                Activity(activity.description ?: "", activity.evidenceType.name)
            },
            description = description,
            employees = listOf(MainApp.getInstance().myEmployeeId.toInt()),
            endDate = date,
            endTime = timeFormat.format(endTimestamp),
            startDate = date,
            startTime = timeFormat.format(startTimestamp),
            title = title,
            pointOfSaleCode = pointOfSaleCode
        )
    }

    /**
     * Text that Gson cannot parse yields a default TaskErrorBody, so callers never see a parse
     * exception.
     */
    fun toErrorBody(error: String?): TaskErrorBody {
        return try {
            Gson().fromJson(error, TaskErrorBody::class.java)
        } catch (e: Exception) {
            OLog.d(TAG, "Occurred an error at try get error body")
            TaskErrorBody()
        }
    }

    /**
     * Unlike getTaskBetweenDate, each call returns its own LiveData, and only a successful
     * response posts to it. Errors are reported as MonitoringDetailsRxEvent status codes, leaving
     * the LiveData without a value.
     */
    fun getTask(startDate: String, endDate: String, ufmi: String): LiveData<List<Task>> {
        val call = api.getTask(ufmi, startDate, endDate)
        val tasks = MutableLiveData<List<Task>>()
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<List<TaskResponse>> {
            override fun onFailure(call: Call<List<TaskResponse>>, t: Throwable) {
                OLog.i(TAG, t.toString())
                // -3 marks a timeout; otherwise -2 means online and -1 means offline, as in
                // createTask.
                RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(
                    statusCode = if (t is SocketTimeoutException) -3
                    else with(MainApp.getInstance()) {
                        if (isNetworkAvailable) -2 else -1
                    }))
            }

            override fun onResponse(
                call: Call<List<TaskResponse>>,
                response: Response<List<TaskResponse>>
            ) {
                val errorBody = response.errorBody()?.string()
                val errorResponse = toErrorBody(errorBody)
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val taskResponseResponse = response.body()
                    doAsync {
                        OLog.d(TAG, "Task Responses from server: $taskResponseResponse")
                        val response = taskResponseResponse?.map { it.getTaskFromResponse() }
                        val taskResponseList =
                            response?.mapNotNull { task ->
                                val remoteTask = task.remoteId?.let {
                                    selectBetweenDateByRemoteId(
                                        startDate, endDate, remoteId = it
                                    )
                                }
                                // Matched tasks are updated with isMonitoring set, and unmatched
                                // ones are inserted; unlike getTaskBetweenDate, received events
                                // and activities are written as received.
                                remoteTask?.let {
                                    task.id = remoteTask.id;
                                    update(task, true) ?: add(task)
                                } ?: add(task)
                            }?.sortedBy { it.startTimestamp }

                        // When the body is null, null is posted to observers.
                        tasks.postValue(taskResponseList)
                    }
                } else if (errorResponse.code == FORBIDDEN_ACCESS
                    && errorResponse.description?.contains("employeesNotRelated") == true) {
                    OLog.e(TAG, "Error message: $errorBody")
                    RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(
                        statusCode = -3))
                } else if (errorResponse.code == FORBIDDEN_ACCESS
                    && errorResponse.description?.contains("employeesFromDifferentCompany") == true) {
                    OLog.e(TAG, "Error message: $errorBody")
                    RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(
                        statusCode = -4))
                } else {
                    OLog.e(TAG, "Error message: $errorBody")
                    RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(
                        statusCode = -2))
                }
            }
        })
        return tasks
    }

}
