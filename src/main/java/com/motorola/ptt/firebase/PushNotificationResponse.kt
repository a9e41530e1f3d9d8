/*
 * Open base type that holds only the operation name it was built with.
 */
package com.motorola.ptt.firebase

open class PushNotificationResponse(val operation: String)
