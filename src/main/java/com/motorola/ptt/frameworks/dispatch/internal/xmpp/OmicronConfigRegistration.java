/*
 * Registers the device with a configuration server on a background thread and stores what the
 * server answers. request sends an HTTP GET with the user name and app version and reads the whole
 * body as a string. register parses that body with a SAX tag handler. Only when the handler
 * reports success does apply write the addresses, timers and limits in one SharedPreferences edit.
 * toResult then builds the result for the listener, with an optional campaign message and retry
 * interval. The default shared preferences are the shared state. clearConfigRegistration removes
 * the keys that apply sets, so the next check registers again.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.InCallEwParamsData;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Registration with the Omicron configuration server. Its XML answer, read by
 * OmicronConfigRegistrationTagHandler, sets the server addresses, capability timers and limits
 * that the app reads from the settings, and may carry a campaign message for the listener. The
 * server is the setting preference_config_registration_server_address, else the default address.
 */
public class OmicronConfigRegistration {

    /**
     * Also names the registration thread, so the thread shows under this name in thread dumps.
     */
    private static final String TAG = "OmicronConfigRegistration";
    /**
     * Used for both the connect timeout and the read timeout, so each phase may wait up to 30
     * seconds before request throws.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public interface ResultListener {
        void onResult(OmicronConfigRegistrationResult result);
    }

    /**
     * Created lazily by getInstance. The class has no instance fields, so the single instance
     * carries no state between registrations.
     */
    private static OmicronConfigRegistration sInstance;

    /**
     * synchronized, so two threads calling it for the first time at once still share one instance.
     */
    public static synchronized OmicronConfigRegistration getInstance() {
        if (sInstance == null) {
            sInstance = new OmicronConfigRegistration();
        }
        return sInstance;
    }

    /**
     * Forgets the last registration, so the next check registers again and XMPP waits for it.
     */
    public static void clearConfigRegistration() {
        // apply() writes asynchronously, so a check that reads these keys at once may still see
        // the old values.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                .remove("preference_config_reg_initial_complete")
                .remove("preference_last_config_reg_check_date")
                .apply();
    }

    /**
     * Registers on a thread of its own; the listener is called there once the server answered. A
     * registration the server could not be reached for gives no result.
     */
    public void configurationRegistrationStart(final ResultListener listener) {
        final Context context = MainApp.getInstance();
        // Each call starts a new thread, and nothing stops two registrations from running at the
        // same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OmicronConfigRegistrationResult result = register(context);
                // A null result, from a failed request or an unreadable answer, skips the
                // listener. A null listener is allowed and only loses the result.
                if (result != null && listener != null) {
                    listener.onResult(result);
                }
            }
        }, TAG).start();
    }

    /**
     * Returns null only when the request or the parse fails. A parsed answer that the server
     * marked as refused still gives a result, but nothing is stored.
     */
    OmicronConfigRegistrationResult register(Context context) {
        String response;
        try {
            response = request(context);
        } catch (IOException e) {
            OLog.e(TAG, "Config registration request failed", e);
            return null;
        }
        OmicronConfigRegistrationTagHandler handler = new OmicronConfigRegistrationTagHandler(context);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // The whole answer is already in memory, so the parser reads it from a string. A SAX
            // error or a handler exception is caught below and counts as unreadable.
            factory.newSAXParser().parse(new InputSource(new StringReader(response)), handler);
        } catch (Exception e) {
            OLog.e(TAG, "Config registration response not readable", e);
            return null;
        }
        // Settings are written only when the handler saw success, so a refusal keeps every stored
        // value and the initial-complete mark unchanged.
        if (handler.mSuccess) {
            apply(context, handler);
        } else {
            OLog.w(TAG, "Config registration refused by the server");
        }
        return toResult(handler);
    }

    private static String request(Context context) throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty or missing setting falls back to the app's default server resource.
        String server = preferences.getString("preference_config_registration_server_address", "");
        if (TextUtils.isEmpty(server)) {
            server = context.getString(R.string.default_config_registration_server);
        }
        // Stays empty when package info is missing. String.valueOf turns a null versionName into
        // the text "null", so the encoder never gets a null.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OLog.e(TAG, "No package info", e);
        }
        // The query is appended with '?' when the server value has none, and with '&' when it
        // already holds a query. Both values are URL-encoded as UTF-8.
        URL url = new URL(server + (server.contains("?") ? "&" : "?")
                + "user=" + URLEncoder.encode(XmppAccount.getUsername(), "UTF-8")
                + "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any status other than 200, including redirects, becomes an IOException, so register
            // returns null and the listener is not called.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1. It is then decoded as
            // UTF-8, whatever charset the response declares.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released even when the
            // status check throws.
            connection.disconnect();
        }
    }

    /**
     * Stores what the answer gives; the timers arrive in seconds and are stored in milliseconds.
     * Marks the initial registration complete, which XMPP waits for, only once the capabilities that
     * allow XMPP are stored: an attach that sees the mark reads them.
     */
    private static void apply(Context context, OmicronConfigRegistrationTagHandler h) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // putString skips null fields, so an element missing from the answer leaves the previous
        // stored value in place.
        putString(editor, "preference_primary_relay_server_address", h.mPrimaryOmicronRelayServerAddress);
        putString(editor, "preference_secondary_relay_server_address", h.mSecondaryOmicronRelayServerAddress);
        putString(editor, "preference_stun_server_address", h.mStunServerAddress);
        putString(editor, "preference_early_wakeup_server_address", h.mEarlyWakeupServerAddress);
        putString(editor, "preference_metrics_server_address", h.mMetricsServerAddress);
        putString(editor, "preference_log_file_server_address", h.mLogFileServerAddress);
        putString(editor, "preference_log_file_upload_enabled", h.mLogFileUploadEnabled);
        putString(editor, "preference_content_server_address", h.mContentServerAddress);
        putString(editor, "preference_help_url", h.mHelpAddress);
        putString(editor, "preference_contact_discovery_server_address", h.mContactDiscoveryServerAddress);
        putString(editor, "preference_crowd_management_server", h.mCrowdManagementServer);
        putString(editor, "preference_omega_cdr_server_address", h.mOmegaCdrServerAddress);
        putString(editor, "preference_public_profile_server_address", h.mProfileServerAddress);
        putString(editor, "preference_trade_server_address", h.mTradeServerAddress);
        putString(editor, "preference_image_quality", h.mImageQuality);
        editor.putString("preference_in_call_ew_params",
                InCallEwParamsData.encodeInCallEwParams(h.mInCallEwParams));

        // For example, a timer of 300 seconds is stored as 300000. Multiplying by 1000L makes the
        // product a long, so large values do not overflow an int.
        editor.putLong("preference_feature_cap_is_capable_timer", h.getFeatureCapabilityIsCapableTimer() * 1000L);
        editor.putLong("preference_feature_cap_not_capable_timer", h.getFeatureCapabilityNotCapableTimer() * 1000L);
        editor.putLong("preference_feature_opus_vn_is_capable_timer", h.getFeatureVnOpusIsCapableTimer() * 1000L);
        editor.putLong("preference_feature_opus_vn_not_capable_timer", h.getFeatureVnOpusNotCapableTimer() * 1000L);
        editor.putLong("preference_feature_cap_not_omega_capable_timer", h.getFeatureCapabilityNotOmegaCapableTimer() * 1000L);
        editor.putLong("preference_omicron_call_capable_timer", h.getFeatureOmicronCallCapableTimer() * 1000L);
        editor.putLong("preference_omicron_call_not_capable_timer", h.getFeatureOmicronCallNotCapableTimer() * 1000L);
        editor.putLong("preference_omicron_resources_blocked_duration", h.getFeatureOmicronResourcesBlockedDuration() * 1000L);
        editor.putLong("preference_fullduplex_call_capable_timer", h.getFullDuplexCallCapableCacheTimer() * 1000L);
        editor.putLong("preference_fullduplex_call_not_capable_timer", h.getFullDuplexCallNotCapableCacheTimer() * 1000L);
        editor.putLong("preference_location_capable_timer", h.getLocationCallCapableCacheTimer() * 1000L);
        editor.putLong("preference_location_not_capable_timer", h.getLocationCallNotCapableCacheTimer() * 1000L);
        editor.putLong("preference_crowd_call_capable_timer", h.getCrowdCallCapableCacheTimer() * 1000L);
        editor.putLong("preference_crowd_call_not_capable_timer", h.getCrowdCallNotCapableCacheTimer() * 1000L);
        editor.putLong("preference_pc_audio_quality_capable_timer", h.getPcAudioQualityCapableCacheTimer() * 1000L);
        editor.putLong("preference_pc_audio_quality_not_capable_timer", h.getPcAudioQualityNotCapableCacheTimer() * 1000L);
        editor.putLong("preference_fd_audio_quality_capable_timer", h.getFdAudioQualityCapableCacheTimer() * 1000L);
        editor.putLong("preference_fd_audio_quality_not_capable_timer", h.getFdAudioQualityNotCapableCacheTimer() * 1000L);
        editor.putLong("preference_capable_timer", h.getCapableCacheTimer() * 1000L);
        editor.putLong("preference_not_capable_timer", h.getNotCapableCacheTimer() * 1000L);
        editor.putLong("preference_all_crowds_time_threshold", h.getQueryAllCrowdsTimeThreshold() * 1000L);
        editor.putLong("preference_contact_discovery_interval", h.getContactDiscoveryInterval() * 1000L);
        editor.putLong("preference_contact_discovery_burst_interval", h.getContactDiscoveryBurstInterval() * 1000L);
        // The burst limit and the maximum request size are counts, so they are stored without the
        // seconds conversion.
        editor.putLong("preference_contact_discovery_burst_limit", h.getContactDiscoveryBurstLimit());
        editor.putLong("preference_contact_discovery_max_request_size", h.getContactDiscoveryMaxRequestSize());
        editor.putBoolean("preference_contact_discovery_email_enabled", h.isContactDiscoveryEmailEnabled());
        editor.putBoolean("preference_contact_discovery_sim_enabled", h.mContactDiscoveryAllowDiscoverFromSim);
        editor.putBoolean("preference_contact_discovery_use_async_mode", h.useContactDiscoveryAsyncMode());
        editor.putBoolean("preference_has_dedicated_ptt_button", h.mDedicatedPttButton);
        editor.putInt("preference_max_crowdcall_size", h.mMaxCrowdCallSize);
        editor.putInt("preference_max_file_count", h.mMaxFileCount);
        editor.putLong("preference_max_file_size", h.mMaxFileSize);
        // These durations are stored exactly as parsed, with no seconds-to-milliseconds
        // conversion, unlike the getter timers above.
        editor.putLong("preference_presence_status_timeout", h.mPresenceTimeout);
        editor.putLong("preference_presence_status_update_time", h.mPresenceUpdateTimer);
        editor.putLong("preference_public_profile_expired_time", h.mProfileExpiredTime);
        editor.putLong("preference_live_location_request_timer", h.mPreferenceLiveLocationRequestTimer);
        editor.putLong("preference_restart_interval", h.mPreferenceRestartApplicationInterval);
        editor.putInt("preference_omicron_bloat_size", h.getOmicronBloatSize());
        // The capabilities must be a decimal integer, after trimming, of any size. An invalid
        // value is logged and skipped, but the other settings and the completion mark are still
        // written.
        if (!TextUtils.isEmpty(h.mCapabilities)) {
            try {
                CapabilityManager.getInstance(context).setSelfCapabilities(new BigInteger(h.mCapabilities.trim()));
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Invalid capabilities " + h.mCapabilities);
            }
        }
        // Stored as the string "true", not as a boolean, so readers must use getString for this
        // key.
        editor.putString("preference_config_reg_initial_complete", "true");
        // A single apply commits every key above together.
        editor.apply();
    }

    /**
     * Trims the values that it stores.
     */
    private static void putString(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value.trim());
        }
    }

    private static OmicronConfigRegistrationResult toResult(OmicronConfigRegistrationTagHandler h) {
        OmicronConfigRegistrationResult result = new OmicronConfigRegistrationResult();
        // A campaign message is built only when the answer carries an action. Its other fields may
        // stay null.
        if (h.mAction != null) {
            CampaignMessage message = new CampaignMessage();
            message.setMessageId(h.mMessageId);
            message.setTitle(h.mTitle);
            message.setInstructions(h.mInstructionMsg);
            message.setUpgradeLink(h.mUpgradeLink);
            message.setAction(h.mAction);
            message.setType(h.mType == null ? null
                    : OmicronConfigRegistrationResult.MessageType.getType(h.mType));
            result.setCampaignMessage(message);
        }
        // For example, " 60 " becomes 60. Text that is not a number is logged, and the result
        // keeps whatever retry interval it had when created.
        if (h.mRetryInterval != null) {
            try {
                result.setRetryInterval(Integer.parseInt(h.mRetryInterval.trim()));
            } catch (NumberFormatException e) {
                OLog.w(TAG, "Invalid retry interval " + h.mRetryInterval);
            }
        }
        return result;
    }
}
