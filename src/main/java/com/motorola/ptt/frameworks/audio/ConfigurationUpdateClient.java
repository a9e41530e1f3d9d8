/*
 * Downloads a zip of audio configuration files from an update server, unpacks it into the app's
 * files folder and reports one of the public result codes to every registered listener. The single
 * instance needs setContext and setServerUrl before startUpdate. setContext reads a development
 * flag from an XML settings file and registers a receiver for an alarm broadcast that calls
 * startUpdate again. startUpdate schedules that alarm a day ahead, checks the request interval
 * kept in shared preferences and runs a worker thread that requests a URL carrying device
 * parameters and retries while the failure handlers set mTryAgain. The response code picks the
 * path: 200 unpacks the zip, 304 reports no update, a Location header is followed, and 404 repeats
 * the request with generic "Default" device values; counters and flags on the instance carry state
 * between these steps.
 */
package com.motorola.ptt.frameworks.audio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class is responsible for updating configuration files.
 * <p>
 * Before application invokes {@link #startUpdate()} method, update server
 * address and
 * {@link com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient.ResultListener
 * ResultListener} should be defined.
 */
public class ConfigurationUpdateClient {
    /**
     * Listener for getting Audio tuning result
     */
    public interface ResultListener {
        /**
         * Called when configuration file downloading is done.
         *
         * @param configurationUpdateClient
         *            the configuration update client
         * @param result
         *            the configuration update client final result
         */
        void onResult(ConfigurationUpdateClient configurationUpdateClient, int result);
    }

    private static final boolean LOCAL_DEBUG = false;
    private static final String TAG = "ConfigurationUpdateClient";

    /**
     * Internal status of the zip-saving helpers meaning an entry was written;
     * saveConfigurationFilesFromZip turns a full run into DATA_SAVED, so this value never reaches
     * listeners.
     */
    private static final int TEMP_NO_ERROR = 0;
    // ----------------------------------------------------------------------
    // Keys that can be used to query the update result
    /**
     * Occurs when network error happens in connection downloading.
     */
    public static final int NETWORK_ERROR = 1;
    /**
     * Occurs when network timeout happens in connection downloading.
     */
    public static final int NETWORK_TIMEOUT = 2;
    /**
     * Data corrupted
     */
    public static final int DATA_CORRUPTED = 3;
    /**
     * Data saved to local
     */
    public static final int DATA_SAVED = 4;
    /**
     * Local storage failed
     */
    public static final int LOCAL_STORAGE_FAILED = 5;

    /**
     * No update
     */
    public static final int NO_UPDATE = 6;

    /*
     * Default request interval in days
     */
    public static final int DEFAULT_REQUEST_INTERVAL = 30;

    // Private keys
    private static final String KEY_PHONE_MANUFACTURE = "pma";
    /**
     * Short query parameter names that getUrlWithParameters appends to the server URL, each
     * followed by an encoded value.
     */
    private static final String KEY_PHONE_MODEL = "pmo";
    private static final String KEY_PHONE_CARRIER = "pca";
    private static final String KEY_PHONE_SERIAL = "pse";
    // client configuration file version
    private static final String KEY_CLIENT_CVERSION = "ccv";
    // audio tuning development mode
    private static final String KEY_AUDIO_TUNING_DEV = "atd";

    /**
     * Lazily created by getInstance; every caller shares this one object and its state.
     */
    private static ConfigurationUpdateClient mClient;
    private Context mContext = null;
    /**
     * A set, so adding the same listener twice still gives one callback per result.
     */
    private final Set<ResultListener> mResultListeners = new HashSet<ResultListener>();
    private String mServerUrl;
    /**
     * Applied only as the connect timeout of each HttpURLConnection, in milliseconds.
     */
    private int mTimeOut = DEFAULT_TIMEOUT;
    /**
     * Counts consecutive Location-header hops and is reset to 0 by every final outcome of a
     * request.
     */
    private int mRedirectCounter = 0;
    /**
     * Counts whole-update retries after network failures within one worker thread; the thread's
     * finally block resets it.
     */
    private int mRetryCounter = 0;
    /**
     * Read by the worker loop; markRetry sets it so the loop makes another pass after a 30 second
     * pause.
     */
    private boolean mTryAgain = false;
    /**
     * Counts consecutive 404 responses; any other handled response code resets it, but after the
     * limit it keeps its value until then.
     */
    private int m404RetryCounter = 0;
    /**
     * markRetry tests with ">", so counts 0 through 10 each allow a retry, giving up to 11
     * retries; handle404Update tests with "<", giving up to 10 re-requests.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final int MAX_REDIRECT_COUNT = 5;
    /**
     * True while a worker thread exists; startUpdate returns early on it unless default-file mode
     * is set.
     */
    private boolean mRunning = false;
    /**
     * Name of the shared preferences file that holds the request time, the file version and the
     * interval.
     */
    public static final String PREFERENCE_NAME = "_configration_update_preferences";
    private static final String LAST_REQUEST_TIME =
            "last_request_time";
    private static final String LAST_CONFIG_FILE_VERSION =
            "last_config_file_version";
    /**
     * Response header whose value updateConfigurationFileVersion parses to extract the
     * configuration version.
     */
    private static final String HEADER_DOWNLOAD_FILE_NAME = "Content-Disposition";
    public static final int DEFAULT_TIMEOUT = 60 * 1000; // 60 seconds
    // Variable to know whether we are using the default embedded file OR the latest downloaded file.
    public boolean isUseDefaultFile = false;
    /**
     * Action of the alarm broadcast; setUpdateTrigger limits the intent to this package and the
     * receiver is registered as not exported.
     */
    private static final String INTENT_START_UPDATE_TRIGGER = "com.motorola.ptt.framework.audio.INTENT_START_UPDATE_TRIGGER";
    /**
     * Preference key for the interval in days between requests; getRequestInterval uses 30 when it
     * is absent.
     */
    private static final String REQUEST_INTERVAL_DAYS = "request_interval_days";

    /**
     * Set by setContext from the settings file; when true the interval check is bypassed and the
     * URL carries atd=1.
     */
    public static boolean TUNING_CONFIG_DEV_MODE;

    /**
     * Holds the attributes of the "preloads" elements of the settings file; setContext reads the
     * development flag from it and CheckSettingsFile reads the validate flags.
     */
    private Map<String, String> mSettingsMap = new HashMap<>();
    /**
     * Set on each loadSettingsFromFile call and used later by CheckSettingsFile as the folder for
     * copies of tuning files.
     */
    private static String storagePath;

    private ConfigurationUpdateClient() {
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static ConfigurationUpdateClient getInstance() {
        if (mClient == null) {
            mClient = new ConfigurationUpdateClient();
        }
        return mClient;
    }

    /**
     * Must run before startUpdate, since URL building, preferences and the alarm all use mContext.
     * Each call registers a new receiver.
     */
    public void setContext(Context context) {
        // load audio tuning configuration setting here
        mSettingsMap.clear();
        String devModeEnabled;

        // Returns 0 only when the file exists and parses. An attribute
        // DEVELOPMENT_TUNING_SITE="false" clears the flag, any other value such as "yes" sets it,
        // and a missing attribute leaves the flag as it was.
        if (loadSettingsFromFile("AudioTest_Config.xml", mSettingsMap) == 0) {
            devModeEnabled = mSettingsMap.get("DEVELOPMENT_TUNING_SITE");
            if (devModeEnabled != null) {
                if (devModeEnabled.equals("false")) {
                    TUNING_CONFIG_DEV_MODE = false;
                } else
                    TUNING_CONFIG_DEV_MODE = true;
            }
        } else {
            // Audio Test Config file is not present in the file system
            TUNING_CONFIG_DEV_MODE = false;
        }

        this.mContext = context;
        AudioTriggerReceiver audioTriggerReceiver = new AudioTriggerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_START_UPDATE_TRIGGER);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app, such
        // as the alarm set below.
        ContextCompat.registerReceiver(mContext, audioTriggerReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public int getRequestInterval() {
        // The preference is stored as a long and narrowed to int here; the default is 30 days.
        return (int) getLongPreference(REQUEST_INTERVAL_DAYS, DEFAULT_REQUEST_INTERVAL);
    }

    public boolean getDevTuningMode() {
        return TUNING_CONFIG_DEV_MODE;
    }

    public void addResultListener(ResultListener resultListener) {
        mResultListeners.add(resultListener);
    }

    public void setTimeout(int timeout) {
        mTimeOut = timeout;
    }

    public int getTimeout() {
        return mTimeOut;
    }

    /**
     * Synchronized so concurrent callers see a consistent mRunning. Throws IllegalStateException
     * when the context or server URL is missing.
     */
    public synchronized void startUpdate() {
        if (mContext == null || mServerUrl == null) {
            OLog.e(TAG, "Failed to find context or config url.");
            throw new IllegalStateException("Failed to find context or config url.");
        }

        // Re-arms the alarm 86400 seconds from now on every call, even when the checks below
        // return early, so the chain alarm → receiver → startUpdate → new alarm continues daily.
        setUpdateTrigger(System.currentTimeMillis(), 24 * 60 * 60);

        // Check if the Default file is to be used or a normal download is to be done
        // To avoid confusion, the Listeners will NOT be notified here even if a previous download
        // was in process.
        if (!isUseDefaultFile) {
            if (mRunning) {
                // return if another thread is running for acquiring configuration
                return;
            }

            if (!checkUpdateInterval()) {
                return;
            }
        }

        // Set before the thread starts so a second call during the download returns at the check
        // above.
        mRunning = true;
        // Makes the loop run at least once; each pass clears it and only markRetry sets it again.
        mTryAgain = true;
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (mTryAgain) {
                        mTryAgain = false;
                        updateWithBaseUrl(mServerUrl);
                        if (mTryAgain) {
                            try {
                                // Give a bit of a gap between retries.
                                sleep(30 * 1000);

                            } catch (InterruptedException e) {
                                OLog.e(TAG, e.getMessage());
                            }
                        }
                    }
                } finally {
                    // Runs however the loop ends, including on an exception, so a later
                    // startUpdate is not blocked.
                    mRetryCounter = 0;
                    mRunning = false;
                }
            }
        };
        updateThread.start();
    }

    /**
     * Receives the alarm broadcast and starts another update attempt, which is then subject to
     * startUpdate's guards.
     */
    class AudioTriggerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            OLog.v(TAG, "In on recieve, action = " + action);
            if (action != null && action.equals(INTENT_START_UPDATE_TRIGGER)) {
                startUpdate();
            }
        }
    }

    // Schedules a broadcast that starts the update again after the given interval.
    private void setUpdateTrigger(long nextAlarmTime, int intervalSec) {
        OLog.v(TAG, "setUpdateTrigger called for an interval of " + intervalSec);
        Intent alarmIntent = new Intent(INTENT_START_UPDATE_TRIGGER);
        alarmIntent.setPackage(mContext.getPackageName());
        // Request code 0 and FLAG_UPDATE_CURRENT yield the same PendingIntent each time, so a new
        // alarm replaces the pending one instead of adding another.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar alrmcal;
        alrmcal = Calendar.getInstance();
        alrmcal.setTimeInMillis(nextAlarmTime);
        // Example: a base time of 10:00 today plus 86400 seconds gives 10:00 tomorrow.
        alrmcal.add(Calendar.SECOND, intervalSec);

        if (alarmManager != null) {
            // RTC_WAKEUP fires at wall-clock time and wakes the device; no alarm is set if the
            // service is unavailable.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alrmcal.getTimeInMillis(), alarmPendingIntent);
        }
    }

    // Check if the request interval since the last request is over or not.
    private boolean checkUpdateInterval() {
        // Development mode always allows a request, ignoring the stored request time.
        if (TUNING_CONFIG_DEV_MODE) {
            OLog.e(TAG, "ATTENTION: You are going to download the DEVELOPMENT audio tuning config data.");
            OLog.e(TAG, "ATTENTION: If you are not working on audio tuning task, you need to turn off TUNING_CONFIG_DEV_MODE.");
            return true;
        }

        final long lastRequestTime =
                getLongPreference(LAST_REQUEST_TIME, 0);
        // With 30 days the limit is 30·24·60·60·1000 = 2,592,000,000 ms, which exceeds int range,
        // so the 24L makes the product long. A stored time of 0 (never requested) always passes.
        if (System.currentTimeMillis() - lastRequestTime < getRequestInterval() * 24L * 60
                * 60 * 1000) {
            return false;
        }
        return true;
    }

    private void updateWithBaseUrl(String baseUrl) {
        // The parameters are rebuilt on each call, so a change of isUseDefaultFile takes effect on
        // the next request.
        updateWithFullUrl(getUrlWithParameters(baseUrl));
    }

    private void updateWithFullUrl(String fullUrl) {
        URL url;
        try {
            // A malformed URL is reported as NETWORK_ERROR without calling markRetry, so it is not
            // retried.
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            OLog.e(TAG, "Wrong URL: Quit Config Update.", e);
            notifyListeners(NETWORK_ERROR);
            return;
        }
        OLog.d("AudioTuning", "updateWithFullUrl: " + fullUrl);
        update(url);
    }

    /**
     * True when the device lists any 64-bit ABI; before Lollipop it always returns false.
     */
    private boolean is64bits() {
        boolean is64 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            is64 = Build.SUPPORTED_64_BIT_ABIS.length > 0;
        }
        return is64;
    }

    /**
     * A timeout reports NETWORK_TIMEOUT and other I/O errors report NETWORK_ERROR; both reset the
     * redirect count and request a retry, so listeners can receive several results from one
     * startUpdate.
     */
    private void update(URL url) {
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setConnectTimeout(mTimeOut);
            handleConnectionResult(httpConnection);
        } catch (SocketTimeoutException e) {
            OLog.e(TAG, "SocketTimeoutException", e);
            mRedirectCounter = 0;
            notifyListeners(NETWORK_TIMEOUT);
            markRetry();
        } catch (IOException e) {
            OLog.e(TAG, "Got IOException during communication with server.", e);
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
            markRetry();
        } finally {
            if (httpConnection != null) {
                // Each redirect or 404 re-request opens its own connection, and each is closed
                // here when its call returns.
                httpConnection.disconnect();
            }
        }
    }

    private void markRetry() {
        // Example: at count 10 the test fails, a retry is scheduled and the count becomes 11; the
        // next failure returns here without setting mTryAgain.
        if (mRetryCounter > MAX_RETRY_COUNT) {
            return;
        }
        mTryAgain = true;
        mRetryCounter++;
    }

    private void handleConnectionResult(HttpURLConnection httpConnection)
            throws IOException {
        // Order matters: 200 and 304 are tested before the Location header, so any other code
        // carrying Location (e.g. 301 or 302) is followed, and only a 404 without Location reaches
        // handle404Update.
        final int responseCode = httpConnection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // A successful download leaves default-file mode, so later requests send the real
            // manufacturer and model again.
            isUseDefaultFile = false;
            m404RetryCounter = 0;
            handleUpdate(httpConnection);
        } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            m404RetryCounter = 0;
            handleNoUpdate();
        } else if (httpConnection.getHeaderField("Location") != null) {
            m404RetryCounter = 0;
            handleRedirect(httpConnection.getHeaderField("Location"));
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            handle404Update();
        } else {
            m404RetryCounter = 0;
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
        }
    }

    /**
     * Each 404 reports NETWORK_ERROR and re-requests with default device values in the same
     * thread. Trace: the first 404 (count 0) retries at once and makes the count 1; later ones
     * sleep 30 s first, until count 10 stops further requests and clears default mode.
     */
    private void handle404Update() {
        if (m404RetryCounter > 0) {
            // wait a bit before each further 404 retry
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                OLog.e(TAG, e.getMessage());
            }
        }

        mRedirectCounter = 0;

        notifyListeners(NETWORK_ERROR);

        if (m404RetryCounter < MAX_RETRY_COUNT) {
            m404RetryCounter++;
            // updating the flag to know only the Default file needs to be invoked.
            isUseDefaultFile = true;
            updateWithBaseUrl(mServerUrl);

        } else {
            OLog.v(TAG, "handle404Update past the max. re-attempt MAX_RETRY_COUNT" + MAX_RETRY_COUNT);
            isUseDefaultFile = false;
        }
    }

    /**
     * Unpacks the body and, when all entries were saved, updates the stored version and request
     * time; listeners receive the result code in every case.
     */
    private void handleUpdate(HttpURLConnection httpConnection)
            throws IOException {
        mRedirectCounter = 0;
        InputStream input = null;
        try {
            input = httpConnection.getInputStream();
            final int result = saveConfigurationFilesFromZip(input);
            if (result == DATA_SAVED) {
                if (TUNING_CONFIG_DEV_MODE) {
                    // If we are in audio tuning development mode, we shall not store the update version information and request time information.
                    // The last request time is reset to 0, so the next update is not held back by the request interval.
                    saveStringPreference(LAST_CONFIG_FILE_VERSION, null);
                    // Removing the version and zeroing the time keeps development downloads from
                    // affecting later regular requests.
                    saveLongPreference(LAST_REQUEST_TIME, 0);
                } else {
                    if (!isUseDefaultFile) {
                        // Example: a header value ending in "tuning_12.zip" stores "12", which
                        // later requests send as ccv=12.
                        updateConfigurationFileVersion(httpConnection.getHeaderField(HEADER_DOWNLOAD_FILE_NAME));
                        saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
                    }
                }
            }
            notifyListeners(result);
        } finally {
            releaseClosable(input);
        }
    }

    /**
     * A 304 restarts the request interval but keeps the stored version, so the next request
     * reports the same ccv.
     */
    private void handleNoUpdate() {
        mRedirectCounter = 0;
        saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
        notifyListeners(NO_UPDATE);
    }

    /**
     * The counter is incremented before the test, so up to 5 consecutive redirects are followed
     * and the sixth reports NETWORK_ERROR. The new URL is used as given, without added parameters.
     */
    private void handleRedirect(String newUrl) {
        mRedirectCounter++;
        if (mRedirectCounter > MAX_REDIRECT_COUNT) {
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
            return;
        }
        updateWithFullUrl(newUrl);
    }

    private void notifyListeners(int result) {
        // Iterates over a copy, so a listener that adds listeners does not change the collection
        // being looped. Catching Throwable keeps one failing listener from stopping the others or
        // the worker thread.
        ResultListener[] listeners = mResultListeners.toArray(new ResultListener[0]);
        for (ResultListener l : listeners) {
            try {
                l.onResult(this, result);
                // This exception needs to be caught in case other result listener has caused uncaught exception
            } catch (Throwable ex) {
                OLog.e(TAG, "Error in calling ResultListener.onResult().",
                        ex);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private String getBuildSerial() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(MainApp.getInstance(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return Build.getSerial();
            } else {
                return null;
            }
        } else {
            return Build.SERIAL;
        }
    }

    private String getUrlWithParameters(String baseUrl) {
        String phoneMA = Build.MANUFACTURER;
        String phoneMO = Build.MODEL;
        final String phoneSE = getBuildSerial();
        String phoneCA;

        phoneCA = TelephonyUtils.getNetworkOperatorName(mContext);

        if (isUseDefaultFile) {
            if (is64bits()) {
                // Manufacturer and model get the same literal so the server can return a generic
                // file; carrier and serial stay the device's own.
                phoneMO = phoneMA = "Default64";
            } else {
                phoneMO = phoneMA = "Default";
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append(baseUrl.indexOf('?') >= 0 ? '&' : '?');
        sb.append(KEY_PHONE_MANUFACTURE).append('=')
                .append(urlencode(phoneMA)).append('&');
        sb.append(KEY_PHONE_MODEL).append('=')
                .append(urlencode(phoneMO)).append('&');
        sb.append(KEY_PHONE_CARRIER)
                .append('=')
                .append(urlencode(phoneCA.isEmpty() ? "unknown" : phoneCA))
                .append('&');
        sb.append(KEY_PHONE_SERIAL)
                .append('=').append(urlencode(phoneSE));

        // append configuration version number here
        appendConfigFileVersionToUrl(sb);

        return sb.toString();
    }

    /**
     * Default mode adds nothing, development mode adds atd=1 and returns, otherwise the stored
     * version is added as ccv when one exists.
     */
    private void appendConfigFileVersionToUrl(StringBuilder sb) {
        if (isUseDefaultFile) {
            /*
             * the default embedded config file will always has base line
             * tuning data without needing the client to report its version.
             */
            return;
        }

        /*
         * flag update server the client is in AudioTuningDev mode, so that
         * server can always deliver latest tuning data
         */
        if (TUNING_CONFIG_DEV_MODE) {
            sb.append("&")
                    .append(KEY_AUDIO_TUNING_DEV)
                    .append('=').append("1");
            return;
        }

        String version = getStringPreference(LAST_CONFIG_FILE_VERSION, null);
        if (version == null) {
            return;
        }
        sb.append("&")
                .append(KEY_CLIENT_CVERSION)
                .append('=').append(urlencode(version));
    }

    /**
     * Takes the text between the last '_' before the last '.' and that '.'. Example: "attachment;
     * filename=tuning_1.2.zip" yields "1.2". Without a '.' or a preceding '_' the stored version
     * is left unchanged.
     */
    private void updateConfigurationFileVersion(String downLoadFileName) {
        if (downLoadFileName == null) {
            return;
        }
        int lastIndex = downLoadFileName.lastIndexOf('.');
        if (lastIndex < 0) {
            return;
        }
        int fromIndex = downLoadFileName.lastIndexOf('_', lastIndex);
        if (fromIndex < 0) {
            return;
        }
        fromIndex++;
        String version = downLoadFileName.substring(fromIndex, lastIndex);
        saveStringPreference(LAST_CONFIG_FILE_VERSION, version);
    }

    /**
     * Returns -1 if the file is missing or parsing throws, 0 when the whole document was read.
     * Only attributes of "preloads" elements are copied, a later element overwrites equal keys,
     * and entries added before an exception stay in the map. Also sets storagePath as a side
     * effect.
     */
    public static int loadSettingsFromFile(String settingsFileName, Map<String, String> settingsMap) {
        int result = -1;
        storagePath = DeviceProfile.getStoragePath();
        File settingsFile = new File(storagePath + "/" + settingsFileName);

        try {
            if (!settingsFile.exists()) {
                return result;
            }
            FileReader fileReader = new FileReader(settingsFile);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fileReader);
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    OLog.v(TAG, "name is " + name);
                    if (name != null) {
                        if (name.equals("preloads")) {
                            int attrCount = xmlPullParser.getAttributeCount();
                            // Walks the attribute indexes from count-1 down to 0.
                            while (attrCount > 0) {
                                attrCount--;
                                OLog.v(TAG, xmlPullParser.getAttributeName(attrCount) + " = " + xmlPullParser.getAttributeValue(attrCount));
                                settingsMap.put(xmlPullParser.getAttributeName(attrCount), xmlPullParser.getAttributeValue(attrCount));
                            }
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
            result = 0;
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
        }

        return result;
    }

    /**
     * Synchronized so two extractions cannot interleave in the shared folder. Existing files are
     * deleted before reading, so an error partway leaves only the entries saved so far; a zip with
     * no usable entries still returns DATA_SAVED.
     */
    private synchronized int saveConfigurationFilesFromZip(InputStream input) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(input);
            final String workingFolder = mContext.getFilesDir().getAbsolutePath();
            // Delete all pre-existed files.
            File wf = new File(workingFolder);
            deleteRecursive(wf);

            // Loop over all elements in the Zip save file.
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                final String entryName = ze.getName();
                // Directory entries are skipped; only files are written.
                if (ze.isDirectory() || entryName.contains("../")) {
                    continue;
                }
                // Entry paths are flattened to their last name: "cfg/tuning_eq.xml" becomes
                // workingFolder + "/tuning_eq.xml", so equal names in different zip folders
                // overwrite each other.
                String destFileName = workingFolder
                        + "/"
                        + new File(entryName).getName();

                // Make sure the file is within the defined working folder
                if (!new File(destFileName).getAbsolutePath().startsWith(
                        workingFolder)) {
                    continue;
                }
                // The first entry that fails stops extraction and its code becomes the result.
                int err = saveZipEntry(destFileName, zis);
                if (err != TEMP_NO_ERROR) {
                    return err;
                }
            }
        } catch (IOException e) {
            OLog.e(TAG, "Failed to get entry from zip.", e);
            return DATA_CORRUPTED;
        } finally {
            releaseClosable(zis);
        }
        return DATA_SAVED;
    }

    /**
     * Cleaning the working directory
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Any non-zero status or exception deletes the partly written file. Failing to open the output
     * gives LOCAL_STORAGE_FAILED; a read error from the zip gives DATA_CORRUPTED.
     */
    private int saveZipEntry(String destFileName, ZipInputStream zis) {
        boolean success = false;
        int status;
        try {
            status = copyZipStreamToLocalFile(zis, destFileName);
            success = (status == TEMP_NO_ERROR);
            return status;
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Failed to open file for writing.", e);
            return LOCAL_STORAGE_FAILED;
        } catch (IOException e) {
            OLog.e(TAG, "Failed to read data from zip.", e);
            return DATA_CORRUPTED;
        } finally {
            if (!success) {
                // delete the failed file due to file corrupted
                new File(destFileName).delete();
            }
        }
    }

    /**
     * Returns a second output stream only for tuning_tone.xml or tuning_eq.xml when the matching
     * settings flag ValidateToneFile or ValidateEqFile is "true"; otherwise null. Example:
     * ".../files/tuning_eq.xml" with ValidateEqFile="true" opens storagePath + "/tuning_eq.xml".
     */
    private FileOutputStream CheckSettingsFile(String fileName) {
        FileOutputStream settingsFileStream = null;
        String setting = "";

        int fileNameIndex = fileName.lastIndexOf("/") + 1;
        if (fileName.substring(fileNameIndex).equals("tuning_tone.xml")) {
            setting = "ValidateToneFile";
        } else if (fileName.substring(fileNameIndex).equals("tuning_eq.xml")) {
            setting = "ValidateEqFile";
        }

        if (!setting.equals("")) {
            String settingFlag = mSettingsMap.get(setting);

            if ((settingFlag != null) && settingFlag.equals("true")) {
                int index = fileName.lastIndexOf("/");
                if (index != -1) {
                    String newFileName = (storagePath + "/" + fileName.substring(fileNameIndex));
                    try {
                        settingsFileStream = new FileOutputStream(newFileName);
                    } catch (IOException e) {
                        // An open failure is logged and null is returned, so the main copy
                        // continues without the extra copy.
                        OLog.e(TAG, "Failed to create a new FileOutputStream.", e);
                    }
                }
            }
        }
        return settingsFileStream;
    }

    /**
     * Reads the current zip entry in 1024-byte chunks until -1 marks its end and writes each chunk
     * to the local file and, when present, to the settings copy. A write failure returns
     * LOCAL_STORAGE_FAILED; read errors propagate as IOException.
     */
    private int copyZipStreamToLocalFile(ZipInputStream zis, String destFileName)
            throws IOException {
        FileOutputStream fos = null;
        FileOutputStream settingsFile = null;
        try {
            byte[] buffer = new byte[1024];
            fos = new FileOutputStream(destFileName);

            settingsFile = CheckSettingsFile(destFileName);

            while (true) {
                int len = zis.read(buffer);
                if (len == -1) {
                    break;
                }
                try {
                    fos.write(buffer, 0, len);
                    if (settingsFile != null) {
                        settingsFile.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    OLog.e(TAG,
                            "Failed to save config file to local storage.",
                            e);
                    return LOCAL_STORAGE_FAILED;
                }
            }

        } finally {
            // Both streams are closed however the loop ends; releaseClosable ignores null.
            releaseClosable(fos);
            releaseClosable(settingsFile);
        }

        return TEMP_NO_ERROR;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveLongPreference(String key, long value) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private long getLongPreference(String key, long defValue) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    private void saveStringPreference(String key, String value) {
        final SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A null value removes the key, so getStringPreference then returns its default.
        if (null == value) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    private String getStringPreference(String key, String defValue) {
        final SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    /**
     * Encodes a string using the UTF-8 encoding scheme and then convert the
     * characters in this string to lowercase. In addition, "-" "_" "." "*"
     * are percent-encoded and "+" is replaced with "%20".
     */
    private static String urlencode(String in) {
        // Trace: "Moto G-5" encodes to "Moto+G-5", lowercases to "moto+g-5", and the replacements
        // give "moto%20g%2d5". Lowercasing also turns escapes such as "%2F" into "%2f".
        if (in == null) {
            return "";
        }
        try {
            in = URLEncoder.encode(in, "UTF-8").toLowerCase(Locale.ENGLISH);
        } catch (UnsupportedEncodingException e) {
            OLog.e(TAG, "Error in url encoding string.",
                    e);
        }
        return in.replace("-", "%2d").replace("_", "%5f").replace(".", "%2e")
                .replace("*", "%2a").replace("+", "%20");
    }

    /**
     * Ignores null and logs any exception from close instead of throwing it, so callers can use it
     * in finally blocks.
     */
    private static void releaseClosable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                OLog.e(TAG,
                        "Got exception during close something.", ex);
            }
        }
    }

}
