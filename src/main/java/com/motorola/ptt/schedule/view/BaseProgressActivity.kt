/*
 * Opens a map app on a given coordinate for activities that extend this class, by building a geo
 * URI and starting an ACTION_VIEW intent.
 */
package com.motorola.ptt.schedule.view

import android.content.Intent
import android.net.Uri

import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.frameworks.logger.OLog

open class BaseProgressActivity: BaseActivity() {


    companion object {
        const val TAG = "BaseProgressActivity"
    }

    fun launchMapIntent(workdayLocation: LatLng) {
        // Any exception from resolving or starting the intent, such as having no map app, is
        // logged instead of crashing the caller.
        try {
            val intent = getMapIntent(workdayLocation)
            OLog.d(TAG,"Start map intent")
            startActivity(intent)
        }catch (e: java.lang.Exception){
            OLog.e(TAG,"Error on start map " + e.message)
        }
    }

    private fun getMapIntent(ocation: LatLng) : Intent {
        // For 10.5, -3.2 this yields "geo:10.5,-3.2?q=10.5,-3.2", centering on the point and also
        // querying it so a pin is shown.
        val strUri = "geo:" + ocation.latitude + "," + ocation.longitude + "?q=" + ocation.latitude + "," + ocation.longitude
        return Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
    }


}
