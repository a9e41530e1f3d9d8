/*
 * Shows a location-tracking consent screen, with the company name filled into its text, and turns
 * the user's Allow or Deny into a response sent through TrackLocationManager. Allow goes through
 * checkAllowConditions, which either requests the missing location permissions or, once all are
 * held, checks that a location provider is on before sending ACCEPTED and closing.
 * onRequestPermissionsResult calls back into that check without requesting again, or explains
 * never-ask-again denials in a dialog. A preference listener, registered in onCreate and
 * unregistered in onDestroy, makes both buttons unclickable when the stored response becomes
 * NOT_REQUESTED.
 */
package com.motorola.ptt.tracklocation

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.EulaDialog
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.permission.PermissionManager

class TrackLocationDetailsActivity : BaseActivity() {

    private val onSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if ("preference_track_location_response" == key) {
                // The default of -1 is used when the key was removed; the buttons are only
                // disabled when the stored value matches NOT_REQUESTED.
                val requestResponse = sharedPreferences.getInt(
                    "preference_track_location_response",
                    -1
                )
                if (requestResponse == TrackLocationManager.RequestAnswer.NOT_REQUESTED.value) {
                    findViewById<Button>(R.id.btn_allow_track_location).isClickable = false
                    findViewById<Button>(R.id.btn_deny_track_location).isClickable = false
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_location_details)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.title_track_location_dialog)
        }

        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        val context: Context = MainApp.getInstance()
        // The company name comes from the application context's default preferences, falling back
        // to a generic name, and fills two placeholders in the details text.
        val companyName = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(
                "preference_company_name",
                context.getString(R.string.generic_company_name)
            )

        findViewById<TextView>(R.id.text_view_track_location_details).setText(
            getString(R.string.track_location_details, companyName, companyName, getString(R.string.app_name))
        )

        findViewById<TextView>(R.id.text_view_track_location_details_reminder).setText(
            getString(R.string.track_location_details_reminder, getString(R.string.app_name))
        )

        findViewById<TextView>(R.id.text_view_terms_and_conditions)
            .setOnClickListener { v ->
                EulaDialog().show(supportFragmentManager, null)
            }

        findViewById<Button>(R.id.btn_allow_track_location).setOnClickListener {
            checkAllowConditions()
        }

        // Deny sends DENIED right away and closes, with no permission or provider checks.
        findViewById<Button>(R.id.btn_deny_track_location).setOnClickListener {
            TrackLocationManager.sendRequestResponse(TrackLocationManager.RequestAnswer.DENIED)
            finish()
        }

        // The alert animation loops without end for as long as the screen is shown.
        findViewById<LottieAnimationView>(R.id.animation_track_location).apply {
            setAnimation("mapview_alert_animation.json")
            playAnimation()
            repeatCount = LottieDrawable.INFINITE
        }
    }

    /**
     * The shouldRequestPermission flag lets the permission callback re-run these checks without
     * prompting again, so a user who keeps denying is not asked over and over.
     */
    private fun checkAllowConditions(shouldRequestPermission: Boolean = true) {
        if (!MainApp.isUsingMockLocation()) {
            // Only permissions not yet granted are kept; for example, on Android Q or later with
            // fine location granted but background location not, the request holds just
            // ACCESS_BACKGROUND_LOCATION, while below Q only fine location is ever checked.
            val permissions = mutableListOf<String>().apply {
                add(ACCESS_FINE_LOCATION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    add(ACCESS_BACKGROUND_LOCATION)
            }.filter {
                ActivityCompat.checkSelfPermission(
                    this,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()

            if (permissions.isEmpty()) {
                // ACCEPTED is sent only when a provider is enabled; otherwise the GPS dialog is
                // left on screen and nothing is sent.
                if (showEnableGpsDialog()) {
                    TrackLocationManager.sendRequestResponse(TrackLocationManager.RequestAnswer.ACCEPTED)
                    finish()
                }
            } else if (shouldRequestPermission) {
                ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    RC_LOCATION_PERMISSION
                )
            }
        } else {
            showMockLocationDialog()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves exactly like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Permissions that PermissionManager reports as never-ask-again are collected before the
        // request code is checked.
        val permissionsDeniedForever = permissions
            .filter { PermissionManager.isNeverAskAgainChecked(this, it) }

        when (requestCode) {
            RC_LOCATION_PERMISSION -> {
                if (permissionsDeniedForever.isEmpty()) {
                    // After an ordinary denial the recheck finds the permission still missing and
                    // does nothing more, so the user can tap Allow again.
                    checkAllowConditions(false)
                } else {
                    showDeniedForeverPermissionsDialog(permissionsDeniedForever)
                }
            }
        }
    }

    private fun showEnableGpsDialog(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the GPS or the network provider counts as location being enabled.
        val locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!locationEnabled) {
            // Going to settings leaves this screen open, so the user has to tap Allow again when
            // they come back; Cancel or dismissing the dialog closes the screen without sending
            // any response.
            AlertDialog.Builder(this)
                .setTitle(R.string.gps_error_title)
                .setMessage(R.string.gps_error_message)
                .setPositiveButton(R.string.permission_denied_go_to_settings) { dialog, _ ->
                    startActivity(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    )
                }
                .setNegativeButton(R.string.cancel_label) { dialog, _ ->
                    finish()
                }
                .setOnCancelListener {
                    finish()
                }
                .show()
        }

        return locationEnabled
    }

    private fun showDeniedForeverPermissionsDialog(deniedPermissions: List<String>) {
        // Each permission maps to its own rationale string and unknown permissions are dropped; if
        // both location permissions were denied forever, the message has two lines, each formatted
        // with the app name.
        val deniedForeverMessage = deniedPermissions
            .mapNotNull { permission ->
                when (permission) {
                    ACCESS_FINE_LOCATION -> R.string.location_permission_denied
                    ACCESS_BACKGROUND_LOCATION -> R.string.permission_denied_message_location_background
                    else -> null
                }
            }
            .joinToString(separator = "\n") { rationaleId ->
                getString(rationaleId, getString(R.string.app_name))
            }

        PermissionManager.getPermissionDeniedDialog(this, deniedForeverMessage)
            .setCancelable(true)
            .create()
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here keeps preference changes from reaching the listener after the
        // activity is destroyed.
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    companion object {
        /**
         * This request code is the only one that onRequestPermissionsResult handles; results with
         * other codes are ignored.
         */
        private const val RC_LOCATION_PERMISSION = 0
    }
}
