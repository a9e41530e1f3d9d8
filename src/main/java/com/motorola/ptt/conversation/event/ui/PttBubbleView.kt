/*
 * Shows a push-to-talk call bubble with an optional recorded-PTT icon and a status message.
 * inflateRecordedPttIcon adds that row to the call layout and keeps the icon and message views.
 * Until it is called, both fields are null and bind only updates the base bubble. bind decides
 * whether the icon appears, blinks and shows the message, using the item's events, the current
 * recording and the crowd's auto voice note setting. setRecordMessage changes the message text and
 * pads it so it does not run under the time label.
 */
package com.motorola.ptt.conversation.event.ui

import android.content.Context
import android.graphics.PorterDuff
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ui.ConversationAdapterData
import com.motorola.ptt.conversation.ui.ConversationListItem
import com.motorola.ptt.recorder.CallRecorderManager
import com.motorola.ptt.recorder.RecordingInfo
import com.motorola.ptt.util.contactLoad.Contact

open class PttBubbleView : CallBubbleView {
    constructor(context: Context, isOutgoing: Boolean) : super(
        context,
        isOutgoing
    )

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    private var recordedPttIcon: ImageView? = null
    private var recordPttMessage: TextView? = null

    override fun onCreate(isOutgoing: Boolean) {
        super.onCreate(isOutgoing)
        setBubbleIcon(R.drawable.ic_ptt_icon)
    }

    fun inflateRecordedPttIcon(isOutgoing: Boolean) {
        val layout = findViewById<View>(R.id.call_layout) as LinearLayout
        LayoutInflater.from(context).inflate(
            R.layout.record_ptt_view,
            layout,
            true
        )
        recordedPttIcon = findViewById(R.id.record_ptt_icon)
        recordPttMessage = findViewById(R.id.record_ptt_message)
        // Outgoing bubbles tint both the icon and the message white. Incoming ones keep the
        // colours from the layout.
        if (isOutgoing) {
            ContextCompat.getColor(context, android.R.color.white).also { color ->
                recordedPttIcon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                recordPttMessage?.setTextColor(color)
            }
        }
    }

    override fun bind(
        adapterData: ConversationAdapterData,
        listItem: ConversationListItem,
        contact: Contact?,
        recordingInfo: RecordingInfo?
    ) {
        super.bind(adapterData, listItem, contact, recordingInfo)
        // The recording only counts for this row when the recording's event belongs to this list
        // item.
        val isRecording =
            recordingInfo?.isRecording == true && listItem.hasEvent(recordingInfo.eventId)

        // This counts as an automatic voice note only if the crowd setting is 1 (allowed), the
        // bubble is outgoing, and the recorder's target event is in this item.
        val isAutomaticVN = mCrowd?.autoVoiceNoteEnabled == 1 &&
            mIsOutgoing &&
            listItem.hasEvent(CallRecorderManager.getInstance().targetConversationEventId)

        // A finished recorded PTT shows a still icon with no message. An active or automatic
        // recording shows the message as well and makes the icon blink.
        recordedPttIcon?.visibility =
            if (listItem.hasRecordedPtt() || isRecording || isAutomaticVN) VISIBLE else GONE
        recordPttMessage?.visibility = if (isRecording || isAutomaticVN) VISIBLE else GONE
        updateBlinkingRecordPttIconState(isRecording || isAutomaticVN)
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Stops the endless blink before the view's state is saved.
        recordedPttIcon?.clearAnimation()
        return super.onSaveInstanceState()
    }

    fun setRecordMessage(stringResource: Int) {
        recordPttMessage?.text = context.getString(stringResource)
        refreshPttRecordText()
    }

    private fun updateBlinkingRecordPttIconState(isBlinking: Boolean) {
        if (isBlinking) {
            // The icon fades from opaque to clear in 300 ms and back again, endlessly, so one full
            // blink takes 600 ms.
            val animation = AlphaAnimation(1f, 0f)
            animation.duration = 300
            animation.interpolator = LinearInterpolator()
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
            recordedPttIcon?.startAnimation(animation)
        } else {
            recordedPttIcon?.clearAnimation()
        }
    }

    // Pads the message with non-breaking spaces at least as wide as the time label
    private fun refreshPttRecordText() {
        var str = recordPttMessage?.text.toString()
        // Zero measure specs mean UNSPECIFIED, which gives the label's natural width even before
        // layout.
        mTime.measure(0, 0)
        val bubbleWidth = mTime.measuredWidth.toFloat()
        val spaceWidth = recordPttMessage?.paint?.measureText("\u00A0") ?: 0f
        var spaceCount = 0f
        str += " "
        // This is a do-while loop, so it adds at least one space. Example: with a 50 px time label
        // and 4 px spaces, it adds 13 spaces, because 13 × 4 = 52 ≥ 50.
        do {
            spaceCount += spaceWidth
            str += "\u00A0"
        } while (spaceCount < bubbleWidth)
        recordPttMessage?.text = str
    }
}
