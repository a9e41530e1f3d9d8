/*
 * Shows one live location sharing session on a Google map, with one marker per participant whose
 * opacity reflects whether that participant is still sending updates. onCreateView reads the
 * arguments and the polling interval and ties a LiveData observer to updatePositions.
 * onViewCreated gets the map asynchronously and loads the stored LiveLocation. If that location
 * carries a session number, the fragment loads every participant of the session, registers a
 * main-thread Handler for remote and self location changes, and starts a runnable that requests
 * target locations on each interval. Otherwise it draws the single stored location. The shared
 * state is locationsMap and joinedProfiles; background doAsync blocks write to them and the main
 * thread reads them, and onDestroyView stops the polling and the registrations.
 */
package com.motorola.ptt.conversation.location.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.database.dao.LiveLocationDao
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.attachments.LiveLocationContentRemoteData
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.viewmodel.ProfileViewModel

import java.util.ArrayList
import java.util.Collections

import kotlin.jvm.JvmStatic

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Turns off lint's resource-type check for the whole class.
 */
@SuppressLint("ResourceType")
class LiveMapContentFragment : Fragment() {

    private lateinit var profileViewModel: ProfileViewModel
    /**
     * Key of the stored LiveLocation that onViewCreated loads; it stays null when the fragment has
     * no arguments.
     */
    private var liveLocationId: Long? = null
    /**
     * Taken from the stored location's sessionNumber; a non-empty value makes the map active, and
     * incoming remote updates are applied only when their session equals it.
     */
    private var sessionId: String? = null
    private var googleMap: GoogleMap? = null
    /**
     * Used only by setupInactiveLiveMap, as the map key for the single stored location.
     */
    private var originatorAddress: String? = null
    val idenDispatchPhone: IdenDispatchPhone =
        MainApp.getInstance().ipDispatch as IdenDispatchPhone
    /**
     * Synchronized because doAsync blocks add profiles from background threads while the main
     * thread iterates; updatePositions also locks it, since iterating a synchronized set is not
     * atomic.
     */
    private var joinedProfiles: MutableSet<Profile> =
        Collections.synchronizedSet(mutableSetOf())
    /**
     * Latest location per participant address; setupActiveLiveMap replaces the whole instance.
     */
    private var locationsMap: MutableMap<String, LiveLocation> =
        mutableMapOf()
    /**
     * Carries the same locationsMap instance each time; every set or post makes the observer run
     * updatePositions.
     */
    private var locationsMutableLiveData = MutableLiveData<Map<String, LiveLocation>>()
    /**
     * Each address gets one marker, created once and then only moved, so repeated updates add no
     * duplicate markers.
     */
    private var profileMarkers: MutableMap<String, Marker> = mutableMapOf()
    /**
     * While true, every position refresh refits the camera to all participants; a user gesture or
     * marker tap clears it and the zoom-all button sets it again.
     */
    private var isCentered: Boolean = true
    /**
     * Own dispatch id, used to skip self in remote updates and as the default key for self
     * locations.
     */
    private val myAddress = MainApp.getInstance().ipDispatch.dispatchId
    /**
     * Polling interval in milliseconds, overwritten from preferences in onCreateView.
     */
    private var liveLocationRequestTimer = LIVE_LOCATION_REQUEST_TIMER_DEFAULT
    /**
     * 60 000 ms; a participant silent for longer than this is drawn with offline opacity.
     */
    private var liveLocationOfflineTimer = 1000L * 60

    private val dispatchCommandsInterface =
        idenDispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)


    private val locationHandler: Handler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {

            // Both message kinds carry their payload in AsyncResult.result.
            val ar: AsyncResult? = msg.obj as AsyncResult?

            when (msg.what) {
                CONTENT_LIVE_LOCATION_CHANGES -> {
                    val liveLocationData = ar?.result as LiveLocationContentRemoteData

                    // An ended session marks every known location with lastUpdated -1 and no
                    // session, so updateStatusConnection takes its end-sharing branch and dims
                    // every marker.
                    if (liveLocationData.ended) {
                        //Mark that the live location session is ended
                        isLiveLocationEnded = true

                        locationsMap.keys.forEach { address ->
                            locationsMap[address]?.apply {
                                lastUpdated = -1
                                sessionNumber = null
                            }
                            updateStatusConnection(address)
                        }
                    } else if (liveLocationData.liveLocationSession == sessionId) {
                        for (liveLocation in liveLocationData.locationList) {
                            // Each location resolves its profile on a background thread, and the
                            // map entry is then written on the UI thread.
                            doAsync {
                                val locationProfileNumber =
                                        DispatchNumberUtils.getUfmiFromJid(liveLocation.ufmi)

                                // Own locations are skipped here because they arrive as
                                // CONTENT_SELF_LIVE_LOCATION_CHANGES; a jid that yields no number
                                // is skipped too.
                                if (locationProfileNumber != null
                                    && locationProfileNumber != myAddress) {
                                    // Uses the stored profile when one exists, otherwise a
                                    // placeholder Profile that holds only the number.
                                    profileViewModel.selectProfile(
                                        locationProfileNumber
                                    )?.profile?.let {
                                        joinedProfiles.add(it)
                                    } ?: joinedProfiles.add(Profile(locationProfileNumber))

                                    // A location with no date gets Long.MIN_VALUE as its
                                    // timestamp.
                                    val locationDate =
                                        liveLocation.latestLocationDate ?: Long.MIN_VALUE
                                    // Built with the fragment's own sessionId, so
                                    // updateStatusConnection sees a non-null session number.
                                    val iLocation = LiveLocation(
                                        liveLocation.latitude,
                                        liveLocation.longitude,
                                        locationDate,
                                        -1,
                                        sessionId
                                    )

                                    uiThread {
                                        updateLiveLocationMap(
                                            iLocation,
                                            locationProfileNumber,
                                            liveLocation.isSharing
                                        )
                                    }
                                }
                            }
                        }

                        // Notifies the observer with the same map, which redraws and moves the
                        // markers.
                        locationsMutableLiveData.postValue(locationsMap)
                    }
                }
                CONTENT_SELF_LIVE_LOCATION_CHANGES -> {
                    // Self locations need no profile lookup, because the default arguments store
                    // them under myAddress as sharing.
                    val iLocation = ar?.result as LiveLocation

                    // A negative duration hides the stop button.
                    if (iLocation.duration < 0) {
                        requireView().findViewById<Button>(R.id.btn_stop)
                            .visibility = View.GONE
                    }

                    updateLiveLocationMap(iLocation)
                }
            }
        }
    }

    /**
     * Sends a TargetLocationRequestIq for the current session, schedules itself again after one
     * interval and re-evaluates every marker's status; it stops rescheduling once the session has
     * ended.
     */
    private val liveLocationRequestRunnable = object : Runnable {
        override fun run() {
            if (!isLiveLocationEnded) {
                val dispatch = dispatchCommandsInterface as XmppRil
                val targetLocationRequestIq = TargetLocationRequestIq()

                targetLocationRequestIq.sessionId = sessionId
                dispatch.sendTargetLocationRequestIq(targetLocationRequestIq)
                locationHandler.postDelayed(this, liveLocationRequestTimer)
                // Running this on each tick lets a marker fade 60 s after its last update even
                // when no new message arrives.
                updateStatusConnection()
            }
        }
    }

    /**
     * Set when the remote side reports the end; it stops polling and skips saving coordinates in
     * onPause.
     */
    private var isLiveLocationEnded: Boolean = false

    /**
     * Filled from a dimen resource in onViewCreated; updateMarker reads it as a float alpha.
     */
    private val offlineMarkerOpacity = TypedValue()

    private val onlineMarkerOpacity = TypedValue()

    /**
     * Recomputed in onCreateView as 25% of the shorter screen side.
     */
    private var cameraPadding = 100

    companion object {
        private const val LIVE_LOCATION_REQUEST_TIMER_DEFAULT: Long = 1000

        private const val CONTENT_LIVE_LOCATION_CHANGES = 1
        private const val CONTENT_SELF_LIVE_LOCATION_CHANGES = 2

        /**
         * Uses the same bundle keys that onCreateView reads.
         */
        @JvmStatic
        fun newInstance(liveLocationId: Long, originatorAddress: String) =
            LiveMapContentFragment().apply {
                arguments = Bundle().apply {
                    putLong("live_map_live_location_id", liveLocationId)
                    putString("address", originatorAddress)
                }
            }

        val TAG: String = LiveMapContentFragment::class.java.simpleName

        //Margin added around the markers' bounds before moving the camera
        private const val MARKERS_MARGIN = 0.0025

        // Whether the fragment's view currently exists
        var visible: Boolean = false
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Companion flag, so it is shared by all instances; onDestroyView resets it.
        visible = true
        val view = inflater.inflate(R.layout.fragment_live_map, container, false)
        // The ProfileViewModel is scoped to this fragment and resolves addresses to stored
        // profiles.
        profileViewModel = ViewModelProviders.of(this)[ProfileViewModel::class.java]

        originatorAddress = arguments?.getString("address")
        liveLocationId = arguments?.getLong("live_map_live_location_id")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // A missing preference yields -1, which the check below replaces.
        liveLocationRequestTimer =
            sharedPref.getLong(
                "preference_live_location_request_timer",
                -1L
            )

        // Any value below 1 ms falls back to the 1000 ms default; for example, a stored 0 becomes
        // 1000.
        if (liveLocationRequestTimer < 1) {
            liveLocationRequestTimer = LIVE_LOCATION_REQUEST_TIMER_DEFAULT
        }

        // The value is set before observing, so the observer fires once with the still-empty map
        // when it becomes active.
        locationsMutableLiveData.value = locationsMap
        locationsMutableLiveData.observe(
            this,
            Observer<Map<String, LiveLocation>> { updatePositions() })

        // For example, 1080x1920 gives 1080, so cameraPadding becomes 270 px.
        val mapScreenSize = Math.min(
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels
        )

        //Set 25% padding to camera move/zoom
        cameraPadding = (mapScreenSize * 0.25).toInt()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Resolves the offline and online alpha values; resolveRefs is true, so references are
        // followed to the final value.
        resources.getValue(com.motorola.ptt.R.dimen.live_location_alpha_offline, offlineMarkerOpacity, true)
        resources.getValue(com.motorola.ptt.R.dimen.live_location_alpha_online, onlineMarkerOpacity, true)

        setupLayoutElements(view)

        // The map is a child fragment of this fragment's layout.
        val mapFragment = childFragmentManager.findFragmentById(com.motorola.mototalk.R.id.live_location_map)

        (mapFragment as SupportMapFragment?)?.getMapAsync { map ->

            map.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    // Only user gestures stop auto-centering; the fragment's own animateCamera
                    // calls do not.
                    isCentered = false
                }
            }

            map.setOnMarkerClickListener {
                AnalyticsWrapper.logLiveLocationMapMarkerClicked()
                isCentered = false
                // Returning false keeps the map's default marker behavior: the info window opens
                // and the camera centers on the marker.
                false
            }

            // Stored so that updatePositions and animateCameraToMarkers can reach the map; they do
            // nothing while it is null.
            googleMap = map

            // Nothing more is set up when there is no location id or the fragment is detached.
            liveLocationId?.let { item ->
                context?.let { context ->
                    googleMap?.setInfoWindowAdapter(
                        LiveLocationInfoWindowAdapter(
                            context,
                            layoutInflater
                        )
                    )

                    googleMap?.setOnInfoWindowClickListener { marker ->
                        AnalyticsWrapper.logLiveLocationInfoWindowClicked()

                        // The tag is the Pair of profile and location that updatePositions
                        // attaches to each marker.
                        val profile = (marker.tag as Pair<Profile, LiveLocation?>).first

                        // Tapping one's own info window does nothing; any other participant opens
                        // a conversation with that address.
                        if (profile.ufmi != myAddress) {
                            val intent =
                                Intent(context, ConversationActivity::class.java)

                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                            intent.putExtra("address", profile.ufmi)

                            context.startActivity(intent)
                        }
                    }

                    // The stored location is read off the main thread, and the map is changed back
                    // on the UI thread.
                    doAsync {
                        val locationDao = LiveLocationDao()
                        val liveLocation =
                            locationDao.selectLiveLocation(item, context)

                        uiThread {
                            if (liveLocation != null) {
                                val latlng =
                                    LatLng(liveLocation.latitude, liveLocation.longitude)

                                // Centers at zoom 16 on the stored location before any participant
                                // positions are known.
                                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16f))

                                sessionId = liveLocation.sessionNumber

                                // A non-empty session means an active map: participants are
                                // loaded, updates are registered, and the first poll runs after
                                // one interval. An empty or null session shows a static map.
                                if (!sessionId.isNullOrEmpty()) {
                                    sessionId?.let { sessionId ->
                                        setupActiveLiveMap(context, sessionId)
                                    }

                                    // Both registrations happen before the first poll, so the
                                    // answers to that request reach locationHandler.
                                    dispatchCommandsInterface.registerForLiveLocationChanges(
                                        locationHandler, CONTENT_LIVE_LOCATION_CHANGES, null
                                    )

                                    dispatchCommandsInterface.registerForSelfLocationChanges(
                                        locationHandler, CONTENT_SELF_LIVE_LOCATION_CHANGES, null
                                    )

                                    locationHandler.postDelayed(
                                        liveLocationRequestRunnable,
                                        liveLocationRequestTimer
                                    )

                                } else {
                                    // Shows only the stored location, under the originator's
                                    // address.
                                    setupInactiveLiveMap(liveLocation)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves each joined participant's latest coordinates through LiveLocationDao on the calling
     * thread, so the next opening starts from them; it is skipped once the session has ended.
     */
    override fun onPause() {
        super.onPause()

        if (!isLiveLocationEnded) {
            val list = ArrayList<LiveLocation>()

            joinedProfiles.forEach {
                val liveLocation = locationsMap[it.ufmi]

                if (liveLocation != null) {
                    list.add(
                        liveLocation
                    )
                }
            }

            context?.let { item ->
                list.forEach {
                    val locationDao = LiveLocationDao()
                    locationDao.updateLiveLocationCoordinates(it, item)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Both registrations are dropped, and the pending poll is removed; without removeCallbacks
        // the runnable would keep posting itself.
        dispatchCommandsInterface.unregisterForLiveLocationChanges()
        dispatchCommandsInterface.unregisterForSelfLocationChanges()

        locationHandler.removeCallbacks(liveLocationRequestRunnable)

        visible = false
        super.onDestroyView()

    }

    /**
     * Changes the alpha only when it differs; addresses without a marker are ignored.
     */
    private fun updateMarker(profileUfmi: String, updatedAlpha: Float) {
        val marker = profileMarkers[profileUfmi]
        if (marker != null && marker.alpha != updatedAlpha) {
            marker.alpha = updatedAlpha
        }
    }

    /**
     * Update status connection of all participants
     */
    private fun updateStatusConnection() {
        for (profile in joinedProfiles) {
            updateStatusConnection(profile.ufmi)
        }
    }

    /**
     * updateStatusConnection
     * Given a map of locations and a specific participant update of the connection status
     */
    private fun updateStatusConnection(ufmi: String) {
        // Participants with no location entry are left as they are.
        val location = locationsMap[ufmi]

        if (location != null) {

            val lastUpdated = location.lastUpdated

            // For example, an entry last updated 60 001 ms ago is offline, while one updated
            // exactly 60 000 ms ago is not.
            val offline = System.currentTimeMillis() - lastUpdated > liveLocationOfflineTimer

            // A duration or lastUpdated of -1 means that participant stopped sharing. Otherwise
            // the checks run in order: a missing session, then staleness, then a session-wide end.
            // Each of these dims the marker, and only a location passing all three is drawn
            // online.
            if (location.duration != -1 && lastUpdated != -1L) {
                if (location.sessionNumber == null) {
                    OLog.d(TAG, "Update Status Connection Session ID Null: $ufmi")

                    updateMarker(ufmi, offlineMarkerOpacity.float)

                } else if (offline) {
                    OLog.d(TAG, "Update Status Connection Offline: $ufmi")

                    updateMarker(ufmi, offlineMarkerOpacity.float)

                } else if (isLiveLocationEnded) {
                    OLog.d(TAG, "Update Status Connection Live Location Ended: $ufmi")

                    updateMarker(ufmi, offlineMarkerOpacity.float)
                } else {
                    OLog.d(TAG, "Online: $ufmi")
                    updateMarker(ufmi, onlineMarkerOpacity.float)
                }
            } else {
                OLog.d(TAG, "Update Status Connection end sharing: $ufmi")

                updateMarker(ufmi, offlineMarkerOpacity.float)
            }
        }
    }

    /*
     * updateLiveLocationMap
     * Given a location and an address.
     * Check if the map already contains this location given its address,
     * if is not present, just add it do the map.
     * If exists, replace only coordinates and lastUpdate to keep the permanent location data.
     * The function also handles the case isSharing = false,
     * which means that self or someone in the convo has decided to stop sharing the live location.
     */
    private fun updateLiveLocationMap(
            selfLiveLocation: LiveLocation,
            address: String = myAddress, isSharing: Boolean = true
    ) {

        if (isSharing) {
            // apply returns the existing entry, so put runs only when the address is new. An
            // existing entry keeps its other fields, such as duration and session number.
            locationsMap[address]?.apply {
                latitude = selfLiveLocation.latitude
                longitude = selfLiveLocation.longitude
                lastUpdated = selfLiveLocation.lastUpdated
            } ?: locationsMap.put(address, selfLiveLocation)
        } else {
            // A participant who stops sharing keeps its last position but is marked ended; an
            // unknown address is ignored.
            locationsMap[address]?.apply {
                lastUpdated = -1
                sessionNumber = null
            }
        }
    }

    @Suppress("NestedBlockDepth")
    private fun updatePositions() {
        val allItems = mutableListOf<LiveLocation>()
        val bounds = LatLngBounds.builder()

        // Holds the set's own lock so background adds cannot change it during iteration.
        synchronized(joinedProfiles) {
            joinedProfiles.forEach { item ->
                locationsMap[item.ufmi]?.let { location ->
                    allItems.add(location)
                    val latlng =
                        LatLng(location.latitude, location.longitude)

                    bounds.include(latlng)

                    googleMap?.let { googleMap ->
                        profileMarkers[item.ufmi]?.let { marker ->
                            marker.position = latlng
                        } ?: run {
                            // A new marker is created only while the fragment has a context, which
                            // the profile bitmap needs.
                            context?.let { context ->
                                val hueMarker =
                                    BitmapDescriptorFactory.fromBitmap(
                                        LocationUtils.generateProfileBitmap(
                                            context,
                                            item
                                        )
                                    )

                                val m = googleMap.addMarker(
                                    MarkerOptions().position(latlng)
                                        .title(item.name)
                                        .icon(hueMarker)
                                )

                                // The tag is read back by the info-window click listener and by
                                // the info window adapter.
                                m.tag = Pair(item, locationsMap[item.ufmi])
                                profileMarkers[item.ufmi] = m
                            }
                        }
                    }
                }
            }
        }

        // When no participant had a location, the bounds are empty and animateCameraToMarkers
        // returns without moving.
        if (isCentered) {
            animateCameraToMarkers(bounds)
        }
    }

    private fun setupLayoutElements(view: View) {
        // The focusable property with an int value exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.focusable = View.FOCUSABLE
        }
        view.requestFocus()

        // Turns auto-centering back on and fits the camera to every participant with a known
        // location.
        requireView().findViewById<ImageButton>(R.id.btn_zoom_all).setOnClickListener {
            isCentered = true
            val bounds = LatLngBounds.builder()

            joinedProfiles.forEach { profile ->
                locationsMap[profile.ufmi]?.let {
                    bounds.include(LatLng(it.latitude, it.longitude))
                }
            }
            animateCameraToMarkers(bounds)
            AnalyticsWrapper.logRecenterButtonPressed()
        }
    }

    @Suppress("NestedBlockDepth")
    private fun setupActiveLiveMap(context: Context, sessionId: String) {
        // Loads every location of the session off the main thread and replaces locationsMap with a
        // copy of it. Each address becomes a joined profile, with a placeholder when no stored
        // profile exists.
        doAsync {
            val eventsDao = ConversationEventDAO()

            val map = eventsDao.selectLiveLocationsBySessionId(sessionId, context)

            locationsMap = map.toMutableMap()

            locationsMap.keys.forEach { address ->
                val profile = profileViewModel.selectProfile(address)?.profile

                if (profile != null) {
                    joinedProfiles.add(profile)
                } else {
                    joinedProfiles.add(Profile(address))
                }
            }

            // The stop button appears only when one's own address has a location in this session.
            if (locationsMap.containsKey(myAddress)) {
                uiThread {
                    requireView().findViewById<Button>(R.id.btn_stop)
                        .visibility = View.VISIBLE

                    locationsMap[myAddress]?.let { myLocation ->
                        requireView().findViewById<Button>(R.id.btn_stop)
                            .setOnClickListener {
                                // Stopping sends the end message, stores own location for own id
                                // with a false flag, and closes the fragment.
                                LocationUtils.sendLiveLocationEndMessage(myLocation)

                                val bundleLastUpdatedByDate = LocationByUfmi(
                                        myLocation,
                                        MainApp.getInstance().ipDispatch.dispatchId,
                                        false
                                )
                                val eventsDao = ConversationEventDAO()

                                eventsDao.updateBundleLiveLocation(
                                        arrayListOf(bundleLastUpdatedByDate),
                                        myLocation.sessionNumber, context
                                )

                                // Close current fragment
                                fragmentManager?.popBackStack()

                                AnalyticsWrapper.logStopLiveLocationAction(
                                    AnalyticsWrapper.StopLiveLocation.MAP_FRAGMENT
                                )
                            }
                    }
                }
            }
        }
    }

    @Suppress("NestedBlockDepth")
    private fun setupInactiveLiveMap(liveLocation: LiveLocation) {
        // Nothing is drawn when no originator address was passed.
        originatorAddress?.let { address ->
            locationsMap[address] = liveLocation

            // The profile lookup runs in the background, and posting the map then draws the single
            // marker through updatePositions.
            doAsync {
                profileViewModel.selectProfile(address)?.profile?.let { profile ->
                    joinedProfiles.add(profile)
                } ?: joinedProfiles.add(Profile(address))

                locationsMutableLiveData.postValue(locationsMap)
            }
        }
    }

    /**
     * LatLngBounds.Builder.build() throws when no point was included, so that case returns
     * without moving the camera.
     */
    private fun animateCameraToMarkers(boundsBuilder: LatLngBounds.Builder) {
        //If there are no location shared, the transformation should not happen
        if (joinedProfiles.size > 0) {
            // A non-empty joinedProfiles does not guarantee that a point was included, since a
            // profile may have no location. For example, bounds NE (10.0, 20.0) and SW (9.99,
            // 19.99) get corners (10.0025, 20.0025) and (9.9875, 19.9875) added to the same
            // builder. The final build covers the original points and both margins, and
            // cameraPadding pixels are then added around it.
            val boundsTmp = try { boundsBuilder.build() } catch (e: IllegalStateException) { return }
            //Margin to guarantee that the markers aren't hit
            val northeastTmp =
                LatLng(
                    boundsTmp.northeast.latitude + MARKERS_MARGIN,
                    boundsTmp.northeast.longitude + MARKERS_MARGIN
                )

            val southwestTmp =
                LatLng(
                    boundsTmp.southwest.latitude - MARKERS_MARGIN,
                    boundsTmp.southwest.longitude - MARKERS_MARGIN
                )

            boundsBuilder.include(northeastTmp)
            boundsBuilder.include(southwestTmp)

            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    boundsBuilder.build(),
                    cameraPadding
                )
            )
        }
    }
}
