/*
 * Shared base for the app's activities. It holds the VolumeBarHolders value given to
 * setActionFragment(), shows a one-button mock location warning, and maps the stored one-touch
 * lock level to three checks. Each check reads the preference again, so a change in settings
 * counts from the next call without restarting the activity.
 */
package com.motorola.ptt;

import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.analytics.AnalyticsWrapper;

/**
 * Base of the app's activities: remembers which screen holds the volume bar, reads the one-touch
 * security level and warns about mock locations.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null until setActionFragment() is called.
     */
    private AnalyticsWrapper.VolumeBarHolders mActionFragment;

    public void setActionFragment(AnalyticsWrapper.VolumeBarHolders actionFragment) {
        mActionFragment = actionFragment;
    }

    public AnalyticsWrapper.VolumeBarHolders getActionFragment() {
        return mActionFragment;
    }

    public void showMockLocationDialog() {
        // The OK button has no listener; pressing it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.mock_location_dialog_title)
                .setMessage(R.string.mock_location_dialog_message)
                .setPositiveButton(R.string.ok_label, null)
                .show();
    }

    public boolean isOneTouchLocked() {
        // A stored value matching none of the three strings makes all three checks false.
        return "preference_locked_level_locked".equals(getLockedLevel());
    }

    public boolean isOneTouchSemiLocked() {
        return "preference_locked_level_semi_locked".equals(getLockedLevel());
    }

    public boolean isOneTouchUnlocked() {
        return "preference_locked_level_unlocked".equals(getLockedLevel());
    }

    /**
     * Semi-locked unless the user chose another level.
     */
    private String getLockedLevel() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString("preference_locked_level",
                "preference_locked_level_semi_locked");
    }
}
