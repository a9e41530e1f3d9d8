/*
 * Shows a full-screen camera preview, scans for barcodes and returns the first decoded value to
 * the caller, together with the question id and theme id it was started with. onCreate sizes the
 * preview and then either starts the scanner or asks for camera permission, which starts it once
 * granted. In startScanner a detector feeds on a camera source that starts and stops with the
 * preview surface. The first frame that holds a barcode vibrates, sets RESULT_OK with the value
 * and finishes; back and the up arrow return RESULT_CANCELED. An overlay box is added on each
 * resume and removed on pause.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog

class ScanBarcodeActivity : BaseActivity() {
    /**
     * Taken from the extra_barcode extra; empty when that extra is absent.
     */
    var barcode: String = ""
    /**
     * Stays null when the intent has no extras; Bundle.getLong gives 0 when only this key is
     * missing.
     */
    var id: Long? = null
    var themeId: String? = null

    /**
     * A new overlay is made on each resume and removed on the next pause, so the layout holds at
     * most one.
     */
    private var box: BarcodeBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)

        setAspectRatioTextureView()
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        title = getString(R.string.barcode_title)

        // Without permission the scanner is started later by onRequestPermissionsResult, or the
        // screen closes if it is denied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), RC_CAMERA)
        } else {
            startScanner()
        }

        intent?.apply {
            extras?.let {
                barcode = it.getString("extra_barcode").orEmpty()
                id = it.getLong("extra_question_id")
                themeId = it.getString("extra_question_theme_id")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        box = BarcodeBox(this)
        findViewById<ConstraintLayout>(R.id.scan_barcode_layout).addView(box)
    }

    override fun onPause() {
        super.onPause()
        findViewById<ConstraintLayout>(R.id.scan_barcode_layout).removeView(box)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow takes the same path as back, so the caller gets RESULT_CANCELED.
            android.R.id.home -> {
                this.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, as when the request is interrupted, leaves the screen open with no
        // scanner running.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == RC_CAMERA) {
                    // Camera permission has now been granted. Start camera preview
                    OLog.v(TAG, "Camera permission has now been granted.")
                    startScanner()
                }
            } else {
                if (requestCode == RC_CAMERA) {
                    // Camera permission has now been denied. exit.
                    finish()
                }
            }
        }
    }

    override fun onBackPressed() {
        // The result is set before super finishes the activity, so the caller sees the cancel.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    companion object {
        const val TAG = "ScanBarcodeActivity"

        /**
         * Request code for the camera permission, matched in onRequestPermissionsResult.
         */
        const val RC_CAMERA = 1003
    }

    private fun startScanner() {
        val detector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()
        val cameraSource = CameraSource.Builder(this, detector)
            .setRequestedPreviewSize(640, 480)
            .setAutoFocusEnabled(true)
            .build()

        // Ties the camera to the preview surface: it starts once the surface exists and stops when
        // the surface is destroyed.
        val holderCallback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                cameraSource.start(holder)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                cameraSource.stop()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }
        }
        val previewView = findViewById<SurfaceView>(R.id.camera_preview)
        previewView.holder.addCallback(holderCallback)

        detector.setProcessor(object : com.google.android.gms.vision.Detector.Processor<Barcode> {
            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
                val qrCodes: SparseArray<Barcode>? = detections?.detectedItems
                // With several barcodes in one frame, valueAt(0) takes the entry with the smallest
                // key.
                if (qrCodes != null && qrCodes.size() > 0) {
                    // Vibrate on QR code detected.
                    val vibe = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                    // VibrationEffect needs API 26; its one-shot is 150 ms at amplitude 10 of 255,
                    // while older devices vibrate for 300 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibe.vibrate(android.os.VibrationEffect.createOneShot(150, 10))
                    } else {
                        vibe.vibrate(300)
                    }

                    val resultIntent = Intent()
                    // The result uses the same extra keys as the launching intent, so the caller
                    // reads them back by the same names.
                    resultIntent.putExtra("extra_barcode", qrCodes.valueAt(0).displayValue)
                    resultIntent.putExtra("extra_question_id", id)
                    resultIntent.putExtra("extra_question_theme_id", themeId)
                    OLog.d(TAG, qrCodes.valueAt(0).displayValue)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }

            override fun release() {
                // Do nothing.
            }
        })
    }

    // Sizes the camera preview to the full display.
    private fun setAspectRatioTextureView() {
        val previewView = findViewById<SurfaceView>(R.id.camera_preview)
        val displayMetrics = DisplayMetrics()
        if (previewView != null) {
            // Width and height come from the display metrics, for example 1080×2340, and replace
            // the size the layout set. The params type needs the preview to sit in a
            // ConstraintLayout.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val screenHeight = displayMetrics.heightPixels
            val screenWidth = displayMetrics.widthPixels

            OLog.d(TAG, "SurfaceView Width: $screenWidth TextureView Height: $screenHeight")
            val layoutParams = ConstraintLayout.LayoutParams(screenWidth, screenHeight)
            previewView.layoutParams = layoutParams
        }
    }
}
