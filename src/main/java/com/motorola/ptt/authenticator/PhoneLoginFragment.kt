/*
 * Shows the phone-number login screen. The login button is enabled only while the phone fields and
 * the password form an acceptable login. On a click, the credentials go through the inherited view
 * model on the main coroutine scope, and a successful reply runs a fixed chain of account setup
 * steps. If the number and password fields both hold the same one of three special codes, a hidden
 * diagnostic screen opens instead of a login. Coroutines started here are cancelled when the view
 * is destroyed.
 */
package com.motorola.ptt.authenticator

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.XmppConnectionSettingsActivity
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.authenticator.ui.IdentificationView
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.hiddensettings.HiddenSettingsUnlocker
import com.motorola.ptt.hiddensettings.ui.HiddenApnCheckDialogFragment
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope makes launch run on the main thread, so the result
 * handler can touch views and the activity directly.
 */
class PhoneLoginFragment : LoginFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "PhoneLoginFragment"
        /**
         * Matched against the whole login string by isAValidLogin: one or more digits, '*', '+',
         * '#' or '-'. For example "+15551234" passes, "555 1234" fails on the space, and an empty
         * string fails because of the '+' quantifier.
         */
        val PTN_CHARS = Regex("[0-9\\*\\+\\#\\-]+")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    override fun onDestroyView() {
        // Only the children are cancelled, so a sendAccount still running cannot call requireView
        // after the view is gone, where it would throw. The scope itself stays usable for a new
        // view.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * One watcher is shared by the phone field and the password field, so every edit in either
     * field re-runs isAValidLogin and the button state reflects both.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Looked up through requireView, so this may only fire while the view exists; that
            // holds because the watcher is attached in onViewCreated.
            val btn = requireView().findViewById<Button>(R.id.btn_login)
            btn.isEnabled = isAValidLogin()
        }

        override fun afterTextChanged(editable: Editable?) {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ndmTapForChangeServer = view.findViewById<ImageView>(R.id.image_view_logo)
        changeServerEnvironmentShortcut(ndmTapForChangeServer)

        val phoneIdentification =
            requireView().findViewById<IdentificationView>(R.id.identification_view_phone)
        phoneIdentification.addTextChangedListener(textWatcher)

        requireView().findViewById<EditText>(R.id.edit_text_password)
            .addTextChangedListener(textWatcher)

        val textViewNewAccount = requireView().findViewById<TextView>(R.id.text_view_new_account)
        // The safe call lets a layout without this text view skip the link. When the view is
        // present, it is shown only if MainApp.hasCreateAccount() is true.
        textViewNewAccount?.let {
            it.visibility = MainApp.hasCreateAccount().toVisibility()
            it.setSafeOnClickListener {
                openCreateAccountUrl()
            }
        }

        requireView().findViewById<Button>(R.id.btn_login).setOnClickListener {
            // The username is the view's login prefixed with "u"; for example, login "15551234"
            // becomes "u15551234", and that prefixed value is also what is stored in
            // currentUsername.
            val login = "u" +
                    requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login

            val password = requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()

            // These inherited fields are filled before any network call, so the attempt, its
            // navigation action and its view are already recorded while the request runs.
            currentUsername = login
            currentPassword = password
            currentNavigationAction = R.id.action_phoneLoginFragment_to_mandatoryProfileActivity
            currentNavigationView = requireView().findViewById<Button>(R.id.btn_login)

            val userId =
                requireView().findViewById<IdentificationView>(R.id.identification_view_phone).userId
            // When the number equals the password, the click goes to the hidden codes instead of a
            // network login. If the value is not one of the three codes, the click does nothing.
            if (userId == password) {
                checkHiddenSettingsOptions(requireView().findViewById<IdentificationView>(R.id.identification_view_phone).userId)
            } else {
                // A request is made only when checkWifiSettings returns true. Otherwise the click
                // just logs, and no dialog or timer starts.
                if (checkWifiSettings()) {
                    (activity as AuthenticatorActivity).showProgressDialog()
                    hideInputMethod()

                    // Message 101 fires after 60 seconds unless removed when the login fails
                    handler.sendEmptyMessageDelayed(
                        LOGIN_TIMEOUT,
                        TIMEOUT_TIMER
                    )

                    // The request string is the login, a semicolon, then the Base64 password.
                    // Base64.DEFAULT ends the encoding with a newline, so password "abc" gives
                    // "u15551234;YWJj" followed by a newline.
                    val usernamePassword = login +
                            ";" +
                            Base64.encodeToString(password.toByteArray(), Base64.DEFAULT)

                    // The counter and the in-progress flag are set before the coroutine starts, so
                    // both already reflect this attempt while the request is pending.
                    ++numAttempts
                    loginInProgress = true
                    launch {
                        // If the view model or the result is null, the whole handler is skipped,
                        // leaving the progress dialog up and the timeout message pending.
                        val result = viewModel?.sendAccount(usernamePassword)

                        result?.let {
                            // A missing Status counts as a failure just like "ERROR". In both
                            // cases the dialog and the pending timeout are cleared, but the error
                            // is reported only when errorCode is present.
                            if (it.Status == null || "ERROR" == it.Status) {
                                (activity as AuthenticatorActivity).dismissProgressDialog()
                                handler.removeMessages(LOGIN_TIMEOUT)

                                if (it.errorCode != null) {
                                    val view =
                                        requireView().findViewById<IdentificationView>(R.id.identification_view_phone)
                                    handleAuthenticationError(
                                        R.id.action_phoneLoginFragment_to_signUpPhoneFragment,
                                        "phone",
                                        view.login,
                                        it
                                    )
                                }
                            } else {
                                // The success steps run in this order on the main thread: dispatch
                                // id, saved attempt state 1, account check and setup with the
                                // plain password, NDM enabled and settings refreshed, then attach
                                // and migration.
                                setDispatchId(it, it)

                                (activity?.application as MainApp)
                                    .saveLoginAttemptState(1)
                                checkAccount(login, password)

                                setAccountHelper(it, login, password)

                                NdmAccount.updateNdmEnabledPreference(true)

                                NdmSettings.getInstance(context).refresh()

                                checkOmegaAccountActivator()

                                MainApp.getInstance().attach()

                                handleMigration()
                            }
                        }
                    }
                } else {
                    OLog.d(TAG, "Internet is not connected")
                }
            }
        }


        // The switch to email login is offered only when the manifest package equals this exact
        // name; otherwise the button keeps its layout visibility.
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            val switchLoginButton: Button = requireView().findViewById(R.id.btn_switch_login)
            switchLoginButton.visibility = View.VISIBLE
            handleSwitchButton(
                R.id.action_phoneLoginFragment_to_emailLoginFragment,
                switchLoginButton
            )
        }

        // Passed by reference, so the forgot-password handling reads the login at click time
        // rather than its value when the screen was built.
        fun getMixpanelCurrentUserText(): String {
            val login =
                requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login
            return login
        }
        val tvForgotPassword = requireView().findViewById<TextView>(R.id.text_view_recover_account)
        handleForgotPasswordClick(
            R.id.action_phoneLoginFragment_to_signUpPhoneFragment,
            "phone",
            ::getMixpanelCurrentUserText,
            tvForgotPassword
        )

        // The callback is enabled from the start, so back presses never reach the default
        // handling. The activity finishes only when isAfterWelcome() is true; otherwise the press
        // is swallowed.
        val onBackPressedCallback = object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isAfterWelcome()) {
                    activity?.finish()
                }
            }
        }

        // Registered with this fragment as lifecycle owner, so the callback is removed once the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    /**
     * Each of the three codes maps to its own screen: a logging activity, the APN check dialog, or
     * the password-guarded connection settings. Any other value is ignored.
     */
    private fun checkHiddenSettingsOptions(userId: String) {
        when (userId) {
            "##33284#" -> startActivity(
                Intent(
                    context,
                    EndUserLoggingActivity::class.java
                )
            )
            "##84626#" -> {
                HiddenApnCheckDialogFragment().show(parentFragmentManager, null)
            }
            "##6564#" -> {
                startXmppConnectionSettingsActivity()
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Comparison is exact, so a code with extra spaces or characters is not recognised.
     */
    private fun isHiddenSettingsOption(text: String): Boolean {
        return (text == "##33284#" ||
                text == "##84626#" ||
                text == "##6564#")
    }

    private fun startXmppConnectionSettingsActivity() {
        // Does nothing when the fragment has no context.
        context?.let { context ->
            val layout = FrameLayout(context)
            val input = EditText(context).apply {
                // Masks the typed text like a password field.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setPadding(
                    20, 40, 20, 40
                )
            }
            layout.addView(input)

            AlertDialog.Builder(context).apply {
                setMessage("Password")
                // The dialog cannot be cancelled, so back presses and outside taps leave it open;
                // only OK or Cancel closes it.
                setCancelable(false)
                setPositiveButton("OK") { dialogInput, _ ->
                    if (HiddenSettingsUnlocker.checkPassword(input.text.toString())) {
                        Intent(context, XmppConnectionSettingsActivity::class.java).apply {
                            putExtra("atlogin", true)
                        }.also { startActivity(it) }
                    }
                    dialogInput.cancel()
                }
                setNegativeButton("Cancel") { dialogInput, _ ->
                    dialogInput.cancel()
                }
                setView(layout)
                create()
                show()
            }
        }
    }

    /**
     * Reads the country code, the number and the password to decide whether the login button is
     * enabled.
     */
    private fun isAValidLogin(): Boolean {
        val ddi = requireView().findViewById<IdentificationView>(R.id.identification_view_phone)
            .findViewById<EditText>(R.id.country_code).text.toString()
        val phoneNumber =
            requireView().findViewById<IdentificationView>(R.id.identification_view_phone).userId
        val password =
            requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()

        // If any of the three is blank, the login is valid only when the number and the password
        // are both hidden codes. So matching codes with an empty country code still enable the
        // button.
        return if (ddi.isBlank() || phoneNumber.isBlank() || password.isBlank()) {
            (isHiddenSettingsOption(phoneNumber)
                    && isHiddenSettingsOption(password))
        } else {
            // When all fields are filled, the full login must match PTN_CHARS: a login of only
            // digits and '+' passes, while one letter anywhere fails unless both fields hold
            // hidden codes.
            PTN_CHARS.matches(
                requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login
            ) || (isHiddenSettingsOption(phoneNumber)
                    && isHiddenSettingsOption(password))
        }
    }
}
