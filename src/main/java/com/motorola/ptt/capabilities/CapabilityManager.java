/*
 * Keeps capability records for remote targets and for the local user, decides when a stored record
 * is too old to use, and reports the result of a target lookup to a one-shot listener. Target
 * records come from a CapabilitiesDao. precheckUserCapability answers from a still-valid record,
 * fails early when there is no connection or the service is disabled, or else sends a capability
 * request through the dispatch phone; setTargetCapabilities stores replies and notifies the
 * pending listener. The local user's bitmask lives in default SharedPreferences as a decimal
 * string, and a preference listener reloads it and most expiry timers when their keys change. An
 * override bit flag in the same preferences decides whether each returned record carries the own
 * or the target override Capabilities.
 */
package com.motorola.ptt.capabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.PttUtils;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Process-wide singleton: every caller of getInstance shares the fields below, including the
 * single pending lookup listener.
 */
public class CapabilityManager {
    private static final String TAG = "CapabilityManager";

    /**
     * Bits of the override flag stored under preference_capability_overrides. Own and target
     * overrides use separate bits, so both can be on at once, for example 1 | 4 = 5.
     */
    private static final int OVERRIDES_DISABLED = 0;
    private static final int OVERRIDE_OWN = 1;
    private static final int OVERRIDE_TARGETS = 4;

    /**
     * Default freshness windows in milliseconds. A positive answer is trusted for one day and a
     * negative one for 60000 ms, one minute, so a target that lacks a feature is asked again much
     * sooner.
     */
    public static final long DEFAULT_CAPABLE_TIMER = DateUtils.DAY_IN_MILLIS;
    public static final long DEFAULT_NOT_CAPABLE_TIMER = 1000 * 60;
    /**
     * Five minutes: how long isTargetOmicronCapable keeps counting recorded failures, measured
     * from the last one.
     */
    public static final long DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION = DateUtils.MINUTE_IN_MILLIS * 5;
    // 1 week in millis
    public static final long DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD = DateUtils.WEEK_IN_MILLIS;
    /**
     * With the default limit of 1, a single failure inside the blocked window makes
     * isTargetOmicronCapable return false.
     */
    public static final int DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES = 1;

    /**
     * Preference keys. The first holds the override bit flag as an int. The second holds the own
     * capability bitmask as a decimal string, or an int that getOwnCapabilities converts.
     */
    private static final String SHARED_PREF_CAPABILITY_OVERRIDE_FLAG = "preference_capability_overrides";
    private static final String SHARED_PREF_OWN_CAPABILITY = "preference_own_capability";

    /**
     * Backed by a WeakHashMap, so a listener that nothing else references can be garbage collected
     * and drop out without removeSelfCapabilitiesChangedListener being called.
     */
    private final Set<ISelfCapabilitiesChangedListener> mSelfCapabilitiesListeners =
            Collections.newSetFromMap(new WeakHashMap<ISelfCapabilitiesChangedListener, Boolean>());

    /**
     * Interface to be implemented by listeners for own capabilities changes
     */
    public interface ISelfCapabilitiesChangedListener {
        /**
         * Carries no data, so a receiver has to query the manager again, for example through
         * getOwnCapabilities, to learn what changed.
         */
        void onSelfCapabilitiesChanged();
    }

    /**
     * Receives the outcome of one target lookup. At most one of these methods runs per
     * registration, because each notify method clears the listener after calling it.
     */
    public interface OnTargetCapabilitiesUpdateListener {
        /**
         * Used when a single record is reported, either a still-valid stored record or a reply
         * with one entry.
         */
        void onCapabilitiesUpdate(Capabilities capabilities);
        /**
         * Used when a reply carries zero entries or several.
         */
        void onCapabilitiesUpdate(Map<String, Capabilities> capabilities);
        /**
         * Used when no request could be sent at all.
         */
        void onFail(TargetCapabilitiesUpdateError error);
    }

    /**
     * Gives empty bodies to both success callbacks, so a subclass only has to implement onFail and
     * the callbacks it cares about.
     */
    public static abstract class AbstractOnTargetCapabilitiesUpdateListener implements OnTargetCapabilitiesUpdateListener {
        @Override
        public void onCapabilitiesUpdate(Capabilities capabilities) {
        }

        @Override
        public void onCapabilitiesUpdate(Map<String, Capabilities> capabilities) {
        }
    }

    /**
     * NO_CONNECTION is checked before SERVICE_DISABLED, so a device with neither a connection nor
     * the service enabled gets NO_CONNECTION.
     */
    public enum TargetCapabilitiesUpdateError {
        NO_CONNECTION,
        SERVICE_DISABLED
    }

    /**
     * Created lazily by getInstance, using double-checked locking on the class.
     */
    private static CapabilityManager sSingleton;

    /**
     * Freshness window that areCapabilitiesValid uses for every index whenever the target is not
     * Omega capable.
     */
    private long mOmegaNotCapableTimer;
    /**
     * Each capable/not-capable pair sets how long a positive or a negative stored answer for that
     * feature stays valid. Values are read from preferences in initTimersFromPreferences and can
     * be replaced in memory by the setters.
     */
    private long mVNCapableTimer;
    private long mVNNotCapableTimer;
    private long mOmicronCapableTimer;
    private long mOmicronNotCapableTimer;
    /**
     * How long recorded Omicron call failures keep blocking a target, counted from the timestamp
     * of the last failure.
     */
    private long mOmicronResourcesBlockedDuration;
    private long mCrowdCallCapableTimer;
    private long mCrowdCallNotCapableTimer;
    /**
     * Exposed through getQueryAllCrowdsTimeThreshold; the default is one week.
     */
    private long mQueryAllCrowdsTimeThreshold;
    private long mFullDuplexCallCapableTimer;
    private long mFullDuplexCallNotCapableTimer;
    private long mLocationCapableTimer;
    private long mLocationNotCapableTimer;
    /**
     * These have no preference key: they always start at the defaults and change only through
     * their setters.
     */
    private long mVnOpusCapableTimer;
    private long mVnOpusNotCapableTimer;
    private long mPcAudioQualityCapableCacheTimer;
    private long mPcAudioQualityNotCapableCacheTimer;
    private long mFdAudioQualityCapableCacheTimer;
    private long mFdAudioQualityNotCapableCacheTimer;
    /**
     * Fallback pair that areCapabilitiesValid uses after its switch, both for All and for any
     * index without its own case.
     */
    private long mCapableTimer;
    private long mNotCapableTimer;

    /**
     * Storage for target records. Every target read goes through getCapabilities, so each record
     * has the current override state attached.
     */
    private final CapabilitiesDao mCapabilitiesDao;

    private final Context mApplicationContext;

    /**
     * Cached own record, refreshed by setSelfCapabilities and by the preference listener. The
     * isSelf methods do not read it; they rebuild the record from preferences on every call.
     */
    private Capabilities mOwnCapability;
    /**
     * Attached to returned records when the matching bit is set in the override flag. Each keeps
     * the last non-null value given to its setter, even after its bit is cleared.
     */
    private Capabilities mTargetCapabilitiesOverridden;
    private Capabilities mOwnCapabilitiesOverridden;

    /**
     * Single pending lookup listener. A new updateTargetCapabilities call replaces it, and each
     * notify method clears it after one callback.
     */
    private OnTargetCapabilitiesUpdateListener mTargetCapabilitiesUpdatedListener;

    /**
     * Held in a field because SharedPreferences keeps registered change listeners only weakly.
     * Without this strong reference the listener could be collected and stop receiving changes.
     */
    private final CapabilityTimersSharedPreferencesListener mPreferencesListener =
            new CapabilityTimersSharedPreferencesListener();

    private CapabilityManager(Context ctx) {
        // Keeping only the application context means the long-lived singleton holds no reference
        // to the Activity or Service passed in.
        mApplicationContext = ctx.getApplicationContext();
        mCapabilitiesDao = new CapabilitiesDao();
        // Needs MainApp's dispatch object to be ready, because createOwnCapabilities asks it for
        // the own dispatch id.
        mOwnCapability = getOwnCapabilities();
        // Both override objects start with no address and every capability enabled. They take
        // effect only once their bit is set in the override flag.
        mTargetCapabilitiesOverridden = new Capabilities(null);
        mTargetCapabilitiesOverridden.enableAll();
        mOwnCapabilitiesOverridden = new Capabilities(null);
        mOwnCapabilitiesOverridden.enableAll();
        // Timers are loaded before the listener is registered, so a later change notification
        // always updates fields that are already set.
        initTimersFromPreferences();
        PreferenceManager.getDefaultSharedPreferences(mApplicationContext)
                .registerOnSharedPreferenceChangeListener(mPreferencesListener);
    }

    /**
     * Each timer is read from its own preference key, with the class default as the fallback when
     * the key is missing.
     */
    private void initTimersFromPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);

        mVNCapableTimer = sharedPref.getLong("preference_feature_cap_is_capable_timer", DEFAULT_CAPABLE_TIMER);
        mVNNotCapableTimer = sharedPref.getLong("preference_feature_cap_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mOmegaNotCapableTimer = sharedPref.getLong("preference_feature_cap_not_omega_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mOmicronCapableTimer = sharedPref.getLong("preference_omicron_call_capable_timer", DEFAULT_CAPABLE_TIMER);
        mOmicronNotCapableTimer = sharedPref.getLong("preference_omicron_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mOmicronResourcesBlockedDuration = sharedPref.getLong("preference_omicron_resources_blocked_duration", DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION);
        mCrowdCallCapableTimer = sharedPref.getLong("preference_crowd_call_capable_timer", DEFAULT_CAPABLE_TIMER);
        mCrowdCallNotCapableTimer = sharedPref.getLong("preference_crowd_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mQueryAllCrowdsTimeThreshold = sharedPref.getLong("preference_all_crowds_time_threshold", DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
        mFullDuplexCallCapableTimer = sharedPref.getLong("preference_fullduplex_call_capable_timer", DEFAULT_CAPABLE_TIMER);
        mFullDuplexCallNotCapableTimer = sharedPref.getLong("preference_fullduplex_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mLocationCapableTimer = sharedPref.getLong("preference_location_capable_timer", DEFAULT_CAPABLE_TIMER);
        mLocationNotCapableTimer = sharedPref.getLong("preference_location_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        // The Opus voice note pair is not read from preferences and is reset to the defaults on
        // every construction.
        mVnOpusCapableTimer = DEFAULT_CAPABLE_TIMER;
        mVnOpusNotCapableTimer = DEFAULT_NOT_CAPABLE_TIMER;
        mPcAudioQualityCapableCacheTimer = sharedPref.getLong("preference_pc_audio_quality_capable_timer", DEFAULT_CAPABLE_TIMER);
        mPcAudioQualityNotCapableCacheTimer = sharedPref.getLong("preference_pc_audio_quality_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mFdAudioQualityCapableCacheTimer = sharedPref.getLong("preference_fd_audio_quality_capable_timer", DEFAULT_CAPABLE_TIMER);
        mFdAudioQualityNotCapableCacheTimer = sharedPref.getLong("preference_fd_audio_quality_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mCapableTimer = sharedPref.getLong("preference_capable_timer", DEFAULT_CAPABLE_TIMER);
        mNotCapableTimer = sharedPref.getLong("preference_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);

        OLog.v(TAG, "init" +
                ", mVNCapableTimer=" + mVNCapableTimer +
                ", mVNNotCapableTimer=" + mVNNotCapableTimer +
                ", mOmegaNotCapableTimer=" + mOmegaNotCapableTimer +
                ", mOmicronCapableTimer=" + mOmicronCapableTimer +
                ", mOmicronNotCapableTimer=" + mOmicronNotCapableTimer +
                ", mOmicronResourcesBlockedDuration=" + mOmicronResourcesBlockedDuration +
                ", mCrowdCallCapableTimer=" + mCrowdCallCapableTimer +
                ", mCrowdCallNotCapableTimer=" + mCrowdCallNotCapableTimer +
                ", mFullDuplexCallCapableTimer=" + mFullDuplexCallCapableTimer +
                ", mFullDuplexCallNotCapableTimer=" + mFullDuplexCallNotCapableTimer +
                ", mLocationCapableTimer=" + mLocationCapableTimer +
                ", mLocationCapableTimer=" + mLocationNotCapableTimer +
                ", mCapableTimer=" + mCapableTimer +
                ", mNotCapableTimer=" + mNotCapableTimer +
                ", mOwnCapability=" + mOwnCapability);
    }

    /**
     * Only the first ctx matters: later calls return the existing instance and ignore their
     * argument.
     */
    public static CapabilityManager getInstance(Context ctx) {
        if (sSingleton == null) {
            synchronized (CapabilityManager.class) {
                if (sSingleton == null) {
                    sSingleton = new CapabilityManager(ctx);
                }
            }
        }
        return sSingleton;
    }

    /**
     * Answers from the stored record when it is still valid; otherwise it reports why a refresh is
     * impossible or sends a capability request. A null targetId does nothing and leaves any
     * pending listener in place. After a request is sent, nothing is delivered here; the listener
     * stays pending until a reply passes through setTargetCapabilities or another notify call
     * clears it.
     */
    public void precheckUserCapability(String targetId) {
        if (targetId != null) {
            Capabilities capabilities = getCapabilities(targetId);

            // With CapabilitiesIndex.All, areCapabilitiesValid decides with the generic
            // mCapableTimer / mNotCapableTimer pair. A missing record also lands in this branch,
            // because null is never valid.
            if (!areCapabilitiesValid(capabilities, CapabilitiesIndex.All)) {
                if (!MainService.hasConnection(mApplicationContext)) {
                    notifyTargetCapabilitiesFailChecked(TargetCapabilitiesUpdateError.NO_CONNECTION);
                } else if (!PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getBoolean("service_enabled", false)) {
                    notifyTargetCapabilitiesFailChecked(TargetCapabilitiesUpdateError.SERVICE_DISABLED);
                } else {
                    checkTargetCapability(targetId);
                }
            } else {
                notifyTargetCapabilitiesChecked(capabilities);
            }
        }
    }

    /**
     * The listener is set before the check because the answer can be delivered synchronously,
     * inside precheckUserCapability itself.
     */
    public void updateTargetCapabilities(String targetId, OnTargetCapabilitiesUpdateListener listener) {
        mTargetCapabilitiesUpdatedListener = listener;
        precheckUserCapability(targetId);
    }

    /**
     * Decides whether a stored record is fresh enough for the given index. Null or a zero
     * timestamp is never valid. A target that is not Omega capable is timed only by
     * mOmegaNotCapableTimer, whatever the index. Otherwise each case picks the capable or
     * not-capable timer from the stored bit and returns that result for a single index. All falls
     * through every case, discards their results and is decided by the generic pair at the end.
     */
    public boolean areCapabilitiesValid(Capabilities capabilities, CapabilitiesIndex index) {
        if (capabilities == null) {
            return false;
        }

        long timeStamp = capabilities.getTimeStamp();
        // Zero marks a record that has never been stamped by a reply.
        if (timeStamp == 0) {
            return false;
        }

        if (!capabilities.isOmegaCapable()) {
            // Example: a record stamped 90000 ms ago, with the default 60000 ms window, gives
            // 90000 > 60000. That is expired, so the result is false.
            return !hasTimerExpired(timeStamp, mOmegaNotCapableTimer);
        }

        // The cases have no break. With All, control passes through every block without returning
        // and reaches the generic check below the switch.
        switch (index) {
            case All:
            case VoiceNotes: {
                // Example: a record that is not voice-note capable, stamped 30 s ago, with the
                // default 60000 ms window: 30000 > 60000 is false, so it has not expired and is
                // valid.
                boolean isCapable = capabilities.isVoiceNoteCapable() ?
                        !hasTimerExpired(timeStamp, mVNCapableTimer) :
                        !hasTimerExpired(timeStamp, mVNNotCapableTimer);
                if (index != CapabilitiesIndex.All) {
                    return isCapable;
                }
            }
            case FullDuplex: {
                boolean canUseFullDuplex = capabilities.isFullDuplexCapable() ?
                        !hasTimerExpired(timeStamp, mFullDuplexCallCapableTimer) :
                        !hasTimerExpired(timeStamp, mFullDuplexCallNotCapableTimer);
                if (index != CapabilitiesIndex.All) {
                    return canUseFullDuplex;
                }
            }
            case Location: {
                boolean hasLocationCap = capabilities.isLocationCapable() ?
                        !hasTimerExpired(timeStamp, mLocationCapableTimer) :
                        !hasTimerExpired(timeStamp, mLocationNotCapableTimer);

                if (index != CapabilitiesIndex.All) {
                    return hasLocationCap;
                }
            }
            case Omicron: {
                boolean hasOmicronCap = capabilities.isOmicronCapable() ?
                        !hasTimerExpired(timeStamp, mOmicronCapableTimer) :
                        !hasTimerExpired(timeStamp, mOmegaNotCapableTimer);

                if (index != CapabilitiesIndex.All) {
                    return hasOmicronCap;
                }
            }
            case OpusVoiceNote: {
                boolean hasVnOpusCapability = capabilities.isOpusVoiceNoteCapable() ?
                        !hasTimerExpired(timeStamp, mVnOpusCapableTimer) :
                        !hasTimerExpired(timeStamp, mVnOpusNotCapableTimer);

                if (index != CapabilitiesIndex.All) {
                    return hasVnOpusCapability;
                }
            }
        }

        // Reached for All and for any index without a case above. isCapabilityCapable(index)
        // chooses which of the generic windows applies.
        boolean wasCapableRecently = capabilities.isCapabilityCapable(index) ?
                !hasTimerExpired(timeStamp, mCapableTimer)
                : !hasTimerExpired(timeStamp, mNotCapableTimer);

        return wasCapableRecently;
    }

    /**
     * Attaches the target override object exactly when the targets bit is set, and otherwise
     * clears any override. The flag is read from preferences on every call. Returns null when the
     * DAO has no record for targetUri.
     */
    private Capabilities getCapabilities(String targetUri) {
        Capabilities capabilities = mCapabilitiesDao.getCapabilities(mApplicationContext, targetUri);
        if (capabilities != null) {
            if (areTargetsCapsOverridden()) {
                capabilities.setOverrideCapabilities(mTargetCapabilitiesOverridden);
            } else {
                capabilities.setOverrideCapabilities(null);
            }
        }
        return capabilities;
    }

    /**
     * Sends the request through the dispatch phone and returns at once; the reply is not handled
     * here. The cast requires getIpDispatch to return an IdenDispatchPhone.
     */
    private void checkTargetCapability(String targetUri) {
        ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).sendCapabilityReq(targetUri);
    }

    /**
     * Sends a new query whenever the received record differs from the stored one. A target with no
     * stored record is ignored, and nothing is written or notified here.
     */
    public void updateTargetCapabilities(Capabilities cap) {
        Capabilities capStored = getCapabilities(cap.getAddress());

        if (capStored != null) {
            if (!capStored.compareCapabilities(cap)) {
                //Capabilities changed
                checkTargetCapability(cap.getAddress());
            }
        }
    }

    /**
     * Stores a list of received capabilities in the database and notifies the listener
     */
    public void setTargetCapabilities(Map<String, BigInteger> capabilityValues) {
        // For each entry, loads the existing record or creates one, sets the new bitmask, stamps
        // it with the current time and writes it through the DAO. All records are reported
        // together once the loop ends.
        Map<String, Capabilities> capsMap = new HashMap<>(capabilityValues.size());
        for (Map.Entry<String, BigInteger> values : capabilityValues.entrySet()) {
            String dispatchId = values.getKey();
            BigInteger capabilityValue = values.getValue();
            Capabilities capabilities = getCapabilities(dispatchId);
            if (capabilities == null) {
                capabilities = new Capabilities(dispatchId);
            }
            capabilities.setCapBitmask(capabilityValue);
            capabilities.setTimeStamp(System.currentTimeMillis());
            capsMap.put(dispatchId, capabilities);
            // An id of -1 means the record has never been stored, so it is inserted; any other id
            // updates the existing row.
            if (capabilities.getId() != -1) {
                mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
            } else {
                mCapabilitiesDao.addCapabilities(mApplicationContext, capabilities);
            }
        }
        // A one-entry map goes to the single-record callback; an empty map still reaches the map
        // callback.
        notifyTargetCapabilitiesChecked(capsMap);
    }

    /**
     * Wraps one reply in a map so it follows the same store-and-notify path and ends up in
     * onCapabilitiesUpdate(Capabilities).
     */
    public void setTargetCapabilities(String dispatchId, BigInteger capabilityValue) {
        Map<String, BigInteger> target = new HashMap<>(1);
        target.put(dispatchId, capabilityValue);
        setTargetCapabilities(target);
    }

    /**
     * The comparison is strictly greater, so an age exactly equal to the timer is still valid.
     * Example: timeStamp 1000, now 61000 and timer 60000 give 60000 > 60000, false. A timeStamp of
     * 0 makes the age the full clock value, so any ordinary timer counts as expired.
     */
    private boolean hasTimerExpired(long timeStamp, long timer) {
        return (System.currentTimeMillis() - timeStamp) > timer;
    }

    /**
     * Crowd addresses count as capable without a lookup; any other unknown target is not capable.
     * Freshness is not checked here, so a stale record still gives the answer.
     */
    public boolean isTargetVNCapable(String targetId) {
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isVoiceNoteCapable()) {
            return true;
        }

        return false;
    }

    /**
     * Same rule as isTargetVNCapable, using the Opus voice note bit instead.
     */
    public boolean isTargetVNOpusCapable(String targetId) {
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }
        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isOpusVoiceNoteCapable()) {
            return true;
        }

        return false;
    }

    /**
     * True only when the stored record is Omicron capable and its failure count is below the
     * max_number_omicron_call_failures preference (default 1). Failures stop counting once the
     * last one is older than mOmicronResourcesBlockedDuration. Example with the defaults: one
     * failure 2 minutes ago gives 1 < 1, false; one failure 6 minutes ago is past 5 minutes, so
     * the count is taken as 0 and the result is true.
     */
    public boolean isTargetOmicronCapable(String targetId) {
        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null) {
            boolean targetOmicronCapable = capabilities.isOmicronCapable();
            int fCount = capabilities.getOmicronCallFailCount();
            long timeStamp = capabilities.getOmicronCallFailTimestamp();

            // Only the timestamp is cleared and stored; the count is zeroed just for this call.
            // Later calls see timestamp 0, which hasTimerExpired treats as expired, so the stored
            // count is set aside again.
            if (targetOmicronCapable && fCount != 0 && hasTimerExpired(timeStamp, mOmicronResourcesBlockedDuration)) {
                capabilities.setOmicronCallFailTimestamp(0);
                mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
                fCount = 0;
            }

            OLog.v(TAG, "isContactOmicronCapable:"
                    + " targetOmicronCapable:" + targetOmicronCapable
                    + " targetOmicronFailCount" + fCount);
            // Read on every call, so a changed limit applies to the next check at once.
            int maxFailuresAllowed = PreferenceManager.getDefaultSharedPreferences(
                    mApplicationContext).getInt("max_number_omicron_call_failures",
                    DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES);

            if (targetOmicronCapable && fCount < maxFailuresAllowed) {
                return true;
            }
        }

        return false;
    }

    /**
     * This check and the ones below it up to isTargetP2pCapable have no crowd shortcut: crowd
     * addresses are looked up like any other target.
     */
    public boolean isTargetOmegaCapable(String targetId) {
        Capabilities capabilities = getCapabilities(targetId);
        return capabilities != null && capabilities.isOmegaCapable();
    }

    public boolean isTargetLocationCapable(String targetId) {
        Capabilities capabilities = getCapabilities(targetId);
        return capabilities != null && capabilities.isLocationCapable();
    }

    /**
     * Returns whether the given target is full-duplex capable.
     */
    public boolean isTargetFullDuplexCapable(String targetId) {
        Capabilities capabilities = getCapabilities(targetId);
        return capabilities != null && capabilities.isFullDuplexCapable();
    }

    public boolean isTargetPcAudioQualityCapable(String targetId) {
        Capabilities capabilities = getCapabilities(targetId);
        return capabilities != null && capabilities.isPcAudioQualityCapable();
    }

    public boolean isTargetFdAudioQualityCapable(String targetId) {
        Capabilities capabilities = getCapabilities(targetId);
        return capabilities != null && capabilities.isFdAudioQualityCapable();
    }

    public boolean isTargetP2pCapable(String targetId) {
        Capabilities capabilities = getCapabilities(targetId);
        // Either network type is enough: P2P capability over mobile network or over Wi-Fi makes
        // this true.
        return capabilities != null && (capabilities.isP2pCapableMobileNetwork() || capabilities.isP2pCapableWiFi());
    }

    public boolean isTargetMessageCapable(String targetId) {
        // Crowds are always treated as capable, without a capabilities check.
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isMessageCapable()) {
            return true;
        }

        return false;
    }

    public boolean isTargetFileCapable(String targetId) {
        // Crowds are always treated as capable, without a capabilities check.
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isFileCapable()) {
            return true;
        }

        return false;
    }

    public boolean isTargetImageCapable(String targetId) {
        // Crowds are always treated as capable, without a capabilities check.
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isImageCapable()) {
            return true;
        }

        return false;
    }

    public boolean isTargetPrivateFleetCapable(String targetId) {
        // Crowds are always treated as capable, without a capabilities check.
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isPrivateFleetCapable()) {
            return true;
        }

        return false;
    }

    public boolean isTargetContactCapable(String targetId) {
        // Crowds are always treated as capable, without a capabilities check.
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isContactCapable()) {
            return true;
        }

        return false;
    }

    public boolean isTargetLiveLocationCapable(String targetId) {
        // Crowds are always treated as capable, without a capabilities check.
        if (PttUtils.isValidCrowdAddress(targetId)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetId);

        if (capabilities != null && capabilities.isLiveLocationCapable()) {
            return true;
        }

        return false;
    }

    /**
     * The result depends on the kind of address. A PTT address gets its stored record, which may
     * be null; a crowd gets a new all-capable record stamped now; anything else gets a record
     * holding only the address. The PTT check runs first, so an address that passes both checks is
     * treated as PTT.
     */
    public Capabilities getCapabilitiesForAddress(String address) {
        Capabilities capabilities;

        if (PttUtils.isValidPttAddress(address)) {
            capabilities = getCapabilities(address);
        }
        else if (PttUtils.isValidCrowdAddress(address)) {
            capabilities = new Capabilities(address);
            capabilities.setCapBitmask(Capabilities.all());
            // Stamped now so areCapabilitiesValid does not reject it as a record that was never
            // stamped.
            capabilities.setTimeStamp(System.currentTimeMillis());
        }
        else {
            capabilities = new Capabilities(address);
        }

        return capabilities;
    }

    /**
     * @return the stored number of failed omicron calls for the target.
     */
    public int getOmicronCallFailCount(String targetContactId) {
        // An unknown target reports 0 failures. A stored count can be -1, as the note in
        // increaseOmicronFailCount states, and it is returned unchanged.
        Capabilities capabilities = getCapabilities(targetContactId);
        return capabilities != null ? capabilities.getOmicronCallFailCount() : 0;
    }

    /**
     * Update omicron capability of a target to a different value.
     */
    public void setTargetOmicronCapable(String targetContactId, boolean value) {
        // Does nothing for an unknown target. Setting a value also clears the failure history, so
        // isTargetOmicronCapable starts again from no failures.
        Capabilities capabilities = getCapabilities(targetContactId);

        if (capabilities != null) {
            OLog.v(TAG,
                    "updating omicron capability from " + capabilities + " to " + value);
            capabilities.setOmicronCapable(value);
            // Reset fail count and fail timestamp.
            capabilities.setOmicronCallFailCount(0);
            capabilities.setOmicronCallFailTimestamp(0);
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
        }
    }

    public void increaseOmicronFailCount(String targetContactId) {
        Capabilities capabilities = getCapabilities(targetContactId);
        if (capabilities != null) {
            // A record that never failed holds the unset count -1, which counts as no failure.
            int omicronFailCount = Math.max(capabilities.getOmicronCallFailCount(), 0) + 1;
            capabilities.setOmicronCallFailCount(omicronFailCount);
            // Each failure restarts the blocked window, because isTargetOmicronCapable measures
            // mOmicronResourcesBlockedDuration from this timestamp.
            capabilities.setOmicronCallFailTimestamp(System.currentTimeMillis());
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
            OLog.e(TAG, "increasing omicronFailCount for to:" + omicronFailCount);
        }
    }

    /**
     * A zero count also clears the timestamp; any other count stamps the current time, which
     * starts a new blocked window. Unknown targets are ignored.
     */
    public void setTargetOmicronFailCount(String targetContactId, int count) {
        Capabilities capabilities = getCapabilities(targetContactId);
        if (capabilities != null) {
            capabilities.setOmicronCallFailCount(count);
            capabilities.setOmicronCallFailTimestamp(count != 0 ? System.currentTimeMillis() : 0);
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
        }
    }

    public void resetOmicronFailCount(String targetContactId) {
        setTargetOmicronFailCount(targetContactId, 0);
    }

    /**
     * Each isSelf check builds a new record from the stored preference through getOwnCapabilities,
     * with the own override attached when its bit is set, rather than reading the cached
     * mOwnCapability.
     */
    public boolean isSelfFullDuplexCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isFullDuplexCapable();
    }

    public boolean isSelfCrowdCallCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isCrowdCallCapable();
    }

    public boolean isSelfOmicronCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isOmicronCapable();
    }

    public boolean isSelfForceOmicron() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isForceOmicron();
    }

    public boolean isSelfOmegaCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isOmegaCapable();
    }

    public boolean isSelfLocationCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isLocationCapable();
    }

    public boolean isSelfDigDisabled() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isDigDisabled();
    }

    public boolean isSelfVoiceNoteCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isVoiceNoteCapable();
    }

    public boolean isSelfVnOpusCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isOpusVoiceNoteCapable();
    }

    public boolean isSelfPcAudioQualityCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isPcAudioQualityCapable();
    }

    public boolean isSelfFdAudioQualityCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isFdAudioQualityCapable();
    }

    public boolean isSelfCbsApnCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isCbsApnCapable();
    }

    public boolean isSelfP2pCapableMobileNetwork() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isP2pCapableMobileNetwork();
    }

    public boolean isSelfP2pCapableWiFi() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isP2pCapableWiFi();
    }

    public boolean isSelfMessageCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isMessageCapable();
    }

    public boolean isSelfFileCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isFileCapable();
    }

    public boolean isSelfImageCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isImageCapable();
    }

    public boolean isSelfContactCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isContactCapable();
    }

    /**
     * True when any one of the four content kinds is enabled; location here means the general
     * location bit.
     */
    public boolean isSelfContentCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();

        return ownCapabilities != null && (
                    ownCapabilities.isImageCapable() ||
                    ownCapabilities.isLocationCapable() ||
                    ownCapabilities.isFileCapable() ||
                    ownCapabilities.isContactCapable()
                );
    }

    public boolean isSelfEnterpriseCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isEnterpriseCapable();
    }

    public boolean isSelfCrowdLocationCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isLocationCrowdCapable();
    }

    public boolean isSelfCrowdVoiceNoteCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isOpusVoiceNoteCrowdCapable();
    }

    public boolean isSelfCrowdMessageCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isMessageCrowdCapable();
    }

    public boolean isSelfCrowdFileCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isFileCrowdCapable();
    }

    public boolean isSelfCrowdImageCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isImageCrowdCapable();
    }

    public boolean isSelfCrowdContactCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isContactCrowdCapable();
    }

    /**
     * Crowd counterpart of isSelfContentCapable, built only from the crowd-specific bits.
     */
    public boolean isSelfCrowdContentCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();

        return ownCapabilities != null && (
                    ownCapabilities.isImageCrowdCapable() ||
                    ownCapabilities.isLocationCrowdCapable() ||
                    ownCapabilities.isFileCrowdCapable() ||
                    ownCapabilities.isContactCrowdCapable()
                );
    }

    public boolean isSelfPresenceCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isPresenceCapable();
    }

    public boolean isSelfPrivateFleetCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isPrivateFleetCapable();
    }

    public boolean isSelfLockedAccountCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isLockedAccountCapable();
    }

    public boolean isSelfEncryptionCapable() {
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isEncryptionCapable();
    }

    public boolean isSelfRecordPttCapable(){
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isRecordPttCapable();
    }

    public boolean isSelfLiveLocationCapable(){
        Capabilities ownCapabilities = getOwnCapabilities();
        return ownCapabilities != null && ownCapabilities.isLiveLocationCapable();
    }

    /**
     * Clears the Omicron bit in the stored own bitmask, but only when it is currently set.
     * mOwnCapability is not assigned here; when the stored string changes, the preference listener
     * reloads it and notifies the self listeners.
     */
    public void disableSelfOmicronServerAllowed() {
        Capabilities ownCapabilities = getOwnCapabilities();
        if (ownCapabilities != null && ownCapabilities.isOmicronCapable()) {
            ownCapabilities.setOmicronCapable(false);
            setOwnCapabilities(ownCapabilities.getValue());
        }
    }

    /**
     * Persists the new bitmask and caches the returned record. When the stored string changes, the
     * write also reaches the preference listener, which replaces this cache with a record from
     * getOwnCapabilities (override attached) and notifies the self listeners.
     */
    public void setSelfCapabilities(BigInteger value) {
        OLog.v(TAG, "Changing own capabilities from " + mOwnCapability.getValue() + " to " + value);
        mOwnCapability = setOwnCapabilities(value);
    }

    /**
     * Rebuilds the own record from the preference on each call, using 0 when the key is missing. A
     * new object is returned every time, so changing it has no lasting effect unless its value is
     * written back to preferences.
     */
    public Capabilities getOwnCapabilities() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        BigInteger capabilityValue;
        try {
            String stringValue = sharedPref.getString(SHARED_PREF_OWN_CAPABILITY, "0");
            capabilityValue = new BigInteger(stringValue);
        } catch (ClassCastException e) {
            // Reached when the key holds an int instead of a string: the int is read instead and
            // rewritten as a string, so later reads take the normal path.
            capabilityValue = BigInteger.valueOf(sharedPref.getInt(SHARED_PREF_OWN_CAPABILITY, 0));
            setOwnCapabilities(capabilityValue);
        }
        Capabilities capabilities = createOwnCapabilities(capabilityValue);
        if (areSelfCapsOverridden()) {
            capabilities.setOverrideCapabilities(mOwnCapabilitiesOverridden);
        } else {
            capabilities.setOverrideCapabilities(null);
        }
        return capabilities;
    }

    public Capabilities getOwnCapabilitiesOverridden() {
        // Returns the field itself, the same object that lookups pass to setOverrideCapabilities
        // while the own bit is set.
        return mOwnCapabilitiesOverridden;
    }

    public Capabilities getTargetCapabilitiesOverridden() {
        return mTargetCapabilitiesOverridden;
    }

    /**
     * Writes with apply(), so the in-memory preferences change at once and the disk write happens
     * later. Returns the record built for the value.
     */
    private Capabilities setOwnCapabilities(BigInteger value) {
        Capabilities capabilities = createOwnCapabilities(value);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        // SharedPreferences has no BigInteger type, so the bitmask is kept as its decimal string.
        editor.putString(SHARED_PREF_OWN_CAPABILITY, capabilities.getValue().toString());
        editor.apply();
        return capabilities;
    }

    /**
     * Stamped with the current time, so own records always look fresh. The address is the current
     * dispatch id read from MainApp.
     */
    private Capabilities createOwnCapabilities(BigInteger value) {
        String ownId = MainApp.getInstance().ipDispatch.getDispatchId();
        Capabilities capabilities = new Capabilities(ownId);
        capabilities.setCapBitmask(value);
        capabilities.setTimeStamp(System.currentTimeMillis());
        return capabilities;
    }

    public void disableOverrides() {
        // Clears both bits in one write: with flag 5, 5 & ~5 = 0. The type passed is 5 rather than
        // OVERRIDE_OWN, so self listeners are not notified.
        setCapabilitiesOverridden(OVERRIDE_OWN | OVERRIDE_TARGETS, false);
    }

    /**
     * A null argument only clears the own bit, and the previous override object stays available
     * through getOwnCapabilitiesOverridden. A non-null argument replaces the object and sets the
     * bit, which notifies the self listeners.
     */
    public void setOwnCapabilitiesOverridden(Capabilities caps) {
        OLog.v(TAG, "Changing own capabilities override, overridden: " + caps);
        if (caps != null) {
            mOwnCapabilitiesOverridden = caps;
        }
        setCapabilitiesOverridden(OVERRIDE_OWN, caps != null);
    }

    /**
     * Works like the own variant, but for target lookups; changes here notify no listener.
     */
    public void setTargetCapabilitiesOverridden(Capabilities caps) {
        OLog.v(TAG, "Changing target capabilities override, overridden: " + caps);
        if (caps != null) {
            mTargetCapabilitiesOverridden = caps;
        }
        setCapabilitiesOverridden(OVERRIDE_TARGETS, caps != null);
    }

    /**
     * Reads the flag, changes it and writes it back: setting ORs in the given bits, clearing ANDs
     * with their complement. Example: flag 5 with OVERRIDE_OWN cleared gives 5 & ~1 = 4, leaving
     * target overrides on.
     */
    private void setCapabilitiesOverridden(int capsOverrideType, boolean isOverridden) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        int capsOverrideFlag = sharedPref.getInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, OVERRIDES_DISABLED);
        int newFlag;
        if (isOverridden) {
            newFlag = capsOverrideFlag | capsOverrideType;
        } else {
            newFlag = capsOverrideFlag & ~capsOverrideType;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, newFlag);
        editor.apply();

        // Notify only self caps changes
        if (capsOverrideType == OVERRIDE_OWN) {
            notifySelfCapabilitiesListeners();
        }
    }

    public boolean areSelfCapsOverridden() {
        return areCapsOverridden(OVERRIDE_OWN);
    }

    public boolean areTargetsCapsOverridden() {
        return areCapsOverridden(OVERRIDE_TARGETS);
    }

    private boolean areCapsOverridden(int capsOverrideType) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // Read from preferences on every call, so a change made by setCapabilitiesOverridden
        // applies to the very next lookup.
        int capsOverrideFlag = sharedPref.getInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, OVERRIDES_DISABLED);
        return (capsOverrideFlag & capsOverrideType) != 0;
    }

    /**
     * Adds an ISelfCapabilitiesChangedListener to the list.
     */
    public void addSelfCapabilitiesChangedListener(ISelfCapabilitiesChangedListener listener) {
        mSelfCapabilitiesListeners.add(listener);
    }

    /**
     * Removes an ISelfCapabilitiesChangedListener from the list.
     */
    public void removeSelfCapabilitiesChangedListener(ISelfCapabilitiesChangedListener listener) {
        mSelfCapabilitiesListeners.remove(listener);
    }

    /**
     * Application's own capabilities changed
     */
    private void notifySelfCapabilitiesListeners() {
        // Called from setCapabilitiesOverridden for the own bit, and from the preference listener
        // when the own bitmask changes.
        for (ISelfCapabilitiesChangedListener listener : mSelfCapabilitiesListeners) {
            listener.onSelfCapabilitiesChanged();
        }
    }

    /**
     * Zero entries or several go to the map callback; exactly one entry is unwrapped for the
     * single-record callback. Either way the listener is cleared after one delivery.
     */
    private void notifyTargetCapabilitiesChecked(Map<String, Capabilities> targets) {
        if (targets.size() == 1) {
            Capabilities firstTarget = targets.values().iterator().next();
            notifyTargetCapabilitiesChecked(firstTarget);
        }
        else if (mTargetCapabilitiesUpdatedListener != null) {
            mTargetCapabilitiesUpdatedListener.onCapabilitiesUpdate(targets);
            mTargetCapabilitiesUpdatedListener = null;
        }
    }

    private void notifyTargetCapabilitiesChecked(Capabilities capabilities) {
        if (mTargetCapabilitiesUpdatedListener != null) {
            mTargetCapabilitiesUpdatedListener.onCapabilitiesUpdate(capabilities);
            mTargetCapabilitiesUpdatedListener = null;
        }
    }

    /**
     * Because the listener is cleared after onFail, a retry has to register again through
     * updateTargetCapabilities.
     */
    private void notifyTargetCapabilitiesFailChecked(TargetCapabilitiesUpdateError error) {
        if (mTargetCapabilitiesUpdatedListener != null) {
            mTargetCapabilitiesUpdatedListener.onFail(error);
            mTargetCapabilitiesUpdatedListener = null;
        }
    }

    /**
     * These accessors change only the in-memory value and write nothing to preferences. A later
     * change to the matching key, delivered through the preference listener, or a new instance
     * after restart replaces a value set here.
     */
    public long getOmegaNotCapableTimer() {
        return mOmegaNotCapableTimer;
    }

    public void setOmegaNotCapableTimer(long notCapableTimer) {
        mOmegaNotCapableTimer = notCapableTimer;
    }

    public long getVNCapableTimer() {
        return mVNCapableTimer;
    }

    public void setVNCapableTimer(long capableTimer) {
        mVNCapableTimer = capableTimer;
    }

    public long getVNNotCapableTimer() {
        return mVNNotCapableTimer;
    }

    public void setVNNotCapableTimer(long notCapableTimer) {
        mVNNotCapableTimer = notCapableTimer;
    }

    public long getOmicronCapableTimer() {
        return mOmicronCapableTimer;
    }

    public void setOmicronCapableTimer(long capableTimer) {
        mOmicronCapableTimer = capableTimer;
    }

    public long getOmicronNotCapableTimer() {
        return mOmicronNotCapableTimer;
    }

    public void setOmicronNotCapableTimer(long notCapableTimer) {
        mOmicronNotCapableTimer = notCapableTimer;
    }

    public long getOmicronResourcesBlockedDuration() {
        return mOmicronResourcesBlockedDuration;
    }

    public void setmOmicronResourcesBlockedDuration(long blockedDuration) {
        mOmicronResourcesBlockedDuration = blockedDuration;
    }

    public long getCrowdCallCapableTimer() {
        return mCrowdCallCapableTimer;
    }

    public void setCrowdCallCapableTimer(long capableTimer) {
        mCrowdCallCapableTimer = capableTimer;
    }

    public long getCrowdCallNotCapableTimer() {
        return mCrowdCallNotCapableTimer;
    }

    public void setCrowdCallNotCapableTimer(long notCapableTimer) {
        mCrowdCallNotCapableTimer = notCapableTimer;
    }

    public long getQueryAllCrowdsTimeThreshold() {
        return mQueryAllCrowdsTimeThreshold;
    }

    public void setQueryAllCrowdsTimeThreshold(long timeThreshold) {
        mQueryAllCrowdsTimeThreshold = timeThreshold;
    }

    public long getFullDuplexCallCapableTimer() {
        return mFullDuplexCallCapableTimer;
    }

    public void setFullDuplexCallCapableTimer(long capablerTimer) {
        mFullDuplexCallCapableTimer = capablerTimer;
    }

    public long getFullDuplexCallNotCapableTimer() {
        return mFullDuplexCallNotCapableTimer;
    }

    public void setFullDuplexCallNotCapableTimer(long notCapableTimer) {
        mFullDuplexCallNotCapableTimer = notCapableTimer;
    }

    public long getLocationCapableTimer() {
        return mLocationCapableTimer;
    }

    public void setLocationCapableTimer(long capableTimer) {
        mLocationCapableTimer = capableTimer;
    }

    public long getLocationNotCapableTimer() {
        return mLocationNotCapableTimer;
    }

    public void setLocationNotCapableTimer(long notCapableTimer) {
        mLocationNotCapableTimer = notCapableTimer;
    }

    public long getVnOpusCapableTimer() {
        return mVnOpusCapableTimer;
    }

    public void setVnOpusCapableTimer(long vnOpusCapableTimer) {
        mVnOpusCapableTimer = vnOpusCapableTimer;
    }

    public long getVnOpusNotCapableTimer() {
        return mVnOpusNotCapableTimer;
    }

    public void setVnOpusNotCapableTimer(long vnOpusNotCapableTimer) {
        mVnOpusNotCapableTimer = vnOpusNotCapableTimer;
    }

    public long getPcAudioQualityCapableCacheTimer() {
        return mPcAudioQualityCapableCacheTimer;
    }

    public void setPcAudioQualityCapableCacheTimer(long pcAudioQualityCapableCacheTimer) {
        mPcAudioQualityCapableCacheTimer = pcAudioQualityCapableCacheTimer;
    }

    public long getPcAudioQualityNotCapableCacheTimer() {
        return mPcAudioQualityNotCapableCacheTimer;
    }

    public void setPcAudioQualityNotCapableCacheTimer(long pcAudioQualityNotCapableCacheTimer) {
        mPcAudioQualityNotCapableCacheTimer = pcAudioQualityNotCapableCacheTimer;
    }

    public long getFdAudioQualityCapableCacheTimer() {
        return mFdAudioQualityCapableCacheTimer;
    }

    public void setFdAudioQualityCapableCacheTimer(long fdAudioQualityCapableCacheTimer) {
        mFdAudioQualityCapableCacheTimer = fdAudioQualityCapableCacheTimer;
    }

    public long getFdAudioQualityNotCapableCacheTimer() {
        return mFdAudioQualityNotCapableCacheTimer;
    }

    public void setFdAudioQualityNotCapableCacheTimer(long fdAudioQualityNotCapableCacheTimer) {
        mFdAudioQualityNotCapableCacheTimer = fdAudioQualityNotCapableCacheTimer;
    }

    /**
     * The generic pair that areCapabilitiesValid uses for All and for indexes without their own
     * case. The preference listener does not reload it, so after construction only these setters
     * change it.
     */
    public long getCapableCacheTimer() {
        return mCapableTimer;
    }

    public void setCapableCacheTimer(long capableCacheTimer) {
        mCapableTimer = capableCacheTimer;
    }

    public long getNotCapableCacheTimer() {
        return mNotCapableTimer;
    }

    public void setNotCapableCacheTimer(long notCapableCacheTimer) {
        mNotCapableTimer = notCapableCacheTimer;
    }

    /**
     * Reloads a changed timer from its key, with the same default that initTimersFromPreferences
     * uses, and refreshes the cached own record when the own bitmask key changes.
     */
    private final class CapabilityTimersSharedPreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
            // Only the keys listed here are reloaded. Other timers, such as the audio quality and
            // generic capable timers, keep the values read at construction. Apps targeting API 30
            // are told of a clear() with a null key, which names none of them.
            if (key == null) {
                return;
            }
            switch (key) {
                case "preference_feature_cap_is_capable_timer":
                    mVNCapableTimer = sharedPref.getLong("preference_feature_cap_is_capable_timer", DEFAULT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged, "
                            + " mVNCapableTimer = "
                            + mVNCapableTimer);
                    break;
                case "preference_feature_cap_not_capable_timer":
                    mVNNotCapableTimer  = sharedPref.getLong("preference_feature_cap_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged, "
                            + " mVNNotCapableTimer = "
                            + mVNNotCapableTimer);
                    break;
                case "preference_feature_cap_not_omega_capable_timer":
                    mOmegaNotCapableTimer  = sharedPref.getLong("preference_feature_cap_not_omega_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged, "
                            + " mOmegaNotCapableTimer = "
                            + mOmegaNotCapableTimer);
                    break;
                case "preference_omicron_call_capable_timer":
                    mOmicronCapableTimer = sharedPref.getLong("preference_omicron_call_capable_timer", DEFAULT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged, "
                            + " mOmicronCapableTimer = "
                            + mOmicronCapableTimer);
                    break;
                case "preference_omicron_call_not_capable_timer":
                    mOmicronNotCapableTimer = sharedPref.getLong("preference_omicron_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged, "
                            + " mOmicronNotCapableTimer = "
                            + mOmicronNotCapableTimer);
                    break;
                case "preference_omicron_resources_blocked_duration":
                    mOmicronResourcesBlockedDuration = sharedPref.getLong("preference_omicron_resources_blocked_duration", DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION);
                    OLog.v(TAG, "onSharedPreferenceChanged, "
                            + " mOmicronResourcesBlockedDuration = "
                            + mOmicronResourcesBlockedDuration);
                    break;
                // From here on the timers are reloaded without a log line.
                case "preference_crowd_call_capable_timer":
                    mCrowdCallCapableTimer = sharedPref.getLong("preference_crowd_call_capable_timer", DEFAULT_CAPABLE_TIMER);
                    break;
                case "preference_crowd_call_not_capable_timer":
                    mCrowdCallNotCapableTimer = sharedPref.getLong("preference_crowd_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
                    break;
                case "preference_all_crowds_time_threshold":
                    mQueryAllCrowdsTimeThreshold = sharedPref.getLong("preference_all_crowds_time_threshold", DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
                    break;
                case "preference_fullduplex_call_capable_timer":
                    mFullDuplexCallCapableTimer = sharedPref.getLong("preference_fullduplex_call_capable_timer", DEFAULT_CAPABLE_TIMER);
                    break;
                case "preference_fullduplex_call_not_capable_timer":
                    mFullDuplexCallNotCapableTimer = sharedPref.getLong("preference_fullduplex_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
                    break;
                case "preference_location_capable_timer":
                    mLocationCapableTimer = sharedPref.getLong("preference_location_capable_timer", DEFAULT_CAPABLE_TIMER);
                    break;
                case "preference_location_not_capable_timer":
                    mLocationNotCapableTimer = sharedPref.getLong("preference_location_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
                    break;
                // Refreshes the cache from preferences, with the own override attached if its bit
                // is set, and then tells the self listeners. This is the path by which
                // setSelfCapabilities and disableSelfOmicronServerAllowed reach those listeners.
                case SHARED_PREF_OWN_CAPABILITY:
                    mOwnCapability = getOwnCapabilities();
                    OLog.v(TAG, "onSharedPreferenceChanged, "
                            + " ownCapability = "
                            + mOwnCapability);
                    notifySelfCapabilitiesListeners();
                    break;

            }
        }
    }
}
