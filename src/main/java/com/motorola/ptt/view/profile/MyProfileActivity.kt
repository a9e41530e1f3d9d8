/*
 * Shows and edits the user's own profile: name, phone numbers, emails, ufmi entries and the
 * profile picture. onCreate hides the edit groups behind a spinner, then loads a ProfileView for
 * myAddress on a worker thread; setUpProfileItems later shows the groups and builds one adapter
 * per section. Each row opens an editor activity prefilled through
 * "extra_edit_profile_field1"/"extra_edit_profile_field2", and onActivityResult reloads the view,
 * applies the returned fields, refreshes the matching list and calls sendProfile. Picture changes
 * go from the choice dialog through a permission check to the camera or gallery, then to
 * ImagePreviewActivity, and end in notifyProcessCompleted. myProfileView is shared by
 * worker-thread writers and UI-thread readers, and stays null until the first load finishes.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileItemFactory
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.model.profile.Ufmi
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.viewmodel.ProfileViewModel
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Request codes from the companion object serve both for permission requests and for activity
 * results, so a single code connects a picker's permission request with its picker result.
 */
class MyProfileActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MyProfileActivity"
        /**
         * All of these codes are distinct, which keeps the when branches in
         * onRequestPermissionsResult and onActivityResult from matching the wrong result. The
         * camera and gallery codes also select the permission set in getImagePermission.
         */
        private const val RC_PROFILE_FROM_CAMERA = 1001
        private const val RC_PROFILE_FROM_GALLERY = 1002
        private const val RC_PROFILE_PREVIEW = 1007
        private const val ACTION_EDIT_PROFILE_ABOUT = 1003
        private const val ACTION_EDIT_PROFILE_PHONE = 1004
        private const val ACTION_EDIT_PROFILE_EMAIL = 1005
        private const val ACTION_EDIT_PROFILE_UFMI = 1006

        /**
         * Extra keys read by ImagePreviewActivity; startPreviewPicture puts all three.
         */
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"

        private const val SOURCE_CAMERA = "CAMERA"
        private const val SOURCE_GALLERY = "GALLERY"
    }

    /**
     * Assigned in onCreate before any handler can run, so the lateinit is always set once a
     * listener or result callback uses it.
     */
    lateinit var profileViewModel: ProfileViewModel
    /**
     * Null until the first background selectProfile returns. Every reader handles null: editors
     * then open with no prefilled values, and result branches skip their update.
     */
    var myProfileView: ProfileView? = null

    /**
     * Read once, when the activity object is constructed, from the app singleton. It is the key
     * for every selectProfile call and is passed as the fixed first field to the PTT editor.
     */
    val myAddress = MainApp.getInstance().ipDispatch.dispatchId
    /**
     * Shared listeners let the chevron, the group, the key handler and the RecyclerView adapter
     * open the same editor.
     */
    private val showEditAboutOnClickListener = View.OnClickListener {
        showEditAbout()
    }

    private val showEditPhoneOnClickListener = View.OnClickListener {
        showEditPhone()
    }

    private val showEditEmailOnClickListener = View.OnClickListener {
        showEditEmail()
    }

    private val showEditPttOnClickListener = View.OnClickListener {
        showEditPTT()
    }

    /**
     * Wires the click and key handlers, then starts the profile load. The edit groups stay
     * invisible until setUpProfileItems runs on the UI thread after the load, so they cannot be
     * tapped before myProfileView exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.profile)
        }

        // initiate views
        findViewById<CircleImageView>(R.id.profile_image).setImageResource(R.drawable.ic_contact_picture_holo_light)
        // Hidden again in setUpProfileItems once the profile view has been loaded.
        findViewById<ProgressBar>(R.id.progressBar_loading).visibility = View.VISIBLE


        // initiate view model
        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)

        findViewById<ImageView>(R.id.imageView_username_chevron)
                .setOnClickListener(showEditAboutOnClickListener)

        findViewById<TextView>(R.id.textView_username)
                .setOnClickListener(showEditAboutOnClickListener)

        // Lets Enter or D-pad center trigger the same click as a touch, for key-driven devices;
        // see keyListenerToClick.
        findViewById<TextView>(R.id.textView_username)
                .setOnKeyListener { view, _, keyEvent ->
                    keyListenerToClick(view, keyEvent)
                }

        findViewById<ImageView>(R.id.imageView_phone_chevron)
                .setOnClickListener(showEditPhoneOnClickListener)
        findViewById<Group>(R.id.group_edit_phone)
                .setOnAllClickListener(showEditPhoneOnClickListener)
        findViewById<Group>(R.id.group_edit_phone).setOnKeyListener { view, _, keyEvent ->
            keyListenerToClick(view, keyEvent)
        }

        // Hidden until loading completes; setUpProfileItems makes these groups visible.
        findViewById<Group>(R.id.group_edit_phone).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.imageView_email_chevron)
                .setOnClickListener(showEditEmailOnClickListener)
        findViewById<Group>(R.id.group_edit_email)
                .setOnAllClickListener(showEditEmailOnClickListener)
        findViewById<Group>(R.id.group_edit_email).setOnKeyListener { view, _, keyEvent ->
            keyListenerToClick(view, keyEvent)
        }
        findViewById<Group>(R.id.group_edit_email).visibility = View.INVISIBLE

        findViewById<ImageView>(R.id.imageView_ptt_chevron)
                .setOnClickListener(showEditPttOnClickListener)
        findViewById<Group>(R.id.group_edit_ptt)
                .setOnAllClickListener(showEditPttOnClickListener)
        findViewById<Group>(R.id.group_edit_ptt).setOnKeyListener { view, _, keyEvent ->
            keyListenerToClick(view, keyEvent)
        }
        findViewById<Group>(R.id.group_edit_ptt)
                .visibility = View.INVISIBLE

        findViewById<Group>(R.id.group_edit_profile_items)
                .visibility = View.INVISIBLE

        // selectProfile runs off the main thread. Anko's uiThread then hands the result to
        // setUpProfileItems on the main thread, and it runs only if the activity is still
        // referenced.
        doAsync {
            myProfileView = profileViewModel.selectProfile(myAddress)

            uiThread {
                setUpProfileItems()
            }
        }
        // Called separately from the selectProfile load above, with no ordering between the two.
        profileViewModel.getMyProfile()
        // Draws the picture right away; setUpProfileItems draws it again once the name is known
        // for the fallback avatar.
        onUpdateProfilePicture()

        findViewById<Group>(R.id.group_profile_image).setOnAllClickListener(View.OnClickListener {
            AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.PROFILE_IMAGE)
            showProfilePictureDialog()
        })
    }

    /**
     * Builds the picture menu. The remove option appears only when ProfileUtils reports an
     * existing picture. Each option logs its analytics event and closes the dialog. Camera and
     * gallery first pass through getImagePermission, so the picker may start only later, from
     * onRequestPermissionsResult.
     */
    private fun showProfilePictureDialog() {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_profile_photo, null)
        view.findViewById<View>(R.id.remove_photo).visibility =
                if (ProfileUtils.hasMyProfilePicture(this)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

        val dialog = AlertDialog.Builder(this).setView(view).setOnCancelListener {
            AnalyticsWrapper.logProfilePictureSelection(AnalyticsWrapper.UserProfilePictureAction.CANCEL)
        }.show()

        view.findViewById<View>(R.id.take_photo).setOnClickListener {
            // If permissions are already granted the camera starts now. Otherwise the request goes
            // out with RC_PROFILE_FROM_CAMERA, and onRequestPermissionsResult starts the camera
            // after the grant.
            getImagePermission(RC_PROFILE_FROM_CAMERA) {
                getProfilePictureFromCamera()
            }
            AnalyticsWrapper.logProfilePictureSelection(AnalyticsWrapper.UserProfilePictureAction.CAMERA)
            dialog.cancel()
        }

        view.findViewById<View>(R.id.choose_photo).setOnClickListener {
            getImagePermission(RC_PROFILE_FROM_GALLERY) {
                getProfilePictureFromGallery()
            }
            AnalyticsWrapper.logProfilePictureSelection(AnalyticsWrapper.UserProfilePictureAction.GALLERY)
            dialog.cancel()
        }

        // Removal needs no permission; removeProfilePicture redraws the avatar and sends the
        // profile.
        view.findViewById<View>(R.id.remove_photo).setOnClickListener {
            removeProfilePicture()
            AnalyticsWrapper.logProfilePictureSelection(AnalyticsWrapper.UserProfilePictureAction.REMOVED)
            dialog.cancel()
        }

        view.findViewById<View>(R.id.take_photo).setOnKeyListener { view, _, keyEvent ->
            keyListenerToClick(view, keyEvent)
        }
        view.findViewById<View>(R.id.choose_photo).setOnKeyListener { view, _, keyEvent ->
            keyListenerToClick(view, keyEvent)
        }
        view.findViewById<View>(R.id.remove_photo).setOnKeyListener { view, _, keyEvent ->
            keyListenerToClick(view, keyEvent)
        }
    }

    /**
     * Builds the permission list for the request code, keeps only those not yet granted, and
     * either runs callPicture at once or asks for only the missing ones. Example: storage granted
     * but camera not, for 1001, gives permissionsDenied = [CAMERA], so requestPermissions is
     * called with that single permission and code 1001. An unknown type gives an empty list, so
     * callPicture runs immediately.
     */
    private fun getImagePermission(type: Int, callPicture: () -> Unit) {
        val permissions = when (type) {
            RC_PROFILE_FROM_CAMERA -> {
                listOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            }
            RC_PROFILE_FROM_GALLERY -> {
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            else -> {
                OLog.d(TAG, "Invalid type")
                listOf()
            }
        }

        val permissionsDenied = permissions.filter {
            ActivityCompat.checkSelfPermission(this, it ) != PackageManager.PERMISSION_GRANTED
        }

        // The callback runs synchronously here only when nothing is missing; otherwise it is
        // dropped, and the picker is restarted by request code in onRequestPermissionsResult.
        if (permissionsDenied.isEmpty()) {
            callPicture()
        } else {
            ActivityCompat.requestPermissions(this, permissionsDenied.toTypedArray(), type)
        }
    }

    /**
     * Completes the flow started by getImagePermission. The request code picks which picker to
     * launch on success, or which warning to show on denial.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // Android delivers an empty results array when the permission interaction was interrupted;
        // nothing is launched in that case.
        if (grantResults.isEmpty()) { return }
        // Every requested permission must be granted. For the camera, a denied storage permission
        // blocks the camera even if the camera permission was granted.
        val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allGranted) {
            when(requestCode) {
                RC_PROFILE_FROM_CAMERA -> {
                    OLog.v(TAG, "All permissions to access camera has now been granted.")
                    getProfilePictureFromCamera()
                }
                RC_PROFILE_FROM_GALLERY -> {
                    OLog.v(TAG, "Storage permission has now been granted.")
                    getProfilePictureFromGallery()
                }
            }
        } else {
            // On denial a warning appears only when the user chose never to be asked again. A
            // plain denial shows nothing, and the user can tap the option again to be asked again.
            when (requestCode) {
                RC_PROFILE_FROM_CAMERA -> {
                    // Storage is checked first, so when both permissions are permanently denied
                    // only the storage warning is shown.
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

    /**
     * Starts the camera app so that it writes into a temp file whose content Uri is passed as
     * EXTRA_OUTPUT. The result comes back to onActivityResult under RC_PROFILE_FROM_CAMERA.
     */
    fun getProfilePictureFromCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE; the
        // user then gets a toast instead of a crash from startActivityForResult.
        if (cameraIntent.resolveActivity(packageManager) != null) {
            val tempFile = ImageUtils.getProfileImageTempFile(this)
            // A null temp file is reported to the user as lack of space.
            if (tempFile != null) {
                val tempFileUri = ImageUtils.getUriFromFile(this, tempFile)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri)
                // The camera app runs in another process and needs these grants to write to the
                // content Uri.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(cameraIntent, RC_PROFILE_FROM_CAMERA)
            } else {
                Toast.makeText(this, R.string.image_no_space_error, Toast.LENGTH_SHORT).show()
                OLog.e(TAG, "Error to create temp file. Insufficient space.")
            }
        } else {
            val message = R.string.no_camera_app_available_error
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            OLog.e(TAG, "Camera app is not available")
        }
    }

    /**
     * Opens a content chooser limited to images with single selection. The picked image Uri
     * returns in data.data to onActivityResult under RC_PROFILE_FROM_GALLERY.
     */
    fun getProfilePictureFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val path = directory.path
        val uri = Uri.parse(path)
        galleryIntent.setDataAndType(uri, "image/*")
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(galleryIntent, RC_PROFILE_FROM_GALLERY)
    }

    /**
     * Deletes the stored picture, redraws the avatar, then sends the profile so the change leaves
     * the device.
     */
    private fun removeProfilePicture() {
        ProfileUtils.removeMyProfilePicture(this)
        onUpdateProfilePicture()

        // Falls back to ProfileUtils.getMyProfile() when the view is not loaded yet. Otherwise the
        // view's email, phone and ufmi lists are copied onto its profile before sending.
        var profile = ProfileUtils.getMyProfile()
        val profileView = myProfileView
        if (profileView != null) {
            profile = profileView.profile.apply {
                emails = profileView.emails
                phones = profileView.phones
                ufmis = profileView.ufmis
            }
        }

        profileViewModel.sendProfile(profile)
    }

    /**
     * doAsync immediately hands off to uiThread, so all drawing runs on the main thread; `it` is
     * the activity passed by Anko's uiThread.
     */
    private fun onUpdateProfilePicture() {
        doAsync {
            uiThread {
                // With a stored picture, Glide loads it from the profile's image path.
                if (ProfileUtils.hasMyProfilePicture(it)) {
                    // A signature taken from the current time gives each load a new cache key, and
                    // skipMemoryCache bypasses the memory cache too. A replaced picture at the
                    // same path is therefore never served from a stale cache.
                    val options = RequestOptions()
                            .signature(ObjectKey(System.currentTimeMillis()))
                            .error(R.drawable.ic_contact_picture_holo_light)

                    Glide.with(it)
                            .load(ProfileUtils.getMyProfile().getImagePath(it))
                            .skipMemoryCache(true)
                            .apply(options)
                            .into(it.findViewById<CircleImageView>(R.id.profile_image))
                } else {
                    // Without a picture, loading goes through ProfileUtils.loadImage with a
                    // Profile built from the image path and the loaded name. The name is null
                    // while myProfileView is still unloaded.
                    ProfileUtils.loadImage(Profile(
                            ProfileUtils.getMyProfile().getImagePath(it),
                    it.myProfileView?.profile?.name
                    ), it.findViewById(R.id.profile_image), ProfileUtils.AvatarSize.PROFILE)
                }
            }
        }
    }

    /**
     * Handles results from the camera, the gallery, the preview and the four editors. All work
     * runs on a worker thread, and UI changes inside the branches go through uiThread.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        doAsync {
            // Reloads the view before any branch runs, so each edit applies to a freshly selected
            // view rather than the one from onCreate. The reload happens even when the result is
            // not OK.
            myProfileView = profileViewModel.selectProfile(myAddress)

            // Cancelled or failed results, such as backing out of the camera, make no change
            // beyond the reload.
            if (resultCode == Activity.RESULT_OK) {
                when (requestCode) {
                    RC_PROFILE_FROM_CAMERA -> {
                        // The returned Intent is not used for the camera. The captured file is
                        // found through the path stored under this preference key, and if that
                        // path is null or empty no preview starts.
                        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MyProfileActivity)
                        val filePath =
                            pref.getString("preference_last_profile_picture_file_path",
                                null)
                        if (!TextUtils.isEmpty(filePath)) {
                            val file = File(filePath)
                            val imageUri: Uri = ImageUtils.getUriFromFile(this@MyProfileActivity, file)
                            startPreviewPicture(imageUri, SOURCE_CAMERA)
                        }
                    }
                    RC_PROFILE_FROM_GALLERY -> {
                        // A gallery result without a data Uri is ignored.
                        data?.data?.let {
                            startPreviewPicture(it, SOURCE_GALLERY)
                        }
                    }
                    // The preview reports success through RESULT_OK; the picture is then redrawn
                    // and the profile sent.
                    RC_PROFILE_PREVIEW -> {
                        notifyProcessCompleted()
                    }

                    // Trims the returned name and writes it into the profile. The UI is updated on
                    // the main thread, the avatar is redrawn only when no picture exists, and the
                    // profile is sent.
                    ACTION_EDIT_PROFILE_ABOUT -> {
                        val name = data?.extras?.getString("extra_edit_profile_field1")?.trim()
                        myProfileView?.let { myProfile ->
                            myProfile.profile.name = name
                            // Copying the view's lists onto the profile gives sendProfile a
                            // profile with every section filled, as in the other branches.
                            myProfile.profile.ufmis = myProfile.ufmis
                            myProfile.profile.phones = myProfile.phones
                            myProfile.profile.emails = myProfile.emails

                            uiThread {
                                findViewById<TextView>(R.id.textView_username).text = name
                                if (!ProfileUtils.hasMyProfilePicture(it)) {
                                    ProfileUtils.loadImage(myProfile.profile, findViewById(R.id.profile_image), ProfileUtils.AvatarSize.PROFILE)
                                }
                            }
                            profileViewModel.sendProfile(myProfile.profile)
                        }
                    }

                    // The editor returns up to two numbers. A missing field becomes "", so the
                    // list always has exactly two entries before it reaches
                    // ProfileUtils.getPhoneArray.
                    ACTION_EDIT_PROFILE_PHONE -> {
                        val phones = ArrayList<String>()
                        phones.add(data?.extras?.getString("extra_edit_profile_field1") ?: "")
                        phones.add(data?.extras?.getString("extra_edit_profile_field2") ?: "")

                        myProfileView?.let {
                            val phoneArray = ProfileUtils.getPhoneArray(phones)

                            // Moves each existing phone's id onto the new entry at the same index.
                            // Example: one stored phone with id 7 sets phoneArray[0].id = 7; index
                            // 1 keeps whatever getPhoneArray gave it.
                            it.phones.forEachIndexed { index, phone ->
                                phoneArray[index].id = phone.id
                            }
                            // Both the profile and the view get the new array, so a later
                            // showEditPhone prefills the edited numbers.
                            it.profile.phones = phoneArray
                            it.phones = phoneArray

                            it.profile.ufmis = it.ufmis
                            it.profile.emails = it.emails

                            // Refreshes the phone list only if setUpProfileItems has already
                            // attached an adapter.
                            uiThread { _ ->
                                val phoneProfile = findViewById<RecyclerView>(R.id.recyclerView_phone)
                                if(phoneProfile.adapter != null){
                                    (phoneProfile.adapter as ProfileAdapter).setContent(ProfileItemFactory
                                        .createProfileItem(this@MyProfileActivity,
                                            ProfileItemFactory.ProfileItemType.Phone, it))
                                }
                            }

                            profileViewModel.sendProfile(it.profile)
                        }
                    }

                    // Like the phone branch, with two email strings where a missing field becomes
                    // "".
                    ACTION_EDIT_PROFILE_EMAIL -> {
                        val emails = ArrayList<String>()
                        emails.add(data?.extras?.getString("extra_edit_profile_field1") ?: "")
                        emails.add(data?.extras?.getString("extra_edit_profile_field2") ?: "")

                        myProfileView?.let {
                            // Updates emails in place by index and appends any that are missing.
                            // Example: one stored email plus fields ["a@x", ""] overwrites index 0
                            // and appends Email(null, it.profile.ufmi, "") at index 1.
                            emails.forEachIndexed { index, email ->
                                if (it.emails.size <= index) {
                                    it.emails.add(Email(null, it.profile.ufmi, email))
                                } else {
                                    it.emails[index].email = email
                                }
                            }

                            // Builds the final email array from the raw strings. The ids of the
                            // updated view entries are then moved onto it by index, and it
                            // replaces both the profile's and the view's email list.
                            val emailArray = ProfileUtils.getEmailArray(emails)

                            it.emails.forEachIndexed { index, em ->
                                emailArray[index].id = em.id
                            }

                            it.profile.ufmis = it.ufmis
                            it.profile.phones = it.phones
                            it.profile.emails = emailArray
                            it.emails = emailArray

                            uiThread { _ ->
                                val emailProfile = findViewById<RecyclerView>(R.id.recyclerView_email)
                                if(emailProfile.adapter != null){
                                    (emailProfile.adapter as ProfileAdapter).setContent(ProfileItemFactory
                                        .createProfileItem(this@MyProfileActivity,
                                            ProfileItemFactory.ProfileItemType.Email, it))
                                }
                            }

                            profileViewModel.sendProfile(it.profile)
                        }
                    }

                    // Only the second field is read; the first carries myAddress, which
                    // showEditPTT fills in.
                    ACTION_EDIT_PROFILE_UFMI -> {
                        val ufmi = data?.extras?.getString("extra_edit_profile_field2") ?: ""

                        myProfileView?.let {
                            // Keeps at most one ufmi under edit: the first entry is overwritten if
                            // present, otherwise a new Ufmi is added with a null id.
                            val old = it.ufmis.firstOrNull()

                            if (old != null) {
                                old.ufmi = ufmi
                            } else {
                                it.ufmis.add(Ufmi(null, it.profile.ufmi, ufmi))
                            }

                            it.profile.ufmis = it.ufmis
                            it.profile.phones = it.phones
                            it.profile.emails = it.emails

                            uiThread { _ ->
                                val pttProfile = findViewById<RecyclerView>(R.id.recyclerView_ptt)
                                if(pttProfile.adapter != null){
                                    (pttProfile.adapter as ProfileAdapter).setContent(ProfileItemFactory
                                            .createProfileItem(this@MyProfileActivity,
                                                    ProfileItemFactory.ProfileItemType.PTT, it))
                                }
                            }

                            profileViewModel.sendProfile(it.profile)
                        }
                    }
                }
            }
        }
    }

    /**
     * The isFinishing guard stops any redraw or send once the activity is closing. Otherwise it
     * redraws the picture and sends the profile, assembled the same way as in
     * removeProfilePicture.
     */
    fun notifyProcessCompleted() {
        if (!isFinishing) {
            onUpdateProfilePicture()

            var profile = ProfileUtils.getMyProfile()
            val profileView = myProfileView
            if (profileView != null) {
                profile = profileView.profile.apply {
                    emails = profileView.emails
                    phones = profileView.phones
                    ufmis = profileView.ufmis
                }
            }

            profileViewModel.sendProfile(profile)
        }
    }

    /**
     * Runs on the main thread after the first selectProfile. It shows the groups hidden in
     * onCreate and builds the three section adapters from myProfileView, which may still be null.
     * Each adapter gets the same click listener as its chevron, so tapping a list row opens the
     * matching editor.
     */
    fun setUpProfileItems() {

        findViewById<ProgressBar>(R.id.progressBar_loading).visibility = View.GONE
        findViewById<Group>(R.id.group_edit_email).visibility = View.VISIBLE
        findViewById<Group>(R.id.group_edit_phone).visibility = View.VISIBLE
        findViewById<Group>(R.id.group_edit_ptt).visibility = View.VISIBLE
        findViewById<Group>(R.id.group_edit_profile_items).visibility = View.VISIBLE

        findViewById<RecyclerView>(R.id.recyclerView_ptt).apply {
            adapter = ProfileAdapter(this@MyProfileActivity, ProfileItemFactory
                    .createProfileItem(this@MyProfileActivity,
                            ProfileItemFactory.ProfileItemType.PTT, myProfileView)).apply {
                setOnClickListener(showEditPttOnClickListener)
            }
            layoutManager = LinearLayoutManager(this@MyProfileActivity)
        }

        findViewById<RecyclerView>(R.id.recyclerView_email).apply {
            adapter = ProfileAdapter(this@MyProfileActivity, ProfileItemFactory
                    .createProfileItem(this@MyProfileActivity, ProfileItemFactory
                            .ProfileItemType.Email, myProfileView)).apply {
                setOnClickListener(showEditEmailOnClickListener)
            }
            layoutManager = LinearLayoutManager(this@MyProfileActivity)
        }

        findViewById<RecyclerView>(R.id.recyclerView_phone).apply {
            adapter = ProfileAdapter(this@MyProfileActivity, ProfileItemFactory
                    .createProfileItem(this@MyProfileActivity, ProfileItemFactory
                            .ProfileItemType.Phone, myProfileView)).apply {
                setOnClickListener(showEditPhoneOnClickListener)
            }
            layoutManager = LinearLayoutManager(this@MyProfileActivity)
        }

        // Sets the name text to null when the view did not load.
        findViewById<TextView>(R.id.textView_username).text = myProfileView?.profile?.name

        // Redraws now that the name is known, for the fallback avatar drawn without a picture.
        onUpdateProfilePicture()
    }

    /**
     * Prefills up to the first two emails: field1 only when at least one exists, field2 only when
     * there are two or more.
     */
    private fun showEditEmail() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.EMAIL)
        val action = Intent(this, EditEmailProfileActivity::class.java)
        myProfileView?.let {
            if (it.emails.isNotEmpty()) {
                action.putExtra("extra_edit_profile_field1", it.emails[0].email)
                if (it.emails.size > 1) {
                    action.putExtra("extra_edit_profile_field2", it.emails[1].email)
                }
            }
        }
        startActivityForResult(action, ACTION_EDIT_PROFILE_EMAIL)
    }

    /**
     * Always passes myAddress as field1 once the view has loaded, and the first ufmi, if any, as
     * field2.
     */
    private fun showEditPTT() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.PTT)
        val action = Intent(this, EditPTTProfileActivity::class.java)
        myProfileView?.let {
            action.putExtra("extra_edit_profile_field1", myAddress)
            if (it.ufmis.isNotEmpty()) {
                action.putExtra("extra_edit_profile_field2", it.ufmis[0].ufmi)
            }
        }
        startActivityForResult(action, ACTION_EDIT_PROFILE_UFMI)
    }

    /**
     * Unlike the other editors, this always sends field1, using "" when the view or the name is
     * null.
     */
    private fun showEditAbout() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.ABOUT)
        val action = Intent(this, EditAboutProfileActivity::class.java)
        val name = myProfileView?.profile?.name ?: ""
        action.putExtra("extra_edit_profile_field1", name)
        startActivityForResult(action, ACTION_EDIT_PROFILE_ABOUT)
    }

    /**
     * Prefills the first two phone numbers by the same rule as showEditEmail.
     */
    private fun showEditPhone() {
        AnalyticsWrapper.logMyProfileAction(AnalyticsWrapper.MyProfileAction.PHONE)
        val action = Intent(this, EditPhoneProfileActivity::class.java)
        myProfileView?.let {
            if (it.phones.isNotEmpty()) {
                action.putExtra("extra_edit_profile_field1", it.phones[0].number)
                if (it.phones.size > 1) {
                    action.putExtra("extra_edit_profile_field2", it.phones[1].number)
                }
            }
        }
        startActivityForResult(action, ACTION_EDIT_PROFILE_PHONE)
    }

    /**
     * Turns a first press of Enter or D-pad center into performClick and reports it consumed. Key
     * repeats (repeatCount > 0), key-up events and other keys return false, so only one click
     * fires per press.
     */
    private fun keyListenerToClick(view: View, keyEvent: KeyEvent): Boolean {
        var consumed = false
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.repeatCount == 0) {
            if (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER || keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                view.performClick()
                consumed = true
            }
        }
        return consumed
    }

    /**
     * Sends the captured or picked image to ImagePreviewActivity, naming this screen as the origin
     * and recording which source produced it. The outcome returns as RC_PROFILE_PREVIEW.
     */
    fun startPreviewPicture(imageUri: Uri, source: String) {
        val intent = Intent().apply {
            setClass(this@MyProfileActivity, ImagePreviewActivity::class.java)
            // The origin is passed as the enum constant's name string, not as the enum value
            // itself.
            putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.MyProfile.name)
            putExtra(EXTRA_IMAGE_URI, imageUri.toString())
            putExtra(EXTRA_IMAGE_SOURCE, source)
        }
        startActivityForResult(intent, RC_PROFILE_PREVIEW)
    }


}
