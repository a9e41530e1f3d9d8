/*
 * Provides the NavDirections for the two actions that leave the email security-code screen; each
 * carries only its action id and no arguments.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class EmailSecurityCodeFragmentDirections private constructor() {
  companion object {
    fun actionEmailSecurityCodeFragmentToSetPasswordFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailSecurityCodeFragment_to_setPasswordFragment)

    fun actionEmailSecurityCodeFragmentToSignUpEmailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_emailSecurityCodeFragment_to_signUpEmailFragment)
  }
}
