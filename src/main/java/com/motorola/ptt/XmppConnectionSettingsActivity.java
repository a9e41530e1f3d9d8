/*
 * Lets the user override the XMPP account's credentials, server address and port, environment,
 * encryption mode and certificate policy, then saves the overrides and restarts the connection.
 * onCreate looks up the views and fills them from AccountOverrides and XmppAccount. It then
 * attaches watchers that all lead to updateApplyButtonState, which enables Apply only while some
 * control differs from its starting state. apply writes the choices into AccountOverrides,
 * persists them and clears the crowd database. At login it then just finishes; otherwise it
 * registers ServiceStateHandler for network state and toggles NdmAccount off and back on. The
 * handler closes the screen once the connection is in service, or re-enables Apply two seconds
 * after a disconnect.
 */
package com.motorola.ptt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

import org.json.JSONException;

public class XmppConnectionSettingsActivity extends BaseActivity {

    private final static String TAG = "XmppSettingsActivity";

    /**
     * The what-code passed when registering for network state changes; ServiceStateHandler reacts
     * only to messages carrying this value.
     */
    private final static int EVENT_NEW_SERVICE_STATE = 0;

    /**
     * Fetched in onCreate; apply uses it to push the certificate policy and to register for
     * network state, and onDestroy unregisters from it.
     */
    private XmppRil mXmppRil;

    /**
     * One watcher instance of each kind is shared by every control it listens to, since all of
     * them only recompute the Apply button state.
     */
    private final EditTextWatcher mEtWatcher = new EditTextWatcher();
    private final RadioGroupWatcher mRgWatcher = new RadioGroupWatcher();
    private final CheckboxWatcher mCbWatcher = new CheckboxWatcher();

    private EditText mEtUsername;
    private EditText mEtPassword;
    private EditText mEtHost;
    private EditText mEtPort;
    private Button mBtnApply;

    private RadioGroup mRgServerEnv;
    private RadioButton mRbtnServerEnvStag;
    private RadioButton mRbtnServerEnvProd;
    private RadioButton mRbtnServerEnvDev;
    private RadioGroup mRgServerEnc;
    private RadioButton mRbtnServerEncNone;
    private CheckBox mCbCertsAllowAny;
    private RadioButton mRbtnServerEncSsl;
    private RadioButton mRbtnServerEncTlsUpgrade;

    /**
     * Baselines captured by prefillEnvironmentAndEncryption; serverEnvironmentChanged and
     * serverEncryptionChanged compare the group's current selection against their ids.
     */
    private RadioButton mInitialRbtnServerEnv;
    private RadioButton mInitialRbtnServerEnc;
    /**
     * True only when the launching intent carries the boolean extra "atlogin"; it picks the Apply
     * label and the hints, and decides whether apply closes the screen at once.
     */
    private boolean mAtLogin;

    private Handler mServiceStateHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.xmpp_connection_settings);

        // Getting the toolbar
        Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // this is the back button
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            this.getSupportActionBar().setHomeButtonEnabled(false);
        }

        OLog.i(TAG, "Enter");
        mServiceStateHandler = new ServiceStateHandler();
        // The casts require the IP dispatch object to be an IdenDispatchPhone and its OMICRON
        // command interface to be an XmppRil; anything else throws ClassCastException here.
        mXmppRil = (XmppRil)((IdenDispatchPhone)MainApp
                .getInstance().getIpDispatch()).
                getDispatchCommandsInterface(Dispatch.Technology.OMICRON);

        mEtUsername = findViewById(R.id.xmpp_connection_settings_creds_username);
        mEtPassword = findViewById(R.id.xmpp_connection_settings_creds_password);
        mEtHost = findViewById(R.id.xmpp_connection_settings_server_address);
        mEtPort = findViewById(R.id.xmpp_connection_settings_server_port);

        mRgServerEnv = findViewById(R.id.xmpp_connection_settings_server_env);
        mRbtnServerEnvStag = findViewById(R.id.xmpp_connection_settings_server_env_stag);
        mRbtnServerEnvProd = findViewById(R.id.xmpp_connection_settings_server_env_prod);
        mRbtnServerEnvDev = findViewById(R.id.xmpp_connection_settings_server_env_dev);

        mRgServerEnc = findViewById(R.id.xmpp_connection_settings_server_enc);
        mRbtnServerEncNone = findViewById(R.id.xmpp_connection_settings_server_enc_none);
        mRbtnServerEncSsl = findViewById(R.id.xmpp_connection_settings_server_enc_ssl);
        mRbtnServerEncTlsUpgrade = findViewById(R.id.xmpp_connection_settings_server_enc_tlsup);

        mCbCertsAllowAny = findViewById(R.id.xmpp_connection_settings_certs_allow_all);

        mBtnApply = findViewById(R.id.xmpp_connection_settings_apply);

        Button btnReset = findViewById(R.id.xmpp_connection_settings_reset);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or a missing key both give false.
        mAtLogin = (extras != null && extras.getBoolean("atlogin"));

        mBtnApply.setText(mAtLogin ? getResources().
                getString(R.string.xmpp_connection_settings_apply) :
                    getResources().getString(R.string.xmpp_connection_settings_reconnect));

        // Prefilling runs before any listener is attached, so the initial setChecked and setText
        // calls do not fire the watchers and Apply keeps its layout-defined state.
        prefillEnvironmentAndEncryption();
        prefillCredentialsAndServer(mAtLogin);

        mEtUsername.addTextChangedListener(mEtWatcher);
        mEtPassword.addTextChangedListener(mEtWatcher);
        mEtHost.addTextChangedListener(mEtWatcher);
        mEtPort.addTextChangedListener(mEtWatcher);

        mRgServerEnv.setOnCheckedChangeListener(mRgWatcher);
        mRgServerEnc.setOnCheckedChangeListener(mRgWatcher);

        mCbCertsAllowAny.setOnCheckedChangeListener(mCbWatcher);
        mBtnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the overrides and prefilling again fires the now-attached watchers,
                // which find nothing changed and disable Apply. Re-enabling Apply afterwards lets
                // the user apply the defaults.
                AccountOverrides.resetToDefaults(XmppConnectionSettingsActivity.this);
                prefillEnvironmentAndEncryption();
                prefillCredentialsAndServer(true);
                mBtnApply.setEnabled(true);
                Toast.makeText(XmppConnectionSettingsActivity.this,
                        XmppConnectionSettingsActivity.this.getResources().
                            getString(R.string.xmpp_connection_settings_default),
                            Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPause() {
        // Drops pending messages and the delayed Apply re-enable posted by ServiceStateHandler.
        // The network-state registration itself stays in place until onDestroy.
        mServiceStateHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mXmppRil.unregisterForNetworkStateChanged(mServiceStateHandler);
        super.onDestroy();
    }

    /**
     * Each field is emptied so it counts as unchanged, because credentialsOrServerChanged only
     * tests for non-empty text. When the flag is true, every hint is the generic string; otherwise
     * the hints show the current XmppAccount username, password, address and port.
     */
    private void prefillCredentialsAndServer(boolean valuesHaveNeverBeenChanged) {
        String hint = getResources().getString(R.string.xmpp_connection_settings_creds_password_auto);
        mEtUsername.setText("");
        mEtUsername.setHint(valuesHaveNeverBeenChanged ? hint : XmppAccount.getUsername());
        mEtPassword.setText("");
        mEtPassword.setHint(valuesHaveNeverBeenChanged ? hint : XmppAccount.getPassword());
        mEtHost.setText("");
        mEtHost.setHint(valuesHaveNeverBeenChanged ? hint : XmppAccount.getServerAddr());
        mEtPort.setText("");
        mEtPort.setHint(!valuesHaveNeverBeenChanged ? String.valueOf(XmppAccount.getServerPort()) : hint);
    }

    /**
     * For Env.DEFAULT the baseline is the dev button if the activation_path resource contains
     * "devactivation" in any case, else the prod button. Other environments map directly to their
     * button.
     */
    private void prefillEnvironmentAndEncryption() {
        if (AccountOverrides.environment == AccountOverrides.Env.DEFAULT) {
            mInitialRbtnServerEnv = getResources().getString(R.string.activation_path).
                toLowerCase().contains("devactivation") ? mRbtnServerEnvDev : mRbtnServerEnvProd;
        } else {
            switch (AccountOverrides.environment) {
                case DEVELOPMENT:
                    mInitialRbtnServerEnv = mRbtnServerEnvDev;
                    break;
                case STAGING:
                    mInitialRbtnServerEnv = mRbtnServerEnvStag;
                    break;
                case PRODUCTION:
                    mInitialRbtnServerEnv = mRbtnServerEnvProd;
                    break;
            }
        }
        mInitialRbtnServerEnv.setChecked(true);
        // 0 = none, 1 = SSL, 2 = TLS upgrade
        switch (XmppAccount.getEncryptionType()) {
            case 0:
                mRbtnServerEncNone.setChecked(true);
                mInitialRbtnServerEnc = mRbtnServerEncNone;
                break;
            case 1:
                mRbtnServerEncSsl.setChecked(true);
                mCbCertsAllowAny.setEnabled(true);
                mInitialRbtnServerEnc = mRbtnServerEncSsl;
                break;
            case 2:
                mRbtnServerEncTlsUpgrade.setChecked(true);
                mCbCertsAllowAny.setEnabled(true);
                mInitialRbtnServerEnc = mRbtnServerEncTlsUpgrade;
                break;
            default:
                OLog.e(TAG, "Unknown xmpp encryption type");
                break;
        }
        // The checkbox shows the stored policy whatever encryption is selected, which
        // serverCertsPolicyChanged relies on as its baseline.
        mCbCertsAllowAny.setChecked(AccountOverrides.allowAnySslCert);
    }

    /**
     * Fields start empty with the current value only as a hint, so any typed character counts as a
     * change.
     */
    private boolean credentialsOrServerChanged() {
        return mEtUsername.getText().length() != 0 ||
                mEtPassword.getText().length() != 0 ||
                mEtHost.getText().length() != 0 ||
                mEtPort.getText().length() != 0;
    }

    private boolean serverEnvironmentChanged() {
        // Returns false when no baseline was recorded.
        return mInitialRbtnServerEnv != null && mRgServerEnv.getCheckedRadioButtonId() != mInitialRbtnServerEnv.getId();
    }

    private boolean serverEncryptionChanged() {
        return mInitialRbtnServerEnc != null && mRgServerEnc.getCheckedRadioButtonId() != mInitialRbtnServerEnc.getId();
    }

    private boolean serverCertsPolicyChanged() {
        return mCbCertsAllowAny.isChecked() != AccountOverrides.allowAnySslCert;
    }

    private void apply() {
        // Disabled first so repeated taps cannot apply twice. It comes back through the disconnect
        // path of ServiceStateHandler, the reset button or a later control change.
        mBtnApply.setEnabled(false);
        updateOverrides();
        try {
            AccountOverrides.saveToSharedPrefs(XmppConnectionSettingsActivity.this);
        } catch (JSONException e) {
            OLog.e(TAG, "Unable to save to shared prefs", e);
        }
        // The certificate policy reaches the connection layer directly, in addition to being saved
        // in the overrides.
        mXmppRil.ignoreBadSslCertificates(mCbCertsAllowAny.isChecked());

        // Stores 0 under the last-detach preference key.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(
                "preference_last_xmpp_detach", 0L).apply();

        // Delete Crowd DB
        CrowdDAO crowdDAO = new CrowdDAO();
        crowdDAO.deleteAllCrowds(this);

        // At login there is no live connection to watch, so the screen closes right away;
        // otherwise the outcome arrives through ServiceStateHandler.
        if (mAtLogin) {
            finish();
        } else {
            mXmppRil.registerForNetworkStateChanged(mServiceStateHandler, EVENT_NEW_SERVICE_STATE, null);

            NdmAccount.setNdmEnabled(false);
            MainApp.getInstance().mOmegaAccountActivator.cleanup();
            // NDM is turned back on 2500 ms later. This runnable is posted on a separate Handler
            // rather than mServiceStateHandler, so onPause does not cancel it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NdmAccount.setNdmEnabled(true);
                }
            }, 2500);
        }
    }

    /**
     * Blank fields leave the existing override untouched. A port that is not a decimal integer,
     * such as "80a", makes Integer.valueOf throw NumberFormatException.
     */
    private void updateOverrides() {
        if (mEtUsername.getText().length() != 0) {
            AccountOverrides.xmppUsername = mEtUsername.getText().toString();
        }
        if (mEtPassword.getText().length() != 0) {
            AccountOverrides.xmppPassword = mEtPassword.getText().toString();
        }
        if (mEtHost.getText().length() != 0) {
            AccountOverrides.xmppHost = mEtHost.getText().toString();
        }
        if (mEtPort.getText().length() != 0) {
            AccountOverrides.xmppPort = Integer.valueOf(mEtPort.getText().toString());
        }
        // The environment is written only when it differs from the baseline. Any selection other
        // than staging or production is taken as development.
        if (serverEnvironmentChanged()) {
            if (mRbtnServerEnvStag.isChecked()) {
                AccountOverrides.environment = AccountOverrides.Env.STAGING;
            } else if (mRbtnServerEnvProd.isChecked()) {
                AccountOverrides.environment = AccountOverrides.Env.PRODUCTION;
            } else {
                AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
            }
        }
        // If no encryption button is checked, the stored encryption stays as it was.
        if (serverEncryptionChanged()) {
            if (mRbtnServerEncNone.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.NONE;
            } else if (mRbtnServerEncSsl.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.SSL;
            } else if (mRbtnServerEncTlsUpgrade.isChecked()) {
                AccountOverrides.encryption = AccountOverrides.Enc.TLS_UPGRADE;
            }
        }
        // Unlike the other settings, the certificate policy is always written, even when
        // unchanged.
        AccountOverrides.allowAnySslCert = mCbCertsAllowAny.isChecked();
    }

    /**
     * Apply is enabled if any check is true. For example, selecting SSL and then the original
     * encryption button again, with all fields blank, disables it once more.
     */
    private void updateApplyButtonState() {
        boolean changed = credentialsOrServerChanged() ||
                serverEnvironmentChanged() ||
                serverEncryptionChanged() ||
                serverCertsPolicyChanged();
        mBtnApply.setEnabled(changed);
    }

    private class EditTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            updateApplyButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    private class RadioGroupWatcher implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group.equals(mRgServerEnv)) {
                // Changing the environment also clears any typed credentials. Live XmppAccount
                // values appear as hints only outside login and while the environment matches its
                // baseline; otherwise the generic hint is shown.
                prefillCredentialsAndServer(mAtLogin || serverEnvironmentChanged());
            } else if (group.equals(mRgServerEnc)) {
                // Certificate acceptance only matters with encryption, so the checkbox is disabled
                // when None is selected; its checked state is kept.
                mCbCertsAllowAny.setEnabled(!mRbtnServerEncNone.isChecked());
            }
            updateApplyButtonState();
        }
    }

    private class CheckboxWatcher implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateApplyButtonState();
        }
    }

    private class ServiceStateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AsyncResult asr;
            switch (msg.what) {
                case EVENT_NEW_SERVICE_STATE:
                    // The cast assumes the registration delivers an AsyncResult whose result is an
                    // IpDispatchNetworkStateInfo.
                    asr = (AsyncResult)msg.obj;
                    IpDispatchNetworkStateInfo state = (IpDispatchNetworkStateInfo)asr.result;
                    // In service means the reconnect succeeded, so the user is told and the screen
                    // closes.
                    if (state.inService) {
                        OLog.d(TAG, "(Re)connected");
                        Toast.makeText(XmppConnectionSettingsActivity.this,
                                getResources().getString(R.string.xmpp_connection_settings_connected),
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        OLog.d(TAG, "Disconnected");
                        // Posted on this handler so that onPause can cancel it. After 2000 ms
                        // Apply is re-enabled so the user can try again.
                        mServiceStateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBtnApply.setEnabled(true);
                            }
                        }, 2000);
                    }
            }
        }
    }
}
