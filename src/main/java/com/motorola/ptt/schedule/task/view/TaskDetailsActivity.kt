/*
 * Parses the task from the "extra_task_value" JSON, builds its tabs and picks the one action its
 * status allows. Every action builds a TaskEvent stamped with the current time and hands it, as
 * JSON, to TaskProgressActivity or EndTaskReportActivity, then finishes this screen. Starting a
 * task that needs evidence first checks permissions, then launches the camera into a temp file,
 * turns that photo into the start evidence file and only then sends WORKING. photoPath links the
 * camera launch to its result and survives the activity being recreated.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.view.SchedulePagerAdapter
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File

/**
 * One task of the user's own schedule: its activities and details in tabs, and the next step of
 * the task (start, end, end with a report, restart) for today's tasks. A task that needs start
 * evidence takes the photo before it starts.
 */
class TaskDetailsActivity : BaseActivity() {

    /**
     * Stays null when the extra is missing, because Gson returns null for null input; the screen
     * then shows no tabs and no actions.
     */
    private var task: Task? = null
    /**
     * The temp file the camera writes into; onActivityResult reads it back.
     */
    private var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored first so that a camera result arriving after the activity was recreated still
        // finds its file.
        photoPath = savedInstanceState?.getString("state_photo_path")
        setContentView(R.layout.activity_task_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        task = Gson().fromJson(intent?.extras?.getString("extra_task_value"), Task::class.java)
        task?.let {
            title = it.title
            setupTabs(it)
            setupActions(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("state_photo_path", photoPath)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    private fun setupTabs(task: Task) {
        val pagerAdapter = SchedulePagerAdapter(supportFragmentManager)
        // The activities tab is added only for a task with activities; the details tab is always
        // present.
        if (task.activities.isNotEmpty()) {
            // false makes the checklist editable, since this screen shows the user's own tasks.
            pagerAdapter.addFragment(TaskActivitiesFragment(task, false), getString(R.string.activities_label))
        }
        pagerAdapter.addFragment(TaskDetailsFragment(task), getString(R.string.details))
        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = pagerAdapter
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)
    }

    private fun setupActions(task: Task) {
        val actionButton = findViewById<Button>(R.id.button_task_action)
        val reportButton = findViewById<Button>(R.id.button_task_report)
        // Tasks from other days never show either button, whatever their status.
        val isToday = DateUtils.isCurrentDay(task.date)
        // NEW and LATE start the task, WORKING ends it as DONE, PENDING goes back to WORKING
        // flagged as a restart, and DONE or UNDEFINED get no action.
        val action: Pair<Int, () -> Unit>? = when (task.taskStatus) {
            TaskStatus.NEW, TaskStatus.LATE -> R.string.task_action_start to { start(task) }
            TaskStatus.WORKING -> R.string.task_action_end to { sendEvent(task, TaskStatus.DONE) }
            TaskStatus.PENDING -> R.string.task_action_restart to { sendEvent(task, TaskStatus.WORKING, true) }
            else -> null
        }
        actionButton.visibility = if (isToday && action != null) View.VISIBLE else View.GONE
        action?.let { (text, onClick) ->
            actionButton.setText(text)
            actionButton.setSafeOnClickListener { onClick() }
        }
        // Only a working task of today can end with a report.
        reportButton.visibility = if (isToday && task.taskStatus == TaskStatus.WORKING) View.VISIBLE else View.GONE
        reportButton.setSafeOnClickListener { endWithReport(task) }
    }

    /**
     * One photo per task, named by its remote id: remote id 42 gives "42." plus PHOTO_EXTENSION
     * under filesDir and TASK_START_EVIDENCE_BASE_PATH.
     */
    private fun startEvidenceFile(task: Task) =
        File("${MainApp.getInstance()?.filesDir?.absolutePath}${TaskProgressActivity.TASK_START_EVIDENCE_BASE_PATH}" +
            "/${task.remoteId}.${TaskProgressActivity.PHOTO_EXTENSION}")

    private fun start(task: Task) {
        // An evidence file kept from an earlier try lets Start skip the camera.
        if (task.isEvidenceMandatory && !startEvidenceFile(task).exists()) {
            takeStartEvidence()
        } else {
            sendEvent(task, TaskStatus.WORKING)
        }
    }

    /**
     * The event carries both the local and the remote task id, and the time of the tap.
     */
    private fun newEvent(task: Task, status: TaskStatus) = TaskEvent(
        timestamp = System.currentTimeMillis(),
        status = status,
        taskId = task.id,
        remoteTaskId = task.remoteId
    )

    /**
     * Finishing means Back does not return to details that no longer match the task's status.
     */
    private fun sendEvent(task: Task, status: TaskStatus, isRestart: Boolean = false) {
        startActivity(Intent(this, TaskProgressActivity::class.java).apply {
            putExtra("extra_task_object", Gson().toJson(newEvent(task, status)))
            putExtra("extra_task_value", Gson().toJson(task))
            putExtra("extra_is_restart_task", isRestart)
        })
        finish()
    }

    /**
     * Ending with a report sends the task as pending; the progress text is the share of
     * activities done, such as "2/3".
     */
    private fun endWithReport(task: Task) {
        // BLOCKED and UNCHECKED activities are not counted: with one CHECKED, one FINISHED and one
        // BLOCKED the text is "2/3", and a task without activities gives "0/0".
        val done = task.activities.count {
            it.status == TaskActivityStatus.CHECKED || it.status == TaskActivityStatus.FINISHED
        }
        // The report screen gets the event and the progress text, but not the task itself.
        startActivity(Intent(this, EndTaskReportActivity::class.java).apply {
            putExtra("extra_task_object", Gson().toJson(newEvent(task, TaskStatus.PENDING)))
            putExtra("extra_progress_task", "$done/${task.activities.size}")
        })
        finish()
    }

    private fun takeStartEvidence() {
        // Only permissions not yet granted are requested; the grant comes back through
        // onRequestPermissionsResult, which calls this method again.
        val missing = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA).filter {
            ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), RC_CAMERA_PERMISSIONS)
            return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile = ImageUtils.createImageTempFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        // With no camera app or no temp file the user sees a toast, and no event is sent.
        if (intent.resolveActivity(packageManager) == null || photoFile == null) {
            Toast.makeText(this, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT).show()
            return
        }
        // Stored before the launch so the result handler knows where the photo went.
        photoPath = photoFile.absolutePath
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getUriFromFile(this, photoFile))
        // Lets the camera app write into the file URI it is handed.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, RC_FROM_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_CAMERA_PERMISSIONS && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            takeStartEvidence()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val task = task ?: return
        // A result without a known photo path is ignored, since there is no file to read.
        val path = photoPath ?: return
        if (requestCode == RC_FROM_CAMERA && resultCode == RESULT_OK) {
            val evidence = startEvidenceFile(task)
            // Writes the captured photo into the task's start evidence file, passing its folder
            // and its name with a leading slash.
            ImageUtils.fileToBitmap(path, evidence.parent, "/${evidence.name}", this, true, true)
            // The event goes out only if the evidence file now exists; otherwise the screen stays
            // and Start can try again.
            if (evidence.exists()) sendEvent(task, TaskStatus.WORKING)
        }
    }

    companion object {
        const val TAG = "TaskDetailsActivity"
        private const val RC_FROM_CAMERA = 1001
        /**
         * Shares the value 1002 with TaskActivitiesFragment's permission request code.
         */
        private const val RC_CAMERA_PERMISSIONS = 1002
    }
}
