/*
 * Static helpers that the PTT screens call before acting on an address. They validate private,
 * talk-group and crowd addresses, block actions when data roaming is not allowed, read the
 * foreground call from the app's IP dispatch, and work out which key triggers PTT. The
 * conversation and call-alert entry points follow the same order: roaming check, then address
 * validation, then either launching a UI or showing an error with a NACK tone. Call lookups all go
 * through MainApp's dispatch, its foreground call and that call's connection, and any null along
 * that chain means no call. The only mutable state is the cached native PTT key code and the PTT
 * key preference, which reading it may rewrite.
 */
package com.motorola.ptt.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.CallAlertDialog;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for PTT calls, conversations, addresses and PTT keys.
 */
public class PttUtils {
    private static final String TAG = "PttUtils";
    /**
     * Cache for getNativePttKeyCode. KEYCODE_UNKNOWN means not yet resolved, and -1 is cached when
     * no native key is available, so later calls return the stored value without repeating the
     * lookup.
     */
    private static int sNativePttKeyCode = KeyEvent.KEYCODE_UNKNOWN;

    /**
     * {@code int}: {@code 0x00000000} Default conversation options.
     */
    public static final int DEFAULT = 0;

    /**
     * {@code int}: {@code 0x00000001} Show the Dispatch bar on activity open.
     */
    public static final int SHOW_DISPATCH_BAR = 0x00000001;

    /**
     * {@code int}: {@code 0x00000002} Enable the message bar on activity open.
     */
    public static final int SHOW_MESSAGE_BAR  = 0x00000002;

    /**
     * Source-retained marker for int parameters that carry the option bits above; it has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConversationOptions {}

    /** Open a conversation with the given address. */
    public static boolean openConversation(Context c, String address) {
        // Uses no options and asks that back navigation return to the main activity.
        return openConversation(c, address, DEFAULT, true);
    }

    /** Open a conversation with the given address; forceBackToConversation
     * tells whether going back should return to the main activity.
     */
    public static boolean openConversation(Context c, String address, @ConversationOptions int options, boolean forceBackToConversation) {
        // The roaming check runs first and opens its own dialog when it blocks, so no
        // invalid-address error is shown in that case.
        if (stopDueToDataRoaming(c)) {
            return false;
        }

        // Crowd addresses are accepted here as well as private and group ones, whereas
        // showCallAlertDialog accepts only target addresses.
        if (!isValidTargetAddress(address) && !isValidCrowdAddress(address)){
            OLog.w(TAG, "openConversation, invalid target address");
            PttErrorMessage.showErrorMessageFromApp(c, PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
            return false;
        }
        // NEW_TASK is set because the given Context need not be an Activity. The boolean parameter
        // travels under the main-activity extra key, so ConversationActivity must read it by that
        // name.
        Intent intent = new Intent(c, ConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("address", address);
        intent.putExtra("extra_conversation_options", options);
        intent.putExtra("extra_force_back_to_main_activity", forceBackToConversation);
        c.startActivity(intent);
        return true;
    }

    /**
     * Reports the foreground call's state only when that call concerns the given address. A
     * different address, or a full-duplex call while checkFullDuplex is set, gives
     * IDLE_OR_DISCONNECTED. A null address, or a call with no connection address, skips the match
     * and returns any foreground call's state. Example: with a foreground call to "#5", asking for
     * "#7" gives IDLE_OR_DISCONNECTED, while asking for "#5" gives the call's own state.
     */
    public static DispatchCall.State getCallState(String address, boolean checkFullDuplex) {
        DispatchCall.State cs = DispatchCall.State.IDLE_OR_DISCONNECTED;
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        if (ipDispatch != null) {
            DispatchCall call = ipDispatch.getForegroundDispatchCall();
            if (call != null) {
                String dispatchAddress;
                DispatchConnection connection = call.getConnection();
                if (connection != null) {
                    dispatchAddress = connection.getAddress();
                } else {
                    dispatchAddress = null;
                }
                if (address != null && dispatchAddress != null && (!address.equals(dispatchAddress) ||
                        (ipDispatch.getForegroundDispatchCall().isFullDuplex() && checkFullDuplex)))
                    return cs;
                cs = call.getState();
            }
        }
        return cs;
    }

    /**
     * Same lookup with the full-duplex exclusion switched on.
     */
    public static DispatchCall.State getCallState(String address) {
        return getCallState(address, true);
    }

    /**
     * Normalizes a bare group id to the '#' form, so "12" opens "#12". Null or empty input does
     * nothing, and openConversation's success result is discarded.
     */
    public static void openGroupConversation(Context c, String group) {
        if (!TextUtils.isEmpty(group)) {
            if (!group.startsWith("#")) {
                group = "#" + group;
            }
            openConversation(c, group);
        }
    }

    /**
     * Show callAlert dialog
     * @param c Context
     * @param callAddress Address to send the call alert to
     */
    public static Dialog showCallAlertDialog(Context c, String callAddress) {
        if (stopDueToDataRoaming(c)) {
            return null;
        }

        // Only private and group addresses pass here; crowd addresses are rejected.
        if (!isValidTargetAddress(callAddress)){
            OLog.w(TAG, "showCallAlertDialog, invalid target address");
            PttErrorMessage.showErrorMessageFromApp(c, PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
            return null;
        }

        // Show dialog only if not in other call
        if (!isDispatchCallActive()) {
            Dialog dialog = new CallAlertDialog(c, callAddress);
            dialog.show();
            return dialog;
        } else {
            OLog.w(TAG, "showCallAlertDialog, ignoring dial request because another call is active");
            Toast.makeText(c, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
        }

        // Null means the request was blocked by roaming, the address was invalid, or a call was
        // already in progress, so callers must handle null.
        return null;
    }

    /**
     * Sends an explicit broadcast with the join action to MainReceiver. The address extra is added
     * only for a non-empty name, after prefixing '#'. An empty name therefore sends the action
     * with no address.
     */
    public static void joinGroup(Context c, String groupName){
        Intent i = new Intent("com.motorola.ptt.JOIN_TALKGROUP");
        i.setClass(c, MainReceiver.class);
        if (!TextUtils.isEmpty(groupName)) {
            if (!groupName.startsWith("#")){
                groupName = "#" + groupName;
            }
            i.putExtra("address", groupName);
        }
        c.sendBroadcast(i);
    }

    /**
     * Builds a group address from the stored talk-group id, for example id 7 gives "#7". The
     * number is not range-checked here.
     */
    public static String getTalkGroupAddress(Context c) {
        NdmSettings cfgSetting = NdmSettings.getInstance(c);
        int talkgroupId = cfgSetting.getInt(NdmSettings.WIFI_PTT_TALKGROUPID);
        return "#" + talkgroupId;
    }

    /**
     * Returns the current talker of a live group call in fully qualified form. A talker id with no
     * urban part is prefixed with the device's own urban id and '*', so talker "45" becomes the
     * own urban id followed by "*45". Returns null when there is no dispatch, no foreground call,
     * or the connection is not a live group connection.
     */
    public static String getTgTalkerId() {
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        if (ipDispatch != null) {
            DispatchCall foregroundDispatchCall = ipDispatch.getForegroundDispatchCall();
            if (foregroundDispatchCall != null) {
                DispatchConnection connection = foregroundDispatchCall.getConnection();
                if (connection instanceof GroupCallConnection && connection.isAlive()) {
                    String talkerId = ((GroupCallConnection) connection).getTalkerId();
                    if (!DispatchNumberUtils.isUrbanPresent(talkerId)) {
                        talkerId = DispatchNumberUtils.getOwnUrbanId() + "*" + talkerId;
                    }
                    return talkerId;
                }
            }
        }
        return null;
    }
    /**
     * Return whether or not there is a dispatch call active
     * @return {@code true} if there is a call on dispatch server, {@code false} otherwise.
     */
    public static boolean isDispatchCallActive() {
        // Reads the ipDispatch field directly. Any dispatch state other than IDLE counts as an
        // active call.
        Dispatch dispatch = MainApp.getInstance().ipDispatch;
        return dispatch != null && dispatch.getDispatchState() != Dispatch.DispatchState.IDLE;
    }

    /**
     * Return true if the given event would be used by one of the PTT Buttons
     *
     * @return true if keyEvent would be used to trigger ptt
     */
    public static boolean isPttKeycode(int keyCode, Context c) {
        // The device-specific key is checked first; otherwise the key code must match the stored
        // preference. A volume-up press also counts when the preference is volume down, so with
        // that setting either volume key triggers PTT. On a device with a dedicated PTT button the
        // preference is null, and only the device-specific check can match.
        boolean retVal = false;
        retVal = isValidThirdDeviceKeyCode(keyCode);
        if (!retVal) {
            String pttKey = getPreferredPttKeyCode(c);
            if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
                retVal = Integer.toString(KeyEvent.KEYCODE_VOLUME_DOWN).equals(pttKey);
            } else {
                retVal = Integer.toString(keyCode).equals(pttKey);
            }
        }
        return retVal;
    }

    /**
     * Check for valid Manufacturer, Model and PTT Key Code
     * @return if is a valid set of Manufacturer, Model and PTT Key Code
     */
    private static boolean isValidThirdDeviceKeyCode (int keyCode) {
        // Matches only one manufacturer and model pair, compared case-insensitively, and on that
        // device only key code 27.
        return Build.MANUFACTURER.equalsIgnoreCase("BullittGroupLimited")
                && Build.MODEL.equalsIgnoreCase("S30")
                && keyCode == 27;
    }

    /**
     * Return the value of {@link KeyEvent#KEYCODE_PTT}, or
     * -1 if this value is unavailable
     *
     * @return the key code
     */
    @Deprecated
    public static int getNativePttKeyCode(Context context) {
        // Returns the cached result, including a cached -1, without reading resources again.
        if (sNativePttKeyCode != KeyEvent.KEYCODE_UNKNOWN) {
            return sNativePttKeyCode;
        }

        // The use_native_ptt_key resource turns the lookup off, and -1 is cached so later calls
        // skip it.
        if (!context.getResources().getBoolean(R.bool.use_native_ptt_key)) {
            OLog.e(TAG, "getNativePttKeyCode, ptt key is not available for use");
            sNativePttKeyCode = -1;
            return -1;
        }

        int keycode = -1;
        try {
            // KEYCODE_PTT is read by reflection because the field may not exist on the running
            // platform. Any failure leaves -1, which is then cached.
            keycode = KeyEvent.class.getField("KEYCODE_PTT").getInt(null);

        } catch (Exception ex) {
            OLog.e(TAG, "getNativePttKeyCode, ptt key not available on this device");
        }
        sNativePttKeyCode = keycode;
        return keycode;
    }


    /**
     * Returns the preferred key as a decimal key-code string, defaulting to volume down when
     * nothing is stored. Returns null when the device has a dedicated PTT button.
     */
    public static String getPreferredPttKeyCode(Context c) {
        InputManager inputManager = InputManager.getInstance();

        if (!inputManager.hasDedicatedPttButton()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
            String pttKeyCode = sp.getString("preferences_ptt_key", String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN));

            // A stored volume up key is replaced by volume down
            if (pttKeyCode.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
                // The rewritten value is saved with apply, which commits asynchronously. The value
                // returned below is already the volume-down code either way.
                pttKeyCode = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("preferences_ptt_key", pttKeyCode);
                editor.apply();
            }

            return pttKeyCode;
        }

        return null;
    }

    /**
     * Maps the preferred key code to its label through two resource arrays that are matched by
     * index. The arrays must therefore stay in the same order, and the label array must be at
     * least as long as the value array. The result is null when the preferred code is not listed
     * or the device has a dedicated PTT button, because the map holds no null key.
     */
    public static String getPreferredPttKeyName(Context c) {
        Map<String, String> keyMap = new HashMap<String, String>();
        if (keyMap.isEmpty()) {
            String[] keys = c.getResources().getStringArray(R.array.preferences_ptt_key_values);
            String[] values = c.getResources().getStringArray(R.array.preferences_ptt_key_labels);

            for (int i = 0; i < keys.length; i++) {
                keyMap.put(keys[i], values[i]);
            }
        }

        String selectedKeyId = getPreferredPttKeyCode(c);
        return keyMap.get(selectedKeyId);
    }

    /**
     * Get Key Name using the key code
     * @param key to return the name
     * @return if it has a name return it, else, return ""
     */
    public static String getPttKeyNameFromKeyCode(Context context, String key) {

        // Volume up is mapped to volume down before the lookup, just as the stored preference is
        // rewritten, so both codes give the volume-down label. key must be non-null.
        if (key.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
            key = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
        }

        String[] keys = context.getResources().getStringArray(R.array.preferences_ptt_key_values);
        String[] values = context.getResources().getStringArray(R.array.preferences_ptt_key_labels);
        int pos = -1;

        // Linear search over the value array; the first matching index selects the label at the
        // same position.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                pos = i;
                break;
            }
        }
        if (-1 != pos) {
            return values[pos];
        }
        return "";
    }

    /**
     * Falls back to "0" when there is no current account.
     */
    public static String getNdmAccountTgId() {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        return account != null ? account.getTalkgroup() : "0";
    }

    /**
     * Validates an input to a valid group number
     * @return true if valid
     */
    public static boolean isValidGroupNumber(String number) {
        // Requires the talk-group feature to be on, a non-null value and a leading '#'. The rest
        // must parse as an int from 1 to 255. For example, "#12" is valid, "#0" and "#256" are
        // not, and "#ab" fails to parse, which is logged and gives false.
        if (!MainApp.isTalkGroupFeatureOn() || number == null || number.length() < 1 ||
                number.charAt(0) != '#') {
            return false;
        } else {
            String groupId = number.substring(1);
            try {
            int id = Integer.parseInt(groupId);
            // Talk group ids range from 1 to 255
            if(id > 0 && id < 256){
               return true;
            }
            } catch (NumberFormatException nfe){
                OLog.e(TAG, nfe.getMessage());
            }
        }
        return false;
    }

    /**
     * Validates whether it is in a valid format
     * of a private PTT address
     * @return true if address is in valid format
     */
    public static boolean isValidPttAddress(String number) {
        boolean retVal = false;

        if (!TextUtils.isEmpty(number)) {
            // The number is normalized to dispatch form before the UFMI check, so the amended
            // string is validated, not the one typed.
            number = DispatchNumberUtils.amendNumberToDispatchNumber(number);
            retVal = DispatchNumberUtils.isValidUfmi(number);
        }
        return retVal;
    }

    /**
     * Decides by the first character. A '#' address goes through group validation, and only while
     * the talk-group feature is on. Any other address is normalized and checked as a UFMI. Null or
     * empty input gives false.
     */
    public static boolean isValidTargetAddress(String address) {
        boolean retVal = false;
        if (address != null && address.length() >= 1) {
            if (address.charAt(0) == '#') {
                // Group address
                if (MainApp.isTalkGroupFeatureOn()) {
                    retVal = isValidGroupNumber(address);
                }
            } else {
                // Private address
                address = DispatchNumberUtils.amendNumberToDispatchNumber(address);
                retVal = DispatchNumberUtils.isValidUfmi(address);
            }
        }
        return retVal;
    }

    /**
     * Defaults to true, so roaming use is allowed when no preference has been stored.
     */
    public static boolean isApplicationDataRoamingEnabled(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPrefs.getBoolean(
                "preferences_data_roaming_flag", true);
    }

    /**
     * Blocks only when the device reports data roaming and the user has disabled roaming in the
     * app. As a side effect it launches DialogActivity with the roaming-disabled type passed as
     * the enum ordinal, so callers should simply stop when it returns true.
     */
    public static boolean stopDueToDataRoaming(Context context){
        if (MainApp.getISSTDataRoaming()
                && !isApplicationDataRoamingEnabled(context) ) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("extra_dialog_type", DialogActivity.DialogType.DATA_ROAMING_DISABLED.ordinal());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Validation of crowd address
     * @param userName
     * @return true if the provided address is in a correct format
     */
    public static boolean isValidCrowdAddress(String userName) {
        if (!TextUtils.isEmpty(userName)) {
            // Accepts five hyphen-separated groups of 8, 4, 4, 4 and 12 letters or digits, in any
            // case. Letters beyond a to f are allowed, so this checks only the shape. The pattern
            // is compiled on every call.
            Pattern pattern = Pattern.compile(
                    "^[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12}$",
                    Pattern.CASE_INSENSITIVE);
            Matcher m = pattern.matcher(userName);
            return m.matches();
        }
        return false;
    }

    /**
     * The checks run in the order private, talk group, crowd, and the first match wins. Anything
     * else is Invalid.
     */
    public static AddressType getAddressType(String address) {
        AddressType result = AddressType.Invalid;
        if ( isValidPttAddress(address) ){
            result = AddressType.Private;
        } else if ( isValidGroupNumber(address) ) {
            result = AddressType.TalkGroup;
        } else if ( isValidCrowdAddress(address) ) {
            result = AddressType.Crowd;
        }
        return result;
    }

    /**
     * Indicate if there is an active call with the given address.
     *
     * @param address Private Alias or Talk Group number
     * @return {@code true} if there is an active call with the given address, {@code false} otherwise.
     */
    public static boolean isDispatchCallActive(String address) {
        // Exact, case-sensitive comparison with the current call's address. When there is no
        // active call that address is null, so the result is false.
        return address != null && address.equals(getCurrentCallAddress());
    }

    /**
     * Retrieve address of current call.
     *
     * @return Address of current call. Returns {@code null} if there is no active call.
     */
    public static String getCurrentCallAddress() {
        String address = null;
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        if (ipDispatch != null) {
            DispatchCall call = ipDispatch.getForegroundDispatchCall();
            if (call != null) {
                DispatchConnection connection = call.getConnection();
                // A call that is idle or disconnected, or that has no connection, is treated as no
                // call.
                if (call.getState() != DispatchCall.State.IDLE_OR_DISCONNECTED && connection != null) {
                    address = connection.getAddress();
                }
            }
        }
        return address;
    }

    /**
     * Retrieve a quoted LIKE mask matching the addresses of the own fleet.
     *
     * @return Mask of the form '&lt;fleet&gt;*_%'
     */
    public static String getFleetMask() {
        // Example: dispatch id "1*22*333" has fleet "1*22", which gives the quoted mask '1*22*_%'.
        // In SQL LIKE this matches any address of that fleet with at least one character after the
        // star. The IP dispatch must exist.
        StringBuilder mask = new StringBuilder();
        mask.append('\'').append(getFleet(MainApp.getInstance().getIpDispatch().getDispatchId())).append("*_%'");
        return mask.toString();
    }

    /**
     * Validates the address is the same fleet as the current device dispatch id
     * @return true or false
     */
    public static boolean isSameFleet(String address) {
        boolean retVal = false;
        // Both addresses are cut to the part before their last '*', the other address after
        // dispatch normalization. An invalid private address is never counted as the same fleet.
        if (isValidPttAddress(address)) {
            String myFleet = getFleet(MainApp.getInstance().getIpDispatch().getDispatchId());
            String otherFleet = getFleet(DispatchNumberUtils.amendNumberToDispatchNumber(address));
            if (myFleet.equals(otherFleet)) {
                retVal = true;
            }
        }
        return retVal;
    }

    private static String getFleet(String address) {
        // Returns everything before the last '*', for example "1*22*333" gives "1*22". The address
        // must contain a '*', since lastIndexOf gives -1 otherwise and substring then throws.
        int indexStar = address.lastIndexOf('*');
        return address.substring(0, indexStar);
    }
}
