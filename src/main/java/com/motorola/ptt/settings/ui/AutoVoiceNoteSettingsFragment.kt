/*
 * Keeps two boolean switch preferences in step with two integer settings (1 for on, 0 for off) in
 * the default SharedPreferences. onCreatePreferences copies the integers into the booleans before
 * the screen is inflated, so the switches show the stored values. The listener registered in
 * onViewCreated writes each switch change back as 1 or 0 until onDestroy unregisters it.
 */
package com.motorola.ptt.settings.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.motorola.ptt.R

class AutoVoiceNoteSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        const val TAG = "AutoVoiceNoteSettingsFragment"
    }

    // Mirrors the boolean switch preferences into the integer settings
    private val sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            when (key) {
                "preference_auto_voice_note_source_enabled" -> {
                    // For example, turning the source switch on reads true here, so
                    // preference_source_auto_voice_note is stored as 1. That write fires this
                    // listener again with the int key, which matches no branch, so it does not
                    // loop.
                    val source =
                        if (prefs.getBoolean("preference_auto_voice_note_source_enabled", false)) 1 else 0
                    prefs.edit().putInt(
                        "preference_source_auto_voice_note", source
                    ).apply()
                }
                "preference_auto_voice_note_target_enabled" -> {
                    val target =
                        if (prefs.getBoolean("preference_auto_voice_note_target_enabled", false)) 1 else 0
                    prefs.edit().putInt(
                        "preference_target_auto_voice_note", target
                    ).apply()
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is held in a field because SharedPreferences keeps registered listeners
        // only weakly. A lambda created inline could be garbage-collected and stop firing.
        PreferenceManager.getDefaultSharedPreferences(context)
            .registerOnSharedPreferenceChangeListener(sharedPrefListener)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Any stored value other than 1, or a missing one, turns the switch off.
        val source =
            sharedPreferences.getInt("preference_source_auto_voice_note", 0)
        val target =
            sharedPreferences.getInt("preference_target_auto_voice_note", 0)
        // apply updates the in-memory values at once, so the preference screen inflated next
        // already sees these booleans.
        sharedPreferences.edit().apply {
            putBoolean("preference_auto_voice_note_source_enabled", source == 1)
            putBoolean("preference_auto_voice_note_target_enabled", target == 1)
        }.apply()

        setPreferencesFromResource(R.xml.auto_voice_note_settings, rootKey)
    }

    /**
     * The listener is removed in onDestroy rather than when the view is destroyed, so it stays
     * active for the whole life of the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()

        PreferenceManager.getDefaultSharedPreferences(context)
            .unregisterOnSharedPreferenceChangeListener(sharedPrefListener)
    }
}
