/*
 * Shows a shared location as a non-clickable Google map with a marker, and opens a full map when
 * the bubble is tapped or Enter is pressed. The map loads asynchronously, so onContentCreated
 * stores the GoogleMap when it is ready while bind stores the coordinates. Whichever of the two
 * arrives second draws the marker. The full map is requested through a local broadcast rather than
 * opened here.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

public final class LocationBubbleView extends StatusBubbleView<ConversationListItem>
        implements View.OnClickListener
{
    private LatLng mLatLng;
    private GoogleMap mGoogleMap;
    /**
     * Guards setMarkerOn, which is reached from both the map-ready callback and bind.
     */
    private final Object mLock = new Object();

    public LocationBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocationBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationBubbleView(Context context) {
        super(context);
    }

    public LocationBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    @Override
    public void onClick(View view) {
        showMap();
    }

    private void showMap() {
        if (mLatLng != null) {
            // Receivers of the "show_map_fragment" action get the coordinates as the "location"
            // extra; without coordinates the user sees a waiting message instead.
            final Intent intent = new Intent("show_map_fragment");
            intent.putExtra("location", mLatLng);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            Toast.makeText(getContext(), R.string.waiting_for_location_dialog_msg, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onEnterPressed() {
        showMap();
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();

        mBubble.setOnClickListener(this);
        final MapView map = (MapView)findViewById(com.motorola.mototalk.R.id.live_location_map);
        MapsInitializer.initialize(getContext());
        map.setClickable(false);
        // MapView needs its onCreate called before use; passing null restores no saved state.
        map.onCreate(null);
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                // Covers the case where bind ran before the map was ready.
                if (mLatLng != null) {
                    setMarkerOn(mLatLng);
                }
            }
        });
    }

    @Override
    public void bind(ConversationAdapterData data, ConversationListItem item,
            Contact crowd, RecordingInfo info)
    {
        super.bind(data, item, crowd, info);
        final LocationInfo location = item.getNewestConversationEvent().getLocation();
        if (location != null) {
            mLatLng = location.getLatLng();
            // If the map is not ready yet, the marker is drawn later by the onMapReady callback.
            if (mGoogleMap != null) {
                setMarkerOn(mLatLng);
            }
        } else {
            // Clearing both the coordinates and the map keeps a rebound view from showing the
            // previous event's location.
            mLatLng = null;
            if (mGoogleMap != null) {
                mGoogleMap.clear();
            }
        }
    }

    private void setMarkerOn(LatLng latLng) {
        // Requires mGoogleMap to be non-null. Clearing first leaves a single marker, and the
        // camera is then centred on it.
        synchronized (mLock) {
            mGoogleMap.clear();
            mGoogleMap.addMarker(new MarkerOptions().position(latLng));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    protected int getContentLayout() {
        return R.layout.view_bubble_content_location;
    }
}
