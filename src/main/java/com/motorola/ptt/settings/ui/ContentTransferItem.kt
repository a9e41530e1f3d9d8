/*
 * Holds one settings entry: a mutable settings value, its name and its preference key.
 */
package com.motorola.ptt.settings.ui

data class ContentTransferItem(
    var settings: Int,
    val name: String,
    val preferenceKey: String
)
