/*
 * Shows the internal notification list. It rebuilds the rows from NotificationViewModel's
 * notifications LiveData, grouping them into a Today section and an Older section, each with a
 * header row. Reloads come from onResume, from swipe-to-refresh and from a local broadcast, and
 * all of them call getNotifications. Mark-all-read results arrive as RxBus events that update item
 * statuses in place. notificationList holds the last list shown and is shared by the Rx handler,
 * showSnackbar and undo. A deletion hides the row at once and asks the view model to remove it
 * only when the snackbar closes without undo.
 */
package com.motorola.ptt.notification.internal.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.NotificationRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.notification.internal.viewmodel.NotificationViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.runOnUiThread

class NotificationFragment : Fragment() {

    private var notificationViewModel: NotificationViewModel? = null
    private var recentNotificationAdapter: NotificationAdapter? = null
    /**
     * The last list passed to setAdapters, without header rows; the Rx handler and showSnackbar
     * both read it as the current state.
     */
    internal var notificationList: List<InternalNotification> = emptyList()
    /**
     * Holds the list shown while a deletion is pending, or the full list put back by undo.
     */
    private var tempRemovedNotificationList: List<InternalNotification> = emptyList()
    /**
     * The RxBus subscription made in onViewCreated; onDestroyView disposes it.
     */
    private var disposable: Disposable? = null

    /**
     * Registered through LocalBroadcastManager while the view exists. Only the NOTIFICATION_UPDATE
     * action triggers a reload, and any other action is just logged.
     */
    private val notificationUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when (action) {
                    "android.intent.action.NOTIFICATION_UPDATE" -> updateNotifications()
                    else -> OLog.d(TAG, "Invalid case")
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.setTitle(R.string.notifications_title)
        (activity as MainActivity?)?.floatingActionButton?.hide()

        // Scoping to the fragment keeps the same view model instance when the fragment's view is
        // recreated.
        notificationViewModel = ViewModelProvider(this).get(NotificationViewModel::class.java)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recycler_view_notifications) as RecyclerView
        recentNotificationAdapter = NotificationAdapter(
            recyclerView.context,
            childFragmentManager,
            notificationViewModel
        )
        recyclerView.adapter = recentNotificationAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)

        // Bound to viewLifecycleOwner so emissions stop with the view. Each emission stops the
        // refresh spinner and hides the loading group before the rows are rebuilt.
        notificationViewModel?.notifications?.observe(
            viewLifecycleOwner,
            Observer { notification ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.notification_fragment).isRefreshing = false
                requireView().findViewById<Group>(R.id.group_notification_loading).visibility = View.GONE
                setAdapters(notification)
            }
        )

        requireView().findViewById<TextView>(R.id.text_view_mark_all).setSafeOnClickListener {
            AnalyticsWrapper.logInternalNotificationAction(AnalyticsWrapper.InternalNotificationAction.MARK_ALL_READ)
            // The loading group stays visible until the RxBus result handler below hides it.
            requireView().findViewById<Group>(R.id.group_notification_loading).visibility = View.VISIBLE
            notificationViewModel?.markAllNotificationAsRead()
        }

        // The bus callback may arrive off the main thread, so the view work is posted to the UI
        // thread.
        disposable = RxBus.listen(NotificationRxEvent.EventNotificationAction::class.java).subscribe { event ->
            context?.runOnUiThread {
                // On failure a toast is shown and the unchanged list is redrawn. On success, items
                // whose remoteId is in event.remoteIds are set to VISUALIZED in place; for
                // example, remoteIds [5] with items 5 and 7 changes only item 5.
                if (!event.isSuccess) {
                    context?.apply {
                        Toast.makeText(context, R.string.simp_login_try_again, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    notificationList.filter { notification ->
                        event.remoteIds.contains(notification.remoteId)
                    }.forEach { notification -> notification.status = NotificationStatus.VISUALIZED }
                }
                // Redrawing the list recomputes the enabled state of the mark-all button from the
                // updated statuses.
                setAdapters(notificationList)
                requireView().findViewById<Group>(R.id.group_notification_loading).visibility = View.GONE
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_fragment).setColorSchemeResources(R.color.theme_color)
        // A pull-to-refresh logs the screen and reloads. The observer above clears the spinner
        // once data arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.notification_fragment).setOnRefreshListener {
            AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.NOTIFICATION)
            updateNotifications()
        }

        // Paired with the unregister in onDestroyView, so each view has exactly one registration.
        context?.let {
            val localBroadcastManager = LocalBroadcastManager.getInstance(it)

            localBroadcastManager?.apply {
                val filter = IntentFilter()
                filter.addAction("android.intent.action.NOTIFICATION_UPDATE")

                localBroadcastManager.registerReceiver(notificationUpdateReceiver, filter)
            }
        }
    }

    override fun onDestroyView() {
        context?.let {
            val localBroadcastManager = LocalBroadcastManager.getInstance(it)

            localBroadcastManager?.apply {
                localBroadcastManager.unregisterReceiver(notificationUpdateReceiver)
            }
        }
        // Disposing stops late bus events from calling requireView after the view is gone, which
        // would throw.
        disposable?.dispose()

        super.onDestroyView()
    }

    override fun onResume() {
        // Reloads on every resume, including the first one after the view is created.
        notificationViewModel?.getNotifications()
        super.onResume()
    }

    /**
     * Every item with the given remoteId is hidden at once, while the removal request waits for
     * the snackbar to close.
     */
    fun showSnackbar(remoteId: Long) {
        tempRemovedNotificationList = notificationList.filter { oldNotification ->
            oldNotification.remoteId != remoteId
        }
        // Captured before setAdapters overwrites notificationList, so undo can restore the full
        // list including the hidden item.
        val oldNotifications = notificationList
        setAdapters(tempRemovedNotificationList)

        Snackbar.make(
            view
                ?: requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications),
            R.string.notification_deleted,
            Snackbar.LENGTH_LONG
        )
            .setAction(getString(R.string.undo)) {
                // Puts back the list captured when this snackbar was made, which does not include
                // changes that arrived later.
                undo(oldNotifications)
            }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    // Only these four kinds of dismissal send the delete. Dismissing through the
                    // undo action lands in the else branch, so an undone item is kept.
                    when (event) {
                        BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE,
                        BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL,
                        BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_SWIPE,
                        BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT -> {
                            // Sends a one-element list holding only the remoteId this snackbar was
                            // created for.
                            notificationViewModel?.removeNotification(listOf(remoteId))
                        }
                        else -> OLog.d(TAG, "Unhandled event $event")
                    }
                }
            })
            .show()
    }

    /**
     * The single reload path used by the broadcast receiver and swipe-to-refresh.
     */
    private fun updateNotifications() {
        notificationViewModel?.getNotifications()
    }

    private fun undo(oldNotifications: List<InternalNotification>) {
        tempRemovedNotificationList = oldNotifications
        setAdapters(oldNotifications)
    }

    /**
     * Saves the list as notificationList, then shows either the empty group or the list with the
     * mark-all button.
     */
    internal fun setAdapters(notifications: List<InternalNotification>) {
        notificationList = notifications
        if (notifications.isEmpty()) {
            requireView().findViewById<Group>(R.id.group_notification_empty).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_view_mark_all).visibility = View.GONE
        } else {
            requireView().findViewById<Group>(R.id.group_notification_empty).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.text_view_mark_all).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications).visibility = View.VISIBLE

            val data: MutableList<InternalNotification> = ArrayList()

            // Splits the items by whether their timestamp is today, and a null timestamp counts as
            // now, so it lands in Today. For example, two items from today and one from yesterday
            // give five rows: Today header, t1, t2, Older header, o1. A key with no items yields
            // null, and that section is skipped.
            val (today, older) = notifications.groupBy {
                DateUtils.isToday(it.timestamp ?: System.currentTimeMillis())
            }.let {
                it[true] to it[false]
            }

            today?.let {
                // A header is a made-up InternalNotification typed INTERNAL_HEADER. Its VISUALIZED
                // status keeps it from counting as unread in the check below.
                val notification = InternalNotification()
                notification.type = NotificationType.INTERNAL_HEADER
                notification.description = getString(R.string.today)
                notification.status = NotificationStatus.VISUALIZED

                if (it.isNotEmpty()) {
                    data.add(notification)
                    data.addAll(it)
                }
            }

            older?.let {
                val notification = InternalNotification()
                notification.type = NotificationType.INTERNAL_HEADER
                notification.description = getString(R.string.older_label)
                notification.status = NotificationStatus.VISUALIZED

                if (it.isNotEmpty()) {
                    data.add(notification)
                    data.addAll(it)
                }
            }

            // With no NOT_VISUALIZED rows the mark-all button is disabled and greyed. Otherwise it
            // is enabled and shown in the theme color.
            if (data.none { it.status == NotificationStatus.NOT_VISUALIZED }) {
                requireView().findViewById<TextView>(R.id.text_view_mark_all).isEnabled = false
                requireView().findViewById<TextView>(R.id.text_view_mark_all).setTextColor(ContextCompat.getColor(requireContext(), R.color.GREY))
            } else {
                requireView().findViewById<TextView>(R.id.text_view_mark_all).isEnabled = true
                requireView().findViewById<TextView>(R.id.text_view_mark_all).setTextColor(ContextCompat.getColor(requireContext(), R.color.theme_color))
            }
            // The adapter receives the flattened rows with headers, while notificationList keeps
            // the list without them.
            recentNotificationAdapter?.setItems(data)
        }
    }

    companion object {
        /**
         * The log tag used by the OLog calls in this class.
         */
        const val TAG = "NotificationFragment"
    }
}
