/*
 * Builds an end-of-task report from a typed description and an optional camera photo, then hands
 * the updated task to TaskProgressActivity. The task arrives as JSON in the launching intent's
 * extras and is read with Gson. On send it gets PENDING status, the text and any photo URI, and is
 * serialized again into the next intent together with the unchanged progress string. Attaching a
 * photo first checks storage and camera permissions and requests any missing ones; only then does
 * it launch a camera app that writes into a temp file. onActivityResult resizes that file into the
 * evidence folder and shows it, and photoPath is saved so it survives recreation while the camera
 * is open.
 */
package com.motorola.ptt.schedule.task.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File

class EndTaskReportActivity : BaseActivity() {

    companion object {
        const val TAG = "EndTaskReportActivity"
        /**
         * Request codes that tell the camera result apart from the permission request in their
         * callbacks.
         */
        const val RC_FROM_CAMERA = 1001
        const val RC_CAMERA_MANDATORY_PERMISSIONS = 1002
        const val PHOTO_EXTENSION = "jpg"
        /**
         * Appended to the app's filesDir, so a photo for remote task 42 ends up as filesDir plus
         * /task/event/evidence/42.jpg.
         */
        const val TASK_EVENT_EVIDENCE_BASE_PATH = "/task/event/evidence"
    }

    private var taskEvent: TaskEvent? = null
    private var taskProgress: String? = ""
    /**
     * Path of the temp file the camera app writes to; set just before launching the camera and
     * read back in onActivityResult.
     */
    private var photoPath = ""
    /**
     * Replaced by the processed photo's URI in onActivityResult; the send handler attaches it only
     * when its string form is non-empty.
     */
    private var evidenceUri = Uri.parse("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_task_report)
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.end_task_report_title)
        // Restored before any camera result is delivered, so onActivityResult can still find the
        // temp file after recreation.
        savedInstanceState?.getString("state_photo_path")?.let { photoPath = it }
        intent?.extras?.let {
            val gson = Gson()
            // With the extra absent Gson returns null, and every later taskEvent?. update is then
            // skipped.
            taskEvent = gson.fromJson(it.getString("extra_task_object"), TaskEvent::class.java)
            taskProgress = it.getString("extra_progress_task")
        }

        val editText = findViewById<EditText>(R.id.edit_text_description)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val btnSend: Button = findViewById(R.id.btn_send)
                // Send is enabled only for text with a non-whitespace character, so a description
                // of three spaces keeps it disabled.
                btnSend.isEnabled = !(s.isNullOrEmpty() || s.isBlank())
            }

        })
        val btnSend: Button = findViewById(R.id.btn_send)
        btnSend.setSafeOnClickListener {
            val intent = Intent(this, TaskProgressActivity::class.java)
            taskEvent?.status = TaskStatus.PENDING
            taskEvent?.textEvidence = editText.text.toString()
            // Without a new photo the task's existing photoEvidence is left as it was instead of
            // being cleared.
            if (evidenceUri.toString().isNotEmpty()) {
                taskEvent?.photoEvidence = evidenceUri.toString();
            }
            intent.putExtra("extra_task_object", Gson().toJson(taskEvent))
            intent.putExtra("extra_progress_task", taskProgress)

            startActivity(intent)
            // Finishing here keeps Back on the progress screen from returning to this report.
            finish()
        }

        val fabAttachPhoto: FloatingActionButton = findViewById(R.id.button_attach_photo)
        fabAttachPhoto.setSafeOnClickListener {
            getCameraPermissions()
        }
    }

    private fun getCameraPermissions() {
        // Keeps only the permissions not yet granted, so the dialog asks for just those and an
        // empty list goes straight to the camera.
        val missingPermissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
            .filter {
                ActivityCompat.checkSelfPermission(
                    this,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }

        if (missingPermissions.isEmpty()) {
            getPictureFromCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                missingPermissions.toTypedArray(),
                RC_CAMERA_MANDATORY_PERMISSIONS
            )
        }

    }

    private fun getPictureFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Returns null when no installed app handles image capture, which leads to the toast and
        // log below.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile: File? = ImageUtils.createImageTempFile(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )
            // If the temp file cannot be created nothing is launched and the user gets no message.
            if (photoFile != null) {
                photoPath = photoFile.absolutePath
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    ImageUtils.getUriFromFile(this, photoFile)
                )
                // The grant flags let the camera app write through the content URI given as
                // EXTRA_OUTPUT.
                takePictureIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                startActivityForResult(takePictureIntent, RC_FROM_CAMERA)
            }
        } else {
            val toast = Toast.makeText(
                this,
                resources.getString(R.string.no_camera_app_available_error),
                Toast.LENGTH_SHORT
            )
            toast.show()
            OLog.e(
                TAG,
                "Camera app is not available"
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture gives a result other than RESULT_OK, which leaves evidenceUri and
        // the preview unchanged.
        if (requestCode == RC_FROM_CAMERA && resultCode == RESULT_OK) {
            val fileBasePath = MainApp.getInstance()?.filesDir?.absolutePath

            val baseFolder = "$fileBasePath$TASK_EVENT_EVIDENCE_BASE_PATH"
            // Named after remoteTaskId, so a retake for the same task reuses the same file name; a
            // null taskEvent gives null.jpg.
            val partialFileName = "/${taskEvent?.remoteTaskId}.$PHOTO_EXTENSION"

            // Resize the captured photo and delete the original file
            val result = ImageUtils.fileToBitmap(
                photoPath,
                baseFolder,
                partialFileName,
                this,
                true,
                true
            )
            // A null result keeps the previous evidence and preview.
            if (result != null) {
                evidenceUri = result.first
                findViewById<ImageView>(R.id.image_view_evidence).requestLayout()
                findViewById<ImageView>(R.id.image_view_evidence).setImageBitmap(result.second)
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // An interrupted request delivers empty results, and this method then does nothing.
        if (grantResults.isNotEmpty()) {
            val hasAllPermissions = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (hasAllPermissions) {
                when (requestCode) {
                    RC_CAMERA_MANDATORY_PERMISSIONS -> {
                        OLog.v(
                            TAG,
                            "All permissions to access camera has now been granted."
                        )
                        getPictureFromCamera()
                    }
                }
            } else {
                when (requestCode) {
                    RC_CAMERA_MANDATORY_PERMISSIONS -> {
                        // Storage is checked first, so at most one warning is shown even when both
                        // permissions are permanently denied.
                        if (PermissionManager.isStorageNeverAskAgainChecked(this)) {
                            PermissionManager.showStorageWarning(this)
                        } else if (PermissionManager.isCameraNeverAskAgainCheck(this)) {
                            PermissionManager.showCameraWarning(this)
                        }
                    }
                }

            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so the temp file path set in getPictureFromCamera is restored in onCreate.
        outState.putString("state_photo_path", photoPath)
    }

    /**
     * Up navigation only closes this screen and forwards nothing.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
