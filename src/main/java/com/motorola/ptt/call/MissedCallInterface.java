/*
 * Turns missed-call notifications from the dispatch layer into stored conversation events and can
 * also play an alert tone. The constructor registers this handler for EVENT_MISSED_CALL and builds
 * a SoundPool. handleMessage routes each such message to onMissedCall. onMissedCall maps the call
 * type to an event type and subtype, may play the call-waiting tone and schedule a ringer tone,
 * then saves the event under a conversation id. It refreshes the notification when that
 * conversation is not on screen. onDestroy releases the pool and unregisters, so the registration
 * lasts from construction until onDestroy.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.event.EventNotificationManager;

public class MissedCallInterface extends GenericCallInterface {
    private final static String TAG = "MissedCallInterface";
    /**
     * Message code given to registerForMissedCallNotification; handleMessage matches msg.what
     * against it.
     */
    private static final int EVENT_MISSED_CALL = 7;
    /**
     * Stays null if initSoundPool threw, and is set back to null by onDestroy.
     */
    private SoundPool mSoundPool;

    public MissedCallInterface(Context service, Dispatch ipDispatch, MainService.MainServiceBinder mainBinder) {
        super(service, ipDispatch, mainBinder);

        mIpDispatch.registerForMissedCallNotification(this, EVENT_MISSED_CALL, null);

        initSoundPool();
    }

    /**
     * On API 21 and later the pool uses voice-communication usage and up to 3 streams; older
     * releases use the constructor with one stream on STREAM_MUSIC. A RuntimeException is logged
     * and recorded instead of failing construction, leaving mSoundPool null.
     */
    private void initSoundPool() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().
                        setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
                        setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();

                mSoundPool = new SoundPool.Builder().
                        setMaxStreams(3).
                        setAudioAttributes(audioAttributes).build();
            } else {
                mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().log("Failed to init SoundPool");
            FirebaseCrashlytics.getInstance().recordException(e);
            OLog.e(TAG, "Failed to init SoundPool", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the field to null after release makes a second onDestroy skip the release.
        if (null != mSoundPool) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mIpDispatch.unregisterForMissedCallNotification(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes other than EVENT_MISSED_CALL are ignored.
        switch (msg.what) {
            case EVENT_MISSED_CALL:
                onMissedCall((AsyncResult) msg.obj);
                break;
        }
    }
    
    private void onMissedCall(AsyncResult ar) {
        ConversationEvent.EventCallSubtype eventSubtype;
        // The result is expected to be a DispatchCallMissedEvent; a null result only produces the
        // error log at the end.
        DispatchCallMissedEvent missedEvent = (DispatchCallMissedEvent) ar.result;

        if (missedEvent != null) {
            OLog.v(TAG, "onMissedCall, missedEvent = " + missedEvent.toString());

            int callType = missedEvent.getCallType();
            // 3: talkgroup call
            if (callType == DispatchCallMissedEvent.CALL_TYPE_GROUP_CALL && GroupCallInterface.mBlockTGNotifications) {
                // With talkgroup notifications blocked, a missed group call is dropped entirely:
                // no tone, no stored event, no notification update.
                return;
            }

            // These defaults, Call with Private subtype, stay in place for any call type the
            // switch below does not match.
            ConversationEvent.EventType eventType = ConversationEvent.EventType.Call;
            eventSubtype = ConversationEvent.EventCallSubtype.Private;
            String address = missedEvent.getAddress();
            String convId = null;

            switch (callType) {
                case DispatchCallMissedEvent.CALL_TYPE_PRIVATE_CALL:
                    eventSubtype = ConversationEvent.EventCallSubtype.Private;
                    break;
                case DispatchCallMissedEvent.CALL_TYPE_GROUP_CALL:
                    eventSubtype = ConversationEvent.EventCallSubtype.Talkgroup;
                    // The talkgroup address gets a "#" prefix, so "1234" is stored and looked up
                    // as conversation "#1234".
                    address = "#" + address;
                    break;
                case DispatchCallMissedEvent.CALL_TYPE_CALL_ALERT:
                    // A call alert is stored as an Alert event but keeps the Private subtype.
                    eventType = ConversationEvent.EventType.Alert;
                    eventSubtype = ConversationEvent.EventCallSubtype.Private;
                    break;
                case DispatchCallMissedEvent.CALL_TYPE_FULL_DUPLEX_CALL:
                    eventSubtype = ConversationEvent.EventCallSubtype.FullDuplex;
                    break;
                case DispatchCallMissedEvent.CALL_TYPE_CROWD_CALL:
                    eventSubtype = ConversationEvent.EventCallSubtype.Crowd;
                    // Crowd calls are filed under the crowd id rather than the caller address.
                    convId = missedEvent.getCrowdId();
                    break;
            }

            // Play audible alert to simulate missed call
            // Do not play missed call tone if call was cancelled and we are
            //   not in the middle of a call or full duplex
            if (mBinder.getMDTAudioSystem() != null && !GroupCallInterface.mBlockTGNotifications && (NDMAudioManager.getDispatchMode() != AudioManager.MODE_IN_CALL)) {
                // The tone needs an audio system, unblocked talkgroup notifications and a dispatch
                // mode other than MODE_IN_CALL.
                Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
                // For callType 5 the tone plays only while the dispatch state is not IDLE; every
                // other type skips this state check.
                if(callType != 5 ||
                        (callType == 5 && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE)) {
                    try {
                        // load is asynchronous, so playback happens in the completion listener. It
                        // plays the id returned here at half volume on both channels, priority 1,
                        // no loop, at normal rate.
                        int soundId = mSoundPool.load(mContext, R.raw.tone_call_waiting, 1);

                        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                soundPool.play(soundId, 0.5f, 0.5f, 1, 0,
                                        1.0f);
                            }
                        });
                    } catch(RuntimeException e) {
                        FirebaseCrashlytics.getInstance().log("Failed to play missed call tone!");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        OLog.e(TAG, "Failed to play missed call tone!", e);
                    }
                    // In MODE_FD_RINGING the full-duplex ringer is also started 2000 ms later, and
                    // the mode is checked again when the delay ends.
                    if (NDMAudioManager.getDispatchMode() == MDTAudioSystem.MODE_FD_RINGING) {
                        // Start the alert tone after 2s
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // the dispatch mode may have changed meanwhile
                                if (NDMAudioManager.getDispatchMode() == MDTAudioSystem.MODE_FD_RINGING)
                                    mBinder.getMDTAudioSystem().startTone(MDTAudioSystem.TONE_FD_RINGER);
                            }
                        }, 2000);
                    }
                }
            }

            // Without a crowd id, the conversation id is the address, already prefixed with "#"
            // for talkgroups.
            if (convId == null) {
                convId = address;
            }

            // Visibility decides both the new-event flag and whether the notification is
            // refreshed.
            boolean isCurrentConversation = ConversationControllerFactory.getInstance().isConversationVisible(convId);

            ConversationEvent event = new ConversationEvent();
            event.setDirection(ConversationEvent.EventDirection.Incoming);
            event.setMissed(true);
            event.setType(eventType);
            // The subtype is stored as an enum ordinal, so reordering EventCallSubtype constants
            // changes the meaning of saved events.
            event.setSubtype(eventSubtype.ordinal());
            event.setNewEvent(!isCurrentConversation);
            event.setTimestamp(missedEvent.getTimestamp());

            // Crowd events keep the caller's address
            if (callType == 6) {
                event.setOriginatorAddress(address);
            }

            new ConversationEventDAO().addEvent(mContext, convId, event);
            if(!isCurrentConversation) EventNotificationManager.INSTANCE.updateNotification();
        } else {
            OLog.e(TAG, "onMissedCall, missedEvent was null");
        }
    }

    /**
     * Missed calls never count toward call duration.
     */
    @Override
    protected  boolean mustUpdateCallDuration(){
        return false;
    }
}
