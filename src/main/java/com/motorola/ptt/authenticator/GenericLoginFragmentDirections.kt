/*
 * Builds the NavDirections for the one action from the generic login form to the mandatory profile
 * screen; the constructor is private.
 */
package com.motorola.ptt.authenticator

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.motorola.ptt.R

class GenericLoginFragmentDirections private constructor() {
  companion object {
    fun actionGenericLoginFragmentToMandatoryProfileActivity(): NavDirections =
        ActionOnlyNavDirections(R.id.action_genericLoginFragment_to_mandatoryProfileActivity)
  }
}
