/*
 * Provides argument-free navigation directions for the two actions that leave the email sign-up
 * screen.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor leaves the companion functions as the only entry points.
 */
class SignUpEmailFragmentDirections private constructor() {
    companion object {
        fun actionSignUpEmailFragmentToSignUpPhoneFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_signUpEmailFragment_to_signUpPhoneFragment)

        fun actionSignUpEmailFragmentToEmailSecurityCodeFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_signUpEmailFragment_to_emailSecurityCodeFragment)
    }
}
