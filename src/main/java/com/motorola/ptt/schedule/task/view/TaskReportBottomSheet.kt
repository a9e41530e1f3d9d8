/*
 * Shows an activity's description and its last sent text in a bottom sheet. Unless view-only, a
 * non-blank new text is sent to SendTaskManager.updateTaskActivity as a TaskActivityEvent with
 * TEXT evidence, the current time and the CHECKED status, and the sheet closes. In view-only mode
 * the text cannot be edited and there is no send button.
 */
package com.motorola.ptt.schedule.task.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * The text evidence of a TEXT activity: shows the last text sent and, unless view-only, sends a
 * new one, which checks the activity.
 */
class TaskReportBottomSheet(
    private val taskActivity: TaskActivity? = null,
    private val sendTaskManager: SendTaskManager? = null,
    private val isViewOnly: Boolean = false
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottom_sheet_task_report, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A sheet created without an activity closes at once.
        val activity = taskActivity ?: return dismiss()
        view.findViewById<TextView>(R.id.text_view_title).text = activity.description
        val report = view.findViewById<EditText>(R.id.edit_text_report)
        // With no earlier event or no evidence the field starts empty.
        report.setText(activity.lastEvent?.evidence?.evidence)
        report.isEnabled = !isViewOnly
        view.findViewById<Button>(R.id.button_send).apply {
            visibility = if (isViewOnly) View.GONE else View.VISIBLE
            setSafeOnClickListener {
                val text = report.text.toString()
                // Text made only of spaces is ignored, and the sheet stays open.
                if (text.isNotBlank()) {
                    // With no manager nothing is sent, but the sheet still closes.
                    sendTaskManager?.updateTaskActivity(
                        activity,
                        TaskActivityEvent(
                            finishTimestamp = System.currentTimeMillis(),
                            remoteActivityId = activity.remoteId,
                            nextActivityStatus = TaskActivityStatus.CHECKED,
                            evidence = TaskActivityEvidence(TaskActivityEvidenceType.TEXT, text),
                            activityId = activity.id
                        )
                    )
                    dismiss()
                }
            }
        }
    }
}
