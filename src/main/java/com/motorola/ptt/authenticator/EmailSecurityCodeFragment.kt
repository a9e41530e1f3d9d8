/*
 * Runs the screen where a user types the six-digit security code sent to their email, and from
 * which they can resend the code or go back to change the address. The email arrives as the
 * "email" argument and is shown on screen and reused in both view-model calls. Each network action
 * first checks Wi-Fi, then shows the activity's progress dialog and runs a coroutine in the
 * fragment's MainScope. A non-null result that processResponseCode accepts leads to the
 * set-password screen with the code and email. A null result shows a retry alert, and
 * onDestroyView cancels any request still running.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.EmailSecurityCodeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class EmailSecurityCodeFragment : BaseAuthenticatorFragment(),
    CoroutineScope by MainScope () {
    /**
     * Read from the fragment arguments in onViewCreated, and null when the "email" argument is
     * absent.
     */
    var email: String? = null
    /**
     * Set in onViewCreated; while it is null, the safe calls below yield null, which takes the
     * same retry-alert path as a failed request.
     */
    private var viewModel: EmailSecurityCodeViewModel? = null

    companion object {
        const val TAG = "EmailSecurityCodeFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_security_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.tool_bar) as Toolbar)
        (activity as AppCompatActivity)
            .supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.simp_login_challenge_title)
        }

        viewModel = ViewModelProvider(this).get(EmailSecurityCodeViewModel::class.java)

        email = arguments?.getString("email")

        (requireView().findViewById<TextView>(R.id.text_view_username)).text = email

        (requireView().findViewById<TextView>(R.id.text_view_wrong_username)).text =
            getString(R.string.wrong_address_label)

        (requireView().findViewById<TextView>(R.id.text_view_title)).text =
            getString(R.string.security_code_email_title)

        (requireView().findViewById<TextView>(R.id.text_view_description)).text =
            getString(R.string.security_code_email_description)

        // Only onTextChanged does any work; the other two callbacks are required by TextWatcher
        // and do nothing.
        requireView().findViewById<TextInputEditText>(R.id.edit_text_security_code)
            .addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            // Next is enabled only for a non-blank six-character code
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This check lets letters through, so "12a456" enables Next; the click handler
                // re-validates that the code is digits only.
                requireView().findViewById<Button>(R.id.btn_next).isEnabled =
                    s != null && !s.isBlank() && s.length == 6
            }
        })

        requireView().findViewById<Button>(R.id.btn_resend).text = getString(R.string.simp_login_retry_get_challenge_code)

        requireView().findViewById<Button>(R.id.btn_resend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // When checkWifiSettings returns false the click stops here, before the progress
                // dialog is shown.
                if (!checkWifiSettings()) return

                (activity as AuthenticatorActivity).showProgressDialog()
                // MainScope dispatches on the main thread, so the dialog and alert calls after the
                // suspending request run on the UI thread.
                launch {
                    val userValidated = viewModel
                            ?.sendUserName(
                                    email.toString(),
                                    getLanguageCode()
                                    );
                    (activity as AuthenticatorActivity).dismissProgressDialog()
                    // Only a null result is reported; any non-null value ends the flow silently.
                    if (userValidated == null) {
                        showAlert(getString(R.string.simp_login_try_again), null);
                    }
                }
            }
        })

        requireView().findViewById<Button>(R.id.btn_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!checkWifiSettings()) return

                val challengeCode = requireView().findViewById<TextInputEditText>(R.id.edit_text_security_code).text.toString()

                // matches needs the whole string to fit "[0-9]+", so "012345" passes, while
                // "12345" (too short) and "12a456" fail with the wrong-code alert.
                if(!(challengeCode.matches("[0-9]+".toRegex()) && challengeCode.count() == 6)) {
                    showAlert(
                            getString(R.string.simp_login_challenge_wrong),
                            null
                    )
                    return
                }

                (activity as AuthenticatorActivity).showProgressDialog()
                // Makes Next, Resend and the wrong-address link unclickable, so no second submit
                // or navigation starts while the request is running; they are restored after the
                // result whatever it is.
                requireView().findViewById<Button>(R.id.btn_next)?.isClickable = false
                requireView().findViewById<Button>(R.id.btn_resend)?.isClickable = false
                requireView().findViewById<TextView>(R.id.text_view_wrong_username)?.isClickable = false
                launch {
                    val challengeApproved = viewModel
                            ?.sendChallengeCode(
                                    email,
                                    challengeCode,
                                    getLanguageCode()
                            )

                    (activity as AuthenticatorActivity).dismissProgressDialog()

                    requireView().findViewById<Button>(R.id.btn_next)?.isClickable = true
                    requireView().findViewById<Button>(R.id.btn_resend)?.isClickable = true
                    requireView().findViewById<TextView>(R.id.text_view_wrong_username)?.isClickable =
                            true
                    // Null means no answer (or no view model) and shows the retry alert; otherwise
                    // processResponseCode decides, and navigation happens only when it returns
                    // true.
                    if(challengeApproved != null) {
                        if(processResponseCode(challengeApproved)) {
                            // Builds a navigation click listener and fires it at once on btn_next,
                            // so the NavController found from that view moves to set-password
                            // carrying challengeCode and email.
                            Navigation.createNavigateOnClickListener(
                                R.id.action_emailSecurityCodeFragment_to_setPasswordFragment,
                                bundleOf(
                                    "challengeCode" to challengeCode,
                                    "email" to email
                                )
                            ).onClick(requireView().findViewById<Button>(R.id.btn_next))
                        }
                    } else {
                        showAlert(getString(R.string.simp_login_try_again), null);
                    }
                }
            }
        })

        // Returns to the sign-up email screen, passing the current email back so it can be edited.
        requireView().findViewById<TextView>(R.id.text_view_wrong_username).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Navigation.createNavigateOnClickListener(
                    R.id.action_emailSecurityCodeFragment_to_signUpEmailFragment,
                    bundleOf(
                        "email" to email,
                    )
                ).onClick(requireView().findViewById<TextView>(R.id.text_view_wrong_username))
            }
        })
    }

    override fun onDestroyView() {
        // cancelChildren stops pending requests before the view goes, so they never call
        // requireView on a destroyed view; the scope itself stays usable for a later view.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }
}
