/*
 * Supplies argument-free navigation directions for the two actions leaving the phone security code
 * screen: to password setup or to phone sign-up.
 */
package com.motorola.ptt.authenticator

import androidx.annotation.CheckResult
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * Used only through its companion, since the constructor is private.
 */
class PhoneSecurityCodeFragmentDirections private constructor() {
  companion object {
    @CheckResult
    fun actionPhoneSecurityCodeFragmentToSetPasswordFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_phoneSecurityCodeFragment_to_setPasswordFragment)

    @CheckResult
    fun actionPhoneSecurityCodeFragmentToSignUpPhoneFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_phoneSecurityCodeFragment_to_signUpPhoneFragment)
  }
}
