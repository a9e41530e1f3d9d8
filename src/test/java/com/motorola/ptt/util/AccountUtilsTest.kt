/*
 * Writes subscription and account preferences directly and checks how AccountUtils classifies them
 * and which error message it returns. Robolectric gives each test a fresh application, so the
 * preferences start empty. The first test rewrites the same keys in every round.
 */
package com.motorola.ptt.util

import android.app.Application
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The subscription states that block calls and raise the pending, removed and billing dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class AccountUtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun eachNotifiedStatusIsAnErrorWithItsOwnMessage() {
        // Each notified status counts as both a subscription error and an account error, and its
        // message comes from the app's own string resource even though a server message is stored
        // alongside it.
        mapOf(
            "carrierAccountRemoved" to R.string.suspended_account_error_message,
            "naturalPersonUnsubscribed" to R.string.account_unsubscribed,
            "naturalPersonBillingIssue" to R.string.account_billing_issue_message
        ).forEach { (status, message) ->
            prefs.edit().putString("preference_subscription_status", status)
                .putString("preference_account_error_message", "from server").apply()
            assertTrue(status, AccountUtils.hasSubscriptionError(app))
            assertTrue(status, AccountUtils.hasAccountError(app))
            assertEquals(app.getString(message), AccountUtils.getAccountErrorMessage(app))
        }
        // With an active status the subscription error is gone, and the stored server message is
        // returned unchanged.
        prefs.edit().putString("preference_subscription_status", "active").apply()
        assertFalse(AccountUtils.hasSubscriptionError(app))
        assertEquals("from server", AccountUtils.getAccountErrorMessage(app))
    }

    @Test
    fun pendingIsASubscriptionErrorAndSuspendedOnlyAnAccountError() {
        assertFalse(AccountUtils.hasAccountError(app))
        assertNull(AccountUtils.getAccountErrorMessage(app))
        // Suspension alone is an account error but not a subscription error, whereas pending, set
        // next with suspension off, is both.
        prefs.edit().putBoolean("preference_account_suspended", true).apply()
        assertFalse(AccountUtils.hasSubscriptionError(app))
        assertTrue(AccountUtils.hasAccountError(app))
        prefs.edit().putBoolean("preference_account_suspended", false)
            .putBoolean("preference_subscription_pending", true).apply()
        assertTrue(AccountUtils.hasSubscriptionError(app))
        assertTrue(AccountUtils.hasAccountError(app))
    }
}
