/*
 * Supplies the shared steps of logging in: creating or updating the device account and its token,
 * and setting the dispatch id. It then waits for the outcome, which reaches handler as a dispatch
 * service-state change or as a LOGIN_TIMEOUT message. Both lead to onAuthenticationResult. On
 * success that method runs finishLogin, which returns the account to the calling activity and
 * navigates once the user's profile loads. On failure it removes the account and detaches the app.
 * handler is registered for state changes in onResume and unregistered in onPause and onDestroy,
 * and onDestroy also rolls back an account whose login was still in progress.
 */
package com.motorola.ptt.authenticator

import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.accounts.OmegaAccountActivator
import com.motorola.ptt.authenticator.viewmodel.LoginViewModel
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval.SubscriptionLoginResult
import com.motorola.ptt.subscription.WebviewActivity
import com.motorola.ptt.tracklocation.TrackLocationDataService
import com.motorola.ptt.viewmodel.ProfileViewModel

/**
 * Most members are open so a concrete login screen can override or combine the steps, and the
 * fields below are shared between those steps and the handler callbacks.
 */
open class LoginFragment : BaseAuthenticatorFragment() {

    /**
     * finishLogin reads both: the username becomes the returned account name, and the password
     * becomes the auth token when the token type matches.
     */
    var currentUsername: String = ""
    var currentPassword: String = ""
    /**
     * The profile observer in finishLogin uses this action and view to navigate after a successful
     * login, so both must be set before that result arrives.
     */
    var currentNavigationView: View? = null
    var currentNavigationAction: Int = 0

    /**
     * onAuthenticationResult clears this flag; if it is still true in onDestroy, the half-created
     * account is removed and the app detached.
     */
    var loginInProgress = false

    /**
     * Taken from MainApp in onViewCreated. While it is null, registration in onResume and
     * unregistration in onPause and onDestroy are skipped.
     */
    var ipDispatch: Dispatch? = null

    var viewModel: LoginViewModel? = null

    /**
     * Read by handleAuthenticationError to choose between a milder and a firmer message. It is not
     * changed anywhere in this class.
     */
    var numAttempts = 0

    /**
     * On activation failure, drops the pending LOGIN_TIMEOUT so it cannot also fire, and posts
     * TIMEOUT_AUTHENTICATION_PROCESS to handlerTimeout instead.
     */
    private val activationListener: OmegaAccountActivator.OmegaAccountActivatorListener =
        object : OmegaAccountActivator.OmegaAccountActivatorListener {
            override fun onActivationFailure(activationError: String) {
                handler.removeMessages(LOGIN_TIMEOUT)
                handlerTimeout.sendEmptyMessage(TIMEOUT_AUTHENTICATION_PROCESS)
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        ipDispatch = MainApp.getInstance().ipDispatch
        val context = context
        // The stored attempt state defaults to SUCCESS when nothing is saved, so a first launch
        // goes to the enabled check rather than clearing data.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val loginAttemptState =
            prefs.getInt("preference_login_attempt_status", LOGIN_ATTEMPT_STATE_SUCCESS)

        // A stored non-success state means the last attempt did not complete, so the current
        // account's local user data is cleared before the user tries again.
        if (loginAttemptState != LOGIN_ATTEMPT_STATE_SUCCESS) {
            if (NdmAccount.getCurrentNdmAccount() != null) {
                AccountHelper.clearLocalUserData(context)
            }
        } else {
            // After a successful previous state, a disabled account gets a toast and the screen
            // closes.
            if (!NdmAccount.getNdmEnabled()) {
                context?.let { ctx ->
                    val toast = Toast.makeText(ctx, R.string.login_activity_loginfail_disabled, Toast.LENGTH_SHORT)
                    toast.show()
                }
                finish()
            }
        }
    }

    /**
     * Maps the server's errorCode to a dialog, and numAttempts picks the wording. For example,
     * CREDENTIAL_INVALID with numAttempts 2 shows the first-invalid alert, while at 3 it offers
     * the set-password dialog built from action, arg and username. CONTACT_CARRIER shows the
     * verify message for 0 or 1 attempts and the contact message from 2 on. Unknown codes get the
     * generic login error dialog.
     */
    open fun handleAuthenticationError(
        action: Int,
        arg: String,
        username: String,
        status: SubscriptionLoginResult
    ) {
        val errorCode = status.errorCode
        if (errorCode != null) {
            when (errorCode) {
                "CREDENTIAL_INVALID" -> if (numAttempts < 3) {
                    showAlert(
                        getString(R.string.account_invalid_first_message),
                        getString(R.string.account_invalid_title)
                    )
                } else {
                    showForgotPasswordAlertDialog(action, arg, username)
                }

                "SERVICE_RESTRICTED" -> showAlert(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        getString(
                            R.string.error_invalid_username_contact_carrier,
                            getString(R.string.app_name)
                        )
                    else
                        getString(
                            R.string.error_invalid_username_verify_sim_card_1,
                            getString(R.string.app_name)
                        ),
                    getString(R.string.login_activity_invalid_account)
                )

                "ACCOUNT_SUSPENDED" -> showAlert(
                    getString(R.string.suspended_account_error_message),
                    getString(R.string.account_invalid_title)
                )

                "CONTACT_CARRIER" -> showAlert(
                    if (numAttempts < 2)
                        getString(R.string.login_activity_invalid_account_msg_verify)
                    else
                        getString(R.string.login_activity_invalid_account_msg_contact),
                    getString(R.string.login_activity_invalid_account)
                )

                "SUBSCRIPTION_PENDING" -> showAccountSuspendedDialog(status.errorDetail)
                "PAYMENT_PENDING" -> showAlert(
                    getString(R.string.account_billing_issue_message),
                    getString(R.string.account_billing_issue_title)
                )

                else -> MainApp.showLoginErrorDialog(context)
            }
        } else {
            // A status with no errorCode at all also gets the generic dialog.
            MainApp.showLoginErrorDialog(context)
        }
    }


    /**
     * The positive button navigates with the username stored under the key argument when simple
     * login mode is on. Otherwise it opens WebviewActivity and passes a password page address in
     * the url-to-show extra. Cancel only closes the dialog.
     */
    private fun showForgotPasswordAlertDialog(navigateAction: Int, argument: String, username: String) {
        context?.let { ctx ->
            val dialogBuilder = AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.account_invalid_title))
                .setMessage(getString(R.string.account_invalid_third_message))
                .setNegativeButton(R.string.cancel_label, null)
                .setPositiveButton(R.string.set_password_label,
                    DialogInterface.OnClickListener { _, _ ->
                        if (MainApp.isSimpleLoginModeOn()) {
                            Navigation.createNavigateOnClickListener(
                                navigateAction,
                                bundleOf(Pair(argument, username))
                            ).onClick(view)
                        } else {
                            val intent = Intent(ctx, WebviewActivity::class.java)
                            intent.putExtra("url-to-show", "https://store.example/users/password/new")
                            startActivity(intent)
                        }
                    })

            dialogBuilder.create()

            dialogBuilder.show()
        }
    }

    /**
     * username is a function, so the name is read when the view is clicked and reflects what the
     * field holds then, not at setup. It is passed under the key arg.
     */
    open fun handleForgotPasswordClick(action: Int, arg: String, username: () -> String, view: TextView) {
        view.setOnClickListener {
            Navigation.createNavigateOnClickListener(
                action,
                bundleOf(Pair(arg, username()))
            ).onClick(view)
        }
    }

    /**
     * Navigates to action with no arguments.
     */
    open fun handleSwitchButton(action: Int, view: Button) {
        view.setOnClickListener(
            Navigation.createNavigateOnClickListener(action, null)
        )
    }

    /**
     * An existing account for username is reused untouched, and only a missing one is created with
     * password. If creation fails, the method logs, shows a toast and returns. On API levels below
     * 22, a newly created account also has its subscriber id validated.
     */
    open fun checkAccount(username: String, password: String) {
        var account = AccountHelper.getAccount(context, username)
        if (account == null) {
            account = AccountHelper.newAccount(context, username, password)
            if (account == null) {
                OLog.e(TAG, "Failed to create new account.")
                context?.let { ctx ->
                    val toast = Toast.makeText(ctx, R.string.fail_to_create_account, Toast.LENGTH_SHORT)
                    toast.show()
                }
                return
            }
            if (Build.VERSION.SDK_INT < 22) {
                AccountHelper.validateSubscriberId(context)
            }
        }
    }

    /**
     * The auth token joins the status's username, password, BUID and server with semicolons and
     * ends in 0, so "u", "p", "b" and "s" give "u;p;b;s;0". The account password is the password
     * argument. The NII account value is username, a semicolon and the Base64 of the password
     * bytes; Base64.DEFAULT ends with a newline, so "ab" gives "YWI=" followed by a newline.
     */
    open fun setAccountHelper(status: SubscriptionLoginResult, username: String, password: String) {
        var token =
            status.Username + ";" + status.Password + ";" + status.BUID + ";" + status.Server + ";0"

        AccountHelper.updateAccount(context, password, token, null, null)

        var user = password.toByteArray()
        AccountHelper.setNIIAccount(
            context,
            username + ";" + Base64.encodeToString(user, Base64.DEFAULT)
        )
    }

    /**
     * Stores the same token and NII formats as the status overload, but built from explicit
     * arguments.
     */
    open fun setAccountHelper(username: String, password: String, buid: String, server: String) {
        var token =
            username + ";" + password + ";" + buid + ";" + server + ";0"
        AccountHelper.updateAccount(context, password, token, null, null)

        var user = password.toByteArray()
        AccountHelper.setNIIAccount(
            context,
            username + ";" + Base64.encodeToString(user, Base64.DEFAULT)
        )
    }

    /**
     * Does nothing when MainApp has no activator. Otherwise it starts activation with
     * activationListener, whose failure path becomes a timeout.
     */
    open fun checkOmegaAccountActivator() {
        val activator = MainApp.getInstance().mOmegaAccountActivator
        activator?.let {
            OLog.v(TAG, "calling activate")
            activator.activate(activationListener)
        }
    }

    /**
     * The provisioned flag comes from sendAccountStatus, but the dispatch id comes from status:
     * its UFMI when status is provisioned, otherwise an empty string. handler later reads that
     * flag to decide which dispatch technology counts. The call throws if MainApp's ipDispatch is
     * null.
     */
    open fun setDispatchId(sendAccountStatus: SubscriptionLoginResult, status: SubscriptionLoginResult) {
        val app = MainApp.getInstance()
        app.setClientOmicronProvisioned(sendAccountStatus.omicronProvisioned)

        MainApp.getInstance().ipDispatch!!.setDispatchId(
            if (status.omicronProvisioned) status.UFMI else ""
        )
    }

    /**
     * Records a simple login after migration only when migration is both considered and in
     * progress.
     */
    open fun handleMigration()
    {
        if (MainApp.isMigrationConsidered() && MainApp.migrationInProgress()) {
            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_AFTER_MIGRATE)
        } else {
            OLog.d(TAG, "Is not a migration case")
        }
    }

    /**
     * Ends a successful login. It returns RESULT_OK with the account name and type, records
     * preferences, and then waits for the profile before leaving the screen.
     */
    open fun finishLogin() {
        val intent = Intent()
        val password = currentPassword
        var token = intent.getStringExtra("authtokenType")
        if (token == null) {
            token = null
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, currentUsername)
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountHelper.getAccountType(context))
        if (token != null && token == "com.motorola.ptt") {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, password)
        }
        // resultBundle keeps the same extras that the activity result carries.
        resultBundle = intent.extras
        activity?.setResult(Activity.RESULT_OK, intent)

        activity?.let {
            TrackLocationDataService(it.application).requestCompanyName()
        }

        // prefsManager and prefs are the same default preferences, and the restart time is stored
        // in milliseconds.
        val prefsManager = PreferenceManager.getDefaultSharedPreferences(context)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong("preference_last_restart_timestamp", System.currentTimeMillis())
            .apply()

        // service_enabled defaults to true, so a missing value is also written as false.
        if (prefsManager.getBoolean(
                "service_enabled",
                java.lang.Boolean.TRUE
            )
        ) {
            prefsManager.edit().putBoolean("service_enabled", java.lang.Boolean.FALSE)
                .apply()
        }

        // getMyProfile(true) starts the load that feeds myProfileResult. Each profile update
        // dismisses the progress dialog, navigates with currentNavigationAction and is_after_login
        // set to true, and finishes both the fragment and its activity.
        ViewModelProvider(this)
            .get(ProfileViewModel::class.java)
            .let { viewModel ->
                viewModel.myProfileResult.observe(this, object : Observer<Profile> {
                    override fun onChanged(t: Profile?) {
                        activity.let { fragmentActivity ->
                            (fragmentActivity as AuthenticatorActivity).dismissProgressDialog()
                            Navigation.createNavigateOnClickListener(
                                currentNavigationAction,
                                bundleOf(Pair("is_after_login", true))
                            ).onClick(currentNavigationView)
                            finish()
                            activity?.finish()
                        }
                    }
                })
                viewModel.getMyProfile(true)
            }
    }

    /**
     * Main-thread handler for LOGIN_TIMEOUT and SERVICE_STATE_CHANGED. Both messages end in
     * onAuthenticationResult.
     */
    val handler = object : Handler() {


        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A fired timeout is reported the same way as out of service.
                LOGIN_TIMEOUT -> onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                SERVICE_STATE_CHANGED -> {
                    val ar = msg.obj as AsyncResult
                    if (ar == null) {
                        OLog.e(
                            TAG,
                            "handleMessage, AsyncResult in Message was null"
                        )
                        return
                    }

                    // A state is acted on only when its technology matches provisioning: an
                    // omicron-provisioned client waits for isIpDispatch and any other client for
                    // isHmDispatch. Mismatched states are ignored.
                    val status = ar.result as DispatchServiceState
                    val app = MainApp.getInstance()
                    val omicronEnabled: Boolean = app.isClientOmicronProvisioned()
                    val isIpDispatch: Boolean =
                        status.dispatchTechnology == 5
                    val isHmDispatch: Boolean =
                        status.dispatchTechnology == 3
                    if (omicronEnabled && isIpDispatch ||
                        !omicronEnabled && isHmDispatch
                    ) {
                        // state 0: in service, 1: out of service; reason 1: bad credentials
                        when (status.state) {
                            0 -> onAuthenticationResult(
                                LOGIN_ATTEMPT_STATE_SUCCESS
                            )
                            // Out of service for any other reason is ignored, so the attempt keeps
                            // waiting for a later state or for LOGIN_TIMEOUT.
                            1 -> if (status.outOfServiceReason == 1) {
                                OLog.w(
                                    TAG,
                                    "handleMessage, out of service because of bad credentials"
                                )
                                onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Single end point of an attempt. Whatever the result, it is saved as the login attempt state
     * at the end, including values that match no branch.
     */
    open fun onAuthenticationResult(result: Int) {
        OLog.v(TAG, "onAuthenticationResult, result = $result")
        loginInProgress = false
        // This must be read before removeMessages. It is true when no LOGIN_TIMEOUT is queued,
        // meaning the timeout already fired or was never posted. Removing the message afterwards
        // keeps it from producing a second result.
        val wasLoginTimeout = !handler.hasMessages(LOGIN_TIMEOUT)
        handler.removeMessages(LOGIN_TIMEOUT)
        (activity?.application as MainApp).enableServiceEnabledListener(result == LOGIN_ATTEMPT_STATE_SUCCESS)
        when (result) {
            LOGIN_ATTEMPT_STATE_SUCCESS -> {
                finishLogin()
            }
            // Wrong credentials, out of service and timeout all roll back the same way. The
            // current account is removed (the older API takes no activity), migration status
            // resets to new-app, the app detaches and the activator is cleaned up.
            LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL, LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT -> {
                (activity as AuthenticatorActivity).dismissProgressDialog()
                val account = AccountHelper.getCurrentAccount(context)
                if (account != null) {
                    val accountManager = AccountManager.get(context)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        accountManager.removeAccount(account, null, Handler())
                    } else {
                        accountManager.removeAccount(account, activity, null, Handler())
                    }

                    if (MainApp.isMigrationConsidered()) {
                        MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP)
                    }
                }

                MainApp.getInstance().detach()

                // Only a timeout that has actually fired shows the timeout dialog; an
                // out-of-service report that arrives while the timer is still pending does not.
                if (result == LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT && wasLoginTimeout) {
                    showTimeoutDialog()
                }

                MainApp.getInstance().mOmegaAccountActivator.cleanup()
            }
            // A connectivity issue only shows a dialog, and the account is kept.
            LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE -> {
                MainApp.showConnectivityErrorDialog(context)
            }
        }
        (activity?.application as MainApp).saveLoginAttemptState(result)
    }
    /**
     * Does nothing here; subclasses can attach a shortcut to the logo.
     */
    open fun changeServerEnvironmentShortcut(logoImage: ImageView) {}

    /**
     * Returns false when the flag was never stored.
     */
    fun isAfterWelcome(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean("preferences_get_started_complete", false)
    }

    override fun onResume() {
        super.onResume()

        // Receives dispatch state changes only while the screen is resumed; onPause undoes this.
        ipDispatch?.registerForDispatchServiceStateChanged(handler, SERVICE_STATE_CHANGED, null)

        context?.let { ctx ->
            activity?.let { act ->
                act.window?.let { window ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and later, both system bars are painted white, and the light
                        // flags keep their icons dark enough to read.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                        window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

                        window.navigationBarColor = ContextCompat.getColor(ctx, R.color.WHITE)
                        window.statusBarColor = ContextCompat.getColor(ctx, R.color.WHITE)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // While paused, state changes no longer reach handler, but a queued LOGIN_TIMEOUT is not
        // removed and can still end the attempt.
        if (ipDispatch != null) {
            ipDispatch!!.unregisterForDispatchServiceStateChanged(handler)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (ipDispatch != null) {
            ipDispatch!!.unregisterForDispatchServiceStateChanged(handler)
        }
        // Removing the timeout keeps it from calling onAuthenticationResult after the fragment is
        // destroyed.
        handler.removeMessages(LOGIN_TIMEOUT)
        // An unfinished login is rolled back like a failure: the account is removed, migration
        // status is reset and the app detaches. No dialog is shown and no attempt state is saved.
        if (loginInProgress) {
            loginInProgress = false
            val currentAccount = AccountHelper.getCurrentAccount(context)
            if (currentAccount != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    val accountManager = AccountManager.get(context)
                    accountManager.removeAccount(currentAccount, null, Handler())
                } else {
                    val accountManager = AccountManager.get(context)
                    accountManager.removeAccount(currentAccount, activity, null, Handler())
                }

                if (MainApp.isMigrationConsidered()) {
                    MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP)
                }
            }
            MainApp.getInstance().detach()
        }
    }

    /**
     * LOGIN_TIMEOUT and SERVICE_STATE_CHANGED must stay distinct because both are dispatched by
     * handler. The attempt states 0 to 3 are the values onAuthenticationResult saves and
     * onViewCreated compares against SUCCESS.
     */
    companion object {
        const val EXTRA_AUTO_LOGIN = "EXTRA_AUTO_LOGIN"
        const val EXTRA_SIMPLIFIED_LOGIN_STEP = "EXTRA_SIMPLIFIED_LOGIN_STEP"
        const val LOGIN_TIMEOUT = 101
        const val TAG = "LoginFragment"
        const val LOGIN_ATTEMPT_STATE_SUCCESS = 0
        const val LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT = 1
        const val LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL = 2
        const val LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE = 3
        const val SERVICE_STATE_CHANGED = 100
    }
}
