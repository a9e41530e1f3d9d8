/*
 * Shows a contact profile for the address passed in the launching intent and lets the user add it
 * to, or open it in, the device contacts. onCreate fills three RecyclerViews with rows built from
 * a null profile, then asks ProfileViewModel for the profile and rebuilds all three adapters, the
 * name and the avatar on each emission. The add or view button reads contactUri and isValidUri,
 * which onResume and onRequestPermissionsResult set after looking up ufmi in the contacts. A tap
 * without WRITE_CONTACTS permission asks for it, and the permission result then carries out the
 * view or add step itself.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileItemFactory
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.viewmodel.ProfileViewModel

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ProfileActivity"

        /**
         * Passed to requestPermissions and matched in onRequestPermissionsResult; only this code
         * is handled there.
         */
        private const val REQUEST_WRITE_CONTACTS_PERMISSION = 0
    }

    // Lazy, so the ViewModel is only obtained when the intent carries an address; it is scoped to
    // this activity and survives configuration changes.
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(ProfileViewModel::class.java)
    }

    // Looked up by onResume or by a granted permission result; stays null until one of them runs
    // with the permission granted.
    private var contactUri: Uri? = null

    // False until a lookup finds a contact, so a tap before any lookup takes the add branch.
    private var isValidUri: Boolean = false

    // Starts as a ProfileView holding only ufmi, and later holds the last non-null profile
    // emitted; this is what addContact receives.
    private var contactProfile: ProfileView? = null

    // Replaced in onCreate by the "address" extra, which is null when the extra is missing.
    private var ufmi: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.profile)
        }

        legal.visibility = View.GONE

        group_edit_profile_items.visibility = View.GONE

        add_view_contact.visibility = View.VISIBLE

        ufmi = intent.getStringExtra("address")

        // Each list starts with rows built from a null profile, so the screen has content before
        // the fetch returns.
        recyclerView_ptt.apply {
            setHasFixedSize(true)
            adapter = ProfileAdapter(
                this@ProfileActivity,
                ProfileItemFactory.createProfileItem(
                    this@ProfileActivity,
                    ProfileItemFactory.ProfileItemType.PTT, null))
            layoutManager = LinearLayoutManager(this@ProfileActivity)
        }

        recyclerView_email.apply {
            setHasFixedSize(true)
            adapter = ProfileAdapter(
                this@ProfileActivity,
                ProfileItemFactory.createProfileItem(
                    this@ProfileActivity,
                    ProfileItemFactory.ProfileItemType.Email, null))
            layoutManager = LinearLayoutManager(this@ProfileActivity)
        }

        recyclerView_phone.apply {
            setHasFixedSize(true)
            adapter = ProfileAdapter(
                this@ProfileActivity,
                ProfileItemFactory.createProfileItem(
                    this@ProfileActivity,
                    ProfileItemFactory.ProfileItemType.Phone, null))
            layoutManager = LinearLayoutManager(this@ProfileActivity)
        }

        val profileView = ProfileView()
        // A missing address becomes an empty string here, although the ufmi field itself keeps the
        // null.
        profileView.profile.ufmi = ufmi ?: ""
        contactProfile = profileView
        var address: String?

        intent?.let { it ->
            it.extras?.let { extras ->
                address = extras.getString("address")
                address?.let {
                    // Starts the fetch, which runs while its result is observed and stores the
                    // profile that getProfileByUfmi shows. If getProfileByUfmi returns null, no
                    // observer is attached and the placeholder rows stay.
                    viewModel.requestProfile(Profile(it))
                    viewModel.getProfileResult().observe(this@ProfileActivity, Observer { })
                    viewModel.getProfileByUfmi(it)?.observe(this@ProfileActivity, Observer {
                        // Every emission builds new adapters rather than updating the existing
                        // ones, so each list is fully rebound.
                        recyclerView_ptt.adapter = ProfileAdapter(
                            this@ProfileActivity,
                            ProfileItemFactory
                                .createProfileItem(
                                    this@ProfileActivity,
                                    ProfileItemFactory.ProfileItemType.PTT, it))
                        recyclerView_phone.adapter = ProfileAdapter(
                            this@ProfileActivity,
                            ProfileItemFactory.createProfileItem(
                                this@ProfileActivity,
                                ProfileItemFactory.ProfileItemType.Phone, it))

                        recyclerView_email.adapter = ProfileAdapter(
                            this@ProfileActivity,
                            ProfileItemFactory.createProfileItem(
                                this@ProfileActivity,
                                ProfileItemFactory.ProfileItemType.Email, it))

                        val profile = it?.profile ?: Profile()
                        // Null and blank names both fall back to no_info: for null the predicate
                        // is true but takeIf yields null anyway, and for "  " the predicate is
                        // false; only a non-blank name such as "Ann" is shown.
                        textView_username.text = profile.name.takeIf { if (it != null) !it.isBlank() else true } ?: getString(R.string.no_info)
                        ProfileUtils.loadImage(profile, profile_image, ProfileUtils.AvatarSize.PROFILE)
                        // A null emission keeps the previous profile, so a later add still has at
                        // least the ufmi.
                        contactProfile = it ?: contactProfile
                    })
                }
            }
        }

        add_view_contact.setOnClickListener {
            // The version check keeps requestPermissions, which exists only from API 23, from
            // running on older releases. The request asks for the whole CONTACT_PERMISSIONS set,
            // not only the permission checked here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this@ProfileActivity.requestPermissions(PermissionManager.CONTACT_PERMISSIONS, REQUEST_WRITE_CONTACTS_PERMISSION)
                OLog.v(TAG, "Contact permission has not been granted")
            } else if (isValidUri) {
                AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.VIEW)
                startActivity(Intent(Intent.ACTION_VIEW, contactUri))
            } else {
                AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.ADD)
                ContactUtils.addContact(this, contactProfile)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again when the user returns from the contacts app, so the icon switches to
        // ic_person once the contact has been saved there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactUri = ContactUtils.getContactUri(this, ufmi)
            isValidUri = ContactUtils.isValidUri(contactUri)
            add_view_contact.setImageResource(if (isValidUri) R.drawable.ic_person else R.drawable.ic_person_add)
        } else {
            add_view_contact.setImageResource(R.drawable.ic_person_add)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // On a grant, this does the same lookup as onResume and then opens or adds the contact right
    // away, so the user does not have to tap again.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {

            when (requestCode) {
                REQUEST_WRITE_CONTACTS_PERMISSION ->
                    if (PermissionManager.verifyPermissions(*grantResults)) {
                        contactUri = ContactUtils.getContactUri(this, ufmi)
                        isValidUri = ContactUtils.isValidUri(contactUri)
                        if (isValidUri) {
                            add_view_contact.setImageResource(R.drawable.ic_person)
                            startActivity(Intent(Intent.ACTION_VIEW, contactUri))
                        } else {
                            add_view_contact.setImageResource(R.drawable.ic_person_add)
                            // If no profile is held, a minimal one is built from ufmi; when ufmi
                            // is null, addContact receives an empty ProfileView.
                            if (contactProfile == null) {
                                contactProfile = ProfileView()
                                ufmi?.let { contactProfile?.profile = Profile(it) }
                            }
                            ContactUtils.addContact(this, contactProfile)
                        }
                    } else {
                        // The icon is reset on every denial, while the toast depends on the
                        // rationale check below.
                        add_view_contact.setImageResource(R.drawable.ic_person_add)
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                            // User has also selected to Never Ask Again, so show a denial message
                            Toast.makeText(this, R.string.contacts_permission_denied, Toast.LENGTH_SHORT).show()
                        }
                    }
            }
    }
}
