/*
 * Lets the user pick what the dedicated PTT button's voice responder does, using two radio
 * buttons, basic and last caller. On view creation it reads the saved option from the default
 * shared preferences, checks the matching button and only then attaches listeners. A new check
 * unchecks the previously checked button by hand, saves the chosen option under the same key and
 * pops the back stack to return to the settings list.
 */
package com.motorola.ptt.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;

public final class PrimaryPttVoiceResponderFragment extends Fragment {

    /**
     * Used by the settings activity as the back-stack entry name when it opens this screen.
     */
    public static final String TAG = PrimaryPttVoiceResponderFragment.class.getSimpleName();

    /**
     * The button that was checked when the view was built; the listener unchecks it when the other
     * option is picked.
     */
    private TextualRadioButton mPreviousChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voice_responder_primary_ptt_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            final String KEY_PTT_VOICE_RESPONDER_OPTION = "preference_voice_responder_ptt1";
            final String PTT_VOICE_RESPONDER_OPTION_BASIC = "preference_ptt_voice_responder_basic";
            final String PTT_VOICE_RESPONDER_OPTION_LAST_CALLER =
                    "preference_ptt_voice_responder_last_caller";

            TextualRadioButton basicRadioButton = view.findViewById(R.id.basicRadio);
            TextualRadioButton lastCallerRadioButton = view.findViewById(R.id.lastCallerRadio);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String currentFeatureOption = sp.getString(KEY_PTT_VOICE_RESPONDER_OPTION,
                    PTT_VOICE_RESPONDER_OPTION_BASIC);
            // An unknown stored value falls through to the basic branch together with the basic
            // value itself.
            switch (currentFeatureOption) {
                case PTT_VOICE_RESPONDER_OPTION_BASIC:
                default:
                    basicRadioButton.setChecked(true);
                    mPreviousChecked = basicRadioButton;
                    break;

                case PTT_VOICE_RESPONDER_OPTION_LAST_CALLER:
                    lastCallerRadioButton.setChecked(true);
                    mPreviousChecked = lastCallerRadioButton;
                    break;
            }

            // Focus starts on the currently saved option.
            mPreviousChecked.requestFocus();

            // Listeners are attached after the saved state is applied, so restoring the check
            // above does not save the option or pop the screen.
            basicRadioButton.setOnCheckedChangeListener(new OnCheckListener(
                    PTT_VOICE_RESPONDER_OPTION_BASIC));
            lastCallerRadioButton.setOnCheckedChangeListener(new OnCheckListener(
                    PTT_VOICE_RESPONDER_OPTION_LAST_CALLER));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.dedicated_button);
        }
    }

    private class OnCheckListener implements CompoundButton.OnCheckedChangeListener {

        private String mTargetPreference;

        OnCheckListener(String targetPreference) {
            mTargetPreference = targetPreference;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Uncheck events are ignored, including the one the previous button fires when it is
            // unchecked just below.
            if (isChecked) {
                if (mPreviousChecked != null) {
                    mPreviousChecked.setChecked(false);
                }

                // Re-checks the tapped button in case unchecking the previous one affected it; a
                // check on an already-checked button raises no change event.
                buttonView.setChecked(true);

                if (getActivity() != null) {
                    // save user selected voice responder option
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                            getActivity());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("preference_voice_responder_ptt1", mTargetPreference);
                    editor.apply();

                    // Popping the back stack returns to the settings list that pushed this screen.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.popBackStack();
                }
            }
        }
    }
}
