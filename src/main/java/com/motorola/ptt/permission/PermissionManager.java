/*
 * Checks, requests and explains Android runtime permissions through static helpers over fixed
 * permission groups. Check methods ask ContextCompat whether every permission in a group is
 * granted. Request methods collect the missing ones into a set, and when there are any and the
 * request code allows, they ask the platform through an Activity or Fragment; they return true
 * only if nothing was missing. The never-ask-again helpers combine that check with the platform's
 * rationale flag, while the dialog and toast helpers tell the user what was denied. The only
 * shared state is the last warning toast, which each new warning replaces.
 */
package com.motorola.ptt.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionManager {

    /**
     * Base list for every mandatory check, request and never-ask-again test; callers can append
     * extra permissions to a copy of it, and nothing here modifies the array itself.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.RECORD_AUDIO,
    };

    public static final String[] PHONE_PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] CONTACT_PERMISSIONS = {
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    };

    public static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] LOCATION_BACKGROUND_PERMISSIONS = {
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Both request codes are positive, so passing them to the Activity or Fragment-with-Context
     * request methods below actually triggers a system request instead of only a check.
     */
    public static final int RC_STORAGE_PERMISSION = 101;

    public static final int RC_CONTACTS_PERMISSION = 102;

    /**
     * Last warning toast shown, kept so the next warning can cancel it; shared by every caller of
     * the warning helpers.
     */
    private static Toast sWarningToast;

    public static boolean hasMandatoryPermissions(@NonNull final Context context) {
        return hasPermissions(context, MANDATORY_PERMISSIONS);
    }

    /**
     * Copies MANDATORY_PERMISSIONS into a new list before appending, so the shared array stays
     * untouched; for example, adding CAMERA yields three permissions, and whichever of them are
     * still missing are requested together in a single request.
     */
    public static boolean hasMandatoryPermissionsAndRequest(
            @NonNull final Activity activity, final List<String> additionalPermissions,
            final int requestCode) {
        final List<String> permissionList =
                new ArrayList<>(Arrays.asList(MANDATORY_PERMISSIONS));
        if (additionalPermissions != null && !additionalPermissions.isEmpty()) {
            permissionList.addAll(additionalPermissions);
        }
        return hasPermissionsAndRequest(activity, permissionList.toArray(new String[0]),
                requestCode);
    }

    /**
     * Same merge as the Activity version, but the grant check runs against the given context and
     * the request goes through the fragment, so the outcome arrives at that fragment's callback.
     */
    public static boolean hasMandatoryPermissionsAndRequest(@NonNull final Fragment fragment,
            @NonNull final Context context, final List<String> additionalPermissions,
            final int requestCode) {
        final List<String> permissionList =
                new ArrayList<>(Arrays.asList(MANDATORY_PERMISSIONS));
        if (additionalPermissions != null && !additionalPermissions.isEmpty()) {
            permissionList.addAll(additionalPermissions);
        }
        return hasPermissionsAndRequest(fragment, context,
                permissionList.toArray(new String[0]), requestCode);
    }

    /**
     * Despite its name, this also requests any missing mandatory permission when requestCode is
     * positive; pass zero to only check.
     */
    public static boolean hasMandatoryPermissions(@NonNull final Activity activity,
            final int requestCode) {
        return hasPermissionsAndRequest(activity, MANDATORY_PERMISSIONS, requestCode);
    }

    public static boolean hasTelephonyPermission(@NonNull final Context context) {
        return hasPermissions(context, PHONE_PERMISSIONS);
    }

    public static boolean hasContactsPermissions(@NonNull final Context context) {
        return hasPermissions(context, CONTACT_PERMISSIONS);
    }

    public static boolean hasContactsPermissions(@NonNull final Activity activity,
            final int requestCode) {
        return hasPermissionsAndRequest(activity, CONTACT_PERMISSIONS, requestCode);
    }

    public static boolean hasLocationPermissions(@NonNull final Context context) {
        return hasPermissions(context, LOCATION_PERMISSIONS);
    }

    public static boolean hasLocationPermissions(@NonNull final Activity activity,
            final int requestCode) {
        return hasPermissionsAndRequest(activity, LOCATION_PERMISSIONS, requestCode);
    }

    public static boolean hasStoragePermissions(@NonNull final Context context) {
        return hasPermissions(context, STORAGE_PERMISSIONS);
    }

    public static boolean hasStoragePermissions(@NonNull final Activity activity,
            final int requestCode) {
        return hasPermissionsAndRequest(activity, STORAGE_PERMISSIONS, requestCode);
    }

    /**
     * Stops at the first permission not granted; an empty argument list yields true.
     */
    public static boolean hasPermissions(@NonNull final Context context,
            @NonNull final String... permissions) {
        for (final String permission : permissions) {
            final boolean granted = checkSelfPermission(context, permission);
            if (!granted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Interprets the grant results from a permission callback: a null or empty array counts as not
     * granted, and a single denied entry makes the whole result false.
     */
    public static boolean verifyPermissions(@NonNull final int... grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (final int value : grantResults) {
            if (value != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the fragment's host activity both to check and to request, so the outcome is delivered
     * to the activity rather than the fragment. While the fragment is detached, every permission
     * counts as missing and nothing is requested, so any non-empty list yields false. Unlike the
     * other two variants, it requests regardless of the request code's value.
     */
    public static boolean hasPermissionsAndRequest(@NonNull final Fragment fragment,
            final int requestCode, @NonNull final String... permissions) {
        final Set<String> permissionsToRequest = new HashSet<>();
        for (final String permission : permissions) {
            if (fragment.getActivity() == null
                    || !checkSelfPermission(fragment.getActivity(), permission)) {
                permissionsToRequest.add(permission);
            }
        }

        if (fragment.getActivity() != null && !permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(fragment.getActivity(),
                    permissionsToRequest.toArray(new String[0]), requestCode);
        }
        return permissionsToRequest.isEmpty();
    }

    public static boolean hasPermissionsAndRequest(@NonNull final Activity activity,
            @NonNull final String[] permissions, final int requestCode) {
        final Set<String> permissionsToRequest = new HashSet<>();
        for (final String permission : permissions) {
            if (!checkSelfPermission(activity, permission)) {
                permissionsToRequest.add(permission);
            }
        }
        // A request code of zero or below turns this into a pure check: missing permissions still
        // make the result false, but no dialog is shown. The set also collapses duplicate names,
        // so a permission passed twice is requested once.
        if (!permissionsToRequest.isEmpty() && requestCode > 0) {
            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]),
                    requestCode);
        }
        return permissionsToRequest.isEmpty();
    }

    public static boolean hasPermissionsAndRequest(@NonNull final Fragment fragment,
            @NonNull final Context context, @NonNull final String[] permissions, final int requestCode) {
        final Set<String> permissionsToRequest = new HashSet<>();
        for (final String permission : permissions) {
            if (!checkSelfPermission(context, permission)) {
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty() && requestCode > 0) {
            fragment.requestPermissions(permissionsToRequest.toArray(new String[0]),
                    requestCode);
        }
        return permissionsToRequest.isEmpty();
    }

    private static boolean checkSelfPermission(@NonNull final Context context,
            @NonNull final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Merges extra permissions with the mandatory ones exactly as the request methods do, so the
     * same set that was requested can be tested after a denial.
     */
    public static boolean isMandatoryNeverAskAgainChecked(@NonNull final Activity activity,
            final List<String> additionalPermissions) {
        final List<String> permissionList =
                new ArrayList<>(Arrays.asList(MANDATORY_PERMISSIONS));
        if (additionalPermissions != null && !additionalPermissions.isEmpty()) {
            permissionList.addAll(additionalPermissions);
        }
        return isNeverAskAgainChecked(activity, permissionList.toArray(new String[0]));
    }

    public static boolean isMandatoryNeverAskAgainChecked(@NonNull final Activity activity) {
        return isNeverAskAgainChecked(activity, MANDATORY_PERMISSIONS);
    }

    public static boolean isContactsNeverAskAgainChecked(@NonNull final Activity activity) {
        return isNeverAskAgainChecked(activity, CONTACT_PERMISSIONS);
    }

    public static boolean isLocationBackgroundNeverAskAgainChecked(@NonNull final Activity activity) {
        return isNeverAskAgainChecked(activity, LOCATION_BACKGROUND_PERMISSIONS);
    }

    public static boolean isLocationNeverAskAgainChecked(@NonNull final Activity activity) {
        return isNeverAskAgainChecked(activity, LOCATION_PERMISSIONS);
    }

    public static boolean isStorageNeverAskAgainChecked(@NonNull final Activity activity) {
        return isNeverAskAgainChecked(activity, STORAGE_PERMISSIONS);
    }

    public static boolean isCameraNeverAskAgainCheck(@NonNull final Activity activity) {
        return isNeverAskAgainChecked(activity, CAMERA_PERMISSIONS);
    }

    /**
     * Returns true only when at least one permission is missing and the platform wants a rationale
     * for none of them, which is how a permanent refusal shows up after a denied request; if all
     * are granted, the answer is false. Because the platform also reports no rationale for a
     * permission that was never requested, the result is meaningful only once a request has been
     * made.
     */
    public static boolean isNeverAskAgainChecked(@NonNull final Activity activity,
            @NonNull final String... permissions) {
        if (!hasPermissions(activity, permissions)) {
            for (String permission : permissions) {
                // A single permission that can still be explained means the user can still be
                // asked, so the whole group is not treated as blocked.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The message resource is formatted with the app name as its argument before being passed to
     * the string variant.
     */
    public static AlertDialog.Builder getPermissionDeniedDialog(
            @NonNull final Activity activity, @StringRes final int messageId) {
        final String packageLabel = activity.getString(R.string.app_name);
        return getPermissionDeniedDialog(activity,
                String.format(activity.getString(messageId), packageLabel));
    }

    /**
     * Returns the builder without showing it, so the caller decides when to create and show the
     * dialog.
     */
    public static AlertDialog.Builder getPermissionDeniedDialog(
            @NonNull final Activity activity, @Nullable final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String packageLabel = activity.getString(R.string.app_name);
        final String instructions =
                String.format(activity.getString(R.string.permission_denied_instructions),
                        packageLabel);

        // The specific message comes first, followed by a blank line and the generic instructions,
        // which are also formatted with the app name.
        builder.setTitle(R.string.permission_denied_title);
        builder.setMessage(message + "\n\n" + instructions);
        // Opens this app's system details page, where permissions can be granted, and then
        // finishes the calling activity.
        builder.setPositiveButton(R.string.permission_denied_go_to_settings,
                (dialog, which) -> {
                    final Intent intent =
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" +
                            activity.getApplication().getPackageName()));
                    activity.startActivity(intent);
                    activity.finish();
                });
        builder.setNegativeButton(R.string.permission_denied_exit,
                (dialog, which) -> activity.finish());
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must either open
        // settings or exit, and both choices finish the activity.
        builder.setCancelable(false);

        return builder;
    }

    public static void showContactsWarning(Context context) {
        handleWarningToast(context, R.string.contacts_permission_denied);
    }

    public static void showLocationWarning(Context context) {
        handleWarningToast(context, R.string.location_permission_denied);
    }

    public static void showStorageWarning(Context context) {
        handleWarningToast(context, R.string.storage_permission_denied);
    }

    public static void showCameraWarning(Context context) {
        handleWarningToast(context, R.string.camera_permission_denied);
    }

    /**
     * The message is a string resource id; the dialog is created and shown immediately, is not
     * cancelable, and only the OK button, wired to the caller's listener, closes it.
     */
    public static void showStoragePermissionDeniedDialog(
            Context context, DialogInterface.OnClickListener listener, int message) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.permission_denied_title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ok_label, listener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Cancels the previous warning before showing the new one, so repeated denials replace the
     * visible toast instead of queuing behind it; the toast is centered on screen.
     */
    private static void handleWarningToast(Context context,
            @StringRes final int message) {
        if (sWarningToast != null) {
            sWarningToast.cancel();
        }
        sWarningToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        sWarningToast.setGravity(Gravity.CENTER, 0, 0);
        sWarningToast.show();
    }
}
