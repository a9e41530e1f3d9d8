/*
 * Reuses the shared two-field edit layout for two email addresses, prefilling each field from its
 * extra and giving both fields email input and a cancel icon. Unlike the name screen, confirming
 * saves without any check, so blank fields are accepted. In that case saveChanges moves a lone
 * second address into the first slot. The up button is routed through onBackPressed, so a cancel
 * is logged once on either path.
 */
package com.motorola.ptt.view.profile

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.makeClearableEditText

class EditEmailProfileActivity : BaseEditProfileActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_email)
        }
        val extras = intent.extras

        // Missing extras give empty fields.
        findViewById<EditText>(R.id.first_field_edit).setText(
            intent.getStringExtra("extra_edit_profile_field1") ?: ""
        )

        findViewById<EditText>(R.id.second_field_edit).setText(
            intent.getStringExtra("extra_edit_profile_field2") ?: ""
        )

        findViewById<TextInputLayout>(R.id.first_field_edit_input_layout).hint =
            getString(R.string.profile_email1)

        findViewById<TextInputLayout>(R.id.second_field_edit_input_layout).hint =
            getString(R.string.profile_email2)

        findViewById<ImageView>(R.id.imgView_edit).setImageResource(R.drawable.ic_email)
        // SRC_IN recolours the icon's opaque pixels to black while keeping its shape.
        findViewById<ImageView>(R.id.imgView_edit).setColorFilter(
            ContextCompat.getColor(this, R.color.BLACK),
            PorterDuff.Mode.SRC_IN
        )
        findViewById<TextView>(R.id.textview_description_edit).text =
            getString(R.string.edit_email_description)
        // No address format is checked here, so any text typed in is returned.
        findViewById<EditText>(R.id.first_field_edit).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        findViewById<EditText>(R.id.second_field_edit).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        addRightCancelDrawable(findViewById(R.id.first_field_edit))
        addRightCancelDrawable(findViewById(R.id.second_field_edit))

        findViewById<EditText>(R.id.first_field_edit).makeClearableEditText(null, null)
        findViewById<EditText>(R.id.second_field_edit).makeClearableEditText(null, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // Logs SAVE before saveChanges sets RESULT_OK; finish then delivers that Intent to the
            // caller.
            R.id.menu_confirm_edit -> {
                AnalyticsWrapper.logEditProfileEmailAction(AnalyticsWrapper.EditProfileAction.SAVE)
                saveChanges()
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Logs the cancel; the base class then sets RESULT_CANCELED and finishes.
     */
    override fun onBackPressed() {
        AnalyticsWrapper.logEditProfileEmailAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
