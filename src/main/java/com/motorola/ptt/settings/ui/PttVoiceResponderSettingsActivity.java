/*
 * Hosts the voice responder settings. On first creation it shows the settings fragment as the root
 * screen with no back-stack entry. Clicks on the primary PTT or secondary PTT preference replace
 * the content with the matching sub-screen and add a named back-stack entry, so Back returns to
 * the list.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.motorola.ptt.R;

public final class PttVoiceResponderSettingsActivity extends BaseSettingsActivity
        implements Preference.OnPreferenceClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the current fragment itself; adding the
        // root again would stack a duplicate.
        if (savedInstanceState == null) {
            setContentFragment(new PttVoiceResponderSettingsFragment(), null /* no back stack */);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys not listed here return false, so the click is left to the preference's default
        // handling.
        switch (preference.getKey()) {
            case "preference_voice_responder_ptt1":
                setContentFragment(new PrimaryPttVoiceResponderFragment(),
                        PrimaryPttVoiceResponderFragment.TAG);
                break;

            case "preference_secondary_ptt_address":
                setContentFragment(new SecondaryPttVoiceResponderFragment(),
                        SecondaryPttVoiceResponderFragment.TAG);
                break;

            default:
                return false;
        }

        return true;
    }

    private void setContentFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (tag != null) {
            transaction.addToBackStack(tag);
        }

        // Commits even if the activity state has already been saved; such a transaction is not
        // kept if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }
}
