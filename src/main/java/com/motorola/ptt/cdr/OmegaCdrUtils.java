/*
 * Static helpers read the system connectivity, telephony and time-zone state at the moment of the
 * call and turn it into the CDR enums or strings. Nothing is cached, so two calls can differ if
 * the network or zone changes between them.
 */
package com.motorola.ptt.cdr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.motorola.ptt.util.TelephonyUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Network and time-zone facts that CDRs and the XMPP login report.
 */
public final class OmegaCdrUtils {
    private OmegaCdrUtils() {
    }

    public static OmegaCdr.TechnologyType getNetworkTechnologyType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service, no active network or a network that is not connected all report
        // UNKNOWN rather than a technology.
        if (info == null || !info.isConnected()) {
            return OmegaCdr.TechnologyType.UNKNOWN;
        }
        // The transport is checked before the radio type, so a phone on Wi-Fi with LTE also
        // available reports WIFI.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return OmegaCdr.TechnologyType.WIFI;
        }
        // Other transports, such as Ethernet or VPN, give UNKNOWN rather than MOBILE_UNKNOWN.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return OmegaCdr.TechnologyType.UNKNOWN;
        }
        switch (TelephonyUtils.getNetworkType(context)) {
            // NR (5G) is grouped with LTE as MOBILE_4G; 2G types such as GPRS and EDGE fall to
            // default and give MOBILE_UNKNOWN.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return OmegaCdr.TechnologyType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return OmegaCdr.TechnologyType.MOBILE_3G;
            default:
                return OmegaCdr.TechnologyType.MOBILE_UNKNOWN;
        }
    }

    public static OmegaCdr.RoamingIndicator getRoamingIndicator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service, or no phone radio as on a Wi-Fi-only tablet, gives UNKNOWN rather
        // than HOME.
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return OmegaCdr.RoamingIndicator.UNKNOWN;
        }
        return tm.isNetworkRoaming() ? OmegaCdr.RoamingIndicator.ROAMING
                : OmegaCdr.RoamingIndicator.HOME;
    }

    /**
     * Offset of local time from UTC now, in milliseconds.
     */
    public static long getCurrentTimezoneOffsetMs() {
        // Includes any daylight saving in effect now; UTC-3 gives -10800000.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Offset of local time from UTC now, as "+hhmm".
     */
    public static String getCurrentTimezoneOffset() {
        // Locale.US keeps the digits ASCII, and UTC+5:30 gives "+0530". A new formatter is built
        // on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("ZZZ", Locale.US).format(new Date());
    }
}
