/*
 * Shows a non-cancelable alert for an incoming call alert from the number passed in the "address"
 * argument. While it is started, it holds a full wake state, points PTT input at that number,
 * repeats an alert tone, sets alarms that broadcast a dismiss action to CallAlertReceiver, and
 * closes itself when a phone call rings or goes off-hook. onCreate must run first because it
 * fetches the system services that onStart and onStop use. onStop undoes what onStart set up. The
 * caller's name and photo are loaded on a background task and applied only if the host activity is
 * still alive.
 */
package com.motorola.ptt;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

public final class IncomingCallAlertDialog extends DialogFragment {
    /**
     * Delay in milliseconds between repeats of the alert tone; the tone runnable reposts itself
     * with this delay.
     */
    private static final int ALERT_TIME_REPEAT = 15000;

    private static final String TAG = "CallAlertDialogImp";

    /**
     * Created in startAlertRingtone; stopAlertRingtone removes callbacks through it, so it relies
     * on startAlertRingtone having run first.
     */
    private Handler mAlertRingtoneHandler;

    private Runnable mAlertRingtoneRunnable;

    /**
     * Tone id passed to PttTonePlayer, set by getPreference from the stored "alerttoneId" plus 12.
     */
    private int mRingtoneId;

    private AlarmManager mAlarmManager;

    private AudioManager mAudioManager;

    private PendingIntent mDialogTimerOutIntent = null;

    private PendingIntent mRingtoneTimerOutIntent = null;

    /**
     * Default used until getPreference reads the stored value; a value of zero or less skips the
     * ringtone alarm in setTimer.
     */
    private int mAlertRingtoneTimeout = 60000;

    private String mNumber;

    private String mName;

    private ImageView mPhotoView;

    private TelephonyManager mTelephonyManager;

    @Nullable
    private DialogInterface.OnDismissListener mOnDismissListener;

    public IncomingCallAlertDialog() {
        super();
        // Keeps this instance, with its fields and PendingIntents, across configuration changes.
        setRetainInstance(true);
    }

    public static IncomingCallAlertDialog newInstance(String number) {
        Bundle args = new Bundle();
        args.putString("address", number);
        IncomingCallAlertDialog callAlert = new IncomingCallAlertDialog();
        callAlert.setArguments(args);
        return callAlert;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment no longer holds the listener once it leaves its host.
        mOnDismissListener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialogInterface);
        }
    }

    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;

        // If the dialog already exists, its dismissals go through this fragment, which forwards
        // them to the listener.
        if (getDialog() != null) {
            getDialog().setOnDismissListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Context context = getContext();
        if (context != null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        // Only the "address" key is set by newInstance, so mName stays null unless arguments are
        // supplied some other way.
        if (getArguments() != null) {
            mNumber = getArguments().getString("address");
            mName = getArguments().getString("name");

            // Routes PTT input to the alert's number; onStart sets it again because onStop clears
            // it.
            InputManager.getInstance().setOverriddenAddress(
                    new OverriddenAddress(mNumber, OverriddenOrigin.ALERT));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(requireContext());

        // Back and outside touches cannot close the dialog; it closes through a button, the
        // dismiss broadcast, or the phone-state listener.
        setCancelable(false);

        // This button does not stop the tone itself; clicking dismisses the dialog, and the
        // fragment's onStop then calls stopAlertRingtone.
        dialogBuilder.setPositiveButton(R.string.alert_dialog_open, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startDCCall();
                clearIncomingAlertNotification();
            }
        });
        dialogBuilder.setNeutralButton(R.string.fd_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The tone is stopped before dialing so it does not keep repeating once the
                // private call starts.
                stopAlertRingtone();
                startFDCall();
                clearIncomingAlertNotification();
            }
        });
        dialogBuilder.setNegativeButton(R.string.dismiss_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                stopAlertRingtone();
                clearIncomingAlertNotification();
            }
        });
        // PTT keys are rebroadcast locally as down or up actions, only for the first event of a
        // press (repeat count 0), so holding the key sends no repeats. Returning true consumes PTT
        // keys, and every other key falls through to the dialog.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean isPtt = false;

                if (getContext() != null && PttUtils.isPttKeycode(keyCode, getContext())) {
                    isPtt = true;

                    if (event.getRepeatCount() == 0) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                        localBroadcastManager.sendBroadcast(new Intent((event.getAction() == KeyEvent.ACTION_DOWN) ?
                                "com.motorola.ptt.ACTION_PTT_DOWN" : "com.motorola.ptt.ACTION_PTT_UP"));
                    }
                }

                return isPtt;
            }
        });

        // Inflated with no parent because the AlertDialog supplies the container.
        View call_alert_layout = LayoutInflater.from(getContext()).inflate(R.layout.call_alert_mt, null);
        dialogBuilder.setView(call_alert_layout);
        dialogBuilder.setTitle(R.string.alert_label);
        dialogBuilder.setIcon(R.drawable.sym_action_mlink_alert);
        final TextView callerNameLabel = (TextView) call_alert_layout.findViewById(R.id.ca_mt_name);
        mPhotoView = (ImageView) call_alert_layout.findViewById(R.id.picture_id);
        final TextView callerInfo = (TextView) call_alert_layout.findViewById(R.id.ca_mt_infor);

        new AsyncTask<Void, Void, Contact>() {
            // The application context is captured so the background thread does not depend on the
            // fragment's context.
            private final Context mContext = requireContext().getApplicationContext();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mPhotoView.setImageResource(R.drawable.ic_contact_picture_holo_light);
            }

            @Override
            protected Contact doInBackground(Void... voids) {
                Contact contact = null;

                // Without the READ_CONTACTS permission no lookup is made and the result is null,
                // which shows the bare number.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contact = ContactLoadUtils.loadContact(mContext, mNumber);
                }

                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
                    // views are not updated.
                    cancel(true);
                }

                return contact;
            }

            @Override
            protected void onPostExecute(Contact contact) {
                final Activity activity = getActivity();
                Profile profile = new Profile();
                profile.setUfmi(mNumber);
                String callName;

                // For example, a contact named "Ann" gives the label "Ann" with " " plus the
                // number below it; no contact or an empty name gives the number as the label and
                // hides the info line.
                if ((activity != null && !activity.isFinishing())) {
                    if ((contact != null) && !TextUtils.isEmpty(contact.getName())) {
                        callName = contact.getName();
                        profile.setName(callName);
                        callerInfo.setText(" " + mNumber);
                    } else {
                        callName = mNumber;
                        callerInfo.setVisibility(View.GONE);
                    }
                    ProfileUtils.loadImage(profile, mPhotoView, ProfileUtils.AvatarSize.FULL_DUPLEX);
                    callerNameLabel.setText(callName);
                }
            }
        }.execute();

        // Runs at once, independent of the background load, sizing the photo before any image
        // arrives.
        adjustPhotoSize(mPhotoView);

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Full wake state while the alert shows; onStop decides whether to release it.
        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);
        // Must precede setTimer, which reads mAlertRingtoneTimeout and starts the tone with
        // mRingtoneId.
        getPreference();
        setTimer();

        InputManager.getInstance().setOverriddenAddress(
                new OverriddenAddress(mNumber, OverriddenOrigin.ALERT));

        // Call-state updates are received only between onStart and onStop, where LISTEN_NONE
        // removes them.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        EventNotificationManager.INSTANCE.updateNotification(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        cancelTimer();
        stopAlertRingtone();

        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ALERT);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // The wake state drops to sleep only if there is no live foreground dispatch connection or
        // that connection is a call alert; a live dispatch call keeps the device awake.
        DispatchConnection connection = MainApp.getInstance().getIpDispatch().getForegroundDispatchCall().getConnection();
        if (connection == null || !connection.isAlive() || connection instanceof CallAlertConnection) {
            MainApp.requestWakeState(MainApp.WAKE_STATE_SLEEP);
        }

        // The LED is switched off only when the main service binder is available.
        if (MainApp.getInstance().getMainServiceBinder() != null) {
            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
        }
    }

    @Override
    public void onDestroyView() {
        // Also clears the ALERT-origin override when the view is torn down.
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ALERT);
        super.onDestroyView();
    }

    private void setTimer() {
        if (getContext() != null) {
            // An explicit intent, so the broadcast goes to CallAlertReceiver.
            Intent i = new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT")
                    .setClass(getContext(), CallAlertReceiver.class);

            // Set deletion timer for pop up
            mDialogTimerOutIntent =
                    PendingIntent.getBroadcast(getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            // Dismiss the pop up after 15 minutes
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 900000, mDialogTimerOutIntent);

            // For example, with the default 60000 ms the ringtone alarm fires 60500 ms after now.
            OLog.d(TAG, "mAlertRingtoneTimeout = " + mAlertRingtoneTimeout + "ms");
            // cancel ringtone if user did not touch anything
            if (mAlertRingtoneTimeout > 0) {
                Intent mrIntent = new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT")
                        .setClass(getContext(), CallAlertReceiver.class);

                mRingtoneTimerOutIntent =
                        PendingIntent.getBroadcast(getContext(), 0, mrIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Adding safety net 500 mili seconds to alarm
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + mAlertRingtoneTimeout + 500, mRingtoneTimerOutIntent);
            }

            // The tone starts only when a context exists, after both alarms are set.
            startAlertRingtone();
        }
    }

    private void cancelTimer() {
        // Cancels the dialog alarm and, if it was created, the ringtone alarm, so neither fires
        // after the dialog stops.
        mAlarmManager.cancel(mDialogTimerOutIntent);
        if (mRingtoneTimerOutIntent != null) {
            mAlarmManager.cancel(mRingtoneTimerOutIntent);
        }
    }

    void startAlertRingtone() {
        // The Handler binds to the looper of the calling thread, the main thread when called from
        // onStart.
        mAlertRingtoneHandler = new Handler();
        mAlertRingtoneRunnable = new Runnable() {
            @Override
            public void run() {
                // The first run is posted at once and each run posts the next, so the tone plays
                // at 0 s, 15 s, 30 s and so on until stopAlertRingtone removes the callback.
                PttTonePlayer.startTone(mRingtoneId);
                mAlertRingtoneHandler.postDelayed(mAlertRingtoneRunnable,
                        ALERT_TIME_REPEAT);
            }
        };
        mAlertRingtoneHandler.post(mAlertRingtoneRunnable);

        int streamType;
        // Motorola devices use the notification stream and others the ring stream; focus is
        // requested as transient gain.
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola")) {
            streamType = AudioManager.STREAM_NOTIFICATION;

        } else {
            streamType = AudioManager.STREAM_RING;
        }
        mAudioManager.requestAudioFocus(mAudioFocusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    void stopAlertRingtone() {
        mAlertRingtoneHandler.removeCallbacks(mAlertRingtoneRunnable);
        if (mRingtoneTimerOutIntent != null) {
            mAlarmManager.cancel(mRingtoneTimerOutIntent);
        }

        // The tone player is left running while PttUtils reports an active dispatch call.
        if (!PttUtils.isDispatchCallActive()) {
            PttTonePlayer.stopTone();
        }

        // Releases the focus taken in startAlertRingtone.
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    private void getPreference() {
        // Returning early keeps the defaults: tone id 0 and a 60000 ms timeout.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()) == null) {
            return;
        }
        // A missing "alerttoneId" gives 0, so the tone id becomes 12.
        mRingtoneId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("alerttoneId", 0) + 12;
        // A missing "alertdurationId" gives 60000 ms.
        mAlertRingtoneTimeout = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("alertdurationId", 60000);
    }

    private void startDCCall() {
        PttUtils.openConversation(getContext(), mNumber, 1, true);
    }

    void startFDCall() {
        // Places a private call to the alert's number through the main service binder.
        MainApp.getInstance().getMainServiceBinder().dialPrivate(mNumber, true);
    }

    private void adjustPhotoSize(ImageView photoView) {
        Context context = getContext();
        if (context != null) {
            int width, height, min;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if (wm != null) {
                // For example, a 1080x1920 display gives width 378 and height 480; the smaller,
                // 378, makes a square 378 px photo.
                width = (int) (wm.getDefaultDisplay().getWidth() * 0.35);
                height = (int) (wm.getDefaultDisplay().getHeight() * 0.25);
                ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
                min = Math.min(width, height);
                layoutParams.width = min;
                layoutParams.height = min;
                photoView.setLayoutParams(layoutParams);
            }
        }
    }

    private void clearIncomingAlertNotification() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // The DAO clear and notification refresh run on a new thread, off the UI thread, using the
        // application context rather than the fragment's.
        new Thread(new Runnable() {
            public void run() {
                new ConversationEventDAO().clearNewEvents(appContext, mNumber);
                EventNotificationManager.INSTANCE.updateNotification(false);
            }
        }).start();
    }

    /**
     * Only logs focus changes; the tone is not paused or stopped when focus is lost.
     */
    final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    OLog.i(TAG, "PttMTCallAlert: received AUDIOFOCUS_GAIN");
                    break;
                default:
                    OLog.e(TAG, "PttMTCallAlert: Unknown audio focus change code");
            }
        }
    };

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // A phone call ringing or going off-hook stops the tone and dismisses the dialog;
        // dismissAllowingStateLoss lets this happen even after state is saved. The idle state is
        // ignored.
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stopAlertRingtone();
                    dismissAllowingStateLoss();
                    break;
            }
        }
    };
}
