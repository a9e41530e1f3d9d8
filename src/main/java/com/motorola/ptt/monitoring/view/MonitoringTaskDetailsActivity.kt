/*
 * Shows one task of a monitored employee in a tabbed pager, with the employee's photo and name in
 * the toolbar. The task arrives as JSON in the launching intent's extras, together with the
 * employee's ufmi and name. onCreate decodes these and creates the pager adapter, and onResume
 * then rebuilds the tabs from them. A local broadcast receiver is registered in onCreate and
 * unregistered in onDestroy; it shows a dialog leading back to MainActivity when monitoring is
 * switched off. While task management is on, a menu action passes the same task JSON to
 * TaskCreationActivity to duplicate it.
 */
package com.motorola.ptt.monitoring.view

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.schedule.task.management.view.TaskCreationActivity
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.view.TaskActivitiesFragment
import com.motorola.ptt.schedule.task.view.TaskDetailsFragment
import com.motorola.ptt.schedule.view.SchedulePagerAdapter

import de.hdodenhof.circleimageview.CircleImageView

class MonitoringTaskDetailsActivity : BaseActivity() {
    private var currentTask: Task? = null
    private var employeeUfmi: String = ""
    private var employeeName: String = ""

    private var taskDetailsPagerAdapter: SchedulePagerAdapter? = null

    /**
     * Only the monitoring-features update action is acted on, and the dialog appears only if the
     * feature now reads as off, so an update that leaves it on is just logged.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let {
                when (it) {
                    "android.intent.action.ACTION_MONITORING_FEATURES_UPDATE" -> {
                        OLog.d("MonitoringFragment", "Monitoring features update")

                        if (!MainApp.isMonitoringFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> {
                        OLog.d(TAG, "Invalid case")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "MonitoringTaskDetailsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitoring_task_details)
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without extras, currentTask stays null, so onResume builds no tabs and sets no title,
        // and the ufmi and name keep their empty defaults.
        intent?.let { intent ->
            intent.extras?.let { bundle ->
                var taskStr = bundle.getString("extra_task_value")
                currentTask = Gson().fromJson(taskStr, Task::class.java)
                employeeUfmi = bundle.getString("extra_task_ufmi", "")
                employeeName = bundle.getString("name", "")
            }
        }

        // Must run after the extras are read, because the toolbar photo and title come from
        // employeeUfmi and employeeName.
        showToolbar(findViewById<View>(R.id.tool_bar) as Toolbar)

        val intentFilter = IntentFilter().apply {
            addAction("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

        // Created before the first onResume, because setupTabs does nothing while this adapter is
        // still null.
        taskDetailsPagerAdapter = SchedulePagerAdapter(supportFragmentManager)
    }

    /**
     * Tabs are rebuilt on every resume rather than once, so the pager is refilled from currentTask
     * each time the screen returns to the foreground.
     */
    override fun onResume() {
        currentTask?.let {
            setupTabs()
            title = it.title
        }
        super.onResume()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The toolbar's up button is routed here too, so both ways back report RESULT_CANCELED to
        // the caller.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The duplicate action exists only in this inflated menu, so it is offered only while task
        // management is on.
        return if (MainApp.isTaskManagementFeatureOn()) {
            menuInflater.inflate(R.menu.monitoring_details_context_menu, menu)
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_duplicate -> {
                duplicateTask()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Clears the adapter and refills it, adding the activities page only when the task has
     * activities. A task with three activities gives Activities at position 0 and Details at 1,
     * while a task with none gives Details alone at 0.
     */
    private fun setupTabs() {
        val tabLayout: TabLayout? = findViewById(R.id.tab_layout)
        // Read before clearAll so the tab that was selected before the rebuild can be passed to
        // selectTab afterwards.
        val item = tabLayout?.getTabAt(tabLayout.selectedTabPosition)
        taskDetailsPagerAdapter?.run {
            clearAll()
            if (currentTask?.activities.isNullOrEmpty().not()) {
                val titleFragment = TaskActivitiesFragment(currentTask, true)
                val title = getString(R.string.activities_label)
                taskDetailsPagerAdapter?.addFragment(titleFragment, title)
            }

            // Details fragment
            val detailsFragment = TaskDetailsFragment(currentTask)
            val title = getString(R.string.details)
            taskDetailsPagerAdapter?.addFragment(detailsFragment, title)

            // Set pager adapter
            val pager = findViewById<ViewPager>(R.id.pager)
            pager.adapter = taskDetailsPagerAdapter
            findViewById<ViewPager>(R.id.pager).bringToFront()

            findViewById<TabLayout?>(R.id.tab_layout)?.run {
                // Links the tab strip to the pager so that each tab is titled from the adapter's
                // page titles.
                setupWithViewPager(findViewById(R.id.pager))
                selectTab(item)
            }

        }
    }

    /**
     * setCancelable(false) stops back presses and outside taps from dismissing the dialog, so OK
     * is its only offered action. OK starts MainActivity with FLAG_ACTIVITY_SINGLE_TOP, which
     * reuses an instance already on top instead of stacking a new one.
     */
    private fun showDisabledFeatureDialog() = apply {
        BaseDialog(this).run {
            setTitle(R.string.monitoring_disabled_dialog_title)
            setDescription(R.string.monitoring_disabled_dialog_description)
            setPositiveButton(R.string.ok_label) { dialog, which ->
                val startIntent = Intent(this@MonitoringTaskDetailsActivity, MainActivity::class.java)
                startIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(startIntent)
            }
            setCancelable(false)
            showDialog()
        }
    }

    private fun showToolbar(toolbar: Toolbar) {
        val imageView = toolbar.rootView.findViewById<CircleImageView>(R.id.image_view_toolbar_photo)
        val textView = toolbar.rootView.findViewById<TextView>(R.id.text_view_toolbar_title)
        ProfileUtils.loadImage(Profile(employeeUfmi, employeeName), imageView)
        textView.text = employeeName
        // The built-in title is hidden because the employee name is already shown in the toolbar's
        // own text view.
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
        }
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Re-encodes currentTask under the same extra key this activity reads it from, so
     * TaskCreationActivity receives the task in the same form.
     */
    private fun duplicateTask() {
        val intent = Intent(this, TaskCreationActivity::class.java)
        intent.putExtra("extra_task_value", Gson().toJson(currentTask))
        startActivity(intent)
    }
}
