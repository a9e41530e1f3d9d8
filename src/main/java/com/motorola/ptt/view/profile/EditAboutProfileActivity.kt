/*
 * Reuses the shared two-field edit layout to edit the profile name. Only the first field is shown,
 * prefilled from the extra_edit_profile_field1 extra and set for person-name input with
 * capitalised words. Saving is refused while the name is blank, and a toast is shown instead;
 * otherwise the inherited saveChanges builds the result. The up button and the back press both go
 * through onBackPressed, so each cancel is logged once before the base class sets RESULT_CANCELED.
 */
package com.motorola.ptt.view.profile

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.util.makeClearableEditText

class EditAboutProfileActivity : BaseEditProfileActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.edit_about)
        }

        val extras = intent.extras

        // A missing extra leaves the field empty.
        findViewById<EditText>(R.id.first_field_edit).setText(
            intent.getStringExtra("extra_edit_profile_field1") ?: ""
        )

        findViewById<TextInputLayout>(R.id.first_field_edit_input_layout).hint =
            getString(R.string.profile_name)

        findViewById<EditText>(R.id.first_field_edit).inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
                InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // The second field is hidden rather than removed, so saveChanges can still find it when it
        // builds the result.
        findViewById<EditText>(R.id.second_field_edit).visibility = View.GONE
        findViewById<TextInputLayout>(R.id.second_field_edit_input_layout).visibility = View.GONE
        findViewById<ImageView>(R.id.imgView_edit).setImageResource(R.drawable.ic_profile_about)
        findViewById<TextView>(R.id.textview_description_edit).text =
            getString(R.string.edit_about_description)

        addRightCancelDrawable(findViewById(R.id.first_field_edit))
        findViewById<EditText>(R.id.first_field_edit).makeClearableEditText(null, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_confirm_edit -> {
                // Whitespace-only input counts as empty, so a name such as "   " is rejected.
                if (findViewById<EditText>(R.id.first_field_edit).text.trim().isNotEmpty()) {
                    AnalyticsWrapper.logEditProfileAboutAction(
                        AnalyticsWrapper.EditProfileAction.SAVE
                    )
                    saveChanges()
                    finish()
                    true
                } else {
                    val toast = Toast.makeText(
                        this,
                        getString(R.string.empty_name_warning),
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    // Returning false leaves the screen open with the entered text, and no result
                    // is set.
                    false
                }
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Logs the cancel; the base class then sets RESULT_CANCELED and closes the screen.
     */
    override fun onBackPressed() {
        AnalyticsWrapper.logEditProfileAboutAction(AnalyticsWrapper.EditProfileAction.CANCEL)
        super.onBackPressed()
    }
}
