/*
 * Shows a survey question that is answered with a picture, taken either from a gallery picker or
 * from the camera. bind sets the label and icon by question type and wires the add button. The
 * button starts the picker or the camera through the host Activity with a request code. bind then
 * shows any temporary image already held by the view model, or else falls back to the stored
 * answer. The view model holds the current question, its position and the temp path, so the
 * Activity that receives the result knows which question to update. The context is cast to
 * Activity whenever something is launched.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivity
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File

class ImageItemView(context: Context, surveyViewModel: SurveyViewModel) : QuestionItemView(context, surveyViewModel) {

    init {
        // Inflating with this as root attaches the layout to this view, so it is this view that
        // gets full-width, content-height RecyclerView params for use as a list row.
        LayoutInflater.from(context).inflate(R.layout.item_question_image, this).also {
            it.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * File.length() is 0 for a missing file too, so a missing temp file and an existing zero-byte
     * one both give null rather than a path.
     */
    override fun getStringAnswer(): String? {
        val filePath = surveyViewModel.imageTmpPath(currentQuestion)
        return if (filePath != null && File(filePath).length() != 0L) {
            filePath
        } else {
            null
        }
    }

    override fun setAnswer(path: String) {
        val imageView = findViewById<ImageView>(R.id.image_view_picture)
        // Clearing first stops a reused view from briefly showing the previous question's picture
        // while Glide loads.
        imageView.setImageURI(null)
        val file = File(path)
        if (file.exists()) {
            imageView.visibility = View.VISIBLE
            val imageUri = Uri.fromFile(file)
            // Memory and disk caches are both skipped, so each load reads the file as it is now
            // even if a new picture was written to the same path.
            Glide.with(this)
                .load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.img_placeholder)
                .into(imageView.findViewById<ImageView>(R.id.image_view_picture))
        } else {
            imageView.visibility = View.GONE
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)
        // The error label follows isIncomplete from the base class and is recalculated on each
        // bind.
        findViewById<TextView>(R.id.text_view_error).visibility = if (isIncomplete()) VISIBLE else GONE
        // Long press on the picture asks to delete it
        findViewById<ImageView>(R.id.image_view_picture)?.setOnLongClickListener {
            deletePicture()
            true
        }
        val addStringRes: Int
        val addIconRes: Int
        // The type picks both the label and icon here and the action in the click handler; any
        // type other than IMAGE or PHOTO gets the error label and icon, and its button only logs.
        val type = currentQuestion?.type
        when (type) {
            FormQuestionType.IMAGE -> {
                addStringRes = R.string.add_image_label
                addIconRes = R.drawable.ic_add_image
            }
            FormQuestionType.PHOTO -> {
                addStringRes = R.string.add_photo_label
                addIconRes = R.drawable.ic_add_photo
            }
            else -> {
                OLog.e(TAG, "Invalid question type for this item.")
                addStringRes = R.string.error_label
                OLog.e(TAG, "Invalid question type for this item.")
                addIconRes = R.drawable.ic_error_alert
            }
        }
        findViewById<TextView>(R.id.btn_text)?.text = context.getString(addStringRes)
        findViewById<Button>(R.id.btn_add)?.setCompoundDrawablesWithIntrinsicBounds(addIconRes, 0, 0, 0)
        findViewById<Button>(R.id.btn_add)?.setSafeOnClickListener {
            // Results arrive later in the Activity rather than in this view, so the question and
            // its position are recorded before anything is launched.
            surveyViewModel.currentQuestion = currentQuestion
            surveyViewModel.currentQuestionPosition = position
            when (type) {
                FormQuestionType.IMAGE -> addImage()
                FormQuestionType.PHOTO -> addPhoto()
                else -> OLog.e(TAG, "Invalid question type for this item.")
            }
        }
        // Clicking the text label forwards to the button, so both run the same handler and the
        // same restriction checks.
        findViewById<TextView>(R.id.btn_text)?.setSafeOnClickListener {
            findViewById<Button>(R.id.btn_add)?.performClick()
        }

        // When the view model is restricted, the button, its label and the picture are all
        // disabled, which also blocks the long-press delete.
        findViewById<Button>(R.id.btn_add).isEnabled = !surveyViewModel.isRestricted
        findViewById<Button>(R.id.btn_add).isClickable = !surveyViewModel.isRestricted
        findViewById<TextView>(R.id.btn_text).isEnabled = !surveyViewModel.isRestricted
        findViewById<TextView>(R.id.btn_text).isClickable = !surveyViewModel.isRestricted
        findViewById<ImageView>(R.id.image_view_picture).isEnabled = !surveyViewModel.isRestricted
        findViewById<ImageView>(R.id.image_view_picture).isClickable = !surveyViewModel.isRestricted

        // A temp path in the view model takes precedence; bindAnswers fills the view from the
        // stored answer only when there is no temp path.
        val answerTempPath = surveyViewModel.imageTmpPath(currentQuestion)
        answerTempPath?.let {
            setAnswer(it)
        } ?: run {
            bindAnswers()
        }
    }

    private fun addImage() {
        OLog.d(TAG, "Adding new image from gallery")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val picturesDirPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Asks for any image MIME type, with the app's external pictures directory path as the
        // data; the result returns to the Activity under RC_FROM_GALLERY.
        intent.setDataAndType(Uri.parse(picturesDirPath?.path), "image/*")
        (context as Activity).startActivityForResult(intent, RC_FROM_GALLERY)
    }

    private fun addPhoto() {
        OLog.d(TAG, "Taking new picture from camera")
        startCameraForResult()
    }

    /**
     * Nothing changes until the user confirms; confirming hides the picture, clears it through the
     * view model and refreshes the list when the host is a SurveyActivity.
     */
    private fun deletePicture() {
        OLog.d(TAG, "Deleting picture")
        AlertDialog.Builder(context).apply {
            setMessage(R.string.form_question_remove_image_confirm)
            setPositiveButton(R.string.delete_label) { _, _ ->
                findViewById<ImageView>(R.id.image_view_picture).setImageResource(android.R.color.transparent)
                findViewById<ImageView>(R.id.image_view_picture).visibility = View.GONE
                surveyViewModel.deletePictures(currentQuestion)
                (this@ImageItemView.context as? SurveyActivity)?.updateAdapter()
            }
            setNegativeButton(R.string.cancel_label) { dialog, _ ->
                dialog.dismiss()
            }
        }.create().show()
    }

    fun startCameraForResult() {
        // Only permissions not yet granted are kept. If any remain, they are requested and the
        // camera is not launched on this call.
        val permissions = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        ).filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissions.isEmpty()) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(context.packageManager) != null) {
                // If the temp file cannot be created, nothing is launched and no message is shown.
                // Otherwise its path is stored as currentTempPath before launch so the captured
                // file can be found afterwards.
                val imageFile = ImageUtils.createImageTempFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                imageFile?.let {
                    surveyViewModel.currentTempPath = it.absolutePath
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getUriFromFile(context, imageFile))
                    // These flags let the camera app write the picture through the content URI
                    // from getUriFromFile.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                    (context as Activity).startActivityForResult(intent, RC_FROM_CAMERA)
                }
            } else {
                Toast.makeText(
                    context, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT
                ).show()
                OLog.e(TAG, "Camera app is not available")
            }
        } else {
            ActivityCompat.requestPermissions(context as Activity, permissions.toTypedArray(), IMAGE_REQUEST_PERMISSION)
        }
    }

    /**
     * Request codes the host Activity uses to tell the results apart: 1001 for camera, 1002 for
     * gallery and 1010 for the permission request.
     */
    companion object {
        const val IMAGE_REQUEST_PERMISSION = 1010
        const val RC_FROM_CAMERA = 1001
        const val RC_FROM_GALLERY = 1002

        const val TAG = "ImageItemView"
    }
}
