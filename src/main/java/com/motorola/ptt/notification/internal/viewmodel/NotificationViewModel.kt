/*
 * Keeps the notification list for the UI and passes read and remove actions to a
 * NotificationRepository built from the application. The list reaches the UI only after
 * getNotifications attaches the repository's LiveData to the mediator. The mark and remove calls
 * hand the remote ids to the repository unchanged.
 */
package com.motorola.ptt.notification.internal.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.repository.NotificationRepository

class NotificationViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG: String = "NotificationViewModel"
    }

    private val notificationRepository = NotificationRepository(application)
    /**
     * Exposed to the UI. It stays empty until getNotifications attaches the repository source.
     */
    @get:JvmName("getNotificationsLiveData")
    val notifications = MediatorLiveData<List<InternalNotification>>()
    /**
     * Copies each list the repository source emits into the exposed mediator, so anyone observing
     * notifications sees repository changes.
     */
    private val notificationMediatorObserver =
        Observer<List<InternalNotification>> {
            notifications.value = it
        }

    fun getNotifications() {
        notifications.addSource(notificationRepository.getNotifications(), notificationMediatorObserver)
    }

    fun markNotificationAsRead(remoteIds: List<Long>) {
        notificationRepository.markNotificationAsRead(remoteIds)
    }

    fun markAllNotificationAsRead() {
        notificationRepository.markAllNotificationAsRead()
    }

    fun removeNotification(remoteIds: List<Long>) {
        notificationRepository.removeNotification(remoteIds)
    }
}
