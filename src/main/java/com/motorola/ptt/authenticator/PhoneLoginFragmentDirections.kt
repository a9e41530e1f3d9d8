/*
 * Provides navigation directions for the three actions leaving the phone login screen; each is an
 * ActionOnlyNavDirections that carries no arguments.
 */
package com.motorola.ptt.authenticator

import androidx.annotation.CheckResult
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor leaves the companion's factory functions as the only entry points.
 */
class PhoneLoginFragmentDirections private constructor() {
  companion object {
    @CheckResult
    fun actionPhoneLoginFragmentToMandatoryProfileActivity(): NavDirections =
        ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_mandatoryProfileActivity)

    @CheckResult
    fun actionPhoneLoginFragmentToSignUpPhoneFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_signUpPhoneFragment)
    @CheckResult
    fun actionPhoneLoginFragmentToEmailLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_phoneLoginFragment_to_emailLoginFragment)
  }
}
