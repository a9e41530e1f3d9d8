package com.motorola.ptt.authenticator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.regex.Pattern

/**
 * This class handles the Auto SMS Receiver of SMS Retriever API.
 */
class SmsReceiver(private val listener: SmsReceiver.OnSmsReceiver) : BroadcastReceiver() {

    enum class SmsReceiverError {
        TIMEOUT,
        CODE_NOT_MATCH
    }

    interface OnSmsReceiver {
        fun onChallengeCodeReceived(challengeCode: String)
        fun onChallengeCodeError(error: SmsReceiverError)
    }

    /**
     * onReceive - handles the event when the message with the challenge code is received.
     * @param context
     * @param intent
     */
    override fun onReceive(context: Context, intent: Intent) {

        // Broadcasts with any other action are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            // The extras are assumed present, so a retrieval broadcast without them throws here.
            when ((extras!!.get(SmsRetriever.EXTRA_STATUS) as Status).statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get SMS message contents
                    val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                    // The first run of six consecutive digits is taken as the code. For example,
                    // "Code 123456 expires" gives "123456", and a nine-digit run gives its first
                    // six digits.
                    val p = Pattern.compile("\\d{6}")
                    val m = p.matcher(message)
                    if (m.find()) {
                        val challengeCode = m.group(0)
                        listener.onChallengeCodeReceived(challengeCode!!)
                    } else {
                        // Reached when the message contains no six consecutive digits.
                        listener.onChallengeCodeError(SmsReceiverError.CODE_NOT_MATCH)
                    }
                }
                CommonStatusCodes.TIMEOUT -> listener.onChallengeCodeError(SmsReceiverError.TIMEOUT)
                else -> {
                    // Not interested in other status codes
                }
            }
        }
    }
}
