/*
 * Keeps internal notifications in sync between a remote service, reached through a Retrofit
 * client, and a local database DAO. Each public call enqueues an asynchronous HTTP request. Its
 * callback does database work on a background thread through doAsync. It then reports the outcome
 * by publishing NotificationRxEvent.EventNotificationAction on RxBus, or, for getNotifications, by
 * posting to a LiveData that was returned at once. Local rows change only after the server answers
 * with success, and markAllNotificationAsRead collects unread ids locally and hands them to
 * markNotificationAsRead.
 */
package com.motorola.ptt.notification.internal.repository

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.NotificationRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.internal.api.NotificationApi
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationDismissRequest
import com.motorola.ptt.notification.internal.model.NotificationResponse
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.util.UrlUtils
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationRepository(application: Application) : BaseRepository(application) {

    /**
     * Uses the base URL from UrlUtils and the client inherited from BaseRepository, with Gson
     * turning JSON bodies into model objects.
     */
    private val api: NotificationApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(NotificationApi::class.java)

    private val notificationDao = AppDatabase.getInstance(application).internalNotificationDao()

    private val profileRepository = ProfileRepository(application)

    companion object {
        private const val TAG = "NotificationRepository"
    }

    @JvmOverloads
    fun getNotifications(
        isVisualized: Int? = null,
        page: Int = 1,
        size: Int = 20
    ): MutableLiveData<List<InternalNotification>> {

        // Returned before the request completes, so it holds no value until one of the callbacks
        // posts from a background thread.
        val data: MutableLiveData<List<InternalNotification>> = MutableLiveData()

        api.getNotifications(isVisualized, page, size).also { response ->
            OLog.d(TAG, "Request: ${response.request()}")
        }.enqueue(object : Callback<NotificationResponse> {

            override fun onResponse(
                call: Call<NotificationResponse>,
                response: Response<NotificationResponse>
            ) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val notificationResponse = response.body()
                    OLog.d(TAG, "Notifications from server: $notificationResponse")
                    // Retrofit callbacks run on the Android main thread, so the profile lookup,
                    // insert and event are moved off it here.
                    doAsync {
                        val notifications = notificationResponse?.toInternalNotification()
                        notifications?.run {
                            // Fetches the profile for each notification's ufmi, forcing a server
                            // request, so sender details are available alongside the stored rows.
                            profileRepository.getProfiles(this.map { Profile(it.ufmi) }, true,
                                shouldRequestFromServer = true
                            )
                            notificationDao.insert(this)
                            RxBus.publish(
                                NotificationRxEvent.EventNotificationAction(
                                    isSuccess = true,
                                    numberOfUnread = this.count {
                                        it.status == NotificationStatus.NOT_VISUALIZED
                                    }
                                )
                            )
                        }
                        // A successful response with no body yields null here, which is posted as
                        // is, and no RxBus event is sent in that case.
                        data.postValue(notifications)
                    }

                } else {
                    // The fallback below ignores page, size and isVisualized and posts every
                    // stored notification.
                    OLog.d(TAG, "Notification request error - status code ${response.code()}")
                    // Fall back to the locally stored notifications
                    doAsync {
                        val result =
                            notificationDao.selectAll()
                        data.postValue(result)
                    }
                }
            }

            // A network-level failure falls back to local data in the same way as an error status.
            override fun onFailure(call: Call<NotificationResponse>, t: Throwable) {
                OLog.d(TAG, t.toString())
                // Fall back to the locally stored notifications
                doAsync {
                    val result =
                        notificationDao.selectAll()
                    data.postValue(result)
                }
            }
        })

        return data
    }

    /**
     * Passes the enum name as a string, and the DAO's result type is returned unchanged to the
     * caller.
     */
    fun getAllNewNotifications() =
        notificationDao.getCountNotificationsByStatus(NotificationStatus.NOT_VISUALIZED.name)

    /**
     * Local statuses are changed only after the server accepts the request, so a failed call
     * leaves the database untouched.
     */
    fun markNotificationAsRead(remoteIds: List<Long>) {
        api.markNotificationAsRead(NotificationDismissRequest(remoteIds)).also { response ->
            OLog.d(TAG, "Request: ${response.request()}")
        }.enqueue(object : Callback<ResponseBody> {
            // Failures are only logged and announced with isSuccess = false; nothing is
            // retried.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.d(TAG, "Occurred an error at try send read notice: ${t.message}")
                RxBus.publish(
                    NotificationRxEvent.EventNotificationAction(
                        isSuccess = false
                    )
                )
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    OLog.d(TAG, "Send read notice successfully")
                    doAsync {
                        // Makes one DAO call per id, in the order given.
                        for (remoteId in remoteIds) {
                            notificationDao.changeNotificationStatus(remoteId, NotificationStatus.VISUALIZED.name)
                        }
                        // The success event carries the ids so listeners can update exactly those
                        // items.
                        RxBus.publish(
                            NotificationRxEvent.EventNotificationAction(
                                isSuccess = true,
                                remoteIds = remoteIds
                            )
                        )
                    }
                } else {
                    OLog.d(
                        TAG,
                        "Occurred an error at try send read notice: ${response.message()}"
                    )
                    RxBus.publish(
                        NotificationRxEvent.EventNotificationAction(
                            isSuccess = false
                        )
                    )
                }
            }
        })

    }

    /**
     * Runs in the background because it queries the DAO before any request is made.
     */
    fun markAllNotificationAsRead() {
        doAsync {
            val localIds = notificationDao
                .selectByStatus(NotificationStatus.NOT_VISUALIZED)
                .map { it.remoteId ?: 0L }
            // With nothing unread, success is announced at once and no request is made.
            if (localIds.isEmpty()) {
                RxBus.publish(NotificationRxEvent.EventNotificationAction(isSuccess = true))
            } else {
                markNotificationAsRead(localIds)
            }
        }
    }

    fun removeNotification(remoteIds: List<Long>) {

        // Builds a bracketed list by hand, so [4, 9] becomes "[4,9]" and an empty list becomes
        // "[]".
        val json = remoteIds.joinToString(separator = ",", prefix = "[", postfix = "]")

        api.deleteNotifications(json).also { response ->
            OLog.d(TAG, "Request: ${response.request()}")
        }.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                OLog.d(TAG, "Occurred an error at try send remove notification: ${t.message}")
                RxBus.publish(
                    NotificationRxEvent.EventNotificationAction(
                        isSuccess = false
                    )
                )
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    OLog.d(TAG, "Remove notification sent successfully")
                    doAsync {
                        // Local rows are removed only after the server confirms the deletion.
                        notificationDao.removeNotificationsByRemoteId(remoteIds)
                        // The same event reports a completed removal.
                        RxBus.publish(
                            NotificationRxEvent.EventNotificationAction(
                                isSuccess = true
                            )
                        )
                    }
                } else {
                    OLog.d(
                        TAG,
                        "Occurred an error at try send remove notification: ${response.message()}"
                    )
                    // An error status is reported like a failure, and the local rows are kept.
                    RxBus.publish(
                        NotificationRxEvent.EventNotificationAction(
                            isSuccess = false
                        )
                    )
                }
            }
        })

    }
}
