/*
 * Lets the current account holder change their password. onCreate checks that the feature is
 * enabled and that a current account exists, and finishes early if either check fails; otherwise
 * it copies the account's buid, server and user into fields, inflates the layout, and hooks the
 * three password fields to one shared watcher. Clicking OK runs local checks in changePassword. If
 * they pass, a main-scope coroutine shows the loading views, awaits the view model's result pair
 * and hands it to completeChangePassword, which hides the loading views, saves the new password on
 * success and shows the returned message.
 */
package com.motorola.ptt.settings.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.settings.viewmodel.ChangePasswordViewModel
import com.motorola.ptt.util.setSafeOnClickListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import kotlin.text.Regex

/**
 * Delegating to MainScope makes launch run on the main dispatcher, so the view updates made after
 * the suspending view model call happen on the UI thread.
 */
class ChangePasswordActivity : BaseActivity(), CoroutineScope by MainScope() {

    companion object {
        const val EXTRA_NEW_ACCOUNT_CHANGE_PASSWORD: String = "newAccount"

        const val TAG = "ChangePasswordActivity"
        /**
         * Requires the whole string to be one or more ASCII digits, letters, underscores or
         * hyphens; "abc_12-XY" matches, but "abc 1234" and an empty string do not.
         */
        val VALID_PASSWORD_REGEX = Regex("^[0-9a-zA-Z_-]+$")
    }

    private var changePasswordViewModel: ChangePasswordViewModel? = null
    /**
     * These three stay empty unless onCreate finds a current account, and they are sent unchanged
     * to the view model on each request.
     */
    private var buid: String = ""
    private var server: String = ""
    private var name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changePasswordViewModel =
                ViewModelProvider(this).get(ChangePasswordViewModel::class.java)

        // In this branch the layout is never inflated, so later findViewById calls in this
        // activity return null.
        if (!NdmAccount.getNdmEnabled()) {
            val toastText =
                getString(
                    R.string.login_activity_loginfail_disabled,
                    getString(R.string.app_name)
                )
            val errToast: Toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT)
            errToast.show()
            errToast.show()
            finish()
        } else {
            val account: NdmAccount? = NdmAccount.getCurrentNdmAccount();
            // With no current account the activity closes without inflating its layout.
            if (account != null) {
                buid = account.buid
                server = account.server
                name = account.user
                setContentView(R.layout.change_password)
                val toolbar: Toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
                setSupportActionBar(toolbar)
                supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(true)
                    setTitle(getString(R.string.preferences_change_password_title))
                }
                findViewById<EditText>(R.id.old_password_edit).addTextChangedListener(
                    textEditorWatcher
                )
                findViewById<EditText>(R.id.new_password_edit).addTextChangedListener(
                    textEditorWatcher
                )
                findViewById<EditText>(R.id.confirm_password_edit).addTextChangedListener(
                    textEditorWatcher
                )
                val okButton: Button = findViewById<Button>(R.id.ok_button)
                okButton.setSafeOnClickListener { changePassword() }
            } else {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the foreground, so an account removed while this screen was
        // hidden starts MainActivity in a new task and closes this screen.
        if (AccountHelper.getCurrentAccount(this) == null) {
            OLog.d(TAG, "Account not found.")
            val restartIntent: Intent = Intent(this, MainActivity::class.java).apply {
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(restartIntent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The layout is not inflated when onCreate finished early
        findViewById<ProgressBar>(R.id.progress_bar_loading)?.visibility = View.GONE
        findViewById<TextView>(R.id.text_view_loading)?.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * One watcher serves all three fields and ignores s, so any edit re-reads every field to
     * decide whether OK is enabled.
     */
    private val textEditorWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            // For example, old "a", new "" and confirm "x" disable OK, because each of the three
            // fields must be non-empty.
            findViewById<Button>(R.id.ok_button).isEnabled =
                    findViewById<EditText>(R.id.old_password_edit).text.toString().isNotEmpty()
                            && findViewById<EditText>(R.id.new_password_edit).text.toString()
                            .isNotEmpty()
                            && findViewById<EditText>(R.id.confirm_password_edit).text.toString().isNotEmpty()
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    private fun displayErrorDialog(title: Int, msg: Int) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.ok_label) { _, _ -> }
            .show()
    }

    /**
     * The checks run in order: new and confirm must be equal, then old and new must each have at
     * least 8 characters, and then new must match VALID_PASSWORD_REGEX. For example, a 7-character
     * new password equal to its confirmation gets the invalid_password_error dialog. The
     * confirmation needs no length check of its own because it already equals the new password.
     */
    private fun changePassword() {
        val oldPassword = findViewById<EditText>(R.id.old_password_edit).text.toString()
        val newPassword = findViewById<EditText>(R.id.new_password_edit).text.toString()
        val confirmPassword = findViewById<EditText>(R.id.confirm_password_edit).text.toString()
        if (newPassword != confirmPassword) {
            displayErrorDialog(R.string.password_not_match_title, R.string.password_not_match)
            return
        }
        if (oldPassword.length >= 8 && newPassword.length >= 8) {
            // A new password not fully matching VALID_PASSWORD_REGEX gets the wrong_password dialog
            // and no request is sent.
            if (!VALID_PASSWORD_REGEX.matches(newPassword)) {
                displayErrorDialog(R.string.wrong_password_title, R.string.wrong_password)
                return
            }
            launch {
                findViewById<ProgressBar>(R.id.progress_bar_loading).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.text_view_loading).visibility = View.VISIBLE
                // first tells whether the change succeeded, and second is a string resource id
                // shown as a toast; the value is null when the view model reference is null.
                val result: Pair<Boolean, Int>? =
                    changePasswordViewModel?.changePassword(
                        oldPassword,
                        newPassword,
                        name,
                        buid,
                        server
                    )
                completeChangePassword(result)
            }
        } else {
            displayErrorDialog(R.string.invalid_password_error, R.string.wrong_password)
        }
    }

    /**
     * When result is null, only the loading views are hidden and no message appears.
     */
    private fun completeChangePassword(result: Pair<Boolean, Int>?) {
        findViewById<ProgressBar>(R.id.progress_bar_loading).visibility = View.GONE
        findViewById<TextView>(R.id.text_view_loading).visibility = View.GONE

        if (result != null) {
            if (result.first) {
                // The new password is read from the field again here rather than passed in from
                // changePassword.
                val newPassword: String =
                    findViewById<EditText>(R.id.new_password_edit).text.toString()
                val account: NdmAccount? = NdmAccount.getCurrentNdmAccount()
                if (account != null) {
                    // The password is set on the in-memory account and also saved through
                    // AccountHelper.updateAccount, with the account's toString() passed as the
                    // third argument.
                    account.password = newPassword
                    AccountHelper.updateAccount(
                        this,
                        newPassword,
                        account.toString(),
                        null,
                        null
                    )
                    Toast.makeText(this, result.second, Toast.LENGTH_SHORT).apply {
                        show()
                    }.show()
                    finish()
                    MainApp.getInstance().attach()
                }
            } else {
                Toast.makeText(this, result.second, Toast.LENGTH_SHORT).apply {
                    show()
                }.show()
            }
        }
    }
}
