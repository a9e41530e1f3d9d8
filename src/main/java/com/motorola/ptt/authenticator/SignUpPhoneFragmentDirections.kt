/*
 * Builds NavDirections without arguments for the two actions leaving the phone sign-up screen. No
 * bundle is attached, so the security-code route built here carries no phone value.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

class SignUpPhoneFragmentDirections private constructor() {
    companion object {
        fun actionSignUpPhoneFragmentToPhoneSecurityCodeFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_signUpPhoneFragment_to_phoneSecurityCodeFragment)
        fun actionSignUpPhoneFragmentToSignUpEmailFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_signUpPhoneFragment_to_signUpEmailFragment)
    }
}
