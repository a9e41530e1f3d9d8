/*
 * Explains why permissions are needed before requesting the ones not yet granted.
 * requestPermission narrows the list to denied permissions and, if any remain, shows a dialog
 * built from the PermissionType's text. The system request is sent only after the user confirms,
 * through the fragment when one is given, otherwise through the activity.
 */
package com.motorola.ptt.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog

object PermissionDisclaimer {

    private const val TAG = "PermissionDisclaimer"

    @JvmOverloads
    fun requestPermission(
        activity: Activity,
        permissions: List<String>,
        requestCode: Int,
        type: PermissionType,
        fragment: androidx.fragment.app.Fragment? = null
    ) {
        // Keeps only permissions not yet granted, so granted ones are never asked for again.
        val hasWritePermission = permissions.filter {
            ActivityCompat.checkSelfPermission(
                activity,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }
        // When every permission is already granted, no dialog appears and nothing is requested.
        if (hasWritePermission.isNotEmpty()) {
            showPermissionDialog(type, activity) {
                // Requesting through the fragment delivers the result to the fragment's callback
                // instead of the activity's.
                if (fragment != null) {
                    fragment.requestPermissions(hasWritePermission.toTypedArray(), requestCode)
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        hasWritePermission.toTypedArray(),
                        requestCode
                    )
                }
            }
        }
    }

    private fun showPermissionDialog(
        type: PermissionType,
        context: Context,
        request: () -> Unit
    ) {
        val description: Int = type.stringResource

        val baseDialog = BaseDialog(context).apply {
            // The description resource takes the app name as its format argument.
            this.setDescription(
                context.getString(
                    description,
                    context.getString(R.string.app_name)
                )
            )
            this.setPositiveButton(R.string.ok_label) {
                this.dismiss()
                request()
            }
            this.setNegativeButton(R.string.cancel_label) {
                // Cancelling closes any host other than MainActivity, and the cast requires the
                // context to be an Activity.
                if (context !is MainActivity) {
                    (context as Activity).finish()
                }
                this.dismiss()
            }
        }
        baseDialog.showDialog()
    }
}
