/*
 * Drives the phone-number step of sign-up. Once the view exists it sets up the toolbar and
 * prefills the identification field from the "phone" argument. It keeps the continue button
 * enabled only while both the country code and the user id are non-empty. On continue it checks
 * connectivity, shows a progress dialog, arms a timeout message and blocks the two buttons, then
 * runs viewModel.sendUserName in the fragment's own coroutine scope. When the call returns it
 * undoes those steps and either shows a retry alert or navigates to the security-code screen with
 * the formatted phone.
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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.ui.IdentificationView
import com.motorola.ptt.authenticator.viewmodel.SignUpPhoneViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope gives launch a scope on the main dispatcher with a SupervisorJob. That
 * scope belongs to the fragment object, not to its view, and lives until onDestroy cancels it.
 */
class SignUpPhoneFragment :
    BaseAuthenticatorFragment(),
    CoroutineScope by MainScope() {

    /**
     * Read only once, from arguments, when the view is created. It stays null when no "phone"
     * argument was passed, and then the field is not prefilled.
     */
    private var phone: String? = null
    /**
     * Set in onViewCreated. If it is still null when continue is tapped, the safe call yields null
     * and the retry alert is shown.
     */
    var viewModel: SignUpPhoneViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_up_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).apply {
            setSupportActionBar(view.findViewById<View>(R.id.tool_bar) as Toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                title = getString(R.string.login_signup)
            }
        }

        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // comes back after a configuration change.
        viewModel = ViewModelProvider(this).get(SignUpPhoneViewModel::class.java)

        phone = arguments?.getString("phone")
        // Every match of PHONE_FORMAT_REGEX is removed from the argument before it is handed to
        // setLogin.
        phone?.let {
            view
                .findViewById<IdentificationView>(R.id.identification_view_username)
                .setLogin(
                    PHONE_FORMAT_REGEX.replace(
                        it,
                        ""
                    )
                )
        }

        // Outside this package name the change-type button keeps whatever visibility the layout
        // gives it.
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            view.findViewById<Button>(R.id.btn_change_type).visibility = View.VISIBLE
        }

        view.apply {
            val btnContinue = findViewById<Button>(R.id.btn_continue)
            var countryCode = findViewById<IdentificationView>(
                R.id.identification_view_username
            ).findViewById<EditText>(R.id.country_code).text
            // The watcher below reacts only to later edits, so the initial state is computed here
            // by the same rule. For example, an empty country code disables the button whatever
            // the user id holds.
            @Suppress("SimplifiableIf")
            btnContinue.isEnabled = if (countryCode.isNullOrEmpty()) {
                false
            } else {
                val user = findViewById<IdentificationView>(
                    R.id.identification_view_username
                ).userId
                !user.isNullOrEmpty()
            }
            findViewById<IdentificationView>(R.id.identification_view_username)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        /* no-op */
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                        /* no-op */
                    }

                    // Runs on every change to the identification field. It rereads the country
                    // code and user id each time, so the button follows whichever of the two was
                    // last emptied or filled.
                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        val btnContinue = findViewById<Button>(R.id.btn_continue)
                        val countryCode = findViewById<IdentificationView>(
                            R.id.identification_view_username
                        ).findViewById<EditText>(R.id.country_code).text

                        @Suppress("SimplifiableIf")
                        btnContinue.isEnabled = if (countryCode.isNullOrEmpty()) {
                            false
                        } else {
                            val user = findViewById<IdentificationView>(
                                R.id.identification_view_username
                            ).userId

                            !user.isNullOrEmpty()
                        }
                    }
                })
            findViewById<Button>(R.id.btn_continue).setSafeOnClickListener {
                /* Check for Wifi Settings */
                if (!checkWifiSettings()) {
                    // Without connectivity the tap is dropped after a debug log; no dialog,
                    // timeout or button change takes place.
                    OLog.d(TAG, "Internet is not connected")
                    return@setSafeOnClickListener
                }

                (activity as AuthenticatorActivity).showProgressDialog()
                // This delayed message is removed once sendUserName returns, so it is only
                // delivered if the call takes longer than TIMEOUT_TIMER.
                handlerTimeout.sendEmptyMessageDelayed(
                    TIMEOUT_AUTHENTICATION_PROCESS,
                    TIMEOUT_TIMER
                )

                // Blocking clicks stops a second send while one is in flight. isClickable is used
                // instead of isEnabled, so the enabled state kept by the watcher is left alone.
                requireView().findViewById<Button?>(R.id.btn_continue)?.isClickable = false
                requireView().findViewById<Button?>(R.id.btn_change_type)?.isClickable = false

                // The coroutine runs on the main thread. The UI work after sendUserName therefore
                // happens there once the suspended call completes.
                launch {
                    val res = viewModel?.sendUserName(
                        findViewById<IdentificationView>(
                            R.id.identification_view_username
                        ).login,
                        getLanguageCode()
                    )

                    (activity as AuthenticatorActivity).dismissProgressDialog()
                    handlerTimeout.removeMessages(TIMEOUT_AUTHENTICATION_PROCESS)

                    requireView().findViewById<Button?>(R.id.btn_continue)?.isClickable = true
                    requireView().findViewById<Button?>(R.id.btn_change_type)?.isClickable = true

                    // Null covers both a missing view model and a send that produced no response.
                    if (res == null) {
                        showAlert(getString(R.string.simp_login_try_again), null)
                        return@launch
                    }

                    // The navigate listener is invoked by hand with the continue button, whose
                    // NavController performs the move. The formatted login goes along as the
                    // "phone" argument.
                    if (processResponseCode(res)) {
                        val formattedPhone = findViewById<IdentificationView>(
                            R.id.identification_view_username
                        ).formattedLogin

                        Navigation.createNavigateOnClickListener(
                            R.id.action_signUpPhoneFragment_to_phoneSecurityCodeFragment,
                            bundleOf("phone" to formattedPhone)
                        ).onClick(findViewById<Button>(R.id.btn_continue))
                    }
                }
            }

            // Tapping change-type goes to the email sign-up screen without any arguments.
            requireView().findViewById<Button>(R.id.btn_change_type).setOnClickListener(
                Navigation.createNavigateOnClickListener(
                    R.id.action_signUpPhoneFragment_to_signUpEmailFragment,
                    null
                )
            )

            val tvCreateAccountUrl = requireView().findViewById<TextView>(R.id.text_view_new_account)
            // MainApp.hasCreateAccount decides, through toVisibility, whether the create-account
            // link is shown.
            tvCreateAccountUrl.visibility = MainApp.hasCreateAccount().toVisibility()
            tvCreateAccountUrl.setSafeOnClickListener {
                openCreateAccountUrl()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resetStatusAndNavigationBarColor()
    }

    /**
     * Cancelling the scope first stops a send that is still suspended, so its continuation never
     * touches the destroyed fragment.
     */
    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    companion object {
        const val TAG = "SignUpPhoneFragment"
    }
}
