/*
 * Shows the day selected in the shared ScheduleViewModel and turns the user's choice into a new
 * WorkdayEvent that the progress screen then handles. Each selected schedule redraws the view
 * through showWorkday, which keeps the workday in a field that the button handlers read later. A
 * tap on the main button runs onAction, then possibly the out-of-tolerance screen, then send, then
 * possibly the permission request and the camera, and finally the progress activity; activity and
 * permission results pick the chain up again. A shared preference flag is set when the chain
 * starts and cleared when the user backs out of a step.
 */
package com.motorola.ptt.schedule.workday.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.motorola.ptt.R
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import com.motorola.ptt.schedule.workday.model.ReportBottomSheetItem
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.model.WorkdayStatus
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepository
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * The workday tab of the schedule: the selected day's timeline, the next action (start, break,
 * end) and the reports (skip, delay, end earlier). Starts and ends out of tolerance ask for a
 * justification first; a workday with evidence support takes a photo before it starts.
 */
class WorkdayFragment(private val scheduleViewModel: ScheduleViewModel? = null) : Fragment() {

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var workdayViewModel: WorkdayViewModel
    private val timelineAdapter = WorkdayTimelineAdapter()
    /**
     * The last workday shown. The action, report and result handlers all read it, so they act on
     * whichever day was selected last.
     */
    private var workday: Workday? = null

    /**
     * The event waiting for its evidence photo, and the photo's temporary file.
     */
    private var pendingEvent: WorkdayEvent? = null
    /**
     * Set just before the camera is launched and read back in onActivityResult.
     */
    private var photoPath: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_workday, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to this fragment, not to the activity.
        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)
        view.findViewById<RecyclerView>(R.id.recycler_view_workday).apply {
            adapter = timelineAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        // With no scheduleViewModel nothing is observed, and the view keeps its layout defaults.
        scheduleViewModel?.selectedSchedule?.observe(viewLifecycleOwner, Observer { schedule ->
            showWorkday(schedule?.workday)
        })
    }

    private fun showWorkday(workday: Workday?) {
        this.workday = workday
        // The field is stored before this check, so handlers see the new day even when there is no
        // view yet.
        val view = view ?: return
        // A workday without a local id counts as empty, the same as no workday.
        val isEmpty = workday?.id == null
        view.findViewById<View>(R.id.layout_empty_workday).visibility = if (isEmpty) View.VISIBLE else View.GONE
        view.findViewById<RecyclerView>(R.id.recycler_view_workday).visibility = if (isEmpty) View.GONE else View.VISIBLE
        // The timeline shows the list addPreviewItems builds from the workday; no workday clears
        // it.
        timelineAdapter.setItems(workday?.let { workdayViewModel.addPreviewItems(it) } ?: emptyList())

        val location = workday?.parseLocation()
        view.findViewById<TextView>(R.id.text_view_workday_location).apply {
            text = location?.address ?: location?.name
            visibility = if (location == null) View.GONE else View.VISIBLE
            // The listener is replaced on each redraw and uses this call's location. With no
            // coordinates an empty string goes to the parser, and any exception is only logged.
            setSafeOnClickListener {
                try {
                    startActivity(workdayViewModel.launchMapIntent(LocationUtils.parseStringToLatLng(location?.coordinates ?: "")))
                } catch (e: Exception) {
                    OLog.e(TAG, "Could not open the workday location: $e")
                }
            }
        }

        // A null workday maps to Empty, which falls through to the else branch and hides the
        // action button.
        val status = workday?.getStatus() ?: WorkdayStatus.Empty
        // For example, BeforeBreak gives the start-break label and StartInterval, while Skipped,
        // Ended, ImpossibleToStart and Empty give no action at all.
        val (actionText, actionCategory) = when (status) {
            WorkdayStatus.NotStarted, WorkdayStatus.Delayed -> R.string.workday_action_start to WorkdayEventCategory.Start
            WorkdayStatus.BeforeBreak -> R.string.workday_action_start_break to WorkdayEventCategory.StartInterval
            WorkdayStatus.InBreak -> R.string.workday_action_end_break to WorkdayEventCategory.EndInterval
            WorkdayStatus.Started, WorkdayStatus.AfterBreak -> R.string.workday_action_end to WorkdayEventCategory.End
            else -> null to null
        }
        view.findViewById<Button>(R.id.button_workday_action).apply {
            visibility = if (actionCategory == null) View.GONE else View.VISIBLE
            // With no action the old label stays, but the button is hidden.
            actionText?.let { setText(it) }
            setSafeOnClickListener { actionCategory?.let { onAction(it) } }
        }

        val reports = reportItems(status)
        view.findViewById<Button>(R.id.button_workday_report).apply {
            visibility = if (reports.isEmpty()) View.GONE else View.VISIBLE
            // The listener keeps the list built for this status, so a later redraw replaces it.
            setSafeOnClickListener { showReports(reports) }
        }
    }

    /**
     * A day not started yet can be skipped or delayed; a started one can end earlier.
     */
    private fun reportItems(status: WorkdayStatus): List<ReportBottomSheetItem> {
        val workday = workday ?: return emptyList()
        // Serialises the workday captured when the list was built, under extra_workday_value, at
        // the moment an item is tapped.
        fun open(activity: Class<*>) = Intent(context, activity).putExtra("extra_workday_value", Gson().toJson(workday))
        return when (status) {
            WorkdayStatus.NotStarted, WorkdayStatus.Delayed -> listOf(
                ReportBottomSheetItem(getString(R.string.workday_skip_activity_title), R.drawable.ic_not_work) {
                    startActivity(open(SkipWorkdayActivity::class.java))
                },
                ReportBottomSheetItem(getString(R.string.workday_delay_title), R.drawable.ic_clock_time) {
                    startActivity(open(WorkdayDelayActivity::class.java))
                }
            )
            // InBreak is absent here, so during a break the report button is hidden.
            WorkdayStatus.Started, WorkdayStatus.BeforeBreak, WorkdayStatus.AfterBreak -> listOf(
                ReportBottomSheetItem(getString(R.string.workday_end_earlier_title), R.drawable.ic_workend) {
                    startActivity(open(WorkdayEndEarlierActivity::class.java))
                }
            )
            else -> emptyList()
        }
    }

    private fun showReports(items: List<ReportBottomSheetItem>) {
        val context = context ?: return
        val dialog = BottomSheetDialog(context)
        val sheet = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_workday_report, null)
        sheet.findViewById<RecyclerView>(R.id.recycler_view_report).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = WorkdayReportBottomSheetAdapter(context).apply {
                // Each item is copied with an action that first dismisses the sheet and then runs
                // the original action.
                setItems(items.map { item -> item.copy(action = { v -> dialog.dismiss(); item.action(v) }) })
            }
        }
        dialog.setContentView(sheet)
        dialog.show()
    }

    /**
     * A start or end outside the tolerance goes through the justification screen first.
     */
    private fun onAction(category: WorkdayEventCategory) {
        val workday = workday ?: return
        // Set before any branch, so the schedule stays fixed while the following screens run; the
        // failure paths below clear it again.
        setDuringWorkdayProcess(true)
        // Only Start and End have out-of-tolerance counterparts, so break actions never open the
        // justification screen.
        val outOfTolerance = when (category) {
            WorkdayEventCategory.Start -> WorkdayEventCategory.StartOutOfTolerance
            WorkdayEventCategory.End -> WorkdayEventCategory.EndOutOfTolerance
            else -> null
        }
        // Any non-zero result from workdayTolerance opens the justification screen; with 0 the
        // event is sent at once with empty notes.
        if (outOfTolerance != null && workdayViewModel.workdayTolerance(workday, category) != 0) {
            val intent = Intent(context, OutOfToleranceWorkdayActivity::class.java)
                .putExtra("extra_workday_value", Gson().toJson(workday))
                .putExtra("extra_workday_event", outOfTolerance.ordinal)
            startActivityForResult(intent, RC_OUT_OF_TOLERANCE)
        } else {
            send(category, "")
        }
    }

    private fun send(category: WorkdayEventCategory, notes: String) {
        val workday = workday ?: return
        // The event has no id yet. Its timestamp is the current epoch time in milliseconds and
        // later names the evidence file.
        val event = WorkdayEvent(
            category = category.ordinal,
            timestamp = System.currentTimeMillis(),
            workdayId = workday.id,
            notes = notes,
            workdayDate = workday.date
        )
        // Both start kinds count, so an out-of-tolerance start also needs a photo when evidence is
        // required.
        val isStart = category == WorkdayEventCategory.Start || category == WorkdayEventCategory.StartOutOfTolerance
        if (workday.evidenceSupport && isStart) {
            pendingEvent = event
            takeEvidencePhoto()
        } else {
            // Without the evidence step, the event goes straight to the progress screen.
            startActivity(workdayViewModel.intentToProgressActivity(event, workday))
        }
    }

    private fun takeEvidencePhoto() {
        val activity = activity ?: return
        // Only permissions not yet granted are requested. Once all are granted,
        // onRequestPermissionsResult calls this method again and it continues past this check.
        val missing = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA).filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), RC_CAMERA_PERMISSIONS)
            return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null file is handled like a missing camera app below.
        val photoFile = ImageUtils.createImageTempFile(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        // With no camera app or no file, the user is told and the process flag is cleared.
        if (intent.resolveActivity(activity.packageManager) == null || photoFile == null) {
            Toast.makeText(activity, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT).show()
            setDuringWorkdayProcess(false)
            return
        }
        photoPath = photoFile.absolutePath
        // The camera writes the full image into that file through a content URI, so the result is
        // read from photoPath and not from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getUriFromFile(activity, photoFile))
        // Gives the camera app temporary read and write access to that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, RC_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_CAMERA_PERMISSIONS) {
            // An empty result array, which the system returns when the request is interrupted,
            // counts as a denial.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                takeEvidencePhoto()
            } else {
                setDuringWorkdayProcess(false)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a start that needs evidence comes back here, with the justification text.
            RC_OUT_OF_TOLERANCE -> if (resultCode == Activity.RESULT_OK) {
                // The justification text becomes the event's notes; a missing extra becomes an
                // empty string.
                send(WorkdayEventCategory.StartOutOfTolerance, data?.getStringExtra("extra_workday_notes") ?: "")
            } else {
                setDuringWorkdayProcess(false)
            }
            RC_CAMERA -> {
                // Copied to locals so the null checks below also smart-cast them.
                val event = pendingEvent
                val workday = workday
                val context = context
                val path = photoPath
                if (resultCode == Activity.RESULT_OK && event != null && workday != null && context != null && path != null) {
                    // The converted copy goes under the app's internal files directory and is
                    // named after the event timestamp, as <timestamp>.jpg.
                    val directory = context.filesDir.absolutePath + WorkdayEventRepository.WORKDAY_EVIDENCE_BASE_PATH
                    ImageUtils.fileToBitmap(path, directory, "/${event.timestamp}.jpg", context, true, true)?.let {
                        // If the conversion returns a pair whose first element is null, the
                        // temporary photo path is stored instead; if it returns null, evidencePath
                        // is left unset.
                        event.evidencePath = it.first?.path ?: path
                    }
                    startActivity(workdayViewModel.intentToProgressActivity(event, workday))
                } else {
                    setDuringWorkdayProcess(false)
                }
                // Cleared on both outcomes, so a later camera result cannot reuse this event.
                pendingEvent = null
            }
        }
    }

    /**
     * While set, the schedule does not refresh; the progress screen clears it when it closes.
     */
    private fun setDuringWorkdayProcess(isDuring: Boolean) {
        // Without a context, for example after the fragment detaches, the flag keeps its previous
        // value.
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).edit()
                .putBoolean("preference_is_during_workday_process", isDuring).apply()
        }
    }

    companion object {
        const val TAG = "WorkdayFragment"
        /**
         * The request codes only need to differ from one another within this fragment, since
         * onActivityResult and onRequestPermissionsResult tell the results apart by them.
         */
        private const val RC_OUT_OF_TOLERANCE = 1001
        private const val RC_CAMERA = 1002
        private const val RC_CAMERA_PERMISSIONS = 1003
    }
}
