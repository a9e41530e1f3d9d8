/*
 * Shows an image given by a URI in a cropper view with a fixed aspect ratio, lets the user confirm
 * or cancel, and returns the outcome to the calling activity. onCreate reads the intent extras,
 * starts an asynchronous load of the image and wires up the two buttons. Pressing done starts an
 * asynchronous crop, which arrives in onCropImageComplete and then handleCropResult. That method
 * branches on the origin extra. For a profile origin it saves the image to the user's profile. For
 * a form-question origin it puts a scaled bitmap into the result intent. Cancelling, or a missing
 * URI, finishes with RESULT_CANCELED.
 */
package com.motorola.ptt.view.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.FileUtils
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_avatar_preview.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ImagePreviewActivity : BaseActivity(),
    CropImageView.OnSetImageUriCompleteListener,
    CropImageView.OnCropImageCompleteListener {

    /**
     * handleCropResult compares the names of these values with the EXTRA_ORIGIN_CLASS string, so
     * callers must pass one of these exact names; any other string, or none, gives an empty result
     * intent.
     */
    enum class OriginClass {
        MandatoryProfile,
        MyProfile,
        FormQuestions
    }

    private lateinit var imageUri: Uri
    private var originClass: String? = null
    /**
     * Written to the saved state under ASPECT_RATIO and read back on recreation, starting at
     * DEFAULT_CROP_SIZE_VALUE.
     */
    private var aspectRatio = DEFAULT_CROP_SIZE_VALUE
    /**
     * Only compared with SOURCE_CAMERA; on a match the original file is deleted once cropping
     * completes.
     */
    private var imageSource: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar_preview)

        btn_done_picture.isEnabled = true
        btn_cancel_picture.isEnabled = true

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.crop_profile_picture)
        }

        // Without a URI there is nothing to crop, so the activity returns before imageUri is set
        // or the buttons get listeners.
        if (!intent.hasExtra(EXTRA_IMAGE_URI)) {
            cropCancelled()
            return
        }

        if (intent.hasExtra(EXTRA_IMAGE_SOURCE)) {
            imageSource = intent?.extras?.getString(EXTRA_IMAGE_SOURCE)
        }

        if (intent.hasExtra(EXTRA_ORIGIN_CLASS)) {
            originClass = intent?.extras?.getString(EXTRA_ORIGIN_CLASS)
        }

        imageUri = Uri.parse(intent.extras?.getString(EXTRA_IMAGE_URI))

        // The image is loaded only on first creation, so a recreated activity does not start a
        // second asynchronous load here.
        if (savedInstanceState == null) {
            setCropImage(imageUri)
        }

        // Both buttons stop taking clicks so no second crop or cancel can start while this crop
        // runs; the result arrives in onCropImageComplete.
        btn_done_picture.setOnClickListener {
            progressbar_crop_image.visibility = View.VISIBLE
            btn_done_picture.isClickable = false
            btn_cancel_picture.isClickable = false
            profile_image.getCroppedImageAsync()
            profile_image.setShowCropOverlay(false)
        }

        btn_cancel_picture.setOnClickListener { cropCancelled() }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            progressbar_crop_image.visibility = View.VISIBLE
        }
    }

    private fun setCropImage(imageUri: Uri) {
        this.imageUri = imageUri

        profile_image.setFixedAspectRatio(true)

        // Load the image asynchronously; completion is reported to onSetImageUriComplete
        profile_image.setImageUriAsync(this.imageUri)
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putInt(ASPECT_RATIO, aspectRatio)
    }

    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        aspectRatio = bundle.getInt(ASPECT_RATIO)
    }

    override fun onStart() {
        super.onStart()
        // Attached on start so load and crop results reach this activity; onStop clears the load
        // listener, so a load finishing while stopped is not delivered.
        profile_image.setOnSetImageUriCompleteListener(this)
        profile_image.setOnCropImageCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        profile_image.setOnSetImageUriCompleteListener(null)
        profile_image.setOnCropImageCompleteListener(this)
    }

    /**
     * The spinner is hidden on success and on failure alike; a failed load is only logged and the
     * activity stays open.
     */
    override fun onSetImageUriComplete(
        view: CropImageView,
        uri: Uri,
        error: Exception?
    ) {
        progressbar_crop_image.visibility = View.INVISIBLE
        if (error == null) {
            OLog.d(TAG, "Image Loaded successfully")
        } else {
            OLog.d(TAG, "Unable to load image")
        }
    }

    private fun cropCancelled() {
        OLog.v(TAG, "Crop cancelled!")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * For camera-sourced images the file at result.originalUri is removed before the result is
     * handled, whether or not the crop succeeded.
     */
    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        if (imageSource == SOURCE_CAMERA) {
            FileUtils.deleteFileFromUri(applicationContext, result.originalUri)
        }
        handleCropResult(result)
    }

    private fun handleCropResult(result: CropImageView.CropResult) {
        // With no error but a null bitmap, nothing is returned and the activity stays open; an
        // error is only logged.
        if (result?.error == null) {
            result?.bitmap?.let { croppedImage ->
                val resultIntent = Intent()

                // Saving and scaling run on a background thread; only hiding the progress bar is
                // posted back to the UI thread.
                doAsync {
                    when (originClass) {
                        OriginClass.MyProfile.name, OriginClass.MandatoryProfile.name -> {
                            val path = ProfileUtils.saveProfileImage(this@ImagePreviewActivity, ProfileUtils.getMyProfile(), croppedImage, false)
                            AnalyticsWrapper.logProfilePhotoSize(2E6, ProfileUtils.getMyProfile().getImageAsBitmap(this@ImagePreviewActivity).byteCount, path)
                        }
                        // The bitmap travels as an intent extra, scaled to a height of
                        // DEFAULT_CROP_SIZE_VALUE dp so that it stays small.
                        OriginClass.FormQuestions.name -> resultIntent.putExtra(
                                EXTRA_CURRENT_QUESTION_BITMAP,
                                getCompressedBitmap(croppedImage, DEFAULT_CROP_SIZE_VALUE)
                        )
                        else->OLog.d(TAG, "Case not handled. Let's return an empty resultIntent")
                    }
                    uiThread {
                        progressbar_crop_image.visibility = View.INVISIBLE
                    }
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        } else {
            OLog.e(TAG, "Failed to crop image:", result?.error)
        }
    }

    /**
     * Scales to a height of newHeight dp and keeps the aspect ratio; for example, at density 2.0
     * with newHeight 100 the height is 200 px, and a 400x300 photo gets width 400*200/300 =
     * 266.67, truncated to 266.
     */
    fun getCompressedBitmap(
        photo: Bitmap,
        newHeight: Int
    ): Bitmap {
        val infoInDp = (newHeight * resources.displayMetrics.density).toInt()
        val proportion = (photo.width * infoInDp).toDouble() / photo.height.toDouble()

        return Bitmap.createScaledBitmap(photo, proportion.toInt(), infoInDp, true)
    }

    companion object {

        private val TAG = ImagePreviewActivity::class.java.simpleName

        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val ASPECT_RATIO = "ASPECT_RATIO"

        private const val DEFAULT_CROP_SIZE_VALUE = 100
        private const val EXTRA_CURRENT_QUESTION_BITMAP = "EXTRA_CURRENT_BITMAP"
        private const val SOURCE_CAMERA = "CAMERA"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
    }
}
