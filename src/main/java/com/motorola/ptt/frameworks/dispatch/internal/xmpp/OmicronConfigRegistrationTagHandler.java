/*
 * Collects the settings carried by a configuration-registration response while a SAX parser walks
 * it, and leaves them in fields that callers read directly or through the accessors. The
 * constructor first gives many settings a default, taken from CapabilityManager or from fixed
 * values, so a setting the response omits or sends malformed keeps that default. startElement
 * records the current element name, clears the text buffer, flags a failure element and builds the
 * in-call parameter map from attributes. characters buffers text only while an element is current,
 * and endElement hands that text to handleText, which picks the target field by a case-insensitive
 * element name. startDocument resets nothing, so a reused instance would keep values from an
 * earlier parse.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.InCallEwParamsData;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the response stanza of the omicron server config
 * registration.
 *
 */
class OmicronConfigRegistrationTagHandler extends DefaultHandler {
    /**
     * Raw value of UserProfileExpiredTime, stored as parsed with no unit conversion; 0 when the
     * element is absent.
     */
    long mProfileExpiredTime;
    /**
     * The strings that follow hold element text as received, or null when the response lacks that
     * element; of these, only InstructionMsg and UpgradeLink go through Base64 decoding first.
     */
    String mMessageId;
    String mAction;
    String mInstructionMsg;
    String mRetryInterval;
    String mUpgradeLink;
    String mPrimaryOmicronRelayServerAddress;
    String mSecondaryOmicronRelayServerAddress;
    String mStunServerAddress;
    String mEarlyWakeupServerAddress;
    String mMetricsServerAddress;
    String mSetMetricsReportLevel;
    String mNetworkIdleTimer;
    String mLogFileServerAddress;
    /**
     * mOmicronServerAllowed and mLogFileUploadEnabled keep the raw text; handleText does not turn
     * them into booleans.
     */
    String mOmicronServerAllowed;
    String mLogFileUploadEnabled;
    /**
     * Filled from Capabilities or Capabilities64; handleText decides which one wins.
     */
    String mCapabilities;
    String mContentServerAddress;
    String mHelpAddress;
    String mType;
    /**
     * A width x height @ rate string; handleText replaces the default only with text of that exact
     * shape.
     */
    String mImageQuality;
    /**
     * Bytes; DocumentMaxSizeMb arrives in megabytes and is scaled on arrival.
     */
    long mMaxFileSize;
    int mMaxFileCount;
    /**
     * Milliseconds; both presence elements arrive in seconds and are multiplied by 1000.
     */
    long mPresenceTimeout;
    long mPresenceUpdateTimer;
    boolean mContactDiscoveryAllowDiscoverFromSim;
    boolean mDedicatedPttButton;

    String mContactDiscoveryServerAddress;
    String mProfileServerAddress;
    String mTradeServerAddress;
    String mFeaturesServerAddress;
    String mOmegaCdrServerAddress;

    /**
     * handleText stores server values for these timers without scaling, so they must already be in
     * the same unit as the converted defaults the constructor sets.
     */
    private long mCrowdCallCapableCacheTimer;
    private long mCrowdCallNotCapableCacheTimer;
    private long mCapableCacheTimer;
    private long mNotCapableCacheTimer;

    /**
     * Contact-discovery limits; their setters drop out-of-range values, so a bad server value
     * leaves the constructor default in place.
     */
    private boolean mContactDiscoveryEmailEnabled;
    private long mContactDiscoveryInterval;
    private long mContactDiscoveryBurstInterval;
    private long mContactDiscoveryBurstLimit;
    private long mContactDiscoveryMaxRequestSize;
    /**
     * Starts true, and only a ContactProviderResponseMode of sync clears it; no path sets it back
     * to true.
     */
    private boolean mUseContactDiscoveryResponseAsyncMode;

    /**
     * Both hold the server number unscaled; the restart interval stays -1 unless a RestartInterval
     * element arrives.
     */
    long mPreferenceLiveLocationRequestTimer;
    long mPreferenceRestartApplicationInterval = -1;
    /**
     * Local name of the element whose text is being collected; it is null after any end tag, which
     * is what makes characters drop text that follows a child element.
     */
    String mCurrentElement;
    /**
     * Accumulates text across several characters calls, since a parser may deliver one element's
     * text in chunks; it is cleared at every start and end tag.
     */
    private final StringBuilder mText = new StringBuilder();
    /**
     * Defaults to an app resource string and is replaced by the text of CrowdManagementServer.
     */
    String mCrowdManagementServer;

    /**
     * Replaced wholesale when an InCallEw element starts; stays the InCallEwParamsData default map
     * if the response has none.
     */
    Map<String, InCallEwParamsData> mInCallEwParams = InCallEwParamsData.createDefaultMap();
    /**
     * True between the start and end of InCallEw, so Map elements elsewhere in the response are
     * ignored.
     */
    boolean mInsideInCallEwElement = false;

    /**
     * Cleared by a failure element and never set back to true.
     */
    boolean mSuccess = true;


    // FEATURE DISCOVERY TIMERS
    private long mFeatureCapabilityIsCapableTimer;
    private long mFeatureCapabilityNotCapableTimer;
    private long mFeatureVnOpusIsCapableTimer;
    private long mFeatureVnOpusNotCapableTimer;
    private long mFeatureCapabilityNotOmegaCapableTimer;
    private long mFeatureOmicronCallCapableTimer;
    private long mFeatureOmicronCallNotCapableTimer;
    private long mFeatureOmicronResourcesBlockedDuration;
    /**
     * Count read from MaxNumberOmicronCallFailures; the constructor sets 1.
     */
    private int mFeatureOmicronCallFailures;
    /**
     * Accepted only in the range 0 to 5000; defaults to 0.
     */
    private int mOmicronBloatSize;

    private long mFullDuplexCallCapableCacheTimer;
    private long mFullDuplexCallNotCapableCacheTimer;

    private long mLocationCallCapableCacheTimer;
    private long mLocationCallNotCapableCacheTimer;

    private long mPcAudioQualityCapableCacheTimer;
    private long mPcAudioQualityNotCapableCacheTimer;

    private long mFdAudioQualityCapableCacheTimer;
    private long mFdAudioQualityNotCapableCacheTimer;

    private long mQueryAllCrowdsTimeThreshold;

    /**
     * Defaults to 21; MaxCrowdCallSize replaces it when the text parses as an int.
     */
    int mMaxCrowdCallSize;

    /**
     * Every default must be set here, because handleText only overwrites a field whose element
     * appears with text that parses; a response without ShareFileLimit, for example, leaves
     * mMaxFileCount at 10.
     */
    public OmicronConfigRegistrationTagHandler(Context ctx) {
        mMaxCrowdCallSize = 21;
        mCrowdManagementServer =
        MainApp.getInstance().getResources().getString(R.string.default_crowd_management_server);
        // Integer division truncates, so a 90500 ms timer from the manager becomes 90.
        CapabilityManager cm = CapabilityManager.getInstance(ctx);
        // capability manager timers are in milliseconds, the handler keeps seconds
        setFeatureCapabilityIsCapableTimer(cm.getVNCapableTimer() / 1000L);
        setFeatureCapabilityNotCapableTimer(cm.getVNNotCapableTimer() / 1000L);
        setFeatureVnOpusIsCapableTimer(cm.getVnOpusCapableTimer() / 1000L);
        setFeatureVnOpusNotCapableTimer(cm.getVnOpusNotCapableTimer() / 1000L);
        setFeatureCapabilityNotOmegaCapableTimer(cm.getOmegaNotCapableTimer()
                / 1000L);
        setFeatureOmicronCallCapableTimer(cm.getOmicronCapableTimer()
                / 1000L);
        setFeatureOmicronCallNotCapableTimer(cm.getOmicronNotCapableTimer()
                / 1000L);
        setFeatureOmicronResourcesBlockedDuration(cm.getOmicronResourcesBlockedDuration()
                / 1000L);
        // One failure by default, and no bloat until OmicronBloatSize supplies a value in range.
        setFeatureOmicronCallFailures(1);
        setOmicronBloatSize(0);

        setFullDuplexCallCapableCacheTimer(cm.getFullDuplexCallCapableTimer()
                / 1000L);
        setFullDuplexCallNotCapableCacheTimer(cm.getFullDuplexCallNotCapableTimer()
                / 1000L);
        setLocationCallCapableCacheTimer(cm.getLocationCapableTimer()
                / 1000L);
        setLocationCallNotCapableCacheTimer(cm.getLocationNotCapableTimer()
                / 1000L);

        setCrowdCallCapableCacheTimer(cm.getCrowdCallCapableTimer() / 1000L);
        setCrowdCallNotCapableCacheTimer(cm.getCrowdCallNotCapableTimer() / 1000L);
        setQueryAllCrowdsTimeThreshold(cm.getQueryAllCrowdsTimeThreshold()
                / 1000L);

        setPcAudioQualityCapableCacheTimer(cm.getPcAudioQualityCapableCacheTimer()
                / 1000L);
        setPcAudioQualityNotCapableCacheTimer(cm.getPcAudioQualityNotCapableCacheTimer()
                / 1000L);

        setFdAudioQualityCapableCacheTimer(cm.getFdAudioQualityCapableCacheTimer()
                / 1000L);
        setFdAudioQualityNotCapableCacheTimer(cm.getFdAudioQualityNotCapableCacheTimer()
                / 1000L);

        // These stay in effect unless the matching ContactProvider element parses and passes the
        // setter's range check.
        setContactDiscoveryInterval(604800L);
        setContactDiscoveryBurstInterval(43200L);
        setContactDiscoveryBurstLimit(5L);
        setContactDiscoveryMaxRequestSize(1003520L);
        mUseContactDiscoveryResponseAsyncMode = true;

        setCapableCacheTimer(cm.getCapableCacheTimer() / 1000L);
        setNotCapableCacheTimer(cm.getNotCapableCacheTimer() / 1000L);

        // Defaults for file sharing and presence: 10 MB is 10485760 bytes, and the presence values
        // are already in milliseconds (30000 and 300000).
        mImageQuality =
            "1920x1080@60";
        mMaxFileSize =
                10L * 1024 * 1024;
        mMaxFileCount =
            10;
        mPresenceTimeout =
            30L * 1000;
        mPresenceUpdateTimer =
            300L * 1000;
        // SIM discovery is on and the dedicated button off until the response says otherwise.
        mContactDiscoveryAllowDiscoverFromSim =
            true;
        mDedicatedPttButton =
            false;
    }

    /**
     * Flushes the buffered text of the element just closed into handleText, then clears both the
     * buffer and the current element. Empty elements such as <Action/> never reach handleText, so
     * the matching field keeps its earlier value.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        // Leaving InCallEw stops Map elements from adding entries; this comparison is
        // case-sensitive, while the one in startElement is not.
        if (localName.equals("InCallEw")) {
            mInsideInCallEwElement = false;
        }
        // Text is passed untrimmed, so whitespace around a value reaches the parsers in
        // handleText.
        if (!TextUtils.isEmpty(mCurrentElement) && mText.length() > 0) {
            handleText(mText.toString());
        }
        mText.setLength(0);
        // Text between elements belongs to none of them.
        mCurrentElement = null;
    }

    /**
     * Appends text only while an element is current. Because startElement takes the SAX localName,
     * a parser that reports an empty localName would make every element's text get dropped here.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (TextUtils.isEmpty(mCurrentElement)) {
            return;
        }

        mText.append(ch, start, length);
    }

    /**
     * Assigns s to the field named by mCurrentElement, matched case-insensitively in a fixed chain
     * where the first match wins and unknown names are ignored. Numeric branches that catch
     * NumberFormatException keep the earlier value. The branches near the end that do not catch it
     * let the exception leave endElement. Because nothing is trimmed, text such as " 30" fails
     * Long.parseLong.
     */
    private void handleText(String s) {
        if (mCurrentElement.equalsIgnoreCase("Id")) { //$NON-NLS-1$
            mMessageId = s;
        } else if (mCurrentElement.equalsIgnoreCase("Action")) { //$NON-NLS-1$
            mAction = s;
        } else if (mCurrentElement.equalsIgnoreCase("InstructionMsg")) { //$NON-NLS-1$
            // The Base64 text is decoded and turned into a String with the platform default
            // charset; Base64.decode throws IllegalArgumentException on bad input, and nothing
            // here catches it.
            mInstructionMsg = new String(Base64.decode(s, Base64.DEFAULT));
        } else if (mCurrentElement.equalsIgnoreCase("RetryInterval")) { //$NON-NLS-1$
            mRetryInterval = s;
        } else if (mCurrentElement.equalsIgnoreCase("UpgradeLink")) { //$NON-NLS-1$
            mUpgradeLink = new String(Base64.decode(s, Base64.DEFAULT));
        } else if (mCurrentElement.equalsIgnoreCase("Title")) { //$NON-NLS-1$
            mTitle = new String(Base64.decode(s, Base64.DEFAULT));
        } else if (mCurrentElement.equalsIgnoreCase("Type")) { //$NON-NLS-1$
            mType = s;
        } else if (mCurrentElement.equalsIgnoreCase("PrimaryOmicronRelayServerAddress")) { //$NON-NLS-1$
            mPrimaryOmicronRelayServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("SecondaryOmicronRelayServerAddress")) { //$NON-NLS-1$
            mSecondaryOmicronRelayServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("StunServerAddress")) { //$NON-NLS-1$
            mStunServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("EarlyWakeupServerAddress")) { //$NON-NLS-1$
            mEarlyWakeupServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("NetworkIdleTimer")) { //$NON-NLS-1$
            mNetworkIdleTimer = s;
        } else if (mCurrentElement.equalsIgnoreCase("MetricsServerAddress")) { //$NON-NLS-1$
            mMetricsServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("SetMetricsReportLevel")) { //$NON-NLS-1$
            mSetMetricsReportLevel = s;
        } else if (mCurrentElement.equalsIgnoreCase("LogFileServerAddress")) { //$NON-NLS-1$
            mLogFileServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("LogFileUploadEnabled")) { //$NON-NLS-1$
            mLogFileUploadEnabled = s;
        } else if (mCurrentElement.equalsIgnoreCase("OmicronServerAllowed")) { //$NON-NLS-1$
            mOmicronServerAllowed = s;
        } else if (mCurrentElement.equalsIgnoreCase("Capabilities")) { //$NON-NLS-1$
            // Capabilities64 always overwrites, while Capabilities fills only an empty field, so
            // the 64 variant wins in either order. Capabilities "a" then Capabilities64 "b" gives
            // b, and the reverse order also keeps b.
            if (mCapabilities == null) {
                mCapabilities = s;
            }
        } else if (mCurrentElement.equalsIgnoreCase("Capabilities64")) { //$NON-NLS-1$
            mCapabilities = s;
        } else if (mCurrentElement.equalsIgnoreCase("ContentServer")) { //$NON-NLS-1$
            mContentServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("HelpAddress")) { //$NON-NLS-1$
            mHelpAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderServerAddress")) { //$NON-NLS-1$
            mContactDiscoveryServerAddress = s;
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderEmailEnabled")) { //$NON-NLS-1$
            // Here and in the next branch, only a case-insensitive true enables the flag; any
            // other text, such as yes or 1, disables it.
            setContactDiscoveryEmailEnabled(s.equalsIgnoreCase("true")); //$NON-NLS-1$
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderAllowDiscoverFromSIM")) { //$NON-NLS-1$
            mContactDiscoveryAllowDiscoverFromSim = s.equalsIgnoreCase("true"); //$NON-NLS-1$
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderRequestInterval")) { //$NON-NLS-1$
            // setContactDiscoveryInterval ignores zero and negatives, so "0" keeps 604800 with no
            // warning; only text that fails to parse is logged, and the value is kept.
            try {
                setContactDiscoveryInterval(Long.parseLong(s));
            } catch (NumberFormatException e) {
                OLog.w("ConfigRegistration",
                        "Invalid value " + s + " for ContactDiscoveryInterval; defaulting to "
                                + getContactDiscoveryInterval());
            }
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderRequestMinInterval")) { //$NON-NLS-1$
            // The burst setters accept zero but not negatives: a burst limit of "0" is stored,
            // while "-1" is silently dropped and the default 5 stays.
            try {
                setContactDiscoveryBurstInterval(Long.parseLong(s));
            } catch (NumberFormatException e) {
                OLog.w("ConfigRegistration", "Invalid value " + s +
                        " for Contact Discovery minimun interval");
            }
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderBurstLimit")) { //$NON-NLS-1$
            try {
                setContactDiscoveryBurstLimit(Long.parseLong(s));
            } catch (NumberFormatException e) {
                OLog.w("ConfigRegistration", "Invalid value " + s +
                        " for Contact Discovery burst limit");
            }
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderMaxRequestSize")) { //$NON-NLS-1$
            // Needs a positive value, like the main interval; "0" is ignored without a log.
            try {
                setContactDiscoveryMaxRequestSize(Long.parseLong(s));
            } catch (NumberFormatException e) {
                OLog.w("ConfigRegistration",
                        "Invalid value " + s + " for ContactProviderMaxRequestSize; defaulting to "
                                        + getContactDiscoveryMaxRequestSize());
            }
        } else if (mCurrentElement.equalsIgnoreCase("ContactProviderResponseMode")) { //$NON-NLS-1$
            // Mode text other than sync, in any case, leaves the current setting.
            if (s.equalsIgnoreCase("sync")) { //$NON-NLS-1$
                mUseContactDiscoveryResponseAsyncMode = false;
            }
        } else if (mCurrentElement.equalsIgnoreCase("MaxCrowdCallSize")) { //$NON-NLS-1$
            // A bad value logs and keeps the previous size, which is 21 unless an earlier
            // MaxCrowdCallSize element set another.
            try {
                mMaxCrowdCallSize = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                OLog.w("ConfigRegistration",
                        "Invalid value " + s + " for MaxCrowdCallSize; defaulting to "
                                + mMaxCrowdCallSize);
            }
        } else if ( mCurrentElement.equalsIgnoreCase("ContentCapableCacheTimer") ) { //$NON-NLS-1$
            // From here on, cache-timer elements that fail to parse are skipped silently. The XML
            // names do not always echo the setter they feed: OmegaCapableCacheTimer fills the
            // feature-capability not-capable timer, and NonOmegaCapableCacheTimer fills the
            // not-Omega-capable one.
            try {
                setFeatureCapabilityIsCapableTimer(Long.parseLong(s));
            }
            catch (NumberFormatException e) {
            }
        }
        else
            if ( mCurrentElement.equalsIgnoreCase("OmegaCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFeatureCapabilityNotCapableTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("NonOmegaCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFeatureCapabilityNotOmegaCapableTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("OmicronCallCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFeatureOmicronCallCapableTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("OmicronCallNonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFeatureOmicronCallNotCapableTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("MaxNumberOmicronCallFailures") ) { //$NON-NLS-1$
                try {
                    setFeatureOmicronCallFailures(Integer.parseInt(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("OmicronServerResourcesBlockedDuration") ) { //$NON-NLS-1$
                try {
                    setFeatureOmicronResourcesBlockedDuration(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if (mCurrentElement.equalsIgnoreCase("OmicronBloatSize")) { //$NON-NLS-1$
                try {
                    int bloatSize = Integer.parseInt(s);
                    // The range is 0 to 5000 inclusive: 6000 parses but is dropped with no log,
                    // while "abc" logs and keeps the current size.
                    if (bloatSize >= 0 && bloatSize <= 5000) {
                        setOmicronBloatSize(bloatSize);
                    }
                } catch (NumberFormatException e) {
                    OLog.w("ConfigRegistration",
                            "Invalid value " + s + " for mOmicronBloatSize; defaulting to "
                                    + getOmicronBloatSize());
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("FullDuplexCallCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFullDuplexCallCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("FullDuplexCallNonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFullDuplexCallNotCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("LocationCallCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setLocationCallCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("LocationCallNonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setLocationCallNotCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("CrowdCallCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setCrowdCallCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("CrowdCallNonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setCrowdCallNotCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("OpusVNCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFeatureVnOpusIsCapableTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("OpusVNNonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setFeatureVnOpusNotCapableTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("PcAudioQualityCapableCacheTimer") ) { //$NON-NLS-1$
                // These four audio-quality branches assign the fields directly instead of through
                // their setters, with the same effect.
                try {
                    mPcAudioQualityCapableCacheTimer = Long.parseLong(s);
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("PcAudioQualityNonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    mPcAudioQualityNotCapableCacheTimer = Long.parseLong(s);
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("FdAudioQualityCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    mFdAudioQualityCapableCacheTimer = Long.parseLong(s);
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("FdAudioQualityNonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    mFdAudioQualityNotCapableCacheTimer = Long.parseLong(s);
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("QueryAllCrowdsTimeThreshold") ) { //$NON-NLS-1$
                try {
                    setQueryAllCrowdsTimeThreshold(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("CrowdManagementServer") ) { //$NON-NLS-1$
                mCrowdManagementServer = s;
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("CapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("NonCapableCacheTimer") ) { //$NON-NLS-1$
                try {
                    setNotCapableCacheTimer(Long.parseLong(s));
                }
                catch (NumberFormatException e) {
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("ImageQualityDefinition") ) { //$NON-NLS-1$
                // String.matches needs the whole text to fit, so 1280x720@30 is taken, while
                // 1280x720 or 1280x720@30fps is rejected and the previous definition stays.
                String format = "(\\d+)x(\\d+)@(\\d+)"; //$NON-NLS-1$
                if (s.matches(format)) {
                    mImageQuality = s;
                }
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("DocumentMaxSizeMb") ) { //$NON-NLS-1$
                // Converts megabytes to bytes in long arithmetic, so 5 becomes 5242880. This
                // branch and the numeric branches after it, up to RestartInterval, have no catch,
                // so a non-number throws out of endElement.
                mMaxFileSize = Long.parseLong(s) * 1024 * 1024;
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("ShareFileLimit") ) { //$NON-NLS-1$
                mMaxFileCount = Integer.parseInt(s);
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("PresenceStatusTimeout") ) { //$NON-NLS-1$
                // Converts seconds to milliseconds, so 45 becomes 45000; the next branch does the
                // same.
                mPresenceTimeout = Long.parseLong(s) * 1000;
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("PresenceStatusUpdateTimer") ) { //$NON-NLS-1$
                mPresenceUpdateTimer = Long.parseLong(s) * 1000;
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("DedicatedPTTBtn") ) { //$NON-NLS-1$
                mDedicatedPttButton = s.equalsIgnoreCase("true"); //$NON-NLS-1$
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("OmegaCdrServerAddress") ) { //$NON-NLS-1$
                mOmegaCdrServerAddress = s;
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("UserProfileServerAddress") ) { //$NON-NLS-1$
                mProfileServerAddress = s;
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("UserProfileExpiredTime") ) { //$NON-NLS-1$
                // Stored unscaled, as are LocationRequestInterval and RestartInterval.
                mProfileExpiredTime = Long.parseLong(s);
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("LocationRequestInterval") ) { //$NON-NLS-1$
                mPreferenceLiveLocationRequestTimer = Long.parseLong(s);
            }
        else
            if (mCurrentElement.equalsIgnoreCase("PortalInfoServerAddress")) { //$NON-NLS-1$
                // The PortalInfoServerAddress element fills mFeaturesServerAddress.
                mFeaturesServerAddress = s;
            }
        else
            if (mCurrentElement.equalsIgnoreCase("RestartInterval")) { //$NON-NLS-1$
                mPreferenceRestartApplicationInterval = Long.parseLong(s);
            }
        else
            if ( mCurrentElement.equalsIgnoreCase("TradeServerAddress") ) { //$NON-NLS-1$
                mTradeServerAddress = s;
            }
    }

    /**
     * Decoded Base64 text of Title; null if the response has no Title.
     */
    String  mTitle;
    /**
     * The accessors from here read and write the timers without checks; only the contact-discovery
     * setters further down filter their input.
     */
    public long getFeatureCapabilityIsCapableTimer() {
        return mFeatureCapabilityIsCapableTimer;
    }

    public void setFeatureCapabilityIsCapableTimer(long mFeatureCapabilityIsCapableTimer) {
        this.mFeatureCapabilityIsCapableTimer = mFeatureCapabilityIsCapableTimer;
    }

    public long getFeatureCapabilityNotCapableTimer() {
        return mFeatureCapabilityNotCapableTimer;
    }

    public void setFeatureCapabilityNotCapableTimer(long mFeatureCapabilityNotCapableTimer) {
        this.mFeatureCapabilityNotCapableTimer = mFeatureCapabilityNotCapableTimer;
    }

    public long getFeatureVnOpusIsCapableTimer() {
        return mFeatureVnOpusIsCapableTimer;
    }

    public void setFeatureVnOpusIsCapableTimer(long mFeatureVnOpusIsCapableTimer) {
        this.mFeatureVnOpusIsCapableTimer = mFeatureVnOpusIsCapableTimer;
    }

    public long getFeatureVnOpusNotCapableTimer() {
        return mFeatureVnOpusNotCapableTimer;
    }

    public void setFeatureVnOpusNotCapableTimer(long mFeatureVnOpusNotCapableTimer) {
        this.mFeatureVnOpusNotCapableTimer = mFeatureVnOpusNotCapableTimer;
    }

    public long getFeatureCapabilityNotOmegaCapableTimer() {
        return mFeatureCapabilityNotOmegaCapableTimer;
    }

    public void setFeatureCapabilityNotOmegaCapableTimer(long mFeatureCapabilityNotOmegaCapableTimer) {
        this.mFeatureCapabilityNotOmegaCapableTimer = mFeatureCapabilityNotOmegaCapableTimer;
    }

    public long getFeatureOmicronCallCapableTimer() {
        return mFeatureOmicronCallCapableTimer;
    }

    public void setFeatureOmicronCallCapableTimer(long mFeatureOmicronCallCapableTimer) {
        this.mFeatureOmicronCallCapableTimer = mFeatureOmicronCallCapableTimer;
    }

    public long getFeatureOmicronCallNotCapableTimer() {
        return mFeatureOmicronCallNotCapableTimer;
    }

    public void setFeatureOmicronCallNotCapableTimer(long mFeatureOmicronCallNotCapableTimer) {
        this.mFeatureOmicronCallNotCapableTimer = mFeatureOmicronCallNotCapableTimer;
    }

    public long getFeatureOmicronResourcesBlockedDuration() {
        return mFeatureOmicronResourcesBlockedDuration;
    }

    public void setFeatureOmicronResourcesBlockedDuration(long mFeatureOmicronResourcesBlockedDuration) {
        this.mFeatureOmicronResourcesBlockedDuration = mFeatureOmicronResourcesBlockedDuration;
    }

    public int getFeatureOmicronCallFailures() {
        return mFeatureOmicronCallFailures;
    }

    public void setFeatureOmicronCallFailures(int mFeatureOmicronCallFailures) {
        this.mFeatureOmicronCallFailures = mFeatureOmicronCallFailures;
    }

    public int getOmicronBloatSize() {
        return mOmicronBloatSize;
    }

    public void setOmicronBloatSize(int mOmicronBloatSize) {
        this.mOmicronBloatSize = mOmicronBloatSize;
    }

    public long getFullDuplexCallCapableCacheTimer() {
        return mFullDuplexCallCapableCacheTimer;
    }

    public void setFullDuplexCallCapableCacheTimer(long mFullDuplexCallCapableCacheTimer) {
        this.mFullDuplexCallCapableCacheTimer = mFullDuplexCallCapableCacheTimer;
    }

    public long getFullDuplexCallNotCapableCacheTimer() {
        return mFullDuplexCallNotCapableCacheTimer;
    }

    public void setFullDuplexCallNotCapableCacheTimer(long mFullDuplexCallNotCapableCacheTimer) {
        this.mFullDuplexCallNotCapableCacheTimer = mFullDuplexCallNotCapableCacheTimer;
    }

    public long getLocationCallCapableCacheTimer() {
        return mLocationCallCapableCacheTimer;
    }

    public void setLocationCallCapableCacheTimer(long mLocationCallCapableCacheTimer) {
        this.mLocationCallCapableCacheTimer = mLocationCallCapableCacheTimer;
    }

    public long getLocationCallNotCapableCacheTimer() {
        return mLocationCallNotCapableCacheTimer;
    }

    public void setLocationCallNotCapableCacheTimer(long mLocationCallNotCapableCacheTimer) {
        this.mLocationCallNotCapableCacheTimer = mLocationCallNotCapableCacheTimer;
    }

    public long getPcAudioQualityCapableCacheTimer() {
        return mPcAudioQualityCapableCacheTimer;
    }

    public void setPcAudioQualityCapableCacheTimer(long mPcAudioQualityCapableCacheTimer) {
        this.mPcAudioQualityCapableCacheTimer = mPcAudioQualityCapableCacheTimer;
    }

    public long getPcAudioQualityNotCapableCacheTimer() {
        return mPcAudioQualityNotCapableCacheTimer;
    }

    public void setPcAudioQualityNotCapableCacheTimer(long mPcAudioQualityNotCapableCacheTimer) {
        this.mPcAudioQualityNotCapableCacheTimer = mPcAudioQualityNotCapableCacheTimer;
    }

    public long getFdAudioQualityCapableCacheTimer() {
        return mFdAudioQualityCapableCacheTimer;
    }

    public void setFdAudioQualityCapableCacheTimer(long mFdAudioQualityCapableCacheTimer) {
        this.mFdAudioQualityCapableCacheTimer = mFdAudioQualityCapableCacheTimer;
    }

    public long getFdAudioQualityNotCapableCacheTimer() {
        return mFdAudioQualityNotCapableCacheTimer;
    }

    public void setFdAudioQualityNotCapableCacheTimer(long mFdAudioQualityNotCapableCacheTimer) {
        this.mFdAudioQualityNotCapableCacheTimer = mFdAudioQualityNotCapableCacheTimer;
    }

    public long getCrowdCallCapableCacheTimer() {
        return mCrowdCallCapableCacheTimer;
    }

    public void setCrowdCallCapableCacheTimer(long mCrowdCallCapableCacheTimer) {
        this.mCrowdCallCapableCacheTimer = mCrowdCallCapableCacheTimer;
    }

    public long getCrowdCallNotCapableCacheTimer() {
        return mCrowdCallNotCapableCacheTimer;
    }

    public void setCrowdCallNotCapableCacheTimer(long mCrowdCallNotCapableCacheTimer) {
        this.mCrowdCallNotCapableCacheTimer = mCrowdCallNotCapableCacheTimer;
    }

    public long getCapableCacheTimer() {
        return mCapableCacheTimer;
    }

    public void setCapableCacheTimer(long mCapableCacheTimer) {
        this.mCapableCacheTimer = mCapableCacheTimer;
    }

    public long getNotCapableCacheTimer() {
        return mNotCapableCacheTimer;
    }

    public void setNotCapableCacheTimer(long mNotCapableCacheTimer) {
        this.mNotCapableCacheTimer = mNotCapableCacheTimer;
    }

    public long getQueryAllCrowdsTimeThreshold() {
        return mQueryAllCrowdsTimeThreshold;
    }

    public void setQueryAllCrowdsTimeThreshold(long mQueryAllCrowdsTimeThreshold) {
        this.mQueryAllCrowdsTimeThreshold = mQueryAllCrowdsTimeThreshold;
    }

    public boolean isContactDiscoveryEmailEnabled() {
        return mContactDiscoveryEmailEnabled;
    }

    public void setContactDiscoveryEmailEnabled(boolean mContactDiscoveryEmailEnabled) {
        this.mContactDiscoveryEmailEnabled = mContactDiscoveryEmailEnabled;
    }

    /**
     * Zero is accepted here, unlike in the interval and request-size setters; a negative value
     * leaves the field unchanged.
     */
    public void setContactDiscoveryBurstInterval(long interval) {
        if (interval >= 0) {
            mContactDiscoveryBurstInterval = interval;
        }
    }

    public long getContactDiscoveryBurstInterval() {
        return mContactDiscoveryBurstInterval;
    }

    /**
     * Zero is allowed and negatives are ignored, matching the burst interval.
     */
    public void setContactDiscoveryBurstLimit(long limit) {
        if (limit >= 0) {
            mContactDiscoveryBurstLimit = limit;
        }
    }

    public long getContactDiscoveryBurstLimit() {
        return mContactDiscoveryBurstLimit;
    }

    /**
     * Requires a strictly positive interval; zero or a negative value keeps the current one.
     */
    public void setContactDiscoveryInterval(long interval) {
        if (interval > 0) {
            mContactDiscoveryInterval = interval;
        }
    }

    public long getContactDiscoveryInterval() {
        return mContactDiscoveryInterval;
    }

    /**
     * Same strictly positive rule as the interval.
     */
    public void setContactDiscoveryMaxRequestSize(long size) {
        if (size > 0) {
            mContactDiscoveryMaxRequestSize = size;
        }
    }

    public long getContactDiscoveryMaxRequestSize() {
        return mContactDiscoveryMaxRequestSize;
    }

    /**
     * True unless the response sent a ContactProviderResponseMode of sync.
     */
    public boolean useContactDiscoveryAsyncMode() {
        return mUseContactDiscoveryResponseAsyncMode;
    }

    /**
     * Starts collecting text for the new element and, for InCallEw and its Map children, reads
     * attributes directly into mInCallEwParams. No handleText branch matches failure, InCallEw or
     * Map, so the text of those elements is not used.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qname, Attributes attrs)
            throws SAXException {
        mCurrentElement = localName;
        // Clearing here drops any text a parent element had before this child started.
        mText.setLength(0);

        // This check is case-sensitive; the failure element's text is still buffered, but no
        // handleText branch matches it.
        if (localName.equals("failure")) {
            mSuccess = false;
        } else if (mCurrentElement
                .equalsIgnoreCase("InCallEw")) {
            mInsideInCallEwElement = true;

            // Attributes are looked up with an empty namespace URI. Missing ones fall back to size
            // 0, freq 2500, allStates false and fdSize 512, while a size, freq or fdSize that is
            // present but not numeric throws NumberFormatException out of startElement.
            String sSize = attrs.getValue("", "size");
            int size = sSize != null ? Integer.parseInt(sSize) : 0;

            String sFreq = attrs.getValue("", "freq");
            long freq = sFreq != null ? Long.parseLong(sFreq)
                    : 2500L;

            String sAllStates = attrs.getValue("", "allStates");
            // Boolean.parseBoolean is true only for true in any case, so allStates="1" yields
            // false.
            boolean allstates = sAllStates != null ? Boolean.parseBoolean(sAllStates) : false;
            
            String sFdSize = attrs.getValue("", "fdSize");
            int fdSize = sFdSize != null ? Integer.parseInt(sFdSize)
                    : 512;

            // A fresh map discards the defaults, so after InCallEw the map holds key "0" plus one
            // key per Map child that has an mccmnc.
            mInCallEwParams = new HashMap<String, InCallEwParamsData>();
            mInCallEwParams.put("0", new InCallEwParamsData(
                    freq, size, allstates, fdSize));
        } else if (mCurrentElement.equalsIgnoreCase("Map")
                && mInsideInCallEwElement) {
            // A Map without mccmnc adds nothing, and a repeated mccmnc replaces the earlier entry.
            // For example, <Map mccmnc="X" size="4"/> stores X with freq 2500, size 4, allStates
            // false and fdSize 512.
            String mccmnc = attrs.getValue("", "mccmnc");
            if (mccmnc != null) {

                String sSize = attrs.getValue("", "size");
                int size = sSize != null ? Integer.parseInt(sSize) : 0;

                String sFreq = attrs.getValue("", "freq");
                long freq = sFreq != null ? Long.parseLong(sFreq)
                        : 2500L;

                String sAllStates = attrs.getValue("", "allStates");
                boolean allstates = sAllStates != null ? Boolean.parseBoolean(sAllStates) : false;

                String sFdSize = attrs.getValue("", "fdSize");
                int fdSize = sFdSize != null ? Integer.parseInt(sFdSize)
                        : 512;

                mInCallEwParams.put(mccmnc, new InCallEwParamsData(freq, size, allstates, fdSize));
            }
        }
    }

    /**
     * Resets no state, so fields keep whatever the constructor or an earlier parse left.
     */
    @Override
    public void startDocument() throws SAXException {
    }
}
