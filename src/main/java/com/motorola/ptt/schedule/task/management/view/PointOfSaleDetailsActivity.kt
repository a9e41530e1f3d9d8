/*
 * Shows one point of sale, read from the launching intent's JSON extra, with its title,
 * description and a marker at its address location. The user either cancels, which sets
 * RESULT_CANCELED, or confirms, which returns the same point of sale as JSON under the same extra
 * key with RESULT_OK. The MapView is set up only when parsing succeeds, and the activity lifecycle
 * callbacks are then forwarded to it.
 */
package com.motorola.ptt.schedule.task.management.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.management.model.GeoLocation
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.util.setSafeOnClickListener

class PointOfSaleDetailsActivity : BaseActivity() {

    /**
     * Stays null when the extra is absent or its JSON fails to parse; the map and text views are
     * then left untouched.
     */
    private var pointOfSale: PointOfSale? = null

    private var googleMap: GoogleMap? = null
    /**
     * Assigned only when a point of sale exists, so every forwarded lifecycle call is a no-op
     * otherwise.
     */
    private var detailsMapView: MapView? = null
    private val mLock = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_of_sale_details)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.choose_location_label)
        }

        intent?.extras?.let {
            pointOfSale = try {
                Gson().fromJson(it.getString("extra_point_of_sale_value"), PointOfSale::class.java)
            } catch (ex: Exception) {
                OLog.d(TAG, "It was not possible to parse Point of Sale json")
                null
            }
        }

        val cancel: ImageView = findViewById(R.id.image_view_cancel)
        cancel.setSafeOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        val chooseLocation: Button = findViewById(R.id.btn_choose_location)
        chooseLocation.setSafeOnClickListener {
            val data = Intent()
            // Reuses the input key, so the caller reads the result the same way it wrote the
            // request.
            data.putExtra("extra_point_of_sale_value", Gson().toJson(pointOfSale))
            setResult(RESULT_OK, data)
            finish()
        }

        pointOfSale?.let {
            MapsInitializer.initialize(this)
            val mapView = findViewById<MapView>(R.id.map_view)
            detailsMapView = mapView
            // The MapView must receive onCreate before getMapAsync; null means no saved map state
            // is restored after recreation.
            mapView.onCreate(null)
            findViewById<MapView>(R.id.map_view).isClickable = false
            mapView.getMapAsync { map ->
                googleMap = map
                // Runs once the map is ready; nothing is drawn if the address or its location is
                // null.
                setMarkerOn(it.address?.location)
            }

            findViewById<TextView>(R.id.text_view_location_title).text = it.title
            findViewById<TextView>(R.id.text_view_location_description).text = it.description
        }
    }

    override fun onStart() {
        super.onStart()
        detailsMapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        detailsMapView?.onResume()
    }

    override fun onPause() {
        // Pause and stop reach the map before super, mirroring start and resume, which reach it
        // after super.
        detailsMapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        detailsMapView?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        detailsMapView?.onDestroy()
        // Cleared so that no later call reaches a destroyed MapView.
        detailsMapView = null
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        detailsMapView?.onLowMemory()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar Up button goes through onBackPressed, so it also reports
                // RESULT_CANCELED.
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    // Places a single marker at the location once both the map and the location are available
    private fun setMarkerOn(location: GeoLocation?) {
        synchronized(mLock) {
            location?.let { loc ->
                googleMap?.let { map ->
                    val pos = LatLng(loc.latitude, loc.longitude)
                    // Clearing first keeps exactly one marker if this runs again.
                    map.clear()
                    map.addMarker(MarkerOptions().position(pos))
                    map.moveCamera(CameraUpdateFactory.newLatLng(pos))
                }
            }
        }
    }

    companion object {
        const val TAG = "PointOfSaleDetailsActivity"
    }
}
