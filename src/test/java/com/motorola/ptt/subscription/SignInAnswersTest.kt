/*
 * Calls SubscriptionLoginRetrieval.getSubAccount against the local RestServer and checks both the
 * answer it returns and the account-state preferences it writes, which AccountUtils reads back.
 * Each test starts the server and switches to DEVELOPMENT first, and tearDown stops the server and
 * restores DEFAULT. Within one test, the preferences are cleared between cases so that one
 * answer's leftover state cannot be mistaken for the next.
 */
package com.motorola.ptt.subscription

import android.app.Application
import androidx.preference.PreferenceManager
import com.motorola.ptt.LocalServers
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.authenticator.viewmodel.LoginViewModel
import com.motorola.ptt.util.AccountUtils
import java.io.IOException
import kotlinx.coroutines.runBlocking
import localserver.RestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The subscription lookup that email and phone login rest on, and the account states its answers
 * leave behind. The lookup has no setting of its own: the DEVELOPMENT environment names
 * http://localhost:8080, where RestServer runs.
 */
@RunWith(RobolectricTestRunner::class)
class SignInAnswersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        LocalServers.startRestServer()
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT
    }

    @After
    fun tearDown() {
        RestServer.stop()
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT
    }

    /**
     * Builds the account string the lookup takes: the login, a semicolon, then the password
     * Base64-encoded, which with Base64.DEFAULT ends in a line break. The first test shows that
     * the plain password comes back in the result.
     */
    private fun lookUp(login: String, password: String) = SubscriptionLoginRetrieval()
        .getSubAccount(app, login + ";" + android.util.Base64.encodeToString(password.toByteArray(), android.util.Base64.DEFAULT))

    @Test
    fun anActiveAnswerGivesTheAccountAndClearsEarlierErrors() {
        // Stale pending, suspended and message preferences are written first, so the assertions
        // below prove that an ACTIVE answer clears them.
        prefs.edit().putBoolean("preference_subscription_pending", true)
            .putBoolean("preference_account_suspended", true)
            .putString("preference_account_error_message", "old").apply()
        RestServer.setSubscriptionState("55*100*3", "ACTIVE")

        val result = lookUp("carla@company.example", "charlie-secret")

        // Username and UFMI both come back as the subscriber id whose state was set, and Password
        // as the password that was typed.
        assertEquals(listOf("ACTIVE", "55*100*3", "charlie-secret", "55*100*3"),
            listOf(result.Status, result.Username, result.Password, result.UFMI))
        assertTrue(result.omicronProvisioned)
        assertFalse(AccountUtils.hasAccountError(app))
        assertNull(AccountUtils.getAccountErrorMessage(app))
    }

    @Test
    fun pendingSuspendedAndWrongPasswordAnswersLeaveTheirOwnStates() {
        // A phone-style login gets a pending answer here; its detail becomes the stored error
        // message, and the current locale's language is stored beside it.
        val pending = lookUp("u5511990000003", "charlie-secret")
        assertEquals("SUBSCRIPTION_PENDING", pending.errorCode)
        assertTrue(AccountUtils.hasSubscriptionError(app))
        assertEquals(pending.errorDetail, AccountUtils.getAccountErrorMessage(app))
        assertEquals(java.util.Locale.getDefault().language,
            prefs.getString("preference_account_error_language", null))

        prefs.edit().clear().apply()
        RestServer.setSubscriptionState("55*100*3", "ACCOUNT_SUSPENDED")
        lookUp("carla@company.example", "charlie-secret")
        // A suspended answer leaves an account error but no subscription error, and a wrong
        // password leaves neither.
        assertFalse(AccountUtils.hasSubscriptionError(app))
        assertTrue(AccountUtils.hasAccountError(app))

        prefs.edit().clear().apply()
        assertEquals("CREDENTIAL_INVALID", lookUp("carla@company.example", "wrong").errorCode)
        assertFalse(AccountUtils.hasAccountError(app))
    }

    @Test
    fun anUnreachableServerOrAMissingAccountIsAnError() {
        RestServer.stop()
        // sendAccount is a suspending call, hence runBlocking; with the server stopped it must
        // answer null rather than throw.
        assertNull(runBlocking { LoginViewModel(app).sendAccount("carla@company.example;Y2hhcmxpZS1zZWNyZXQ=") })
        // getSubAccount must throw IOException for each input: a well-formed account with no
        // server, a null account, and one without the semicolon. The empty catch is the passing
        // path.
        listOf("carla@company.example;Y2hhcmxpZS1zZWNyZXQ=", null, "no-separator").forEach { account ->
            try {
                SubscriptionLoginRetrieval().getSubAccount(app, account)
                fail("no IOException for $account")
            } catch (expected: IOException) {
            }
        }
    }
}
