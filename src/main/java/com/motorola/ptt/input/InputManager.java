package com.motorola.ptt.input;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.DeviceInputEvent.Action;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Process-wide router for hardware PTT and alert keys. Only one button is handled at a time: a
 * key-down is dropped until the key-up for the pressed action arrives (ALERT up clears any pressed
 * button).
 */
public final class InputManager {
    private static final String TAG = InputManager.class.getSimpleName();
    /**
     * Only these three PTT keys have an address preference. Any other key maps to null through
     * getAddressPrefKey.
     */
    private static final Map<String, String> sAddressPrefKeyMap = new HashMap<>();

    static {
        sAddressPrefKeyMap.put("preference_dedicated_ptt1",
                "preference_dedicated_ptt1_address");

        sAddressPrefKeyMap.put("preference_dedicated_ptt2",
                "preference_dedicated_ptt2_address");

        sAddressPrefKeyMap.put("preference_headset_ptt1",
                "preference_headset_ptt1_address");
    }

    /**
     * The application context.
     */
    private final Context mContext;

    /**
     * A list of input event listeners that must be notified by this manager.
     */
    private final List<InputEventListener> mListeners;

    /**
     * The last button that was clicked by the user (and therefore, not yet received the ACTION_UP event).
     */
    private Action mPressedButton = null;

    /**
     * Enables/disables this manager functionality.
     */
    private boolean mEnabled = true;

    /**
     * Instance of this class.
     */
    private static InputManager sInstance;

    /**
     * Orders the queue by descending priority, so the head is the highest-priority override:
     * ALERT(2), then ENTRY_LIST(1), then RECENTS or EVENT_DETAILS(0). Equal priorities have no
     * defined order.
     */
    private static class OverriddenAddressPriorityComparator implements Comparator<OverriddenAddress> {
        @Override public int compare(OverriddenAddress o1, OverriddenAddress o2) {
            int o1Priority = o1.getOrigin().getPriority();
            int o2Priority = o2.getOrigin().getPriority();

            return Integer.compare(o2Priority, o1Priority);
        }
    }

    /**
     * A collection for all registered overridden addresses.
     */
    private final PriorityBlockingQueue<OverriddenAddress> mOverriddenAddresses =
            new PriorityBlockingQueue<>(2, new OverriddenAddressPriorityComparator());

    private InputManager() {
        mContext = MainApp.getInstance().getApplicationContext();

        // The synchronized wrapper covers single calls only. Loops over the list still take the
        // list's own lock, as the dispatch methods do.
        mListeners = Collections.synchronizedList(new ArrayList<InputEventListener>());
    }

    /**
     * Returns the instance of this InputManager.
     *
     * @return the InputManager instance.
     */
    public static InputManager getInstance() {
        // Created on the first call. MainApp must already have an instance, because the
        // constructor reads its application context.
        if (sInstance == null) {
            sInstance = new InputManager();
        }

        return sInstance;
    }

    /**
     * Handles device input events entrypoint.
     *
     * @param event the input event from device.
     */
    public void onKeyDown(final DeviceInputEvent event) {
        // The pressed-button lock also blocks key-downs from other sources until the key-up
        // arrives.
        if (!isEnabled() || mPressedButton != null) {
            return; // We are currently handling a button click already, or have been disabled.
        }

        AnalyticsWrapper.logDeviceEvent(event.getAction(), event.getSource());
        switch (event.getSource()) {
            case SOURCE_DEDICATED:
                handleDedicatedButtons(event);
                // Only dedicated and headset presses wake the screen.
                handleWakeLock();
                break;

            case SOURCE_CUSTOM:
                handleCustomButtons(event);
                break;

            case SOURCE_ACCESSORY:
                handleAccessoryButtons(event);
                break;

            case SOURCE_HEADSET:
                handleHeadsetEvent(event);
                handleWakeLock();
                break;

            default:
                // Nothing to be done.
                break;
        }

        // This is set after the handlers run, even when no handler acted, so a key-up is always
        // needed before the next key-down. While the handlers run, isDispatchButtonDown still
        // reports false.
        mPressedButton = event.getAction();
    }

    /**
     * Handles ACTION_UP for device events.
     *
     * @param event the input event from device.
     */
    public void onKeyUp(final DeviceInputEvent event) {
        final Action action = event.getAction();
        // PTT key-ups are forwarded only if they match the pressed button. An ALERT key-up clears
        // the lock without notifying listeners.
        switch (action) {
            case ACTION_PTT1:
            case ACTION_PTT2:
                onPttUp(event);
                break;

            case ACTION_ALERT:
                mPressedButton = null;
                break;

            default:
                // Nothing to be done.
                break;
        }
    }

    private void handleDedicatedButtons(final DeviceInputEvent event) {
        final Action action = event.getAction();
        switch (action) {
            case ACTION_PTT1:
                // Precedence: open the target conversation, else open recents, else pass the press
                // to listeners, but only when a conversation is already active.
                final String address = getRequiredAddressForDedicated();
                if (mustOpenConversation(address)) {
                    startConversationActivity(address);
                    logOneTouchPttUsed();

                } else if (mustOpenRecents()) {
                    openRecents();
                    logOneTouchPttUsed();

                } else {
                    if (ConversationControllerFactory.getInstance().isConversationActive()) {
                        triggerOnKeyDownListener(event);
                    }
                }
                break;

            case ACTION_ALERT:
                triggerOnKeyDownListener(event);
                break;

            default:
                // Nothing to be done.
                break;
        }
    }

    private void handleHeadsetEvent(DeviceInputEvent event) {
        final String address = getRequiredAddressForHeadset();
        if (mustOpenConversation(address)) {
            startConversationActivity(address);
            logHeadsetPttUsed();

        } else if (mustOpenRecentsHeadset()) {
            openRecents();
            logHeadsetPttUsed();

        } else if (ConversationControllerFactory.getInstance().isConversationActive()) {
            triggerOnKeyDownListener(event);
        }
    }

    private void logOneTouchPttUsed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String homeScreenShortcutsPreference = prefs.getString("preference_dedicated_ptt1", "preference_dedicated_recents");
        String securityPreference = prefs.getString("preference_locked_level", "preference_locked_level_semi_locked");

        // Usage is logged only when no override is registered or the shortcut preference is
        // disabled. Presses that follow an override are not counted here.
        if (mOverriddenAddresses.isEmpty() || homeScreenShortcutsPreference.equals("preference_dedicated_disabled")) {
            EventSource.ButtonShortcutsSecurityLevelSource securityLevelSource = EventSource.ButtonShortcutsSecurityLevelSource.getByStringConstant(securityPreference);
            EventSource.ButtonShortcutsPreferenceSource shortcutsPreferenceSource = EventSource.ButtonShortcutsPreferenceSource.getByStringConstant(homeScreenShortcutsPreference);

            AnalyticsWrapper.logOneTouchPttUsed(securityLevelSource, shortcutsPreferenceSource);
        }
    }

    private void logHeadsetPttUsed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String headsetPreference = prefs.getString("preference_headset_ptt1", "preference_headset_recents");
        String securityPreference = prefs.getString("preference_locked_level", "preference_locked_level_semi_locked");

        if (mOverriddenAddresses.isEmpty() || headsetPreference.equals("preference_headset_disabled")) {
            EventSource.ButtonShortcutsSecurityLevelSource securityLevelSource = EventSource.ButtonShortcutsSecurityLevelSource.getByStringConstant(securityPreference);
            EventSource.ButtonShortcutsPreferenceSource shortcutsPreferenceSource = EventSource.ButtonShortcutsPreferenceSource.getByStringConstant(headsetPreference);

            AnalyticsWrapper.logHeadsetPttUsed(securityLevelSource, shortcutsPreferenceSource);
        }
    }

    private boolean mustOpenConversation(final String address) {
        final ConversationControllerFactory factory = ConversationControllerFactory.getInstance();
        // A null or empty address never opens a conversation. Neither does an address that is
        // already visible or any active conversation.
        return !TextUtils.isEmpty(address)
                && !factory.isConversationVisible(address)
                && !factory.isConversationActive();
    }

    private boolean mustOpenRecents() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // An unset preference counts as recents. Recents opens only with no dispatch call, and
        // then only if the screen is off or no conversation is active.
        return prefs.getString("preference_dedicated_ptt1", "preference_dedicated_recents")
                .equals("preference_dedicated_recents")
                && !PttUtils.isDispatchCallActive()
                && (!PowerManagerUtils.isScreenOn()
                || !ConversationControllerFactory.getInstance().isConversationActive());
    }

    private boolean mustOpenRecentsHeadset() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("preference_headset_ptt1", "preference_headset_recents")
                .equals("preference_headset_recents")
                && !PttUtils.isDispatchCallActive()
                && (!PowerManagerUtils.isScreenOn()
                || !ConversationControllerFactory.getInstance().isConversationActive());
    }

    private void openRecents() {
        Intent openRecents = new Intent(mContext, MainActivity.class);
        // NEW_TASK is required when starting from the application context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity, which receives the intent through
        // onNewIntent.
        openRecents.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openRecents.putExtra("show_recents", true);

        mContext.startActivity(openRecents);
    }

    private String getRequiredAddressForDedicated() {
        String address = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String pttAddress = null;
        // Only the group, talkgroup and contacts choices read a stored address, and last_caller
        // asks the database. Recents, disabled or unknown values leave pttAddress null.
        final String ptt = prefs.getString("preference_dedicated_ptt1", "preference_dedicated_recents");
        switch (ptt) {
            case "preference_dedicated_group":
            case "preference_dedicated_talkgroup":
            case "preference_dedicated_contacts":
                pttAddress = prefs.getString(getAddressPrefKey("preference_dedicated_ptt1"), null);
                break;

            case "preference_dedicated_last_caller":
                pttAddress = getLastCallerAddress();
                break;
        }

        // A registered override always wins, even when lock settings make getOverriddenAddress
        // return null. The configured address is then not used as a fallback.
        if (!mOverriddenAddresses.isEmpty()) {
            address = getOverriddenAddress();
        } else if (!ConversationControllerFactory.getInstance().isConversationActive() && pttAddress != null) {
            address = pttAddress;
        }

        return address;
    }

    private String getRequiredAddressForAccessory() {
        String lastCaller = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String ptt1 = prefs.getString("preference_voice_responder_ptt1", "preference_ptt_voice_responder_basic");
        if (ptt1.equals("preference_ptt_voice_responder_last_caller")) {
            lastCaller = getLastCallerAddress();
        }

        String address = null;
        // The head is read directly, without the lock-level check in getOverriddenAddress. ALERT
        // has the top priority, so it is the head whenever it is registered.
        OverriddenAddress peek = mOverriddenAddresses.peek();
        if (peek != null && peek.getOrigin() == OverriddenOrigin.ALERT) {
            address = peek.getAddress();
        } else if (lastCaller != null) {
            address = lastCaller;
        }

        return address;
    }

    private String getRequiredAddressForHeadset() {
        String address = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String pttAddress = null;
        // Here an unset preference reads as disabled, which yields no configured address. The
        // recents and logging checks read it as recents.
        final String ptt = prefs.getString("preference_headset_ptt1", "preference_headset_disabled");
        switch (ptt) {
            case "preference_headset_group":
            case "preference_headset_talkgroup":
            case "preference_headset_contacts":
                pttAddress = prefs.getString(getAddressPrefKey("preference_headset_ptt1"), null);
                break;

            case "preference_headset_last_caller":
                pttAddress = getLastCallerAddress();
                break;
        }

        if (!mOverriddenAddresses.isEmpty()) {
            address = getOverriddenAddress();
        } else if (!ConversationControllerFactory.getInstance().isConversationActive() && pttAddress != null) {
            address = pttAddress;
        }

        return address;
    }

    private String getLastCallerAddress() {
        final ConversationDAO conversationDAO = new ConversationDAO();
        final Conversation lastCaller = conversationDAO.getLastCaller(mContext);

        String address = null;
        // A conversation with an empty address counts as no last caller.
        if (lastCaller != null && !TextUtils.isEmpty(lastCaller.getAddress())) {
            address = lastCaller.getAddress();
        }
        return address;
    }

    private void handleAccessoryButtons(final DeviceInputEvent event) {
        final Action action = event.getAction();
        switch (action) {
            case ACTION_PTT1:
                final String address = getRequiredAddressForAccessory();
                if (mustOpenConversation(address)) {
                    startConversationActivity(address);
                } else if (MainApp.getInstance().isAppInForeground()) {
                    triggerOnKeyDownListener(event);
                }
                break;

            case ACTION_PTT2:
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                final String pttAddress = prefs.getString("preference_secondary_ptt_address", null);
                if (!TextUtils.isEmpty(pttAddress)) {
                    // A press on the conversation that is already active goes to listeners. Any
                    // other address opens its conversation unless a dispatch call is in progress.
                    if (pttAddress.equals(ConversationControllerFactory.getInstance().getCurrentActiveAddress())) {
                        triggerOnKeyDownListener(event);

                    } else if (!PttUtils.isDispatchCallActive()) {
                        startConversationActivity(pttAddress);
                    } else {
                        PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
                        PttErrorMessage.showErrorMessageFromApp(mContext,
                                PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                    }
                } else {
                    PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
                    PttErrorMessage.showErrorMessageFromApp(mContext,
                            PttErrorType.MESSAGE_SECONDARY_PTT_NOT_CONFIGURED);
                }
                break;

            case ACTION_ALERT:
                triggerOnKeyDownListener(event);
                break;

            default:
                // Nothing to be done.
                break;
        }
    }

    private void handleCustomButtons(final DeviceInputEvent event) {
        final Action action = event.getAction();
        switch (action) {
            case ACTION_PTT1:
                // The override is null when none is registered or the lock level blocks it. In
                // either case the press goes to listeners.
                final String address = getOverriddenAddress();
                if (address != null && !ConversationControllerFactory.getInstance().isConversationVisible(address)) {
                    startConversationActivity(address);

                } else {
                    triggerOnKeyDownListener(event);
                }
                break;

            case ACTION_ALERT:
                triggerOnKeyDownListener(event);
                break;

            default:
                // Nothing to be done.
                break;
        }
    }

    /**
     * Triggers an onKeyDown event to the appropriate listener.
     *
     * @param event the input event related to this event.
     */
    private void triggerOnKeyDownListener(final DeviceInputEvent event) {
        // In case of an alert, the notification needs to be dismissed.
        dismissCallAlert();

        // The most recently registered listener is asked first. The first listener that returns
        // true stops the walk.
        synchronized (mListeners) {
            // Walk the listeners from the most recently registered one.
            for (int i = mListeners.size() - 1; i >= 0; --i) {
                final InputEventListener listener = mListeners.get(i);

                // A listener returning true consumes the event; otherwise the next one is asked.
                if (listener.onKeyDown(event)) {
                    break;
                }
            }
        }
    }

    private void startConversationActivity(final String address) {
        // In case of an alert, the notification needs to be dismissed.
        dismissCallAlert();

        final Intent newIntent = new Intent(mContext, ConversationActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("address", address);
        // Whether a call may start is decided once, at launch time, from the current lock state.
        newIntent.putExtra("CAN_START_CALL", canStartCall());
        mContext.startActivity(newIntent);
    }

    public boolean isDispatchButtonDown() {
        // True from a PTT key-down until its matching key-up, or until an ALERT key-up clears it.
        return Action.ACTION_PTT1.equals(mPressedButton) || Action.ACTION_PTT2.equals(mPressedButton);
    }

    /**
     * Sends ACTION_UP to the transmitting listener and unlocks to receive another event from device inputs.
     *
     * @param event the input event from device.
     */
    private void onPttUp(final DeviceInputEvent event) {
        // A key-up for an action other than the pressed one is ignored and does not release the
        // lock.
        if (event.getAction() == mPressedButton) {
            mPressedButton = null;
        } else {
            return;
        }

        synchronized (mListeners) {
            for (int i = mListeners.size() - 1; i >= 0; --i) {
                final InputEventListener listener = mListeners.get(i);

                // Key-ups go to listeners in the same newest-first order as key-downs.
                if (listener.onKeyUp(event)) {
                    break;
                }
            }
        }
    }

    /**
     * Sends a request to close the incoming call alert, once user decides to do an one touch PTT.
     */
    private void dismissCallAlert() {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.sendBroadcast(new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT"));
    }

    /**
     * Retrieves the address that must be used by the buttons instead of their configured one.
     *
     * @return the overridden address OR null if overridden address has been blocked by phone status or preferences.
     */
    private String getOverriddenAddress() {
        final OverriddenAddress overriddenAddress = mOverriddenAddresses.isEmpty() ?
                null : mOverriddenAddresses.peek();
        String address = null;

        if (overriddenAddress != null) {
            final KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // The override is returned when the lock level is unlocked, when its origin is
                // ALERT, or when the keyguard is not restricting input. Without a KeyguardManager
                // it is never returned.
                if (matchLockSetting("preference_locked_level_unlocked")
                        || overriddenAddress.getOrigin() == OverriddenOrigin.ALERT
                        || !keyguardManager.inKeyguardRestrictedInputMode()) {
                    address = overriddenAddress.getAddress();
                }
            }
        }

        return address;
    }

    /**
     * Registers an address that the buttons must use instead of their configured one.
     *
     * @param overriddenAddress the overriding address.
     */
    public void setOverriddenAddress(final OverriddenAddress overriddenAddress) {
        boolean insert = true;

        // Overwrite the address already registered for this origin, if any.
        for (final OverriddenAddress address : mOverriddenAddresses) {
            if (address.getOrigin() == overriddenAddress.getOrigin()) {
                address.setAddress(overriddenAddress.getAddress());
                insert = false;

                break;
            }
        }

        if (insert) {
            mOverriddenAddresses.put(overriddenAddress);
        }
    }

    /**
     * Clear overridden addresses from given origin.
     *
     * @param origin the origin whose addresses are cleared.
     */
    public void clearOverriddenAddressFrom(final OverriddenOrigin origin) {
        final Iterator<OverriddenAddress> iterator = mOverriddenAddresses.iterator();
        while (iterator.hasNext()) {
            final OverriddenAddress address = iterator.next();
            if (address.getOrigin() == origin) {
                // PriorityBlockingQueue iterators support remove. This drops every entry with the
                // given origin.
                iterator.remove();
            }
        }
    }

    /**
     * Registers an object to receive device input events.
     *
     * @param listener the instance of the object that will receive events.
     */
    public void registerInputEventListener(final InputEventListener listener) {
        synchronized (mListeners) {
            // A listener registered twice is kept once and keeps its original position in the
            // dispatch order.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Unregisters an object from receiving device input events.
     *
     * @param listener the instance of the object that will be unregistered.
     */
    public void unregisterInputEventListener(final InputEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Provides common logic to determine address preference key for a given PTT preference key.
     *
     * @param pttPreferenceKey the PTT preference key used to determine an address key.
     * @return an address preference key OR null if given parameter was not a PTT preference.
     */
    public static String getAddressPrefKey(final String pttPreferenceKey) {
        return sAddressPrefKeyMap.get(pttPreferenceKey);
    }

    /**
     * Checks if this device has a dedicated PTT button.
     *
     * @return true if the device has a dedicated PTT button.
     */
    public boolean hasDedicatedPttButton() {
        boolean pttButtonToUse = false;

        if (mContext.getResources().getBoolean(R.bool.use_native_ptt_key)) {
            try {
                // KEYCODE_PTT is looked up at runtime, so a platform without it throws here and
                // falls through to the preference. A value of -1 counts as absent.
                final Class clazz = Class.forName(KeyEvent.class.getName());
                final Field field = clazz.getField("KEYCODE_PTT");
                final int keyCode = field.getInt(null);

                pttButtonToUse = keyCode != -1;
            } catch (final Exception e) {
                OLog.d(TAG, "Couldn't find PTT key by searching for KEYCODE_PTT");
            }
        }

        if (!pttButtonToUse) {
            final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            pttButtonToUse = defaultPrefs.getBoolean("preference_has_dedicated_ptt_button", false);
        }

        return pttButtonToUse;
    }

    /**
     * Checks if the current status of the InputManager is valid for a key_down event.
     *
     * @return true if this class can receive a KEY_DOWN event.
     */
    public boolean canHandleKeyDown() {
        // True when an override is registered or at least one listener exists, even if the
        // override is blocked by lock settings.
        return !mOverriddenAddresses.isEmpty() || !mListeners.isEmpty();
    }

    /**
     * Enables/disables this class functionality for device inputs.
     *
     * @param enabled true to enable the class, false to disable it.
     */
    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Retrieves if this class is enabled or not.
     * @return true if it's enabled, false otherwise.
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Inspects parameters and define if a call can be started from this class.
     *
     * @return true if a call can be started from this class.
     */
    private boolean canStartCall() {
        // Only the "locked" level blocks calls, and only while the keyguard restricts input.
        // Without a KeyguardManager no call may start.
        boolean isLockedOnly = matchLockSetting("preference_locked_level_locked");

        final KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null
                && (!isLockedOnly || !keyguardManager.inKeyguardRestrictedInputMode());
    }

    /**
     * Tests whether a given string value equals to the security preference read from preferences file.
     *
     * @param settingValue the string to be compared to the security preference.
     * @return true if preference value matches the value of the string passed in parameter.
     */
    private boolean matchLockSetting(final String settingValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // An unset preference counts as semi_locked.
        return prefs
                .getString("preference_locked_level", "preference_locked_level_semi_locked")
                .equals(settingValue);
    }

    /**
     * Briefly acquires a full wake lock so that the screen turns on.
     */
    private void handleWakeLock() {
        final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            int flags = PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;

            final PowerManager.WakeLock wakeLock = pm.newWakeLock(flags, TAG);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE keeps it on
            // for the normal timeout, so the lock can be released at once.
            wakeLock.acquire();
            wakeLock.release();
        }
    }
}
