/*
 * Runs the button-shortcut settings screen. After inflating the preference XML, it finds three
 * entries: the dedicated PTT button, the headset PTT button and the locked level. Clicks on all
 * three go to the host activity. The two PTT entries are shown only when the matching hardware is
 * present. On every resume it reads the saved choices from the default shared preferences and
 * writes a summary under each entry. Fixed choices map straight to string resources, while group,
 * contact and talkgroup choices start background lookups that fill in the summary later. The host
 * must implement the click listener, which onAttach checks and onDetach drops.
 */
package com.motorola.ptt.settings.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

public final class OneTouchSettingsFragment extends PreferenceFragmentCompat {

    private Preference mPrimaryPtt;
    private Preference mHeadsetPtt;
    private Preference mLockedLevel;

    /**
     * Set in onAttach from the host context and cleared in onDetach. onCreatePreferences runs
     * after onAttach in the fragment lifecycle, so the three listener registrations below receive
     * the host, not null.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // findPreference returns null for a key that is not in this XML, so each key looked up
        // below must exist in that resource or the following call throws.
        addPreferencesFromResource(R.xml.button_shortcut_options);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // primary ptt
        mPrimaryPtt = preferenceScreen.findPreference("preference_dedicated_ptt1");
        mPrimaryPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
        // Visibility is decided once, at creation; onResume only updates summaries, so this entry
        // keeps the visibility it had when the screen was built.
        mPrimaryPtt.setVisible(InputManager.getInstance().hasDedicatedPttButton());

        // headset ptt
        mHeadsetPtt = preferenceScreen.findPreference("preference_headset_ptt1");
        mHeadsetPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
        // The headset state is sampled here only; plugging or unplugging a headset while the
        // screen stays open does not change whether this entry shows.
        mHeadsetPtt.setVisible(MDTAudioSystem.getInstance().isHeadSetPlugged());

        // locked level
        mLockedLevel = preferenceScreen.findPreference("preference_locked_level");
        mLockedLevel.setOnPreferenceClickListener(mOnPreferenceClickListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.requestFocus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement the click listener; the failing cast is rethrown with a
        // message naming the context.
        try {
            mOnPreferenceClickListener = (Preference.OnPreferenceClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPreferenceClickListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run while the fragment has no activity; all summary updates are skipped
        // then.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.button_shortcut);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // primary ptt
            String primaryOneTouchOption = sp.getString("preference_dedicated_ptt1",
                    "preference_dedicated_recents");
            // The saved address is used only by the group, contact and talkgroup options; with
            // nothing saved, the empty default is what reaches those lookups.
            String primaryOneTouchAddress = sp.getString("preference_dedicated_ptt1_address", "");

            // Any stored value not listed here falls to the default branch and clears the summary.
            switch (primaryOneTouchOption) {
                case "preference_dedicated_recents":
                    mPrimaryPtt.setSummary(R.string.button_shortcut_option_conversation);
                    break;

                case "preference_dedicated_group":
                    // The group alias arrives from a background task; until it does, the summary
                    // keeps whatever text it had before.
                    updateGroupInfo(primaryOneTouchAddress);
                    break;

                case "preference_dedicated_contacts":
                case "preference_dedicated_talkgroup":
                    // Both options resolve through updateContactInfo, which chooses by the address
                    // type rather than by which option was stored.
                    updateContactInfo(primaryOneTouchAddress);
                    break;

                case "preference_dedicated_last_caller":
                    mPrimaryPtt.setSummary(R.string.button_shortcut_option_last_caller);
                    break;

                case "preference_dedicated_disabled":
                    mPrimaryPtt.setSummary(R.string.button_shortcut_option_disabled);
                    break;

                default:
                    mPrimaryPtt.setSummary(null);
                    break;
            }


            // headset ptt
            String headsetOneTouchOption = sp.getString("preference_headset_ptt1",
                    "preference_headset_recents");
            String headSetOneTouchAddress = sp.getString("preference_headset_ptt1_address", "");

            // Mirrors the primary-button logic with the headset keys, headset string resources and
            // headset update methods.
            switch (headsetOneTouchOption) {
                case "preference_headset_recents":
                    mHeadsetPtt.setSummary(R.string.headset_option_conversation);
                    break;

                case "preference_headset_group":
                    updateHeadsetGroupInfo(headSetOneTouchAddress);
                    break;

                case "preference_headset_contacts":
                case "preference_headset_talkgroup":
                    updateHeadsetContactInfo(headSetOneTouchAddress);
                    break;

                case "preference_headset_last_caller":
                    mHeadsetPtt.setSummary(R.string.headset_option_last_caller);
                    break;

                case "preference_headset_disabled":
                    mHeadsetPtt.setSummary(R.string.headset_option_disabled);
                    break;

                default:
                    mHeadsetPtt.setSummary(null);
                    break;
            }

            // locked level
            String lockLevel = sp.getString("preference_locked_level",
                    "preference_locked_level_semi_locked");
            // With nothing saved, the locked level reads as semi-locked.
            switch (lockLevel) {
                case "preference_locked_level_unlocked":
                    mLockedLevel.setSummary(R.string.locked_screen_unlock);
                    break;

                case "preference_locked_level_semi_locked":
                    mLockedLevel.setSummary(R.string.locked_screen_semi_lock);
                    break;

                case "preference_locked_level_locked":
                    mLockedLevel.setSummary(R.string.locked_screen_lock);
                    break;

                default:
                    mLockedLevel.setSummary(null);
                    break;
            }
        }
    }

    /**
     * Resolves a stored private or talkgroup address to a contact on a ContactLoadTask and writes
     * the result as the dedicated-button summary. Any other address type returns without touching
     * the summary.
     */
    private void updateContactInfo(String address) {
        if (getActivity() == null) {
            return;
        }

        AddressType addressType = PttUtils.getAddressType(address);
        // The READ_CONTACTS grant is checked on the calling thread and passed to the loader
        // together with the activity.
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        switch (addressType) {
            case Private:
            case TalkGroup:
                new ContactLoadTask(getActivity(), hasPermission) {
                    @Override
                    protected void onPostExecute(Contact contact) {
                        super.onPostExecute(contact);

                        // Without a matching contact the raw address is shown as is; with one, the
                        // name and UFMI are combined by updatePrimaryPttSummary.
                        if (contact != null) {
                            updatePrimaryPttSummary(contact.getName(), contact.getUfmi());
                        } else {
                            updatePrimaryPttSummary(address);
                        }
                    }
                }.execute(address);
                break;

            default:
                break;
        }
    }

    /**
     * Headset twin of updateContactInfo; the same address-type rule applies, but the result lands
     * on the headset entry.
     */
    private void updateHeadsetContactInfo(String address) {
        if (getActivity() == null) {
            return;
        }

        AddressType addressType = PttUtils.getAddressType(address);
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        switch (addressType) {
            case Private:
            case TalkGroup:
                new ContactLoadTask(getActivity(), hasPermission) {
                    @Override
                    protected void onPostExecute(Contact contact) {
                        super.onPostExecute(contact);

                        if (contact != null) {
                            updateHeadsetPttSummary(contact.getName(), contact.getUfmi());
                        } else {
                            updateHeadsetPttSummary(address);
                        }
                    }
                }.execute(address);
                break;

            default:
                break;
        }
    }

    /**
     * Passes a null UFMI, so the text is shown unchanged; an empty text becomes a null summary,
     * which clears it.
     */
    private void updatePrimaryPttSummary(String summary) {
        updatePrimaryPttSummary(summary, null);
    }

    /**
     * Builds a one- or two-line summary. An empty name shows only the UFMI. A name that differs
     * from a non-empty UFMI gets the UFMI on a second line. Example: "Dispatch" and "1*2*3" give
     * "Dispatch\n1*2*3", while "1*2*3" and "1*2*3" give "1*2*3" once.
     */
    private void updatePrimaryPttSummary(String summary, String ufmi) {
        if (TextUtils.isEmpty(summary)) {
            summary = ufmi;
        } else if (!TextUtils.isEmpty(ufmi) && !summary.equals(ufmi)) {
            summary += "\n" + ufmi;
        }

        mPrimaryPtt.setSummary(summary);
    }

    private void updateHeadsetPttSummary(String summary) {
        updateHeadsetPttSummary(summary, null);
    }

    /**
     * Same combining rule as the primary variant, applied to the headset entry.
     */
    private void updateHeadsetPttSummary(String summary, String ufmi) {
        if (TextUtils.isEmpty(summary)) {
            summary = ufmi;
        } else if (!TextUtils.isEmpty(ufmi) && !summary.equals(ufmi)) {
            summary += "\n" + ufmi;
        }

        mHeadsetPtt.setSummary(summary);
    }

    /**
     * Looks up the group with CrowdDAO on a background thread and shows its alias on the main
     * thread. The task ignores its varargs and uses the captured address.
     */
    private void updateGroupInfo(String address) {
        new AsyncTask<String, Void, Crowd>() {
            @Override
            protected Crowd doInBackground(String... strings) {
                CrowdDAO crowdDAO = new CrowdDAO();
                Crowd crowd = crowdDAO.getCrowd(MainApp.getInstance(),
                        address, false);

                return crowd;
            }

            @Override
            protected void onPostExecute(Crowd crowd) {
                super.onPostExecute(crowd);

                // A missing or inactive group leaves the summary as it was rather than clearing
                // it.
                if (crowd != null && crowd.isActive()) {
                    mPrimaryPtt.setSummary(crowd.getAlias());
                }
            }
        }.execute(address);
    }

    /**
     * Headset twin of updateGroupInfo; it writes the alias to the headset entry.
     */
    private void updateHeadsetGroupInfo(String address) {
        new AsyncTask<String, Void, Crowd>() {
            @Override
            protected Crowd doInBackground(String... strings) {
                CrowdDAO crowdDAO = new CrowdDAO();
                Crowd crowd = crowdDAO.getCrowd(MainApp.getInstance(),
                        address, false);

                return crowd;
            }

            @Override
            protected void onPostExecute(Crowd crowd) {
                super.onPostExecute(crowd);

                if (crowd != null && crowd.isActive()) {
                    mHeadsetPtt.setSummary(crowd.getAlias());
                }
            }
        }.execute(address);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the host reference taken in onAttach, so the fragment holds no link to the
        // activity after it detaches.
        mOnPreferenceClickListener = null;
    }
}
