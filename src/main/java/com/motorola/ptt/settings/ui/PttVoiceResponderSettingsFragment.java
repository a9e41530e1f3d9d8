/*
 * Presents the voice responder settings screen: a checkbox that turns the feature on, plus primary
 * and secondary PTT entries whose clicks are handed to the host activity. Checking the box does
 * not store the new state itself; it asks for Bluetooth to be enabled, then for fine location, and
 * only then starts PttVoiceResponderScannerTask. The checkbox state is afterwards driven by the
 * stored responder address through the shared-preference listener, which also starts SPPService
 * when an address appears. Unchecking removes both stored addresses and stops SPPService, and
 * summaries are refreshed on resume and whenever the watched preferences change.
 */
package com.motorola.ptt.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.permission.PermissionDisclaimer;
import com.motorola.ptt.permission.PermissionType;
import com.motorola.ptt.thirds.SPPService;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.BluetoothUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

import java.util.Collections;

/**
 * This fragment is responsible to display and create all settings regarding PTT Voice responder
 */
public final class PttVoiceResponderSettingsFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Request code for the system Bluetooth enable prompt, matched in onActivityResult to continue
   * to the location step.
   */
  private static final int RC_ENABLE_BT = 1;
  /**
   * Milliseconds the activate checkbox stays disabled after each toggle, blocking repeat taps
   * while the enable flow starts.
   */
  private static final long DISABLED_ACTIVATE_PREFERENCE_TIME = 1000;
  /**
   * Request code for the fine-location request, matched in onRequestPermissionsResult to start
   * scanning.
   */
  private static final int RC_LOCATION_PERMISSION = 2;

  private CheckBoxPreference mVoiceResponderActivate;
  /**
   * The attached context after the cast in onAttach; it receives clicks on both PTT entries.
   */
  private Preference.OnPreferenceClickListener mOnPreferenceClickListener;
  private Preference mPrimaryPtt;
  private Preference mSecondaryPtt;

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Fails fast with a descriptive ClassCastException when the host does not implement
    // OnPreferenceClickListener, because both PTT entries delegate their clicks to it.
    try {
      mOnPreferenceClickListener = (Preference.OnPreferenceClickListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnPreferenceClickListener");
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.ptt_voice_responder);
    // Lookups and listener registration happen only while attached; when detached, every field
    // stays null.
    if (getActivity() != null) {
      mVoiceResponderActivate =
          findPreference("preference_ptt_voice_responder_activate");
      SharedPreferences sharedPreference =
          PreferenceManager.getDefaultSharedPreferences(getActivity());
      // The summary shows the Bluetooth name for the stored address, or the "none" string when no
      // address is saved.
      updateDeviceSummary(sharedPreference.getString("preference_ptt_voice_responder_address",
          null));
      mVoiceResponderActivate.setOnPreferenceChangeListener(
          new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              // newValue is the proposed checkbox state, so parsing its string form yields true
              // when the user is checking the box.
              boolean value = Boolean.parseBoolean(newValue.toString());
              // Disabled now and re-enabled on the main looper after
              // DISABLED_ACTIVATE_PREFERENCE_TIME, which is 1000 ms.
              mVoiceResponderActivate.setEnabled(false);
              new Handler(requireActivity().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                  mVoiceResponderActivate.setEnabled(true);
                }
              }, DISABLED_ACTIVATE_PREFERENCE_TIME);
              if (value) {
                BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter();
                // A null adapter skips the enable prompt and goes straight to the permission step,
                // as does an adapter that is already on.
                if (adapter != null && !adapter.isEnabled()) {
                  Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                  startActivityForResult(enableBTIntent, RC_ENABLE_BT);
                } else {
                  handleLocationPermission();
                }
                // Returning false keeps the box unchecked; it becomes checked only when an address
                // is stored and onSharedPreferenceChanged reacts to it.
                return false;
              } else {
                // Removing the address key makes onSharedPreferenceChanged read null for it, so
                // the box stays unchecked and the summary falls back to "none".
                SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.remove("preference_ptt_voice_responder_address");
                editor.remove("preference_ptt_voice_responder_le_address");
                editor.apply();
                Intent sppService = new Intent(getActivity(), SPPService.class);
                getActivity().stopService(sppService);
                // Returning true lets the unchecked state be stored.
                return true;
              }
            }
          });
      sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Registered here and unregistered in onDestroy; this listener keeps the checkbox, device
      // summary and secondary entry in step with the stored values.
      sharedPreference.registerOnSharedPreferenceChangeListener(this);
      mPrimaryPtt = findPreference("preference_voice_responder_ptt1");
      mPrimaryPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
      mSecondaryPtt = findPreference("preference_secondary_ptt_address");
      mSecondaryPtt.setOnPreferenceClickListener(mOnPreferenceClickListener);
      // The secondary entry stays hidden unless the has-ptt2 flag is set, and a missing flag
      // counts as false.
      mSecondaryPtt.setVisible(sharedPreference.getBoolean(
          "preference_voice_responder_has_ptt2", false));
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getActivity() != null) {
      getActivity().setTitle(R.string.preferences_voice_responder);
    }
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The stored address type decides how the secondary summary is resolved: crowds are looked up
    // on a background task, talk groups and private addresses go through ContactLoadTask, and
    // anything else shows "none".
    final String address = preferences.getString("preference_secondary_ptt_address", null);
    final AddressType addressType = PttUtils.getAddressType(address);
    switch (addressType) {
      case Crowd:
        new AsyncTask<String, Void, Crowd>() {
          @Override
          protected Crowd doInBackground(String... ufmis) {
            CrowdDAO crowdDAO = new CrowdDAO();
            // ufmis[0] is the address passed to execute below.
            return crowdDAO.getCrowd(getActivity(), ufmis[0], false);
          }

          @Override
          protected void onPostExecute(Crowd crowd) {
            super.onPostExecute(crowd);
            updateSecondaryPttSummary(crowd.getAlias());
          }
        }.execute(address);
        break;

      case TalkGroup:
      case Private:
        // The current contact-read permission state is handed to the loader.
        boolean hasContactPermission = ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        new ContactLoadTask(getActivity(), hasContactPermission) {
          @Override
          protected void onPostExecute(Contact contact) {
            super.onPostExecute(contact);
            // A found contact shows its name and ufmi; when none is found, the raw address is
            // shown instead.
            if (contact != null) {
              updateSecondaryPttSummary(contact.getName(), contact.getUfmi());
            } else if (address != null) {
              updateSecondaryPttSummary(address);
            }
          }
        }.execute(address);
        break;

      default:
        updateSecondaryPttSummary(null);
        break;
    }
    // The primary entry defaults to the basic option when nothing is stored; any value other than
    // the two known keys clears the summary.
    String value = preferences.getString("preference_voice_responder_ptt1",
        "preference_ptt_voice_responder_basic");
    switch (value) {
      case "preference_ptt_voice_responder_last_caller":
        mPrimaryPtt.setSummary(R.string.button_shortcut_option_last_caller);
        break;
      case "preference_ptt_voice_responder_basic":
        mPrimaryPtt.setSummary(R.string.voice_responder_option_default);
        break;
      default:
        mPrimaryPtt.setSummary(null);
    }
  }

  /**
   * Scanning starts only once fine location is granted; without it the request goes through
   * PermissionDisclaimer on API 23 and above, with the answer arriving in
   * onRequestPermissionsResult. Below API 23 without the permission, nothing further happens.
   */
  private void handleLocationPermission() {
    if (getActivity() == null || ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PermissionDisclaimer.INSTANCE.requestPermission(requireActivity(),
            Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
            RC_LOCATION_PERMISSION, PermissionType.BLE, this);
      }
    } else {
      activatePttVoiceResponder();
    }
  }

  private void activatePttVoiceResponder() {
    // Starts the background scanner with the fragment's current context.
    new PttVoiceResponderScannerTask(this.getContext()).execute();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getActivity() != null) {
      PreferenceManager.getDefaultSharedPreferences(getActivity())
          .unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  private void updateDeviceSummary(String pttVoiceResponderAddress) {
    String summary = pttVoiceResponderAddress != null ? BluetoothUtils.getDeviceName(
        pttVoiceResponderAddress) : getString(R.string.none);
    mVoiceResponderActivate.setSummary(summary);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Focusing the list lets key navigation begin inside the settings.
    getListView().requestFocus();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only a confirmed Bluetooth enable continues to the location step; a refusal ends the flow
    // with the box still unchecked.
    if (requestCode == RC_ENABLE_BT && resultCode == Activity.RESULT_OK) {
      handleLocationPermission();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Reacts to writes from any source, including this fragment's own removals and the secondary
    // picker's saves.
    switch (key) {
      case "preference_ptt_voice_responder_address":
        String pttVoiceResponderAddress = sharedPreferences.getString(key, null);
        // The checked state mirrors whether a responder address exists; for example, after the
        // uncheck path removes it, the value is null and the box stays unchecked.
        mVoiceResponderActivate.setChecked(pttVoiceResponderAddress != null);
        if (getActivity() != null) {
          if (mVoiceResponderActivate.isChecked()) {
            Intent sppService = new Intent(getActivity(), SPPService.class);
            // SPPService is started only when an address is present.
            getActivity().startService(sppService);
          }
        }
        updateDeviceSummary(pttVoiceResponderAddress);
        break;
      case "preference_voice_responder_has_ptt2":
        mSecondaryPtt.setVisible(sharedPreferences.getBoolean(key, false));
        break;
      case "preference_secondary_ptt_address":
        // Shows the raw stored value without any crowd or contact lookup; the next onResume
        // resolves it to a name.
        updateSecondaryPttSummary(sharedPreferences.getString(key, null));
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A granted result for the location request proceeds to scanning.
    if (grantResults.length > 0 && requestCode == RC_LOCATION_PERMISSION
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      activatePttVoiceResponder();
    }
  }

  /**
   * Single-value form: there is no ufmi, so nothing is appended.
   */
  private void updateSecondaryPttSummary(String value) {
    updateSecondaryPttSummary(value, null);
  }

  /**
   * An empty name becomes "none". A non-empty ufmi that differs from the name is appended on a
   * second line: name "Team A" with ufmi "1*2*3" gives "Team A\n1*2*3", while equal values show
   * only once.
   */
  private void updateSecondaryPttSummary(String name, String ufmi) {
    if (TextUtils.isEmpty(name)) {
      name = getString(R.string.none);
    } else if (!TextUtils.isEmpty(ufmi) && !name.equals(ufmi)) {
      name += "\n" + ufmi;
    }
    mSecondaryPtt.setSummary(name);
  }
}
