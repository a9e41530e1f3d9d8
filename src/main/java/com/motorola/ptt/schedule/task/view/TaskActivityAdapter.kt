/*
 * Renders each activity of one Task as a RecyclerView row and sets up what a tap on that row does.
 * Each row's icons, strikethrough, alpha and evidence background come from three things: the
 * activity's status, the activity's evidence type and the task's status. A tap first stores the
 * row position and the selected activity, then runs an action chosen by evidence type and status:
 * a text bottom sheet, a photo viewer, the camera, or finishing the activity through
 * SendTaskManager. The camera flow spans two calls. startCameraForResult stores a temporary file
 * path in the companion, and onCameraResult must be called afterwards to turn that file into
 * evidence for the selected activity. updateDataSet swaps in a new Task and rebinds every row.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.R
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType
import com.motorola.ptt.schedule.task.model.TaskActivityStatus
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.repository.TaskActivityRepository
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager

import java.util.Calendar

/**
 * When sendTaskManager is null, taps still open screens, but no activity is updated and camera
 * results are not turned into evidence. isViewOnly changes which rows are clickable and which
 * photo viewer opens.
 */
class TaskActivityAdapter(
    private val parentActivity: FragmentActivity,
    private val fragment: Fragment,
    var task: Task,
    private val sendTaskManager: SendTaskManager?,
    private val isViewOnly: Boolean = false) :
    RecyclerView.Adapter<TaskActivityAdapter.ViewHolder>() {

    /**
     * Looks up each child view once per row so rebinding a recycled row does not search the
     * hierarchy again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var description: TextView = itemView.findViewById(com.motorola.mototalk.R.id.text_view_description)
        var imageViewBlocked: ImageView = itemView.findViewById(R.id.image_view_blocked)
        var imageViewEvidenceIcon: ImageView = itemView.findViewById(R.id.image_view_task_evidence_icon)
        var imageViewUnchecked: ImageView = itemView.findViewById(R.id.image_view_unchecked)
        var imageViewChecked: ImageView = itemView.findViewById(R.id.image_view_checked)
        var imageViewEvidence: View = itemView.findViewById(R.id.image_view_task_evidence)
    }

    companion object {

        const val TAG = "TaskActivityAdapter"
        /**
         * Kept in the companion, so it is shared by every adapter instance. It is written on every
         * tap, using the position at tap time.
         */
        var lastSelectedPosition : Int? = null
        /**
         * The same request code is passed to startActivityForResult for both the camera capture
         * and the editable photo preview.
         */
        const val RC_FROM_CAMERA = 1001
        /**
         * Set just before the camera is launched and read later by onCameraResult. Because it
         * lives in the companion, it is not tied to one adapter instance.
         */
        var temporaryPhotoPath: String? = null
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parentActivity).inflate(
                R.layout.item_task_activity,
                parent,
                false)
        return ViewHolder(view)
    }

    /**
     * The row count follows the current task, so it changes only after updateDataSet replaces the
     * task.
     */
    override fun getItemCount(): Int {
        return task.activities.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bind(holder, task.activities[position])
    }

    /**
     * handleActivityStatus assigns every visual property and listener on each bind, so a recycled
     * row never keeps the state of the activity it showed before.
     */
    private fun bind(holder: ViewHolder, activity: TaskActivity) {
        holder.description.text = activity.description
        handleTaskStatus(holder, task.taskStatus)
        handleActivityStatus(holder, activity)
    }

    /**
     * The photo path extra is added and the screen is launched only when
     * lastEvent.evidence.evidence is non-null. The first run returns the non-null Intent from
     * putExtra, which lets the second run fire. With no evidence path, the tap does nothing.
     */
    private fun showCurrentPhoto(context: Context, taskActivity: TaskActivity) {
        val intent = Intent(context, PhotoPreviewActivity::class.java)
        intent.putExtra(
            "extra_task_activity_object",
            Gson().toJson(taskActivity))
        taskActivity.lastEvent?.evidence?.evidence?.run {
            intent.putExtra("extra_task_activity_photo_path", this)
        }?.run {
            fragment.startActivityForResult(intent, RC_FROM_CAMERA)
        }
    }

    /**
     * The path is passed even when it is null, and this screen is started without expecting a
     * result.
     */
    private fun showViewOnlyPhoto(context: Context, taskActivity: TaskActivity) {
        val intent = Intent(context, ImagePreviewActivity::class.java)
        intent.putExtra("extra_image_path", taskActivity.lastEvent?.evidence?.evidence)
        context.startActivity(intent)
    }

    /**
     * Only permissions not yet granted are kept. For example, if CAMERA is granted but storage is
     * not, only WRITE_EXTERNAL_STORAGE is requested, with request code 1002.
     */
    fun startCameraForResult() {
        val permissionsNeeded = listOf(
            WRITE_EXTERNAL_STORAGE,
            CAMERA
        ).filter {
            ActivityCompat.checkSelfPermission(
                parentActivity,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (permissionsNeeded.isEmpty()) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // When no app can handle image capture, the method returns without feedback.
            if (takePictureIntent.resolveActivity(parentActivity.packageManager) != null) {
                val externalFilesDir =
                    parentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // If no temp file can be created, nothing is launched and temporaryPhotoPath keeps
                // its previous value.
                ImageUtils.createImageTempFile(externalFilesDir)?.let {
                    temporaryPhotoPath = it.absolutePath
                    val tempFileUri = ImageUtils.getUriFromFile(parentActivity, it)
                    // EXTRA_OUTPUT makes the camera app write the full image to the temp file, and
                    // the grant flags let that app read and write the URI.
                    takePictureIntent.apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        fragment.startActivityForResult(this, RC_FROM_CAMERA)
                    }
                }
            }
        } else {
            // Marks that a task step is in progress while permissions are asked. The flag is set
            // back to false only in onCameraResult.
            PreferenceManager.getDefaultSharedPreferences(parentActivity).edit {
                putBoolean("preference_is_during_task_process", true)
            }
            fragment.requestPermissions(permissionsNeeded.toTypedArray(), 1002)
        }
    }

    /**
     * Everything here, including resetting the preference flag, runs only when a temp photo path
     * exists. The return value is whatever the final edit call returns.
     */
    fun onCameraResult() = temporaryPhotoPath?.let { photoPath ->
        sendTaskManager?.run {
            // Depends on the click listener having set selectedTaskActivity before
            // startCameraForResult ran.
            selectedTaskActivity?.let { selectedTaskActivity ->
                val imagePath = ImageUtils.fileToBitmap(photoPath,
                    TaskActivityRepository.evidenceDirectory,
                    TaskActivityRepository.getFileName(selectedTaskActivity.remoteId),
                    parentActivity, true, true)
                // The converted file lives in the evidence directory under a name derived from the
                // activity's remoteId. If its path is null, the raw camera file is used instead.
                // If conversion returns null, no evidence is handled.
                imagePath?.run {
                    handleCameraEvidence(first.path ?: photoPath)
                }
            }
        }
        PreferenceManager.getDefaultSharedPreferences(parentActivity).edit {
            putBoolean("preference_is_during_task_process", false)
        }
    }

    private fun handleTaskStatus(holder: ViewHolder, status: TaskStatus) {
        // The blocked marker shows only while the task is NEW, whatever the activity's own status.
        holder.imageViewBlocked.visibility = if (status == TaskStatus.NEW) View.VISIBLE else View.GONE
    }

    private fun handleActivityStatus(holder: ViewHolder, activity: TaskActivity) {

        val status = activity.status
        val type = activity.evidenceType

        // Remembers the tapped row and its activity before running the click action
        fun onClick(action: (View) -> Unit) = View.OnClickListener { view ->
            lastSelectedPosition = holder.adapterPosition
            sendTaskManager?.selectedTaskActivity = activity
            action(view)
        }

        // Every clickable part of the row gets the same clickability and listener, so a tap
        // anywhere in the row acts the same.
        listOf(
            holder.itemView,
            holder.imageViewUnchecked,
            holder.imageViewChecked,
            holder.imageViewEvidence,
            holder.imageViewEvidenceIcon,
            holder.description).forEach {
                // Both clickable and enabled follow the same rule, so disabled rows ignore taps
                // even when a listener is set.
                it.isClickable = isItemClickable(task, activity)
                it.isEnabled = isItemClickable(task, activity)
            // Combinations with no action yield null, which removes a listener left from an
            // earlier bind. For example, a PHOTO activity that is BLOCKED gets null.
            it.setOnClickListener(
                when (type) {
                    // Text activities open the same sheet whether checked or not. The sheet
                    // receives isViewOnly.
                    TaskActivityEvidenceType.TEXT -> when (status) {
                        TaskActivityStatus.CHECKED, TaskActivityStatus.UNCHECKED -> {
                            onClick {
                                // open dialog to show text or edit it
                                with(TaskReportBottomSheet(activity, sendTaskManager, isViewOnly)) {
                                    show(parentActivity.supportFragmentManager, "")
                                }
                            }
                        }
                        else -> null
                    }
                    // A checked photo opens a plain preview in view-only mode and the
                    // result-returning preview otherwise. An unchecked photo starts the camera.
                    TaskActivityEvidenceType.PHOTO -> when (status) {
                        TaskActivityStatus.CHECKED -> {
                            onClick {
                                if (isViewOnly) {
                                    showViewOnlyPhoto(parentActivity, activity)
                                } else {
                                    showCurrentPhoto(parentActivity, activity)
                                }
                            }
                        }
                        TaskActivityStatus.UNCHECKED -> {
                            onClick {
                                startCameraForResult()
                            }
                        }
                        else -> null
                    }
                    // One tap finishes a no-evidence activity at once, using the current time as
                    // finishTimestamp, with no confirmation step.
                    TaskActivityEvidenceType.NONE -> when (status) {
                        TaskActivityStatus.UNCHECKED -> {
                            onClick {
                                sendTaskManager?.run {
                                    updateTaskActivity(activity, TaskActivityEvent(
                                        finishTimestamp = Calendar.getInstance().timeInMillis,
                                        remoteActivityId = activity.remoteId,
                                        nextActivityStatus = TaskActivityStatus.FINISHED,
                                        evidence = TaskActivityEvidence(type = TaskActivityEvidenceType.NONE),
                                        activityId = activity.id
                                    ))
                                }
                            }
                        }
                        else -> null
                    }
                }
            )
        }

        // Checkbox icons stay hidden while the task is NEW, so the blocked marker is the only
        // state icon shown then.
        holder.imageViewUnchecked.visibility = when (status) {
            TaskActivityStatus.UNCHECKED -> {
                if (task.taskStatus == TaskStatus.NEW) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            else -> View.GONE
        }

        holder.imageViewChecked.visibility = when (status) {
            TaskActivityStatus.CHECKED, TaskActivityStatus.FINISHED -> {
                if (task.taskStatus == TaskStatus.NEW) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            else -> View.GONE
        }

        // Assigning paintFlags replaces every flag, so rows that are not done get ANTI_ALIAS only,
        // which clears any strikethrough left from a recycled row.
        holder.description.paintFlags = when (status) {
            TaskActivityStatus.CHECKED, TaskActivityStatus.FINISHED -> {
                Paint.STRIKE_THRU_TEXT_FLAG
            }
            else -> Paint.ANTI_ALIAS_FLAG
        }

        holder.description.alpha = when (status) {
            TaskActivityStatus.CHECKED, TaskActivityStatus.FINISHED -> {
                0.4f
            }
            else -> 1.0f
        }

        // Rows without evidence hide the whole evidence area.
        holder.imageViewEvidence.visibility = when (type) {
            TaskActivityEvidenceType.NONE -> View.GONE
            else -> View.VISIBLE
        }

        holder.imageViewEvidence.alpha = 1.0f

        // Checked or finished photo rows show the saved photo as the background. If lastEvent is
        // null, or the file cannot be decoded, the background becomes null. Every other row gets a
        // flat colour.
        holder.imageViewEvidence.background =
            if ((status == TaskActivityStatus.CHECKED && type == TaskActivityEvidenceType.PHOTO) ||
                (status == TaskActivityStatus.FINISHED && type == TaskActivityEvidenceType.PHOTO)
            ) {
                activity.lastEvent?.let { Drawable.createFromPath(TaskActivityRepository.getEvidencePath(it)) }
            } else {
                ColorDrawable(ContextCompat.getColor(parentActivity,
                    R.color.task_evidence_background))
            }

        // The icon is dimmed for BLOCKED and FINISHED rows.
        holder.imageViewEvidenceIcon.alpha = when (status) {
            TaskActivityStatus.CHECKED, TaskActivityStatus.UNCHECKED -> {
                1.0f
            }
            else -> {
                0.4f
            }
        }

        // This when has no else branch, so it must list every TaskActivityStatus value, and adding
        // a status means updating this and the colour filter below. For example, TEXT with
        // FINISHED shows the notes icon, while PHOTO with CHECKED hides it because the thumbnail
        // is shown instead.
        holder.imageViewEvidenceIcon.visibility = when (status) {
            TaskActivityStatus.BLOCKED, TaskActivityStatus.UNCHECKED -> {
                when (type) {
                    TaskActivityEvidenceType.NONE -> {
                        View.GONE
                    }
                    else -> {
                        View.VISIBLE
                    }
                }
            }
            TaskActivityStatus.CHECKED, TaskActivityStatus.FINISHED -> {
                when (type) {
                    TaskActivityEvidenceType.TEXT -> {
                        View.VISIBLE
                    }
                    else -> {
                        View.GONE
                    }
                }
            }
        }


        // For NONE the icon is always hidden by the visibility rules above, so the fallback
        // drawable is never shown for that type.
        holder.imageViewEvidenceIcon.setImageResource(
            when (type) {
                TaskActivityEvidenceType.PHOTO -> R.drawable.ic_camera_alt_black
                TaskActivityEvidenceType.TEXT -> R.drawable.ic_icon_notes
                else -> R.drawable.ic_error_alert
            }
        )

        // SRC_IN keeps the icon's shape but replaces its colours with the chosen tint.
        holder.imageViewEvidenceIcon.setColorFilter(
            ContextCompat.getColor(
            parentActivity, when (status) {
                TaskActivityStatus.BLOCKED, TaskActivityStatus.UNCHECKED -> R.color.task_evidence_foreground
                TaskActivityStatus.CHECKED, TaskActivityStatus.FINISHED -> R.color.theme_color
            }), PorterDuff.Mode.SRC_IN)
    }

    /**
     * The whole list is rebound because there is no diff between the old task and the new one.
     */
    fun updateDataSet(task: Task) {
        this.task = task
        notifyDataSetChanged()
    }

    /**
     * In view-only mode, only CHECKED rows are clickable. Otherwise the task must be WORKING.
     * No-evidence rows are clickable only while UNCHECKED, and photo and text rows at any status.
     * For example, a FINISHED no-evidence row is not clickable, but a BLOCKED photo row is, even
     * though its listener is null.
     */
    private fun isItemClickable(task: Task, taskActivity: TaskActivity) =
            (isViewOnly && taskActivity.status == TaskActivityStatus.CHECKED)
                    || (!isViewOnly && task.taskStatus == TaskStatus.WORKING
                    && (((taskActivity.evidenceType == TaskActivityEvidenceType.NONE)
                    && taskActivity.status == TaskActivityStatus.UNCHECKED) || (taskActivity.evidenceType == TaskActivityEvidenceType.PHOTO)
                    || (taskActivity.evidenceType == TaskActivityEvidenceType.TEXT)))
}
