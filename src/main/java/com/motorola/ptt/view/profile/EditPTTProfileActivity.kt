/*
 * Shows an edit screen for a PTT address. The first field displays the dispatch ID and cannot be
 * edited; the second field holds the editable address, prefilled from the launching intent. Saving
 * from the toolbar menu checks the second field against patternMatcher, then calls the inherited
 * saveChanges and finishes. Up and Back both log a CANCEL event before leaving.
 */
package com.motorola.ptt.view.profile

import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.makeClearableEditText

import java.util.regex.Pattern

class EditPTTProfileActivity : BaseEditProfileActivity() {

    // PTT address: three numeric groups separated by '*'
    private val patternMatcher = Pattern.compile("\\d+\\*\\d+\\*\\d+")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile)
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_ptt)
        }

        intent.extras
        // A missing extra gives null, so it is replaced with an empty string before setText.
        findViewById<EditText>(R.id.second_field_edit).setText(
            intent.getStringExtra("extra_edit_profile_field2") ?: ""
        )

        findViewById<TextInputLayout>(R.id.first_field_edit_input_layout)
            .hint = getString(R.string.profile_ptt1)
        findViewById<TextInputLayout>(R.id.second_field_edit_input_layout)
            .hint = getString(R.string.profile_ptt2)
        findViewById<ImageView>(R.id.imgView_edit).setImageResource(R.drawable.ptt_icon)
        findViewById<TextView>(R.id.textview_description_edit).text =
            getString(R.string.edit_ptt_description)

        val firstField: EditText = findViewById(R.id.first_field_edit)
        // The field is disabled so the dispatch ID is shown but cannot be changed on this screen.
        firstField.isEnabled = false
        firstField.setText(MainApp.getInstance().ipDispatch.dispatchId)

        val secondField: EditText = findViewById(R.id.second_field_edit)
        // This opens a phone-style keyboard for the digit-and-'*' address format.
        secondField.inputType = InputType.TYPE_CLASS_PHONE
        addRightCancelDrawable(findViewById(R.id.second_field_edit))
        // This removes any compound drawables from the read-only first field so it shows no clear
        // icon. Only the second field gets the cancel drawable and clear behaviour.
        findViewById<EditText>(R.id.first_field_edit)
            .setCompoundDrawables(null, null, null, null)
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
                AnalyticsWrapper.logEditProfileUfmiAction(AnalyticsWrapper.EditProfileAction.SAVE)
                val pttId: String = findViewById<EditText>(R.id.second_field_edit).text.toString()
                // Blank input is accepted and saved as it is. Only non-blank text must match the
                // three-group pattern: "   " passes, while "123" is rejected.
                if (!patternMatcher.matcher(pttId).matches() && pttId.isNotBlank()) {
                    Toast.makeText(
                        this,
                        getString(R.string.invalid_address_inserted),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    // Returning false without calling finish keeps the screen open with the typed
                    // text, so the user can correct it.
                    return false
                }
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
        AnalyticsWrapper.logEditProfileUfmiAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
