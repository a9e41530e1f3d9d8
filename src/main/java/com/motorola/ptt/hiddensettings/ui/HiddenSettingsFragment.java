/*
 * Builds the hidden preference screen from R.xml.settings_hidden and attaches a listener to each
 * entry. Several listeners write straight into static fields or singletons, such as
 * FloorStatus.DEFAULT_VOCODER, ConfigurationUpdateClient.TUNING_CONFIG_DEV_MODE, MainApp and
 * MainService, so changes apply at once. The vocoder list is added to or removed from the screen
 * depending on the client-allowed checkbox. The debug overlay option may leave for the system
 * overlay permission page and finish in onActivityResult.
 */
package com.motorola.ptt.hiddensettings.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.UpgradeActivity;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.sync.SyncAdapter;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HiddenSettingsFragment extends PreferenceFragmentCompat {

    private static final String DEFAULT_UPGRADE_URL_DEBUG = "https://updates.example/downloads/test_upgrade.apk";
    private static final String DEFAULT_UPGRADE_URL = "https://updates.example/downloads/app.apk";
    private static final String AUDIO_TUNING_CONFIG_FILE = "AudioTest_Config.xml";
    private ListPreference mListPreferenceVocoders;
    /**
     * Labels parallel to R.array.omicron_vocoder_values: a position found in one array is used to
     * index the other.
     */
    private String[] mVocoderLabels;
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        setPreferencesFromResource(R.xml.settings_hidden, s);

        // Scoped to this fragment, so the delete-profile request is observed only while the
        // fragment's lifecycle is active.
        final ProfileViewModel viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        
        mVocoderLabels = getResources().getStringArray(R.array.omicron_vocoder_labels);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        Preference contactSyncPreference = getPreferenceScreen().findPreference(
                        "preference_contacts_sync");

        contactSyncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                Toast.makeText(getActivity(), getText(R.string.running_contacts_sync),
                        Toast.LENGTH_SHORT).show();

                SyncAdapter.requestSync(getActivity());
                // Returning false lets the preference's default click handling continue after the
                // sync request.
                return false;
            }
        });

        final CheckBoxPreference pref = (CheckBoxPreference) findPreference("preference_omega_client_allowed");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                MainApp.setOmegaClientAllowed((Boolean) o);
                // The checkbox is disabled for 2000 ms after each change, so it cannot be toggled
                // again until the timer re-enables it.
                pref.setEnabled(false);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        pref.setEnabled(true);
                    }

                }, 2000);

                return true;
            }
        });
        
        mListPreferenceVocoders = (ListPreference) findPreference("preference_omicron_vocoder_type");
        mListPreferenceVocoders.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Maps the chosen value to its position in the values array; the label at the same
                // position becomes the summary.
                int index = mListPreferenceVocoders.findIndexOfValue(newValue.toString());
                mListPreferenceVocoders.setSummary(mVocoderLabels[index]);
                // Vocoder values are parsed as integers and become the global default immediately.
                FloorStatus.DEFAULT_VOCODER = Integer.parseInt(newValue.toString());
                return true;
            }
        });
        
        final PreferenceScreen screen = (PreferenceScreen) findPreference("settings_screen");
        final CheckBoxPreference pref_omicron = (CheckBoxPreference) findPreference("preference_omicron_client_allowed_v2");

        // The stored value decides the list's initial visibility on each creation; later changes
        // are handled by the listener below.
        final boolean omicronAllowed = prefs.getBoolean("preference_omicron_client_allowed_v2", false);
        
        if (omicronAllowed) {
            // The list is kept in a field even when removed, so it can be re-added to the screen
            // later.
            screen.addPreference(mListPreferenceVocoders);
            setUpVocoderListPreference();
        } else {
            screen.removePreference(mListPreferenceVocoders);
        }
        
        pref_omicron.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                MainApp.getInstance().setOmicronClientAllowed((Boolean) o);

                pref_omicron.setEnabled(false);
                new Handler().postDelayed(() -> {
                    pref_omicron.setEnabled(true);
                }, 2000);

                // The new value from a checkbox is a Boolean, so equals(true) compares it after
                // autoboxing.
                if((o).equals(true)){
                    screen.addPreference(mListPreferenceVocoders);
                    setUpVocoderListPreference();
                } else {
                    screen.removePreference(mListPreferenceVocoders);
                }

                return true;
            }
        });

        final CheckBoxPreference debugPreference = (CheckBoxPreference) findPreference("preference_debug_overlay_enabled");

        debugPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                if ((Boolean)o) {

                    // The overlay starts directly when there is no activity, when the device is
                    // below M (no runtime overlay permission), or when the permission is already
                    // granted. Otherwise the system permission page opens.
                    if (getActivity() == null ||
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                            Settings.canDrawOverlays(getContext())) {

                        MainService.getInstance().initDebugOverlay();
                    } else {
                        // The "package:" URI opens the overlay setting for this app specifically,
                        // and the reply comes back under RC_OVERLAY_PERMISSION.
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(myIntent, RC_OVERLAY_PERMISSION);
                    }

                } else {
                    MainService.getInstance().resetDebugOverlay();
                }

                return true;
            }
        });

        Preference contactDiscoveryPreference = getPreferenceScreen().findPreference(
                "preference_contact_discovery");

        contactDiscoveryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Toast.makeText(getActivity(), getText(R.string.running_contact_discover),
                        Toast.LENGTH_SHORT).show();

                ContactDiscoveryManager.getInstance().runContactDiscovery();
                return false;
            }
        });

        getPreferenceScreen().findPreference("preference_delete_my_profile").setOnPreferenceClickListener(
                preference -> {
                    // Each emission carries a status; only SUCCESS and ERROR show a toast, and
                    // null or other statuses are ignored.
                    viewModel.deleteProfile(ProfileUtils.getMyProfile()).observe(this, profile -> {
                        if (profile != null) {
                            switch (profile.getStatus()) {
                                case SUCCESS:
                                    Toast.makeText(getContext(), R.string.my_profile_deleted, Toast.LENGTH_SHORT).show();
                                    break;
                                case ERROR:
                                    if (profile.getErrorCode() != null) {
                                        String err;
                                        int code = profile.getErrorCode();
                                        // Known HTTP codes get a label, and anything else, for
                                        // example 403, shows "GENERIC ERROR". No toast appears
                                        // when the error code is null.
                                        switch (code) {
                                            case 401:
                                                err = "UNAUTHORIZED";
                                                break;
                                            case 400:
                                                err = "BAD REQUEST";
                                                break;
                                            case 404:
                                                err = "NOT FOUND";
                                                break;
                                            case 500:
                                                err = "SERVER ERROR";
                                                break;
                                            default:
                                                err = "GENERIC ERROR";
                                        }
                                        Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    });
                    return true;
                }
        );

        Preference forceUpgradePreference = getPreferenceScreen().findPreference("preference_force_upgrade");

        // Wired only when the XML defines this key.
        if (forceUpgradePreference !=  null) {

            forceUpgradePreference.setOnPreferenceClickListener(preference -> {

                // Builds a force-upgrade campaign message locally and hands it to UpgradeActivity
                // under the "campaign_message" extra. NEW_TASK is set on the launch intent.
                CampaignMessage message = new CampaignMessage();
                message.setUpgradeLink(DEFAULT_UPGRADE_URL);
                message.setAction("FORCE_UPGRADE");
                message.setType(OmicronConfigRegistrationResult.MessageType.APP);
                message.setInstructions(getContext().getString(R.string.notif_sw_update_warn_desc));
                Intent it = new Intent(getActivity(), UpgradeActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("campaign_message", message);
                startActivity(it);

                return true;
            });
        }

        Preference forceUpgradeDebugPreference = getPreferenceScreen().findPreference("preference_force_upgrade_debug");
        if (forceUpgradeDebugPreference !=  null) {
            forceUpgradeDebugPreference.setOnPreferenceClickListener(preference -> {
                CampaignMessage message = new CampaignMessage();
                // Same as the force-upgrade entry above, but with the debug download link and
                // fixed HTML instructions instead of a string resource.
                message.setUpgradeLink(DEFAULT_UPGRADE_URL_DEBUG);
                message.setAction("FORCE_UPGRADE");
                message.setType(OmicronConfigRegistrationResult.MessageType.APP);
                message.setInstructions("<p>Temos uma nova vers&atilde;o do Mototalk dispon&iacute;vel, por favor atualize para continuar usando o aplicativo</p>");
                Intent it = new Intent(getActivity(), UpgradeActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("campaign_message", message);
                startActivity(it);

                return true;
            });
        }
        // Wired last, after every other preference listener is set.
        audioTuningMode();

    }

    private void audioTuningMode() {
        Preference audioMode = getPreferenceScreen().findPreference("preference_audio_tuning_mode");
        audioMode.setOnPreferenceClickListener(preference -> {
            // Reads the stored boolean under this preference's own key to decide between on and
            // off, then publishes it to the audio client's static flag.
            boolean tuningConfig = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preference_audio_tuning_mode", false);
            ConfigurationUpdateClient.TUNING_CONFIG_DEV_MODE = tuningConfig;

            String path = DeviceProfile.getStoragePath();
            File file = new File(path);
            File outputFile = new File(file, AUDIO_TUNING_CONFIG_FILE);
            // The old file is always deleted first, so turning tuning off leaves no config file
            // and turning it on rewrites a fresh copy.
            outputFile.delete();

            if (tuningConfig) {
                InputStream in = getContext().getResources().openRawResource(R.raw.audio_teste_config);
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        // Copies the raw resource line by line, ending each line with '\n'
                        // whatever the original line endings were.
                        sb.append(line).append('\n');
                    }
                    reader.close();
                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

                    // Any exception during the copy is only printed, and the flow still continues
                    // to the configuration check below.
                    fileOutputStream.write(sb.toString().getBytes());

                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Asks the audio manager to re-read its configuration after the file has been written
            // or removed.
            NDMAudioManager.getInstance().checkConfigurationUpdate();
            Toast.makeText(getActivity(), "Audio Tuning " + (tuningConfig ? "On" : "Off"), Toast.LENGTH_SHORT).show();

            return false;
        });
    }

    private static final int RC_OVERLAY_PERMISSION = 101;

    private void setUpVocoderListPreference() {
        mListPreferenceVocoders.setEntries(R.array.omicron_vocoder_labels);
        mListPreferenceVocoders.setEntryValues(R.array.omicron_vocoder_values);

        // Uses the position of the highest set bit as the list index. For example, DEFAULT_VOCODER
        // 4 (binary 100) has 29 leading zeros, so 31 − 29 gives index 2, while 1 gives 0 and 8
        // gives 3.
        int index = 31 - Integer.numberOfLeadingZeros(FloorStatus.DEFAULT_VOCODER);
        mListPreferenceVocoders.setSummary(mVocoderLabels[index]);
        mListPreferenceVocoders.setValueIndex(index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check for the results
        if (requestCode == RC_OVERLAY_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getContext())) {
            MainService.getInstance().initDebugOverlay();
        }
    }
}
