/*
 * Handles broadcasts sent by the app and by the system, running one action for each known action
 * string and ignoring intents with no action. The live-location timeout ends the session and then
 * tells the stored record, the bound service and the dispatch layer about it. A restart request or
 * boot starts MainService and records the restart time. The other actions forward to app
 * singletons after null checks, update default preferences, or recompute the storage path after
 * media changes. There is no shared state besides the default SharedPreferences and the app
 * singletons reached through static getters.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.conversation.location.ui.LocationUtils;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenServiceStateTracker;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.view.livelocation.SharingLocationListActivity;

public class MainReceiver extends BroadcastReceiver {

    private static final String TAG = "MainReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        switch (action) {
            case "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME":
                int liveLocationId = intent.getIntExtra(
                        "live_map_live_location_id", -1);
                OLog.d(TAG, "Time expired to Live Location Id " + liveLocationId);
                LiveLocationDao liveLocationManager = new LiveLocationDao();
                LiveLocation liveLocation = liveLocationManager
                        .selectLiveLocation(liveLocationId, context);
                if (liveLocation != null) {
                    // The end message goes out before the session number is cleared and the record
                    // is saved without it.
                    LocationUtils.INSTANCE.sendLiveLocationEndMessage(liveLocation);
                    liveLocation.setSessionNumber(null);
                    liveLocationManager.updateLiveLocation(liveLocation, context);
                    MainService.MainServiceBinder serviceBinder =
                            MainApp.getInstance().getMainServiceBinder();
                    // The service may not be bound; unregistering live-location updates is then
                    // skipped, but the dispatch layer is still notified.
                    if (serviceBinder != null) {
                        serviceBinder.unregisterLiveLocationUpdates(false);
                    }
                    // Set after updateLiveLocation has saved the record, so -1 is not stored here;
                    // it only reaches notifySelfLocationChanges.
                    liveLocation.setDuration(-1);
                    // These casts need the IP dispatch object to be an IdenDispatchPhone whose
                    // OMICRON commands interface is an XmppRil; otherwise a ClassCastException is
                    // thrown.
                    IdenDispatchPhone dispatchPhone = ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch());
                    XmppRil commandsInterfaceRil =
                            ((XmppRil) dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON));
                    commandsInterfaceRil.notifySelfLocationChanges(liveLocation);
                    boolean isSharingLocationList =
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .getBoolean(
                                            "preference_is_sharing_location_list_opened",
                                            false);
                    // Recreating the sharing list screen makes it reload, so it no longer shows
                    // the ended session.
                    if (isSharingLocationList) {
                        SharingLocationListActivity.Companion.getInstance().recreate();
                    }
                }
                break;
            case "com.motorola.ptt.RESTART_APP":
                OLog.w(TAG, "ACTION_RESTART_APP");
                // falls through to restart the service
            case Intent.ACTION_BOOT_COMPLETED:
                // Needed because a restart request falls into this case too; the volume boost
                // warning flag is cleared only on boot.
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    OLog.w(TAG, "ACTION_BOOT_COMPLETED");
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("preference_vol_boost_warning").apply();
                }

                context.startService(new Intent(context, MainService.class));
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                        context);
                preferences.edit().putLong(
                        "preference_last_restart_timestamp", System.currentTimeMillis()).apply();

                // A one-shot flag: if set, service_enabled becomes true and the flag is removed so
                // later restarts leave service_enabled alone.
                if (preferences.getBoolean("preference_upgrade_was_service_enabled",
                        false)) {
                    preferences.edit().putBoolean("service_enabled", true)
                            .apply();
                    preferences.edit().remove("preference_upgrade_was_service_enabled").apply();
                }

                break;
            case "com.motorola.ptt.JOIN_TALKGROUP":
                // Any missing piece, whether address, app or bound service binder, ends handling
                // with no join and no error.
                if (!intent.hasExtra("address")) {
                    return;
                }
                String targetAddress = intent
                        .getStringExtra("address");

                if (targetAddress == null) {
                    return;
                }

                MainApp app = MainApp.getInstance();

                if (app == null) {
                    return;
                }

                MainService.MainServiceBinder binder = app.getMainServiceBinder();

                if (binder == null) {
                    return;
                }

                binder.joinGroup(targetAddress);
                break;
            case "com.motorola.ptt.ACTION_CALL_ALERT_CLEAR":
                NotificationBoss boss = NotificationBoss.getInstance();

                if (boss != null) {
                    OLog.v(TAG, "onReceive, INTENT_ACTION_CALL_ALERT_CLEAR");
                    boss.notifyIncallAlertStatus(NotificationBoss.PTT_INCALL_ALERT_STAT_CLEAR, null);
                }

                break;
            case "com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION":
                NotificationBoss boss2 = NotificationBoss.getInstance();

                if (boss2 != null) {
                    boss2.onConfigurationRegistrationStart();
                }

                break;
            case "com.motorola.ptt.data_roaming_on_action":
                IdenServiceStateTracker tracker = IdenServiceStateTracker.getInstance();

                if (tracker != null) {
                    tracker.setDataRoamingState(true);
                }
                break;
            case "com.motorola.ptt.data_roaming_off_action":
                IdenServiceStateTracker tracker1 = IdenServiceStateTracker.getInstance();

                if (tracker1 != null) {
                    tracker1.setDataRoamingState(false);
                }

                break;
            case Intent.ACTION_SHUTDOWN:
                final SharedPreferences shutdownPreferences =
                        PreferenceManager.getDefaultSharedPreferences(
                                context);
                // Removes preference_upgrade_completed on shutdown.
                if (shutdownPreferences != null) {
                    shutdownPreferences.edit()
                            .remove("preference_upgrade_completed").apply();
                }
                break;
            case Intent.ACTION_MEDIA_MOUNTED:
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_EJECT:
            case Intent.ACTION_MEDIA_BAD_REMOVAL:
            case Intent.ACTION_MEDIA_REMOVED:
                // All five media broadcasts lead to the same storage path recompute.
                DeviceProfile.setStoragePath();
        }
    }
}
