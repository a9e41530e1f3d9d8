/*
 * Shows forms from ScheduleViewModel.formsResult in a RecyclerView, or an empty placeholder when
 * the list is empty, and reloads them on pull-to-refresh. Data can come from three places: a
 * formList given to the constructor, which is shown directly; a task, whose date and remotePosId
 * are used on refresh; or the schedule date stored in the arguments for the daily list.
 * onViewCreated must attach the adapter before handleFormList runs, because that method casts the
 * RecyclerView's adapter. Inside MainActivity the fragment swaps its own toolbar in as the action
 * bar, and onDestroyView gives the activity's toolbar back.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import java.util.Date

/**
 * Every constructor parameter has a null default, so the class also has a no-argument constructor;
 * an instance built that way has no view model and never loads forms.
 */
@ExperimentalStdlibApi
class FormListFragment(
    private val scheduleViewModel: ScheduleViewModel? = null,
    private val formList: List<Form>? = null,
    val task: Task? = null
) : Fragment() {

    companion object {
        const val TAG = "FormListFragment"
    }

    /**
     * Created only in onViewCreated and only when a context is present; it starts with an empty
     * mutable list.
     */
    private var formSummaryAdapter: FormSummaryAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_form_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpToolBar()
        context?.let {
            formSummaryAdapter = FormSummaryAdapter(it, mutableListOf(), task)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_forms)
                ?.apply {
                    adapter = formSummaryAdapter
                    layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                }
        }
        // Bound to viewLifecycleOwner, so updates stop after onDestroyView, when requireView in
        // handleFormList would throw.
        scheduleViewModel?.formsResult?.observe(
            viewLifecycleOwner,
            Observer<List<Form>> { formList ->
                activity?.let {
                    it.runOnUiThread {
                        handleFormList(formList)
                    }
                }
            }
        )
        setUpRefresh()
    }

    override fun onResume() {
        super.onResume()
        // A preset list is shown again on every resume without a request; otherwise the daily
        // forms are requested again each time.
        if (formList != null) {
            handleFormList(formList)
        } else {
            getDaySurveys()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only MainActivity had its action bar replaced in setUpToolBar, so only there does the
        // fragment hide its toolbar and put the activity's own toolbar back.
        if (activity is MainActivity) {
            val toolBar: View = requireView().findViewById(R.id.tool_bar)
            toolBar.visibility = View.GONE

            // The activity's own toolbar lives in the host app's resources
            val activityToolBar: Toolbar = (activity as AppCompatActivity)
                .findViewById(com.motorola.mototalk.R.id.tool_bar)
            (activity as AppCompatActivity).setSupportActionBar(activityToolBar)
            (activity as AppCompatActivity).supportActionBar?.show()
        }
    }

    /**
     * Hides the progress bar and stops the refresh spinner for any result, then either shows the
     * list or swaps in the empty_forms view.
     */
    fun handleFormList(formList: List<Form>) {
        requireView().findViewById<RecyclerView>(R.id.recycler_view_forms)
            .apply {
                (adapter as FormSummaryAdapter)
                    .setItems(formList)
            }

        requireView().findViewById<ProgressBar>(R.id.progress_bar_forms)?.apply {
            progress = 100
            visibility = View.GONE
        }
        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.form_list_fragment)
        swipeRefresh.isRefreshing = false

        // For example, an empty result sets recycler_view_forms to GONE and empty_forms to
        // VISIBLE, and a later non-empty result reverses both.
        if (formList.isNotEmpty()) {
            formSummaryAdapter?.setItems(formList)
            requireView().findViewById<RecyclerView>(R.id.recycler_view_forms).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.empty_forms).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_forms).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.empty_forms).visibility = View.VISIBLE
        }
    }

    private fun setUpToolBar() {
        if (activity is MainActivity) {
            (activity as AppCompatActivity).supportActionBar?.hide()
            // The fragment layout's toolbar becomes the support action bar while MainActivity's
            // own action bar is hidden.
            val toolBar = requireView().findViewById<View>(R.id.tool_bar) as Toolbar
            (activity as AppCompatActivity).setSupportActionBar(toolBar)
            (activity as AppCompatActivity).setTitle(R.string.surveys_title)

            val landToolBar: View = requireView().findViewById(R.id.tool_bar)
            landToolBar.visibility = View.VISIBLE

            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
            // The navigation arrow replaces content_frame with a ScheduleFragment built from this
            // intent, which has "extra_is_workday" set to false, under the tag "ScheduleFragment",
            // without adding to the back stack.
            val intentWorkday = Intent().putExtra("extra_is_workday", false)
            toolBar.setNavigationOnClickListener {
                this@FormListFragment.activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(
                        R.id.content_frame, ScheduleFragment(intentWorkday),
                        "ScheduleFragment"
                    )
                    ?.commit()
            }
        }
    }

    private fun setUpRefresh() {
        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.form_list_fragment)
        swipeRefresh.setOnRefreshListener {
            // The progress bar is shown here, and only handleFormList hides it again.
            requireView().findViewById<ProgressBar>(R.id.progress_bar_forms)?.apply {
                visibility = View.VISIBLE
            }
            // A task needs both a date and a remotePosId to request forms; a missing remotePosId
            // clears the list, and a missing date sends no request at all.
            if (task != null) {
                task.date?.let { date ->
                    task.remotePosId?.let { posId ->
                        scheduleViewModel?.getFormsNames(date, posId)
                    } ?: run {
                        scheduleViewModel?.setEmptyForms()
                    }
                }
                // The refresh is logged under the task or the daily screen type, depending on
                // whether a task was given.
                AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.TASK_FORM_LIST)
            } else {
                AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.DAILY_FORM_LIST)
                getDaySurveys()
            }
        }
    }

    private fun getDaySurveys() {
        arguments?.let {
            // Reads the date that FormListActivity stored; without that key the current time is
            // used, and without any arguments the forms are set to empty.
            val day = it.getLong(
                "extra_schedule_date",
                Date().time
            )
            scheduleViewModel?.getFormsNames(day)
        } ?: run {
            scheduleViewModel?.setEmptyForms()
        }
    }
}
