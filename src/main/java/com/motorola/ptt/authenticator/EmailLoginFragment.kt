/*
 * Runs the email-and-password sign-in screen. Two text watchers keep the login button enabled only
 * while the email matches the platform's email pattern and the password is not blank. A click
 * stores the entered values and this screen's navigation target in LoginFragment state. It then
 * checks connectivity, shows a progress dialog, arms a delayed timeout message and sends a
 * combined payload through the view model in a main-thread coroutine. A successful response runs
 * the base class's account setup steps in a fixed sequence, while a failed one hands the response
 * to the base error handler and clears the dialog and timeout.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope() lets the bare launch calls below run on the main dispatcher, so the
 * response handler can touch views and the activity directly; onDestroy cancels that scope.
 */
class EmailLoginFragment : LoginFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "EmailLoginFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves attaching the inflated view to the fragment
        // machinery.
        return inflater.inflate(R.layout.fragment_email_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inside this block, bare findViewById calls look up views in the fragment's own layout
        // rather than the activity's.
        with(requireView()) {
            super.changeServerEnvironmentShortcut(findViewById<ImageView>(R.id.image_view_logo))

            // Each watcher recomputes the button state from both fields, so editing either field
            // can enable or disable it.
            setupEditTextEmailListener()
            setupEditTextPasswordListener()

            (findViewById(R.id.text_view_new_account) as? TextView?)?.let { textViewNewAccount ->
                textViewNewAccount.visibility = MainApp.hasCreateAccount().toVisibility()
                textViewNewAccount.setSafeOnClickListener {
                    openCreateAccountUrl()
                }
            }

            findViewById<Button>(R.id.btn_login).setSafeOnClickListener {
                val email = findViewById<TextInputEditText>(R.id.edit_text_email).text.toString()
                val password =
                    findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()
                // These values are stored before the connectivity check, so they are updated even
                // when no request is sent.
                super.currentUsername = email
                super.currentPassword = password
                super.currentNavigationAction = R.id.action_emailLoginFragment_to_mandatoryProfileActivity
                super.currentNavigationView = findViewById<Button>(R.id.btn_login)
                // When this check fails, only a debug line is logged, so no dialog is shown, no
                // timeout is armed and no attempt is counted.
                if (super.checkWifiSettings()) {
                    (activity as AuthenticatorActivity).showProgressDialog()
                    super.hideInputMethod()
                    // 101 is the login timeout message
                    this@EmailLoginFragment.handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, TIMEOUT_TIMER)
                    password.also { p ->
                        val dataToSend = "$email;" + Base64.encodeToString(
                            p.toByteArray(Charsets.UTF_8), Base64.DEFAULT
                        )
                        // The attempt is counted as soon as the request is started, before any
                        // response arrives.
                        ++numAttempts
                        loginInProgress = true
                        launch {
                            // If viewModel is null or sendAccount yields null, neither branch
                            // runs, so the dialog stays up and the timeout message is left to
                            // fire.
                            viewModel?.sendAccount(dataToSend)?.let { nLoginResponse ->
                                if (nLoginResponse.Status != null && nLoginResponse.Status != "ERROR") {
                                    // The same response object is passed as both arguments.
                                    super.setDispatchId(nLoginResponse, nLoginResponse)

                                    (activity?.application as MainApp)
                                        .saveLoginAttemptState(1)

                                    super.checkAccount(email, password)

                                    super.setAccountHelper(
                                        nLoginResponse,
                                        email,
                                        password
                                    )

                                    // The preference is set before NdmSettings is refreshed, so
                                    // the refresh sees it enabled.
                                    NdmAccount.updateNdmEnabledPreference(
                                        true
                                    )
                                    NdmSettings.getInstance(
                                        this@EmailLoginFragment.context
                                    ).refresh()

                                    super.checkOmegaAccountActivator()

                                    MainApp.getInstance().attach()
                                    super.handleMigration()
                                } else {
                                    // The error handler runs only when the response carries an
                                    // errorCode. It reads the email field again rather than
                                    // reusing the captured value.
                                    nLoginResponse.errorCode?.let { errorCode ->
                                        super.handleAuthenticationError(
                                            R.id.action_emailLoginFragment_to_signUpEmailFragment,
                                            "email",
                                            findViewById<TextInputEditText>(R.id.edit_text_email).text.toString(),
                                            nLoginResponse
                                        )
                                    }

                                    (activity as AuthenticatorActivity).dismissProgressDialog()
                                    this@EmailLoginFragment.handler.removeMessages(LOGIN_TIMEOUT)
                                }


                            }
                        }
                    }
                } else {
                    OLog.d(TAG, "Internet is not connected")
                }
            }

            // The switch button is shown and wired only when the manifest package equals this
            // exact string; otherwise it keeps the visibility set in the layout.
            if (MainApp.sManifestPackage == "com.motorola.mototalk") {
                findViewById<Button>(R.id.btn_switch_login).let { btnSwitchLogin ->
                    btnSwitchLogin.visibility = android.view.View.VISIBLE

                    super.handleSwitchButton(
                        R.id.action_emailLoginFragment_to_phoneLoginFragment,
                        btnSwitchLogin
                    )
                }
            }

            // A lambda is passed instead of a string, so the email is read when the recover link
            // is clicked, not when the screen is set up.
            super.handleForgotPasswordClick(
                R.id.action_emailLoginFragment_to_signUpEmailFragment,
                "email",
                { requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString() },
                findViewById<TextView>(R.id.text_view_recover_account)
            )
        }

        // The callback is created enabled and tied to this fragment's lifecycle. Back presses are
        // therefore always consumed here and finish the activity only when isAfterWelcome() is
        // true; otherwise they do nothing.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isAfterWelcome()) {
                        activity?.finish()
                    }
                }
            }
        )
    }

    private fun setupEditTextEmailListener() {
        requireView()
            .findViewById<TextInputEditText>(R.id.edit_text_email)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun afterTextChanged(s: Editable?) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<Button>(R.id.btn_login).setEnabled(
                        s?.isNotBlank() == true &&
                        Patterns.EMAIL_ADDRESS.matcher(s).matches() &&
                        requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString().isNotBlank()
                    )
                }
            })
    }

    private fun setupEditTextPasswordListener() {
        requireView()
            .findViewById<TextInputEditText>(R.id.edit_text_password)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun afterTextChanged(s: Editable?) { }
                // Here the edited text is the password, and the email is read from its field for
                // the same test.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<Button>(R.id.btn_login).setEnabled(
                        s?.isNotBlank() == true &&
                        Patterns.EMAIL_ADDRESS.matcher(
                            requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString()
                        ).matches() &&
                        requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString().isNotBlank()
                    )
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any in-flight login coroutine so it cannot touch this
        // fragment's views after destruction.
        cancel()
    }
}
