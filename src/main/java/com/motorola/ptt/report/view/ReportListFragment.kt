/*
 * Shows the user's report templates in a list and opens a new-report screen built from the latest
 * product forms. When the view is created, it connects the two LiveData sources of
 * ReportTemplateViewModel to the adapter, to the empty-state views and to the create button.
 * onResume and swipe-to-refresh both ask the view model to reload templates and forms. The create
 * button only acts once forms have arrived: it sends them as JSON to NewReportActivity, or it
 * shows a dialog when there are none. A search menu item filters the adapter while it is expanded,
 * and a local broadcast receiver, registered from onResume to onPause, shows a blocking dialog
 * when the report feature is off.
 */
package com.motorola.ptt.report.view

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
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.viewmodel.ReportTemplateViewModel
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.util.setSafeOnClickListener

class ReportListFragment : Fragment() {

    companion object {
        private const val TAG = "ReportListFragment"
        /**
         * Alpha values for the create button: it stays dimmed at 0.2 until a non-empty forms list
         * arrives, then goes to full opacity.
         */
        private const val ACTIVE_ALPHA = 1f
        private const val INACTIVE_ALPHA = .2f
    }

    /**
     * Created in onViewCreated and null before that, so every use is null-safe.
     */
    internal var reportTemplateAdapter: ReportTemplateAdapter? = null
    private var reportTemplateViewModel: ReportTemplateViewModel? = null
    /**
     * The last list delivered by formsMediator; null means no forms have arrived yet, which the
     * button click treats as still loading.
     */
    private var latestForms: List<Form>? = null
    /**
     * Set in onCreateOptionsMenu; the templates observer may run before the menu exists, in which
     * case the search item visibility is left unchanged.
     */
    private var menuOption: Menu? = null
    /**
     * Assigned each time the search item expands.
     */
    internal var searchView: SearchView? = null

    private val gson = Gson()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_report_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.setTitle(R.string.reports_label)
        // The nullable cast gives null when there is no activity, but it throws if the activity is
        // of another type.
        val mainActivity = activity as MainActivity?
        reportTemplateViewModel = ViewModelProvider(this)
                .get(ReportTemplateViewModel::class.java)

        requireView().findViewById<FloatingActionButton>(R.id.fab_create_template).alpha =
                INACTIVE_ALPHA
        // Hides the activity's own floating button so that only this screen's create button is
        // shown.
        mainActivity?.floatingActionButton?.hide()
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true)
        registerForContextMenu(view)

        requireView().findViewById<RecyclerView>(R.id.recycler_view_template).apply {
            reportTemplateAdapter = context?.let { ReportTemplateAdapter(it) }
            adapter = reportTemplateAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        reportTemplateViewModel?.apply {
            // Goes through the private extension below, so callbacks are bound to
            // viewLifecycleOwner and stop once the view is destroyed, which keeps requireView
            // valid inside them.
            formsMediator.observe { forms ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_report_list).isRefreshing = false
                // Each delivery also ends any refresh spinner; for example, an empty list leaves
                // the button at 0.2 and a list of three forms sets it to 1.
                requireView().findViewById<FloatingActionButton>(R.id.fab_create_template).alpha =
                        if (forms.isNotEmpty()) ACTIVE_ALPHA else INACTIVE_ALPHA
                // Kept for the click handler, which decides from this value whether forms are
                // loaded.
                latestForms = forms
                reportTemplateAdapter?.setFormList(forms)
            }

            reportTemplatesMediator.observe { list ->
                val empty = list.isNullOrEmpty()
                // A null list counts as empty, so the empty-state group shows and the list and
                // search item are hidden.
                requireView().findViewById<Group>(R.id.group_empty).visibility = if (empty) View.VISIBLE else View.GONE

                if(empty) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_template).visibility = View.GONE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_template).visibility = View.VISIBLE
                }

                menuOption?.findItem(R.id.search)?.run { isVisible = !empty }

                // The adapter receives the full list twice, as shown items and as its cache.
                reportTemplateAdapter?.setItems(list)
                reportTemplateAdapter?.setCache(list)
            }
        }
        requireView().findViewById<FloatingActionButton>(R.id.fab_create_template).setSafeOnClickListener {
            // There are three cases: forms loaded and non-empty opens the new-report screen,
            // loaded but empty shows a dialog, and not yet loaded shows the progress bar.
            latestForms?.let { forms ->
                requireView().findViewById<ProgressBar>(R.id.progress_bar_report_list).visibility = View.GONE
                if (forms.isNotEmpty()) {
                    context?.also {
                        val reportTemplateIntent = Intent(it, NewReportActivity::class.java)
                        // With SINGLE_TOP, an existing NewReportActivity at the top of the stack
                        // is reused instead of a new one being stacked.
                        reportTemplateIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // The placeholder is the first entry in the JSON passed under
                        // "extra_forms_value"; the shared list stays as it is.
                        reportTemplateIntent.putExtra(
                                "extra_forms_value", gson.toJson(forms.addDefault()))
                        it.startActivity(reportTemplateIntent)
                    }
                } else {
                    showEmptyFormListDialog()
                }
            } ?: run { requireView().findViewById<ProgressBar>(R.id.progress_bar_report_list).apply {
                // Shown at half progress while forms are still loading; only a later click that
                // finds forms hides it again, because the forms observer does not.
                progress = 50
                visibility = View.VISIBLE
                }
            }
        }
        // The empty state shows by default until the first template delivery decides otherwise.
        requireView().findViewById<Group>(R.id.group_empty).visibility = View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_report_list)
                .setColorSchemeResources(R.color.theme_color)

        // The spinner started here is stopped by the forms observer, not by the templates one.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_report_list).setOnRefreshListener {
            AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.REPORT)
            reportTemplateViewModel?.run {
                getReportTemplates()
                getForms(FormTheme.PRODUCT, false)
            }
        }
    }

    /**
     * The receiver registered here is removed in onPause, so broadcasts are only handled while the
     * screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        context?.let { context ->
            LocalBroadcastManager.getInstance(context)?.apply {
                val filter = IntentFilter()
                filter.addAction("android.intent.action.REPORT_FEATURES_UPDATE")
                registerReceiver(reportUpdateReceiver, filter)
            }
        }
        reportTemplateViewModel?.run {
            getReportTemplates()
            getForms(FormTheme.PRODUCT, false)
        }
        // Calling this directly collapses the search item, which runs the collapse listener, so
        // any filter left from before the pause is cleared on return.
        onDestroyOptionsMenu()
    }

    /**
     * The receiver is unregistered before super, which mirrors the registration order in onResume.
     */
    override fun onPause() {
        context?.let { context ->
            LocalBroadcastManager.getInstance(context)?.also {
                it.unregisterReceiver(reportUpdateReceiver)
            }
        }
        super.onPause()
    }

    override fun onDestroyOptionsMenu() {
        menuOption?.findItem(R.id.search)?.collapseActionView()
        super.onDestroyOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search_menu, menu)
        menuOption = menu
        menu.findItem(R.id.search)?.apply {
            setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // Collapsing resets the query, drops focus and detaches the text listener; a later
                // expand attaches a fresh one.
                override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                    searchView?.setQuery("", false)
                    searchView?.clearFocus()
                    searchView?.setOnQueryTextListener(null)
                    return true
                }

                override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                    // The SearchView is looked up on each expand; the cast throws if the item's
                    // action view is not a SearchView.
                    searchView = menu.findItem(R.id.search).actionView as SearchView
                    searchView?.queryHint = getString(R.string.share_search_hint)
                    searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            // Returning false leaves the submit to the SearchView's default
                            // handling; filtering happens only on text change.
                            return false
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            if (newText != null && newText.length % 1 == 0) {
                                // After filtering, an empty adapter swaps the list for the
                                // empty-search group; for example, a query matching no template
                                // hides the list, and clearing it shows the list again.
                                reportTemplateAdapter?.filter(newText)
                                if (reportTemplateAdapter?.itemCount == 0) {
                                    requireView().findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
                                    requireView().findViewById<RecyclerView>(R.id.recycler_view_template).visibility = View.GONE
                                } else {
                                    requireView().findViewById<Group>(R.id.group_empty_search).visibility = View.GONE
                                    requireView().findViewById<RecyclerView>(R.id.recycler_view_template).visibility = View.VISIBLE
                                }
                            }
                            return false
                        }

                    })
                    return true
                }
            })
        }
    }

    /**
     * Returns null when there is no context; the dialog cannot be dismissed without OK, and OK
     * triggers a back press that leaves this screen.
     */
    fun showDisabledFeatureDialog() = context?.let { ctx ->
        BaseDialog(ctx).apply {
            setTitle(R.string.report_disabled_dialog_title)
            setDescription(R.string.report_disabled_dialog_description)
            setPositiveButton(R.string.ok_label, DialogInterface.OnClickListener { _, _ ->
                activity?.onBackPressed()
            })
            setCancelable(false)
            showDialog()
        }
    }

    /**
     * Shown when forms loaded but the list is empty; OK only closes the dialog.
     */
    private fun showEmptyFormListDialog() = context?.let { ctx ->
        BaseDialog(ctx).apply {
            setDescription(R.string.report_empty_form_list)
            setPositiveButton(R.string.ok_label)
            setCancelable(false)
            showDialog()
        }
    }

    /**
     * Ties every observer to the view lifecycle rather than the fragment's, which avoids duplicate
     * observers after the view is recreated.
     */
    private fun <A> LiveData<A>.observe(f: (A) -> Unit) {
        observe(viewLifecycleOwner, Observer { f(it) })
    }

    private val reportUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let {
                when (it) {
                    "android.intent.action.REPORT_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Reports feature update")
                        // The dialog only appears when MainApp.isReportFeatureOn returns false;
                        // the update is just logged otherwise.
                        if (!MainApp.isReportFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> {
                        // Only one action is added to the filter in onResume, so this branch
                        // covers any other action that reaches the receiver.
                        OLog.d(TAG, "Invalid case")
                    }
                }
            }
        }
    }

    // A copy of the list with a placeholder "choose an option" form at the top.
    private fun List<Form>.addDefault() =
        listOf(Form(-1L, null, null, getContext()?.getString(R.string.choose_an_option),
            formQuestions = listOf(FormQuestion(-1L, title = getContext()?.getString(R.string.choose_an_option))))) + this

}
