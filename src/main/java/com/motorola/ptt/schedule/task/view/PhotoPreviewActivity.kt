/*
 * Shows a full-screen photo for a task activity or a task, both passed in as JSON extras, and lets
 * the user replace a task activity's photo by taking a new picture. onCreate decodes the extras
 * and loads the image from a file path into the preview ImageView. Updating runs in this order:
 * showConfirmationDialog, a permission request if needed, startCameraForResult, then
 * onCameraResult. The captured file path passes from the camera launch to its result through
 * TaskActivityAdapter.temporaryPhotoPath, which is shared state held outside this class.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.repository.TaskActivityRepository
import com.motorola.ptt.schedule.task.viewmodel.SendTaskManager

import java.io.File

class PhotoPreviewActivity : BaseActivity() {

    /**
     * Set in onCreate only from which extras are present, not from their contents; both can be
     * true at once.
     */
    private var hasTask: Boolean = false
    private var hasTaskActivity: Boolean = false

    private var sendTaskManager: SendTaskManager? = null
    private var task: Task? = null
    private var taskActivity: TaskActivity? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.photo_preview_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // With a task shown, the first item of photo_preview_menu is hidden; getItem(0) needs the
        // inflated menu to hold at least one item.
        if (hasTask) {
            val menuItem = menu.getItem(0)
            menuItem!!.isVisible = false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)

        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)

        // The toolbar gets a black background, then its alpha is set to 30 out of 255, so it is
        // mostly transparent over the photo.
        var v: View = findViewById(R.id.tool_bar)
        v.background = ColorDrawable(ContextCompat.getColor(this, R.color.BLACK))

        v = findViewById(R.id.tool_bar)
        v.background.alpha = 30

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Scoped to this activity, so the same SendTaskManager survives configuration changes.
        sendTaskManager = ViewModelProvider(this).get(SendTaskManager::class.java)

        hasTaskActivity = intent?.hasExtra("extra_task_activity_object")?: false
        hasTask = intent?.hasExtra("extra_task_value")?: false

        if (hasTaskActivity) {
            intent?.extras?.getString("extra_task_activity_photo_path")
                ?.let { imagePath ->
                    findViewById<ImageView>(R.id.image_view_photo_preview)
                        .apply {
                            this.setBackgroundFromPath(imagePath)
                        }
                }
            // A present key holding a null string leaves taskActivity null, so the title stays
            // unchanged.
            intent?.extras?.getString("extra_task_activity_object")
                ?.let {
                    taskActivity = Gson().fromJson(it, TaskActivity::class.java)
                }
            taskActivity?.let {
                title = it.description
            }
        }

        // This block runs after the task activity block, so when both extras are present the
        // task's photo and title replace those set above.
        if (hasTask) {
            intent?.extras?.getString("extra_task_value")
                ?.let {
                    task = Gson().fromJson(it, Task::class.java)
                }

            task?.let { thisTask ->
                val events = thisTask.events
                if (events != null) {
                    // Show the most recent event that carries a photo
                    val photoEvent =
                        events.findLast {event ->
                            !event.photoEvidence.isNullOrEmpty()
                        }

                    photoEvent?.let {
                        photoEvent.photoEvidence?.let {  imagePath ->
                            findViewById<ImageView>(R.id.image_view_photo_preview).apply {
                                this.setBackgroundFromPath(imagePath)
                            }
                        }
                    }

                }
            }

            task?.let {
                title = it.description
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled capture falls through, leaving the preview open and unchanged.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            onCameraResult()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val allPermissionsGranted =
            grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }

        // Permissions the user blocked with never-ask-again; when both are blocked, the camera
        // warning wins over the storage warning.
        val hasDeniedForever =
            permissions.filter {
                PermissionManager.isNeverAskAgainChecked(this, it)
            }.toSet()

        // After a grant the camera starts at once, without showing the confirmation dialog again.
        if (requestCode == REQUEST_PERMISSIONS && allPermissionsGranted) {
            OLog.d(TAG, "Storage and Camera permission has now been granted.")
            startCameraForResult()
        } else if (hasDeniedForever.contains(Manifest.permission.CAMERA)) {
            PermissionManager.showCameraWarning(this)
        } else if (hasDeniedForever.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionManager.showStorageWarning(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.menu_update_photo -> {
            showConfirmationDialog()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Reads the file through a file Uri and shows it with setImageBitmap; on any decode failure
     * the error is logged and the view keeps its old image.
     */
    private fun ImageView.setBackgroundFromPath(imagePath: String) {
        val imageFile = File(imagePath)

        val imageUri: Uri = Uri.fromFile(imageFile)
        var bitmap: Bitmap? = null

        try {
            bitmap =
                MediaStore.Images.Media.getBitmap(this.context.contentResolver, imageUri)
        } catch (e: Exception) {
            OLog.e(TAG, "Could not decode the bitmap from $imagePath")
            e.printStackTrace()
        }

        bitmap?.let {
            this.setImageBitmap(it)
        }
    }

    private fun startCameraForResult() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val imageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var imageFile = ImageUtils.createImageTempFile(imageDir)

        // The camera starts only if some app handles ACTION_IMAGE_CAPTURE and the temp file was
        // created; otherwise nothing happens and the user sees no message.
        if (cameraIntent.resolveActivity(packageManager) != null && imageFile != null) {
            // The path is stored on TaskActivityAdapter, not in this instance, so onCameraResult
            // can read it back after the camera returns.
            TaskActivityAdapter.temporaryPhotoPath = imageFile!!.absolutePath
            val photoURI = ImageUtils.getUriFromFile(this, imageFile!!)
            cameraIntent.putExtra(
                MediaStore.EXTRA_OUTPUT, photoURI
            )
            // These flags let the camera app write the photo to the Uri made by
            // ImageUtils.getUriFromFile.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(cameraIntent, CAMERA_REQUEST)
        }
    }

    private fun onCameraResult() {
        // Needs both a stored temp path and a task activity; with only a task, nothing is saved
        // and the activity stays open.
        TaskActivityAdapter.temporaryPhotoPath?.let { path ->
            taskActivity?.let { taskActivity ->
                val directory = TaskActivityRepository.evidenceDirectory
                // The evidence file name comes from the task activity's remoteId, so a new photo
                // for the same activity uses the same name.
                val fileName = TaskActivityRepository.getFileName(taskActivity.remoteId)

                val result: Pair<Uri, Bitmap>? =
                    ImageUtils.fileToBitmap(
                        path,
                        directory,
                        fileName,
                        this,
                        true,
                        true
                    )

                result?.let {
                    // Prefers the path of the returned Uri; otherwise it joins directory and
                    // fileName as they are, adding no separator.
                    val imagePath = (it.first?.path) ?: (directory + fileName)

                    sendTaskManager?.handleCameraEvidence(imagePath)
                    // Overwrites the temp path with the saved evidence path, so later readers of
                    // temporaryPhotoPath see the final file.
                    TaskActivityAdapter.temporaryPhotoPath = imagePath
                    findViewById<ImageView>(R.id.image_view_photo_preview).apply {
                        this.setBackgroundFromPath(imagePath)
                    }
                }

                // Once a path and a task activity exist, RESULT_OK is set and the activity closes,
                // even when fileToBitmap returned null.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun showConfirmationDialog() {
        // Only the permissions not yet granted are requested; in that case the dialog is skipped
        // and onRequestPermissionsResult starts the camera.
        val permissions =  listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val permissionsToBeRequested = permissions.filter {
            ActivityCompat.checkSelfPermission(
                this, it
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (permissionsToBeRequested.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToBeRequested.toTypedArray(),
                REQUEST_PERMISSIONS
            )
            return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.update_evidence_title)
            .setMessage(R.string.update_evidence_description)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.take_picture_label) { _, _ ->
                startCameraForResult()
            }
            .show()
    }

    companion object {
        const val TAG = "PhotoPreviewActivity"
        /**
         * The two request codes keep the camera result apart from the permission callback.
         */
        const val CAMERA_REQUEST = 1001
        const val REQUEST_PERMISSIONS = 1002
    }
}
