/*
 * Captures the call-recording permission and the target conversation event id once, at
 * construction; isRecording is true when either me or others is set.
 */
package com.motorola.ptt.recorder

import android.content.Context

class RecordingInfo(context: Context, val others: Boolean = false) {
    val me: Boolean = CallRecorderManager.canRecordCalls(context)
    val eventId: Long = CallRecorderManager.getInstance().getTargetConversationEventId()

    val isRecording: Boolean
        get() = me || others
}
