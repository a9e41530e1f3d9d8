/*
 * Builds argument-free NavDirections for the two actions leaving the set-password screen, each
 * holding just its action ID.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor means these directions come only from the companion functions.
 */
class SetPasswordFragmentDirections private constructor() {
  companion object {
    fun actionSetPasswordFragmentToPhoneLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_setPasswordFragment_to_phoneLoginFragment)
    fun actionSetPasswordFragmentToEmailLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_setPasswordFragment_to_emailLoginFragment)
  }
}
