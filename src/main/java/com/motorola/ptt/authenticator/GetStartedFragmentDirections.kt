/*
 * Builds NavDirections for four actions out of the get-started screen: phone or email sign-up and
 * phone or email login. The constructor is private, so only these companion functions are
 * reachable. GetStartedFragment's listeners use the email action IDs directly rather than these
 * functions.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

class GetStartedFragmentDirections private constructor() {
  companion object {
    fun actionGetStartedFragmentToSignUpPhoneFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_getStartedFragment_to_signUpPhoneFragment)

    fun actionGetStartedFragmentToPhoneLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_getStartedFragment_to_PhoneLoginFragment)
    fun actionGetStartedFragmentToEmailLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_getStartedFragment_to_emailLoginFragment)
    fun actionGetStartedFragmentToSignUpEmailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_getStartedFragment_to_signUpEmailFragment)
  }
}
