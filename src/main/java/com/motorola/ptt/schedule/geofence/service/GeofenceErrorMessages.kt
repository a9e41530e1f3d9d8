/*
 * Maps geofencing failures to localized message strings from the app resources. The Exception
 * overload takes the status code from an ApiException and delegates to the Int overload. Any other
 * exception, and any code other than the three listed geofence codes, yields the generic
 * unknown-error string.
 */
package com.motorola.ptt.schedule.geofence.service

import android.content.Context

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes
import com.motorola.ptt.R

/**
 * Error messages for geofence errors.
 */
class GeofenceErrorMessages {

    companion object {
        private const val TAG = "GeofenceErrorMessages"

        /**
         * Returns the error string for a geofencing exception.
         */
        fun getErrorString(context: Context, e: Exception): String {
            // Only an ApiException carries a status code. For example, an ApiException with
            // GEOFENCE_NOT_AVAILABLE maps to geofence_not_available.
            return if (e is ApiException) {
                getErrorString(context, e.statusCode)
            } else context.resources.getString(R.string.geofence_unknown_error)

        }

        /**
         * Returns the error string for a geofencing error code.
         */
        fun getErrorString(context: Context, errorCode: Int): String {
            val mResources = context.resources
            return when (errorCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> mResources.getString(R.string.geofence_not_available)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> mResources.getString(R.string.geofence_too_many_geofences)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> mResources.getString(R.string.geofence_too_many_pending_intents)
                else -> mResources.getString(R.string.geofence_unknown_error)
            }
        }
    }
}
