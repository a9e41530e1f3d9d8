/*
 * Serves as the shared base for the account-authentication screens. It checks connectivity and
 * offers the Wi-Fi settings, turns server login response codes into alert dialogs, requests
 * contact permissions when the view is created, and opens the account-creation page in a browser.
 * Permission handling is split across two callbacks: onViewCreated either starts the main service
 * at once or requests permissions, and onRequestPermissionsResult finishes that path. The timeout
 * handler, the dialogs and the bar-colour reset all depend on the fragment being attached, because
 * most helpers do nothing, or return null or 0, when context or activity is missing.
 */
package com.motorola.ptt.authenticator

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.motorola.ptt.LoggedOutActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.AuthenticationResponseCode.*
import com.motorola.ptt.compat.SupportAccountAuthenticatorFragment
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenServiceStateTracker
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.subscription.HowToSubscribeActivity
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import com.motorola.ptt.util.NetworkUtils
import java.util.Locale

open class BaseAuthenticatorFragment : SupportAccountAuthenticatorFragment() {
    /**
     * Reacts only to TIMEOUT_AUTHENTICATION_PROCESS messages by dismissing the progress dialog.
     * The cast requires the fragment to be attached to an AuthenticatorActivity when the message
     * is handled, otherwise the cast fails.
     */
    val handlerTimeout: Handler = @SuppressLint("HandlerLeak") object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == TIMEOUT_AUTHENTICATION_PROCESS) {
                (activity as AuthenticatorActivity).dismissProgressDialog()
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Returns true only when a network is connected, and false without any dialog when the
     * fragment is detached. When offline it shows the dialog and returns false straight away,
     * since the dialog does not block, so callers must not wait for the user's choice.
     */
    fun checkWifiSettings(): Boolean {
        var isNetworkAvailable = false

        context?.let {
            isNetworkAvailable = NetworkUtils.isNetworkConnected(it)
            if (!isNetworkAvailable) {
                val builder = AlertDialog.Builder(it)

                builder.apply {
                    setTitle(R.string.network_not_available)
                    setMessage(
                        context.getString(
                            R.string.setup_wifi, context.getString(R.string.app_name)
                        )
                    )
                    // Tapping OK only opens the system Wi-Fi settings. It does not retry, so the
                    // caller has to check connectivity again later.
                    setPositiveButton(R.string.ok_label) { _dialog, _which ->
                        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }
                    setNegativeButton(R.string.cancel_label, null)
                }.show()
            }
        }

        return isNetworkAvailable
    }

    /**
     * Shows the errors returned by the server.
     * @param loginResult
     * @return True if the response code corresponds to a successful step, false otherwise.
     */
    fun processResponseCode(loginResult: SimplifiedLoginRetrieval.SimplifiedLoginResult?): Boolean {
        // A missing result is handled like an unexpected request: the generic try-again alert is
        // shown and the step counts as failed.
        if (loginResult == null) {
            showAlert(getString(R.string.simp_login_try_again), null)
            return false
        }

        OLog.v(
            TAG,
            "Server response code is:" + loginResult.response_code
        )

        val code = loginResult.response_code
        // If this lookup yields null for an unrecognised code, no dialog is shown and the method
        // falls through to return false.
        val authenticationCode = AuthenticationResponseCode(code)
        if (authenticationCode != null) {
            when (authenticationCode) {
                ERROR_UNEXPECTED_REQUEST -> {
                    showAlert(getString(R.string.simp_login_try_again), null)
                }
                ERROR_LANGUAGE_NOT_SUPPORTED -> {
                    showAlert(getString(R.string.simp_login_language_not_supported), null)
                }
                ERROR_INVALID_USERNAME -> {
                    // Picks between two invalid-username messages based on the platform level,
                    // with 22 (LOLLIPOP_MR1) as the cut-off; both messages include the app name.
                    val errorMessage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        getString(R.string.error_invalid_username_contact_carrier, getString(R.string.app_name))
                    } else {
                        getString(R.string.error_invalid_username_verify_sim_card_1, getString(R.string.app_name))
                    }

                    showAlert(errorMessage, getString(R.string.login_activity_invalid_account))
                }
                ERROR_INVALID_PASSWORD -> {
                    showAlert(getString(R.string.simp_login_invalid_password), null)
                }
                ERROR_ATTEMPT_NUMBER_EXCEEDED -> {
                    showAlert(
                        getString(R.string.simp_login_attempt_number_exceeded),
                        getString(R.string.attempts_exceeded)
                    )
                }
                ERROR_CHALLENGE_ALREADY_VERIFIED -> {
                    showAlert(
                        getString(R.string.simp_login_challenge_already_verified),
                        getString(R.string.code_already_verified)
                    )
                }
                ERROR_CHALLENGE_CODE_INCORRECT -> {
                    showAlert(
                        getString(R.string.simp_login_challenge_code_incorrect),
                        getString(R.string.incorrect_code)
                    )
                }
                ERROR_CHALLENGE_VALIDATION_FAILURE -> {
                    showAlert(
                        getString(R.string.simp_login_challenge_validation_failure),
                        getString(R.string.validation_error)
                    )
                }
                // An expired challenge shows the same alert whether the server reports it as
                // sent-but-expired or as an error.
                CHALLENGE_SENT_BUT_EXPIRED, ERROR_CHALLENGE_EXPIRED -> {
                    showAlert(
                        getString(R.string.simp_login_challenge_expired),
                        getString(R.string.expired_code)
                    )
                }
                ERROR_INVALID_CHALLENGE_REQUEST -> {
                    showAlert(
                        getString(R.string.simp_login_invalid_challenge_request),
                        getString(R.string.code_not_verified)
                    )
                }
                ERROR_INVALID_PTN -> {
                    showAlert(getString(R.string.simp_login_invalid_username), null)
                }
                ERROR_INVALID_ACCOUNT -> {
                    showAlert(
                        getString(R.string.login_activity_invalid_account_msg_verify),
                        getString(R.string.login_activity_invalid_account)
                    )
                }
                ERROR_ACCOUNT_SUSPEND -> {
                    showAlert(
                        getString(R.string.suspended_account_error_message),
                        getString(R.string.suspended_account_error_title)
                    )
                }
                ERROR_SUBSCRIPTION_PENDING -> {
                    // Shows the message text supplied by the server instead of a local string
                    // resource.
                    showAccountSuspendedDialog(loginResult.message)
                }
                SKIP_CHALLENGE -> {
                    showAlert(
                        getString(R.string.simp_login_chalenge_not_requested),
                        getString(R.string.code_not_requested)
                    )
                }
                // These four codes are the only ones that return true; every other path through
                // the method ends in false.
                NEXT_STEP, CHALLENGE_SENT, CHALLENGE_VERIFIED, SUCCESS -> {
                    return true
                }
                // These codes are recognised but produce no dialog, and the method still returns
                // false for them.
                ERROR_INVALID_REQUEST_FORMAT, ERROR_INVALID_REQUEST_FORMAT_2, ERROR_AUTHENTICATION,
                ERROR_REQUEST_WITH_INVALID_PARAMETER, SMS_RECEIVED, PASSWORD_CREATION_SENT_BUT_PENDING -> {
                }
            }
        }

        return false
    }

    /**
     * Returns the builder, or null when detached. The builder is returned even when nothing was
     * shown. Outside simple-login mode the dialog is always shown with a neutral OK, even for a
     * null message. In simple-login mode it is shown only for a non-null message and cannot be
     * cancelled.
     */
    fun showAlert(errorMsg: String?, errorTitle: String?): AlertDialog.Builder? {
        var alertDialog: AlertDialog.Builder? = null

        context?.also {
            alertDialog = AlertDialog.Builder(it)
            alertDialog?.setMessage(errorMsg)

            if (errorTitle != null) {
                alertDialog?.setTitle(errorTitle)
            }

            if (!MainApp.isSimpleLoginModeOn()) {
                alertDialog?.setNeutralButton(R.string.ok_label, null)
                    ?.show()
            } else if (errorMsg != null) {
                alertDialog?.apply {
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok, null)
                }?.show()
            }
        }

        return alertDialog
    }

    /**
     * The positive button launches HowToSubscribeActivity through the fragment's startActivity,
     * using the application instance as the intent's context. Returns null when detached.
     */
    fun showAccountSuspendedDialog(message: String): AlertDialog.Builder? {
        // Shows a Dialog informing that the user's account
        // is suspended
        var alertDialog: AlertDialog.Builder? = null

        context?.let {
            alertDialog = AlertDialog.Builder(it)
            alertDialog?.apply {
                setTitle(R.string.suspended_account_error_title)
                setMessage(message)
                setNegativeButton(R.string.dismiss_label, null)
                setPositiveButton(R.string.how_label) { _, _ ->
                    startActivity(Intent(MainApp.getInstance(), HowToSubscribeActivity::class.java))
                }
            }?.show()
        }

        return alertDialog
    }

    /**
     * Maps the default locale's language to the numeric string sent to the server. For example,
     * "pt" gives "2", while "fr" or any other unlisted language falls back to "1", the same code
     * as English.
     */
    open fun getLanguageCode(): String {
        val language = Locale.getDefault().language
        OLog.v(TAG, "The language code is:$language")

        var languageCode = "1"
        when (language) {
            "en" -> languageCode = "1"
            "pt" -> languageCode = "2"
            "es" -> languageCode = "3"
        }
        return languageCode
    }

    /**
     * Hides the soft keyboard only when the activity has a focused view, using that view's window
     * token. It does nothing when detached or when nothing has focus.
     */
    open fun hideInputMethod() {
        context?.let {
            val inputMethodManager =
                    it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

            inputMethodManager?.takeIf {
                activity?.currentFocus != null
            }?.let {
                it.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = context
        // When a permission is missing, the system request is shown and starting the service is
        // left to onRequestPermissionsResult, matched by REQUEST_MANDATORY_PERMISSION. When all
        // are granted, the main service starts right away.
        if (!PermissionManager.hasMandatoryPermissionsAndRequest(this, requireContext(), PermissionManager.CONTACT_PERMISSIONS.toList(), REQUEST_MANDATORY_PERMISSION)) {
            OLog.v(TAG, "No permissions, Request dialog will be shown")
        } else {
            val mainApp = MainApp.getInstance()
            mainApp.startMainService()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // On a grant this path starts the main service and, from level 22, registers the
            // subscription-change listener; that registration happens here rather than in
            // onViewCreated.
            REQUEST_MANDATORY_PERMISSION -> if (PermissionManager.verifyPermissions(*grantResults)) { // Mandatory permissions have been granted.
                OLog.v(TAG, "Mandatory permission has now been granted.")
                MainApp.getInstance().startMainService()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    IdenServiceStateTracker.getInstance().registerSubscriptionsChangedListener(context)
                }
            } else { // Mandatory permission was not provided.
                OLog.v(TAG, "Mandatory permission was not granted.")

                // If the user chose never to be asked again, an explanatory dialog is shown;
                // otherwise the hosting activity is closed.
                if (PermissionManager.isMandatoryNeverAskAgainChecked(requireActivity(), PermissionManager.CONTACT_PERMISSIONS.toList())) {
                    PermissionManager.getPermissionDeniedDialog(requireActivity(), R.string.permission_denied_message).create().show()
                } else {
                    activity?.finish()
                }
            }
            else -> {
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroyView() {
        // Hides the keyboard before the view is torn down, while the activity and its focused view
        // can still be reached.
        hideInputMethod()
        super.onDestroyView()
    }

    /**
     * Only the first ACTION_DOWN of Menu, Enter or D-pad centre, with a repeat count of 0, turns
     * into a click and is consumed. Key repeats, key-up events and other keys return false so
     * normal handling goes on.
     */
    protected open fun keyListenerToClick(view: View, position: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.repeatCount == 0) {
            when (keyEvent.keyCode) {
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    view.performClick()
                    return true
                }
                else -> {
                }
            }
        }
        return false
    }

    /**
     * Open a given [url] on a web browser.
     */
    private fun openBrowser(url: String) {
        // Parse and launch failures, such as no app being able to handle the view intent, are only
        // logged and not passed to the caller.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            OLog.e(TAG, "Couldn't parse URL: $url \n Error: $e")
        }
    }

    /**
     * The timeout is shown by launching LoggedOutActivity, which receives the title, the message
     * and type 7 as extras. A failed launch is only logged, and nothing happens when the fragment
     * is detached.
     */
    open fun showTimeoutDialog() {
        context?.let {
            var intent = Intent()
            intent.setClass(it, LoggedOutActivity::class.java)

            intent.putExtra("dlg_title", getString(R.string.login_activity_login_timeout_title))
            intent.putExtra("dlg_message", getString(R.string.login_activity_login_timeout_message))
            intent.putExtra("dlg_type", 7)

            try {
                startActivity(intent)
            } catch (e: Exception) {
                OLog.v(TAG, "Could not to show timeout dialog $e")
            }
        }
    }

    /**
     * In some situations the navigation/status bar is colored by the activity.
     * After the activity has been destroyed, these colors will remain in the
     * system bars. Therefore, this method was created to reset and return these
     * bars to its default colors.
     */
    fun resetStatusAndNavigationBarColor() {
        // Acts only from level 26 (O). It clears every system UI visibility flag and then restores
        // the default bar colours; a detached fragment would give colour 0, which is fully
        // transparent.
        activity?.window?.let { window ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val decorView = window.decorView
                decorView.systemUiVisibility = 0
                window.navigationBarColor = getDefaultNavigationBarColor()
                window.statusBarColor = getDefaultStatusBarColor()
            }
        }
    }

    /**
     * Returns 0, a transparent colour, when the fragment has no context.
     */
    private fun getDefaultNavigationBarColor(): Int {
        context?.let {
            return ContextCompat.getColor(it, R.color.navigation_bar_color)
        }
        return 0
    }

    private fun getDefaultStatusBarColor(): Int {
        context?.let {
            return ContextCompat.getColor(it, R.color.theme_dark)
        }
        return 0
    }

    fun openCreateAccountUrl() {
        if (URLUtil.isValidUrl(MainApp.getCreateAccountUrl())) {
            openBrowser(MainApp.getCreateAccountUrl())
        } else if (!MainApp.getCreateAccountUrl().contains(HTTP_PREFIX) &&
            URLUtil.isValidUrl(HTTPS_PREFIX + MainApp.getCreateAccountUrl())) {
            openBrowser(HTTPS_PREFIX + MainApp.getCreateAccountUrl())
        } else {
            OLog.w(TAG, "URL provided is not a valid URL: ${MainApp.getCreateAccountUrl()}")
        }
    }

    companion object {
        const val TAG = "BaseAuthenticatorFragment"
        /**
         * 60 × 1000 = 60000 milliseconds, so one minute.
         */
        const val TIMEOUT_TIMER = 60L * 1000L
        const val EMAIL_ARG = "email"
        const val PHONE_ARG = "phone"
        const val CHALLENGE_CODE_ARG = "challengeCode"
        const val REQUEST_MANDATORY_PERMISSION = 1
        /**
         * Message what-code that handlerTimeout checks before dismissing the progress dialog.
         */
        const val TIMEOUT_AUTHENTICATION_PROCESS = 200
        // Matches the '+', whitespace and '-' characters of a phone number
        val PHONE_FORMAT_REGEX = Regex("(\\+*\\s*-*)*")
        /**
         * Used only to decide whether HTTPS_PREFIX may be put in front of the create-account URL.
         */
        const val HTTP_PREFIX = "http://"
        const val HTTPS_PREFIX = "https://"
    }
}
