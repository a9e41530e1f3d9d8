/*
 * Calls the login fragments' response handling directly and reads what the user is told from the
 * latest dialog. attach hosts each fragment in a bare AppCompatActivity that carries the app's
 * theme. For sign-up, processResponseCode returns true only for FF, SUCCESS_00, SUCCESS_02 and
 * SUCCESS_04, and shows a message for the other codes. For login, handleAuthenticationError picks
 * the message from the error code, and for CREDENTIAL_INVALID from the attempt count too; an
 * unknown code starts LoggedOutActivity.
 */
package com.motorola.ptt.authenticator

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.motorola.ptt.LoggedOutActivity
import com.motorola.ptt.R
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval.SimplifiedLoginResult
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval.SubscriptionLoginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * How the login and sign-up screens read the servers' answers: which codes go on, and what the
 * user is told for the others.
 */
@RunWith(RobolectricTestRunner::class)
class LoginErrorCodesTest {

    /**
     * The theme is set before setup so that it is in force when the activity is created; the
     * fragment is added by tag without a container and committed at once, so it is attached before
     * the test calls it.
     */
    private fun <F : Fragment> attach(fragment: F): F {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_Moto) }.setup().get()
        activity.supportFragmentManager.beginTransaction().add(fragment, "login").commitNow()
        return fragment
    }

    /**
     * The message view of the latest AlertDialog; the !! fails the test if that dialog has no
     * message view.
     */
    private fun shownMessage(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun signUpGoesOnOnlyForItsStepCodes() {
        val fragment = attach(BaseAuthenticatorFragment())
        // The step codes go on; SUCCESS_03, though named as a success, does not.
        listOf("FF", "SUCCESS_00", "SUCCESS_02", "SUCCESS_04").forEach {
            assertTrue(it, fragment.processResponseCode(SimplifiedLoginResult(it, "")))
        }
        assertFalse(fragment.processResponseCode(SimplifiedLoginResult("ERROR_04", "")))
        assertEquals(text(R.string.simp_login_challenge_code_incorrect), shownMessage())
        // ERROR_18 shows the server's detail as given, while ERROR_04 and a null result show fixed
        // strings.
        assertFalse(fragment.processResponseCode(SimplifiedLoginResult("ERROR_18", "Subscribe first")))
        assertEquals("Subscribe first", shownMessage())
        assertFalse(fragment.processResponseCode(null))
        assertEquals(text(R.string.simp_login_try_again), shownMessage())
        assertFalse(fragment.processResponseCode(SimplifiedLoginResult("SUCCESS_03", "")))
        assertFalse(fragment.processResponseCode(SimplifiedLoginResult("unknown", "")))
    }

    @Test
    fun loginErrorCodesTellTheUserWhatToDo() {
        val fragment = attach(LoginFragment())
        // Fails a login with the given code and detail; the sign-up navigation action, the e-mail
        // type and the address stay fixed.
        fun fail(code: String?, detail: String = "") = fragment.handleAuthenticationError(
            R.id.action_emailLoginFragment_to_signUpEmailFragment, "email", "a@b.example",
            SubscriptionLoginResult().apply { Status = "ERROR"; errorCode = code; errorDetail = detail })

        // The CREDENTIAL_INVALID message depends on numAttempts: 1 gives the first message and 3
        // the third.
        fragment.numAttempts = 1
        fail("CREDENTIAL_INVALID")
        assertEquals(text(R.string.account_invalid_first_message), shownMessage())
        fragment.numAttempts = 3
        fail("CREDENTIAL_INVALID")
        assertEquals(text(R.string.account_invalid_third_message), shownMessage())
        // SUBSCRIPTION_PENDING shows the server's detail, Pay first, while PAYMENT_PENDING and
        // ACCOUNT_SUSPENDED show fixed strings.
        fail("SUBSCRIPTION_PENDING", "Pay first")
        assertEquals("Pay first", shownMessage())
        fail("PAYMENT_PENDING")
        assertEquals(text(R.string.account_billing_issue_message), shownMessage())
        fail("ACCOUNT_SUSPENDED")
        assertEquals(text(R.string.suspended_account_error_message), shownMessage())

        // An unknown code starts LoggedOutActivity with dlg_type 6.
        fail("SOMETHING_ELSE")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoggedOutActivity::class.java.name, started.component!!.className)
        assertEquals(6, started.getIntExtra("dlg_type", -1))
    }
}
