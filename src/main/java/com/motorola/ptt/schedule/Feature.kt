package com.motorola.ptt.schedule

/**
 * Data class to hold the information about a feature.
 */
data class Feature(
        var name: String,
        var enabled: Boolean
)
