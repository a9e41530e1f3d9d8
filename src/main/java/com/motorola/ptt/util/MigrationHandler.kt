/*
 * Runs upgrade steps chosen by the version code stored in default shared preferences. execute only
 * looks at that code when the package has been updated rather than freshly installed. It then runs
 * each step whose threshold is above the stored code, and finally always stores the current code
 * so the next run compares against it. The steps rename the "me" profile picture to the dispatch
 * ID and resend the profile, clear the terms-and-conditions flag, and record a restart timestamp.
 */
package com.motorola.ptt.util

import android.content.Context

import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.viewmodel.ProfileViewModel

import java.io.File

import kotlin.jvm.JvmStatic

object MigrationHandler {

  @JvmStatic
  fun execute() {
      // A package that has never been updated has equal first-install and last-update times, so
      // this block is skipped.
      if (isInstallFromUpdate()) {
          // With no stored code this returns 0, which is below every threshold, so all three steps
          // run.
          val previousVersionCode = previousInstalledVersionCode()
          // Builds whose version name starts with OMEGA-0-0-0 use a different version code scheme
          val isBaseVersionName = "OMEGA-6-10-0-37".startsWith("OMEGA-0-0-0")

            // && binds tighter than ||, so each side pairs one threshold with one value of
            // isBaseVersionName.
            if (isBaseVersionName && 1205 > previousVersionCode || Q_RELEASE_CODE > previousVersionCode && !isBaseVersionName) {
              migrateMeProfile()
              sendMigrationToServer()
            }

              // The comparisons against S_RELEASE_CODE and T_RELEASE_CODE use >=, so a stored code
              // equal to the constant still runs the step.
              if (isBaseVersionName && 1381 > previousVersionCode || S_RELEASE_CODE >= previousVersionCode && !isBaseVersionName) {
                  showTermsAndConditionsDialog()
              }

              if (isBaseVersionName && 1364 > previousVersionCode || T_RELEASE_CODE >= previousVersionCode && !isBaseVersionName) {
                val preferencesEditor = PreferenceManager
                  .getDefaultSharedPreferences(context)
                  .edit()

                preferencesEditor.putLong(
                  "preference_last_restart_timestamp",
                  System.currentTimeMillis()
                )
                preferencesEditor.apply()
              }
      }
      // This runs on fresh installs too, so a later update is compared against the code stored
      // here.
      storeCurrentVersion()
  }

  private const val S_RELEASE_CODE = 409993217

    private const val T_RELEASE_CODE = 411041793

    private const val Q_RELEASE_CODE = 407896071

  private val context: Context
    get() = MainApp.getInstance().applicationContext

  /**
   * Moves "me.jpg" in the profiles directory to "<dispatchId>.jpg" and does nothing when that file
   * is absent.
   */
  private fun migrateMeProfile() {
    val mePath = ProfileUtils.getProfilesDirectoryPath(context) + "me.jpg"
    val meFile = File(mePath)

    if (meFile.exists()) {
      val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
      val newPath = ProfileUtils.getProfilesDirectoryPath(context) + dispatchId + ".jpg"
      val newFile = File(newPath)

      meFile.renameTo(newFile)
    }
  }

  private fun sendMigrationToServer() {
    val myProfile = ProfileUtils.getMyProfile(context)

    if (myProfile != null) {
      val application = MainApp.getInstance()
      ProfileViewModel(application).sendProfile(myProfile)
    }
  }

  private fun firstInstallTime(): Long {
    return context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
  }

  private fun lastUpdateTime(): Long {
    return context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
  }

  private fun isInstallFromUpdate(): Boolean {
    return firstInstallTime() != lastUpdateTime()
  }

  private fun previousInstalledVersionCode(): Int {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getInt("VERSION_CODE_INSTALLED", 0)
  }

  private fun storeCurrentVersion() {
    PreferenceManager
      .getDefaultSharedPreferences(context)
      .edit()
      .putInt("VERSION_CODE_INSTALLED", 413138981)
      .apply()
  }

    /**
     * Nothing is displayed here; the method only writes false to
     * preference_new_terms_and_condition.
     */
    private fun showTermsAndConditionsDialog() {
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit()
            .putBoolean("preference_new_terms_and_condition", false)
            .apply()
    }
}
