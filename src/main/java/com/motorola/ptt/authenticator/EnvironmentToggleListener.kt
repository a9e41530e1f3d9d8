/*
 * Flips the server environment stored in AccountOverrides.environment each time the view it is
 * attached to is long-pressed, and uses the given LoginFragment only as a context for a toast.
 * DEFAULT and PRODUCTION both move to STAGING, and STAGING moves back to PRODUCTION, so repeated
 * presses alternate between those two.
 */
package com.motorola.ptt.authenticator

import android.view.View
import android.widget.Toast

import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.frameworks.logger.OLog

/** Long press toggles the server environment between staging and production. */
internal class EnvironmentToggleListener(private val fragment: LoginFragment) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        // A null environment, or any value other than the three handled, skips the switch and
        // falls through to the debug log below, so the setting stays as it was.
        AccountOverrides.environment?.let { env ->
            when (env) {
                AccountOverrides.Env.DEFAULT, AccountOverrides.Env.PRODUCTION -> {
                    AccountOverrides.environment = AccountOverrides.Env.STAGING
                    fragment.context?.let { context ->
                        val toast = Toast.makeText(context, "Changed to Staging", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    // Every branch returns false, so the long press is never reported as consumed.
                    return false
                }

                AccountOverrides.Env.STAGING -> {
                    AccountOverrides.environment = AccountOverrides.Env.PRODUCTION
                    fragment.context?.let { context ->
                        val toast = Toast.makeText(context, "Changed to Production", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    return false
                }

                else -> {}
            }
        }

        OLog.d("LoginFragment", "Unknown environment used")
        return false
    }
}
