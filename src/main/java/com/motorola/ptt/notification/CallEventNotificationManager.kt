package com.motorola.ptt.notification

import android.content.Context
import android.graphics.Bitmap

import com.motorola.ptt.crowd.Crowd
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils

abstract class CallEventNotificationManager: BaseNotificationManager() {

    companion object {
        private val TAG = CallEventNotificationManager::class.java.simpleName!!
        const val CHANNEL_INFORMATION_ID = "channel_information_id"
    }
    /**
     * Get contact thumbnail bitmap.
     *
     * @param context   application context.
     * @param profile   the profile of a pal.
     * @return The bitmap of the pal thumbnail, if present.
     */
    fun getContactThumbnailPhoto(context: Context, profile: Profile): Bitmap? {
        // Returns null when the profile has no bitmap.
        return ProfileUtils.getProfileBitmap(context, profile)
    }

    fun getCrowdAlias(applicationContext: Context, address: String): String {
        // Returns the alias of the crowd stored for the address.
        val crowd: Crowd = CrowdDAO().getCrowd(applicationContext, address, false)
        var alias: String = crowd.alias
        return alias
    }
}
