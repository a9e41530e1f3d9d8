/*
 * Checks under Robolectric how the app reacts when the server refuses its stored token. With a
 * paid plan the token is replaced and the goals call still returns the seeded goal. Without one,
 * no token is stored and the call returns an empty list. signIn signs in and then overwrites the
 * stored token, so each test's first request is refused, and stop shuts the server after each
 * test.
 */
package com.motorola.ptt.repository

import com.motorola.ptt.MainApp
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.schedule.trade.goal.repository.GoalRepository
import com.motorola.ptt.schedule.trade.survey.repository.awaitValue
import com.motorola.ptt.schedule.trade.survey.repository.signInWithFeatures
import java.time.LocalDate
import localserver.RestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A call whose token the server refuses (401): the app asks for a new token once and repeats the call. */
@RunWith(RobolectricTestRunner::class)
class TokenInterceptorTest {

    private val app = RuntimeEnvironment.getApplication() as MainApp

    @Before
    fun signIn() {
        signInWithFeatures()
        AccountHelper.setAuthToken(app, "token-of-an-earlier-server-run")
    }

    @After
    fun stop() = SignedInRest.stop()

    private fun goals() = GoalRepository(app).getGoals(LocalDate.now().year, LocalDate.now().monthValue).awaitValue()

    @Test
    fun aRefusedTokenIsRenewedAndTheCallGoesThrough() {
        assertEquals(listOf("Facings target"), goals().map { it.title })
        assertNotEquals("token-of-an-earlier-server-run", AccountHelper.getAuthToken(app))
    }

    @Test
    fun withoutAPaidPlanNoTokenIsGivenAndTheCallStaysRefused() {
        // Set before the first call, so the token renewal is refused as well.
        RestServer.setSubscriptionState(SignedInRest.USER, "PAYMENT_PENDING")

        assertEquals(emptyList<Any>(), goals())
        assertNull(AccountHelper.getAuthToken(app))
    }
}
