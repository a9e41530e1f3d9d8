/*
 * Lets the user skip a workday by writing a required note and optionally attaching a camera photo
 * as evidence, then hands the resulting skip event to the progress screen. The workday comes from
 * a JSON intent extra, or failing that from the view model on a background thread. Attaching a
 * photo runs in order: permission check, camera launch into a temp file whose path is kept in
 * photoPath, then processing in onActivityResult, which sets evidenceUri and shows the image. The
 * send handler reads currentWorkday, the note text and evidenceUri to build the event.
 */
package com.motorola.ptt.schedule.workday.view

import android.Manifest
import android.app.Activity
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

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.ImagePreviewActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener

import org.jetbrains.anko.doAsync

/**
 * Shared state between callbacks: photoPath is written before the camera starts and read after it
 * returns and when the preview is tapped; evidenceUri stays at its initial value until a capture
 * is processed.
 */
class SkipWorkdayActivity : BaseActivity() {
    private lateinit var workdayViewModel: WorkdayViewModel
    private var currentWorkday: Workday? = null
    private var photoPath: String? = null
    private var evidenceUri: Uri = Uri.parse("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skip_workday)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        title = getString(R.string.workday_skip_activity_title)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        // The workday arrives serialized as JSON under "extra_workday_value"; if the extra is
        // missing or has no such key, currentWorkday can stay null.
        intent?.extras?.let {
            currentWorkday = Gson().fromJson(
                it.getString("extra_workday_value"),
                Workday::class.java
            )
        }

        // Fallback lookup runs off the main thread and takes the first of the current week's
        // workdays; until it completes, tapping send finds currentWorkday null and only logs an
        // error.
        if (currentWorkday == null) {
            doAsync {
                currentWorkday = workdayViewModel.findCurrentWeekWorkdays().first()
            }
        }

        findViewById<EditText>(R.id.edit_text_report).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The counter view sits inside the included text_counter_workday_skip layout, so
                // it is looked up through that container.
                val textLayout = findViewById<View>(R.id.text_counter_workday_skip)
                ?.findViewById<View>(R.id.text_characters_limit) as TextView
                // Sending is only allowed while the note has non-whitespace text, so every skip
                // event carries a note.
                findViewById<Button>(R.id.button_send)
                    .isEnabled = s.isNullOrBlank().not()
                showTextCounter(
                    s,
                    textLayout,
                    findViewById(R.id.edit_text_report)
                )
            }

        })

        val buttonSend = findViewById<Button>(R.id.button_send)
        buttonSend.setSafeOnClickListener {
            // The event records the Skip ordinal as its category, the current time and the
            // workday's id and date; the note is first passed through
            // StringUtils.getStringWithoutEmptySpaces.
            currentWorkday?.let { workday ->
                val workdayEvent = WorkdayEvent(
                    category = WorkdayEventCategory.Skip.ordinal,
                    timestamp = System.currentTimeMillis(),
                    workdayId = workday.id,
                    notes = StringUtils.getStringWithoutEmptySpaces(
                        findViewById<EditText>(
                            R.id.edit_text_report
                        ).text.toString()
                    ),
                    workdayDate = workday.date
                )

                // Evidence is attached only when onActivityResult has replaced evidenceUri after a
                // successful capture.
                if (evidenceUri.toString().isNotEmpty())
                    workdayEvent.evidencePath = evidenceUri.toString()
                startActivity(
                    workdayViewModel.intentToProgressActivity(
                        workdayEvent,
                        workday
                    )
                )
                // Finishing here means Back from the progress screen does not return to this form.
                finish()
            } ?: OLog.e(TAG, "The current workday could not be retrieved from the database.")
        }

        val attachPhotoButton = findViewById<FloatingActionButton>(
            R.id.button_attach_photo
        )
        attachPhotoButton.setSafeOnClickListener {
            // The capture function is passed as a callback so it runs at once when permissions are
            // already held.
            getImagePermission(::getPictureFromCamera)
        }

        val evidence = findViewById<ImageView>(R.id.image_view_evidence)
        evidence.setSafeOnClickListener {
            // The preview shows the raw camera file at photoPath, not the processed copy behind
            // evidenceUri; nothing happens before a photo has been taken.
            photoPath?.let {
                startActivity(
                    Intent(this, ImagePreviewActivity::class.java).apply {
                        putExtra("extra_image_path", it)
                    }
                )
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Requests only the permissions still missing out of storage write and camera; if both are
     * already granted the callback runs directly, otherwise the flow continues in
     * onRequestPermissionsResult.
     */
    private fun getImagePermission(callPicture: () -> Unit) {
        val permissionsNotGranted = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        ).filter {
            ActivityCompat.checkSelfPermission(
                this, it
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (permissionsNotGranted.isEmpty()) {
            callPicture.invoke()
        } else {
            ActivityCompat.requestPermissions(
                this,
                permissionsNotGranted.toTypedArray(),
                RC_CAMERA_MANDATORY_PERMISSIONS
            )
        }
    }

    /**
     * Launches the camera only if some app handles ACTION_IMAGE_CAPTURE, writing the shot to a
     * temp file in the app's external Pictures directory through a content URI with read and write
     * grants. If the temp file cannot be created, nothing is launched and no message is shown.
     */
    fun getPictureFromCamera() {
        val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (pictureIntent.resolveActivity(packageManager) != null) {
            val photoFile = ImageUtils.createImageTempFile(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )
            photoFile?.let {
                // photoPath must be saved before launch because onActivityResult only gets the
                // result code, not the file location.
                photoPath = it.absolutePath
                val photoURI = ImageUtils.getUriFromFile(this, it)
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                pictureIntent.addFlags(
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                startActivityForResult(pictureIntent, RC_PROFILE_FROM_CAMERA)
            }
        } else {
            Toast.makeText(
                this, R.string.no_camera_app_available_error,
                Toast.LENGTH_SHORT
            ).show()
            OLog.e(TAG, "Camera app is not available")
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or another request code leaves the previous evidence unchanged.
        if (requestCode == RC_PROFILE_FROM_CAMERA
            && resultCode == Activity.RESULT_OK
        ) {

            // The processed copy goes to internal storage under workday/evidence with a
            // millisecond timestamp name, for example 1700000000000.jpg.
            val dir = this.filesDir.absolutePath + "/workday/evidence/"
            val filename = "${System.currentTimeMillis()}.$PHOTO_EXTENSION"
            val resultList =
                ImageUtils.fileToBitmap(photoPath, dir, filename, this, true, true)
            // fileToBitmap returns a pair: first is the saved copy's URI, stored for the send
            // handler; second is the bitmap shown in the form.
            resultList?.let {
                val processedImageBitmap = it.second

                evidenceUri = it.first
                findViewById<ImageView>(R.id.image_view_evidence).apply {
                    requestLayout()
                }
                findViewById<ImageView>(R.id.image_view_evidence)
                    .setImageBitmap(processedImageBitmap)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.isNotEmpty()) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                when (requestCode) {
                    RC_CAMERA_MANDATORY_PERMISSIONS -> {
                        OLog.v(
                            TAG,
                            "All permissions to access camera has now been granted."
                        )
                        // After a grant the camera is started directly, rather than through the
                        // callback passed to getImagePermission.
                        getPictureFromCamera()
                    }
                }
            } else {
                when (requestCode) {
                    RC_CAMERA_MANDATORY_PERMISSIONS -> {
                        // On denial, the storage "never ask again" warning takes precedence; the
                        // camera warning shows only if storage is not in that state, and a plain
                        // denial shows nothing.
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
     * Runs on every text change: it reapplies the max-length filter, hides the counter while the
     * text is blank and shows "length/max". For example, with a limit of 200, typing 200
     * characters shows 200/200 in the error color, and deleting one shows 199/200 in the default
     * color.
     */
    private fun showTextCounter(
        textChar: CharSequence?,
        textCounter: TextView?,
        textLayout: EditText?
    ) {
        textLayout?.filters = arrayOf(
            InputFilter.LengthFilter(
                resources
                    .getInteger(R.integer.text_max_length)
            )
        )
        textCounter?.let {
            val txtIsValid = textChar.isNullOrBlank().not()
            textCounter.visibility =
                if (!txtIsValid) View.GONE else View.VISIBLE
        }
        textCounter?.text =
            "${textChar?.length}/${resources.getInteger(R.integer.text_max_length)}"

        // Since the length filter stops input at the maximum, equality is the only case that
        // switches to the error color.
        if (textChar?.length ==
            resources.getInteger(R.integer.text_max_length)
        ) {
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

    companion object {
        const val TAG = "SkipWorkdayActivity"
        /**
         * Request codes tell the camera result and the permission result apart in the shared
         * callbacks.
         */
        private const val RC_PROFILE_FROM_CAMERA = 1001
        private const val RC_CAMERA_MANDATORY_PERMISSIONS = 1002
        const val PHOTO_EXTENSION = "jpg"
    }

}
