/*
 * Parses a push message holding one JSON wrapper into workday dates and passes them to
 * WorkdayNotificationManager. The parsed companyName and dates are kept in public fields, so after
 * a call they hold that message's values. An early return on a bad map or bad JSON leaves the
 * previous values in place.
 */
package com.motorola.ptt.firebase

import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.workday.WorkdayNotificationManager
import com.motorola.ptt.util.invoke

class WorkdayPushNotificationService {
    var companyName: String? = null
    var dates: List<String>? = null

    // The payload is expected to hold a single JSON wrapper as its only value
    fun parseFcmMessage(data: Map<String, String>, operation: String) {
        OLog.d(TAG, "data: $data")
        if (data.size != 1) {
            OLog.w(TAG, "We expect only one json as a root object")
            return
        }
        val wrapper = data.values.first()
        val root = try {
            JsonParser().parse(wrapper)
        } catch (err: JsonSyntaxException) {
            OLog.e(TAG, "Wrapper $wrapper is not JSON parsable")
            return
        }

        val rootObj = root.asJsonObject

        // A missing companyName only logs a warning, and the notification below does not use it.
        companyName = rootObj("companyName")?.asString
        if (companyName == null) {
            OLog.w(TAG, "create-workday JSON doesn't have a 'companyName' key")
        }

        // Example: {"dates": ["d1", "d2"]} yields a two-element list; without the key, dates
        // becomes null and no notification is created.
        dates =
            rootObj("dates")?.asJsonArray?.map { d -> d.asString }
        if (dates == null) {
            OLog.w(
                TAG,
                "create-workday JSON doesn't have a 'dates' key"
            )
        } else {
            // The explicit cast is needed because dates is a mutable property, which Kotlin will
            // not smart-cast after the null check.
            WorkdayNotificationManager.createNotification(
                dates as List<String>,
                operation
            )
        }
    }

    companion object {
        const val TAG = "WorkdayPushNotificationService"
    }
}
