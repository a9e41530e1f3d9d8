package com.motorola.ptt.subscription

import android.app.Application
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.motorola.ptt.authenticator.SignUpRepository
import com.motorola.ptt.authenticator.viewmodel.LoginViewModel
import com.motorola.ptt.util.AccountUtils
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The answers of the provisioning and activation servers that email/phone login and sign-up rest
 * on, and the account states they leave behind.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = CoreTestApp::class)
class SignInAnswersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun answer(fields: String) =
        "<?xml version=\"1.0\"?><omega><subscription version=\"1\"><response>$fields</response></subscription></omega>"

    @Test
    fun emailLoginGetsTheAccountAndAnActiveAnswerClearsEarlierErrors() {
        prefs.edit().putBoolean("preference_subscription_pending", true)
            .putBoolean("preference_account_suspended", true)
            .putString("preference_account_error_message", "old").apply()
        XmlServer(body = answer("<status>ACTIVE</status><username>ndm1</username><password>np</password>" +
            "<buid>b1</buid><server>s1</server><ufmi>1*2*3</ufmi><omicronProvisioned>true</omicronProvisioned>"))
            .use { server ->
                val result = runBlocking { LoginViewModel(app).sendAccount("a@b.example;cHc=\n") }!!

                assertEquals("/provisioning-info", server.requests.single().first)
                val request = server.requests.single().second
                assertTrue(request, request.contains("<username>a@b.example</username><password>cHc=</password>"))
                assertEquals(listOf("ACTIVE", "ndm1", "np", "b1", "s1", "1*2*3"),
                    listOf(result.Status, result.Username, result.Password, result.BUID, result.Server, result.UFMI))
                assertTrue(result.omicronProvisioned)
                assertFalse(AccountUtils.hasAccountError(app))
                assertNull(AccountUtils.getAccountErrorMessage(app))
            }
    }

    @Test
    fun pendingAndSuspendedAnswersKeepTheAccountInError() {
        XmlServer(body = answer("<status>ERROR</status><errorCode>SUBSCRIPTION_PENDING</errorCode>" +
            "<errorDetail>Pay first</errorDetail>")).use {
            val result = SubscriptionLoginRetrieval().getSubAccount(app, "u5551234;cHc=")
            assertEquals("ERROR", result.Status)
            assertEquals("SUBSCRIPTION_PENDING", result.errorCode)
            assertTrue(AccountUtils.hasSubscriptionError(app))
            assertEquals("Pay first", AccountUtils.getAccountErrorMessage(app))
            assertEquals(java.util.Locale.getDefault().language,
                prefs.getString("preference_account_error_language", null))
        }
        prefs.edit().clear().apply()
        XmlServer(body = answer("<status>ERROR</status><errorCode>ACCOUNT_SUSPENDED</errorCode>")).use {
            SubscriptionLoginRetrieval().getSubAccount(app, "u5551234;cHc=")
            assertFalse(AccountUtils.hasSubscriptionError(app))
            assertTrue(AccountUtils.hasAccountError(app))
        }
        prefs.edit().clear().apply()
        XmlServer(body = answer("<status>ERROR</status><errorCode>CREDENTIAL_INVALID</errorCode>")).use {
            assertEquals("CREDENTIAL_INVALID", SubscriptionLoginRetrieval().getSubAccount(app, "a;b").errorCode)
            assertFalse(AccountUtils.hasAccountError(app))
        }
    }

    @Test
    fun unreachableOrRefusingServersAndMissingAccountsThrow() {
        XmlServer(status = 500).use {
            assertNull(runBlocking { LoginViewModel(app).sendAccount("a@b.example;cHc=") })
            listOf("a@b.example;cHc=", null, "no-separator").forEach { account ->
                try {
                    SubscriptionLoginRetrieval().getSubAccount(app, account)
                    fail("no IOException for $account")
                } catch (expected: IOException) {
                }
            }
        }
    }

    @Test
    fun signUpSendsEachStepToTheActivationServer() {
        XmlServer(body = "<omega><register><response><response_code>SUCCESS_02</response_code>" +
            "<message>sent</message></response></register></omega>").use { server ->
            val result = runBlocking { SignUpRepository(app).sendUserName("5551234", true, "2") }!!
            assertEquals("SUCCESS_02", result.response_code)
            assertEquals("sent", result.message)
            val (path, body) = server.requests.single()
            assertEquals("/activation/register", path)
            assertTrue(body, body.contains("<step>1</step><username>5551234</username><isPhone>true</isPhone>" +
                "<language>2</language><challengeCode></challengeCode><password></password>"))

            SimplifiedLoginRetrieval().registerOmicronUser(app, "a@b.example", "1", "123456", "pw", 3)
            assertTrue(server.requests[1].second.contains("<isPhone>false</isPhone><language>1</language>" +
                "<challengeCode>123456</challengeCode><password>cHc=</password>"))
        }
    }
}
