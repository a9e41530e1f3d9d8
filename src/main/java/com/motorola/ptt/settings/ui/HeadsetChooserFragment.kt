/*
 * Lets the user choose what the headset PTT key stored under pttKey targets, saving that choice as
 * a string in the default shared preferences. Each radio option has an OnCheckListener. Options
 * that need a contact, group or talk group open EntryPickerActivity, and the choice is saved in
 * onActivityResult. The other options are saved at once. setTargetPttPreference writes the choice
 * and its address key, then pops this fragment off the back stack. previousChecked is shared by
 * refreshRadioSelection and the listeners so that only one button at a time shows as checked.
 */
package com.motorola.ptt.settings.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.entry.EntryPickerActivity
import com.motorola.ptt.input.InputManager
import com.motorola.ptt.util.AddressType

class HeadsetChooserFragment : Fragment() {

    /**
     * The button currently shown as checked. It is unchecked by hand before another is checked,
     * because nothing else here unchecks the old button when a new one is chosen.
     */
    private var previousChecked: CompoundButton? = null
    /**
     * Default key, replaced in onViewCreated by ARG_TARGET_PTT when that argument is present. The
     * address preference key is derived from it through InputManager.getAddressPrefKey.
     */
    private var pttKey = "preference_headset_ptt1"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.headset_chooser_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before refreshRadioSelection, which reads pttKey. If newInstance was given a
        // null targetPtt, the default key is kept.
        pttKey = arguments?.getString(ARG_TARGET_PTT) ?: pttKey
        // The stored choice is restored before any listener is attached, so checking the restored
        // button cannot reach OnCheckListener and cannot trigger a save or a picker.
        refreshRadioSelection()

        view.findViewById<TextualRadioButton?>(R.id.radio_headset_disabled)?.setOnCheckedChangeListener(
            OnCheckListener(
                "preference_headset_disabled"
            )
        )
        requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_conversation)
            ?.setOnCheckedChangeListener(OnCheckListener("preference_headset_recents"))
        requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_last_caller)
            ?.setOnCheckedChangeListener(OnCheckListener("preference_headset_last_caller"))
        requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_contact)
            ?.setOnCheckedChangeListener(OnCheckListener("preference_headset_contacts"))
        val cm = CapabilityManager.getInstance(requireActivity())
        // Without crowd call capability the group option is hidden and gets no listener.
        if (cm.isSelfCrowdCallCapable) {
            requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_group)
                ?.setOnCheckedChangeListener(OnCheckListener("preference_headset_group"))
        } else {
            requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_group)
                ?.visibility = View.GONE
        }
        if (MainApp.isTalkGroupFeatureOn()) {
            requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_talk_group)
                ?.setOnCheckedChangeListener(OnCheckListener("preference_headset_talkgroup"))
        } else {
            requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_talk_group)
                ?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        val fragArgs = arguments
        val activity = this.activity
        if (activity != null && fragArgs != null) {
            // The title is a string resource id stored under ARG_TITLE by newInstance.
            activity.setTitle(fragArgs.getInt("fragment_title"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val address = data?.getStringExtra("address")
        // A cancelled or failed picker saves nothing. Refreshing unchecks the option the listener
        // had just checked and restores the stored one.
        if (resultCode != Activity.RESULT_OK) {
            refreshRadioSelection()
            return
        }
        // Maps the request code given to startActivityForResult back to the preference value that
        // opened the picker. Unknown codes produce null and save nothing.
        val targetPreference = when (requestCode) {
            RC_ENTRY_PICKER_CONTACTS -> "preference_headset_contacts"
            RC_ENTRY_PICKER_GROUPS -> "preference_headset_group"
            RC_ENTRY_PICKER_TALK_GROUP -> "preference_headset_talkgroup"
            else -> null
        }

        targetPreference?.let {
            // If the picker returned no address, "***" is saved as the address instead of the
            // address key being removed.
            activity?.let { fragAct ->
                setTargetPttPreference(fragAct, it, address ?: "***")
            }
        }
    }

    /**
     * Reads the stored choice, defaulting to disabled. It unchecks previousChecked with the button
     * disabled during the change, then checks the matching button. For an unknown stored value
     * nothing is checked, and previousChecked keeps pointing at the old, now unchecked button.
     */
    private fun refreshRadioSelection() {
        if (activity == null) {
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this.requireActivity())
        val selectedPref = prefs.getString(pttKey, "preference_headset_disabled")
        previousChecked?.apply {
            isEnabled = false
            isChecked = false
            isEnabled = true
        }
        val radioButton = when (selectedPref) {
            "preference_headset_disabled" -> this.requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_disabled)
            "preference_headset_recents" -> this.requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_conversation)
            "preference_headset_last_caller" -> this.requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_last_caller)
            "preference_headset_group" -> this.requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_group)
            "preference_headset_talkgroup" -> this.requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_talk_group)
            "preference_headset_contacts" -> this.requireView().findViewById<TextualRadioButton?>(R.id.radio_headset_contact)
            else -> null
        }
        // setRawChecked is used here instead of isChecked. The wrapped compoundButton is
        // remembered, because that is the object later listener calls receive and uncheck.
        radioButton?.apply {
            setRawChecked(true)
        }?.also {
            previousChecked = it.compoundButton
        }
    }

    /**
     * One instance per option, bound to the preference value that option stands for. Only a change
     * to checked does anything.
     */
    private inner class OnCheckListener(
        private val mTargetPreference: String
    ) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
                // Marked as configured as soon as any option is checked, even if a picker opened
                // afterwards is then cancelled.
                sharedPrefs.edit().putBoolean("preference_headset_configured", true).apply()

                // Unchecking the old button calls its own listener with isChecked false, which
                // returns without doing anything.
                previousChecked?.isChecked = false
                when (mTargetPreference) {
                    "preference_headset_contacts" -> {
                        val intent = Intent(requireContext(), EntryPickerActivity::class.java)
                            .putExtra(
                                "extra_entry_picker_type",
                                AddressType.Private
                            )
                        startActivityForResult(intent, RC_ENTRY_PICKER_CONTACTS)
                    }

                    "preference_headset_talkgroup" -> {
                        val intent =
                            Intent(requireContext(), EntryPickerActivity::class.java).putExtra(
                                "extra_entry_picker_type",
                                AddressType.TalkGroup
                            )
                        startActivityForResult(intent, RC_ENTRY_PICKER_TALK_GROUP)
                    }

                    "preference_headset_group" -> {
                        startActivityForResult(
                            Intent(requireContext(), EntryPickerActivity::class.java)
                                .putExtra(
                                    "extra_entry_picker_type",
                                    AddressType.Crowd
                                ),
                            RC_ENTRY_PICKER_GROUPS
                        )
                    }

                    "preference_headset_last_caller",
                    "preference_headset_recents",
                    "preference_headset_disabled" -> {
                        // These options need no address, so the choice is saved and the chooser
                        // closes right away, with the address key removed.
                        activity?.let { setTargetPttPreference(it, mTargetPreference) }
                    }
                }

                // Set even for picker options before any result arrives. If the picker is
                // cancelled, refreshRadioSelection unchecks this button.
                previousChecked = buttonView
            }
        }
    }

    /**
     * Writes the target under pttKey. A non-empty address is written under the derived address
     * key; a null or empty address removes that key. The edit is applied asynchronously, then the
     * chooser is popped.
     */
    private fun setTargetPttPreference(
        activity: FragmentActivity,
        targetPreference: String,
        address: String? = null
    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs?.edit()?.run {
            putString(pttKey, targetPreference)
            address.let {
                if (!it.isNullOrEmpty()) {
                    putString(InputManager.getAddressPrefKey(pttKey), it)
                } else {
                    remove(InputManager.getAddressPrefKey(pttKey))
                }
            }
            apply()
        }
        activity.supportFragmentManager.popBackStack()
    }

    companion object {

        private const val ARG_TITLE = "fragment_title"
        private const val ARG_TARGET_PTT = "fragment_target_ptt"
        private const val RC_ENTRY_PICKER_CONTACTS = 0
        private const val RC_ENTRY_PICKER_GROUPS = 1
        private const val RC_ENTRY_PICKER_TALK_GROUP = 2

        const val TAG = "HeadsetChooserFragment"

        /**
         * targetPtt may be null, in which case the fragment keeps its default pttKey.
         */
        fun newInstance(title: Int, targetPtt: String?) =
            HeadsetChooserFragment().apply {
                val args = Bundle()
                args.putInt(ARG_TITLE, title)
                args.putString(ARG_TARGET_PTT, targetPtt)
                arguments = args
            }
    }
}
