/*
 * Hosts the settings screen: a profile header fragment and a preferences fragment placed in two
 * containers, with a toolbar offering up navigation and a help menu item. On each resume it syncs
 * the service switch from shared preferences, may open the upgrade screen, acts on one-shot intent
 * extras about deactivation and mandatory permissions, and attaches to the dispatch service for
 * state-change messages and a UI-active ping. onPause undoes the account observer, the ping and
 * the handler registration. Account status callbacks drive the service switch, its summary and the
 * registry screen, and can prompt for a missing account. Logout can be direct, follow a
 * locked-account dialog, or follow a matching password. In each case it first deletes active live
 * locations off the main thread, then tears down the account, service, notifications and local
 * data before starting the welcome screen.
 */
package com.motorola.ptt.settings.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem

import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.MainReceiver
import com.motorola.ptt.R
import com.motorola.ptt.StatisticsLogger
import com.motorola.ptt.UpgradeActivity
import com.motorola.ptt.WelcomeActivity
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.campaign.CampaignMessage
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.firebase.PushNotificationService
import com.motorola.ptt.frameworks.audio.BluetoothManager
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenServiceStateTracker
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.logout.ui.ConfirmPasswordDialogListener
import com.motorola.ptt.logout.ui.LockedAccountLogoutDialog
import com.motorola.ptt.logout.ui.OnLogoutListener
import com.motorola.ptt.notification.event.EventNotificationManager
import com.motorola.ptt.notification.geofence.GeofenceNotificationManager
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.notification.survey.SurveyNotificationManager
import com.motorola.ptt.notification.task.TaskNotificationManager
import com.motorola.ptt.notification.workday.WorkdayNotificationManager
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.util.SerializationUtils

import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.database.dao.LiveLocationDao
import com.motorola.ptt.model.livelocation.LiveLocation

import java.io.IOException
import java.io.Serializable

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

/**
 * The fragment fields are set once in onCreate and read elsewhere through safe calls, so those
 * calls do nothing until then.
 */
class SettingsActivity : BaseSettingsActivity(), NdmAccount.AccountStatusObserver, OnLogoutListener,
                         ConfirmPasswordDialogListener {

    /**
     * Its "service_enabled" switch and "preferences_registry" screen are looked up by key from
     * several methods below.
     */
    private var mSettingsFragment: SettingsFragment? = null
    /**
     * Told of service state changes, and told to drop its profile observer on logout.
     */
    private var mUserProfileHeaderFragment: UserProfileHeaderFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        mSettingsFragment = SettingsFragment()
        mUserProfileHeaderFragment = UserProfileHeaderFragment()

        // replaceFragment commits synchronously, so both fragments are attached before onResume
        // looks up preferences in them.
        mUserProfileHeaderFragment?.let {
            replaceFragment(R.id.content_fragment_profile_header, it, USER_PROFILE_HEADER_FRAGMENT_TAG)
        }

        mSettingsFragment?.let {
            replaceFragment(R.id.content_fragment_preferences, it, SETTINGS_FRAGMENT_TAG)
        }

        setupToolbar()

        // Registered here and unregistered in onDestroy, so Bluetooth changes refresh the voice
        // responder settings even while the activity is paused.
        val intentFilter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).apply {
            addAction(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED)
        }
        registerReceiver(bluetoothExternalDeviceReceiver, intentFilter)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only handles the request sent from checkMandatoryPermissions. The single result of
        // verifyPermissions both sets the service state and shows or hides up navigation.
        if (requestCode == REQUEST_MANDATORY_PERMISSIONS) {
            val pttActive = PermissionManager.verifyPermissions(*grantResults)
            setServiceActive(pttActive)
            activateAppNavigation(pttActive)

            // Once the user is denied and the system no longer prompts, the only route left is the
            // app details screen, opened through a package: URI built from this app's package
            // name.
            if (!pttActive && PermissionManager.isMandatoryNeverAskAgainChecked(this)) {
                val builder = PermissionManager.getPermissionDeniedDialog(
                    this,
                    R.string.permission_denied_message_min
                ).apply {
                    setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
                        val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:${application.packageName}")
                        }
                        startActivity(myAppSettings)
                    }
                    setNegativeButton(R.string.cancel_label ) { dialog, _ ->
                        dialog.dismiss()
                    }
                    create()
                }
                builder.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.settings_menu, menu)
        // Returning true shows the inflated menu with its help item.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_help -> {
                startHelpActivity()
                true
            }
            // The toolbar home arrow acts like back, but it is only visible while
            // activateAppNavigation has enabled it.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Up navigation stays hidden while mandatory permissions are missing. It comes back on a
        // later resume once they are granted.
        val appNavigationState = PermissionManager.hasMandatoryPermissions(this)
        activateAppNavigation(appNavigationState)

        // Paired with removal in onPause, so account status callbacks arrive only while the
        // activity is resumed. The next call pushes the current state at once.
        NdmAccount.addNdmStatusObserver(this)
        updatePushToTalkStatus()

        checkForceUpgradeMessage()

        mSettingsFragment?.apply {
            updateVoiceResponderPrefs()
            updateBatteryOptimizationState()
        }

        // Reads the one-shot extras and then removes them, so a later resume does not deactivate
        // or prompt again.
        checkMandatoryPermissions()
        registerServiceStatusReceiver()
    }

    /**
     * Handler of incoming messages from ipDispatch service.
     */
    private val handler = @SuppressLint("HandlerLeak")
    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * thread's looper. SERVICE_STATE_CHANGED refreshes the header, and what -1 leads to is
     * performLogout.
     */
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> performLogout()
                MainApp.SERVICE_STATE_CHANGED -> onServiceStatusChanged()
            }
        }
    }

    private fun registerServiceStatusReceiver() {
        // Does nothing when there is no dispatch service. The UI-active ping starts only if the
        // service is already in service, and onPause stops it for the same source.
        MainApp.getInstance().ipDispatch?.apply {
            val info = dispatchServiceState
            val state = info.state
            if (state == DispatchServiceState.STATE_IN_SERVICE) {
                startSandPing(SandPinger.SRC_UI_ACTIVE, SandPinger.DEFAULT_UI_ACTIVE_TIMER)
            }

            foregroundStateChanged(true)
            // Registered on every resume and unregistered in onPause, so messages reach the
            // handler only while the activity is resumed.
            registerForDispatchServiceStateChanged(handler, MainApp.SERVICE_STATE_CHANGED, null)
        }
    }

    override fun onPause() {
        super.onPause()
        NdmAccount.removeNdmStatusObserver(this)

        MainApp.getInstance().ipDispatch?.apply {
            stopSandPing(SandPinger.SRC_UI_ACTIVE)
            unregisterForDispatchServiceStateChanged(handler)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // MainApp.handleKey gets the first chance; the default handling runs only when it returns
        // false.
        return MainApp.handleKey(this, keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bluetoothExternalDeviceReceiver)
    }

    /**
     * Example: if the switch is checked and newStatus is true, the switch and statistics are left
     * alone, but the summary and registry screen are still refreshed. A missing switch counts as a
     * change, so statistics are updated on that call.
     */
    override fun notifyAccountStatusChanged(newStatus: Boolean) {
        val serviceEnabledPref = mSettingsFragment?.findPreference<SwitchPreferenceCompat>("service_enabled")
        if (serviceEnabledPref == null || serviceEnabledPref.isChecked != newStatus) {
            serviceEnabledPref?.isChecked = newStatus
            StatisticsLogger.getInstance().apply {
                setServiceActivated(newStatus)
                update(12, null, null, null)
            }
        }

        serviceEnabledPref?.setSummary(
            if (newStatus) R.string.preferences_enabled_summary
            else R.string.preferences_disabled_summary
        )

        mSettingsFragment?.findPreference<PreferenceScreen>("preferences_registry")
            ?.apply {
                isEnabled = newStatus
            }

        // Only enabling can prompt, and displayAccountDialog returns at once when an account
        // already exists.
        if (newStatus) {
            displayAccountDialog()
        }
    }

    override fun onRequestLogout() {
        val capabilityManager = CapabilityManager.getInstance(applicationContext)
        // Accounts capable of self lock get a confirmation dialog, whose password comes back
        // through onPasswordEntered. Other accounts log out straight away.
        if (capabilityManager.isSelfLockedAccountCapable()) {
            val dialog = LockedAccountLogoutDialog()
            dialog.show(supportFragmentManager, null)
        } else {
            performLogout()
        }
    }

    override fun onPasswordEntered(password: String?): Boolean {
        // With no current account the left side is null, so only a null password matches.
        val isPasswordValid = NdmAccount.getCurrentNdmAccount()?.password == password

        if (isPasswordValid) {
            performLogout()
        }

        // A wrong password returns false and changes nothing.
        return isPasswordValid
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.tool_bar).apply {
            setSupportActionBar(this)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                title = "${this@SettingsActivity.getString(R.string.activity_label_settings)}"
            }
        }
    }

    private fun startHelpActivity() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    private val bluetoothExternalDeviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // Ignores a null intent and any action other than the two registered in onCreate.
            if (action == null ||
                    action != BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED &&
                    action != BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED) {
                return
            }

            mSettingsFragment?.updateVoiceResponderPrefs()
        }
    }

    /**
     * Set NDM enable/disable state and start MainService.
     */
    fun setServiceActive(active: Boolean) {
        // Nothing happens while the activation error equals OMEGA_SIM_BLOCKED. Otherwise the flag
        // is written and the main service is started, for both enabling and disabling.
        if ("OMEGA_SIM_BLOCKED" != MainApp.getOmegaActivationError())
        {
            OLog.v(TAG, "setting NDM status: $active")
            NdmAccount.setNdmEnabled(active)
            MainApp.getInstance().startMainService()

            // Subscription change listening is registered only when enabling, and only from API 22
            // (LOLLIPOP_MR1) onward.
            if (active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                IdenServiceStateTracker.getInstance()
                    .registerSubscriptionsChangedListener(applicationContext)
            }
        }
    }

    /**
     * Enable/Disable Up Navigation, based on the [activate] state.
     */
    private fun activateAppNavigation(activate: Boolean) {
        // The up arrow and home button are toggled together, matching setupToolbar.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(activate)
            setHomeButtonEnabled(activate)
        }
    }

    /**
     * commitNowAllowingStateLoss runs the transaction synchronously and does not throw if state
     * was already saved.
     */
    private fun replaceFragment(@IdRes containerViewId: Int, fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction().apply {
            replace(containerViewId, fragment, tag)
            commitNowAllowingStateLoss()
        }
    }

    private fun updatePushToTalkStatus() {
        val pushToMeePref = mSettingsFragment?.findPreference<SwitchPreferenceCompat>("service_enabled")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key defaults to true, so the service counts as enabled until it is turned off.
        // Setting the switch first means notifyAccountStatusChanged sees no change and skips
        // statistics whenever the switch exists.
        val isServiceActive = prefs.getBoolean("service_enabled", true)
        pushToMeePref?.isChecked = isServiceActive

        notifyAccountStatusChanged(isServiceActive)
    }

    private fun displayAccountDialog() {
        val currentAccount = AccountHelper.getCurrentAccount(this)
        if (currentAccount != null) {
            return
        }

        BaseDialog(this).apply {
            setTitle(R.string.account_not_configured_title)
            setMessage(R.string.account_not_configured)
            // Yes re-reads the account. If one now exists, it starts that account's auto-login
            // intent with EXTRA_AUTO_LOGIN false and closes settings; otherwise
            // NdmAccount.checkAccount takes over.
            setPositiveButton(R.string.yes_label) { _, _ ->
                AccountHelper.getCurrentAccount(this@SettingsActivity)?.let {
                    val autoLoginIntent = NdmAccount.getAutoLoginIntent(it.name, "com.motorola.ptt", true)
                    autoLoginIntent.putExtra("EXTRA_AUTO_LOGIN", false)

                    this@SettingsActivity.apply {
                        startActivity(autoLoginIntent)
                        finish()
                    }
                    autoLoginIntent
                } ?: NdmAccount.checkAccount(this@SettingsActivity, true, true)
            }
            // No writes the NDM flag directly, without starting the main service as
            // setServiceActive does.
            setNegativeButton(R.string.no_label) { _, _ ->
                OLog.d(TAG, "setting NDM status: false")
                NdmAccount.setNdmEnabled(false)
            }
            showDialog()
        }
    }

    private fun checkForceUpgradeMessage() {
        // Runs only when a force-upgrade instruction string is stored; that string is read back as
        // a serialized CampaignMessage.
        PreferenceManager.getDefaultSharedPreferences(this)
                .getString("preference_config_reg_force_instruction", null)
                ?.let {
            var message: CampaignMessage? = null
            try {
                message = SerializationUtils.fromString(it) as CampaignMessage?
            } catch (ex: ClassNotFoundException) {
                OLog.e(TAG, "Unable to convert force upgrade information into object", ex)
            } catch (ex: IOException) {
                OLog.e(TAG, "Unable to parse force upgrade information", ex)
            }

            // A missing or unreadable message still opens the upgrade screen, with a bare message
            // whose action is FORCE_UPGRADE.
            if (message == null) {
                message = CampaignMessage().apply {
                    action = "FORCE_UPGRADE"
                }
            }

            Intent(this, UpgradeActivity::class.java).apply {
                // Plain assignment, so FLAG_ACTIVITY_NEW_TASK is the only flag set.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }.run {
                putExtra("campaign_message", message as Serializable)
                startActivity(this)
            }
        }
    }

    private fun checkMandatoryPermissions() {
        var deactivate = false
        var askMandatoryPermissions = false

        // Both flags stay false when there is no intent or no extras.
        intent?.let {
            it.extras?.let {
                deactivate = it.getBoolean(EXTRA_DEACTIVATE, false)
                askMandatoryPermissions = it.getBoolean(EXTRA_ASK_MANDATORY_PERMISSIONS, false)
            }

            if (deactivate) {
                it.removeExtra(EXTRA_DEACTIVATE)
            }

            if (askMandatoryPermissions) {
                it.removeExtra(EXTRA_ASK_MANDATORY_PERMISSIONS)
            }

            // Writing the intent back via setIntent keeps the removed extras gone for later reads
            // of intent.
            intent = it
        }

        val minPermMissing = !PermissionManager.hasMandatoryPermissions(this)
        // Example: the extras ask to deactivate, or a mandatory permission is missing. The service
        // is forced off only while the switch is still checked, so repeated resumes do not repeat
        // it.
        if (deactivate || minPermMissing) {
            if (mSettingsFragment?.isServiceEnabledChecked() == true) {
                forceDisableNdmService()
            }
        }

        if (askMandatoryPermissions) {
            // Passes REQUEST_MANDATORY_PERMISSIONS, the code onRequestPermissionsResult acts on.
            PermissionManager.hasMandatoryPermissions(this, REQUEST_MANDATORY_PERMISSIONS)
        }
    }

    private fun forceDisableNdmService() {
        OLog.v(TAG, "Force setting NDM status: false")
        // Updates NDM state first and then the switch, so the two agree.
        setServiceActive(false)
        mSettingsFragment?.setServiceEnabledChecked(false)
    }

    private fun setRequiredReceiversEnabled(enabled: Boolean) {
        val componentName = ComponentName(this, MainReceiver::class.java)
        packageManager.run {
            // Disabling falls back to COMPONENT_ENABLED_STATE_DEFAULT, the manifest's own setting,
            // rather than an explicit disabled state. DONT_KILL_APP keeps the process running.
            setComponentEnabledSetting(componentName, if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        }
    }

    private fun performLogout() {

        // The database work runs on a background thread. Any exception there is logged and logout
        // still runs, posted back to the main thread by onComplete.
        doAsync {
            try {
                val appContext = MainApp.getInstance().applicationContext
                val daoLLUtil = LiveLocationDao()
                val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
                val conversationEventDAO = ConversationEventDAO()
                // Only live locations still active for this dispatch id are deleted; null entries
                // are skipped.
                val activeLLList : List<LiveLocation?> = conversationEventDAO.selectActiveLiveLocationsByAddress(dispatchId, appContext)

                for (liveLocation in activeLLList) {
                    if (liveLocation != null) {
                        daoLLUtil.deleteLiveLocation(liveLocation, appContext, null)
                    }
                }
            } catch (ex: Exception) {
                OLog.e(TAG, "Unable to delete active live locations", ex)
            }
            onComplete {
                logout()
            }
        }
    }

    internal fun logout() {
        OLog.i(TAG, "User is logging out")

        StatisticsLogger.getInstance().update(11, null, null, null)

        // Detached before the account and local data are removed below.
        mUserProfileHeaderFragment?.removeProfileObserver()

        // The clear-token message goes out through the XMPP commands interface before the account
        // is removed and the main service is stopped further down.
        val idenDispatchPhone = MainApp.getInstance().ipDispatch as IdenDispatchPhone
        val xmppRil = idenDispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil
        xmppRil.sendClearFirebaseTokenMessage()

        AccountHelper.removeAccount(this)

        if (MainApp.isMigrationConsidered()) {
            // Reset it when user logs out from the application
            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP)
        }

        // Passing false resets the receiver to its manifest default before local user data is
        // cleared.
        setRequiredReceiversEnabled(false)
        AccountHelper.clearLocalUserData(this)

        try {
            // A failed override reset is logged and does not stop the rest of the teardown.
            AccountOverrides.resetToDefaults(this)
        } catch (ex: Exception) {
            OLog.e(TAG, "Unable to clear any account overrides", ex)
        }

        MainApp.getInstance().stopMainService()

        PushNotificationService.deleteToken()
        ServiceNotificationManager.clearNotification()
        SharingLocationNotificationManager.clearNotification()
        WorkdayNotificationManager.clearNotification()
        TaskNotificationManager.clearNotification()
        EventNotificationManager.clearEventNotification()
        TrackLocationManager.clearTrackLocationStatus(this)

        GeofenceNotificationManager.clearNotification()
        SurveyNotificationManager.clearNotification()

        // Clear battery optimization dialog recognition
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("preference_battery_optimization_dialog", false)
            .apply()

        CapabilityManager.getInstance(this).disableOverrides()

        Intent(this, WelcomeActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK empties the task, so back cannot return to
            // settings after logout; finish then closes this instance.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(this)
        }

        finish()
    }

    /**
     * Called from the handler on state-change messages; it only refreshes the header.
     */
    fun onServiceStatusChanged() {
        mUserProfileHeaderFragment?.updateServiceStatus()
    }

    companion object {
        const val TAG = "SettingsActivity"

        const val USER_PROFILE_HEADER_FRAGMENT_TAG = "UserProfileHeaderFragment"
        const val SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT_TAG"

        const val EXTRA_DEACTIVATE = "EXTRA_DEACTIVATE"
        const val EXTRA_ASK_MANDATORY_PERMISSIONS = "EXTRA_ASK_MANDATORY_PERMISSIONS"

        /**
         * Shared by the permission request in checkMandatoryPermissions and the result check in
         * onRequestPermissionsResult.
         */
        const val REQUEST_MANDATORY_PERMISSIONS = 100
    }
}
