/*
 * Shows a software-update campaign message, passed as a serialized CampaignMessage in the
 * launching intent, as an alert dialog whose body is the message's HTML instructions rendered in a
 * WebView. The dialog is rebuilt from the current intent in each onResume and dismissed in
 * onPause. The campaign action decides the dialog's form: FORCE_UPGRADE makes it non-cancelable,
 * while WARN and INFO also cancel their matching status notification. The upgrade button either
 * opens the link in another app or, for links matching the download pattern, starts an in-app
 * download once install permission is granted. A shared-preference listener closes the screen when
 * the forced-instruction preference is removed.
 */
package com.motorola.ptt

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.motorola.ptt.campaign.CampaignMessage
import com.motorola.ptt.campaign.CampaignMessagesDAO
import com.motorola.ptt.download.NewVersionDownloader
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult.MessageType
import com.motorola.ptt.frameworks.logger.OLog

import org.jetbrains.anko.doAsync

class UpgradeActivity : BaseActivity(), DialogInterface.OnDismissListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Dialog from the latest onResume, null until one is shown; the preference listener, the
     * upgrade button and onPause all act on it.
     */
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unregistered in onDestroy, so the listener lasts for the activity's whole life.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Closes the screen only when the forced-instruction key changes and now reads as null,
     * meaning it was removed; if no dialog has been shown yet, the let block is skipped and the
     * activity stays.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == "preference_config_reg_force_instruction"
            && sharedPreferences.getString("preference_config_reg_force_instruction",
                null) == null)  {
            alertDialog?.let {
                it.dismiss()
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Stays null when the link is missing or not a valid URL, so any upgrade button added
        // later just closes the dialog.
        var positiveListener = null as DialogInterface.OnClickListener?

        val campaignMessage = intent.getSerializableExtra("campaign_message") as CampaignMessage
        val upgradeLink = campaignMessage.upgradeLink
        val action = campaignMessage.action
        val type = campaignMessage.type
        val instruction = campaignMessage.instructions
        val message = campaignMessage.title
        val messageId = campaignMessage.messageId

        val webView = WebView(this)

        if (upgradeLink != null && URLUtil.isValidUrl(upgradeLink)) {
            val uri = Uri.parse(upgradeLink)
            val preference = PreferenceManager.getDefaultSharedPreferences(this)
            // Read once per onResume, so a click uses the download flag as it was when the dialog
            // was built, not as it is at click time.
            val isDownloading = preference.getBoolean("is_downloading_force_upgrade", false)
            positiveListener = DialogInterface.OnClickListener { _, _ ->
                if (portalRegex.containsMatchIn(upgradeLink)) {
                    if (isDownloading) {
                        val toast = Toast.makeText(this, R.string.download_ongoing, Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        // Acts through the current dialog so that dismiss() below closes it; does
                        // nothing if no dialog is stored.
                        alertDialog?.run {
                            // Below API 23 the link is handed to an ACTION_VIEW activity, and the
                            // catch logs failures such as no app handling it.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                try {
                                    if (URLUtil.isValidUrl(upgradeLink)) {
                                        val target = Intent(Intent.ACTION_VIEW)
                                        target.data = Uri.parse(upgradeLink)
                                        startActivity(target)
                                    }
                                } catch (e: Exception) {
                                    OLog.e(TAG, "Couldn't parse URL: $upgradeLink \n Error: $e")
                                }
                            } else if (hasInstallPermission()) {
                                // With permission, the download starts and both the dialog and the
                                // activity close.
                                NewVersionDownloader(this@UpgradeActivity, upgradeLink,
                                    MainApp.getInstance()).startDownload(upgradeLink)
                                dismiss()
                                finish()
                            } else {
                                // Without permission, opens the system screen for allowing
                                // installs from unknown sources; on return, onResume shows a fresh
                                // dialog.
                                val packageURI = Uri.parse("package:com.motorola.mototalk")
                                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI))
                            }
                        }
                    }
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the link itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Open all the URL in a different Activity (like a browser)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }

        var notificationText = instruction
        // The default text applies only to FORCE_UPGRADE and WARN; an INFO message with no
        // instructions shows an empty body.
        if (notificationText.isNullOrEmpty() && (action == "FORCE_UPGRADE" || action == "WARN")) {
            notificationText = resources.getString(R.string.notif_sw_update_warn_desc)
        }

        // A null text loads an empty page.
        webView.loadData(notificationText ?: "", "text/html; charset=UTF-8", null)

        val alertBuilder = AlertDialog.Builder(this)

        if (null != type)
            alertBuilder.setIcon(getIcon(type))

        val titleResourceId : Int
        // An unknown action gets a dialog with only a title and icon: no WebView, no buttons, and
        // it stays cancelable.
        when (action) {
            "FORCE_UPGRADE" -> {
                alertBuilder.setView(webView)
                alertBuilder.setCancelable(false)

                titleResourceId = R.string.notif_sw_update_warn_title
                if (!upgradeLink.isNullOrEmpty()) {
                    alertBuilder.setPositiveButton(R.string.upgrade, positiveListener)
                }
            }
            "WARN" -> {
                alertBuilder.setView(webView)
                titleResourceId = R.string.notif_sw_update_warn_title
                if (!upgradeLink.isNullOrEmpty()) {
                    alertBuilder.setPositiveButton(R.string.upgrade, positiveListener)
                    alertBuilder.setNegativeButton(R.string.cancel_label, null)
                } else {
                    alertBuilder.setPositiveButton(R.string.ok_label, null)
                }
                NotificationBoss.getInstance().cancel(
                    NotificationBoss.NotificationType.CONFIG_REG_SW_UPGRADE_WARN)
            }
            "INFO" -> {
                alertBuilder.setView(webView)
                titleResourceId = R.string.notif_sw_update_info_title
                alertBuilder.setPositiveButton(R.string.ok_label, null)
                NotificationBoss.getInstance().cancel(
                    NotificationBoss.NotificationType.CONFIG_REG_SW_UPGRADE_INFO)
            }
            else -> {
                OLog.e(TAG, "Action not supported: " + action)
                titleResourceId = R.string.notif_sw_update_warn_title
            }
        }

        // A non-empty campaign title overrides the title chosen from the action.
        if (!message.isNullOrEmpty()) {
            alertBuilder.setTitle(message)
        } else {
            alertBuilder.setTitle(titleResourceId)
        }

        val dialog = alertBuilder.create()
        dialog.setOnDismissListener(null)
        dialog.show()
        // Stored only after show, so onPause and the preference listener act on the dialog that is
        // visible.
        alertDialog = dialog

        // Records the message id on a background thread for every action except FORCE_UPGRADE.
        if (!messageId.isNullOrEmpty() && action != "FORCE_UPGRADE") {
            doAsync {
                CampaignMessagesDAO().addCampaign(this@UpgradeActivity, messageId)
            }
        }
    }

    /**
     * The next onResume reads the campaign message from this new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * The when is exhaustive over the two MessageType values, so it needs no else branch.
     */
    private fun getIcon(type : MessageType) : Int {
        return when(type) {
            MessageType.CARRIER -> R.drawable.ic_carrier
            MessageType.APP -> R.mipmap.ic_launcher
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Each onResume builds a new dialog, so dismissing here keeps at most one on screen.
        alertDialog?.dismiss()
    }

    /**
     * Before API 26 there is no per-app install permission, so this returns true; from API 26 the
     * package manager decides.
     */
    fun hasInstallPermission() : Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || packageManager.canRequestPackageInstalls()
    }

    companion object {
        private const val TAG = "UpgradeActivity"
        private const val PROVIDER_PATH = ".file.provider"
        private const val DOWNLOAD_NOTIFICATION_ID = 13
        private const val APP_INSTALL_PATH = "\"application/vnd.android.package-archive\""
        private val portalRegex = "https?://portal.example/downloads/.*\\.apk".toRegex()
    }
}
