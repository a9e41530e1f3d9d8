/*
 * Hosts AutoVoiceNoteSettingsFragment under a toolbar with an up button and the offline PTT
 * settings title.
 */
package com.motorola.ptt.settings.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R

class AutoVoiceNoteSettingsActivity : BaseActivity() {

    companion object {
        const val TAG = "AutoVoiceNoteSettingsActivity"
        const val AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG =
            "AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_voice_note_settings)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)  //default toolbar

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = getString(R.string.preferences_settings_offline_ptt_title)
        }

        // Because onCreate runs again when the activity is recreated, replace swaps any restored
        // fragment in view_content for a new one instead of stacking a second copy.
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.view_content,
                AutoVoiceNoteSettingsFragment(),
                AUTO_VOICE_NOTE_SETTINGS_FRAGMENT_TAG
            )
            // Commits synchronously and does not throw if the state has already been saved.
            commitNowAllowingStateLoss()
        }
    }
}
