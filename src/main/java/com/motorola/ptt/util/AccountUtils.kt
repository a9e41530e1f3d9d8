/*
 * Decides from the default shared preferences whether the account is in an error state and which
 * message to show for it. hasAccountError extends hasSubscriptionError with a suspended flag, and
 * getAccountErrorMessage maps the same subscription statuses to texts.
 */
package com.motorola.ptt.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.R

object AccountUtils {

    @JvmStatic
    fun hasSubscriptionError(
        context: Context
    ): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val subscriptionStatus = preferences
            .getString("preference_subscription_status", null)
        val subscriptionPending = preferences
            .getBoolean("preference_subscription_pending", false)
        // A missing status reads as null, which matches no entry, so in that case only the pending
        // flag can make this true.
        return subscriptionStatus in setOf(
            "carrierAccountRemoved",
            "naturalPersonUnsubscribed",
            "naturalPersonBillingIssue"
        ) || subscriptionPending
    }

    @JvmStatic
    fun getAccountErrorMessage(
        context: Context
    ): String? {
        val status = PreferenceManager
            .getDefaultSharedPreferences(context)
            .getString("preference_subscription_status", null)
        // Only these three statuses map to a bundled string; for example,
        // "naturalPersonBillingIssue" yields the billing issue message.
        val errorMessageId = when (status) {
            "carrierAccountRemoved" -> {
                R.string.suspended_account_error_message
            }
            "naturalPersonUnsubscribed" -> {
                R.string.account_unsubscribed
            }
            "naturalPersonBillingIssue" -> {
                R.string.account_billing_issue_message
            }
            else -> null
        }
        // For any other or missing status, the stored preference_account_error_message is returned
        // instead, and that value may itself be null.
        return errorMessageId?.let {
            context.getString(it)
        } ?: PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_account_error_message", null)
    }

    @JvmStatic
    fun hasAccountError(
        context: Context
    ): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The suspended flag makes this true even when no subscription status matches.
        return hasSubscriptionError(context) ||
                preferences.getBoolean("preference_account_suspended", false)
    }
}
