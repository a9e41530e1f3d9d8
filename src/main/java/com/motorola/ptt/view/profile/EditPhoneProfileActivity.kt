/*
 * Shows an edit screen for two phone numbers. Both fields are editable and prefilled from the
 * launching intent's extras. Each field gets a phone keyboard, live number formatting, a cancel
 * drawable and clear behaviour. Saving from the toolbar menu logs a SAVE event, calls the
 * inherited saveChanges without checking the input, and finishes. Up and Back both log CANCEL
 * before leaving.
 */
package com.motorola.ptt.view.profile

import android.graphics.PorterDuff
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.makeClearableEditText

class EditPhoneProfileActivity : BaseEditProfileActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile)
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_phone_title)
        }

        // If the intent has no extras, both fields keep the text the layout gives them. If the
        // extras exist but a key is missing, that field gets an empty string.
        intent?.extras?.let {
            findViewById<EditText>(R.id.first_field_edit)
                .setText(it.getString("extra_edit_profile_field1") ?: "")
            findViewById<EditText>(R.id.second_field_edit)
                .setText(it.getString("extra_edit_profile_field2") ?: "")
        }

        findViewById<TextInputLayout>(R.id.first_field_edit_input_layout)
            .hint = getString(R.string.profile_phone1)
        findViewById<TextInputLayout>(R.id.second_field_edit_input_layout)
            .hint = getString(R.string.profile_phone2)
        findViewById<ImageView>(R.id.imgView_edit).setImageResource(R.drawable.ic_phone)
        findViewById<ImageView>(R.id.imgView_edit)
            .setColorFilter(ContextCompat.getColor(this, R.color.BLACK), PorterDuff.Mode.SRC_IN)
        findViewById<TextView>(R.id.textview_description_edit).text =
            getString(R.string.edit_phone_description)

        val firstField: EditText = findViewById(R.id.first_field_edit)
        // Both fields use the phone input type, which shows a dialler-style keyboard instead of a
        // full text keyboard.
        firstField.inputType = InputType.TYPE_CLASS_PHONE

        val secondField: EditText = findViewById(R.id.second_field_edit)
        secondField.inputType = InputType.TYPE_CLASS_PHONE

        findViewById<EditText>(R.id.first_field_edit)
            .addTextChangedListener(PhoneNumberFormattingTextWatcher())

        findViewById<EditText>(R.id.second_field_edit)
            .addTextChangedListener(PhoneNumberFormattingTextWatcher())

        addRightCancelDrawable(findViewById(R.id.first_field_edit))
        addRightCancelDrawable(findViewById(R.id.second_field_edit))

        findViewById<EditText>(R.id.first_field_edit).makeClearableEditText(null, null)
        findViewById<EditText>(R.id.second_field_edit).makeClearableEditText(null, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up goes through onBackPressed so that it logs the same CANCEL event as the Back
                // key.
                onBackPressed()
                true
            }
            R.id.menu_confirm_edit -> {
                AnalyticsWrapper.logEditProfilePhoneAction(AnalyticsWrapper.EditProfileAction.SAVE)
                // Unlike the PTT screen, nothing is checked before saving, so empty or partial
                // numbers are not rejected here.
                saveChanges()
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        AnalyticsWrapper.logEditProfilePhoneAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
