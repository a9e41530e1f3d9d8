package com.motorola.ptt.model.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.tracklocation.TrackLocationManager
import java.io.File
import java.util.Date

/**
 * Data class for a profile with all information that might be relevant for the app.
 */
data class Profile @JvmOverloads constructor(
    var ufmi: String = "",
    var name: String? = null,
    var lastUpdated: Date? = null,
    var imageHash: String? = null,
    var phones: MutableList<Phone> = mutableListOf(),
    var emails: MutableList<Email> = mutableListOf(),
    var ufmis: MutableList<Ufmi> = mutableListOf(),
    var trackLocationPermission: TrackLocationManager.RequestAnswer? = null
) {

    /**
     * Returns the path where the profile image, if it exists, is stored. Note: this does not mean
     * the file is actually exists.
     *
     * @return The absolute path for the file storing the profile image.
     */
    fun getImagePath(context: Context) =
        ProfileUtils.getProfilesDirectoryPath(context) + ufmi + ".jpg"

    /**
     * Decodes the file at getImagePath into a Bitmap. Both decoders throw an IOException when the
     * file is missing or unreadable, so check imageExists before calling this.
     */
    fun getImageAsBitmap(context: Context): Bitmap {

        val photoFile = File(getImagePath(context))

        return when {
            // ImageDecoder exists only from API 28 (P); older devices use the MediaStore fallback
            // below.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                val source: ImageDecoder.Source = ImageDecoder.createSource(context.contentResolver, Uri.fromFile(photoFile))
                ImageDecoder.decodeBitmap(source)
            }
            else -> {
                MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(photoFile))
            }
        }
    }
    /**
     * Returns the path where the profile thumbnail image, if it exists, is stored. Note: this does not mean
     * the file is actually exists.
     *
     * @return The absolute path for the file storing the profile thumbnail image.
     */
    fun getThumbnailImagePath(context: Context) =
        ProfileUtils.getProfilesDirectoryPath(context) + ufmi + "_thumbnail.jpg"

    /**
     * Returns whether there is a profile image file for this profile.
     */
    fun imageExists(context: Context) = File(getImagePath(context)).exists()

    /**
     * Returns whether there is a profile thumbnail image file for this profile.
     */
    fun thumbnailExists(context: Context) = File(getThumbnailImagePath(context)).exists()

    /**
     * Two profiles are equal when their ufmi values match; name, dates, image hash and contact
     * lists are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return (other as Profile).ufmi == this.ufmi
    }

    /**
     * Returns the hash of ufmi alone, matching equals, which compares only ufmi.
     */
    override fun hashCode(): Int {
        return ufmi.hashCode()
    }
}
