/*
 * Hosts the one-touch settings list and swaps in a chooser page when one of its preferences is
 * clicked. The list fragment is placed without a back stack entry, while each chooser is pushed
 * onto the back stack, so the choosers' own popBackStack calls and the home button both return to
 * the list.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import com.motorola.ptt.R;

public final class OneTouchSettingsActivity extends BaseSettingsActivity
        implements Preference.OnPreferenceClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the current fragments, so the list is
        // added only on a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new OneTouchSettingsFragment()).commitAllowingStateLoss();
        }
    }

    /**
     * Adds the transaction to the back stack under fragmentTag so the chooser can be popped later.
     */
    private void setContentFragment(Fragment fragment, String fragmentTag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(fragmentTag)
                .commitAllowingStateLoss();
    }

    /**
     * Handles any button presses in the preference page.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        // Returns true only for the three keys handled here; any other key is reported as
        // unhandled.
        switch(key) {
            case "preference_locked_level":
                setContentFragment(new LockedScreenFragment(), LockedScreenFragment.TAG);
                return true;
            case "preference_dedicated_ptt1":
                setContentFragment(OneTouchChooserFragment.newInstance(R.string.dedicated_button,
                        "preference_dedicated_ptt1"), OneTouchChooserFragment.TAG);
                return true;
            case "preference_headset_ptt1":
                setContentFragment(HeadsetChooserFragment.Companion.newInstance(R.string.headset_ptt,
                        "preference_headset_ptt1"), "HeadsetChooserFragment");
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home leaves the activity from the list, and from a chooser goes back one page.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
