/*
 * Lets the user set a new password by typing it twice and sending it, together with a challenge
 * code and login taken from the fragment arguments. The text watcher turns Next on only when both
 * fields hold text. The click handler then checks the connection, the length and whether the two
 * entries match. It shows progress, posts a timeout message and launches a main-scope coroutine
 * that calls the view model's sendPassword. Once the response arrives, the dialog and the timeout
 * are cleared; a null result shows a retry alert, and a result accepted by processResponseCode
 * navigates to email or phone login.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.SetPasswordViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * MainScope runs launched coroutines on the main dispatcher, which the request coroutine needs
 * because it touches views after suspending.
 */
class SetPasswordFragment : BaseAuthenticatorFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "SetPasswordFragment"
    }

    private var email: String? = null
    private var phone: String? = null
    private var challengeCode: String? = null
    private var viewModel: SetPasswordViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(
            requireView().findViewById<View>(R.id.tool_bar) as Toolbar
        )
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.simp_login_challenge_title)
        }

        // ViewModelProvider(this) ties the view model to this fragment, so it outlives view
        // recreation.
        viewModel = ViewModelProvider(this).get(SetPasswordViewModel::class.java)
        email = arguments?.getString("email")
        // The stripped value is both what gets sent and what picks the email or phone branch.
        phone = arguments?.getString("phone")?.replace(PHONE_FORMAT_REGEX, "")
        challengeCode = arguments?.getString("challengeCode")

        requireView().findViewById<EditText>(R.id.edit_text_password)
            .addTextChangedListener(textWatcher)
        requireView().findViewById<EditText>(R.id.edit_text_confirm_password)
            .addTextChangedListener(textWatcher)
        requireView().findViewById<Button>(R.id.btn_next).setSafeOnClickListener {
            // Returning here leaves the button clickable, with no dialog or timeout started.
            if (!checkWifiSettings()) {
                OLog.d(TAG, "Internet is not connected")
                return@setSafeOnClickListener
            }
            // Only this field is sent; the confirmation field is used just for comparison.
            val password =
                requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()
            if (!isCorrectPasswordSize()) {
                showAlert(getString(R.string.simp_login_password_wrong_length_char), null)
            } else if (!isEqualsPasswordAndConfirmation()) {
                showAlert(getString(R.string.password_not_match), null)
            } else {
                (activity as AuthenticatorActivity).showProgressDialog()
                // The timeout message is posted before the request and removed only after a
                // response, so a hung call still ends in the timeout path.
                handlerTimeout.sendEmptyMessageDelayed(TIMEOUT_AUTHENTICATION_PROCESS, TIMEOUT_TIMER)
                // Clickable rather than enabled is cleared, which blocks a second submit without
                // changing how the button looks.
                requireView().findViewById<Button>(R.id.btn_next)?.isClickable = false
                launch {
                    // Log in by email when no phone number was given, by phone otherwise
                    val (actionId, login) = if (phone.isNullOrEmpty()) {
                        R.id.action_setPasswordFragment_to_emailLoginFragment to email
                    } else {
                        R.id.action_setPasswordFragment_to_phoneLoginFragment to phone
                    }
                    // A null view model also yields a null result and so the retry alert.
                    val result = viewModel?.sendPassword(
                        login,
                        challengeCode,
                        password,
                        getLanguageCode()
                    )
                    (activity as AuthenticatorActivity).dismissProgressDialog()
                    requireView().findViewById<Button>(R.id.btn_next)?.isClickable = true
                    handlerTimeout.removeMessages(TIMEOUT_AUTHENTICATION_PROCESS)

                    if (result == null) {
                        showAlert(getString(R.string.simp_login_try_again), null)
                        return@launch
                    }

                    // Both branches pass only the challenge code and email; the phone is not
                    // forwarded.
                    if (processResponseCode(result)) {
                        // The listener is invoked directly with the button so the NavController is
                        // found from that view.
                        Navigation.createNavigateOnClickListener(
                            actionId,
                            bundleOf(
                                "challengeCode" to challengeCode,
                                "email" to email
                            )
                        ).onClick(requireView().findViewById<Button>(R.id.btn_next))
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // cancelChildren, unlike cancel, leaves the scope alive, so launch still works if this
        // fragment instance creates a new view.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    fun isEqualsPasswordAndConfirmation(): Boolean {
        return requireView().findViewById<EditText>(R.id.edit_text_password).text.toString() ==
                requireView().findViewById<EditText>(R.id.edit_text_confirm_password).text.toString()
    }

    /**
     * Both fields must be 8 to 20 characters inclusive: 7 fails, 8 and 20 pass. Null text gives a
     * null length, which is not in the range.
     */
    fun isCorrectPasswordSize(): Boolean {
        return requireView().findViewById<EditText>(R.id.edit_text_password).text?.length in 8..20 &&
                requireView().findViewById<EditText>(R.id.edit_text_confirm_password).text?.length in 8..20
    }

    /**
     * As a property this is built with the fragment, before onViewCreated registers it on both
     * fields.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Only emptiness is checked here; length and match are enforced on click.
            requireView().findViewById<Button>(R.id.btn_next).isEnabled =
                requireView().findViewById<EditText>(R.id.edit_text_password).text.isNotEmpty() &&
                        requireView().findViewById<EditText>(R.id.edit_text_confirm_password).text.isNotEmpty()
        }
    }
}
