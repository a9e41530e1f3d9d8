/*
 * Shows the first screen, with login and sign-up buttons, a help link and an optional
 * create-account link, and gives the system bars a white light style on resume. A
 * shared-preferences flag marks that the user has passed this screen. Both buttons set the flag
 * before navigating, and once it is set, onViewCreated jumps straight to email login. Links open
 * in an external browser through openBrowser, which logs failures instead of throwing.
 */
package com.motorola.ptt.authenticator

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

class GetStartedFragment : Fragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    return inflater.inflate(R.layout.fragment_get_started, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // When the flag is already set, the email-login navigation listener is invoked directly on the
    // login button, as if it had been tapped.
    if (isAfterWelcome()) {
      Navigation.createNavigateOnClickListener(R.id.action_getStartedFragment_to_emailLoginFragment, null).onClick(requireView().findViewById<Button>(R.id.btn_login))
    }
    // The flag is saved before navigating, so the next time this view is created the screen is
    // skipped.
    requireView().findViewById<Button>(R.id.btn_login).setOnClickListener {
      setPassWelcome()
      Navigation.createNavigateOnClickListener(R.id.action_getStartedFragment_to_emailLoginFragment, null).onClick(requireView().findViewById<Button>(R.id.btn_login))
    }
    requireView().findViewById<Button>(R.id.btn_signup).setOnClickListener {
      setPassWelcome()
      Navigation.createNavigateOnClickListener(R.id.action_getStartedFragment_to_signUpEmailFragment, null).onClick(requireView().findViewById<Button>(R.id.btn_signup))
    }

    val helpTextView: TextView = requireView().findViewById(R.id.text_view_help)
    helpTextView.setOnClickListener {
      val url = HelpActivity.getUrl(view.context, HelpActivity.UrlType.HELP)
      openBrowser(url)
    }

    val newAccountTextView: TextView = requireView().findViewById(R.id.text_view_new_account)
    // The create-account link is shown or hidden according to MainApp.hasCreateAccount().
    newAccountTextView.visibility = MainApp.hasCreateAccount().toVisibility()
    newAccountTextView.setSafeOnClickListener {
      openCreateAccountUrl()
    }
  }

  override fun onResume() {
    super.onResume()
    val localContext = this.context
    // Without a context, the colors below cannot be resolved, so nothing is changed.
    if (localContext == null) {
      return
    }
    val window = activity?.window

    window?.run {
      // The styling is applied only on API 26 and up; below that the window is left as it is.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // Add new flag to draw the system bar background colors
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The light-bar flags draw dark icons so they stay visible against the white bar colors
        // set next.
        decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            )
        navigationBarColor = ContextCompat.getColor(localContext, R.color.WHITE)
        statusBarColor = ContextCompat.getColor(localContext, R.color.WHITE)
      }
    }
  }

  /**
   * An unset flag reads as false, so a fresh install shows this screen.
   */
  private fun isAfterWelcome(): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    return prefs.getBoolean("preferences_get_started_complete", false)
  }

  private fun setPassWelcome() {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    val editor = prefs.edit()
    editor.putBoolean("preferences_get_started_complete", true)
    // apply() writes the preference in the background without blocking the click.
    editor.apply()
  }

  private fun openBrowser(url: String) {
    // Any exception while starting the viewer, such as there being no app to handle the URL, is
    // logged and the click does nothing.
    try {
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse(url)
      startActivity(intent)
    } catch (e: Exception) {
      OLog.e(TAG, "Couldn't parse URL: $url \n Error: $e")
    }
  }

  private fun openCreateAccountUrl() {
    val url = MainApp.getCreateAccountUrl()
    if (URLUtil.isValidUrl(url)) {
      openBrowser(url)
      return
    }

    // Retry with an https scheme when no plain http scheme is given
    if (!MainApp.getCreateAccountUrl().contains(HTTP_PREFIX) && URLUtil.isValidUrl(HTTPS_PREFIX + url)) {
      openBrowser(HTTPS_PREFIX + url)
      return
    }

    // Reached when neither the URL as given nor its https form is valid; nothing is opened.
    OLog.w(TAG, "URL provided is not a valid URL: $url")
  }

  companion object {
    const val TAG = "GetStartedFragment"
    const val HTTPS_PREFIX = "https://"
    const val HTTP_PREFIX = "http://"
  }
}
