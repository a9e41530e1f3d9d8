/*
 * The bound service hands the system the binder of one Authenticator made in onCreate. addAccount
 * and getAuthToken both return a Bundle holding only a login Intent and no token, so
 * AccountManager starts the login screen. The response object rides in that intent so the screen
 * can answer the waiting caller. The other operations either throw or report nothing.
 */
package com.motorola.ptt.authenticator

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.motorola.ptt.accounts.NdmAccount

/**
 * The account authenticator of the app's account type (R.xml.authenticator). Adding an account,
 * or asking for a token that is not stored, opens the login screen, which answers the
 * AccountManager request through SupportAccountAuthenticatorFragment.
 */
class AuthenticatorService : Service() {

    /**
     * Set in onCreate, which the system always calls before onBind, so onBind never sees it
     * uninitialized.
     */
    private lateinit var authenticator: Authenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = Authenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder? = authenticator.iBinder

    private class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {

        private fun loginIntent(
            response: AccountAuthenticatorResponse?,
            accountName: String?,
            authTokenType: String?
        ): Bundle {
            // KEY_ACCOUNT_AUTHENTICATOR_RESPONSE carries the pending AccountManager request, so
            // the login screen can report a result or a cancel back to it.
            val intent = NdmAccount.getAutoLoginIntent(accountName, authTokenType, false)
                .putExtra("EXTRA_AUTO_LOGIN", false)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
        }

        /**
         * accountType, requiredFeatures and options are ignored, and no account name is passed to
         * the login intent.
         */
        override fun addAccount(
            response: AccountAuthenticatorResponse?,
            accountType: String?,
            authTokenType: String?,
            requiredFeatures: Array<out String>?,
            options: Bundle?
        ): Bundle = loginIntent(response, null, authTokenType)

        /**
         * Never returns a stored token: even for a known account it sends the login intent with
         * that account's name.
         */
        override fun getAuthToken(
            response: AccountAuthenticatorResponse?,
            account: Account,
            authTokenType: String?,
            options: Bundle?
        ): Bundle = loginIntent(response, account.name, authTokenType)

        /**
         * The token type is shown as its own label.
         */
        override fun getAuthTokenLabel(authTokenType: String?): String? = authTokenType

        override fun editProperties(
            response: AccountAuthenticatorResponse?,
            accountType: String?
        ): Bundle {
            // Always throws, so editing account properties is not offered.
            throw UnsupportedOperationException()
        }

        override fun confirmCredentials(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            options: Bundle?
        ): Bundle? = null

        override fun updateCredentials(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            authTokenType: String?,
            options: Bundle?
        ): Bundle? = null

        /**
         * Reports every asked feature as missing, so callers asking for any feature get false.
         */
        override fun hasFeatures(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            features: Array<out String>?
        ): Bundle = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
    }
}
