/*
 * Shows the user's active outgoing live-location shares in a list and lets them stop one share or
 * all of them. On create it marks a shared preference saying the list is open and listens for the
 * track-location status preference. It shows a company bar when TrackLocationManager reports
 * tracking, then loads entries off the main thread, attaches profiles and hands them to
 * SharingLocationListAdapter on the UI thread. Every stop action goes through a Yes/No dialog. A
 * single stop removes one row and ends its session, while stop-all groups locations by session,
 * sends one end message per session and unregisters live-location updates.
 */
package com.motorola.ptt.view.livelocation

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.entry.LiveLocationEntry
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.viewmodel.ProfileViewModel

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements LiveLocationEntrySelectedListener so that row taps in SharingLocationListAdapter
 * arrive in onLiveLocationEntryClick; the adapter gets this activity as its listener in onCreate.
 */
class SharingLocationListActivity : BaseActivity(), LiveLocationEntrySelectedListener {
    private lateinit var profileViewModel: ProfileViewModel
    /**
     * Read once in onCreate and not refreshed here; a change of tracking status is picked up by
     * recreating the activity through the preference listener below.
     */
    private var isTracking = false

    companion object {
        /**
         * Assigned at each onCreate to the newest activity; reading it before any onCreate has run
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance: SharingLocationListActivity
    }

    /**
     * Kept in a field so the same object can be unregistered in onDestroy, and because
     * SharedPreferences does not hold a strong reference to registered listeners.
     */
    private val onSharedPreferenceChangeListener = object :
        SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?
        ) {
            // Only the track-location status key is handled; recreate reruns onCreate, so
            // isTracking, the company bar and the list are rebuilt for the new status.
            when (key) {
                "preference_track_location_status" ->
                    recreate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing_location_list)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.sharing_location_title)
        }

        instance = this
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(this)
        // Stays true while this screen exists; onDestroy writes false under the same key.
        preferenceManager.edit().putBoolean("preference_is_sharing_location_list_opened", true).apply()

        preferenceManager.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        // The extra is present when the screen is opened from a notification; its string value,
        // possibly null, goes to analytics unchanged.
        if (intent.hasExtra("extra_tap_location_notification")) {
            val status: String? = intent.getStringExtra("extra_tap_location_notification")
            AnalyticsWrapper.logSharingLocationNotificationPressed(status)
        }

        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)

        // Wires the stop-all button before the list loads, so it already works while the progress
        // bar is shown.
        stopAllLiveLocationButton()

        isTracking = TrackLocationManager.isTracking()
        val textViewComapnyName = findViewById<View>(R.id.textView_name_company) as TextView
        val textViewCompanyDescription = findViewById<View>(R.id.textView_description_company) as TextView

        // The company bar is visible only while tracking; the description is formatted with the
        // company name and the app name.
        if (isTracking) {
            findViewById<View>(R.id.company_bar).visibility = View.VISIBLE
            TrackLocationManager.getCompanyName(this).also {
                textViewComapnyName.text = it
                textViewCompanyDescription.text = getString(R.string.active_live_locations_company_description, it, getString(R.string.app_name))
            }

        } else {
            // Texts are cleared so that no stale company name remains after a recreate.
            findViewById<View>(R.id.company_bar).visibility = View.GONE
            textViewComapnyName.text = ""
            textViewCompanyDescription.text = ""
        }

        // Database and profile lookups run on a background thread; every view change in this block
        // is made inside a uiThread block.
        doAsync {
            val liveLocationList: MutableList<LiveLocationEntry> =
                ConversationEventDAO().selectActiveLiveLocationEntriesByAddress(
                    MainApp.getInstance().ipDispatch.dispatchId,
                    this@SharingLocationListActivity
                )
            var liveLocations: List<LiveLocation> = mutableListOf()

            AlertDialog.Builder(this@SharingLocationListActivity).setTitle(R.string.stop_sharing_all_title)
                .setMessage(R.string.stop_sharing_all_warning)
                .setPositiveButton(R.string.yes_label, DialogInterface.OnClickListener { dialog, which ->
                    liveLocations = ConversationEventDAO().selectActiveLiveLocationsByAddress(
                        MainApp.getInstance().ipDispatch.dispatchId,
                        this@SharingLocationListActivity
                        )
                    if (liveLocations.isNotEmpty()) {
                        findViewById<AppCompatButton>(R.id.btn_stop_all_live_locations).setOnClickListener {
                            stopAllLiveLocations(liveLocations)
                        }
                    }
                })
                .setNegativeButton(R.string.no_label, DialogInterface.OnClickListener  { dialog, which ->})

            // No active entries means the empty screen: no-active text shown, and progress bar,
            // stop-all button and header hidden.
            if (0 == liveLocationList.size) {
                uiThread { setEmptyScreen() }
            } else {

                // Profiles are looked up here, off the main thread; an entry with a null address
                // keeps its profile unset, and a missing profile sets it to null.
                for (entry in liveLocationList) {
                    entry.address?.let { ad -> entry.profile = profileViewModel.selectProfile(ad)?.profile }
                }

                uiThread {
                    findViewById<ProgressBar>(R.id.progressBar_recycler_view_loader).visibility =
                        View.GONE

                    // The adapter is created only on this non-empty path, so later code that reads
                    // it assumes at least one entry was loaded.
                    findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).apply {
                        adapter = SharingLocationListAdapter(
                            context,
                            liveLocationList,
                            this@SharingLocationListActivity
                        )
                        layoutManager = LinearLayoutManager(context)
                        addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

                        // Only onChanged is overridden, so the header and empty text are toggled
                        // on full data-set changes, not on item-range notifications; itemCount 0
                        // shows the no-active text and hides the header.
                        adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                            override fun onChanged() {
                                val adapter = this@SharingLocationListActivity.findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).adapter
                                adapter?.let {
                                    if (adapter.itemCount > 0) {
                                        this@SharingLocationListActivity.findViewById<AppCompatTextView>(R.id.textView_header_conversation).visibility =
                                            View.VISIBLE
                                        this@SharingLocationListActivity.findViewById<AppCompatTextView>(R.id.textView_no_active_live_location).visibility =
                                            View.GONE
                                    } else {
                                        this@SharingLocationListActivity.findViewById<AppCompatTextView>(R.id.textView_no_active_live_location).visibility =
                                            View.VISIBLE
                                        this@SharingLocationListActivity.findViewById<AppCompatTextView>(R.id.textView_header_conversation).visibility =
                                            View.GONE
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Each tap builds a confirmation dialog on a background thread and shows it on the UI thread;
     * the query for active locations runs only after Yes is pressed.
     */
    private fun stopAllLiveLocationButton() {
        findViewById<AppCompatButton>(R.id.btn_stop_all_live_locations).setOnClickListener {
            var liveLocations: List<LiveLocation> = mutableListOf()

            doAsync {
                val alertDialog = AlertDialog.Builder(this@SharingLocationListActivity)
                alertDialog.setTitle(R.string.stop_sharing_all_title)
                    .setMessage(R.string.stop_sharing_all_warning)
                    .setPositiveButton(R.string.yes_label, DialogInterface.OnClickListener { dialog, which ->
                        liveLocations = ConversationEventDAO().selectActiveLiveLocationsByAddress(
                            MainApp.getInstance().ipDispatch.dispatchId,
                            this@SharingLocationListActivity
                        )
                        // With no active locations, pressing Yes does nothing.
                        if (liveLocations.isNotEmpty()) stopAllLiveLocations(liveLocations)
                    })
                    .setNegativeButton(R.string.no_label, DialogInterface.OnClickListener { _, _ -> })
                uiThread { alertDialog.show() }
            }
        }
    }

    /**
     * Up starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity in the task
     * is brought forward and the activities above it are finished.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                Intent(this, MainActivity::class.java).run {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(this)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Row taps from the adapter land here; the share is stopped only if the user confirms.
     */
    override fun onLiveLocationEntryClick(liveLocationEntry: LiveLocationEntry) {
        AlertDialog.Builder(this).setTitle(R.string.stop_sharing_title)
            .setMessage(R.string.stop_sharing_warning)
            .setPositiveButton(R.string.yes_label, DialogInterface.OnClickListener { dialog, which ->  stopLiveLocation(liveLocationEntry) })
            .setNegativeButton(R.string.no_label, DialogInterface.OnClickListener { dialog, which -> })
            .show()
    }

    /**
     * Needs the list adapter to be set, which onCreate does only when entries were loaded. The row
     * is removed first so the list updates at once. Then the end message is sent and the stored
     * bundle is updated with a single LocationByUfmi for this session.
     */
    private fun stopLiveLocation(liveLocationEntry: LiveLocationEntry) {
        (findViewById<RecyclerView>(R.id.recyclerView_active_live_locations)
            .adapter as SharingLocationListAdapter)
            .removeEntry(liveLocationEntry)

        val liveLocation = liveLocationEntry.liveLocation
        LocationUtils.sendLiveLocationEndMessage(liveLocation)

        val dispatch = MainApp.getInstance().ipDispatch
        val locationByUfmi = LocationByUfmi(liveLocation, dispatch.dispatchId, false)
        ConversationEventDAO().updateBundleLiveLocation(arrayListOf(locationByUfmi), liveLocation.sessionNumber, this)
        AnalyticsWrapper.logStopLiveLocationAction(AnalyticsWrapper.StopLiveLocation.ACTIVE_LIST)

        // Read again after the removal; if that was the last row, the empty screen is shown.
        val adapter = findViewById<RecyclerView>(R.id.recyclerView_active_live_locations)
            .adapter as SharingLocationListAdapter
        if (adapter.itemCount == 0) setEmptyScreen()
    }

    /**
     * Also hides the stop-all button, so the button is unavailable once nothing is shared.
     */
    fun setEmptyScreen() {
        findViewById<AppCompatTextView>(R.id.textView_no_active_live_location).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar_recycler_view_loader).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.btn_stop_all_live_locations).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.textView_header_conversation).visibility = View.GONE
    }

    /**
     * Casts the dispatch to IdenDispatchPhone and its OMICRON command interface to XmppRil; either
     * cast throws if the types differ. The adapter is cleared through a safe cast, so this also
     * works when no adapter was set.
     */
    fun stopAllLiveLocations(liveLocationList: List<LiveLocation>) {
        val conversationDao = ConversationEventDAO()
        val dispatch = MainApp.getInstance().ipDispatch
        val map: MutableMap<String, ArrayList<LocationByUfmi>> = HashMap()
        val technology = (MainApp.getInstance().getIpDispatch() as IdenDispatchPhone).getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil

        (findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).adapter as? SharingLocationListAdapter)?.removeAllEntries()

        // Group locations by session so each session gets a single end message
        for (e in liveLocationList) {
            // Example: three locations with sessions A, A and B give the map A with two items and
            // B with one item, so two end messages are sent.
            map.run {
                if (!containsKey(e.sessionNumber)) {
                    put(
                        e.sessionNumber.toString(),
                        ArrayList()
                    )
                }
                this[e.sessionNumber]?.add(LocationByUfmi(e, dispatch.dispatchId, false))
            }
            // Each location's alarm is cancelled one by one; a null liveLocationId is passed on as
            // null.
            LocationUtils.cancelLiveLocationAlarm(e.liveLocationId?.toInt(), "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME")
        }

        for (entry in map) {
            technology.sendEndLocationMessage(EndLocationMessage().apply {
                sessionId = entry.key
                // Each group is non-empty because a list is created only for a location that is
                // then added to it, so index 0 is safe; its position is sent as
                // "latitude,longitude".
                latestLocation = "${entry.value[0].latitude},${entry.value[0].longitude}"
            })

            conversationDao.updateBundleLiveLocation(
                entry.value,
                entry.key,
                this@SharingLocationListActivity
            )
        }

        // Called once, after all sessions have been ended, with false as the argument.
        MainApp.getInstance().mainServiceBinder.unregisterLiveLocationUpdates(false)

        AnalyticsWrapper.logLiveLocationListStopAllLocationsAction()
        // The empty screen is shown even though the query only covered this dispatch ID.
        setEmptyScreen()
    }

    /**
     * Undoes the onCreate setup: unregisters the listener and sets the list-opened flag back to
     * false.
     */
    override fun onDestroy() {
        super.onDestroy()
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(this)
        preferenceManager.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        preferenceManager.edit().putBoolean("preference_is_sharing_location_list_opened", false).apply()

    }
}
