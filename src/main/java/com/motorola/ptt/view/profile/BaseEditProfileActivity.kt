/*
 * Serves as the shared base for profile edit screens built on a layout with two text fields and a
 * confirm menu item. Confirming packs the field contents into a result Intent through saveChanges
 * and then finishes, while the up button and the back press report RESULT_CANCELED.
 */
package com.motorola.ptt.view.profile

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.motorola.ptt.R

open class BaseEditProfileActivity : AppCompatActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.confirm_edit_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
                true
            }
            R.id.menu_confirm_edit -> {
                saveChanges()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Requires both first_field_edit and second_field_edit in the current layout, even when one is
     * hidden. Both extras are always set and neither value is trimmed. A filled first field keeps
     * its place. If only the second is filled, it moves into the first slot: blank and "b@x" yield
     * field1 "b@x" and field2 "". Two blank fields yield two empty strings.
     */
    protected fun saveChanges() {
        val edittedIntent = Intent()
        val field1 = findViewById<EditText>(R.id.first_field_edit).text.toString()
        val field2 = findViewById<EditText>(R.id.second_field_edit).text.toString()
        if (field1.isNotBlank()) {
            edittedIntent.putExtra("extra_edit_profile_field1", field1)
            if (field2.isNotBlank()) {
                edittedIntent.putExtra("extra_edit_profile_field2", field2)
            } else {
                edittedIntent.putExtra("extra_edit_profile_field2", "")
            }
        } else if (field2.isNotBlank()) { // only email 2 filled
            edittedIntent.putExtra("extra_edit_profile_field1", field2)
            edittedIntent.putExtra("extra_edit_profile_field2", "")
        } else {
            edittedIntent.putExtra("extra_edit_profile_field1", "")
            edittedIntent.putExtra("extra_edit_profile_field2", "")
        }
        setResult(Activity.RESULT_OK, edittedIntent)
    }

    /**
     * The result is set before the superclass finishes the activity, so the caller receives the
     * cancellation.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so the icon is first sized to its
     * intrinsic dimensions. The vector icon is used from Lollipop on and the PNG before it, and a
     * null drawable leaves the right slot empty.
     */
    fun addRightCancelDrawable(editText: EditText) {
        val drawableId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            R.drawable.ic_cancel_black
        } else {
            R.drawable.ic_cancel_black_png
        }
        val dr = ContextCompat.getDrawable(this, drawableId)
        dr?.setBounds(0, 0, dr.intrinsicWidth, dr.intrinsicHeight)
        editText.setCompoundDrawables(null, null, dr, null)
    }
}
