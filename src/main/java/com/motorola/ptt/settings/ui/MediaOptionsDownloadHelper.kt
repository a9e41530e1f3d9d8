/*
 * Keeps one process-wide list of content transfer items, one for images and one for files, each
 * carrying its stored settings bitmask and display name. setAllOptionsMedia rebuilds the list from
 * the self and crowd capabilities and the default shared preferences. getOptionSelectedText
 * summarises which items are enabled for a network type. Until setAllOptionsMedia has run, the
 * list is empty and the summary reads as no media.
 */
package com.motorola.ptt.settings.ui

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.settings.ContentTransferSettings

object MediaOptionsDownloadHelper {
    private val mutableItems = mutableListOf<ContentTransferItem>()
    const val TAG = "MediaOptionsDownloadHelper"

    /**
     * Returns the same backing list typed as read-only, so a later rebuild is visible through a
     * reference obtained earlier.
     */
    val items: List<ContentTransferItem>
        get() = mutableItems

    /**
     * An item counts as selected when its settings share a bit with networkType. For example,
     * settings 3 with networkType 2 matches, and settings 1 with networkType 2 does not. If both
     * items match, the all-media text is shown. A single matching item, or a single item in the
     * list, shows that item's name.
     */
    fun getOptionSelectedText(context: Context, networkType: Int): String {
        val selectedOption = mutableItems.filter {
            (it.settings and networkType) != 0
        }.map {
            it.name
        }
        return when {
            selectedOption.isEmpty() -> context.getString(R.string.transfer_no_media)
            selectedOption.size == mutableItems.size && selectedOption.size > 1 -> context.getString(R.string.transfer_all_media)
            else -> selectedOption.joinToString(", ")
        }
    }

    fun setAllOptionsMedia(context: Context) {
        // Image transfer is offered if either self or crowd image capability is present; the file
        // check below works the same way.
        val isImageCapable = CapabilityManager.getInstance(context).let {
            var isImageCapable = it.isSelfImageCapable
            if (!isImageCapable) {
                isImageCapable = it.isSelfCrowdImageCapable
            }
            isImageCapable
        }
        val isFileCapable = CapabilityManager.getInstance(context).let {
            var flag = it.isSelfFileCapable
            if (!flag) {
                flag = it.isSelfCrowdFileCapable
            }
            flag
        }
        // Cleared first so that repeated calls do not add duplicate items.
        mutableItems.clear()

        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        if (isImageCapable) {
            // Falls back to ContentTransferSettings.DEFAULT when nothing has been stored yet.
            val settingsImage = settings.getInt(
                "preferences_image_transfer",
                ContentTransferSettings.DEFAULT
            )
            mutableItems.add(
                ContentTransferItem(
                    settingsImage,
                    context.getString(R.string.transfer_images),
                    "preferences_image_transfer"
                )
            )
        } else {
            OLog.e(TAG, "User has not image capability")
        }

        if (isFileCapable) {
            val settingsFile = settings.getInt(
                "preferences_file_transfer",
                ContentTransferSettings.DEFAULT
            )
            mutableItems.add(
                ContentTransferItem(
                    settingsFile,
                    context.getString(R.string.transfer_files),
                    "preferences_file_transfer"
                )
            )
        } else {
            OLog.e(TAG, "User has not file capability")
        }
    }
}
