/*
 * Collects an email address for sign-up, keeps the continue button enabled only while the text is
 * a non-blank, well-formed address, and submits it through the view model on a main-thread
 * coroutine. While the request is in flight, a progress dialog and a delayed timeout message are
 * active and both buttons are unclickable. All of these are undone when the response arrives. A
 * non-null response that processResponseCode accepts navigates to the security-code screen,
 * passing the email along.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.SignUpEmailViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Coroutines launched here run on the main dispatcher through MainScope, so UI calls inside launch
 * need no thread switch.
 */
class SignUpEmailFragment : BaseAuthenticatorFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "SignUpEmailFragment"
    }

    internal var viewModel: SignUpEmailViewModel? = null

    private var argEmail: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_up_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<Toolbar>(R.id.tool_bar) as Toolbar)
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.login_signup)
        }

        viewModel = ViewModelProvider(this).get(SignUpEmailViewModel::class.java)

        // A caller-supplied "email" argument pre-fills the field; without it the field stays as
        // the layout leaves it.
        argEmail = arguments?.getString("email")
        argEmail?.let { requireView().findViewById<EditText>(R.id.edit_text_email).setText(it) }

        // The "change to phone" button is only shown for the mototalk package
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            requireView().findViewById<Button>(R.id.btn_change_type).visibility = View.VISIBLE
        }

        val continueButton = requireView().findViewById<Button>(R.id.btn_continue)
        val emailText = requireView().findViewById<EditText>(R.id.edit_text_email)
        // The text watcher is attached after the pre-fill, so it never sees that text; this
        // initial check enables the button for a valid pre-filled address.
        continueButton.isEnabled = !emailText.text.toString().isBlank()
                && android.util.Patterns.EMAIL_ADDRESS.matcher(emailText.text.toString()).matches()

        requireView().findViewById<EditText>(R.id.edit_text_email).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<Button>(R.id.btn_continue).isEnabled = s != null
                        && s.isNotBlank()
                        && android.util.Patterns.EMAIL_ADDRESS.matcher(s).matches()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        requireView().findViewById<Button>(R.id.btn_continue).setSafeOnClickListener {
            // Without connectivity the click is ignored before any dialog or timeout is started,
            // so there is nothing to undo.
            if (!checkWifiSettings()) {
                OLog.d(TAG, "Internet is not connected")
                return@setSafeOnClickListener
            }

            (activity as AuthenticatorActivity).showProgressDialog()

            handlerTimeout.sendEmptyMessageDelayed(TIMEOUT_AUTHENTICATION_PROCESS, TIMEOUT_TIMER)

            // Blocking both buttons stops a second submission or a switch of screens while the
            // request runs.
            requireView().findViewById<Button>(R.id.btn_continue)?.isClickable = false
            requireView().findViewById<Button>(R.id.btn_change_type)?.isClickable = false

            launch {
                // This suspends until the view model replies; a null view model also yields null
                // and so reaches the retry alert.
                val response = viewModel?.sendUserName(requireView().findViewById<EditText>(R.id.edit_text_email).text.toString(), getLanguageCode())

                (activity as AuthenticatorActivity).dismissProgressDialog()

                // The pending timeout is cleared so it cannot fire after a response has already
                // been handled.
                handlerTimeout.removeMessages(TIMEOUT_AUTHENTICATION_PROCESS)

                requireView().findViewById<Button>(R.id.btn_continue)?.isClickable = true
                requireView().findViewById<Button>(R.id.btn_change_type)?.isClickable = true

                if (response == null) {
                    showAlert(getString(R.string.simp_login_try_again), null)
                    return@launch
                }

                if (processResponseCode(response)) {
                    // The navigate listener is built and invoked directly so the typed email can
                    // be passed as the "email" argument.
                    Navigation.createNavigateOnClickListener(
                            R.id.action_signUpEmailFragment_to_emailSecurityCodeFragment,
                            bundleOf("email" to requireView().findViewById<EditText>(R.id.edit_text_email).text.toString())
                    )
                            .onClick(requireView().findViewById(R.id.btn_continue))
                }
            }
        }

        requireView().findViewById<Button>(R.id.btn_change_type).setOnClickListener(
                Navigation.createNavigateOnClickListener(R.id.action_signUpEmailFragment_to_signUpPhoneFragment, null)
        )

        val textViewNewAccount = requireView().findViewById<TextView>(R.id.text_view_new_account)
        // The new-account link is shown or hidden according to MainApp.hasCreateAccount().
        textViewNewAccount.visibility = MainApp.hasCreateAccount().toVisibility()
        textViewNewAccount.setSafeOnClickListener {
            openCreateAccountUrl()
        }
    }

    override fun onResume() {
        super.onResume()

        resetStatusAndNavigationBarColor()
    }

    override fun onDestroyView() {
        // Child coroutines are cancelled before the view goes away, because code that resumes
        // later calls requireView() and would throw once the view is gone.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }
}
