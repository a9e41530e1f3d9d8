/*
 * Fragment that relays an account authenticator result back to AccountManager. onCreate takes the
 * response object from the hosting activity's intent and signals that the request is continuing.
 * Later, finish delivers resultBundle, or reports a cancellation if the bundle is null. The
 * response is used at most once.
 */
package com.motorola.ptt.compat

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle

import androidx.fragment.app.Fragment

open class SupportAccountAuthenticatorFragment : Fragment() {
    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    var resultBundle: Bundle? = null

    /**
     * If the fragment is not attached to an activity, or the intent carries no response, the
     * response stays null and finish does nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this.activity
        val seralizedFromActivity = activity?.intent
        accountAuthenticatorResponse =
            if (activity == null || seralizedFromActivity == null) {
                null
            } else
                seralizedFromActivity.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        accountAuthenticatorResponse?.onRequestContinued()
    }

    /**
     * Callers set resultBundle before calling this. Clearing the response afterwards makes any
     * later call a no-op, and this method does not close the activity.
     */
    fun finish() {
        accountAuthenticatorResponse?.let { authResponse ->
            val bundle = resultBundle
            if (bundle != null)
                authResponse.onResult(bundle)
            else
                authResponse.onError(
                    AccountManager.ERROR_CODE_CANCELED,
                    "canceled"
                )
            this.accountAuthenticatorResponse = null
        }
    }
}
