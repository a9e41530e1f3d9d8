/*
 * Tells whether battery optimization applies to this app: true below Android M, and from M on
 * false only when the power service reports the package as exempt.
 */
package com.motorola.ptt.util

import android.content.Context
import android.os.Build
import android.os.PowerManager

object AppUtils {
    @JvmStatic
    fun isOptimizingBattery(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = context.getSystemService(PowerManager::class.java)
            if (powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true) {
                return false
            }
        }
        return true
    }
}
