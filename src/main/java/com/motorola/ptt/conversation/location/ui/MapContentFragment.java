/*
 * Shows a Google Maps view with an optional marker at a position passed in the fragment arguments,
 * and turns on the map's my-location layer once fine location permission is held. newInstance
 * stores the position, onViewCreated asks for the map asynchronously, and the ready callback keeps
 * the map in mGoogleMap, places the marker and then either enables my-location, shows a rationale
 * dialog or requests the permission. onResume and onRequestPermissionsResult re-check the
 * permission later. Because showMyLocation does nothing while mGoogleMap is null, a check that
 * succeeds before the map is ready has no effect, and onMapReady makes its own check.
 */
package com.motorola.ptt.conversation.location.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionDisclaimer;
import com.motorola.ptt.permission.PermissionType;

import java.util.Collections;

public final class MapContentFragment extends SupportMapFragment {

    /**
     * Camera zoom level used when centering on the marker.
     */
    private static final float MAP_ZOOM = 15f;

    private static final String TAG = MapContentFragment.class.getSimpleName();

    private static final String ARG_MARKER_POSITION = "marker_position";

    /**
     * Request code that onRequestPermissionsResult matches to recognise this location request;
     * results with other codes only reach super.
     */
    private static final int RC_LOCATION_PERMISSION = 1;

    /**
     * Null until getMapAsync delivers the map, which is why showMyLocation checks it before use.
     */
    private GoogleMap mGoogleMap;

    /**
     * The position may be null, in which case the map opens without a marker or a camera move.
     */
    public static MapContentFragment newInstance(LatLng markerPosition) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_MARKER_POSITION, markerPosition);

        final MapContentFragment fragment = new MapContentFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Make the root view of this fragment focusable and request focus.
        view.setFocusable(true);
        view.requestFocus();

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {

                mGoogleMap = googleMap;

                // If a location was set in the fragment's arguments, set a marker at this location
                // and move the camera to it. Otherwise, ignore this feature.
                if (getArguments() != null) {
                    LatLng position = getArguments().getParcelable(ARG_MARKER_POSITION);
                    if (position != null) {
                        // Clearing first removes any existing markers, so only the one for this
                        // position is shown.
                        googleMap.clear();
                        googleMap.addMarker(new MarkerOptions().position(position));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, MAP_ZOOM));
                    }
                }

                // If location permission is granted, show my location; if a rationale should be
                // shown, explain why we need it, otherwise request it normally.
                FragmentActivity activity = getActivity();
                // The map callback is asynchronous, so the fragment may be detached by the time it
                // runs, and the permission checks need a live activity.
                if (activity != null && isAdded()) {
                    if (ActivityCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
                        showMyLocation();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_FINE_LOCATION)) {
                        showPermissionExplanationDialog();
                    } else {
                        // shouldShowRequestPermissionRationale returned false, so the permission
                        // is requested straight away without an explanation dialog.
                        PermissionDisclaimer.INSTANCE.requestPermission(activity,
                                Collections.singletonList(ACCESS_FINE_LOCATION),
                                RC_LOCATION_PERMISSION,
                                PermissionType.LIVE_LOCATION);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() == null) {
            return;
        }

        // On return, if permission was granted, show the my location feature (because it should be
        // enabled now).
        if (ActivityCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            showMyLocation();
        }
    }

    /**
     * Callers check ACCESS_FINE_LOCATION before calling, because enabling the my-location layer
     * without that permission throws SecurityException.
     */
    private void showMyLocation() throws SecurityException {
        if (mGoogleMap != null) {
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    private void showPermissionExplanationDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.permission_denied_title);
        builder.setMessage(R.string.location_permission_denied_dialog_msg);
        builder.setPositiveButton(R.string.ok_label, (dialog, which) -> {
            // Unlike the request made from onMapReady, this call also passes the fragment itself.
            PermissionDisclaimer.INSTANCE.requestPermission(requireActivity(),
                    Collections.singletonList(ACCESS_FINE_LOCATION),
                    RC_LOCATION_PERMISSION,
                    PermissionType.LIVE_LOCATION,
                    MapContentFragment.this);
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is read because the request asks for a single permission; an
        // empty array, as when the permission interaction is cancelled, falls to the not-granted
        // branch.
        if (requestCode == RC_LOCATION_PERMISSION) {
            // Received permission result for location permission.

            if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                OLog.v(TAG, "Location permission has now been granted.");
                showMyLocation();
            } else {
                OLog.v(TAG, "Location permission was NOT granted.");
            }
        }
    }
}
