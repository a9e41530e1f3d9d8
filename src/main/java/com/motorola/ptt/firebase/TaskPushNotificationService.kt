/*
 * Turns a push message data map into a task notification. parseFcmMessage rejects maps that do not
 * hold exactly one entry and parses that entry as JSON. It then reads eight string fields from the
 * root object and passes them, with the caller's operation string, to
 * TaskNotificationManager.createNotification.
 */
package com.motorola.ptt.firebase

import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.task.TaskNotificationManager
import com.motorola.ptt.util.invoke

class TaskPushNotificationService {
    // The payload is expected to hold a single JSON wrapper as its only value
    fun parseFcmMessage(data: Map<String, String>, operation: String) {
        OLog.d(TAG, "data timezone: $data")
        // Maps with zero entries or with several entries are dropped without a notification.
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

        // Each field is looked up through the imported invoke operator and may be null. No field
        // is required, so CreateTask can be built with any of them missing.
        val userId = rootObj("member")?.asString
        val companyName = rootObj("companyName")?.asString
        val taskId = rootObj("startDate")?.asString
        val startTimestamp = rootObj("startTime")?.asString
        val endTimestamp = rootObj("endTime")?.asString
        val key = rootObj("endDate")?.asString
        val taskName = rootObj("title")?.asString
        val timezone = rootObj("timezone")?.asString

        TaskNotificationManager.createNotification(
            CreateTask(
                member = userId,
                companyName = companyName,
                endDate = key,
                startDate = taskId,
                endTime = endTimestamp,
                startTime = startTimestamp,
                title = taskName,
                timezone = timezone
            ),
            operation
        )
    }

    companion object {
        const val TAG = "TaskPushNotificationService"
    }
}
