/*
 * Runs the screen where the user confirms a phone number with a six-digit SMS code, which is
 * either typed in or filled in automatically from an incoming SMS. When the view is created, the
 * fragment starts the SMS Retriever and registers an SmsReceiver; registering also starts a
 * five-minute countdown shown on the resend button. A code from either source goes through
 * checkChallengeCode, then to the view model in a main-scope coroutine, and on success the
 * fragment navigates to the password screen with the code and phone. The smsReceiver field doubles
 * as the "registered" flag, and onDestroyView stops the receiver, timer and coroutines before the
 * view is gone.
 */
package com.motorola.ptt.authenticator

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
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

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.PhoneSecurityCodeViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener

import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Acts as its own CoroutineScope, so each bare launch in this class runs in mainScope.
 */
class PhoneSecurityCodeFragment : BaseAuthenticatorFragment(), CoroutineScope, SmsReceiver.OnSmsReceiver {

    /**
     * Read from the "phone" argument and passed on to both navigation destinations; it may be null
     * if the argument is missing.
     */
    var phone: String? = null
    private var viewModel: PhoneSecurityCodeViewModel? = null

    private var challengeCodeCountdown: CountDownTimer? = null
    /**
     * Non-null exactly while a receiver is registered with the activity; the register and
     * unregister helpers keep this pairing.
     */
    private var smsReceiver: BroadcastReceiver? = null
    private val mainScope = MainScope()


    /**
     * Delegating to mainScope puts launched blocks on the main dispatcher, so they can update
     * views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext


    companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, the length of the resend countdown.
         */
        const val CHALLENGE_CODE_TIMEOUT: Long = 5 * 60 * 1000
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_security_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val supportActionBar: Toolbar = requireView().findViewById(R.id.tool_bar) as Toolbar
        (activity as AppCompatActivity).setSupportActionBar(supportActionBar)

        (activity as AppCompatActivity).supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.simp_login_challenge_title)
        }

        // Scoped to this fragment, so the view model outlives view re-creation but not the
        // fragment.
        viewModel = ViewModelProvider(this).get(PhoneSecurityCodeViewModel::class.java)

        phone = arguments?.getString("phone")

        (requireView().findViewById(R.id.text_view_username) as TextView).text = phone

        (requireView().findViewById(R.id.text_view_wrong_username) as TextView).text = getString(R.string.simp_login_sms_wrong_number)

        (requireView().findViewById(R.id.text_view_title) as TextView).text = getString(R.string.simp_login_sms_confirmation)

        (requireView().findViewById(R.id.text_view_description) as TextView).text = getString(R.string.simp_login_enter_code)

        // Resend stays off until the countdown finishes or an SMS result arrives.
        requireView().findViewById<Button>(R.id.btn_resend).also {
            it.isEnabled = false
        }

        (requireView().findViewById(R.id.edit_text_security_code) as TextInputEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val btnNext: Button = requireView().findViewById(R.id.btn_next)

                // Enables Next only at length 6; "12 456" enables it but is then rejected by the
                // digit check in checkChallengeCode.
                btnNext.isEnabled = !s.isNullOrBlank() && s.length == 6
            }
        })

        requireView().findViewById<Button>(R.id.btn_next).setSafeOnClickListener {
            if (!checkWifiSettings()) {
                return@setSafeOnClickListener
            }

            val challengeCode = requireView().findViewById<TextInputEditText>(R.id.edit_text_security_code).text.toString()

            // Blocks repeat submits until a response arrives; every failure path in
            // checkChallengeCode and sendChallengeCode sets it clickable again.
            requireView().findViewById<Button>(R.id.btn_next).isClickable = false
            checkChallengeCode(challengeCode)
        }

        requireView().findViewById<TextView>(R.id.text_view_wrong_username).setSafeOnClickListener {
            // Stops the countdown so its onFinish does not run after leaving this screen.
            challengeCodeCountdown?.cancel()
            Navigation.createNavigateOnClickListener(R.id.action_phoneSecurityCodeFragment_to_signUpPhoneFragment, bundleOf("phone" to phone))
                .onClick(requireView().findViewById(R.id.text_view_wrong_username))

            requireView().findViewById<TextView>(R.id.text_view_wrong_username).isClickable = false
        }

        requireView().findViewById<Button>(R.id.btn_resend).setSafeOnClickListener {
            // Clearing the field also fires onTextChanged with length 0, which disables Next.
            requireView().findViewById<TextInputEditText>(R.id.edit_text_security_code).setText("")

            if (!checkWifiSettings()) {
                OLog.d("BaseAuthenticatorFragment", "Internet is not connected")
                return@setSafeOnClickListener
            }

            (activity as AuthenticatorActivity).showProgressDialog()
            // Pairs with the removeMessages call after the response, so the timeout message only
            // fires if the request hangs.
            handlerTimeout.sendEmptyMessageDelayed(TIMEOUT_AUTHENTICATION_PROCESS, TIMEOUT_TIMER)

            requireView().findViewById<Button>(R.id.btn_resend)?.isEnabled = false

            launch {
                // With a null phone the request is skipped and processResponseCode receives null.
                val result = phone?.let {
                    viewModel?.sendUserName(it, getLanguageCode())
                }

                (activity as AuthenticatorActivity).dismissProgressDialog()
                handlerTimeout.removeMessages(TIMEOUT_AUTHENTICATION_PROCESS)

                // On success the retriever and receiver are restarted for the new SMS;
                // registerSmsReceiver already restarts the countdown, and startTimer cancels the
                // previous timer, so only one countdown runs.
                if (processResponseCode(result)) {
                    startSMSRetriever()
                    registerSmsReceiver()

                    startTimer()
                } else {
                    requireView().findViewById<Button>(R.id.btn_resend).isEnabled = true
                }
            }
        }

        // Registering here also starts the first countdown.
        startSMSRetriever()
        registerSmsReceiver()
    }

    /**
     * An auto-read code stops the countdown, enables resend, fills the field (which enables Next
     * through the watcher) and is submitted without a button press.
     */
    override fun onChallengeCodeReceived(challengeCode: String) {
        resetResendButton()

        requireView().findViewById<TextInputEditText>(R.id.edit_text_security_code).setText(challengeCode)
        checkChallengeCode(challengeCode)
    }

    /**
     * Any retriever error only re-enables resend so the user can request a new code.
     */
    override fun onChallengeCodeError(error: SmsReceiver.SmsReceiverError) {
        resetResendButton()
    }

    /**
     * Runs before super because the timer, the receiver callbacks and the coroutines all call
     * requireView(), which throws once the view is gone; cancelChildren leaves the scope usable if
     * the view is created again.
     */
    override fun onDestroyView() {
        unregisterSmsReceiver()
        pauseTimer()
        mainScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    private fun checkChallengeCode(challengeCode: String) {
        // The regex must match the whole string: "123456" passes, while "12a456" shows the
        // wrong-code alert.
        if (Regex("[0-9]+").matches(challengeCode) && challengeCode.length == 6) {
            (activity as AuthenticatorActivity).showProgressDialog()
            handlerTimeout.sendEmptyMessageDelayed(TIMEOUT_AUTHENTICATION_PROCESS, TIMEOUT_TIMER)

            sendChallengeCode(challengeCode)

            // Unregisters after submitting, so a later SMS cannot start a second check while this
            // one is pending.
            unregisterSmsReceiver()
        } else {
            showAlert(getString(R.string.simp_login_challenge_wrong), null)

            requireView().findViewById<Button>(R.id.btn_next).isClickable = true
        }
    }

    private fun sendChallengeCode(challengeCode: String) {
        launch {
            val result = viewModel?.sendChallengeCode(phone, challengeCode, getLanguageCode())

            (activity as AuthenticatorActivity).dismissProgressDialog()
            handlerTimeout.removeMessages(TIMEOUT_AUTHENTICATION_PROCESS)

            // A null result, for example when no view model exists, shows the try-again alert
            // instead of calling processResponseCode.
            if (result != null) {
                if (processResponseCode(result)) {
                    // Navigation is triggered by calling the listener directly on the Next button,
                    // passing both the code and the phone.
                    Navigation.createNavigateOnClickListener(R.id.action_phoneSecurityCodeFragment_to_setPasswordFragment,
                        bundleOf("challengeCode" to challengeCode, "phone" to phone))
                        .onClick(requireView().findViewById(R.id.btn_next))
                } else {
                    requireView().findViewById<Button>(R.id.btn_next).isClickable = true
                }
            } else {
                showAlert(getString(R.string.simp_login_try_again), null)

                requireView().findViewById<Button>(R.id.btn_next).isClickable = true
            }
        }
    }

    private fun registerSmsReceiver() {
        // Guarded so that repeated calls register only one receiver.
        if (smsReceiver == null) {
            smsReceiver = SmsReceiver(this)

            // Listens for the broadcast that the SMS Retriever API sends when a matching message
            // arrives.
            activity?.registerReceiver(
                smsReceiver,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
            )
        }

        startTimer()
    }

    private fun resetResendButton() {
        pauseTimer()

        // Stops the countdown text and restores the request-code label.
        requireView().findViewById<Button>(R.id.btn_resend)?.let {
            it.text = getString(R.string.simp_login_retry_get_challenge_code)
        }

        requireView().findViewById<Button>(R.id.btn_resend)?.isEnabled = true
    }

    private fun startTimer() {
        // Only one countdown may drive the resend button at a time
        challengeCodeCountdown?.cancel()

        // Ticks every 1000 ms over 300000 ms; onFinish restores the label and enables resend.
        challengeCodeCountdown = object : CountDownTimer(CHALLENGE_CODE_TIMEOUT, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                updateCountDownText(millisUntilFinished)
            }

            override fun onFinish() {
                requireView().findViewById<Button>(R.id.btn_resend)?.let {
                    it.text = getString(R.string.simp_login_retry_get_challenge_code)
                    it.isEnabled = true
                }
            }
        }.start()

        // Disables resend for the whole countdown.
        requireView().findViewById<Button>(R.id.btn_resend).isEnabled = false
    }

    private fun pauseTimer() {
        challengeCodeCountdown?.cancel()
    }

    private fun updateCountDownText(millisUntilFinished: Long) {
        // Truncates to whole seconds: 299500 ms gives 299 s, which is 4 minutes and 59 seconds,
        // shown as "04:59".
        val time = (millisUntilFinished / 1000).toInt()
        val minutes = time / 60
        val seconds = time % 60

        val formattedTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)

        requireView().findViewById<Button>(R.id.btn_resend)?.let {
            it.text = formattedTime
        }
    }

    private fun unregisterSmsReceiver() {
        if (smsReceiver != null) {
            // Clearing the field lets registerSmsReceiver register a new receiver later.
            activity?.unregisterReceiver(smsReceiver)
            smsReceiver = null
        }
    }

    private fun startSMSRetriever() {
        // Without an attached context nothing starts and no SMS is watched for.
        val smsClient = context?.let {
            SmsRetriever.getClient(it)
        }
        val task = smsClient?.startSmsRetriever()

        task?.addOnSuccessListener {
        }

        task?.addOnFailureListener {
        }
    }
}
