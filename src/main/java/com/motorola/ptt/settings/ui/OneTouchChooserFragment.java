/*
 * Lets the user choose what a one-touch PTT button does, with the preference key for that button
 * passed in through newInstance. onViewCreated checks the radio for the stored mode and attaches
 * one OnCheckListener per visible option. Disabled, recents and last caller are saved at once by
 * setOneTouchFunction; contacts, group and talkgroup first open EntryPickerActivity, and
 * onActivityResult saves the mode with the picked address or, on any other result, re-checks the
 * stored mode. mPreviousChecked is shared by the listener and refreshRadioSelection so that only
 * one radio stays checked.
 */
package com.motorola.ptt.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.entry.EntryPickerActivity;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.util.AddressType;

public final class OneTouchChooserFragment extends Fragment {
    public static final String TAG = OneTouchChooserFragment.class.getSimpleName();

    /**
     * Bundle keys read in onViewCreated and onResume; the title is a string resource id.
     */
    private static final String ARG_TARGET_PTT = "fragment_target_ptt";
    private static final String ARG_TITLE = "fragment_title";
    /**
     * Request codes passed to startActivityForResult so onActivityResult knows which mode the
     * picked address belongs to.
     */
    private static final int RC_ENTRY_PICKER_CONTACTS = 0;
    private static final int RC_ENTRY_PICKER_GROUPS = 1;
    private static final int RC_ENTRY_PICKER_TALKGROUP = 2;

    private TextualRadioButton mDisabledRadio;
    private TextualRadioButton mLastCaller;

    private TextualRadioButton mRecentRadio;
    private TextualRadioButton mContactsRadio;
    private TextualRadioButton mTalkgroupRadio;
    private TextualRadioButton mGroupRadio;

    /**
     * The compound button currently shown as checked; each new check clears it first, since the
     * radios are unchecked by this code.
     */
    private CompoundButton mPreviousChecked = null;

    /**
     * Preference key of the button being configured; the chosen mode is stored under it and the
     * address under InputManager.getAddressPrefKey of it.
     */
    private String mTargetPtt;

    /**
     * Arguments go through a Bundle so they are still available when the fragment is recreated.
     */
    public static OneTouchChooserFragment newInstance(int titleId, String targetPtt) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleId);
        args.putString(ARG_TARGET_PTT, targetPtt);
        OneTouchChooserFragment fragment = new OneTouchChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.button_shortcut_chooser_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            mTargetPtt = getArguments().getString(ARG_TARGET_PTT);
        }

        mDisabledRadio = view.findViewById(R.id.disabledRadio);
        mRecentRadio = view.findViewById(R.id.recentRadio);
        mLastCaller = view.findViewById(R.id.lastCallerRadio);
        mContactsRadio = view.findViewById(R.id.contactsRadio);
        mTalkgroupRadio = view.findViewById(R.id.talkGroupRadio);
        mGroupRadio = view.findViewById(R.id.groupRadio);

        // Runs while no OnCheckListener is registered yet.
        refreshRadioSelection();
        mDisabledRadio.setOnCheckedChangeListener(
                new OnCheckListener("preference_dedicated_disabled"));
        mRecentRadio.setOnCheckedChangeListener(
                new OnCheckListener("preference_dedicated_recents"));
        mLastCaller.setOnCheckedChangeListener(
                new OnCheckListener("preference_dedicated_last_caller"));
        mContactsRadio.setOnCheckedChangeListener(
                new OnCheckListener("preference_dedicated_contacts"));

        // Options that are turned off are hidden and get no listener, so they cannot start a
        // picker.
        if (MainApp.isTalkGroupFeatureOn()) {
            mTalkgroupRadio.setOnCheckedChangeListener(
                    new OnCheckListener("preference_dedicated_talkgroup"));
        } else {
            mTalkgroupRadio.setVisibility(View.GONE);
        }

        if (CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
            mGroupRadio.setOnCheckedChangeListener(
                    new OnCheckListener("preference_dedicated_group"));
        } else {
            mGroupRadio.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each chooser gets its title from the resource id passed to newInstance, e.g.
        // R.string.dedicated_button for the dedicated button.
        if ((getActivity() != null) && (getArguments() != null)) {
            getActivity().setTitle(getArguments().getInt(ARG_TITLE));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code maps to the mode whose picker it started; RESULT_OK stores that mode
        // with the returned address, while any other result re-reads preferences so the radio
        // checked before the picker opened is shown again.
        switch (requestCode) {
            case RC_ENTRY_PICKER_CONTACTS:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_contacts",
                            data.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }
                break;

            case RC_ENTRY_PICKER_GROUPS:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_group",
                            data.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }
                break;

            case RC_ENTRY_PICKER_TALKGROUP:
                if (resultCode == Activity.RESULT_OK) {
                    setOneTouchFunction("preference_dedicated_talkgroup",
                            data.getStringExtra("address"));
                } else {
                    refreshRadioSelection();
                }

            default:
                break;
        }
    }

    /**
     * Falls back to recents when nothing is stored for mTargetPtt, and does nothing while detached
     * since it needs an activity for the preferences.
     */
    private void refreshRadioSelection() {
        if(getActivity() != null) {
            final SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            final String button = settings.getString(mTargetPtt,
                    "preference_dedicated_recents");

            // Clears the button the user last checked, e.g. contacts after a cancelled picker,
            // before checking the stored mode.
            if (mPreviousChecked != null) {
                mPreviousChecked.setEnabled(false);
                mPreviousChecked.setChecked(false);
                mPreviousChecked.setEnabled(true);
            }

            // A stored value matching no case leaves no radio checked here, and mPreviousChecked
            // keeps pointing at the button just cleared.
            switch (button) {
                case "preference_dedicated_disabled":
                    mDisabledRadio.setRawChecked(true);
                    mPreviousChecked = mDisabledRadio.getCompoundButton();
                    break;
                case "preference_dedicated_recents":
                    mRecentRadio.setRawChecked(true);
                    mPreviousChecked = mRecentRadio.getCompoundButton();
                    break;
                case "preference_dedicated_contacts":
                    mContactsRadio.setRawChecked(true);
                    mPreviousChecked = mContactsRadio.getCompoundButton();
                    break;
                case "preference_dedicated_group":
                    mGroupRadio.setRawChecked(true);
                    mPreviousChecked = mGroupRadio.getCompoundButton();
                    break;
                case "preference_dedicated_talkgroup":
                    mTalkgroupRadio.setRawChecked(true);
                    mPreviousChecked = mTalkgroupRadio.getCompoundButton();
                    break;
                case "preference_dedicated_last_caller":
                    mLastCaller.setRawChecked(true);
                    mPreviousChecked = mLastCaller.getCompoundButton();
                    break;
            }
        }
    }

    /**
     * Used for the modes that need no address, so any address saved for an earlier contact, group
     * or talkgroup choice is removed.
     */
    private void setOneTouchFunction(String pref) {
        setOneTouchFunction(pref, null);
    }

    private void setOneTouchFunction(String pref, String address) {
        if(getActivity() != null) {
            final SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor editor = settings.edit();

            // The mode and its address are written through one editor so they are applied
            // together.
            editor.putString(mTargetPtt, pref);
            // A null or empty address removes the key, e.g. switching from contacts to recents
            // drops the stored contact address.
            if (!TextUtils.isEmpty(address)) {
                editor.putString(InputManager.getAddressPrefKey(mTargetPtt), address);
            } else {
                editor.remove(InputManager.getAddressPrefKey(mTargetPtt));
            }
            editor.apply();

            // The mode string is mapped to an analytics event source before logging.
            AnalyticsWrapper.logOneTouchPrimaryPTTChosen(
                    EventSource.ButtonShortcutsPreferenceSource.getByStringConstant(pref));

            // Returns to the settings list once the choice is saved.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final String mTargetPreference;

        OnCheckListener(String targetPreference) {
            this.mTargetPreference = targetPreference;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the check event acts; the matching uncheck of the old button is ignored.
            if (isChecked) {
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }

                // Picker modes are not saved here: their preference is written only when
                // onActivityResult receives RESULT_OK.
                switch(mTargetPreference) {
                    case "preference_dedicated_contacts":
                        Intent intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.Private);
                        startActivityForResult(intent, RC_ENTRY_PICKER_CONTACTS);
                        break;

                    case "preference_dedicated_group":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.Crowd);
                        startActivityForResult(intent, RC_ENTRY_PICKER_GROUPS);
                        break;

                    case "preference_dedicated_talkgroup":
                        intent = new Intent(getContext(), EntryPickerActivity.class);
                        intent.putExtra("extra_entry_picker_type", AddressType.TalkGroup);
                        startActivityForResult(intent, RC_ENTRY_PICKER_TALKGROUP);
                        break;

                    case "preference_dedicated_disabled":
                    case "preference_dedicated_recents":
                    case "preference_dedicated_last_caller":
                        setOneTouchFunction(mTargetPreference);
                        break;

                    default:
                        break;
                }
                // Set for picker modes too, so a cancelled pick can be undone by
                // refreshRadioSelection. Example: stored mode is recents, the user checks
                // contacts, recents is unchecked and the picker opens; on cancel contacts is
                // cleared and recents is checked again.
                mPreviousChecked = buttonView;
            }
        }
    }
}
