/*
 * Picks server and page URLs by switching on AccountOverrides.environment: STAGING and DEVELOPMENT
 * use their own string resources, and any other value falls back to the production ones. Metrics,
 * public profile, track location, workday, trade and point-of-sale URLs can be replaced by an
 * address saved in the default shared preferences. Auth, provisioning and activation URLs come
 * only from resources. Track location, workday and trade share one portal base as their default,
 * and the point-of-sale default goes through the trade lookup.
 */
package com.motorola.ptt.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountOverrides

object UrlUtils {
    @JvmStatic
    fun getMetricsServerUrl(context: Context): String {
        // The default is resolved first so that getString returns it when no metrics address is
        // saved under the key below.
        val defaultMetricsServer = when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_metrics_server)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_metrics_server)
            else -> context.getString(R.string.default_prod_metrics_server)
        }
        // Because the default passed in is non-null, a missing key yields the resource value, and
        // the assertion narrows the result to the declared String.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_metrics_server_address", defaultMetricsServer)!!
    }

    @JvmStatic
    fun getPublicProfileServerUrl(context: Context): String {
        val defaultServer = when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_public_profile_server)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_public_profile_server)
            else -> context.getString(R.string.default_prod_public_profile_server)
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_public_profile_server_address", defaultServer)!!
    }

    fun getAuthServerUrl(context: Context): String {
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_jwt_server)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_jwt_server)
            else -> context.getString(R.string.default_prod_jwt_server)
        }
    }

    @JvmStatic
    fun getOmegaProvisioningInfoServletUrl(context: Context): String {
        // The provisioning info URL is fixed for each environment, with no saved override.
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> {
                context.getString(R.string.default_stag_provisioning_info_servlet)
            }
            AccountOverrides.Env.DEVELOPMENT -> {
                context.getString(R.string.default_dev_provisioning_info_servlet)
            }
            else -> {
                context.getString(R.string.default_prod_provisioning_info_servlet)
            }
        }
    }

    fun getActivationUrl(context: Context): String {
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> {
                context.getString(R.string.default_stag_activation_url)
            }
            AccountOverrides.Env.DEVELOPMENT -> {
                context.getString(R.string.default_dev_activation_url)
            }
            else -> {
                context.getString(R.string.default_prod_activation_url)
            }
        }
    }

    /**
     * Shared default for the three portal-based getters below, so changing a portal resource moves
     * all of them unless a per-feature address is saved.
     */
    private fun getPortalBaseUrl(context: Context): String {
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.DEVELOPMENT -> {
                context.getString(R.string.default_dev_portal_url)
            }
            AccountOverrides.Env.STAGING -> {
                context.getString(R.string.default_stag_portal_url)
            }
            else -> {
                context.getString(R.string.default_prod_portal_url)
            }
        }
    }

    fun getTrackLocationBaseUrl(context: Context): String {
        val defaultServer = getPortalBaseUrl(context)
        // The elvis fallback keeps the result non-null if getString returns null despite the
        // default.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_track_location_server_address", defaultServer) ?: defaultServer
    }

    fun getWorkdayBaseUrl(context: Context): String {
        val defaultServer = getPortalBaseUrl(context)
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_workday_server_address", defaultServer) ?: defaultServer
    }

    fun getTradeBaseUrl(context: Context): String {
        val defaultServer = getPortalBaseUrl(context)
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_trade_server_address", defaultServer) ?: defaultServer
    }

    /**
     * Outside DEVELOPMENT the default follows the trade URL, including any saved trade-server
     * address. A point-of-sale server address saved under its own key replaces the default.
     */
    fun getPointOfSaleUrl(context: Context): String {
        // In DEVELOPMENT the trade lookup is skipped, so a saved trade address has no effect on
        // this default there.
        val defaultServer = when (AccountOverrides.environment) {
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_point_of_sale_url)
            else -> getTradeBaseUrl(context)
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_point_of_sale_server_address", defaultServer) ?: defaultServer
    }

    /**
     * Returns one constant address whatever the environment or saved preferences, which is why it
     * needs no Context.
     */
    fun getPortalUpgradeBaseUrl(): String = "https://portal.example/"
}
