/*
 * Runs once on a worker thread. It reads the server, account id and credentials from NdmSettings,
 * sends one request with a 15 s connect and read timeout, and maps the outcome to a single NdmRil
 * event. On success every key in CFG_KEYS is copied from the reply into the NdmRil.CFG_NAME
 * preferences. run posts that event to NdmRil's handler. ptxCloseConnection may be called from
 * another thread while the request blocks, so the connection and the flag they share are volatile.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Downloads the PTX service configuration of the NDM account from its server (GET
 * {server}/ptx/config with basic authentication; the reply is key=value lines named as the
 * NDM_CONFIG preferences), stores it in NDM_CONFIG and reports the outcome to NdmRil's handler.
 */
public class NdmPtxAsClient implements Runnable {
    private static final String TAG = "NdmPtxAsClient";
    /**
     * Only these keys are copied. A key missing from the reply is stored as an empty string, so a
     * value from an earlier download never survives.
     */
    private static final String[] CFG_KEYS = {"CfgVersion", "asp1Ip", "asp1Port", "asp2Ip",
            "asp2Port", "RenewalBT", "RenewalST", "RetryBT", "RetryST", "ReconnBT", "ReconnST",
            "ttsURI", "ttsFontURI", "pbURI", "pwdURI", "egcAvail", "dmPort"};
    private static final int TIMEOUT_MS = 15000;

    private final Context mContext;
    private final NdmRil mNdmRil;
    private final boolean mIsFirstRegistration;
    /**
     * Set by the download thread and read by ptxCloseConnection on another thread, so that method
     * can disconnect a request that is in progress.
     */
    private volatile HttpURLConnection mConnection;
    /**
     * run checks this only after download has returned, so it also suppresses an outcome that was
     * already computed.
     */
    private volatile boolean mClosed;

    public NdmPtxAsClient(Context context, NdmRil ndmRil, boolean isFirstRegistration) {
        mContext = context;
        mNdmRil = ndmRil;
        mIsFirstRegistration = isFirstRegistration;
    }

    @Override
    public void run() {
        int event = download();
        if (!mClosed) {
            mNdmRil.mHandler.sendEmptyMessage(event);
        }
    }

    private int download() {
        NdmSettings settings = NdmSettings.getInstance(mContext);
        String server = settings.getString(NdmSettings.WIFI_PTT_SERVER_ADDRESS);
        // Without a configured account no request is sent, and the outcome counts as failed
        // authentication.
        if (!Boolean.TRUE.equals(settings.getBoolean(NdmSettings.WIFI_PTT_ACCOUNT_CONFIGURED))) {
            return NdmRil.EVENT_CFG_FAILED_AUTHENTICATION;
        }
        try {
            // A bare host gets the https scheme put in front; a value that already holds :// is
            // used as given.
            String base = server.contains("://") ? server : "https://" + server;
            URL url = new URL(base + "/ptx/config?buid=" + settings.getString(NdmSettings.WIFI_PTT_BUID)
                    + "&first=" + mIsFirstRegistration);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            mConnection = connection;
            String credentials = settings.getString(NdmSettings.WIFI_PTT_USERID) + ":"
                    + settings.getString(NdmSettings.WIFI_PTT_PASSWORD);
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // getResponseCode sends the request. 401 and 403 mean failed authentication, 404 means
            // invalid server, and any other status except 200 means a network error.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return NdmRil.EVENT_CFG_FAILED_AUTHENTICATION;
            }
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return NdmRil.EVENT_CFG_INVALID_SERVER;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return NdmRil.EVENT_CFG_FAILED_NETWORK_ERROR;
            }
            Properties cfg = new Properties();
            try (InputStream in = connection.getInputStream()) {
                // Properties.load reads key=value lines as ISO 8859-1 and handles comments and
                // escapes.
                cfg.load(in);
            }
            SharedPreferences.Editor edit =
                    mContext.getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE).edit();
            for (String key : CFG_KEYS) {
                edit.putString(key, cfg.getProperty(key, ""));
            }
            // Written in the same edit as the values, so readers never see the success status
            // without them.
            edit.putString("CfgStatus", "SRVC_CFG_SUCCESS");
            edit.apply();
            return NdmRil.EVENT_CFG_DOWNLOADED;
        } catch (MalformedURLException | UnknownHostException e) {
            OLog.e(TAG, "invalid server: " + e);
            return NdmRil.EVENT_CFG_INVALID_SERVER;
        } catch (IOException e) {
            OLog.e(TAG, "download failed: " + e);
            return NdmRil.EVENT_CFG_FAILED_NETWORK_ERROR;
        } finally {
            // Runs on every path, including the early returns for an error status.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    /**
     * Stops a running download; the outcome is then not reported.
     */
    public void ptxCloseConnection(boolean notify) {
        // notify false suppresses the report; notify true lets run send whatever download returns
        // after the disconnect.
        mClosed = !notify;
        // Read once into a local so the null check and the disconnect act on the same connection.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
