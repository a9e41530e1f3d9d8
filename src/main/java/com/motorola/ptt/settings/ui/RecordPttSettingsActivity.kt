/*
 * Lets the user choose a PTT recording setting from radio buttons. Labels and values come from two
 * resource arrays that are matched to the radio group children by index. On first open a legal
 * notice is shown once, and the storage permission request follows its dismissal. On later opens
 * the permission is requested straight away. A pick stores the value as a long, passes it to
 * PttRecordDeleter.adjustAlarm and closes the screen.
 */
package com.motorola.ptt.settings.ui

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.recorder.PttRecordDeleter

class RecordPttSettingsActivity : BaseActivity() {
    companion object {
        private const val RC_STORAGE_PERMISSION = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.record_ptt_chooser_activity)

        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The flag is saved before the dialog is shown, so the notice appears only on the first
        // open, however it is dismissed.
        if (!prefs.getBoolean("preference_record_ptt_legal_warning", false)) {
            prefs.edit().putBoolean("preference_record_ptt_legal_warning", true).apply()
            AlertDialog.Builder(this)
                .setTitle(R.string.recording_ptt_lega_notice_title)
                .setMessage(R.string.recording_ptt_legal_notice_message)
                .setPositiveButton(R.string.ok_label, null)
                .setOnDismissListener {
                    checkAndRequestStoragePermission()
                }
                .show()
        } else {
            checkAndRequestStoragePermission()
        }

        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        val labels: Array<String> = resources.getStringArray(R.array.preferences_record_ptt_labels)
        val values: IntArray = resources.getIntArray(R.array.preferences_record_ptt_values)

        val radioGroup: RadioGroup = findViewById(R.id.record_ptt_chooser_radiogroup)

        // Every child must be a RadioButton, and the labels array needs at least as many entries
        // as there are children.
        val childCount = radioGroup.childCount
        for (i in 0 until childCount) {
            val rb: RadioButton = radioGroup.getChildAt(i) as RadioButton
            rb.text = labels[i]
        }
        // Stored as a long but compared as an Int. Its position in values picks the child; for
        // example, with values 0, 7, 30 and a stored 7, child 1 is checked. The default is 0 when
        // nothing is stored.
        val storedRecordValue: Int = prefs.getLong("preference_record_ptt", 0L).toInt()
        val checked: RadioButton =
            radioGroup.getChildAt(values.indexOf(storedRecordValue)) as RadioButton
        // Checked before the listener is attached, so restoring the selection does not save
        // anything or finish the screen.
        checked.isChecked = true

        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val checked: RadioButton = findViewById(checkedId)
            // The child's index in the group is used as the index into values, which relies on the
            // same order as the labels.
            val position = group.indexOfChild(checked)
            val storedRecordValue: Long = values[position].toLong()
            // Stored first: the cleanup that adjustAlarm starts reads the kept time from it.
            val editor = prefs.edit()
            editor.putLong("preference_record_ptt", storedRecordValue)
            editor.apply()
            PttRecordDeleter.adjustAlarm(this, storedRecordValue)
            // One pick ends the screen; no confirmation step follows.
            finish()
        }
    }

    /**
     * Both write and read access are requested together, but only the write permission is checked.
     */
    private fun checkAndRequestStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                RC_STORAGE_PERMISSION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_STORAGE_PERMISSION) {
            // If any permission was refused and the system would still show a rationale for one of
            // them, the screen simply closes. Otherwise a dialog that cannot be cancelled explains
            // the denial and closes the screen on OK.
            if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                if (permissions.any {
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            it
                        )
                    }
                ) {
                    finish()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.permission_denied_title)
                        .setMessage(R.string.storage_permission_denied)
                        .setPositiveButton(
                            R.string.ok_label
                        ) { _, _ -> finish() }
                        .setCancelable(false)
                        .show()
                }
            }
        }
    }
}
