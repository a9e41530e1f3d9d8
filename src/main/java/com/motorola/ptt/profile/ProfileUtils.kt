/*
 * Provides helpers for the local user's profile and for drawing profile avatars. Profile photos
 * are written as PNG files under the app's private profiles directory, then recompressed to fit a
 * byte budget. loadImage and getProfileBitmap look for the full image first, then the thumbnail,
 * and otherwise draw a circular badge with the name's initials, falling back to a default drawable
 * when no initials can be formed. The duplicate helpers compare phone, email and ufmi entries by
 * their string values and skip empty entries.
 */
package com.motorola.ptt.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextPaint
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageException
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.util.getLargeIconForDrawable

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

object ProfileUtils {

    /**
     * Each constant holds a dimension resource id, not a pixel count; generateAvatarBitmap turns
     * it into pixels for the current screen density.
     */
    enum class AvatarSize(val viewSizeDimen: Int) {
        PROFILE(R.dimen.avatar_profile_view_size),
        FULL_DUPLEX(R.dimen.avatar_full_duplex_view_size),
        ITEM(R.dimen.avatar_item_view_size)
    }

    private const val TAG = "ProfileUtils"
    /**
     * Byte budget used in saveProfileImage, both for ImageUtils.compressImage and for the JPEG
     * quality fallback.
     */
    const val MAX_PHOTO_BYTES = 2e6
    private const val AVATAR_TEXT_SIZE_PERCENT = 0.45f
    private const val AVATAR_STROKE_WIDTH_PERCENT = 0.05f
    private const val AVATAR_ADJUSTMENT_HALF = 0.5f
    private const val AVATAR_BASE_LINE_HEIGHT_ADJUSTMENT = -0.4f
    private val nonAlphabetCharacters = Regex("[^A-Za-z]")
    private const val DEFAULT_PROFILE_EXPIRED_TIME = 432000000L //5 DAYS


    @JvmStatic
    fun getMyProfile(): Profile {
        // Builds a Profile holding only the local dispatch id, so its path helpers point at the
        // local user's image files without a database lookup.
        return Profile(MainApp.getInstance().ipDispatch.dispatchId)
    }

    @JvmStatic
    fun getMyProfile(context: Context): Profile? {
        val profileDao = AppDatabase.getInstance(context).profileDao()
        // Returns null when the database has no row for the local id; otherwise it copies the
        // related email, phone and ufmi rows onto the profile entity.
        return profileDao.selectProfile(MainApp.getInstance().ipDispatch.dispatchId)?.let{
            val item = it.profile
            item.emails = it.emails
            item.phones = it.phones
            item.ufmis = it.ufmis
            item
        }
    }

    @JvmStatic
    fun getProfileRequestValue(): Int {
        // Returns the fixed value 20 declared at the end of this object.
        return MAX_PROFILE_REQUEST_DEFAULT
    }

    @JvmStatic
    fun removeMyProfilePicture(context: Context) {
        File(getMyProfile().getImagePath(context)).delete()
    }

    @JvmStatic
    fun removeAllProfilePictures(context: Context) {
        File(getProfilesDirectoryPath(context)).deleteRecursively()
    }

    @JvmStatic
    fun hasMyProfilePicture(context: Context): Boolean {
        return getMyProfile().imageExists(context)
    }

    /**
     * Get the profile expired time. If the profile didn't set the expired time,
     * return the DEFAULT_PROFILE_EXPIRED_TIME.
     */
    @JvmStatic
    fun getProfileExpiredTime(context: Context): Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // A stored value of 0 and an absent key are treated alike, so a saved 0 also yields the
        // 432000000 ms default.
        val profileExpiredTime = sharedPref.getLong("preference_public_profile_expired_time", 0)
        return if(profileExpiredTime == 0L) DEFAULT_PROFILE_EXPIRED_TIME else profileExpiredTime
    }

    @JvmStatic
    fun saveProfileImage(context: Context, profile: Profile, image: Bitmap, isThumbnail: Boolean = true): Double {
        // For a thumbnail, the existing full image file is deleted before writing, but the
        // thumbnail itself is overwritten. For a full image, only the directory is ensured.
        if(isThumbnail) {
            File(getProfilesDirectoryPath(context)).mkdirs()
            File(profile.getImagePath(context)).delete()
        } else {
            File(getProfilesDirectoryPath(context)).mkdirs()
        }

        var fileSize = 0.0

        val outStream: OutputStream = if(isThumbnail) {
            val imagePath = profile.getThumbnailImagePath(context)
            FileOutputStream(imagePath)
        } else {
            val imagePath = profile.getImagePath(context)
            FileOutputStream(imagePath)
        }

        // Writes a lossless PNG first; the recompression below works on this file by path.
        image.compress(
                Bitmap.CompressFormat.PNG,
                100,
                outStream
        )

        val path = if(isThumbnail) {
            profile.getThumbnailImagePath(context)
        } else {
            profile.getImagePath(context)
        }
        try {
            // The returned size comes only from this call. If the ImageException fallback runs,
            // the method returns 0.0.
            fileSize = ImageUtils.compressImage(path, MAX_PHOTO_BYTES)
        } catch (ie: ImageException) {
            // Picks JPEG quality from the ratio of the budget to the bitmap's in-memory size. For
            // example, a 1000x1000 ARGB_8888 bitmap has 4,000,000 bytes, giving 100*2e6/4e6 = 50.
            // A 500x500 bitmap gives 200, which is clamped to 100.
            val compress = (100 * MAX_PHOTO_BYTES.toFloat() / image.byteCount).toInt().coerceIn(0, 100)
            FileOutputStream(path).use {
                image.compress(
                        Bitmap.CompressFormat.JPEG, compress, it)
            }
        }
        return fileSize
    }

    fun getProfilesDirectoryPath(context: Context): String {
        // Always ends with a slash, so callers may append a file name directly.
        return context.filesDir.absolutePath + "/profiles/"
    }

    @JvmStatic
    @JvmOverloads
    fun loadImage(profile: Profile, imageView: ImageView, avatarSize: ProfileUtils.AvatarSize = AvatarSize.ITEM,
                  defaultPhoto: Int = R.drawable.ic_contact_picture_holo_light) {
        val context: Context = imageView.context

        OLog.d(TAG, "Profile: $profile")

        // The full image wins over the thumbnail when both exist.
        val imagePath = if (profile.imageExists(context))
            profile.getImagePath(context)
        else if (profile.thumbnailExists(context))
            profile.getThumbnailImagePath(context)
        else
            null

        if(imagePath != null) {
            val options = RequestOptions()
                    .signature(ObjectKey(System.currentTimeMillis())) //Forces to not using cache
                    .error(R.drawable.ic_contact_picture_holo_light)
                    .centerCrop()

            // The bitmap is decoded once into a throwaway target, and the view is only loaded
            // after that decode succeeds. If it fails, onResourceReady never runs and the view
            // keeps whatever it showed before.
            Glide.with(context)
                    .asBitmap()
                    .load(imagePath)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                            Glide.with(context)
                                    .load(imagePath)
                                    .apply(options)
                                    .into(imageView)
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })

        } else if (profile.name != null){
            setInitialsImage(imageView, profile.name!!, defaultPhoto, avatarSize)
        } else {
            Glide.with(context).load(defaultPhoto).into(imageView)
        }
    }

    private fun generateAvatarBitmap(initials: String, context: Context, avatarSize: ProfileUtils.AvatarSize = AvatarSize.ITEM): Bitmap {
        // Converts the dimension resource to pixels; the bitmap is square with that side.
        val viewSize = context.resources.getDimensionPixelSize(avatarSize.viewSizeDimen).toFloat()
        val image: Bitmap = Bitmap.createBitmap(viewSize.toInt(), viewSize.toInt(), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(image)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG) //Paint for circle
        val centerX = canvas.width * AVATAR_ADJUSTMENT_HALF
        val centerY = canvas.height * AVATAR_ADJUSTMENT_HALF
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = viewSize * AVATAR_TEXT_SIZE_PERCENT
        textPaint.color = Color.WHITE
        // Holds half the text width, so subtracting it from centerX centres the initials
        // horizontally.
        val initialsMeasureText = (textPaint.measureText(initials) * AVATAR_ADJUSTMENT_HALF)
        // Font ascent is negative, so this gives a positive offset that moves the baseline below
        // the centre and roughly centres the glyphs vertically.
        val baseLineY = AVATAR_BASE_LINE_HEIGHT_ADJUSTMENT * textPaint.fontMetrics.ascent
        // The radius is half the view height unless a quarter of the text width is larger. For a
        // 100 px view this is 50 px unless the text is wider than 200 px.
        val radius = (canvas.height * AVATAR_ADJUSTMENT_HALF).coerceAtLeast(initialsMeasureText * AVATAR_ADJUSTMENT_HALF)

        paint.style = Paint.Style.FILL
        paint.color = ContextCompat.getColor(context, R.color.theme_color)
        canvas.drawCircle(centerX, centerY, radius, paint)

        // The text is drawn after the fill and before the outline, so the white stroke is painted
        // over the text's edges where they meet.
        canvas.drawText(initials, centerX - initialsMeasureText, baseLineY + centerY, textPaint)

        // The stroke is 5% of the view size, for example 5 px on a 100 px avatar.
        paint.strokeWidth = viewSize * AVATAR_STROKE_WIDTH_PERCENT
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE

        canvas.drawCircle(centerX, centerY, radius, paint)
        return image
    }

    private fun generateAvatarImage(imageView: ImageView, initials: String, avatarSize: ProfileUtils.AvatarSize = AvatarSize.ITEM) {
        val context: Context = imageView.context
        val bitmap = generateAvatarBitmap(initials, context, avatarSize)
        imageView.setImageBitmap(bitmap)
    }

    private fun setInitialsImage(imageView: ImageView,
                                 name: String,
                                 defaultPhoto: Int = R.drawable.ic_contact_picture_holo_light, avatarSize: AvatarSize = AvatarSize.ITEM) {
        val context: Context = imageView.context
        val initials = generateInitials(name)
        // An empty result happens for names with no ASCII letters in any word's first character,
        // such as "123" or "Émile".
        if(initials.isEmpty()) {
            Glide.with(context).load(defaultPhoto).into(imageView)
        } else {
            generateAvatarImage(imageView, initials, avatarSize)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getProfileBitmap(context: Context, profile: Profile, isCircularCrop: Boolean = true): Bitmap? {

        val imagePath = if(profile.imageExists(context)) {
            profile.getImagePath(context)
        } else if (profile.thumbnailExists(context)) {
            profile.getThumbnailImagePath(context)
        } else {
            null
        }

        val initials = generateInitials(profile.name ?: "")

        return if(imagePath != null) {

            // If the file exists but cannot be decoded, the method returns early with the initials
            // avatar or the default icon.
            val bitmap = BitmapFactory.decodeFile(File(imagePath).absolutePath, BitmapFactory.Options())
                    ?: return if (initials.isNotEmpty()) generateAvatarBitmap(initials, context)
                    else getLargeIconForDrawable(context, R.drawable.ic_contact_picture_holo_light)

            Bitmap.createBitmap(bitmap)

            // The circular crop is applied only on API 21 and above. On older versions the result
            // is only centre-cropped to its own size.
            if(isCircularCrop) {
                var options = RequestOptions()
                        .signature(ObjectKey(System.currentTimeMillis())) //Forces to not using cache
                        .centerCrop()
                        .override(bitmap.width, bitmap.height)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = options.circleCrop()
                }

                // submit().get() blocks the calling thread until Glide finishes the
                // transformation, so this path needs to run off the main thread.
                Glide.with(context)
                        .asBitmap()
                        .load(bitmap)
                        .apply(options)
                        .submit()
                        .get()
            } else {
                bitmap
            }
        } else if (initials.isNotEmpty()) {
            // Without a size argument, this avatar uses the ITEM dimension.
            generateAvatarBitmap(initials, context)
        } else {
            getLargeIconForDrawable(context, R.drawable.ic_contact_picture_holo_light)
        }
    }

    @JvmStatic
    fun removeDuplicates(profile: Profile): Profile {
        val phones = profile.phones.filter { it.number != "" }
        val emails = profile.emails.filter { it.email != "" }
        val ufmis = profile.ufmis.filter { it.ufmi != "" }

        // Each list is deduplicated only when it has no empty entries; a list that contains an
        // empty string is left entirely as it was. For example, emails "a","a" become "a", but
        // "a","a","" stay unchanged. When the list is replaced, distinctBy keeps the first
        // occurrence of each value.
        if (profile.emails.none { it.email == "" })
            profile.emails = emails.distinctBy { it.email }.toMutableList()

        if (profile.phones.none { it.number == "" })
            profile.phones = phones.distinctBy { it.number }.toMutableList()

        if (profile.ufmis.none { it.ufmi == "" })
            profile.ufmis = ufmis.distinctBy { it.ufmi }.toMutableList()

        return profile
    }

    @JvmStatic
    fun hasDuplicates(profile: Profile): Boolean {
        val phones = profile.phones.filter { it.number != "" }
        val emails = profile.emails.filter { it.email != "" }
        val ufmis = profile.ufmis.filter { it.ufmi != "" }

        // Empty entries are filtered out first, so two empty phone numbers do not count as a
        // duplicate, while "1","1" does.
        val ret = !((emails.distinctBy { it.email }.size == emails.size) &&
                (ufmis.distinctBy { it.ufmi }.size == ufmis.size) &&
                (phones.distinctBy { it.number }.size == phones.size))

        return ret
    }

    @JvmStatic
    fun hasDuplicates(mutableList: MutableList<Profile>): Boolean {
        // Stops at the first profile that has a duplicate; an empty list returns false.
        mutableList.forEach {
            if (hasDuplicates(it))
                return true
        }

        return false
    }

    private fun generateInitials(name: String): String {
        var initials = if(name.isNotEmpty()) {
            // Splits on single spaces, so a double space yields an empty word. That word has no
            // first character and is dropped; "a  b" gives "ab".
            val names = name.split(" ")
            val initialsRaw = names.mapNotNull { it.firstOrNull()?.toString() }.joinToString("")
            // Non-letters are removed after the first characters are taken, so "Mary 3rd" gives
            // "M3", which becomes "M".
            initialsRaw.replace(nonAlphabetCharacters, "")
        } else {
            ""
        }

        //Trim initials
        if(initials.length > 2) {
            // Keeps the first and last initials, so "john ronald tolkien" gives "jrt", which
            // becomes "jt", returned as "JT".
            initials = "${initials.first()}${initials.last()}"
        }

        return initials.toUpperCase(Locale.getDefault())
    }

    fun getPhoneArray(phones: ArrayList<String>): ArrayList<Phone> {
        val result = ArrayList<Phone>()
        phones.forEach {
            // getMyProfile() is called for each entry, and each Phone is tagged with the local
            // user's ufmi.
            result.add(Phone(profileUfmi = getMyProfile().ufmi, number = it))
        }
        return result
    }

    fun getEmailArray(emails: ArrayList<String>): ArrayList<Email> {
        val result = ArrayList<Email>()
        emails.forEach {
            // Like getPhoneArray, each Email is tagged with the local user's ufmi.
            result.add(Email(profileUfmi = getMyProfile().ufmi, email = it))
        }
        return result
    }

    private const val MAX_PROFILE_REQUEST_DEFAULT = 20
}
