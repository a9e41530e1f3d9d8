/*
 * Shows the three locked-screen levels as radio buttons and keeps the one matching the stored
 * preference_locked_level value checked. onViewCreated binds the buttons, runs
 * refreshLockedScreenSelection to check the stored level, then attaches one OnCheckListener per
 * button; onResume repeats the refresh. Checking a button writes its level string to the default
 * shared preferences, logs the choice to analytics and pops the back stack, returning to the
 * screen that pushed this fragment.
 */
package com.motorola.ptt.settings.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;

public final class LockedScreenFragment extends Fragment {
    public static final String TAG = LockedScreenFragment.class.getSimpleName();

    private TextualRadioButton mLock;

    private TextualRadioButton mSemiLock;

    private TextualRadioButton mUnlock;

    /**
     * When non-null, OnCheckListener unchecks this button before saving a new level; it starts as
     * null.
     */
    private CompoundButton mPreviousChecked = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.locked_level_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLock = view.findViewById(R.id.lockRadio);
        mSemiLock = view.findViewById(R.id.semiLockRadio);
        mUnlock = view.findViewById(R.id.unlockRadio);

        // The stored level is checked here while no OnCheckListener is registered yet, so this
        // first check is not written back or logged.
        int selectedId = refreshLockedScreenSelection();
        mLock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_locked"));
        mUnlock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_unlocked"));
        mSemiLock.setOnCheckedChangeListener(new OnCheckListener("preference_locked_level_semi_locked"));

        // Moves focus to the radio button the refresh just checked.
        view.findViewById(selectedId).requestFocus();
    }

    /**
     * Redraws the page.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the level so the checks match the stored value each time the page comes back to
        // the foreground.
        refreshLockedScreenSelection();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.locked_screen);
        }
    }

    /**
     * Loads the locked level of the screen and checks the matching radio
     * button.
     * 
     * @return The id of the checked radio button, or 0 if none was checked.
     */
    private int refreshLockedScreenSelection() {
        // Stays 0 when there is no context or the stored level matches none of the three cases.
        int selectedId = 0;

        if (getContext() != null) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // When the key is absent the semi-locked button is checked and mSemiLock's id is
            // returned.
            final String level = settings.getString("preference_locked_level",
                    "preference_locked_level_semi_locked");

            switch (level) {
                case "preference_locked_level_locked":
                    selectedId = mLock.getId();
                    mLock.setChecked(true);
                    break;

                case "preference_locked_level_unlocked":
                    selectedId = mUnlock.getId();
                    mUnlock.setChecked(true);
                    break;

                case "preference_locked_level_semi_locked":
                    selectedId = mSemiLock.getId();
                    mSemiLock.setChecked(true);
                    break;

                default:
                    break;
            }
        }

        return selectedId;
    }

    /**
     * A listener for each of the radio buttons to acknowledge the clicking of
     * its own and set the value in a consistent way.
     */
    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {
        private String mTargetPreference;

        OnCheckListener(String targetPreference) {
            this.mTargetPreference = targetPreference;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a newly checked button acts; uncheck events and calls while detached from an
            // activity are ignored.
            if ((isChecked) && (getActivity() != null)) {
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }

                Context ctx = getActivity();
                SharedPreferences.Editor settingsEdit = PreferenceManager
                        .getDefaultSharedPreferences(ctx)
                        .edit();

                // The level is stored as the listener's own key string, the same value
                // refreshLockedScreenSelection switches on.
                settingsEdit.putString("preference_locked_level", mTargetPreference);
                settingsEdit.apply();

                // The same string is mapped to an analytics event source before logging.
                AnalyticsWrapper.logOneTouchSecurityLevelChosen(
                        EventSource.ButtonShortcutsSecurityLevelSource.getByStringConstant(mTargetPreference));

                // Closes this page after the choice, returning to the previous back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }
}
