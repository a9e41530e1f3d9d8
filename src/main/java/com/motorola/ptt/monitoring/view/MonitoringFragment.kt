/*
 * Shows the employees returned by MonitoringViewModel and switches the screen between a list, an
 * empty state and an error state. A load starts from updateMonitoring, a swipe refresh or a local
 * broadcast, and all of them call getTaskEmployees on the view model. Success arrives through the
 * taskEmployees LiveData observer. Failure arrives as an RxBus EventTaskEmployee whose status code
 * picks the error icon and text. Both result paths stop the refresh spinner and hide the progress
 * bar. The options-menu search filters the adapter and swaps in a separate empty-search group
 * while it is expanded.
 */
package com.motorola.ptt.monitoring.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringRxEvent
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.monitoring.viewmodel.MonitoringViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class MonitoringFragment : Fragment() {

    companion object {

        const val TAG = "MonitoringFragment"
        /**
         * Values compared with EventTaskEmployee.statusCode in the RxBus handler; note that 0
         * means a permission error there, not success.
         */
        const val NO_INTERNET = -1
        const val MONITORING_PERMISSION = 0
        const val TIMEOUT_ERROR = -3
        const val GENERIC_ERROR = -2
    }


    /**
     * Holds the RxBus subscription made in onViewCreated; it is disposed in both onDestroyView and
     * onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Assigned only after the LiveData observer is registered, so every later use goes through the
     * safe-call operator.
     */
    private var viewModel: MonitoringViewModel? = null
    var monitoringAdapter: MonitoringAdapter? = null
    var searchView: SearchView? = null
    /**
     * Kept so the LiveData observer can show or hide the search item; it stays null until
     * onCreateOptionsMenu runs, and until then visibility updates skip the menu.
     */
    private var menuOption: Menu? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.monitoring_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.setTitle(R.string.monitoring_label)

        (activity as MainActivity?)?.getFloatingActionButton()?.hide()

        // Enables onCreateOptionsMenu, which inflates the search menu and stores it in menuOption.
        setHasOptionsMenu(true)
        registerForContextMenu(view)

        // Scoped to the fragment rather than its view, so the same view model is returned when the
        // view is recreated.
        val viewModel = ViewModelProvider(this).get(MonitoringViewModel::class.java)


        monitoringAdapter = MonitoringAdapter(this, viewModel)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_employees)
        recyclerView.adapter = monitoringAdapter

        recyclerView.layoutManager =
                LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)


        // Bound to viewLifecycleOwner, so updates stop with the view. For example, an empty list
        // shows group_empty, hides the recycler view and hides the search item, while a three-item
        // list hides group_empty, loads the adapter and shows the list.
        viewModel.taskEmployees.observe(viewLifecycleOwner, object : Observer<List<TaskEmployee>> {
            override fun onChanged(list: List<TaskEmployee>?) {
                requireView().findViewById<Group>(R.id.group_empty).visibility =
                        if (list!!.isEmpty()) View.VISIBLE else View.GONE

                requireView().findViewById<RecyclerView>(R.id.recycler_view_employees).visibility =
                        if (list.isEmpty()) View.GONE else {
                            // Items are pushed to the adapter only for a non-empty list; an empty
                            // result keeps the adapter's previous items, hidden behind the empty
                            // group.
                            monitoringAdapter?.setItems(list)
                            View.VISIBLE
                        }

                requireView().findViewById<Group>(R.id.group_error).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.monitoring_fragment).isRefreshing = false
                requireView().findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

                menuOption?.findItem(R.id.search)?.isVisible = !list.isEmpty()
                // Qualified with this@MonitoringFragment because the local val viewModel shadows
                // the field; the full list is kept on the view model alongside what the adapter
                // shows.
                this@MonitoringFragment.viewModel?.allEmployees = list
            }
        })

        this.viewModel = viewModel

        // The subscription lives from here until onDestroyView, so it ends with each view. Any status
        // code other than the three named ones falls through to the generic error.
        disposable = RxBus.listen(MonitoringRxEvent.EventTaskEmployee::class.java)
                .subscribe(object : Consumer<MonitoringRxEvent.EventTaskEmployee> {
                    override fun accept(event: MonitoringRxEvent.EventTaskEmployee) {
                        // TIMEOUT_ERROR and NO_INTERNET share the no-connection icon and differ
                        // only in text; 0 maps to the permission message.
                        when (event.statusCode) {
                            TIMEOUT_ERROR, NO_INTERNET -> {
                                requireView().findViewById<ImageView>(R.id.image_view_monitoring_error).setImageResource(R.drawable.ic_no_connection_monitoring)
                                requireView().findViewById<TextView>(R.id.text_view_monitoring_error).text =
                                        if (event.statusCode == TIMEOUT_ERROR) {
                                            getString(R.string.monitoring_time_out_error_description)
                                        } else {
                                            getString(R.string.monitoring_no_connection_description)
                                        }
                            }
                            MONITORING_PERMISSION -> {
                                requireView().findViewById<ImageView>(R.id.image_view_monitoring_error).setImageResource(R.drawable.ic_permission_monitoring)
                                requireView().findViewById<TextView>(R.id.text_view_monitoring_error).text =
                                        getString(R.string.monitoring_permission_error_description)
                            }
                            else -> {
                                requireView().findViewById<ImageView>(R.id.image_view_monitoring_error).setImageResource(R.drawable.ic_generic_error_monitoring)
                                requireView().findViewById<TextView>(R.id.text_view_monitoring_error).text =
                                        getString(R.string.monitoring_generic_error_description)
                            }
                        }

                        // Whatever the code, the error group replaces both the list and the empty
                        // group, and the loading indicators are reset as in the success path.
                        requireView().findViewById<Group>(R.id.group_error).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_employees).visibility =
                                View.GONE
                        requireView().findViewById<Group>(R.id.group_empty).visibility = View.GONE
                        requireView().findViewById<SwipeRefreshLayout>(R.id.monitoring_fragment).isRefreshing = false
                        requireView().findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    }
                })

        requireView().findViewById<SwipeRefreshLayout>(R.id.monitoring_fragment)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    // The refresh spinner is turned on here and turned off by whichever result
                    // path fires next; unlike updateMonitoring, the progress bar is not shown.
                    override fun onRefresh() {
                        AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.MONITORING)
                        requireView().findViewById<SwipeRefreshLayout>(R.id.monitoring_fragment).isRefreshing = true
                        this@MonitoringFragment.viewModel?.getTaskEmployees()
                    }
                })
    }

    /**
     * Registers the receiver and reloads each time the fragment resumes, so returning to the
     * screen always refetches.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            LocalBroadcastManager.getInstance(it)?.registerReceiver(
                    monitoringUpdateReceiver, IntentFilter().apply {
                // These action strings must match the cases in monitoringUpdateReceiver's when; an
                // action not listed here is never delivered.
                addAction("android.intent.action.ACTION_MONITORING_UPDATE")
                addAction("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
            }
            )
        }

        updateMonitoring()
    }

    /**
     * Unregisters before super.onPause, pairing with onResume so the receiver is only active while
     * the fragment is resumed.
     */
    override fun onPause() {
        context?.let {
            LocalBroadcastManager.getInstance(it)?.unregisterReceiver(monitoringUpdateReceiver)
        }

        super.onPause()
    }


    /**
     * Runs only between onResume and onPause, so the requireView calls reached through
     * updateMonitoring have a view.
     */
    private val monitoringUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let {
                when (it) {
                    "android.intent.action.ACTION_MONITORING_UPDATE" -> {
                        updateMonitoring()
                    }
                    "android.intent.action.ACTION_MONITORING_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Monitoring features update")
                        // A features update only shows the dialog when the feature has turned off;
                        // otherwise it just logs.
                        if (!MainApp.isMonitoringFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> OLog.d(TAG, "Invalid case")
                }
            }
        }
    }

    /**
     * Sets the progress bar to 0 and shows it; both result handlers set it to 100 and hide it
     * again.
     */
    private fun updateMonitoring() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).progress = 0
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        viewModel?.getTaskEmployees()
    }

    /**
     * Returns null when the fragment has no context. The dialog is not cancelable, so the only way
     * out is OK, which triggers the activity's back navigation.
     */
    fun showDisabledFeatureDialog(): BaseDialog? {
        return context?.let { context ->
            BaseDialog(context).apply {
                setTitle(R.string.monitoring_disabled_dialog_title)
                setDescription(R.string.monitoring_disabled_dialog_description)
                setPositiveButton(R.string.ok_label,
                        DialogInterface.OnClickListener { _, _ ->
                            activity?.onBackPressed()
                        })
                setCancelable(false)
                showDialog()
            }
        }
    }


    /**
     * The menu reference is stored so that later list updates can toggle the search item's
     * visibility.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.monitoring_options, menu)

        menuOption = menu

        // The query listener is attached on every expand and removed on collapse, so filtering
        // only runs while search is open.
        menu.findItem(R.id.search)?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                searchView = menu.findItem(R.id.search).actionView as SearchView
                searchView?.setQueryHint(getString(R.string.share_search_hint))
                searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return false
                    }

                    // Filters on every change and then decides visibility from the adapter's item
                    // count after filtering; zero items shows group_empty_search instead of the
                    // list.
                    override fun onQueryTextChange(newText: String?): Boolean {
                        if (newText != null && newText.length % 1 == 0) {
                            monitoringAdapter?.filter(newText)


                            if (monitoringAdapter?.itemCount == 0) {// query nonexistant in list
                                requireView().findViewById<Group>(R.id.group_empty_search).visibility =
                                        View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_employees).visibility =
                                        View.GONE
                            } else {// query existent in list
                                requireView().findViewById<Group>(R.id.group_empty_search).visibility =
                                        View.GONE
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_employees).visibility =
                                        View.VISIBLE
                            }
                        }
                        // Returning false leaves the SearchView's default handling in place.
                        return false
                    }
                })
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // The query is cleared while the listener is still attached, so onQueryTextChange
                // runs with an empty string and resets the adapter filter before the listener is
                // removed below.
                searchView?.setQuery("", false)
                searchView?.clearFocus()
                searchView?.setOnQueryTextListener(null)
                return true
            }
        })
    }

    override fun onDestroyOptionsMenu() {
        // Collapsing first fires onMenuItemActionCollapse, which clears the query and detaches the
        // listener before the menu goes away.
        menuOption?.findItem(R.id.search)?.collapseActionView()
        super.onDestroyOptionsMenu()
    }

    override fun onDestroyView() {
        // Ends the RxBus subscription together with the view, so later events cannot call
        // requireView on a destroyed view.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }
}
