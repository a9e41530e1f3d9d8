/*
 * Wraps each of this screen's three navigation action ids in an argument-free NavDirections for
 * use with a NavController.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

/**
 * The private constructor leaves the companion factory functions as the only way to use this
 * class.
 */
class EmailLoginFragmentDirections private constructor() {
    companion object {
        fun actionEmailLoginFragmentToPhoneLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_phoneLoginFragment)

        fun actionEmailLoginFragmentToMandatoryProfileActivity(): NavDirections =
            ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_mandatoryProfileActivity)

        fun actionEmailLoginFragmentToSignUpEmailFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_emailLoginFragment_to_signUpEmailFragment)
    }
}
