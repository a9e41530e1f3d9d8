/*
 * Lets the user choose how to share location with the conversation named in the address extra,
 * then sends it off the main thread. onCreate finishes at once when there is no address; when
 * location permission is already held it calls requestLocation, and otherwise the flow resumes
 * only in onRequestPermissionsResult. requestLocation needs GPS or network enabled, shows a
 * cancelable progress dialog and asks the fused provider for a single fix. The callback stops the
 * updates and calls showChoices, which lists the options the capabilities allow. Picking one calls
 * share; dismissing any dialog finishes the activity, and onDestroy releases the updates and the
 * progress dialog.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the current location, or starts sharing the live location for a while, to the
 * conversation given in the "address" extra. With "extra_open_directly_live_location" only the
 * live location choices are offered.
 */
public class ShareLocationActivity extends AppCompatActivity {

    /**
     * Request code that links the permission answer in onRequestPermissionsResult to the check
     * made in onCreate.
     */
    private static final int RC_LOCATION_PERMISSION = 1;

    /**
     * Live location durations offered, in minutes; their labels are the
     * share_live_location_durations array, in the same order.
     */
    private static final int[] LIVE_LOCATION_DURATIONS = {15, 60, 480};

    /**
     * Target conversation; in showChoices it also decides whether the crowd or the private
     * location capability is tested.
     */
    private String mAddress;
    /**
     * When true, the single current-location choice is left out of the list.
     */
    private boolean mLiveLocationOnly;
    /**
     * Non-null only between requestLocation and stopLocationUpdates; stopLocationUpdates nulls it,
     * so a second stop does nothing.
     */
    private FusedLocationProviderClient mLocationClient;
    /**
     * Set back to null once showChoices has dismissed it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Kept in a field so the same instance can be handed to removeLocationUpdates.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            // A result without a location leaves the progress dialog showing.
            if (location != null) {
                // Updates stop before the choices appear, so a later fix cannot open a second
                // list.
                stopLocationUpdates();
                showChoices(location);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAddress = getIntent().getStringExtra("address");
        mLiveLocationOnly = getIntent().getBooleanExtra("extra_open_directly_live_location", false);

        // Without a target address there is nothing to share to.
        if (mAddress == null) {
            finish();
        } else if (PermissionManager.hasLocationPermissions(this, RC_LOCATION_PERMISSION)) {
            requestLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to other request codes get only the superclass handling.
        if (requestCode == RC_LOCATION_PERMISSION) {
            // When granted, a location is fetched; when refused, a toast explains and the activity
            // closes.
            if (PermissionManager.verifyPermissions(grantResults)) {
                requestLocation();
            } else {
                Toast.makeText(this, R.string.location_permission_denied_dialog_msg, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the updates and the progress dialog so neither outlives the activity; both steps
        // do nothing when that work is already done.
        stopLocationUpdates();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Every path into this method has checked permission first: hasLocationPermissions in
     * onCreate, or verifyPermissions in onRequestPermissionsResult.
     */
    @SuppressWarnings("MissingPermission")
    private void requestLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network being enabled is enough; a missing LocationManager counts as
        // disabled.
        if (locationManager == null
                || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            showLocationDisabledDialog();
            return;
        }

        // Indeterminate and cancelable: back cancels it, cancelling finishes the activity, and
        // onDestroy then removes the updates.
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.waiting_for_location_dialog_msg), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        // Asks for one high-accuracy fix: the interval is 1000 ms and setNumUpdates(1) ends the
        // request after its first delivery.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setNumUpdates(1);
        mLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Results arrive on the main looper, so the callback can show dialogs directly.
        mLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(mLocationCallback);
            // Set to null so that the later call from onDestroy does nothing.
            mLocationClient = null;
        }
    }

    private void showLocationDisabledDialog() {
        // Cancel, the settings button and back all dismiss this dialog, and the dismiss listener
        // finishes the activity in every case; the settings button first opens the location source
        // screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.gps_error_title)
                .setMessage(R.string.gps_error_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.permission_denied_go_to_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void showChoices(final Location location) {
        // The progress dialog is removed even when the activity is already finishing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // A fix can still arrive after cancelling called finish() and before onDestroy removed the
        // updates.
        if (isFinishing()) {
            return;
        }

        CapabilityManager capabilityManager = CapabilityManager.getInstance(this);
        // Crowd addresses need the crowd location capability and other addresses the private one;
        // live location uses a single capability for both.
        boolean locationCapable = PttUtils.isValidCrowdAddress(mAddress)
                ? capabilityManager.isSelfCrowdLocationCapable()
                : capabilityManager.isSelfLocationCapable();

        // Each choice is a duration in minutes, 0 meaning a single location.
        final List<Integer> durations = new ArrayList<>();
        final List<CharSequence> labels = new ArrayList<>();
        // For example, a capable private conversation opened normally with live location available
        // offers 0, 15, 60 and 480; in live-only mode it offers just 15, 60 and 480.
        if (locationCapable && !mLiveLocationOnly) {
            durations.add(0);
            labels.add(getString(R.string.share_current_location));
        }
        if (capabilityManager.isSelfLiveLocationCapable()) {
            String[] durationLabels = getResources().getStringArray(R.array.share_live_location_durations);
            // The label array must hold at least as many entries as LIVE_LOCATION_DURATIONS,
            // because index i reads both.
            for (int i = 0; i < LIVE_LOCATION_DURATIONS.length; i++) {
                durations.add(LIVE_LOCATION_DURATIONS[i]);
                labels.add(durationLabels[i]);
            }
        }

        // With no capability, labels is empty and the dialog shows only its title; dismissing it
        // still finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.conversation_location)
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes durations, which was built in step with labels: tapping
                        // the second of four items shares 15 minutes.
                        share(location, durations.get(which));
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Picking an item also dismisses the list, so the activity finishes right
                        // after share has started its thread.
                        finish();
                    }
                })
                .show();
    }

    private void share(final Location location, final int durationMinutes) {
        // Read on the main thread into a local, so the worker thread never reads the field.
        final String address = mAddress;
        // The send runs off the main thread and may still be running after the activity has
        // finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentManager contentManager = ContentManager.getInstance();
                // Without a ContentManager nothing is sent, and the user is not told.
                if (contentManager == null) {
                    return;
                }
                // 0 is the single-location choice from showChoices.
                if (durationMinutes == 0) {
                    contentManager.sendLocation(location.getLatitude(), location.getLongitude(), address);
                } else {
                    // This device's dispatch id, passed to sendLiveLocation together with the
                    // target address.
                    String myAddress = MainApp.getInstance().getIpDispatch().getDispatchId();
                    // The live location starts at System.currentTimeMillis() and lasts
                    // durationMinutes.
                    contentManager.sendLiveLocation(address, myAddress,
                            new LiveLocation(location.getLatitude(), location.getLongitude(),
                                    System.currentTimeMillis(), durationMinutes, null));
                }
            }
        }).start();
    }
}
