/*
 * Collects a written report, and optionally a camera photo, for one task and hands it on as a
 * pending task event. onCreate reads the task and location details from the intent extras and
 * wires the report field and the photo, preview and send buttons. For an out-of-range progress
 * state it also fills in the report in the background from a reverse-geocoded address. Taking a
 * photo runs through getCameraPermissions, getPictureFromCamera and onActivityResult, which stores
 * the processed image as evidenceUri; the text watcher and onResume both gate the send button on
 * that field and on the report text. Sending serializes the task and the event to JSON for
 * TaskProgressActivity and closes this screen.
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
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.location.Address
import android.location.Geocoder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.schedule.task.view.TaskProgressActivity.ProgressState
import com.motorola.ptt.util.let
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.jetbrains.anko.doAsync

class ReportTaskActivity : BaseActivity() {
    /**
     * Parsed from the JSON extra in onCreate; Gson yields null when that extra is absent, and
     * every later read of its members goes through safe calls.
     */
    private var task: Task? = null

    /**
     * Holds the saved evidence image once onActivityResult succeeds; throughout this class a
     * non-empty string form means a photo is attached, which drives the send button, the
     * mandatory-photo message and the evidence thumbnail.
     */
    private var evidenceUri = Uri.parse("")
    /**
     * Absolute path of the temporary file the camera app writes into; set before the camera
     * launches, then read by onActivityResult to build the stored image and by the thumbnail click
     * to open the preview.
     */
    private var photoPath: String? = null

    private var currentLatLng: LatLng? = null
    /**
     * When extras are present it is read with Bundle.getDouble, so a missing key gives 0.0 rather
     * than null.
     */
    private var locationDistance: Double? = null
    /**
     * Only LOCATION_OUT_RANGE changes behaviour: it prefills the report and makes send return
     * RESULT_OK; other states are just logged.
     */
    private var progressState: ProgressState? = null
    /**
     * When true, send stays disabled and the mandatory-photo message stays visible until a photo
     * is attached.
     */
    private var isPhotoMandatory = false

    companion object {
        const val TAG = "ReportTaskActivity"

        /**
         * Appended to the app files directory to form the folder where the processed evidence
         * image is written.
         */
        const val TASK_EVENT_EVIDENCE_BASE_PATH = "/task/event/evidence"

        const val PHOTO_EXTENSION = "jpg"

        /**
         * Request codes that tie onActivityResult and onRequestPermissionsResult back to the
         * camera capture and its permission request.
         */
        const val RC_FROM_CAMERA = 1001
        const val RC_CAMERA_MANDATORY_PERMISSIONS = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_task)
        setSupportActionBar(findViewById(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.task_report_title)

        intent?.extras?.apply {
            task = Gson().fromJson(this.getString("extra_task_value"), Task::class.java)
            currentLatLng = this.getParcelable("extra_current_location")
            locationDistance = this.getDouble("extra_location_distance")
            progressState = this.getSerializable("extra_progress_state") as? ProgressState
            isPhotoMandatory = this.getBoolean("extra_photo_mandatory")
        }

        findViewById<EditText>(R.id.edit_text_report).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every edit, including the setText done by showOutOfRangeMessage, so the send
            // button and counter also follow text set by code.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val textCounter = findViewById<View>(R.id.text_counter_task_report)
                    ?.findViewById<View>(R.id.text_characters_limit) as TextView
                // Send needs non-blank text and, when a photo is mandatory, an attached photo; for
                // example, the text "ok" with no photo enables it only if isPhotoMandatory is
                // false.
                findViewById<Button>(R.id.button_send).isEnabled = s != null && !s.isBlank() &&
                        if (isPhotoMandatory) evidenceUri.toString().isNotEmpty() else true
                showTextCounter(s, textCounter, findViewById(R.id.edit_text_report))
            }
        })

        // The camera opens only after the permission check, either directly in
        // getCameraPermissions or later in onRequestPermissionsResult.
        findViewById<FloatingActionButton>(R.id.button_attach_photo).setSafeOnClickListener {
            getCameraPermissions()
        }

        findViewById<Button>(R.id.button_send).setSafeOnClickListener {
            // Builds a PENDING event carrying the task ids, the current time and the report text,
            // then passes both the task and the event as JSON strings.
            val intent = Intent(this, TaskProgressActivity::class.java)
            val taskEvent = TaskEvent()
            taskEvent.taskId = task?.id
            taskEvent.remoteTaskId = task?.remoteId
            val timezone = task?.timezone ?: "UTC"
            val date = Calendar.getInstance(TimeZone.getTimeZone(timezone)).time
            // Date.time is milliseconds since the epoch, so the stored timestamp is the current
            // instant.
            taskEvent.timestamp = date.time
            taskEvent.status = TaskStatus.PENDING

            taskEvent.textEvidence = findViewById<EditText>(R.id.edit_text_report).text.toString()

            // The photo field is left unset when no image was saved.
            if (evidenceUri.toString().isNotEmpty()) {
                taskEvent.photoEvidence = evidenceUri.toString()
            }

            intent.putExtra("extra_task_value", Gson().toJson(task))
            intent.putExtra("extra_task_object", Gson().toJson(taskEvent))
            this.startActivity(intent)

            // setResult must come before finish so that the caller receives RESULT_OK for an
            // out-of-range report; for other states the result stays at its default,
            // RESULT_CANCELED.
            progressState?.let {
                when (it) {
                    ProgressState.LOCATION_OUT_RANGE -> {
                        setResult(RESULT_OK)
                    }
                    else -> {
                        OLog.d(TAG, "Case not handled yet.")
                    }
                }
            }

            finish()
        }

        findViewById<ImageView>(R.id.image_view_evidence).setSafeOnClickListener {
            // Nothing opens until a capture has set photoPath, and the preview shows that camera
            // file, not the processed copy.
            photoPath?.let {
                val intent = Intent(this, ImagePreviewActivity::class.java)
                intent.putExtra("extra_image_path", it)
                startActivity(intent)
            }
        }

        // Prefills the report only for an out-of-range state.
        progressState?.let {
            when (it) {
                ProgressState.LOCATION_OUT_RANGE -> {
                    showOutOfRangeMessage()
                }
                else -> {
                    OLog.d(TAG, "Case not handled yet.")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val reportText = findViewById<EditText>(R.id.edit_text_report).text
        // When returning from the camera, onActivityResult runs before onResume, so recomputing
        // here reflects a newly attached photo that the text watcher alone would not notice.
        findViewById<Button>(R.id.button_send).isEnabled = !reportText.isNullOrBlank() &&
                if (isPhotoMandatory) evidenceUri.toString().isNotEmpty() else true
        // The mandatory-photo hint is visible only while a photo is required and none is attached.
        findViewById<TextView>(R.id.text_view_mandatory_message).visibility =
            if (isPhotoMandatory && evidenceUri.toString()
                    .isEmpty()
            ) View.VISIBLE else View.GONE

        findViewById<ImageView>(R.id.image_view_evidence).visibility =
            if (evidenceUri.toString().isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Asks only for the permissions still missing; for example, with storage granted and camera
     * denied, the request contains just CAMERA. When nothing is missing, the camera opens at once.
     */
    private fun getCameraPermissions() {
        val mandatoryPermissions = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )

        val missingPermissions = mandatoryPermissions.filter {
            ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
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
        // resolveActivity is null when no app can handle image capture, and in that case the user
        // gets a toast instead.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile =
                ImageUtils.createImageTempFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            // If no temp file was created, the camera is not launched and nothing is shown to the
            // user.
            photoFile?.let {
                photoPath = it.absolutePath
                val photoURI = ImageUtils.getUriFromFile(this, it)
                // EXTRA_OUTPUT makes the camera write the full image to this URI instead of
                // returning a thumbnail, and the grant flags let the camera app read and write it.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                startActivityForResult(takePictureIntent, RC_FROM_CAMERA)
            }
        } else {
            val toast = Toast.makeText(
                this,
                R.string.no_camera_app_available_error,
                Toast.LENGTH_SHORT
            )
            toast.show()
            OLog.e(TAG, "Camera app is not available")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed captures leave evidenceUri unchanged.
        if (requestCode == RC_FROM_CAMERA && resultCode == RESULT_OK) {
            val path = MainApp.getInstance()?.filesDir?.absolutePath.plus(
                TASK_EVENT_EVIDENCE_BASE_PATH
            )
            // The stored copy is named after the task's remote id, so remote id 42 gives
            // "/42.jpg", and a second photo for the same task reuses that name.
            val filename = "/".plus(task?.remoteId).plus(".").plus(PHOTO_EXTENSION)
            ImageUtils.fileToBitmap(
                photoPath,
                path,
                filename,
                this@ReportTaskActivity,
                true,
                true
            )?.let {
                // The returned pair supplies the saved image's URI and a bitmap for the thumbnail;
                // onResume then updates the send button and the thumbnail visibility.
                evidenceUri = it.first
                findViewById<ImageView>(R.id.image_view_evidence).requestLayout()
                findViewById<ImageView>(R.id.image_view_evidence).setImageBitmap(it.second)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array means the request was interrupted, so nothing happens.
        if (grantResults.isNotEmpty()) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                when (requestCode) {
                    RC_CAMERA_MANDATORY_PERMISSIONS -> {
                        OLog.v(TAG, "All permissions to access camera has now been granted.")
                        getPictureFromCamera()
                    }
                }
            } else {
                when (requestCode) {
                    RC_CAMERA_MANDATORY_PERMISSIONS -> {
                        // At most one warning is shown per denial, with storage checked before
                        // camera.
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

    /**
     * Re-applies the length filter on each change and shows a used/limit counter; reaching the
     * limit exactly switches to the error colour, and blank text hides the counter.
     */
    private fun showTextCounter(textChar: CharSequence?, textCounter: TextView?, textLayout: EditText?) {
        textLayout?.filters =
            arrayOf(InputFilter.LengthFilter(resources.getInteger(R.integer.text_max_length)))
        textCounter?.visibility = if (textChar.isNullOrBlank()) View.GONE else View.VISIBLE
        textCounter?.text = "${textChar?.length}/${resources.getInteger(R.integer.text_max_length)}"
        if (textChar?.length == resources.getInteger(R.integer.text_max_length)) {
            textCounter?.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.text_counter_error
                )
            )
        } else {
            textCounter?.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.text_counter_default
                )
            )
        }
    }

    private fun showOutOfRangeMessage() {
        // The block uses the location and distance as non-null values handed over by the imported
        // two-argument let.
        Pair(currentLatLng, locationDistance).let { latLng, distance ->
            val currentLat = latLng.latitude
            val currentLng = latLng.longitude
            // Geocoder lookups can block on I/O, so this work runs on a background thread and only
            // the view update goes back to the UI thread.
            doAsync {
                var addressLine: String? = null

                var currentGeocoder: Geocoder? = null

                // Each step is wrapped separately, so any failure just leaves the address null and
                // the fallback string is used.
                try {
                    currentGeocoder = Geocoder(this@ReportTaskActivity, Locale.getDefault())
                } catch (e: Exception) {
                    OLog.d(TAG, e.toString())
                }

                var currentAddresses: MutableList<Address>? = null

                try {
                    // Asks for at most one address and uses its first line.
                    currentAddresses = currentGeocoder?.getFromLocation(
                        currentLat,
                        currentLng,
                        1
                    )
                } catch (e: Exception) {
                    OLog.d(TAG, e.toString())
                }

                try {
                    currentAddresses?.getOrNull(0)?.let {
                        addressLine = it.getAddressLine(0)
                    }
                } catch (e: Exception) {
                    OLog.d(TAG, e.toString())
                }

                val currentLocationAddress =
                    addressLine ?: this@ReportTaskActivity.getString(R.string.error_address_not_found)
                val expectedLocationAddress =
                    task?.location?.address ?: this@ReportTaskActivity.getString(R.string.error_location_not_available)

                // Values above 1000 are shown in kilometres: 1534.2 gives "1.53 Km", while exactly
                // 1000.0 gives "1000.00 m". String.format uses the default locale, so the decimal
                // separator may differ.
                val distanceFormatted = if (distance > 1000.0) {
                    "${String.format("%.2f", (distance / 1000.0))} Km"
                } else {
                    "${String.format("%.2f", distance)} m"
                }

                this@ReportTaskActivity.runOnUiThread {
                    findViewById<EditText>(R.id.edit_text_report).setText(
                        getString(
                            R.string.default_out_of_range_report,
                            "${currentLocationAddress} (${currentLat}, ${currentLng})",
                            expectedLocationAddress,
                            distanceFormatted
                        )
                    )
                    // The generated report cannot be focused for editing; setText above also
                    // triggers the text watcher, which enables send if the photo rule allows.
                    findViewById<EditText>(R.id.edit_text_report).isFocusable = false
                }
            }
        }
    }
}
