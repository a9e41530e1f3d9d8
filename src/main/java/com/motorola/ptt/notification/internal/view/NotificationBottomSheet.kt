/*
 * Builds a small list of options for one notification once the view exists, and hands the list to
 * NotificationBottomSheetAdapter. Mark as read passes the notification's remote id to the view
 * model. Delete removes nothing itself; it asks the parent NotificationFragment to show its
 * snackbar for that id. Both options close the sheet after acting.
 */
package com.motorola.ptt.notification.internal.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.motorola.ptt.R
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.viewmodel.NotificationViewModel
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem

/**
 * Options for one notification: mark it read while it is unread, and delete it through the
 * hosting NotificationFragment's undo snackbar.
 */
class NotificationBottomSheet(
    private val notification: InternalNotification,
    private val notificationViewModel: NotificationViewModel
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a remote id neither option has anything to send, so the sheet closes before any
        // list is built.
        val remoteId = notification.remoteId ?: return dismiss()
        val items = mutableListOf<ReportBottomSheetItem>()
        // Only an unread notification offers mark as read. Any other status shows only the delete
        // option.
        if (notification.status == NotificationStatus.NOT_VISUALIZED) {
            items.add(ReportBottomSheetItem(getString(R.string.notification_mark_as_read), R.drawable.ic_notification_mark_read) {
                notificationViewModel.markNotificationAsRead(listOf(remoteId))
                dismiss()
            })
        }
        items.add(ReportBottomSheetItem(getString(R.string.notification_delete), R.drawable.ic_notification_delete) {
            (parentFragment as? NotificationFragment)?.showSnackbar(remoteId)
            dismiss()
        })
        val adapter = NotificationBottomSheetAdapter(context)
        view.findViewById<RecyclerView>(R.id.recycler_view_notification_options).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        adapter.setItems(items)
    }
}
