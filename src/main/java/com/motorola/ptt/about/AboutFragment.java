/*
 * Builds the about preference list from XML, sets the version summary and wires click handlers.
 * The licenses entry opens the open-source list. The legal entry either opens a EULA dialog or is
 * removed when the device profile flag is set.
 */
package com.motorola.ptt.about;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.motorola.ptt.EulaDialog;
import com.motorola.ptt.R;
import com.motorola.ptt.util.DeviceProfile;

public final class AboutFragment extends PreferenceFragmentCompat {

  @Override
  public void onCreatePreferences(final Bundle bundle, final String rootKey) {
    addPreferencesFromResource(R.xml.about_settings);

    // Parent screen, kept so the legal entry can be removed from it below.
    final PreferenceScreen settingsScreen =
        (PreferenceScreen) findPreference("settings_screen");

    final PreferenceScreen appVersionScreen =
        (PreferenceScreen) findPreference("about_app_version");
    // A fixed string is shown as the version summary; nothing here reads it from the package.
    appVersionScreen.setSummary("OMEGA-6-10-0-37");

    final PreferenceScreen licenseScreen =
        (PreferenceScreen) findPreference("about_licenses");
    licenseScreen.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(final Preference preference) {
            startActivity(new Intent(getContext(), OssListActivity.class));
            return true;
          }
        });

    final PreferenceScreen legalInformationScreen =
        (PreferenceScreen) findPreference("about_legal_information");

    // When the flag is true the legal entry is removed entirely, so no click handler is attached
    // in that case.
    if (DeviceProfile.mPttCapable) {
      settingsScreen.removePreference(legalInformationScreen);
    } else {
      legalInformationScreen.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
              final FragmentManager fragmentManager = getFragmentManager();
              // Returning false when no fragment manager is attached leaves the click unconsumed
              // and shows no dialog.
              if (fragmentManager != null) {
                new EulaDialog().show(fragmentManager, null);
                return true;
              }
              return false;
            }
          });
    }
  }
}
