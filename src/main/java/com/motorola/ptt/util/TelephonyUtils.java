/*
 * Guards reads from the platform TelephonyManager. Each getter first checks the app's telephony
 * permission through PermissionManager, logs and returns a default when it is missing, and
 * otherwise fetches the system service and reads one value. The defaults are UNKNOWN constants for
 * int values and "" for most text values. Null results from the platform are mostly replaced by
 * "", so callers can often skip null checks. The class holds no state, so the getters can be
 * called in any order.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

import java.util.Objects;

public final class TelephonyUtils {

    private static final String TAG = "TelephonyUtils";

    /**
     * Only "55" maps to an ISO code, "BR"; every other code returns null. countryCode must be
     * non-null, since equals is called on it.
     */
    public static String getIsoCountryCode(String countryCode){
        // basicaly we need the iso country code for brazil and change nothing otherwise.
        String isoCountryCode = null ;

        if(countryCode.equals("55"))
            isoCountryCode = "BR" ;

        return isoCountryCode ;

    }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getNetworkType()
     */
    public static int getNetworkType(Context context) {
        // Stays NETWORK_TYPE_UNKNOWN when permission is missing or the service is unavailable.
        int netnum = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                netnum = tm.getNetworkType();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible get network type.");
        }
        return netnum;
    }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getNetworkOperatorName()
     */
    public static String getNetworkOperatorName(Context context) {
        String opName = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                opName = tm.getNetworkOperatorName();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible get network operator name.");
        }
        // A null from the platform becomes "", the same result as when permission is denied.
        return opName != null ? opName : "";
    }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getNetworkOperator()
     */
     public static String getNetworkOperator(Context context) {
         String networkOperator = "";
         if (PermissionManager.hasTelephonyPermission(context)) {
             TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
             if (tm != null) {
                 networkOperator = tm.getNetworkOperator();
             }
         } else {
             OLog.v(TAG, "Telephony permission denied. It's not possible to get Network Operator.");
         }
         // The operator string is passed on unparsed, with the same "" fallback for missing
         // permission, missing service or a null value.
         return networkOperator != null ? networkOperator : "";
     }
     /**
     * A utility method for accessing an android.telephony.TelephonyManager.getSimSerialNumber()
     */
     public static String getSimSerialNumber(Context context) {
        String simSerialNumber = "";
        if (PermissionManager.hasTelephonyPermission(context)) {

            // Unlike the other getters, a missing service throws NullPointerException through
            // requireNonNull instead of falling back to "".
            TelephonyManager tm = (TelephonyManager) Objects.requireNonNull(context.getSystemService(Context.TELEPHONY_SERVICE));
            simSerialNumber = tm.getSimSerialNumber();

        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible validate Sim Serial Number.");
        }
        return simSerialNumber != null ? simSerialNumber : "";
     }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getSimState()
     */
    public static int getSimState(Context context) {
        // SIM_STATE_UNKNOWN is returned when permission is missing or no service is available.
        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simState = tm.getSimState();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible validate Sim State.");
        }
        return simState;
    }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getSimOperator()
     */
    public static String getSimOperator(Context context) {
        // Every failure path returns "" rather than null.
        String simOperator = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simOperator = tm.getSimOperator();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get SIM Operator.");
        }
        return simOperator != null ? simOperator : "";
    }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getLine1Number()
     */
    public static String getLine1Number(Context context) {
        // Returns "" when permission is missing, the service is unavailable, or the platform gives
        // null.
        String line1Number = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                line1Number = tm.getLine1Number();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Line 1 Number.");
        }
        return line1Number != null ? line1Number : "";
    }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getSubscriberId()
     */
    public static String getSubscriberId(Context context) {
        String subscriberId = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The subscriber id is read only below Android Q. On Q and later the result is always
            // "", even with permission.
            if(tm != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {subscriberId = tm.getSubscriberId();}
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Subscribe ID.");
        }
        return subscriberId != null ? subscriberId : "";
    }

    /**
     * A utility method for accessing an android.telephony.TelephonyManager.getSimCountryIso()
     */
    public static String getSimCountryIso(Context context) {
        String simCountryIso = "";
        if (PermissionManager.hasTelephonyPermission(context)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simCountryIso = tm.getSimCountryIso();
            }
        } else {
            OLog.v(TAG, "Telephony permission denied. It's not possible to get Sim Country Code.");
        }
        // The platform value is returned as it is, with no null replacement. The result is "" only
        // when permission is missing or no service exists.
        return simCountryIso;
    }


}
