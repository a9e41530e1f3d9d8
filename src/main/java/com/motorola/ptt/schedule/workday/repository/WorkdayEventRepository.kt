/*
 * Keeps locally stored workday events in step with a remote workday service. Events arrive from
 * three places: server responses, user actions, and a retry pass over events still flagged
 * pending. Server-sent events are stored once per category per workday, and their evidence image
 * is downloaded into app storage and Base64-encoded. User actions are posted asynchronously and
 * stored whatever the outcome; a failure flags the event pending, and in every case a status code
 * is published on the RxBus. sendPendingWorkdayEvents groups pending events by workday, posts them
 * synchronously and records in shared preferences whether any still need sending.
 */
package com.motorola.ptt.schedule.workday.repository

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.WorkdayRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.workday.api.WorkdayApi
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.schedule.workday.model.RequestWorkdayEvent
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WorkdayEventRepository(application: Application): BaseRepository(application) {

    private val workdayEventDao = AppDatabase.getInstance(application).workdayEventDao()
    private val workdayDao = AppDatabase.getInstance(application).workdayDao()

    /**
     * Built once per repository from the inherited client and the base URL from UrlUtils; request
     * and response bodies go through Gson.
     */
    private val api: WorkdayApi =
        Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WorkdayApi::class.java)

    /**
     * Synchronized on this instance, so two calls cannot both read the stored list before either
     * inserts, which would let the same category be added twice.
     */
    @Synchronized
    fun insertWorkdayEvents(
        workdayId: Long,
        remoteWorkdayId: Long,
        responseEvents: List<WorkdayEvent>,
        evidenceUrl: String?
    ) {
        var events = listOf<WorkdayEvent>()
        // The lazy async is awaited at once, so the calling thread blocks until the DAO query
        // returns.
        runBlocking(Dispatchers.Default) {
            events = async(start = CoroutineStart.LAZY) {
                getWorkdayEvents(workdayId = workdayId)
            }.await()
        }
        responseEvents.forEach{ workdayEvent ->
            val category = workdayEvent.category
            // An out-of-tolerance event matches any event already stored for the workday
            val event = if (category == WorkdayEventCategory.StartOutOfTolerance.ordinal ||
                category == WorkdayEventCategory.EndOutOfTolerance.ordinal)
                // For example, if only a Start is stored, an incoming EndOutOfTolerance counts as
                // existing and is skipped; with nothing stored it is inserted.
                events.firstOrNull()
            else
                events.firstOrNull { it.category == category }

            // Only unmatched events are stored; a matching stored event is left untouched even if
            // the server's copy differs.
            if(event == null) {
                OLog.i(TAG, "new event, adding in database")
                val evidence = saveEvidence(workdayEvent, evidenceUrl, remoteWorkdayId)
                // Null when the event has no evidence or the download or save failed; otherwise
                // the local file path.
                workdayEvent.evidencePath = evidence?.imagePath

                insertWorkdayEvent(
                    workdayEvent = workdayEvent
                )
                } else {
                    OLog.i(TAG, "event already exists, but not necessary it was updated")
            }
        }
    }

    /**
     * Posts one user-made event for workday.remoteId and stores it locally in every outcome; only
     * the pending flag differs.
     */
    fun addWorkdayEvent(workday: Workday, workdayEvent: WorkdayEvent) {
        val category = workdayEvent.category
        val requestBody = RequestWorkdayEvent().apply {
            // Unknown or null categories give an empty operation string.
            operation = getCategoryOperation(category)
            data = workdayEvent
        }

        api.updateWorkday(workday.remoteId, requestBody).apply {
            OLog.d(TAG, "Request: ${request()}")
        }.enqueue(object: Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.d(TAG, t.toString())
                // -1 means the device is online but the call failed anyway; NO_INTERNET (-2) means
                // offline. Subscribers can tell both apart from HTTP codes.
                val statusCode = if(NetworkUtils.isNetworkConnected(MainApp.getInstance()))
                    -1
                else
                    NO_INTERNET

                // Retrofit delivers callbacks on the Android main thread, so the insert is moved
                // off it with doAsync.
                doAsync {
                    insertWorkdayEvent(workdayEvent = workdayEvent, isPending = true)
                    RxBus.publish(WorkdayRxEvent.EventUpdateWorkday(statusCode = statusCode))
                }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    doAsync {
                        insertWorkdayEvent(workdayEvent = workdayEvent)
                        RxBus.publish(
                            WorkdayRxEvent.EventUpdateWorkday(
                                statusCode = response.code()
                            )
                        )
                    }
                } else {
                    OLog.e(TAG, "workday request error - status code: ${response.code()}")
                    // A non-2xx answer stores the event as pending so sendPendingWorkdayEvents
                    // retries it; the HTTP code is still published.
                    doAsync {
                        insertWorkdayEvent(workdayEvent = workdayEvent, isPending = true)
                        RxBus.publish(WorkdayRxEvent.EventUpdateWorkday(statusCode = response.code()))
                    }
                }
            }
        })
    }

    /**
     * Blocks on database queries and makes synchronous network calls, so it must not run on the
     * main thread.
     */
    fun sendPendingWorkdayEvents() {
        pairPendingWorkdayEvents().apply {
            retrySendingToServer(this)
        }
    }

    /**
     * Each result pairs a stored Workday with a queue of its pending requests, in the order the
     * DAO returned them.
     */
    private fun pairPendingWorkdayEvents(): List<Pair<Workday, ArrayDeque<RequestWorkdayEvent>>> {
        var events = listOf<WorkdayEvent>()
        runBlocking(Dispatchers.Default) {
            events = async(start = CoroutineStart.LAZY) {
                findPendingWorkdayEvents()
            }.await()
        }
        events.forEach {
            // The path is stored as a URI string. The file is read and Base64-encoded, and the
            // type is set to the path string. A missing file is only logged, and the event is sent
            // without fresh evidence.
            if (!it.evidencePath.isNullOrEmpty()) {
                val evidencePath = Uri.parse(it.evidencePath)
                try {
                    val bytes = File(evidencePath.path).readBytes()
                    val data = Base64.encodeBase64String(bytes)
                    val type = evidencePath.toString()
                    it.remoteEvidence = Evidence(data, "jpg", type)
                } catch (e: FileNotFoundException) {
                    OLog.e(TAG, "The evidence file was not found.")
                }
            }
        }

        return events.map { event ->
            RequestWorkdayEvent().apply {
                operation = getCategoryOperation(event.category)
                data = event
            }
        }.groupBy {
            // Events are grouped by workdayId, and a null id forms its own group.
            it.data!!.workdayId
        }.map { (workdayId, workdayEvents) ->
            var oWorkday: Workday? = null
            runBlocking(Dispatchers.Default) {
                 oWorkday = async(start = CoroutineStart.LAZY) {
                     workdayId?.let { workdayDao.select(it) }
                }.await()
            }

            // A group whose id is null or whose workday row no longer exists yields null and is
            // dropped by filterNotNull, so its events stay pending. For example, pending events
            // for workdays 3 and 7, with 7 deleted, leave only workday 3's pair.
            oWorkday?.let { it to ArrayDeque(workdayEvents) }
            } .filterNotNull()
    }

    /**
     * Workdays are sent in parallel, but each workday's queue is sent in order, one request at a
     * time.
     */
    private fun retrySendingToServer(workdayRequestPairs: List<Pair<Workday, ArrayDeque<RequestWorkdayEvent>>>) {
        var shouldStillSendWorkdaysToServer = false
        var workdaysSent = 0

        // Queues of 2 and 3 give 5, so the flag is written when the fifth send finishes.
        val pendingWorkdaysNumber = workdayRequestPairs.map { it.second.size }.sum()

        workdayRequestPairs.forEachParallel { (workday, workdays) ->
            var workdayEvent: RequestWorkdayEvent = workdays.first()
            while (workdays.isNotEmpty()) {
                // The head was already read into workdayEvent; the next head is loaded in finally.
                workdays.remove()
                // The date is stamped from the stored workday before sending.
                workdayEvent.data?.workdayDate = workday.date
                val event = workdayEvent.data ?: continue
                try {
                    api.updateWorkdaySynchronously(workday.remoteId, workdayEvent).apply {
                        message().apply { OLog.i(TAG, this) }

                        if (isSuccessful) {
                            // On success the event is marked not pending and updated in the
                            // background.
                            this@WorkdayEventRepository.doAsync {
                                event.isPending = false
                                updateWorkdayEvent(workdayEvent = event)
                            }
                        } else {
                            OLog.e(TAG, "workday request error - status code: ${code()}")
                            // Any failure, whether non-2xx or thrown, leaves the event pending in
                            // the database and sets the flag so a later pass resends it.
                            shouldStillSendWorkdaysToServer = true
                        }
                    }
                } catch (t: Throwable) {
                    OLog.e(TAG, t.toString())
                    shouldStillSendWorkdaysToServer = true
                } finally {
                    // Counted whether or not the send succeeded.
                    workdaysSent++
                    if(workdays.isNotEmpty())
                        workdayEvent = workdays.first()

                    // The stored value is true if any send in this pass failed, false otherwise.
                    if (workdaysSent >= pendingWorkdaysNumber) {
                        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                            .edit()
                            .putBoolean(
                                "should_send_workday_to_server",
                                shouldStillSendWorkdaysToServer
                            )
                            .apply()
                    }
                }
            }
        }
    }

    /**
     * Maps a category ordinal to the server's operation name. Out-of-tolerance categories reuse
     * the Start and End operations.
     */
    private fun getCategoryOperation(workdayEventCategoryOrdinal: Int?): String {
        return when(workdayEventCategoryOrdinal) {
            WorkdayEventCategory.Start.ordinal -> START_JOURNEY
            WorkdayEventCategory.End.ordinal -> STOP_JOURNEY
            WorkdayEventCategory.StartInterval.ordinal -> START_INTERVAL
            WorkdayEventCategory.EndInterval.ordinal -> END_INTERVAL_WORKDAY
            WorkdayEventCategory.Skip.ordinal -> SKIP_WORKDAY
            WorkdayEventCategory.DelayedStart.ordinal -> DELAY_WORKDAY
            WorkdayEventCategory.EarlyEnd.ordinal -> END_EARLIER_WORKDAY
            WorkdayEventCategory.StartOutOfTolerance.ordinal -> START_JOURNEY
            WorkdayEventCategory.EndOutOfTolerance.ordinal -> STOP_JOURNEY
            else -> ""
        }
    }

    /**
     * An event already flagged pending is not inserted again. For example, a pending event passed
     * with isPending = false is ignored.
     */
    fun insertWorkdayEvent(workdayEvent: WorkdayEvent, isPending: Boolean = false) {
        if (!workdayEvent.isPending) {
            workdayEvent.isPending = isPending
            workdayEventDao.insert(workdayEvent)
        }
    }

    fun getWorkdayEvents(workdayId: Long): List<WorkdayEvent> {
        return workdayEventDao.selectByWorkday(workdayId)
    }

    internal fun findPendingWorkdayEvents(): List<WorkdayEvent> {
        return workdayEventDao.selectPendingWorkdayEvents()
    }

    internal fun updateWorkdayEvent(workdayEvent: WorkdayEvent) {
        workdayEventDao.update(workdayEvent)
    }

    /**
     * Returns the evidence with its local path and Base64 data after a download. Returns null when
     * the path check or the save fails, or when the event has no remoteEvidence.
     */
    private fun saveEvidence(
        workdayEvent: WorkdayEvent,
        baseUrl: String?,
        remoteWorkdayId: Long) : Evidence? {

        workdayEvent.remoteEvidence?.let {
            // Absolute URLs are used as is. Otherwise ":workdayId" in baseUrl is replaced, e.g.
            // ".../workdays/:workdayId/" with 42 and "a.jpg" gives ".../workdays/42/a.jpg".
            val imageUrl = if(it.imagePath.contains("http"))
                it.imagePath
            else
                baseUrl?.replace(":workdayId", remoteWorkdayId.toString()) + it.imagePath

            val remoteEventEvidenceImg = ImageUtils.getBitmapFromURL(imageUrl)
            // Categories not listed, such as EndOutOfTolerance, get an empty type, so the file
            // name starts with the hyphen.
            val eventType = when(workdayEvent.category) {
                WorkdayEventCategory.Start.ordinal -> "startWorkday"
                WorkdayEventCategory.DelayedStart.ordinal -> "delayedStartWorkday"
                WorkdayEventCategory.End.ordinal -> "endWorkday"
                WorkdayEventCategory.EarlyEnd.ordinal -> "earlyEndWorkday"
                WorkdayEventCategory.Skip.ordinal -> "skipWorkday"
                WorkdayEventCategory.StartOutOfTolerance.ordinal -> "startOutOfToleranceWorkday"
                WorkdayEventCategory.EndInterval.ordinal -> "endIntervalWorkday"
                WorkdayEventCategory.StartInterval.ordinal -> "startInterval"
                else -> ""
            }
            val path = "${MainApp.getInstance()?.filesDir?.absolutePath}$WORKDAY_EVIDENCE_BASE_PATH"
            // The name follows type-timestamp.extension, e.g. startWorkday-1700000000.jpg inside
            // the evidence folder.
            val imgPath = "$path$eventType-${workdayEvent.timestamp}.${it.type}"

            // The canonical path check keeps a type or timestamp containing ".." or separators
            // from writing outside the evidence folder.
            if (!isInsideFolder(File(imgPath), File(path))) {
                OLog.e(TAG, "Workday event evidence path is outside the evidence folder.")
                return null
            }

            File(path).mkdirs()
            if(remoteEventEvidenceImg != null) {
                saveEvidenceImage(image = remoteEventEvidenceImg,imgPath = imgPath)
            }

            OLog.i(
                TAG, "Workday event evidence from server: \n"
                        + "URL:$imageUrl, \n"
                        + "Event type: $eventType \n"
                        + " Evidence path:$imgPath"
            )

            // Catches both a failed download (null bitmap) and a failed write.
            if (!File(imgPath).exists()) {
                OLog.e(TAG, "Workday event evidence image was not saved.")
                return null
            }

            // The evidence object is mutated in place, so the event's remoteEvidence also carries
            // the local path and data.
            it.imagePath = imgPath
            val data = Base64.encodeBase64String(File(imgPath).readBytes())
            it.data = data
            return it
        }
        return workdayEvent.remoteEvidence
    }

    /**
     * The appended separator keeps a sibling such as "evidence2" from counting as inside
     * "evidence", and the folder itself never matches.
     */
    private fun isInsideFolder(file: File, folder: File): Boolean {
        val folderPath = folder.canonicalFile.path
        return file.canonicalFile.path.startsWith(folderPath + File.separator)
    }

    private fun saveEvidenceImage(image: Bitmap, imgPath: String) {
        try {
            val fos = FileOutputStream(imgPath)
            // Always written as JPEG at quality 100, whatever extension the evidence type gives.
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
            fos.flush()
        } catch (e: IOException) {
            // A write failure is only printed; saveEvidence then sees the missing file and returns
            // null.
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "WorkdayEventRepository"
        /**
         * Relative to the app's filesDir; the leading and trailing slashes let it be concatenated
         * directly.
         */
        const val WORKDAY_EVIDENCE_BASE_PATH = "/workday/evidence/"
        private const val START_JOURNEY = "startJourney"
        private const val STOP_JOURNEY = "stopJourney"
        private const val START_INTERVAL = "startInterval"
        private const val END_INTERVAL_WORKDAY = "endInterval"
        private const val SKIP_WORKDAY = "skipWorkday"
        private const val DELAY_WORKDAY = "delayWorkday"
        private const val END_EARLIER_WORKDAY = "endEarly"
        /**
         * Published as the status code when the device is offline, distinct from -1 and HTTP
         * codes.
         */
        const val NO_INTERNET = -2
    }

}
