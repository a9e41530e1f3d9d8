/*
 * Shows a full-screen preview of an image file whose path arrives in the "extra_image_path" intent
 * extra. onCreate sets up a translucent black toolbar with an up button and then decodes the file
 * into the preview ImageView through a private extension. The up button returns through
 * onBackPressed. Decoding uses ImageDecoder on API 28 and above and MediaStore getBitmap below
 * that, and any decode failure is logged and leaves the view empty.
 */
package com.motorola.ptt

import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.motorola.ptt.frameworks.logger.OLog
import java.io.File

class ImagePreviewActivity : BaseActivity() {
    companion object {
        const val TAG = "ImagePreviewActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        setSupportActionBar(findViewById(R.id.tool_bar))
        findViewById<View>(R.id.tool_bar).background =
                ColorDrawable(ContextCompat.getColor(this, R.color.BLACK))
        // The alpha 0x1E is 30 of 255, so the black toolbar stays mostly see-through over the
        // image; it is set after the new ColorDrawable is assigned because it changes that
        // drawable.
        findViewById<View>(R.id.tool_bar).background.alpha = 0x1E
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.image_preview_title)
        }

        // If the intent has no extras or no path string, nothing is decoded and the preview stays
        // blank.
        intent?.extras?.getString("extra_image_path")?.let { pathName ->
            findViewById<ImageView>(R.id.image_view_photo_preview).setBackgroundFromPath(pathName)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Despite its name, this sets the decoded bitmap as the view's image content through
     * setImageBitmap, not as its background.
     */
    private fun ImageView.setBackgroundFromPath(imagePath: String) {
        val fileUri = Uri.fromFile(File(imagePath))
        val uriInfoBitmap = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(context.contentResolver, fileUri)
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(context.contentResolver, fileUri)
            }
        } catch (ex: Exception) {
            OLog.e(TAG, "Could not decode the bitmap from $imagePath")
            ex.printStackTrace()
            null
        }

        uriInfoBitmap?.let {
            setImageBitmap(uriInfoBitmap)
        }
    }
}
