/*
 * Runs a flexible in-app update for one activity and keeps a blocking dialog in step with the
 * install state. initAppUpdaterAndCheckForUpdate must run first, because it creates the update
 * manager that every other call reaches through a null-safe reference, and it registers this
 * object as the install listener. When a flexible update is available, a confirm dialog uses the
 * stored info to start the download. Install state changes then flow through onStateUpdate into
 * onStateUpdateChange, which swaps progress dialogs and finally asks the user to complete the
 * install. readyToInstall re-checks for a finished download so the install prompt can appear
 * again.
 */
package com.motorola.ptt.util

import android.app.Activity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog

/**
 * Drives a flexible in-app update and listens to install state while registered: a prompt when
 * an update is available, progress while downloading or installing, and an install prompt once
 * downloaded.
 */
class AppUpdateUtil(private val activity: Activity) : InstallStateUpdatedListener {

    /**
     * Null until initAppUpdaterAndCheckForUpdate runs; while it is null, every update call in this
     * class silently does nothing.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Set only when an available flexible update is found, and read by downloadApp, so a download
     * can only start after checkUpdateAvailable has succeeded.
     */
    private var appUpdateInfo: AppUpdateInfo? = null

    /**
     * The one progress dialog currently shown; showProgressDialog cancels it before building a new
     * one.
     */
    private var progressDialog: AlertDialog? = null
    private var builder: AlertDialog.Builder? = null
    private var dialogView: View? = null

    override fun onStateUpdate(state: InstallState) {
        OLog.i(TAG, "New State: $state")
        onStateUpdateChange(state.installStatus())
    }

    private fun downloadApp() {
        OLog.i(TAG, "Start download app")
        // The request code lets the activity recognize the result of this update flow in its
        // activity result callback.
        appUpdateManager?.startUpdateFlowForResult(
            appUpdateInfo,
            AppUpdateType.FLEXIBLE,
            activity,
            REQUEST_CODE_FLEXIBLE_UPDATE
        )
    }

    private fun installApp() {
        OLog.i(TAG, "Install app complete")
        // Reached only from the prompt shown once the status is DOWNLOADED.
        appUpdateManager?.completeUpdate()
    }

    private fun registerListener() {
        appUpdateManager?.registerListener(this)
    }

    private fun unregisterListener() {
        appUpdateManager?.unregisterListener(this)
    }

    private fun showDialog(
        title: Int,
        description: Int,
        buttonString: Int,
        function: () -> Unit
    ) {
        val dialog = BaseDialog(activity)
        dialog.setTitle(title)
        dialog.setDescription(description)
        dialog.setPositiveButton(buttonString) { _, _ ->
            function()
        }
        dialog.setCancelable(false)
        // Hiding the negative button and disabling cancel leaves the positive action as the
        // dialog's only choice.
        val button = dialog.dialogView.findViewById<View>(R.id.btn_negative)
        button.visibility = View.GONE
        dialog.showDialog()
    }

    private fun showProgressDialog(description: String? = null) {
        // Cancelling the earlier dialog first means that moving from downloading to installing
        // replaces the message instead of stacking a second window.
        dismissProgressDialog()
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        dialogView = inflater.inflate(R.layout.dialog_progress, null)
        description?.let { text ->
            dialogView?.let { view ->
                val textViewDescription = view.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description)
                textViewDescription?.text = text
            }
        }

        builder = AlertDialog.Builder(activity)
        builder?.setView(dialogView)
        progressDialog = builder?.create()
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.setCancelable(false)
        progressDialog?.show()
        progressDialog?.window?.setLayout(PROGRESS_DIALOG_WIDTH, PROGRESS_DIALOG_HEIGHT)
        progressDialog?.window?.setGravity(Gravity.CENTER)
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height: Int = displayMetrics.heightPixels
        progressDialog?.window?.attributes?.x = 0
        // With CENTER gravity, y moves the dialog down from the middle by a tenth of the screen
        // height, for example 200 px on a 2000 px tall display.
        progressDialog?.window?.attributes?.y = height / 10
        // Writing the attributes back is what applies the changed x and y to the window.
        progressDialog?.window?.attributes = progressDialog?.window?.attributes
    }

    // This method is called to check if there's any new version available on PlayStore
    fun initAppUpdaterAndCheckForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        registerListener()
        checkUpdateAvailable()
    }

    //Check if there is an available update
    fun checkUpdateAvailable() {
        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask?.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                OLog.i(TAG, "New app available")
                // Stores the info for downloadApp and asks the user before starting the download.
                appUpdateInfo = info
                showDialog(
                    R.string.update_app_available_title, R.string.update_app_available_description, R.string.update_label
                ) {
                    downloadApp()
                }
            } else {
                OLog.i(TAG, "Remove listener because don't have a new app available")
                // Once the listener is removed, later install state changes no longer reach
                // onStateUpdate until initAppUpdaterAndCheckForUpdate registers it again.
                unregisterListener()
            }
        }
    }

    //Check if download was completed and app ready to install
    fun readyToInstall() {
        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
        appUpdateInfoTask?.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                OLog.i(TAG, "Download complete and app ready to install")
                // Reuses the state handler so the install prompt matches the one shown when the
                // listener reports the finished download.
                onStateUpdateChange(info.installStatus())
            }
        }
    }

    //Update dialog changes according the update app status
    private fun onStateUpdateChange(installStatus: Int) {
        // Statuses not listed here, such as pending, failed or canceled, cause no action.
        when(installStatus) {
            // An unknown status is handled like completion: the progress dialog is closed and the
            // listener is removed.
            InstallStatus.UNKNOWN, InstallStatus.INSTALLED -> {
                dismissProgressDialog()
                unregisterListener()
            }
            // Runs again on each downloading update, and each run swaps in a fresh progress
            // dialog.
            InstallStatus.DOWNLOADING -> {
                val message = activity.getString(R.string.update_app_downloading)
                showProgressDialog(message)
            }
            InstallStatus.DOWNLOADED -> {
                dismissProgressDialog()
                showDialog(
                    R.string.update_app_install_title,
                    R.string.update_app_install_description,
                    R.string.ok_label
                ) {
                    installApp()
                }
            }
            InstallStatus.INSTALLING -> {
                val message = activity.getString(R.string.update_app_installing)
                showProgressDialog(message)
            }
        }
    }

    /**
     * Cancels without clearing the reference, so a repeated call, or a call when no dialog was
     * ever shown, has no further effect.
     */
    fun dismissProgressDialog(){
        progressDialog?.cancel()
    }

    companion object {
        const val TAG = "AppUpdateUtil"
        const val REQUEST_CODE_FLEXIBLE_UPDATE = 17362

        /**
         * Progress dialog window size in pixels, applied after the dialog is shown.
         */
        const val PROGRESS_DIALOG_WIDTH = 600
        const val PROGRESS_DIALOG_HEIGHT = 800
    }
}
