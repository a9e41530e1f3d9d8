/*
 * Lets the user choose the kind of secondary PTT target from a radio group and stores the chosen
 * address under the secondary PTT preference. On start, the radio matching the stored address type
 * is checked and focused, and on stop the selection is cleared. Choosing None removes the
 * preference and pops the back stack at once. Any other choice opens EntryPickerActivity with the
 * matching type and saves the address it returns before popping. The group and talk-group options
 * are hidden when the crowd-call capability or the talk-group feature is off.
 */
package com.motorola.ptt.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.entry.EntryPickerActivity;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;

/**
 * This fragment is responsible to display an entry picker and set the value to
 * the secondary PTT address preference
 */
public final class SecondaryPttVoiceResponderFragment extends Fragment implements View.OnClickListener {

  public static final String TAG = SecondaryPttVoiceResponderFragment.class.getSimpleName();

  /**
   * Request code matched in onActivityResult to accept the picker's result.
   */
  private static final int RC_ENTRY_PICKER = 1;

  private RadioGroup mRadioGroup;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_entry_type, container, false);
  }

  @Override
  public void onViewCreated(
      @NonNull View view,
      @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mRadioGroup = view.findViewById(R.id.entryTypeGroup);
    mRadioGroup.findViewById(R.id.contactRadio).setOnClickListener(this);
    View groupRadio = mRadioGroup.findViewById(R.id.groupRadio);
    // Hidden options get no click listener, so they can never launch the picker.
    if (CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
      groupRadio.setOnClickListener(this);
    } else {
      groupRadio.setVisibility(View.GONE);
    }

    View talkGroupRadio = mRadioGroup.findViewById(R.id.talkGroupRadio);
    if (MainApp.isTalkGroupFeatureOn()) {
      talkGroupRadio.setOnClickListener(this);
    } else {
      talkGroupRadio.setVisibility(View.GONE);
    }
    mRadioGroup.findViewById(R.id.noneRadio).setOnClickListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    String address =
        preferences.getString("preference_secondary_ptt_address", null);
    int id;
    // Maps the address type to a radio: Private selects contact, Crowd selects group, TalkGroup
    // selects talk group, and any other type selects none.
    switch (PttUtils.getAddressType(address)) {
      case Private:
        id = R.id.contactRadio;
        mRadioGroup.check(id);
        break;

      case Crowd:
        id = R.id.groupRadio;
        mRadioGroup.check(id);
        break;

      case TalkGroup:
        id = R.id.talkGroupRadio;
        mRadioGroup.check(id);
        break;

      default:
        id = R.id.noneRadio;
        mRadioGroup.check(id);
        break;
    }
    mRadioGroup.check(id);
    View button = mRadioGroup.findViewById(id);
    // Focus goes to the selected radio, so key navigation starts at the current choice.
    button.requestFocus();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getActivity() != null) {
      getActivity().setTitle(R.string.secondary_ptt);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cleared so that the next onStart derives the selection again from the stored preference.
    mRadioGroup.clearCheck();
  }

  @Override
  public void onClick(View clicked) {
    // None saves at once; the other radios defer saving until the picker returns a result.
    if (getActivity() != null && clicked.getId() == R.id.noneRadio) {
      saveSecondaryPttAddress(null);
      getActivity().getSupportFragmentManager().popBackStack();
    } else {
      Intent intent = new Intent(getActivity(), EntryPickerActivity.class);
      int id = clicked.getId();
      if (id == R.id.contactRadio) {
        intent.putExtra("extra_entry_picker_type", AddressType.Private);
      } else if (id == R.id.groupRadio) {
        intent.putExtra("extra_entry_picker_type", AddressType.Crowd);
      } else if (id == R.id.talkGroupRadio) {
        intent.putExtra("extra_entry_picker_type", AddressType.TalkGroup);
      }
      // The picker receives the chosen AddressType under "extra_entry_picker_type".
      startActivityForResult(intent, RC_ENTRY_PICKER);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker leaves the stored address unchanged and keeps this screen open.
    if (getActivity() != null && requestCode == RC_ENTRY_PICKER
        && resultCode == Activity.RESULT_OK) {
      String entry = data.getStringExtra("address");
      saveSecondaryPttAddress(entry);
      getActivity().getSupportFragmentManager().popBackStack();
    }
  }

  /**
   * A null entry removes the key, so readers fall back to their defaults. apply writes
   * asynchronously, and registered listeners, such as the settings fragment's, then refresh the
   * secondary summary.
   */
  private void saveSecondaryPttAddress(String entry) {
    SharedPreferences.Editor preferences =
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    if (entry != null) {
      preferences.putString("preference_secondary_ptt_address", entry);
    } else {
      preferences.remove("preference_secondary_ptt_address");
    }
    preferences.apply();
  }
}
