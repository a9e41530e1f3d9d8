/*
 * Inflates the settings preference XMLs straight into a PreferenceScreen under the app's theme,
 * with no activity or fragment. It checks that every key the fragments look up is present. Where a
 * fragment casts a preference, it also checks the class. A missing key makes findPreference return
 * null. null fails the instanceof checks as well as assertNotNull, so both kinds of check catch a
 * renamed or dropped key. Each assertion passes the key as its message, so a failure names the key
 * it is about.
 */
package com.motorola.ptt.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.motorola.ptt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screens' preference XMLs inflate with every key, of the type its fragment casts
 * it to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

    private PreferenceScreen inflate(int xml) {
        // Inflating under the app theme gives the preferences the same theme attributes they get
        // on the real screens.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Moto);
        // A null root makes the XML's own top-level screen the returned root, whose key is checked
        // next.
        return new PreferenceManager(context).inflateFromResource(context, xml, null);
    }

    @Test
    public void settingsScreenHoldsEveryKeyItsFragmentLooksUp() {
        PreferenceScreen screen = inflate(R.xml.settings);
        assertEquals("settings_screen", screen.getKey());
        for (String key : new String[]{"preferences_cat_call_sound_vibration", "preferences_cat_media_download",
                "preferences_cat_usability"}) {
            // These keys must be categories, not just any preference, since the fragment treats
            // them as groups.
            assertTrue(key, screen.findPreference(key) instanceof PreferenceCategory);
        }
        for (String key : new String[]{"service_enabled", "preferences_data_roaming_flag", "preferences_wifi_only",
                "preferences_battery_optimization"}) {
            // Each of these keys must be a SwitchPreferenceCompat, the type the fragment casts it
            // to.
            assertTrue(key, screen.findPreference(key) instanceof SwitchPreferenceCompat);
        }
        for (String key : new String[]{"preferences_ringtone", "preferences_ringtone_timeout", "preference_record_ptt",
                "preferences_talkgroup", "preferences_crowd", "preference_help", "preference_about", "preference_log_out",
                "preferences_media_using_mobile_data", "preferences_media_using_wifi", "button_shortcut",
                "preference_push_to_talk", "preference_send_auto_voice_note", "preference_secondary_ptt_address"}) {
            assertNotNull(key, screen.<Preference>findPreference(key));
        }
        // The registry entry is itself a nested screen, not a single preference.
        assertTrue(screen.findPreference("preferences_registry") instanceof PreferenceScreen);
        Preference recordPtt = screen.findPreference("preference_record_ptt");
        // The record preference carries an intent that targets RecordPttSettingsActivity, so
        // tapping it opens that screen without any code in the fragment.
        assertEquals(RecordPttSettingsActivity.class.getName(), recordPtt.getIntent().getComponent().getClassName());
    }

    @Test
    public void subScreensHoldTheirKeys() {
        PreferenceScreen autoVoiceNote = inflate(R.xml.auto_voice_note_settings);
        // Both auto voice note entries must be switches.
        assertTrue(autoVoiceNote.findPreference("preference_auto_voice_note_source_enabled") instanceof SwitchPreferenceCompat);
        assertTrue(autoVoiceNote.findPreference("preference_auto_voice_note_target_enabled") instanceof SwitchPreferenceCompat);

        PreferenceScreen shortcuts = inflate(R.xml.button_shortcut_options);
        for (String key : new String[]{"preference_dedicated_ptt1", "preference_headset_ptt1", "preference_locked_level"}) {
            assertNotNull(key, shortcuts.<Preference>findPreference(key));
        }

        PreferenceScreen voiceResponder = inflate(R.xml.ptt_voice_responder);
        // The responder's activate entry is a CheckBoxPreference rather than a switch, which is
        // the cast the responder screen's test relies on.
        assertTrue(voiceResponder.findPreference("preference_ptt_voice_responder_activate") instanceof CheckBoxPreference);
        assertNotNull(voiceResponder.<Preference>findPreference("preference_voice_responder_ptt1"));
        // The secondary PTT address key appears on this screen as well as on the main settings
        // screen.
        assertNotNull(voiceResponder.<Preference>findPreference("preference_secondary_ptt_address"));
    }
}
