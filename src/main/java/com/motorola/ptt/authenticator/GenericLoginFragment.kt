/*
 * Shows a login form with user ID, password, BUID and server fields and starts a login attempt
 * from what was typed. A shared text watcher keeps the login button enabled only while all four
 * fields hold non-blank text. A click copies the values into state inherited from LoginFragment.
 * If checkWifiSettings() passes, it then runs a fixed sequence of base-class and app calls and
 * schedules a timeout message on the inherited handler. The help link opens the HelpActivity help
 * URL in an external viewer.
 */
package com.motorola.ptt.authenticator

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener

class GenericLoginFragment : LoginFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    return inflater.inflate(R.layout.fragment_generic_login, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    changeServerEnvironmentShortcut(requireView().findViewById<ImageView>(R.id.logo_image))

    // All four fields get the same watcher, so editing any one of them re-checks every field.
    // Before the first edit, the button's enabled state comes from the layout.
    setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_userid))
    setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_password))
    setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_buid))
    setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_server))

    val helpTextView: TextView = requireView().findViewById(R.id.text_view_help)
    helpTextView.setOnClickListener {
      val url = HelpActivity.getUrl(view.context, HelpActivity.UrlType.HELP)
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse(url)
      startActivity(intent)
    }

    val button = requireView().findViewById<Button>(R.id.btn_login)
    button.setSafeOnClickListener {
      // Values are read from the views at click time rather than cached by the watcher.
      val username = requireView().findViewById<TextInputEditText>(R.id.edit_text_userid).text.toString()
      val password = requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()
      val buid = requireView().findViewById<TextInputEditText>(R.id.edit_text_buid).text.toString()
      val server = requireView().findViewById<TextInputEditText>(R.id.edit_text_server).text.toString()
      // These inherited fields are set before the connectivity check, so they hold the latest
      // input and the navigation target even when that check fails.
      currentUsername = username
      currentPassword = password
      currentNavigationAction = R.id.action_genericLoginFragment_to_mandatoryProfileActivity
      currentNavigationView = requireView().findViewById<Button>(R.id.btn_login)
      // The progress dialog, attempt count and login calls below happen only when
      // checkWifiSettings() returns true.
      if (checkWifiSettings()) {
        (activity as AuthenticatorActivity).showProgressDialog()
        // numAttempts grows by one for each click that passes the check, even if an earlier
        // attempt is still in progress.
        numAttempts++
        loginInProgress = true
        (activity?.application as MainApp).saveLoginAttemptState(1)
        // The account is checked and stored with the typed BUID and server before the NDM
        // preference is enabled and its settings refreshed, and all of that happens ahead of
        // attach().
        checkAccount(username, password)
        setAccountHelper(username, password, buid, server)
        NdmAccount.updateNdmEnabledPreference(true)
        NdmSettings.getInstance(context).refresh()
        checkOmegaAccountActivator()
        MainApp.getInstance().attach()
        handleMigration()
        // Give up on the login attempt after one minute
        handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, TIMEOUT_TIMER)
      } else {
        // On a failed check the click only logs: no dialog, no attempt count and no timeout.
        OLog.d(TAG, "Internet is not connected")
      }
    }
  }

  /**
   * Only onTextChanged does any work, and it looks up all four fields again instead of using s.
   * For example, user "a" with a password of two spaces counts as blank, so the button is
   * disabled.
   */
  private fun setupTextInputEditTextListener(view: TextInputEditText) {
    view.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val button = requireView().findViewById<Button>(R.id.btn_login)
        val usernameIsBlank = requireView().findViewById<TextInputEditText>(R.id.edit_text_userid).text.toString().isBlank()
        val passwordIsBlank = requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString().isBlank()
        val buidIsBlank = requireView().findViewById<TextInputEditText>(R.id.edit_text_buid).text.toString().isBlank()
        val serverIsBlank = requireView().findViewById<TextInputEditText>(R.id.edit_text_server).text.toString().isBlank()
        button.isEnabled = !(usernameIsBlank || passwordIsBlank || buidIsBlank || serverIsBlank)
      }

      override fun afterTextChanged(s: Editable?) {}
    })
  }

  companion object {
    const val TAG = "GenericLoginFragment"
    const val DEBUG_SERVER = "https://ptt.carrier.example"
    const val DEBUG_BUID = "tenant2"
  }
}
