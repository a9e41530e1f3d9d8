/*
 * Builds the app's settings screen from an XML preference resource and removes entries that the
 * account's capabilities, feature flags or the platform level do not support. It wires clicks and
 * value changes to dialogs, system screens and the dispatch and service layers. Shortcut, PTT key
 * and battery entries are configured once, when the preferences are created. The other entries are
 * looked up and configured again on every onResume. A SharedPreferences listener, registered in
 * onViewCreated and removed in onDestroyView, keeps summaries and switch states in step with
 * stored values. The handles for the service switch, battery switch and PTT key live in the
 * companion object, so every instance of the fragment shares them.
 */
package com.motorola.ptt.settings.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.MainService
import com.motorola.ptt.R
import com.motorola.ptt.about.AboutActivity
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.call.CallUtils
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.input.InputManager
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.util.AccountUtils
import com.motorola.ptt.util.AppUtils
import com.motorola.ptt.util.BluetoothUtils
import com.motorola.ptt.util.PttUtils
import java.util.concurrent.TimeUnit

/**
 * Must be attached to a SettingsActivity for the service and logout paths to reach the host.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Assigned in onViewCreated, so it is still null while onCreatePreferences runs; readers fall
     * back to their defaults in that window.
     */
    private var sharedPreferences: SharedPreferences? = null

    private var rootPreferences: PreferenceScreen? = null
    private var ringtonePreferences: Preference? = null
    private var recordPref: Preference? = null
    private var crowdSilentPreference: Preference? = null

    private var logoutPreference: Preference? = null
    private var aboutPreference: Preference? = null
    private var helpPreference: Preference? = null
    private var ringtoneDurationPreferences: Preference? = null
    private var mobilePreference: Preference? = null
    private var wifiPreference: Preference? = null
    private var pttVoiceRecorderPreference: Preference? = null
    private var autoVoiceNotePref: Preference? = null

    private var wifiOnlyPreference: SwitchPreferenceCompat? = null
    private var roamingPreference: SwitchPreferenceCompat? = null

    private var ipDispatch: Dispatch? = null
    /**
     * Defaults to "#0" and is rebuilt on each resume from the account's talkgroup id; it is the
     * group rejoined when talkgroup silence is turned off.
     */
    private var talkGroupIdInAccount = "#0"
    private var mainServiceBinder: MainService.MainServiceBinder? = null
    private var talkGroupSilentPreference: Preference? = null
    private var callSoundVibrationCategory: PreferenceCategory? = null
    private var mediaDownloadCategory: PreferenceCategory? = null
    private var usabilityCategory: PreferenceCategory? = null

    /**
     * Unregisters the same listener object that onViewCreated registered; identity must match for
     * the removal to take effect. It is skipped once the fragment has no context.
     */
    private fun removeSharedPrefsListener() {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).
                unregisterOnSharedPreferenceChangeListener(sharedPrefsChangeListener)
        }
    }

    /**
     * Runs before onViewCreated, so the PTT summary built here reads a null sharedPreferences,
     * matches no stored key and shows the volume label until onResume recomputes it.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        handleShortcutsClick()
        setupPttButtonClick()
        setupBatteryOptimizationChange()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootPreferences = findPreference("settings_screen")
        callSoundVibrationCategory = findPreference("preferences_cat_call_sound_vibration")
        mediaDownloadCategory = findPreference("preferences_cat_media_download")
        usabilityCategory = findPreference("preferences_cat_usability")

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Paired with removeSharedPrefsListener in onDestroyView. Every stored change made while
        // the view exists, including this fragment's own writes, comes back through the listener.
        sharedPreferences?.
            registerOnSharedPreferenceChangeListener(sharedPrefsChangeListener)
    }

    /**
     * Reloads the dispatch, service binder and account talkgroup on each resume, then redoes the
     * per-entry setup. An entry removed on an earlier pass is no longer found, so its removal
     * becomes a no-op.
     */
    override fun onResume() {
        super.onResume()

        ipDispatch = MainApp.getInstance().ipDispatch
        mainServiceBinder = MainApp.getInstance().mainServiceBinder
        talkGroupIdInAccount = "#" + PttUtils.getNdmAccountTgId()

        setupService()
        setupRingtone()
        setupRingtoneDuration()
        setupRecordPtt()
        setupTalkGroup()
        setupCrowd()

        setupAbout()
        setupHelp()
        setupLogout()

        // Called before the mobile and Wi-Fi summaries are built, because both read the helper's
        // shared item list.
        activity?.let {
            MediaOptionsDownloadHelper.setAllOptionsMedia(it)
        }
        setupMobileDownload()
        setupWifiDownload()

        setupRoamingPtt()
        setupWifiOnly()

        updatePttButtonSummary()
        setupPttVoiceResponder()
        updateBatteryOptimizationState()

        setupAutoVoiceNote()

        // Runs after every setup step so that the handles it removes have already been looked up
        // in this pass.
        if (CapabilityManager.getInstance(activity).isSelfLockedAccountCapable) {
            removeOptionsForLockedAccount()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        removeSharedPrefsListener()
    }

    /**
     * The value returned decides whether the switch keeps the new state. False rejects the toggle
     * and leaves both the stored value and the checkmark unchanged.
     */
    private var onPreferenceChangeListener: Preference.OnPreferenceChangeListener =
        Preference.OnPreferenceChangeListener { _, newValue ->
            val engage = newValue as Boolean
            AnalyticsWrapper.logServiceClickedAction(engage)
            handleServiceChange(engage)
        }

    private fun setupService() {
        serviceEnabledSwitch = findPreference("service_enabled")

        // Inside run, the bare listener names would resolve to the switch's own properties, so the
        // fragment's fields are qualified with this@SettingsFragment.
        serviceEnabledSwitch?.run {
            onPreferenceChangeListener = this@SettingsFragment.onPreferenceChangeListener
            onPreferenceClickListener = this@SettingsFragment.sharedPrefsClickListener
            isEnabled = canEnableServiceSwitch()
        }
    }

    private fun setupRingtone() {
        ringtonePreferences = findPreference("preferences_ringtone")
        // Tone id 0, or a missing key, selects the default label. Any other id is formatted into
        // the tone string, for example 3 gives the ringtone_value text with 3.
        val ringTone = sharedPreferences?.getInt("alerttoneId", 0)

        ringtonePreferences?.summary =
            if (ringTone == 0) {
                getString(R.string.preferences_settings_default)
            } else {
                String.format(
                    getString(R.string.preferences_ringtone_value),
                    ringTone
                )
            }
    }

    private fun setupRingtoneDuration() {
        ringtoneDurationPreferences = findPreference("preferences_ringtone_timeout")
        // The stored value is in milliseconds and is truncated to whole minutes. For example,
        // 60000 gives 1 and the singular plural, while 90000 also gives 1.
        val durationProduct = sharedPreferences?.getInt("alertdurationId", DEFAULT_DURATION)

        durationProduct?.let {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(durationProduct.toLong())
            ringtoneDurationPreferences?.summary =
                context?.resources?.getQuantityString(
                    R.plurals.settings_minutes, minutes.toInt(), minutes
                )
        }
    }

    private fun setupRecordPtt() {
        recordPref = findPreference("preference_record_ptt")

        // Both a context and the record capability are needed. Otherwise the entry is dropped from
        // its category.
        val preferencesWithRecordPtt = context != null &&
            CapabilityManager.getInstance(activity).isSelfRecordPttCapable

        if (preferencesWithRecordPtt) {
            recordPref?.let {
                it.summary = CallUtils.getPreferredPttLabel(context)
            }
            return
        }

        removePreferenceFrom(recordPref, callSoundVibrationCategory)
    }

    private fun setupTalkGroup() {
        talkGroupSilentPreference = findPreference("preferences_talkgroup")
        // Drops the talkgroup-silence entry when the talkgroup feature is off.
        if (!MainApp.isTalkGroupFeatureOn()) {
            removePreferenceFrom(talkGroupSilentPreference, callSoundVibrationCategory)
        }
    }

    private fun setupCrowd() {
        crowdSilentPreference = findPreference("preferences_crowd")
        // Crowd silence is shown only to accounts with crowd-call capability.
        if (!CapabilityManager.getInstance(activity).isSelfCrowdCallCapable) {
            removePreferenceFrom(crowdSilentPreference, callSoundVibrationCategory)
        }
    }

    private fun setupHelp() {
        helpPreference = findPreference("preference_help")
        helpPreference?.onPreferenceClickListener = sharedPrefsClickListener
    }

    private fun setupAbout() {
        aboutPreference = findPreference("preference_about")
        aboutPreference?.onPreferenceClickListener = sharedPrefsClickListener
    }

    private fun setupLogout() {
        logoutPreference = findPreference("preference_log_out")
        logoutPreference?.onPreferenceClickListener = sharedPrefsClickListener
    }

    /**
     * The toggle succeeds only when there is a host activity, no subscription error and the
     * mandatory permissions are granted. On failure the host is told the service is inactive and
     * the switch is disabled. A true result persists "service_enabled", and the change listener
     * then recomputes whether the switch may stay enabled.
     */
    private fun handleServiceChange(engage: Boolean): Boolean {
        var result = false
        val hasMandatoryPermissions =
            PermissionManager.hasMandatoryPermissions(activity, 100)
        val activity = activity
        if (activity != null) {
            if (!AccountUtils.hasSubscriptionError(requireActivity()) &&
                    hasMandatoryPermissions
            ) {
                (activity as SettingsActivity?)?.setServiceActive(engage)
                serviceEnabledSwitch?.isEnabled = engage
                result = true
            } else {
                (activity as SettingsActivity?)?.setServiceActive(false)
                serviceEnabledSwitch?.isEnabled = false
            }
        }
        return result
    }

    private fun handleServiceClick() {
        // A blocked SIM forces the switch off and shows the app's blocked-SIM dialog.
        if (MainApp.getOmegaActivationError() == "OMEGA_SIM_BLOCKED") {
            serviceEnabledSwitch?.isChecked = false
            MainApp.showSimBlockedDialog()
        }
        // Every tap disables the switch and re-enables it after DELAY_DURATION (2000 ms), so rapid
        // repeated taps are ignored in that window.
        serviceEnabledSwitch?.isEnabled = false
        Handler().postDelayed({ serviceEnabledSwitch?.isEnabled = true }, DELAY_DURATION)
    }

    /**
     * Same summary rule as setupRingtone, but for the key reported by the change listener.
     */
    private fun handleRingtoneChange(key: String) {
        val ringTone = sharedPreferences?.getInt(key, 0)
        ringtonePreferences?.summary =
            if (ringTone == 0) {
                getString(R.string.preferences_settings_default)
            } else {
                String.format(
                    getString(R.string.preferences_ringtone_value),
                    ringTone
                )
            }
    }

    private fun handleRingtoneDurationChange(key: String) {
        sharedPreferences?.getInt(key, DEFAULT_DURATION)?.let {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(it.toLong())
            ringtoneDurationPreferences?.summary =
                context?.resources?.getQuantityString(
                    R.plurals.settings_minutes, minutes.toInt(), minutes
                )
        }
    }

    private fun handleSilenceCrowdChange(key: String) {
        val isActive = sharedPreferences?.getBoolean(key, false)
        // Masks incoming crowd calls when silence is on and unmasks them when it is off. A missing
        // key reads as false, which unmasks.
        isActive?.let { ipDispatch?.maskServices(ServiceMask.INCOMING_CROWD_CALL, it, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE) }
    }

    /**
     * Silence on: the dispatch setting is updated and the client joins "#0". Silence off: it
     * rejoins the account group, for example "#5" for account talkgroup 5. The NDM settings are
     * then stored and refreshed with the same flag.
     */
    private fun handleSilenceTalkGroupChange(key: String) {
        val isActive = sharedPreferences?.getBoolean(key, false)
        isActive?.let {
            ipDispatch?.setTalkgroupSilentSetting(it)

            val joinDefault = if (it) "#0" else talkGroupIdInAccount
            mainServiceBinder?.joinGroup(joinDefault, true)

            NdmSettings.getInstance(activity).isTalkgroupSilent = it
            NdmSettings.getInstance(activity).refresh()
        }
    }

    /**
     * Needs image capability (self or crowd) and file capability (self or crowd). For example, an
     * image-only account returns false, and both media download entries are removed.
     */
    private fun isFileAndImageCapable(): Boolean {
        val capabilityManager = CapabilityManager.getInstance(activity)
        val imagesCapable = capabilityManager.isSelfImageCapable ||
                            capabilityManager.isSelfCrowdImageCapable
        val filesCapable = capabilityManager.isSelfFileCapable ||
                           capabilityManager.isSelfCrowdFileCapable

        return imagesCapable && filesCapable
    }

    private fun setupMobileDownload() {
        mobilePreference = findPreference("preferences_media_using_mobile_data")
        // The summary is read from the helper with network flag 1. Clicking opens the checkbox
        // dialog for mobile data.
        if (isFileAndImageCapable()) {
            activity?.let {
                mobilePreference?.summary =
                    MediaOptionsDownloadHelper.getOptionSelectedText(it, 1)
            }
            mobilePreference?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    handleMobileDownloadClick()
                    true
                }
        } else {
            removePreferenceFrom(mobilePreference, mediaDownloadCategory)
        }
    }

    /**
     * Does nothing unless both the entry and its category exist, so it can be called on every
     * resume after the entry is gone.
     */
    private fun removePreferenceFrom(preference: Preference?, preferenceCategory: PreferenceCategory?) {
        if (preference != null && preferenceCategory != null) {
            preferenceCategory.removePreference(preference)
        }
    }

    private fun setupWifiDownload() {
        wifiPreference = findPreference("preferences_media_using_wifi")
        // Mirrors setupMobileDownload with network flag 2 for Wi-Fi.
        if (isFileAndImageCapable()) {
            activity?.let {
                wifiPreference?.summary =
                    MediaOptionsDownloadHelper.getOptionSelectedText(it, 2)
            }
            wifiPreference?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    handleWifiDownloadClick()
                    true
                }
        } else {
            removePreferenceFrom(wifiPreference, mediaDownloadCategory)
        }
    }

    private fun setupRoamingPtt() {
        roamingPreference = findPreference("preferences_data_roaming_flag")
        roamingPreference?.let {
            // Re-syncs the checkmark from storage, defaulting to off, then accepts every change
            // while showing a warning.
            it.isChecked = sharedPreferences?.getBoolean("preferences_data_roaming_flag", false) ?: false
        }
        roamingPreference?.setOnPreferenceChangeListener { _: Preference?, _: Any? ->
            handleRoamingPttChange()
            true
        }
    }

    private fun setupWifiOnly() {
        wifiOnlyPreference = findPreference("preferences_wifi_only")
        wifiOnlyPreference?.let {
            // Same pattern as roaming, for the Wi-Fi-only switch.
            it.isChecked = sharedPreferences?.getBoolean("preferences_wifi_only", false) ?: false
        }
        wifiOnlyPreference?.setOnPreferenceChangeListener { _: Preference?, _: Any? ->
            handleWifiOnlyChange()
            true
        }
    }

    /**
     * Lists the helper's shared items with one checkbox each. A box is ticked when the item's
     * settings contain the networkType bit. Edits change the in-memory items only; nothing is
     * stored until Save.
     */
    private fun prepareViewMediaDialog(
        title: Int,
        networkType: Int,
        preference: Preference
    ) {
        val baseAdapter: ArrayAdapter<*> =
            object : ArrayAdapter<ContentTransferItem>(
                requireActivity(),
                R.layout.item_media_settings,
                MediaOptionsDownloadHelper.items
            ) {
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val item: ContentTransferItem = MediaOptionsDownloadHelper.items[position]
                    val view: View

                    // convertView is ignored, so a new row is inflated for every call.
                    val inflater = LayoutInflater.from(requireActivity())
                    val viewHolder: ViewHolder
                    viewHolder = ViewHolder()
                    view = inflater.inflate(R.layout.item_media_settings, parent, false)
                    viewHolder.checkBox = view.findViewById(R.id.check_box)
                    view.tag = viewHolder

                    viewHolder.checkBox?.text = item.name
                    // For example, settings 3 with networkType 1 gives 3 and 1, which is 1, so the
                    // box is ticked.
                    viewHolder.checkBox?.isChecked = (item.settings and networkType) != 0

                    // Set after isChecked, so filling the row does not fire it. Unticking clears
                    // only this bit, for example 3 and the inverse of 1 gives 2; ticking sets it
                    // with or.
                    viewHolder.checkBox?.setOnCheckedChangeListener { _, isChecked ->
                        val checkValue = if (isChecked) {
                            item.settings or networkType
                        } else {
                            item.settings and networkType.inv()
                        }
                        item.settings = checkValue
                    }

                    return view
                }

                inner class ViewHolder {
                    var checkBox: CheckBox? = null
                }
            }

        createDownloadDialog(
            title,
            baseAdapter,
            networkType,
            preference
        )
    }

    /**
     * Save writes each item's settings under its own preference key, applies the edit
     * asynchronously and refreshes the entry's summary for this network type. Cancel writes
     * nothing.
     */
    private fun createDownloadDialog(
        title: Int,
        baseAdapter: ListAdapter,
        networkType: Int,
        preference: Preference
    ) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(title)
        // A null click listener means tapping a row does nothing beyond its own checkbox.
        builder.setAdapter(baseAdapter, null)
        builder.setPositiveButton(
            R.string.save_label
        ) { _, _ ->
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                activity
            )
            val sharedPreferencesEditor = defaultSharedPreferences.edit()
            MediaOptionsDownloadHelper.items.forEach {
                sharedPreferencesEditor.putInt(
                    it.preferenceKey,
                    it.settings
                )
            }
            sharedPreferencesEditor.apply()

            preference.summary =
                MediaOptionsDownloadHelper.getOptionSelectedText(
                    requireContext(),
                    networkType
                )
        }
        builder.setNegativeButton(R.string.cancel_label, null)
        // Runs on every dismissal, after Save or Cancel, and calls the helper's
        // setAllOptionsMedia.
        builder.setOnDismissListener { MediaOptionsDownloadHelper.setAllOptionsMedia(requireContext()) }
        builder.show()
    }

    // Network type flags: 1 = mobile data, 2 = Wi-Fi
    private fun handleMobileDownloadClick() {
        // The network type flags are passed as 1 for mobile and 2 for Wi-Fi, matching the item bit
        // masks.
        mobilePreference?.let {
            prepareViewMediaDialog(
                R.string.preferences_using_mobile,
                1,
                it
            )
        }
    }

    fun handleWifiDownloadClick() {
        wifiPreference?.let {
            prepareViewMediaDialog(
                R.string.preferences_using_wifi,
                2,
                it
            )
        }
    }

    /**
     * Runs from the change listener before the new state is applied, so an unchecked switch means
     * roaming is being turned on.
     */
    fun handleRoamingPttChange() {
        roamingPreference?.let { preference ->
            if (!preference.isChecked) {
                SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_ROAMING_PTT_ACTIVATED)?.let {
                    it.show(parentFragmentManager, null)
                }
            } else {
                SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_ROAMING_PTT_DEACTIVATED)?.let {
                    it.show(parentFragmentManager, null)
                }
            }
        }
    }

    /**
     * isChecked still holds the old state here. Checked means Wi-Fi-only is being turned off,
     * which triggers the mobile network warning. Unchecked means it is being turned on.
     */
    fun handleWifiOnlyChange() {
        wifiOnlyPreference?.let { preference ->
            val context = context

            context?.let {
                if (preference.isChecked) {
                    SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_MOBILE_NETWORK)?.let {
                        it.show(parentFragmentManager, null)
                    }
                } else {
                    val contentResolver = context.contentResolver
                    // The system default sleep policy is used when none is stored. Any policy
                    // other than NEVER triggers the sleep-policy warning; NEVER only logs.
                    var values = Settings.Global.WIFI_SLEEP_POLICY_DEFAULT
                    values = Settings.Global.getInt(
                        contentResolver,
                        Settings.Global.WIFI_SLEEP_POLICY,
                        values
                    )

                    if (Settings.Global.WIFI_SLEEP_POLICY_NEVER != values) {
                        SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_WIFI_SLEEP_POLICY)?.let {
                            it.show(parentFragmentManager, null)
                        }
                    } else {
                        OLog.i(
                            TAG,
                            " it was not possible to define only the wifi.\nVerfify sleep policy $values"
                        )
                    }
                }
            }
        }
    }

    /**
     * The shortcut entry is visible when the device has a dedicated PTT button or the stored
     * headset flag is true. The listener reruns this whenever that flag changes.
     */
    fun handleShortcutsClick() {
        val shouldShowShortcuts = PreferenceManager
        .getDefaultSharedPreferences(context).getBoolean("preference_headset_is_plugged", false)
        val shortcuts = findPreference<Preference?>("button_shortcut")

        shortcuts?.isVisible = InputManager.getInstance().hasDedicatedPttButton() || shouldShowShortcuts
    }

    fun handlePttButtonClick() {
        val context = context
        context?.let {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle(getString(R.string.preferences_ptt_key_title))
            // The list position is used directly as the index into the values array, so the label
            // and value arrays must share order with the PPT_ constants. Camera and screen choices
            // also show a warning.
            alertDialogBuilder.setItems(R.array.preferences_ptt_key_no_native_labels) { _, which ->
                when (which) {
                    PPT_VOLUME_ITEM_INDEX -> setPttButtonKeyFrom(PPT_VOLUME_ITEM_INDEX)
                    PPT_CAMERA_ITEM_INDEX -> {
                        setPttButtonKeyFrom(PPT_CAMERA_ITEM_INDEX)
                        inflateDialog(R.string.ptt_camera_button_warning_title, R.string.ptt_camera_button_warning_desc)
                    }
                    PPT_SCREEN_ITEM_INDEX -> {
                        setPttButtonKeyFrom(PPT_SCREEN_ITEM_INDEX)
                        inflateDialog(R.string.ptt_touch_button_warning_title, R.string.ptt_touch_button_warning_desc)
                    }
                }
            }
            alertDialogBuilder.show()
        }
    }

    /**
     * Only acts on API 23 and later. If the app is battery-optimized, a dialog offers the per-app
     * exemption request. Otherwise the system optimization list opens directly.
     */
    fun handleBatteryOptimizationChange() {
        context?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (AppUtils.isOptimizingBattery(it)) {
                        val baseDialog = BaseDialog(it)
                        baseDialog.setTitle(R.string.battery_opt_dlg_title)
                        baseDialog.setDescription(R.string.battery_opt_dlg_message)
                        baseDialog.setNegativeButton(R.string.cancel_label) {
                            di: DialogInterface, _ ->
                            di.dismiss()
                        }
                        baseDialog.setPositiveButton(R.string.battery_opt_dlg_ok_btn) {
                            di: DialogInterface, _ ->
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            // Builds a "package:" URI carrying this app's package name, which the
                            // exemption request requires.
                            intent.data = Uri.fromParts(URI_SCHEME, it.packageName, null)
                            startActivity(intent)

                            di.dismiss()
                        }
                        // Refreshes the switch on any dismissal, so it reflects whatever the user
                        // chose in the system screen or the dialog.
                        baseDialog.setOnDismissListener {
                            updateBatteryOptimizationState()
                        }

                        baseDialog.create()
                        baseDialog.showDialog()
                    } else {
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                }
            }
    }

    private fun handleAboutClick() {
        startActivity(Intent(activity, AboutActivity::class.java))
    }

    private fun handleHelpClick() {
        startActivity(Intent(activity, HelpActivity::class.java))
    }

    /**
     * A non-cancelable confirmation; only the buttons close it. The safe cast means logout is
     * requested only when the host is a SettingsActivity.
     */
    private fun handleLogoutClick() {
        val baseDialog = BaseDialog(requireActivity())
        baseDialog.setTitle(R.string.preferences_erase_data_and_logout)
        baseDialog.setDescriptionSpanned(
            HtmlCompat.fromHtml(getString(R.string.preferences_erase_data_and_logout_dialog), HtmlCompat.FROM_HTML_MODE_LEGACY)
        )
        baseDialog.setPositiveButton(R.string.talkback_send_btn) { _, _ ->
            (requireActivity() as? SettingsActivity)?.onRequestLogout()
        }
        baseDialog.setNegativeButton(R.string.cancel_label) { di, _ ->
            di.dismiss()
        }
        baseDialog.setCancelable(false)
        baseDialog.setNegativeColor(R.color.moto_btn_textcolor_disabled)
        baseDialog.setPositiveColor(R.color.erase_data_and_log_out)
        baseDialog.showDialog()
    }

    /**
     * Routes stored changes by key to the matching refresh. Keys with no branch, including a null
     * key, are ignored.
     */
    private val sharedPrefsChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "alertdurationId" -> handleRingtoneDurationChange(key)
                "preferences_crowd" -> handleSilenceCrowdChange(key)
                "preferences_talkgroup" -> handleSilenceTalkGroupChange(key)
                "alerttoneId" -> handleRingtoneChange(key)
                "preferences_ptt_key" -> updatePttButtonSummary()
                "preferences_data_roaming_flag" -> {
                    sharedPreferences?.let {
                        roamingPreference?.isChecked = it.getBoolean("preferences_data_roaming_flag", false)
                    }
                }
                "preferences_wifi_only" -> {
                    sharedPreferences?.let {
                        wifiOnlyPreference?.isChecked = it.getBoolean("preferences_wifi_only", false)
                    }
                }
                "preference_headset_is_plugged" -> handleShortcutsClick()
                "service_enabled" -> {
                    // Recomputes whether the switch may be enabled and adds it back to the root
                    // screen, where the locked-account path may have removed it.
                    serviceEnabledSwitch?.isEnabled = canEnableServiceSwitch()
                    rootPreferences?.addPreference(serviceEnabledSwitch)
                }
                "preference_subscription_pending" -> {
                    // A subscription error disables the service switch.
                    serviceEnabledSwitch?.isEnabled = !AccountUtils.hasSubscriptionError(requireActivity())
                }
            }
        }

    /**
     * The service switch is removed only when it is currently checked. The silence, Wi-Fi-only and
     * roaming entries are removed unconditionally.
     */
    private fun removeOptionsForLockedAccount() {
        if (serviceEnabledSwitch?.isChecked == true) {
            serviceEnabledSwitch?.let { rootPreferences?.removePreference(it) }
        }

        removePreferenceFrom(talkGroupSilentPreference, callSoundVibrationCategory)
        removePreferenceFrom(crowdSilentPreference, callSoundVibrationCategory)
        removePreferenceFrom(wifiOnlyPreference, mediaDownloadCategory)
        removePreferenceFrom(roamingPreference, mediaDownloadCategory)
    }

    /**
     * Returns false when there is a subscription error or the account is locked, and true
     * otherwise. It throws if the fragment has no context.
     */
    private fun canEnableServiceSwitch(): Boolean {
        val context: Context = requireContext()

        return when {
            AccountUtils.hasSubscriptionError(context) -> {
                return false
            }
            CapabilityManager.getInstance(context).isSelfLockedAccountCapable -> {
                return false
            }
            else -> true
        }
    }

    fun updateVoiceResponderPrefs() {
        secondaryPTTAddress?.isVisible = BluetoothUtils.isPttDevicePaired()
    }

    /**
     * Returns null when the switch has not been looked up.
     */
    fun isServiceEnabledChecked(): Boolean? {
        return serviceEnabledSwitch?.isChecked
    }

    fun setServiceEnabledChecked(value: Boolean) {
        serviceEnabledSwitch?.isChecked = value
    }

    /**
     * One listener shared by several entries, routed by key. It always reports the click as
     * handled.
     */
    private var sharedPrefsClickListener: Preference.OnPreferenceClickListener =
        Preference.OnPreferenceClickListener {
            when (it.key) {
                "preference_help" -> handleHelpClick()
                "preference_about" -> handleAboutClick()
                "preference_log_out" -> handleLogoutClick()
                "service_enabled" -> handleServiceClick()
            }
            true
        }

    fun setupPttButtonClick() {
        // Stored in the companion, so the summary refreshes in updatePttButtonSummary reach the
        // most recently set-up entry.
        pushToTalk = findPreference<Preference?>("preference_push_to_talk")
        pushToTalk?.run {
            summary = getPttPreferenceSummary()
            onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    handlePttButtonClick()
                    true
                }
        }
    }

    private fun setupBatteryOptimizationChange() {
        // The battery entry is configured only on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryOptimization =
                findPreference("preferences_battery_optimization")
            batteryOptimization?.run {
                updateBatteryOptimizationState()
                onPreferenceClickListener =
                    Preference.OnPreferenceClickListener {
                        handleBatteryOptimizationChange()
                        true
                    }
            }
        } else {
            removePreferenceFrom(batteryOptimization, usabilityCategory)
        }
    }

    private fun inflateDialog(titleId: Int, descId: Int) {
        context?.let {
            val baseDialog = BaseDialog(it)
            baseDialog.setTitle(titleId)
            baseDialog.setDescription(descId)
            baseDialog.setPositiveButton(R.string.ok_label) {
                di: DialogInterface, _ ->
                di.dismiss()
            }
            baseDialog.showDialog()
        }
    }

    /**
     * Sets the switch from the actual optimization state and picks the enabled or disabled
     * summary, both formatted with the app name.
     */
    fun updateBatteryOptimizationState() {
        context?.let {
            val isOptimized = AppUtils.isOptimizingBattery(it)
            batteryOptimization?.run {
                isChecked = isOptimized
                summary =
                    getString(if (isOptimized)
                        R.string.preferences_battery_optmization_summary_enabled else
                        R.string.preferences_battery_optmization_summary_disabled,
                              getString(R.string.app_name))
            }
        }
    }

    /**
     * which must be a valid index into the values array. Writing the key triggers the
     * "preferences_ptt_key" listener branch, which refreshes the summary.
     */
    fun setPttButtonKeyFrom(which: Int) {
        context?.run {
            val keyVal = resources.getStringArray(
                R.array.preferences_ptt_key_no_native_values)[which]

            this@SettingsFragment.sharedPreferences?.
                edit()?.
                putString("preferences_ptt_key", keyVal)?.apply()
        }
    }

    /**
     * Finds the stored key's position in the values array, defaulting to the first value. Position
     * 1 gives the camera title and 2 the touch title. Position 0, or no match, keeps the volume
     * label.
     */
    private fun getPttPreferenceSummary(): String? {
        var summary = getString(R.string.preferences_increase_volume)

        context?.run {
            val value = this@SettingsFragment.sharedPreferences?.getString(
                "preferences_ptt_key",
                resources.getStringArray(R.array.preferences_ptt_key_no_native_values)[0])
            val keysVal = resources.getStringArray(R.array.preferences_ptt_key_no_native_values)

            for ((index, it) in keysVal.withIndex()) {
                if (it == value) {
                    summary = when (index) {
                        PPT_VOLUME_ITEM_INDEX -> summary
                        PPT_CAMERA_ITEM_INDEX -> getString(R.string.ptt_camera_button_warning_title)
                        PPT_SCREEN_ITEM_INDEX -> getString(R.string.ptt_touch_button_warning_title)
                        else -> summary
                    }
                break
                }
            }
        }
        return summary
    }

    private fun updatePttButtonSummary() {
        pushToTalk?.summary = getPttPreferenceSummary()
    }

    /**
     * Either the source or target flag being 1 shows the offline PTT summary; otherwise the
     * summary reads "never". Missing keys read as 0.
     */
    private fun setupAutoVoiceNote() {
        autoVoiceNotePref = findPreference("preference_send_auto_voice_note")
        val local = sharedPreferences?.getInt("preference_source_auto_voice_note", 0)
        val remote = sharedPreferences?.getInt("preference_target_auto_voice_note", 0)

        autoVoiceNotePref?.summary =
            if (local == 1 ||
                remote == 1) {
                getString(R.string.preferences_settings_offline_ptt_summary)
            } else {
                getString(R.string.preferences_settings_never)
            }
    }

    private fun setupPttVoiceResponder() {
        pttVoiceRecorderPreference = findPreference("preference_secondary_ptt_address")

        val isPaired = BluetoothUtils.isPttDevicePaired()
        // The secondary PTT address entry is visible only while a PTT Bluetooth device is paired.
        pttVoiceRecorderPreference?.isVisible = isPaired
    }

    companion object {
        const val TAG = "SettingsFragment"

        /**
         * List positions in the PTT key arrays; the dialog and the summary both rely on this
         * order.
         */
        const val PPT_VOLUME_ITEM_INDEX = 0
        const val PPT_CAMERA_ITEM_INDEX = 1
        const val PPT_SCREEN_ITEM_INDEX = 2

        const val URI_SCHEME = "package"
        /**
         * One minute in milliseconds, used when no alert duration is stored.
         */
        const val DEFAULT_DURATION = 60 * 1000
        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment().apply {
                arguments = Bundle()
            }
        }

        /**
         * Companion-level, so the value is shared by all instances and overwritten by each setup
         * call. Code outside this class can read it.
         */
        internal var serviceEnabledSwitch: SwitchPreferenceCompat? = null
        private var batteryOptimization: SwitchPreferenceCompat? = null
        private var pushToTalk: Preference? = null

        private var secondaryPTTAddress: PreferenceScreen? = null

        /**
         * Milliseconds the service switch stays disabled after a tap.
         */
        const val DELAY_DURATION = 2000L
    }
}
