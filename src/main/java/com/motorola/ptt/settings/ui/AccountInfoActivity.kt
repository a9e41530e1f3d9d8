/*
 * Shows the user, buid and server of the current account from NdmAccount, and offers a button that
 * opens ChangePasswordActivity with the extra "newAccount" set to true. If there is no current
 * account, the screen closes itself during creation and is never shown.
 */
package com.motorola.ptt.settings.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener

class AccountInfoActivity : BaseActivity() {

    companion object {
        const val TAG = "AccountInfoActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_info)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)  //default toolbar

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.preferences_registry_title)

        // The account is read once in onCreate, so the displayed values are not refreshed while
        // this activity stays open.
        val account = NdmAccount.getCurrentNdmAccount()
        if (account != null) {
            findViewById<TextView>(R.id.text_view_uid_value)?.text = account.user
            findViewById<TextView>(R.id.text_view_buid_value)?.text = account.buid
            findViewById<TextView>(R.id.text_view_server_value)?.text = account.server

            findViewById<Button>(R.id.btn_change_password)?.setSafeOnClickListener {
                startActivity(Intent(this, ChangePasswordActivity::class.java).apply {
                    // ChangePasswordActivity reads this extra, so the key and value must match
                    // what that screen expects.
                    putExtra("newAccount", true)
                })
            }
        } else {
            OLog.w(TAG, "Account not found")
            finish()
        }
    }

    /**
     * The toolbar up arrow acts like the back key, returning to whichever screen launched this
     * one.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
