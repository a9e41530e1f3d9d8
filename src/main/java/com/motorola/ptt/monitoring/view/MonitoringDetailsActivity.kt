/*
 * Shows one employee's tasks for a chosen day and offers ways to contact that employee. onCreate
 * reads the employee identifier and name from the launching intent. It connects a view model whose
 * task list drives the list and empty views, and subscribes to an RxBus error event that swaps in
 * an error view. Loads start from updateMonitoringDetails, which runs at creation, after a date
 * pick and on a local broadcast; swipe-to-refresh calls the view model directly. The Calendar
 * `date` holds the selected day for every load, and the receiver and subscription registered in
 * onCreate are released in onDestroy.
 */
package com.motorola.ptt.monitoring.view

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringDetailsRxEvent
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.monitoring.viewmodel.MonitoringDetailsViewModel
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.util.PttUtils
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Calendar

class MonitoringDetailsActivity : BaseActivity() {

    /**
     * Null until onCreate assigns it, which is why the refresh listener and
     * updateMonitoringDetails reach it through safe calls.
     */
    private var monitoringDetailsViewModel: MonitoringDetailsViewModel? = null
    private var monitoringDetailsAdapter: MonitoringDetailsAdapter? = null
    /**
     * Holds the RxBus error subscription so onDestroy can dispose it and the closure that captures
     * this activity stops receiving events.
     */
    private var disposable: Disposable? = null
    /**
     * Both fields are filled from intent extras in onCreate before the toolbar and adapter read
     * them; orEmpty turns a missing extra into an empty string instead of null.
     */
    private var employeeUfmi = ""
    private var employeeName = ""

    /**
     * Handles two local broadcast actions: a details update reloads tasks for the current date,
     * and a features update shows the blocking dialog only when MainApp reports monitoring as
     * switched off.
     */
    private val monitoringDetailsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.also { action ->
                when (action) {
                    "android.intent.action.ACTION_MONITORING_DETAILS_UPDATE" -> {
                        updateMonitoringDetails()
                    }
                    "android.intent.action.ACTION_MONITORING_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Monitoring features update")
                        if (!MainApp.isMonitoringFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> OLog.d(TAG, "Invalid case: $action")
                }
            }
        }
    }

    /**
     * Starts at the current time; setDate changes this same instance rather than replacing it, so
     * the picker, the header text and each getTasks call read one shared value.
     */
    private var date: Calendar = Calendar.getInstance()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_monitoring_details)

        // Must run before showToolbar and the adapter constructor, which both read these two
        // fields.
        employeeUfmi = intent.getStringExtra("extra_task_ufmi").orEmpty()
        employeeName = intent.getStringExtra("name").orEmpty()

        val monitoringDetailsToolbar = findViewById<Toolbar>(R.id.tool_bar_image)
        showToolbar(monitoringDetailsToolbar)

        // A provider scoped to this activity returns the same view model instance across
        // configuration changes.
        val viewModel =
            ViewModelProvider(this).get(MonitoringDetailsViewModel::class.java)
        monitoringDetailsViewModel = viewModel
        monitoringDetailsAdapter = MonitoringDetailsAdapter(this, viewModel, employeeUfmi, employeeName)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_monitoring_details)
        recyclerView.adapter = monitoringDetailsAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)

        // A delivered list means the load succeeded. An empty list shows the empty group and hides
        // the list, otherwise the adapter gets the items. In both cases the error group, refresh
        // spinner and progress bar are cleared.
        viewModel.tasks.observe(this, Observer<List<Task>> {
            findViewById<Group>(R.id.group_empty).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            findViewById<RecyclerView>(R.id.recycler_view_monitoring_details).visibility = if (it.isEmpty()) {
                View.GONE
            } else {
                monitoringDetailsAdapter?.setItems(it)
                View.VISIBLE
            }
            findViewById<Group>(R.id.group_error).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = false
            findViewById<ProgressBar>(R.id.progress_bar).progress = 100
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        })

        // Failure path: the status code picks the icon and text. NOT_RELATED (-3) gets the timeout
        // text, DIFFERENT_COMPANY (-4) the different-company text, -1 the no-connection text and
        // any other code the generic text. It then hides the list and empty views and stops the
        // loading indicators, mirroring the success observer.
        disposable = RxBus.listen(MonitoringDetailsRxEvent.EventTasksDetails::class.java).subscribe(object : Consumer<MonitoringDetailsRxEvent.EventTasksDetails> {
            override fun accept(eventTasksDetails: MonitoringDetailsRxEvent.EventTasksDetails) {
                when (eventTasksDetails.statusCode) {
                    NOT_RELATED -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_no_connection_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_time_out_error_description)
                    }
                    DIFFERENT_COMPANY -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_permission_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_different_company_description)
                    }
                    -1 -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_no_connection_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_no_connection_description)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_generic_error_monitoring)
                        findViewById<TextView>(R.id.text_view_error).text = getString(R.string.monitoring_generic_error_description)
                    }
                }
                findViewById<Group>(R.id.group_error).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_view_monitoring_details).visibility = View.GONE
                findViewById<Group>(R.id.group_empty).visibility = View.GONE
                findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = false
                findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).setColorSchemeResources(R.color.theme_color)
        // Pull-to-refresh logs an analytics event and reloads the same date, but it calls getTasks
        // directly, so unlike updateMonitoringDetails it neither resets the progress bar nor
        // rewrites the date header.
        findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).setOnRefreshListener {
            AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.MONITORING_DETAILS)
            findViewById<SwipeRefreshLayout>(R.id.activity_monitoring_details).isRefreshing = true
            monitoringDetailsViewModel?.getTasks(employeeUfmi, date)
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.ACTION_MONITORING_DETAILS_UPDATE")
        intentFilter.addAction("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
        // The receiver is registered with the app-local broadcast manager and is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                monitoringDetailsUpdateReceiver, intentFilter)

        // First load, for the day held in `date`, which is the creation time unless changed.
        updateMonitoringDetails()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Reports a cancelled result to a caller that started this activity for a result.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.monitoring_details_menu, menu)
        // The message and full-duplex items are shown only when CapabilityManager reports the
        // local user as capable; the other items keep the visibility set in the menu resource.
        menu?.findItem(R.id.menu_message)?.isVisible = CapabilityManager.getInstance(applicationContext).isSelfMessageCapable()
        menu?.findItem(R.id.menu_full_duplex)?.isVisible = CapabilityManager.getInstance(applicationContext).isSelfFullDuplexCapable()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Home goes through onBackPressed so the cancelled result is set just as with the
                // back key.
                onBackPressed()
                true
            }
            R.id.menu_calendar -> {
                setDate()
                true
            }
            R.id.menu_alert -> {
                alert()
                true
            }
            R.id.menu_ptt -> {
                sendPtt()
                true
            }
            R.id.menu_full_duplex -> {
                callFullDuplex()
                true
            }
            R.id.menu_message -> {
                sendMessage()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Unregistering and disposing before super keeps broadcasts and bus events from reaching a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(monitoringDetailsUpdateReceiver)
        disposable?.dispose()
        super.onDestroy()
    }

    private fun sendMessage(): Boolean {
        // Same call as sendPtt with a different mode argument (2 here, 0 there); the returned
        // boolean is not used by the menu handler.
        return PttUtils.openConversation(this, employeeUfmi, 2, false)
    }

    private fun sendPtt(): Boolean {
        return PttUtils.openConversation(this, employeeUfmi, 0, false)
    }

    private fun callFullDuplex(): Boolean {
        val mainServiceBinder = MainApp.getInstance().mainServiceBinder
        // Dials through the service binder held by MainApp; the menu handler discards the result.
        return mainServiceBinder.dialPrivate(employeeUfmi, true)
    }

    private fun alert(): Dialog? {
        return PttUtils.showCallAlertDialog(this, employeeUfmi)
    }

    private fun setDate() {
        // The pick is applied only while the picker view is still shown. Day, month and year are
        // written into the shared calendar, then the tasks reload. monthOfYear is zero-based like
        // Calendar.MONTH, so 0 means January and no offset is needed.
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            if (view.isShown) {
                date.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                date.set(Calendar.MONTH, monthOfYear)
                date.set(Calendar.YEAR, year)
                updateMonitoringDetails()
            }
        }

        // The picker opens on the currently selected day, not today.
        val datePickerDialog = DatePickerDialog(
                this,
                dateSetListener,
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH)
        )

        datePickerDialog.show()
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which brings MainActivity
     * forward.
     */
    private fun showDisabledFeatureDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.monitoring_disabled_dialog_title)
        baseDialog.setDescription(R.string.monitoring_disabled_dialog_description)
        baseDialog.setPositiveButton(R.string.ok_label) { _, _ ->
            Intent(this, MainActivity::class.java).also {
                // SINGLE_TOP reuses MainActivity only when it is already at the top of the task;
                // otherwise a new instance is started.
                it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(it)
            }
        }
        baseDialog.setCancelable(false)
        baseDialog.showDialog()
        return baseDialog
    }

    /**
     * Fills the custom toolbar views with the employee photo and name. The default title is hidden
     * so only the custom name shows, and the up arrow is enabled; onOptionsItemSelected handles
     * that arrow.
     */
    private fun showToolbar(toolbar: Toolbar) {
        val toolbarRootView: View = toolbar.rootView
        val circleImageView = toolbarRootView
            .findViewById<CircleImageView>(R.id.image_view_toolbar_photo)
        val textView = toolbarRootView.findViewById<TextView>(R.id.text_view_toolbar_title)
        ProfileUtils.loadImage(Profile(employeeUfmi, employeeName), circleImageView)
        textView.text = employeeName
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Resets the progress bar to 0 and shows it; the success observer or the error handler later
     * sets it to 100 and hides it. The header shows the date in the locale's medium format.
     */
    private fun updateMonitoringDetails() {
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        val dateFormat = DateFormat.getMediumDateFormat(this)
        findViewById<TextView>(R.id.text_view_date).text = dateFormat.format(date.time)
        monitoringDetailsViewModel?.getTasks(employeeUfmi, date)
    }

    /**
     * Serializes the task to JSON with Gson and passes it as a string extra, so the receiving
     * screen must parse that same JSON form.
     */
    fun duplicateTask(task: Task) {
        val intent = Intent(this, TaskCreationActivity::class.java)
        intent.putExtra("extra_task_value", Gson().toJson(task))
        startActivity(intent)
    }

    /**
     * The status codes here are compared against the RxBus error event in onCreate.
     */
    companion object {
        private const val TAG = "MonitoringDetailsActivity"
        const val DIFFERENT_COMPANY = -4
        const val NOT_RELATED = -3
    }
}
