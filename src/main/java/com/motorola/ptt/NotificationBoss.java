/*
 * Shows the app's notifications, toasts and PTT LED state, and drives a repeating
 * config-registration check whose result decides which software-update notification is shown. The
 * constructor publishes the instance for getInstance and registers a local receiver whose
 * login-start broadcast calls initConfigRegistration(false). initConfigRegistration either runs
 * onConfigurationRegistrationStart at once or arms an AlarmManager alarm that broadcasts
 * ACTION_START_CONFIG_REGISTRATION to MainReceiver. The registration result stores a new interval,
 * re-arms the alarm, and maps the campaign action to notify and cancel calls. Due time and
 * interval live in default SharedPreferences, which doOmicronConfigRegistrationToday,
 * setConfigRegInterval and getConfigRegInterval all read or write.
 */
package com.motorola.ptt;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.campaign.CampaignMessagesDAO;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.event.MissedEvent;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.SerializationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Class used to notify user about different events using different notifications
 * and indicators.
 */
public class NotificationBoss implements CallerInfoAsyncQuery.OnQueryCompleteListener {
    protected static final String TAG = "NotificationBoss";

    /**
     * Modes for updatePttLedStatus, which passes them unchanged to the device's light hook.
     */
    public static final int FLAG_PTT_LED_OFF = 0;

    public static final int FLAG_PTT_LED_ALWAYS_ON = 1;

    public static final int FLAG_PTT_LED_FAST_BLINK = 2;

    /**
     * Indicates in-call alert set status
     */
    public static final int PTT_INCALL_ALERT_STAT_QUEUE = 3;

    /**
     * Of the in-call alert statuses, only PTT_INCALL_ALERT_STAT_CLEAR makes
     * notifyIncallAlertStatus do anything; this one and QUEUE are ignored.
     */
    public static final int PTT_INCALL_ALERT_STAT_DISMISS = 4;

    public static final int PTT_INCALL_ALERT_STAT_CLEAR = 5;

    /**
     * Status codes for showJoiningTalkgroupMessage; any other value shows no toast.
     */
    public static final int JOINING_FAILED = 0;

    public static final int JOINING_SUCCESSFUL = 1;

    /**
     * Notification IDs 0 to 3 for service and in-call notifications stay apart from the
     * NotificationType IDs 200 to 203, so posting one kind never replaces the other.
     */
    private static final int SERVICE_OFFLINE_NOTIFICATION = 0;

    public static final int SERVICE_ONLINE_NOTIFICATION = 1;

    /**
     * Used as the alert's notification ID and also checked in onQueryComplete, which skips
     * caller-info updates for it.
     */
    private static final int PTT_INCALL_ALERT_NOTIFICATION = 3;

    public static final int PTT_INCALL_NOTIFICATION = 2;

    /**
     * Indicates service status
     */
    public static final int SERVICE_STAT_OFFLINE = 0;

    public static final int SERVICE_STAT_ONLINE = 1;

    public static final int SERVICE_STAT_CLEAR = 2;

    /**
     * Holds the most recently constructed instance; getInstance returns null until a constructor
     * has run.
     */
    static private NotificationBoss self;

    static {
        self = null;
    }

    /**
     * Registered with LocalBroadcastManager in the constructor and unregistered in destroy, so it
     * only receives in-process broadcasts.
     */
    final BroadcastReceiver mReceiver = new InnerBroadcastReceiver();
    private final NotificationManager mNotificationMgr;
    private final Context mContext;
    /**
     * Emptied when the in-call alert is cleared; the synchronized wrapper makes single calls
     * thread-safe, though iteration would still need the list's lock.
     */
    private List<MissedEvent> mMissedEvents;
    /**
     * The notification types to display within the application
     */
    public enum NotificationType {
        /**
         * Config Registration, software update information notification type committed value
         */
        CONFIG_REG_SW_UPGRADE_INFO(200),

        /**
         * Config Registration, software update warning notification type committed value
         */
        CONFIG_REG_SW_UPGRADE_WARN(201),

        /**
         * Config Registration, software force update required notification type committed value
         */
        CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE(202),

        /**
         * An indication that the account credentials need to be revalidated
         */
        REVALIDATE_CREDS(203);

        /**
         * Also the ID that notify and cancel hand to NotificationManager, so each type has one
         * slot that a new post replaces.
         */
        private final int value;

        /**
         * Create an instance of the ENUM type
         *
         * @param value the relative notification type value
         */
        NotificationType(int value) {
            this.value = value;
        }

        /**
         * Get the ENUM value
         *
         * @return the value assigned to the ENUM type
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Constructor.
     *
     * @param context the context where the notifications will be shown
     */
    NotificationBoss(Context context) {
        // Setting self first makes getInstance return this object even while the rest of
        // construction runs; a second construction replaces it.
        self = this;
        mContext = context;
        mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        // The only action handled; InnerBroadcastReceiver restarts config registration when it
        // arrives.
        intentFilter.addAction("motorola.intent.ACTION_LOGIN_WILL_START");

        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);
        mMissedEvents = Collections.synchronizedList(new ArrayList<MissedEvent>());
        HandlerThread t = new HandlerThread("NotificationHandler");
        t.start();
    }

    /**
     * Balances the constructor's receiver registration; the singleton reference and other state
     * are left unchanged.
     */
    public void destroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    /**
     * Nothing is posted when MainApp reports the app disabled. Each type picks its title, text,
     * icon, ID and whether it is ongoing; the three upgrade types are ongoing, so the user cannot
     * swipe them away, while REVALIDATE_CREDS can be dismissed.
     */
    public void notify(@NonNull final NotificationType notificationType, @Nullable Intent intent) {
        if (!MainApp.isAppEnabled(mContext)) {
            return;
        }

        CharSequence title = null;
        CharSequence content = null;
        // Default icon, kept by WARN and FORCE_UPGRADE since they set none of their own.
        int iconResource = R.drawable.ic_notif_campaign_warning;
        int notificationId;
        final boolean shouldBeOngoing;

        switch (notificationType){
            case CONFIG_REG_SW_UPGRADE_INFO:
                title = mContext.getString(R.string.notif_sw_update_info_title);
                content = mContext.getString(R.string.notif_sw_update_info_desc);
                iconResource = R.drawable.ic_notif_campaign_info;
                notificationId = NotificationType.CONFIG_REG_SW_UPGRADE_INFO.getValue();
                shouldBeOngoing = true;
                break;
            case CONFIG_REG_SW_UPGRADE_WARN:
                title = mContext.getString(R.string.notif_sw_update_warn_title);
                content = mContext.getString(R.string.notif_sw_update_warn_desc);
                notificationId = NotificationType.CONFIG_REG_SW_UPGRADE_WARN.getValue();
                shouldBeOngoing = true;
                break;
            case CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE:
                // Force upgrade reuses the warn title and text; only its ID differs from WARN.
                title = mContext.getString(R.string.notif_sw_update_warn_title);
                content = mContext.getString(R.string.notif_sw_update_warn_desc);
                notificationId = NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE.getValue();
                shouldBeOngoing = true;
                break;
            case REVALIDATE_CREDS:
                // The app name is formatted into the invalidated-account string.
                title = mContext.getString(R.string.invalidated_account, mContext.getString(R.string.app_name));
                content = mContext.getText(R.string.invalidated_account_subtext);
                iconResource  = R.drawable.ic_notif_error;
                notificationId = NotificationType.REVALIDATE_CREDS.getValue();
                shouldBeOngoing = false;
                break;
            default:
                OLog.e(TAG, "notify, unknown notification type = " + notificationType);
                return;
        }

        PendingIntent contentIntent = null;

        if (intent != null) {
            // Only an intent carrying a CampaignMessage under this key changes the title, and a
            // null or empty campaign title keeps the resource title.
            CampaignMessage campaignMessage = (CampaignMessage) intent.getSerializableExtra(
                    "campaign_message");
            if (campaignMessage != null) {
                String campaignTitle = campaignMessage.getTitle();
                if (!TextUtils.isEmpty(campaignTitle)) {
                    title = campaignTitle;
                }
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent (extras are
            // not compared) gets this intent's extras, so a later post updates the campaign
            // message opened on tap. With a null intent the notification has no tap action.
            contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Posted on this channel id; on Android 8 and later the channel must already be registered
        // or the notification does not appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channel_information_id");
        builder.setContentTitle(title);
        builder.setContentText(content)
                .setSmallIcon(iconResource)
                .setContentIntent(contentIntent);

        builder.setOngoing(shouldBeOngoing);
        builder.setColor(ContextCompat.getColor(mContext, R.color.theme_color));

        NotificationManager notMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notMgr != null) {
            // Reusing the type's ID replaces an earlier notification of the same type instead of
            // adding another.
            notMgr.notify(notificationId, builder.build());
        }
    }

    /**
     * Cancel notification if it has been created before.
     *
     * @param notificationType the type of the notification will be canceled
     *
     */
    public void cancel(@NonNull NotificationType notificationType) {
        int id;
        // Maps the type to the same ID notify used; cancelling an ID that is not showing has no
        // effect.
        switch (notificationType) {
            case CONFIG_REG_SW_UPGRADE_INFO:
                id = NotificationType.CONFIG_REG_SW_UPGRADE_INFO.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_WARN:
                id = NotificationType.CONFIG_REG_SW_UPGRADE_WARN.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE:
                id = NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE.getValue();
                break;
            case REVALIDATE_CREDS:
                id = NotificationType.REVALIDATE_CREDS.getValue();
                break;
            default:
                OLog.e(TAG, "cancel, unknown notification type = " + notificationType);
                return;
        }

        NotificationManager notmgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notmgr != null) {
            notmgr.cancel(id);
        }
    }

    /**
     * Notify about the incall alert connection status.
     *
     * @param status
     *            Status.
     * @param name
     *            Remote user's name.
     */
    public void notifyIncallAlertStatus(int status, String name) {
        // CLEAR removes the alert notification and forgets every missed event; DISMISS, QUEUE and
        // unknown values do nothing.
        switch (status) {
            case PTT_INCALL_ALERT_STAT_CLEAR:
                mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
                mMissedEvents.clear();
                break;
            case PTT_INCALL_ALERT_STAT_DISMISS:
            case PTT_INCALL_ALERT_STAT_QUEUE:
            default:
                break;
        }
    }

    public void checkConfigRegistrationStatus() {
        // The due check runs twice, once for the log and once for the branch; both calls read the
        // same preferences.
        OLog.d(TAG, "checkConfigRegistrationStatus, can do ConfigReg: " + doOmicronConfigRegistrationToday());
        if (doOmicronConfigRegistrationToday()) {
            // Runs registration now instead of scheduling it; when not due, this method schedules
            // nothing.
            initConfigRegistration(false);
        }
    }

    /**
     * Initializes the Config Registration Procedure
     *
     * @param useExtendedInterval schedule the check after the configured interval
     *                            instead of running it directly
     */
    public void initConfigRegistration(boolean useExtendedInterval) {

        // Action and target class must match cancelConfigRegistration's intent so both address the
        // same alarm PendingIntent.
        Intent intent = new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION");
        intent.setClass(mContext, MainReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        AlarmManager am = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            // Cancel any previous alarm
            am.cancel(pendingIntent);

            // The alarm fires getConfigRegInterval() ms from now on the elapsed-realtime clock,
            // which ignores wall-clock changes and does not wake the device; a stored 1800000
            // gives a broadcast about 30 minutes later.
            if (useExtendedInterval) {
                OLog.d(TAG, "initConfigRegistration, started alarm: " + getConfigRegInterval());
                am.setExact(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + getConfigRegInterval(),
                        pendingIntent);
            } else {
                OLog.d(TAG, "initConfigRegistration, calling directly");
                // Registration starts on the caller's thread; if AlarmManager is unavailable,
                // neither branch runs.
                onConfigurationRegistrationStart();
            }
        }
    }

    /**
     * Starts one registration attempt. It returns without rescheduling on an activation error,
     * re-arms the alarm when not yet due, and otherwise clears the upgrade notifications and
     * starts the asynchronous registration whose listener picks the next notification.
     */
    public void onConfigurationRegistrationStart() {

        // Check the Omega activation error.
        // If there's an error with Activation, do not allow config reg.
        if (!MainApp.getOmegaActivationError().equals("")) {
            // Returning here arms no alarm, so no further attempt happens until
            // initConfigRegistration is called again.
            return;
        }

        OLog.d(TAG, "onConfigurationRegistrationStart, can do ConfigReg: "
                + doOmicronConfigRegistrationToday());

        if (!doOmicronConfigRegistrationToday()) {
            // Not due yet, so another try is scheduled after the stored interval.
            initConfigRegistration(true);
            return;
        }

        // Clearing before the request removes stale upgrade notices even if no result ever
        // arrives.
        cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
        cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
        cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);

        final NotificationBoss notifBoss = this;

        OmicronConfigRegistration configRegistration = OmicronConfigRegistration.getInstance();
        configRegistration.configurationRegistrationStart(new OmicronConfigRegistration.ResultListener() {

            @Override
            public void onResult(OmicronConfigRegistrationResult result) {
                OLog.d(TAG, "retry interval is " + result.getRetryInterval());
                // The retry interval is multiplied by 60000, so it is read as minutes and stored
                // as milliseconds; 60 becomes 3600000. Storing it first makes the next line
                // schedule with the new interval.
                setConfigRegInterval(Long.toString(result.getRetryInterval() * 60L * 1000L));
                initConfigRegistration(true);

                final SharedPreferences sharedPref
                        = PreferenceManager.getDefaultSharedPreferences(mContext);
                // A stored force instruction means a force upgrade arrived earlier and has not
                // been lifted by a later NOACTION, INFO or WARN.
                boolean hasForceDowngrade = sharedPref.contains("preference_config_reg_force_instruction");

                CampaignMessage campaignMessage = result.getCampaignMessage();
                CampaignMessagesDAO dao = new CampaignMessagesDAO();
                // Only queries whether the message is known; the message is not recorded here.
                boolean exists = dao.hasCampaign(mContext, campaignMessage.getMessageId());

                String action = campaignMessage.getAction();
                // A null action, or one outside NOACTION, INFO, WARN and FORCE_UPGRADE, changes no
                // notification, though the alarm has already been re-armed.
                if (action != null) {

                    // Discard repeated messages unless they are force upgrades
                    // or a force instruction is still stored.
                    if (exists && !hasForceDowngrade && !action.equals("FORCE_UPGRADE")) {
                        // A known INFO message with no stored force instruction stops here; the
                        // same message while a force instruction is stored passes, so it can lift
                        // the force state.
                        OLog.d(TAG, "Discarding repeated campaign message. ID: " + campaignMessage.getMessageId());
                        return;
                    }

                    SharedPreferences.Editor editor = sharedPref.edit();

                    // NOACTION lifts an earlier force upgrade by removing the stored instruction
                    // and re-enabling NdmAccount, then clears all three upgrade notifications.
                    if (action.equals("NOACTION")) {
                        if (hasForceDowngrade) {
                            editor.remove("preference_config_reg_force_instruction");
                            editor.apply();

                            if (!NdmAccount.getNdmEnabled()) {
                                NdmAccount.setNdmEnabled(true);
                            }
                        }

                        notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                        notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                        notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                    } else if (action.equals("INFO")
                            || action.equals("WARN")
                            || action.equals("FORCE_UPGRADE")) {
                        // Tapping the notification opens UpgradeActivity with the campaign
                        // message; NEW_TASK lets it start from a non-activity context.
                        Intent intent = new Intent(mContext, UpgradeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("campaign_message", campaignMessage);

                        switch (action) {
                            case "INFO":
                                // INFO and WARN lift an earlier force upgrade the same way
                                // NOACTION does before showing their own notification.
                                if (hasForceDowngrade) {
                                    editor.remove("preference_config_reg_force_instruction");
                                    editor.apply();

                                    if (!NdmAccount.getNdmEnabled()) {
                                        NdmAccount.setNdmEnabled(true);
                                    }
                                }

                                // Cancelling the other two first keeps at most one upgrade
                                // notification from this listener visible.
                                notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                                notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                                notifBoss.notify(NotificationType.CONFIG_REG_SW_UPGRADE_INFO, intent);
                                break;
                            case "WARN":
                                if (hasForceDowngrade) {
                                    editor.remove("preference_config_reg_force_instruction");
                                    editor.apply();

                                    if (!NdmAccount.getNdmEnabled()) {
                                        NdmAccount.setNdmEnabled(true);
                                    }
                                }

                                notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                                notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                                notifBoss.notify(NotificationType.CONFIG_REG_SW_UPGRADE_WARN, intent);
                                break;
                            case "FORCE_UPGRADE":
                                try {
                                    // The whole message is serialized into preferences, so later
                                    // repeats pass the discard check while it stays stored; on
                                    // IOException nothing is stored, but the notification,
                                    // NdmAccount change and settings screen below still happen.
                                    editor.putString("preference_config_reg_force_instruction",
                                            SerializationUtils.toString(campaignMessage));
                                    editor.apply();
                                } catch (IOException e) {
                                    OLog.e(TAG, "Unable to store force upgrade message information", e);
                                }

                                notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                                notifBoss.cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                                notifBoss.notify(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE, intent);

                                // Disabled whatever its current state; a later NOACTION, INFO or
                                // WARN result turns it back on in this listener.
                                NdmAccount.setNdmEnabled(false);

                                final Intent settingsIntent = new Intent(mContext, SettingsActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Opens SettingsActivity straight from the callback, over whatever
                                // the user has on screen.
                                mContext.startActivity(settingsIntent);
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks with the Omicron Config Registration type if a Registration check
     * has been started today
     *
     * @return boolean which contains if a check needs to be completed
     */
    boolean doOmicronConfigRegistrationToday() {
        // setConfigRegInterval stores now plus the interval under this key, so the value is the
        // earliest time the next check is due, in epoch milliseconds.
        String lastCheckDate = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_last_config_reg_check_date", "");

        String initialCheckComplete = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_config_reg_initial_complete", "");

        // The non-short-circuit & calls both methods; the result is true only when NdmAccount is
        // enabled and a current account exists.
        boolean omegaOk = (NdmAccount.getNdmEnabled() & NdmAccount.getCurrentNdmAccount() != null);
        OLog.i(TAG, "doOmicronConfigRegistrationToday - NdmEnabled: " + omegaOk);

        // && binds tighter than ||, so this is due when (account OK and the initial-complete flag
        // empty) or no date is stored; with account OK and flag empty, a date an hour ahead still
        // gives true.
        if (omegaOk && initialCheckComplete.equals("") || lastCheckDate.isEmpty()) {
            return true;
        } else {

            Date currentDate = new Date(System.currentTimeMillis());

            // A stored value that is not a number throws NumberFormatException here.
            Date lastDate = new Date(Long.parseLong(lastCheckDate));

            // Due once the current time is strictly past the stored time; a stored T+1800000 gives
            // false at T+1000000 and true just after T+1800000.
            if (currentDate.after(lastDate)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Function that cancels any queued Config Registration alarm
     */
    public void cancelConfigRegistration() {
        // Builds the same PendingIntent as initConfigRegistration so AlarmManager matches it and
        // drops the pending alarm; a registration request already sent is not affected.
        OLog.d(TAG, "cancelConfigRegistration procedure");
        Intent intent = new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION");
        intent.setClass(mContext, MainReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        AlarmManager am = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pendingIntent);
        }
    }

    /**
     * Function that sets the configRegInterval variable
     *
     * @param interval string which contains the new interval for config
     * registration alarm
     */
    public void setConfigRegInterval(String interval) {
        OLog.d(TAG, "setConfigRegInterval setting to: " + interval);

        String initialCheckComplete = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_config_reg_initial_complete", "");

        // The interval must parse as a long in milliseconds, else NumberFormatException; the next
        // due time is now plus that value.
        Long newDate = System.currentTimeMillis() + Long.parseLong(interval);

        SharedPreferences.Editor editor
                = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // The interval is always saved, so getConfigRegInterval returns it even when the due time
        // below is left unchanged.
        editor.putString("preference_config_reg_check_frequency", interval);

        boolean omegaOk = (NdmAccount.getNdmEnabled() & NdmAccount.getCurrentNdmAccount() != null);
        // The due time moves only when the account is not OK or the initial check is marked
        // "true"; otherwise doOmicronConfigRegistrationToday keeps reporting due while the initial
        // flag is empty.
        if (!omegaOk || initialCheckComplete.equals("true")) {
            editor.putString("preference_last_config_reg_check_date", Long.toString(newDate));
        }
        editor.apply();
    }

    /**
     * Function that gets the configRegInterval variable
     *
     * @return long which contains the Periodic Config Registration interval
     * used.
     */
    public long getConfigRegInterval() {
        // Falls back to 86400000 ms, which is 24 hours, when no interval is stored; a stored
        // non-numeric string throws NumberFormatException.
        return Long.parseLong(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_config_reg_check_frequency",
                    String.valueOf(86400000L)));
    }


    /**
     * Puts the looked-up caller name into a notification built earlier and re-posts it under the
     * cookie's ID, replacing the earlier one. Nothing happens when the name is empty, the cookie
     * is null, the ID is the in-call alert, or dispatch is missing or IDLE.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {

        if (ci == null || TextUtils.isEmpty(ci.name)){
            return;
        }

        // A cookie that is not a Cookie makes this cast throw ClassCastException; a null cookie
        // passes the cast and is caught next.
        Cookie ckie = (Cookie) cookie;

        if (ckie == null) {
            return;
        }

        // In-call alert notifications are not updated from caller info
        if ((int) ckie.id == PTT_INCALL_ALERT_NOTIFICATION) {
            return;
        }

        final Dispatch dispatch = MainApp.getInstance().ipDispatch;
        if (dispatch == null) {
            return;
        }

        // When dispatch is IDLE the notification is not re-posted.
        if (dispatch.getDispatchState() == Dispatch.DispatchState.IDLE) {
            return;
        }

        // These casts need a CharSequence title and a PendingIntent, and the earlier int cast
        // needs an Integer id.
        ckie.builder.setContentTitle((CharSequence) ckie.title);
        ckie.builder.setContentText(ci.name);
        ckie.builder.setContentIntent((PendingIntent) ckie.contentIntent);

        if (mNotificationMgr != null) {
            mNotificationMgr.notify((int) ckie.id, ckie.builder.build());
        }
    }

    /**
     * Returns singleton.
     *
     * @return Singleton instance.
     */
    public static NotificationBoss getInstance() {
        // Returns null before the first construction and the latest instance after it.
        return self;
    }

    /**
     * Display toast message after the joining of the talkgroup
     */
    public void showJoiningTalkgroupMessage(int status){
        // Toasts need a thread with a Looper; both messages are short and centred on screen.
        Toast toast;
        switch (status){
            case JOINING_FAILED:
                toast = Toast.makeText(mContext,
                                        mContext.getString(R.string.msg_unable_to_join),
                                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // return and break end the method the same way; any other status shows nothing.
                return;
            case JOINING_SUCCESSFUL:
                toast = Toast.makeText(mContext,
                                       mContext.getString(R.string.msg_successfully_joined),
                                       Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
        }
    }

    /**
     * Update ptt indicator.
     * mode = NotificationBoss.FLAG_PTT_LED_OFF
     * mode = NotificationBoss.FLAG_PTT_LED_ALWAYS_ON
     * mode = NotificationBoss.FLAG_PTT_LED_FAST_BLINK
     */
    public void updatePttLedStatus(int mode) {
        // Reflection looks for an updatePttLightMode(int) method on NotificationManager; where it
        // is missing, getMethod throws, the catch logs that no PTT LED exists, and callers never
        // see the exception.
        try {
            Class.forName(NotificationManager.class.getName())
                .getMethod("updatePttLightMode", Integer.TYPE)
                .invoke((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE), mode);
            OLog.v(TAG, "updatePttLedStatus, mode = " + mode);
        } catch (Exception ex) {
            OLog.i(TAG, "updatePttLedStatus, PTT led backlight not available on this device");
        }
    }

    /**
     * Carries a prebuilt notification and the values onQueryComplete needs to finish it; the
     * Object fields are cast there, so title must be a CharSequence, contentIntent a PendingIntent
     * and id an Integer.
     */
    private static class Cookie {
        final Object contentIntent;
        final Object title;
        final Object id;
        final NotificationCompat.Builder builder;


        Cookie(Object contentIntent, Object title, Object id,
               NotificationCompat.Builder builder) {
            this.contentIntent = contentIntent;
            this.title = title;
            this.id = id;
            this.builder = builder;
        }
    }

    /**
     * Non-static so it can call initConfigRegistration on the enclosing instance.
     */
    class InnerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                // Logs only the part after the last dot; with no dot, lastIndexOf gives -1 and the
                // whole action is logged.
                OLog.v(TAG, "onReceive: "
                        + action.substring(action.lastIndexOf(".") + 1));

                // Any other action is logged and ignored.
                if ("motorola.intent.ACTION_LOGIN_WILL_START".equals(action)) {
                    OLog.v(TAG, "onReceive, ACTION_LOGIN_WILL_START");
                    // Re-start the Config Registration Check
                    initConfigRegistration(false);
                }
            }
        }
    }
}
