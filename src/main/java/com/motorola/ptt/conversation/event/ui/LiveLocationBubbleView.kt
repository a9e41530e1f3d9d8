/*
 * Renders a chat bubble for a live-location share: a small map with the sender's profile marker, a
 * "live until" or "ended" caption, and an action strip to stop your own share or start sharing
 * back. bind() copies the newest event's live location into fields and calls setMarkerOn, while
 * onContentCreated() requests the map and calls setMarkerOn again once it is ready, so the marker
 * appears once both the map and a position exist. Taps on the bubble or map, and Enter, send a
 * local broadcast to open a full map. Stopping either deletes the stored share (bubble deleted) or
 * cancels it and sends an end message.
 */
package com.motorola.ptt.conversation.event.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.EventStatus
import com.motorola.ptt.conversation.EventStatusDAO
import com.motorola.ptt.conversation.attachment.ui.ShareLocationActivity
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.conversation.ui.ConversationAdapterData
import com.motorola.ptt.conversation.ui.ConversationListItem
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.database.dao.LiveLocationDao
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.recorder.RecordingInfo
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.contactLoad.Contact

import java.io.Serializable

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LiveLocationBubbleView : MediaBubbleView<ConversationListItem>, View.OnClickListener {

    /**
     * Last position bound from the newest event; stays null until bind() finds a live location,
     * and is re-read by the map-ready callback.
     */
    var latLng: LatLng? = null
    /**
     * Null until getMapAsync delivers the map; setMarkerOn does nothing while it is null.
     */
    var googleMap: GoogleMap? = null

    /**
     * Held by setMarkerOn while it reads googleMap and starts the marker work; the background
     * lookup and marker placement run after the lock is released.
     */
    private val mLock = Any()
    /**
     * Sent as a Serializable extra in showMap; null until bind() sees a live location.
     */
    private var liveLocationId: Long? = null
    private var originatorAddress: String? = null
    private var conversationAddress: String? = null
    /**
     * This device's own dispatch id, used to find our own share for a session and to build the
     * end-of-share packet.
     */
    private lateinit var myAddress: String

    /**
     * All three constructors load myAddress the same way; the !! throws if ipDispatch or its
     * dispatchId is null, so the view cannot be built without one.
     */
    constructor(context: Context): super(context) {
        val ipDispatch = MainApp.getInstance().ipDispatch
        myAddress = ipDispatch?.dispatchId!!
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        val ipDispatch = MainApp.getInstance().ipDispatch
        myAddress = ipDispatch?.dispatchId!!
    }

    constructor(context: Context, isOutgoing: Boolean): super(context, isOutgoing) {
        val ipDispatch = MainApp.getInstance().ipDispatch
        myAddress = ipDispatch?.dispatchId!!
    }

    /**
     * Fires the "show_live_map_fragment" local broadcast with the bound id and originator address;
     * if bind() has not run yet both extras are null.
     */
    fun showMap() {
        AnalyticsWrapper.logLiveLocationMapOpened()
        val intent = Intent("show_live_map_fragment")
        intent.putExtra("live_map_live_location_id", liveLocationId as Serializable?)
        intent.putExtra("address", originatorAddress)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onClick(v: View?) {
        showMap()
    }

    override fun onEnterPressed() {
        showMap()
    }

    /**
     * Deleting the bubble takes the delete path of stopLiveLocation, removing the stored share
     * instead of sending an end message.
     */
    override fun onBubbleDeleted() {
        stopLiveLocation(true)
        super.onBubbleDeleted()
    }

    /**
     * Acts only on outgoing events; for an incoming newest event nothing happens. With
     * isBubbleDeleted false it cancels a pending status, sends the end message, then records the
     * ended state in the bundle for the session.
     */
    private fun stopLiveLocation(isBubbleDeleted: Boolean = false) {
        val event = mListItem.newestConversationEvent
        if(event.direction == ConversationEvent.EventDirection.Outgoing) {
            val liveLocation = event.liveLocation
            // Copies the event's id onto the live-location object so the object handed to the DAO
            // and the message carries it.
            liveLocation.liveLocationId = event.liveLocationId

            val liveLocationDao = LiveLocationDao()

            if (isBubbleDeleted) {
                liveLocationDao.deleteLiveLocation(liveLocation, context)
            } else {
                val locationByUfmi = LocationByUfmi(liveLocation, myAddress, false)
                // Only a Pending status becomes Cancelled; any other status is left as it is.
                if(event.globalStatus == EventStatus.Status.Pending)
                    EventStatusDAO().updateStatus(context, event, EventStatus.Status.Cancelled)

                LocationUtils.sendLiveLocationEndMessage(liveLocation)

                // updateBundleLiveLocation takes a list, so the single packet is wrapped in a
                // one-element list.
                val list = arrayListOf<LocationByUfmi>()
                list.add(locationByUfmi)
                ConversationEventDAO().updateBundleLiveLocation(list, event.liveLocation.sessionNumber, context)
            }
        }
    }

    /**
     * MapsInitializer runs before the MapView is used, and onCreate(null) starts it with no saved
     * state. The map-ready callback stores the map and places the marker for whatever position
     * bind() already set.
     */
    override fun onContentCreated() {
        super.onContentCreated()
        // Routes bubble taps through onClick to showMap.
        mBubble.setOnClickListener(this)
        val locationMap = findViewById<MapView>(R.id.live_location_map)
        MapsInitializer.initialize(context)
        locationMap.onCreate(null)
        locationMap.isClickable = false
        locationMap.getMapAsync(OnMapReadyCallback {
            googleMap = it
            googleMap?.setOnMapClickListener {
                showMap()
            }
            setMarkerOn(latLng)
        })
    }

    /**
     * Wires the two action-strip listeners, refreshes the bound fields and caption from the newest
     * event, then shows or hides the action strip by whether the share is still active.
     */
    override fun bind(data: ConversationAdapterData?, item: ConversationListItem?, contact: Contact?, recordingInfo: RecordingInfo?) {
        super.bind(data, item, contact, recordingInfo)
        val shareLocationText = findViewById<TextView>(com.motorola.mototalk.R.id.share_location_text)
        val shareLocationIcon = findViewById<ImageView>(com.motorola.mototalk.R.id.share_location_icon)
        // Outgoing: stops our share through the non-delete path. Incoming: opens
        // ShareLocationActivity straight into live sharing, but only while the label reads
        // send_share_location; when it reads the "sharing" text the tap does nothing.
        shareLocationText.setOnClickListener {
            if (mIsOutgoing) {
                AnalyticsWrapper.logStopLiveLocationAction(AnalyticsWrapper.StopLiveLocation.BUBBLE)
                stopLiveLocation()
            } else {
                if (shareLocationText.text == context.getString(R.string.send_share_location)) {
                    val intent = Intent(context, ShareLocationActivity::class.java)
                    intent.putExtra("address", conversationAddress)
                    intent.putExtra("extra_open_directly_live_location", true)
                    context.startActivity(intent)
                }


            }
        }
        // Same behaviour as the text listener; the icon decides by reading the text view's label.
        shareLocationIcon.setOnClickListener {
            if (mIsOutgoing) {
                AnalyticsWrapper.logStopLiveLocationAction(AnalyticsWrapper.StopLiveLocation.BUBBLE)
                stopLiveLocation()
            } else {
                if (shareLocationText.text == context.getString(R.string.send_share_location)) {
                    val intent = Intent(context, ShareLocationActivity::class.java)
                    intent.putExtra("address", conversationAddress)
                    intent.putExtra("extra_open_directly_live_location", true)
                    context.startActivity(intent)
                }

            }
        }
        // Fields are updated only when the newest event has a live location; otherwise they keep
        // whatever an earlier bind set.
        val lastEvent = item?.newestConversationEvent
        if (lastEvent != null) {
            val liveLocation = lastEvent.liveLocation
            if (liveLocation != null) {
                liveLocationId = lastEvent.liveLocationId
                latLng = LatLng(liveLocation.latitude, liveLocation.longitude)
                originatorAddress = lastEvent.originatorAddress
                conversationAddress = data?.conversation?.address
                setMarkerOn(latLng)
                val textViewLiveUntil = findViewById<TextView>(R.id.textView_live_until)
                val imageViewLiveUntil = findViewById<ImageView>(R.id.imageView_live_until)
                textViewLiveUntil.text = if (isActiveLiveLocation()) {
                    val liveUntil = StringBuilder()
                    // Duration is multiplied by 60000 ms, so a share stamped at T with duration 15
                    // ends at T + 900000 ms, fifteen minutes later.
                    val liveUntilTimeStamp = lastEvent.timestamp + (liveLocation.duration * 60000L)
                    // An end time falling tomorrow shows the fixed "tomorrow" string instead of a
                    // clock time.
                    val liveUntilTime = if (DateUtils.isTomorrow(liveUntilTimeStamp)) {
                        resources.getString(R.string.live_location_live_until_bubble_tomorrow)
                    } else {
                        DateUtils.formatDateTime(context, liveUntilTimeStamp, android.text.format.DateUtils.FORMAT_SHOW_TIME)
                    }
                    // Builds the live-until label, a space, then the time, e.g. label plus "
                    // 14:30".
                    liveUntil.append(resources.getString(R.string.live_location_live_until_bubble)).append(" ").append(liveUntilTime).toString()
                } else {
                    resources.getString(R.string.live_location_ended)
                }
                // Caption and icon are tinted white on outgoing bubbles and black on incoming
                // ones.
                if (mIsOutgoing) {
                    textViewLiveUntil.setTextColor(Color.WHITE)
                    imageViewLiveUntil.setColorFilter(Color.WHITE)
                } else {
                    textViewLiveUntil.setTextColor(Color.BLACK)
                    imageViewLiveUntil.setColorFilter(Color.BLACK)
                }
            }
        }

        // The action strip shows only while the newest event's session number is set.
        if (isActiveLiveLocation()) {
            findViewById<TextView>(R.id.share_location_text)?.visibility = View.VISIBLE
            var messageTextColor : Int
            var messageText : String
            if (mIsOutgoing) {
                messageTextColor = ContextCompat.getColor(context, R.color.WHITE)
                findViewById<View>(R.id.sharing_action_view).setBackgroundColor(ContextCompat.getColor(context, R.color.theme_color_focused))
                messageText = context.getString(R.string.stop_share_location)
                findViewById<ImageView>(R.id.share_location_icon)?.setImageResource(R.drawable.ic_stop_sharing_location)
                findViewById<ImageView>(R.id.share_location_icon)?.setColorFilter(ContextCompat.getColor(context, R.color.WHITE), PorterDuff.Mode.SRC_IN)
                findViewById<ImageView>(R.id.share_location_icon)?.visibility = View.VISIBLE

            } else {
                messageTextColor = ContextCompat.getColor(context, R.color.BLACK)
                findViewById<View>(R.id.sharing_action_view).setBackgroundColor(ContextCompat.getColor(context, R.color.bubble_focus_color))
                // On an incoming bubble, if we already share in the same session the strip says so
                // and hides the icon; otherwise it offers sharing back and logs that offer on
                // every bind.
                if (isSharingLiveLocation()) {
                    messageText = context.getString(R.string.sharing_location)
                    findViewById<ImageView>(R.id.share_location_icon)?.visibility = View.GONE
                } else {
                    messageText = context.getString(R.string.send_share_location)
                    findViewById<ImageView>(R.id.share_location_icon)?.setImageResource(R.drawable.ic_send_share_location)
                    findViewById<ImageView>(R.id.share_location_icon)?.setColorFilter(ContextCompat.getColor(context, R.color.BLACK), PorterDuff.Mode.SRC_IN)
                    findViewById<ImageView>(R.id.share_location_icon)?.visibility = View.VISIBLE
                    AnalyticsWrapper.logShareLocationOnIncomingBubble()
                }
            }
            findViewById<TextView>(R.id.share_location_text)?.text = messageText
            findViewById<TextView>(R.id.share_location_text)?.setTextColor(messageTextColor)
            findViewById<View>(R.id.sharing_action_view)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.share_location_text)?.visibility = View.GONE
            findViewById<ImageView>(R.id.share_location_icon)?.visibility = View.GONE
            findViewById<View>(R.id.sharing_action_view)?.visibility = View.GONE
        }
    }

    /**
     * Needs a map, a position and an originator address; if any is null it returns without
     * touching the map. The profile lookup runs in the background and falls back to a bare
     * Profile(address) when none is stored.
     */
    fun setMarkerOn(latLng: LatLng?) {
        synchronized(mLock) {
            val map = googleMap
            if (map != null && latLng != null) {
                val address = originatorAddress
                if (address != null) {
                    // The profile lookup runs in the background; the marker is placed on the UI thread.
                    doAsync {
                        val profileView = AppDatabase.getInstance(context).profileDao().selectProfile(address)
                        val profile = profileView?.profile
                        val markerOptions = MarkerOptions().position(latLng)
                        val profileBitmap: Bitmap? = if (profile != null) {
                            LocationUtils.generateProfileBitmap(context, profile)
                        } else {
                            LocationUtils.generateProfileBitmap(context, Profile(address))
                        }
                        // Ended shares get a faded marker (alpha 0.45) and active ones full
                        // opacity, judged when the background work runs.
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(profileBitmap)).alpha(if(isActiveLiveLocation()) 1f else 0.45f)
                        // Clearing first keeps one marker on the map; the camera jumps to the
                        // position without animation.
                        uiThread {
                            map.clear()
                            map.addMarker(markerOptions)
                            map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                        }
                    }
                }
            }
        }

    }

    /**
     * True when the database holds a live-location event from our own address for the newest
     * event's session number.
     */
    private fun isSharingLiveLocation(): Boolean {
        val liveLocation = mListItem?.newestConversationEvent?.liveLocation
        val ownLiveLocation = ConversationEventDAO().selectLiveLocationBySessionIdAndAddress(liveLocation?.sessionNumber, myAddress, context)
        return ownLiveLocation != null
    }

    /**
     * Active means the newest event has a live location whose session number is non-null; a
     * missing item, event or location gives false.
     */
    fun isActiveLiveLocation() : Boolean {
        val liveLocation = mListItem?.newestConversationEvent?.liveLocation
        return liveLocation?.sessionNumber != null
    }

    /**
     * Layout holding the map, caption and action-strip views that this class looks up by id.
     */
    override fun getContentLayout(): Int {
        return R.layout.view_bubble_content_live_location
    }

}
