/*
 * Gates entry to MainActivity: the user must supply a non-blank display name, and may set, replace
 * or remove a profile picture, before continuing. onCreate loads the stored profile on a
 * background thread, fills the name field and picture, and wires the next button and the photo
 * dialog. A picture moves through getImagePermission, then a camera or gallery intent, then
 * ImagePreviewActivity, and returns to onUpdateProfilePicture through onActivityResult. The
 * default SharedPreferences key "preference_mandatory_profile_screen" carries state across
 * launches: onPause and a refused permission set it true, startMainActivity sets it false, and
 * onResume skips straight to MainActivity when it is false. The two shouldShow flags decide when
 * those writes happen.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.profile.ProfileUtils.AvatarSize
import com.motorola.ptt.util.makeClearableEditText
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.viewmodel.ProfileViewModel

import java.io.File

import kotlinx.android.synthetic.main.activity_mandatory_profile.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MandatoryProfileActivity : BaseEditProfileActivity() {

    companion object {
        private const val TAG = "MandatoryProfileActivity"

        /**
         * The camera and gallery codes serve both as permission request codes and as activity
         * request codes, so onRequestPermissionsResult and onActivityResult both branch on them.
         */
        private const val RC_MANDATORY_PERMISSIONS = 100
        private const val RC_PROFILE_FROM_CAMERA   = 1001
        private const val RC_PROFILE_FROM_GALLERY  = 1002
        private const val RC_PROFILE_PREVIEW       = 1007

        /**
         * Tags sent to ImagePreviewActivity under EXTRA_IMAGE_SOURCE to say where the image came
         * from.
         */
        private const val SOURCE_CAMERA = "CAMERA"
        private const val SOURCE_GALLERY = "GALLERY"

        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
    }

    /**
     * Filled asynchronously by setUserProfileInfo, so it stays null until that finishes; a next
     * tap before then sends nothing and only logs.
     */
    private var profile: Profile? = null
    /**
     * Set by onUpdateProfilePicture so that the next button sends the profile even when the name
     * is unchanged.
     */
    private var profileImageChanged = false

    // Set to false once the user leaves this screen through the next button.
    private var shouldShowMandatoryProfileActivity = true

    // If user goes to settings to allow the mandatory permissions, this code
    // avoids to show again the warnings in case of second call to onRequestPermissionsResult().
    private var shouldShowMandatoryPermissions = true
    /**
     * Taken from the "is_after_login" extra and false when that extra is absent; it decides
     * contact discovery and the value stored for "preference_show_contacts".
     */
    private var isAfterLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        OLog.d(TAG, "Calling onCreate()....")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mandatory_profile)

        setSupportActionBar(tool_bar as Toolbar)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to false, so the image error dialog appears only when that preference was
        // explicitly stored as true.
        var showErrorImageDialog = preferences.getBoolean("preference_profile_image_error", false)
        if (intent != null) {
            intent?.extras?.let {
                isAfterLogin = it.getBoolean("is_after_login")
            }
        }
        supportActionBar?.apply {
            title = getString(R.string.menu_view_profile)
        }

        // Placeholder shown until the background profile load replaces it.
        profile_image.setImageResource(R.drawable.ic_contact_picture_holo_light)

        addRightCancelDrawable(first_field_edit)

        first_field_edit.makeClearableEditText(null, null)
        setUserProfileInfo()

        // Enabled and disabled next buttons are separate views swapped by visibility; a name of
        // only spaces, e.g. "  ", trims to empty and leaves the disabled one showing.
        first_field_edit.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                if (first_field_edit.text.trim().isNotEmpty()) {
                    btn_next_enabled.visibility = View.VISIBLE
                    btn_next_disable.visibility = View.GONE
                } else {
                    btn_next_enabled.visibility = View.GONE
                    btn_next_disable.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        btn_next_enabled.setOnClickListener {
            // Compares against the untrimmed text, so a stored "Ann" with "Ann " in the field
            // counts as a change and "Ann" is sent; an unchanged name with no new picture sends
            // nothing.
            if (profile?.name != first_field_edit.text.toString() || profileImageChanged) {
                profile?.name = first_field_edit.text.toString().trim()
                ViewModelProvider(this)
                        .get(ProfileViewModel::class.java)
                        .apply {
                            this@MandatoryProfileActivity.profile?.let{
                                sendProfile(it)
                            } ?: OLog.d(TAG, "Profile is NULL.")
                        }
            }
            // Must be cleared before startMainActivity, whose finish() leads to onPause; otherwise
            // onPause would write the screen preference back to true.
            shouldShowMandatoryProfileActivity = false
            turnOnService()
            startMainActivity()
            // Contact discovery runs only when this screen was reached straight after login.
            if (isAfterLogin) {
                ContactDiscoveryManager.getInstance().runContactDiscovery()
            }
        }

        group_profile_image.setOnAllClickListener(View.OnClickListener {
            showProfilePictureDialog()
        })
        if (showErrorImageDialog) {
            showImageWarning()
        }
    }

    private fun setUserProfileInfo() {
        // doAsync runs the profile read off the main thread, and uiThread posts the result back,
        // because views may only be touched on the main thread.
        doAsync{

            profile = ProfileUtils.getMyProfile(this@MandatoryProfileActivity)

            uiThread {
                first_field_edit.setText(profile?.name)
                setUserProfileImage(profile)
            }
        }
    }

    /**
     * Three cases: a stored picture is drawn with Glide; a loaded profile without a picture is
     * drawn by ProfileUtils.loadImage after taking the field's current name; with no profile, the
     * placeholder stays.
     */
    private fun setUserProfileImage(profile: Profile?){
        if (ProfileUtils.hasMyProfilePicture(this)) {
            // The timestamp signature gives each load a new cache key and skipMemoryCache bypasses
            // the memory cache, so a picture rewritten at the same path is read again instead of
            // coming from cache.
            val options = RequestOptions()
                    .signature(ObjectKey(System.currentTimeMillis()))
                    .error(R.drawable.ic_contact_picture_holo_light)
            // This first load only decodes the file into a throwaway target; only when it succeeds
            // does the second load draw into profile_image, and if it fails profile_image keeps
            // its current drawable.
            Glide.with(this)
                    .asBitmap()
                    .load(profile?.getImagePath(this))
                    .skipMemoryCache(true)
                    .apply(options)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            Glide.with(this@MandatoryProfileActivity)
                                    .load(profile?.getImagePath(this@MandatoryProfileActivity))
                                    .skipMemoryCache(true)
                                    .apply(options)
                                    .into(profile_image)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
        } else if (profile != null) {
            profile?.name = first_field_edit.text.toString()
            ProfileUtils.loadImage(profile!!, profile_image, AvatarSize.PROFILE)
        } else {
            profile_image?.setImageResource(R.drawable.ic_contact_picture_holo_light)
        }
    }

    private fun showProfilePictureDialog() {
        // Remove is offered only when a stored picture exists.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_profile_photo, null)
        view.findViewById<View>(R.id.remove_photo).visibility = if (ProfileUtils.hasMyProfilePicture(this)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .show()

        // If the permissions are already held the capture starts at once; otherwise the request
        // goes out with the same code and onRequestPermissionsResult starts the capture. The
        // dialog closes in both cases.
        view.findViewById<View>(R.id.take_photo).setOnClickListener {
            getImagePermission(RC_PROFILE_FROM_CAMERA) { getProfilePictureFromCamera() }
            dialog.cancel()
        }

        view.findViewById<View>(R.id.choose_photo).setOnClickListener {
            getImagePermission(RC_PROFILE_FROM_GALLERY) { getProfilePictureFromGallery() }
            dialog.cancel()
        }

        view.findViewById<View>(R.id.remove_photo).setOnClickListener {
            removeProfilePicture()
            dialog.cancel()
        }
        // Key listeners let DPAD center or Enter trigger these options on devices driven by keys
        // rather than touch.
        view.findViewById<View>(R.id.take_photo).setOnKeyListener{ v, _ , event ->
            keyListenerToClick(v, event)
        }
        view.findViewById<View>(R.id.choose_photo).setOnKeyListener{ v, _ , event ->
            keyListenerToClick(v, event)
        }
        view.findViewById<View>(R.id.remove_photo).setOnKeyListener{ v, _ , event ->
            keyListenerToClick(v, event)
        }
    }

    /**
     * Maps a request code to the permissions it needs: camera needs storage and camera, gallery
     * only storage. An unknown code gives an empty list, so nothing counts as denied and
     * callPicture runs at once.
     */
    private fun getImagePermission(type: Int, callPicture: () -> Unit) {
        val permissions = when(type) {
            RC_PROFILE_FROM_CAMERA -> listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )

            RC_PROFILE_FROM_GALLERY -> listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

            else -> {
                OLog.d(TAG, "Invalid type")
                emptyList<String>()
            }
        }
        // Only missing permissions are requested; e.g. with storage granted but camera not, the
        // request asks only for CAMERA.
        val denied = permissions.filter { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (denied.isEmpty()) {
            callPicture()
        } else {
            ActivityCompat.requestPermissions(this, denied.toTypedArray(), type)
        }
    }

    private fun getProfilePictureFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity returning null means no installed app handles image capture, so a toast
        // is shown instead of starting the intent.
        if (intent.resolveActivity(packageManager) != null) {
            val file = ImageUtils.getProfileImageTempFile(this)
            val toast: Toast

            // A null temp file is reported to the user as lack of space.
            if (file != null) {
                // With EXTRA_OUTPUT the camera writes the full image to this URI, and the grant
                // flags let the camera app read and write it; the result intent then carries no
                // image, and the file path is later taken from a preference.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getUriFromFile(this, file))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, RC_PROFILE_FROM_CAMERA)
            } else {
                toast = Toast.makeText(this, R.string.image_no_space_error, Toast.LENGTH_SHORT)
                toast.show()
                OLog.e(TAG, "Error to create temp file. Insufficient space.")
            }
        } else {
            val toast = Toast.makeText(this, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT)
            toast.show()
            OLog.e(TAG, "Camera app is not available")
        }
    }

    private fun getProfilePictureFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        intent.setDataAndType(Uri.parse(path.path), "image/*")
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(intent, RC_PROFILE_FROM_GALLERY)
    }

    private fun removeProfilePicture() {
        ProfileUtils.removeMyProfilePicture(this)
        // Redraws and marks the picture changed so the removal is sent on next.
        onUpdateProfilePicture()
    }

    /**
     * Shared redraw after a preview returns OK or a picture is removed; it always sets
     * profileImageChanged, even when nothing new is drawn.
     */
    private fun onUpdateProfilePicture() {
        profileImageChanged = true

        if (ProfileUtils.hasMyProfilePicture(this)) {
            val options = RequestOptions()
                    .signature(ObjectKey(System.currentTimeMillis()))
                    .error(R.drawable.ic_contact_picture_holo_light)

            // The check load takes its path from a fresh ProfileUtils.getMyProfile(), while the
            // drawing load uses the cached profile field.
            Glide.with(this)
                    .asBitmap()
                    .load(ProfileUtils.getMyProfile().getImagePath(this))
                    .skipMemoryCache(true)
                    .apply(options)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            Glide.with(this@MandatoryProfileActivity)
                                    .load(profile?.getImagePath(this@MandatoryProfileActivity))
                                    .skipMemoryCache(true)
                                    .apply(options)
                                    .into(profile_image)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
        } else {
            // Without a stored picture, a loaded profile is drawn with the field's current name;
            // before the profile has loaded, the placeholder is shown.
            profile?.apply {
                profile?.name = first_field_edit.text.toString()
                ProfileUtils.loadImage(this, profile_image, AvatarSize.PROFILE)
            } ?: kotlin.run {
                profile_image?.setImageResource(R.drawable.ic_contact_picture_holo_light)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled captures, picks and previews are all ignored here, so a cancelled preview
        // leaves the picture as it was.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        when (requestCode) {
            RC_PROFILE_FROM_CAMERA -> {
                // The camera result carries no data because EXTRA_OUTPUT was set, so the file path
                // comes from a preference; when that key is missing, nothing happens.
                val pictureFile = preferences.getString("preference_last_profile_picture_file_path", null)
                if (pictureFile != null) {
                    var uri = ImageUtils.getUriFromFile(this, File(pictureFile))
                    startPreviewPicture(uri, SOURCE_CAMERA)
                }
            }

            RC_PROFILE_FROM_GALLERY -> {
                if (data != null) {
                    // A null result intent or a null URI is ignored.
                    data.data?.apply {
                        data.data?.let { pictureUri ->
                            startPreviewPicture(pictureUri, SOURCE_GALLERY)
                        }
                    }
                }
            }

            // A preview that returns OK triggers the redraw and marks the profile to be sent.
            RC_PROFILE_PREVIEW -> onUpdateProfilePicture()
        }
    }
    /**
     * The URI goes as a string, along with the source tag and MandatoryProfile as the origin; the
     * result returns under RC_PROFILE_PREVIEW.
     */
    private fun startPreviewPicture(imageUri: Uri, imageSource: String) {
        Intent().apply {
            setClass(this@MandatoryProfileActivity, ImagePreviewActivity::class.java)
            putExtra(EXTRA_IMAGE_URI, imageUri.toString())
            putExtra(EXTRA_IMAGE_SOURCE, imageSource)
            putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.MandatoryProfile.name)
            startActivityForResult(this, RC_PROFILE_PREVIEW)
        }
    }
    /**
     * Returning true without inflating anything leaves the toolbar with no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        /* restricting default menu creation */
        return true
    }

    /**
     * Every selection is consumed, so no default toolbar action runs, including up navigation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        /* restricting default menu action */
        return true
    }

    /**
     * Only the first key-down of DPAD center or Enter turns into a click; repeatCount 0 keeps a
     * held key from clicking again, and any other event returns false so default handling goes on.
     */
    private fun keyListenerToClick(v: View, event: KeyEvent) : Boolean {

        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.repeatCount == 0 &&
                    (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                v.performClick()
                return true
            }
        }
        return false
    }

    private fun turnOnService() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The default is true, so the value is written only when it was explicitly stored as
        // false.
        if(!sharedPreferences.getBoolean("service_enabled", true)) {
            sharedPreferences.edit().putBoolean("service_enabled", true).apply()
        }
    }

    /**
     * Settings opens this app's details page so the user can grant the permissions by hand; cancel
     * closes this screen.
     */
    private fun showMandatoryPermissionsDialog() {
        val dialog = PermissionManager.getPermissionDeniedDialog(this,
                R.string.permission_denied_message_min)

        dialog.setPositiveButton(R.string.permission_denied_go_to_settings
        ) { _, _ ->
            val privateSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            privateSettings.data = Uri.parse("package:" + application.packageName)
            startActivity(privateSettings)
        }

        dialog.setNegativeButton(R.string.cancel_label
        ) {_, _ ->
            finish()
        }

        dialog.create().show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // One refused permission makes the whole request count as refused.
        var permissionsGranted = true;

        // An empty result, which Android delivers when a request is interrupted, is ignored
        // entirely.
        if (grantResults.isNotEmpty()) {
            grantResults.forEach { result ->
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false
                }
            }

            if (permissionsGranted) {
                when (requestCode) {
                    RC_MANDATORY_PERMISSIONS -> {
                        OLog.v(TAG, "Mandatory permissions has now been granted.")
                    }
                    RC_PROFILE_FROM_CAMERA -> {
                        OLog.v(TAG, "All permissions to access camera has now been granted.")
                        getProfilePictureFromCamera()
                    }
                    RC_PROFILE_FROM_GALLERY -> {
                        OLog.v(TAG, "Storage permission has now been granted.")
                        getProfilePictureFromGallery()
                    }
                    else -> {

                    }
                }
            } else {
                when (requestCode) {
                        RC_MANDATORY_PERMISSIONS -> {
                        // With never-ask-again set, the settings dialog is shown and the flag is
                        // cleared, so onResume does not request again on return and onPause does
                        // not write the screen preference.
                        if (PermissionManager.isMandatoryNeverAskAgainChecked(this)) {
                            showMandatoryPermissionsDialog()
                            shouldShowMandatoryPermissions = false
                        } else {
                            // Otherwise the screen preference is kept true so this screen comes
                            // back on the next launch, and the activity closes.
                            if (shouldShowMandatoryProfileActivity) {
                                PreferenceManager.getDefaultSharedPreferences(this).edit {
                                    putBoolean("preference_mandatory_profile_screen", true)}
                            }
                            finish()
                        }
                    }

                    RC_PROFILE_FROM_CAMERA -> {
                        // The storage warning takes precedence; at most one warning is shown per
                        // refusal.
                        if (PermissionManager.isStorageNeverAskAgainChecked(this)) {
                            PermissionManager.showStorageWarning(this)
                        } else if (PermissionManager.isCameraNeverAskAgainCheck(this)) {
                            PermissionManager.showCameraWarning(this)
                        }
                    }

                    RC_PROFILE_FROM_GALLERY -> {
                        if (PermissionManager.isStorageNeverAskAgainChecked(this)) {
                            PermissionManager.showStorageWarning(this)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        OLog.d(TAG, "Calling onResume() ....")

        // A request started here finishes in onRequestPermissionsResult under
        // RC_MANDATORY_PERMISSIONS.
        if (!PermissionManager.hasMandatoryPermissions(this) && shouldShowMandatoryPermissions) {
            // Go to onRequestPermissionsResult() callback if all permissions are not granted.
            PermissionManager.hasMandatoryPermissions(this, RC_MANDATORY_PERMISSIONS)
        }

        // If the mandatory profile screen should not be shown,
        // navigate to Main Activity.
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            // Defaults to true, so a fresh install shows this screen; false means next was already
            // completed.
            val mandatoryProfileActivity = this.getBoolean(
                    "preference_mandatory_profile_screen",
                    true)

            // Show contacts after mandatory profile activity.
            this.edit().putBoolean("preference_show_contacts", true).apply()

            if (!mandatoryProfileActivity) {
                val intent = Intent(this@MandatoryProfileActivity, MainActivity::class.java)
                // Clears all intent flags so MainActivity starts as a plain activity.
                intent.flags = 0

                // Cleared before finish() so that onPause does not write the screen preference
                // back to true.
                shouldShowMandatoryProfileActivity = false
                startActivity(intent)
                finish()
            }
        }
        super.onResume()
    }

    override fun onPause() {
        OLog.d(TAG, "Calling onPause()....")
        // While the screen is still required, leaving it (to settings, camera or gallery) stores
        // true so it is shown again the next time.
        if (shouldShowMandatoryProfileActivity && shouldShowMandatoryPermissions) {
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit {putBoolean("preference_mandatory_profile_screen", true)}
        }
        super.onPause()
    }

    private fun startMainActivity() {
        OLog.d(TAG, "Calling startMainActivity()....")
        // Marks the screen done, stores whether contacts should show, and marks login complete
        // before opening MainActivity and closing this screen; each key goes in its own apply().
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            this.edit().putBoolean("preference_mandatory_profile_screen",
                    false).apply()

            // Will be necessary show contacts after mandatory profile activity.
            this.edit().putBoolean("preference_show_contacts", isAfterLogin).apply()

            this.edit().putBoolean("preference_is_login_completed", true).apply()

            Intent(this@MandatoryProfileActivity, MainActivity::class.java).let {
                it.flags = 0
                startActivity(it)
                finish()
            }
        }
    }

    /**
     * Single OK dialog with no action, shown from onCreate when "preference_profile_image_error"
     * is true.
     */
    private fun showImageWarning() {
        AlertDialog.Builder(this).apply {
            setTitle(this@MandatoryProfileActivity.resources.getString(R.string.profile_photo_error_title_dialog))
            setMessage(this@MandatoryProfileActivity.resources.getString(R.string.profile_photo_error_description_dialog))

            setPositiveButton(R.string.ok_label) { _, _ ->
            }
            show()
        }
    }
}
