/*
 * Runs the app's push-to-talk service: onCreate subscribes mHandler to dispatch events, key
 * broadcasts and phone state, and onDestroy releases the same registrations. Dispatch events reach
 * handleMessage as Message codes. From there they fan out to the call-state, disconnect,
 * incoming-call, service-state, presence and recording handlers, which drive MDTAudioSystem modes
 * and tones, notifications, the PTT LED and the debug overlay. PTT key presses go through
 * processPttKeyEvent, which either dials a new private, group or crowd call or requests or
 * releases the floor on the active one. mDispatchDetailState and mIsPttPressed are the shared
 * state both paths read. In-app clients use MainServiceBinder, remote clients registered through
 * listen() get 0/1 call-state callbacks, and binder methods rely on ipDispatch and the call
 * interfaces that onCreate sets up first.
 */
package com.motorola.ptt;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.call.AlertCallInterface;
import com.motorola.ptt.call.CrowdCallInterface;
import com.motorola.ptt.call.GroupCallInterface;
import com.motorola.ptt.call.MainServiceMaskHandler;
import com.motorola.ptt.call.MissedCallInterface;
import com.motorola.ptt.call.PrivateCallInterface;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.cdr.OmegaCdrManager;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.DispatchState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.headset.HeadsetBroadcastReceiver;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager;
import com.motorola.ptt.notification.service.ServiceNotificationManager;
import com.motorola.ptt.notification.workday.WorkdayNotificationManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.presence.PresenceListener;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.schedule.geofence.repository.TaskLocationRepository;
import com.motorola.ptt.schedule.task.repository.TaskEventRepository;
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository;
import com.motorola.ptt.schedule.workday.repository.WorkdayEventRepository;
import com.motorola.ptt.thirds.DeviceInputBroadcastReceiver;
import com.motorola.ptt.thirds.device.BluetoothConnectionHandler;
import com.motorola.ptt.tracklocation.TrackLocationManager;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.SecondaryTelephonyManagerWrapper;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;
import com.motorola.ptt.viewmodel.ProfileViewModel;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;

/**
 * MainService class.
 * <p>
 * Main PTT service. Registers for dispatch events, handles PTT key input and call
 * state changes, keeps the service and call notifications up to date and exposes
 * a binder for in-app clients as well as the Omega AIDL interface.
 * </p>
 */
public class MainService extends Service {

    /**
     * Taken from the NotificationBoss singleton in onCreate; onDestroy and updatePttLedStatus
     * null-check it, so LED updates made before onCreate are silently dropped.
     */
    protected NotificationBoss mNotificationMgr;
    private static final String TAG = "MainService";
    /**
     * Message codes passed as the "what" value when onCreate registers mHandler with ipDispatch;
     * handleMessage switches on them, so a code only has an effect if it is both registered and
     * given a case there.
     */
    public static final int DISPATCH_STATE_CHANGED = 1;
    public static final int DISPATCH_DISCONNECT = 2;
    public static final int DISPATCH_NEW_INCOMING = 3;
    public static final int SERVICE_STATE_CHANGED = 4;
    public static final int NOTIFY_NATIVE_DISPATCH_STATE = 5;
    public static final int AFFILIATION_CHANGED = 6;
    public static final int MSG_MISSED_CALL = 7;
    public static final int PRESENCE_CHANGED = 8;
    public static final int PENDING_CALL_REJECTED = 9;
    public static final int RECORDING_INFO_CHANGED = 10;
    /**
     * Used in registerLiveLocationUpdates as both the normal and the fastest interval of the
     * live-location request. LocationRequest takes milliseconds, so fixes are asked for about once
     * per second.
     */
    public static final long REQUEST_INTERVAL = 1000L;

    private Context mContext = null;
    /**
     * Last call state seen by onDispatchStateChanged, reset to IDLE_OR_DISCONNECTED after each
     * disconnect. stopRinging, key handling, getOmegaPttCallState and the overlay refreshes all
     * read it, and it is written only after each handler has run, so those handlers still see the
     * previous state.
     */
    private DispatchCall.State mDispatchDetailState = DispatchCall.State.IDLE_OR_DISCONNECTED;
    /**
     * True between a PTT key-down and key-up handled by processPttKeyEvent. onDispatchStateChanged
     * uses it to decide whether to keep or re-request the floor and whether to play the bonk tone.
     */
    private boolean mIsPttPressed;
    /**
     * Records whether the held key came from an external source; setIsPttPressed clears it on
     * release.
     */
    private boolean mExternalPttKeyPressed;

    private MDTAudioSystem mMDTAudioSystem = null;
    private BluetoothConnectionHandler mBluetoothConnectionHandler;
    private OmegaInterface mInterface = null;
    /**
     * Set by the constructor and returned by the static getInstance, so it points at the most
     * recently constructed service object.
     */
    private static MainService mInstance;

    private static final String sDebugOverlayTitle = "Debug Overlay\n";
    /**
     * Static toggle for the debug option in dialPrivate: the first private call goes out as
     * OMICRON, the next as NDM, and so on, for as long as the option stays on.
     */
    private static Technology nextTechForAlternateDebug = Technology.OMICRON;
    /**
     * Stays null unless initDebugOverlay ran; updateDebugOverlay and resetDebugOverlay do nothing
     * while it is null.
     */
    TextView mDebugOverlayTextView;
    /**
     * Each overlay fragment is either empty or ends with a newline, so updateDebugOverlay can
     * concatenate them into one line per item.
     */
    private String mDebugOverlayOmega = "";
    private String mDebugOverlayOmicron = "";
    private String mDebugOverlayCallType = "";
    private String mDebugOverlayVocoderType = "";
    private String mDebugOverlayConnectedToCbs = "";
    private String mDebugOverlayCallChannel = "";
    private String mDebugOverlayEncryption = "";

    private Dispatch ipDispatch;
    /**
     * Passed to every StatisticsLogger update so the entries for one call share an id; set through
     * the binder and cleared in onDispatchDisconnect once the end-of-call entry has been logged.
     */
    private String mTrackId = null;

    private PrivateCallInterface mPcInterface;
    private GroupCallInterface mTgInterface;
    private CrowdCallInterface mCcInterface;
    private AlertCallInterface mAlertInterface;
    private MissedCallInterface mMissedCallInterface;

    private MainServiceMaskHandler mMainServiceMaskHandler;

    private DeviceInputBroadcastReceiver mDeviceInputBroadcastReceiver = new DeviceInputBroadcastReceiver();
    private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver = new HeadsetBroadcastReceiver();

    /**
     * One registration per remote IOmegaListener. Callers are matched by binder identity, and
     * events is the bit mask that listen() stores and notifyCallStateChanged tests.
     */
    private static class Record {
        int events;
        IBinder binder;
        IOmegaListener callback;
    }

    /**
     * Guarded by synchronizing on the list itself in listen, remove and notifyCallStateChanged,
     * because binder calls and handler messages can touch it from different threads.
     */
    private final ArrayList<Record> mRecords = new ArrayList<>();
    /**
     * Last 0/1 value delivered to remote listeners, so notifyCallStateChanged only reports real
     * transitions between idle and active.
     */
    private int mLastState = 0;
    /**
     * Lets the first TALKING or LISTENING event of a call refresh the in-call notification only
     * once; onDispatchDisconnect resets it for the next call.
     */
    private boolean mIsServiceIconForVocoderUpdated = false;

    @Deprecated
    public MainService() {
        // Publishes this instance for the static getInstance accessor as soon as the service
        // object is built.
        mInstance = this;
    }

    private TelephonyManager mTelephonyMgr;
    private SecondaryTelephonyManagerWrapper mSecondaryTelephonyMgr;

    /**
     * Primary listener watches the default TelephonyManager; the secondary one exists only when
     * the extra "phone2" service is present, and each masks dispatch services under its own source
     * id.
     */
    private MainServicePhoneStateListener mPrimaryPhoneListener;
    private MainServicePhoneStateListener mSecondaryPhoneListener;

    /**
     * Lock that makes PTT key-down and key-up handling run one at a time, so a press and release
     * from different threads cannot interleave their state changes.
     */
    private final Object mSyncPttKeyPress = new Object();
    /**
     * Last value passed to MainServiceBinder.updateCallChannel, returned by getCurrentCallChannel.
     */
    private int mCurrentCallChannel;

    /**
     * Listener for dispatch connection events.
     */
    public interface IDispatchConnectionListener {

        /**
         * onDispatchStateChanged, called when the state of a handled connection changes.
         * @param state new call state
         */
        void onDispatchStateChanged(DispatchCall.State state);

        /**
         * onDispatchDisconnect, called when the connection is disconnected.
         */
        void onDispatchDisconnect(DispatchConnection connection);

        /**
         * canHandleConnection
         * @param connection
         * @return whether the listener handles state changes of this connection
         */
        boolean canHandleConnection(DispatchConnection connection);
    }

    /**
     * Maps a connection address to the listeners interested in it. Each set is backed by a
     * WeakHashMap, so a listener that nothing else references can disappear from its set without
     * being removed explicitly.
     */
    private final Map<String, Set<IDispatchConnectionListener>> mDispatchConnectionListeners = new HashMap<>();
    /**
     * Weak set as well: registering does not keep a presence listener alive, and
     * notifyPresenceChanged only reaches listeners still strongly referenced elsewhere.
     */
    private final Set<PresenceListener> mPresenceListeners = Collections.newSetFromMap(new WeakHashMap<PresenceListener, Boolean>());

    /**
     * Client for live-location sharing; created by registerLiveLocationUpdates and set back to
     * null by unregisterLiveLocationUpdates, so being non-null means updates are requested.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient = null;
    /**
     * Separate client handed to TrackLocationManager; it is created once and kept for frequency
     * changes and for disabling.
     */
    private FusedLocationProviderClient mTrackLocationFusedLocationProviderClient = null;

    /**
     * Receives live-location fixes requested in registerLiveLocationUpdates. Each fix is pushed to
     * the OMICRON commands as a self-location update and then written into every active
     * live-location record stored under this user's own dispatch id.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Results without a last location are ignored, so stored records keep their previous
            // coordinates.
            if (locationResult.getLastLocation() != null) {
                double latitude = locationResult.getLastLocation().getLatitude();
                double longitude = locationResult.getLastLocation().getLongitude();
                Context context = MainService.this.mContext;

                // Relies on ipDispatch being an IdenDispatchPhone whose OMICRON commands object is
                // a DispatchBaseCommands; otherwise the cast throws inside the callback.
                DispatchBaseCommands commands = (DispatchBaseCommands) ((IdenDispatchPhone)ipDispatch).getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
                commands.notifySelfLocationChanges(new LiveLocation(latitude, longitude, System.currentTimeMillis(), 0, null));

                String myAddress = MainApp.getInstance().ipDispatch.getDispatchId();

                LiveLocationDao liveLocationDao = new LiveLocationDao();
                ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
                // Only coordinates change: each active record for this address is updated in
                // memory and then saved in one updateLiveLocations call, while other fields stay
                // untouched.
                List<LiveLocation> liveLocations = conversationEventDAO.selectActiveLiveLocationsByAddress(myAddress, context);

                if (!liveLocations.isEmpty()) {
                    for (LiveLocation liveLocation : liveLocations) {
                        liveLocation.setLatitude(latitude);
                        liveLocation.setLongitude(longitude);
                    }
                    liveLocationDao.updateLiveLocations(liveLocations, context);
                }
            }
        }
    };

    /**
     * Created as a field initializer with the no-argument Handler constructor, so it is bound to
     * the looper of the thread that builds the service, and all dispatch events are handled there
     * in order.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cast once up front for the cases that read result.result; messages whose obj is null
            // give a null result here.
            AsyncResult result = (AsyncResult) msg.obj;
            switch (msg.what) {
                case DISPATCH_STATE_CHANGED:
                    onDispatchStateChanged((AsyncResult) msg.obj);
                    break;
                case DISPATCH_DISCONNECT:
                    // Order matters: onDispatchDisconnect still reads the old mDispatchDetailState
                    // to stop the right ringer and choose the hangtime step, so the state is reset
                    // to idle only after it returns.
                    OLog.d(TAG, "handleMessage, DISPATCH_DISCONNECT");
                    DispatchConnection disconnection = (DispatchConnection) result.result;
                    onDispatchDisconnect(disconnection);
                    mDispatchDetailState = DispatchCall.State.IDLE_OR_DISCONNECTED;
                    notifyCallStateChanged(mDispatchDetailState);
                    break;
                case DISPATCH_NEW_INCOMING:
                    OLog.v("OMICRON_INT_KPI", "MAIN_SERVICE_NEW_INCOMING_CALL");
                    // Incoming connections are routed by type in processIncomingCall.
                    DispatchConnection newIncoming = (DispatchConnection) result.result;
                    processIncomingCall(newIncoming);
                    break;
                case SERVICE_STATE_CHANGED:
                    AsyncResult ar = (AsyncResult) msg.obj;
                    // Only this case checks for a missing AsyncResult; it logs and skips the whole
                    // service-state update.
                    if (ar == null) {
                        OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                        break;
                    }

                    // The technology and state read here drive every later step of this case,
                    // including which overlay line is rewritten.
                    final DispatchServiceState dss = (DispatchServiceState) ar.result;

                    final int dispatchTechnology = dss.getDispatchTechnology();
                    int state = dss.getState();
                    // In simple login mode, the combination state 1, out-of-service reason 1 and
                    // technology 5 signs the user out: the account and local data are removed and
                    // the welcome screen is opened. NEW_TASK is required because a Service context
                    // has no task to start an activity in.
                    if (MainApp.isSimpleLoginModeOn() && state == 1
                            && dss.getOutOfServiceReason() == 1
                            && dispatchTechnology == 5) {

                        AccountHelper.removeAccount(mContext);

                        if (MainApp.isMigrationConsidered()) {
                            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                        }
                        AccountHelper.clearLocalUserData(mContext);

                        Intent loginIntent = new Intent(mContext, WelcomeActivity.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(loginIntent);
                    }

                    // Compared against STATE_IN_SERVICE, so any other state value is shown as
                    // "OOS".
                    String serviceState = (state == DispatchServiceState.STATE_IN_SERVICE) ? "IS" : "OOS";
                    if (dispatchTechnology == DispatchManager.DISPATCH_TECHNOLOGY_NDM) {
                        mDebugOverlayOmega = DispatchManager.dispatchTechnologyToString(dispatchTechnology) + ":" + serviceState + "\n";
                    } else if (dispatchTechnology == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON) {
                        mDebugOverlayOmicron = DispatchManager.dispatchTechnologyToString(dispatchTechnology) + ":" + serviceState + "\n";

                        // When OMICRON returns to service, each kind of work queued while offline
                        // is sent, but only if its preference flag was set; each flag defaults to
                        // false, so a missing key sends nothing.
                        if (state == DispatchServiceState.STATE_IN_SERVICE) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean("preference_should_send_profile_to_server", false)) {
                                try {
                                    ProfileViewModel profileViewModel = new ProfileViewModel(getApplication());
                                    // get() waits for the background profile lookup, so
                                    // sendProfile always receives the loaded profile. If the wait
                                    // is interrupted or the lookup throws, the error is only
                                    // logged and nothing is sent.
                                    Profile userProfile = new AsyncTask<Context, Void, Profile>() {
                                        @Override
                                        protected Profile doInBackground(Context... params) {
                                            return ProfileUtils.getMyProfile(params[0]);
                                        }
                                    }.execute(mContext).get();
                                    profileViewModel.sendProfile(userProfile);
                                } catch (InterruptedException | ExecutionException e) {
                                    OLog.d(TAG, e.getMessage());
                                }
                            }

                            if (preferences.getBoolean("preference_should_send_task_to_server", false)) {
                                TaskEventRepository taskEventRepository = new TaskEventRepository(getApplication());
                                taskEventRepository.sendPendingTaskEvents();
                            }

                            if (preferences.getBoolean("preference_should_send_location_event_to server", false)) {
                                TaskLocationRepository taskLocationRepository = new TaskLocationRepository(getApplication());
                                taskLocationRepository.sendPendingEvents();
                            }

                            if (preferences.getBoolean("preference_should_send_survey_to_server", false)) {
                                SurveyRepository surveyRepository = new SurveyRepository(getApplication());
                                surveyRepository.sendPendingSurveys();
                            }

                            if (preferences.getBoolean("preference_should_send_confirmation_to_server", false)) {
                                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                                // The saved answer is stored as an int; the loop sends each
                                // RequestAnswer whose getValue() equals it. A stored value that
                                // matches no constant sends nothing, and the default 0 is used if
                                // the key is missing.
                                int trackLocationResponse = defaultSharedPreferences.getInt("preference_track_location_response", 0);
                                TrackLocationManager.RequestAnswer[] requestAnswers = TrackLocationManager.RequestAnswer.values();
                                int requestAnswersLength = requestAnswers.length;
                                for (int i = 0; i < requestAnswersLength; i++) {
                                    TrackLocationManager.RequestAnswer requestAnswer = requestAnswers[i];
                                    if (requestAnswer.getValue() == trackLocationResponse) {
                                        TrackLocationManager.INSTANCE.sendRequestResponse(requestAnswer);
                                    }
                                }
                            }

                            if (preferences.getBoolean("should_send_workday_to_server", false)) {
                                WorkdayEventRepository workdayEventRepository = new WorkdayEventRepository(getApplication());
                                workdayEventRepository.sendPendingWorkdayEvents();
                            }

                            if (preferences.getBoolean("preference_should_send_task_to_server", false)) {
                                TaskEventRepository taskEventRepository = new TaskEventRepository(getApplication());
                                taskEventRepository.sendPendingTaskEvents();
                            }

                            Set<String> defaultSet = new HashSet<>();
                            // Each entry has the form "session#latest". For example, "s1#L" gives
                            // session id "s1" and latest location "L". Every entry must contain a
                            // '#' because index 1 of the split is read.
                            Set<String> endLocationSet = preferences.getStringSet("preference_should_send_end_location", defaultSet);

                            if (!endLocationSet.isEmpty()) {
                                // A single message object is reused: its two fields are
                                // overwritten before each send, so every entry goes out with its
                                // own values.
                                EndLocationMessage endLocationMessage = new EndLocationMessage();

                                XmppRil xmppRil = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
                                for (String sessionAndLatest : endLocationSet) {
                                    if (sessionAndLatest != null) {
                                        endLocationMessage.setSessionId(sessionAndLatest.split("#")[0]);
                                        endLocationMessage.setLatestLocation(sessionAndLatest.split("#")[1]);
                                        xmppRil.sendEndLocationMessage(endLocationMessage);
                                    }
                                }

                                // The set is replaced with an empty one after all entries are
                                // sent, so the same end-location messages are not sent again at
                                // the next in-service event.
                                preferences.edit().putStringSet("preference_should_send_end_location", new HashSet<>()).apply();
                            }

                            final ContentManager contentManager = ContentManager.getInstance();

                            if (contentManager != null) {
                                // Pending attachment transfer runs on its own thread so the
                                // handler is not held up by it.
                                new Thread(new Runnable() {
                                    public void run() {
                                        contentManager.transferPendingContent();
                                    }
                                }).start();
                            }

                            XmppRil contentXmppRil = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
                            contentXmppRil.sendPendingContentRequest();

                            // Builds a view model and requests the user's own profile, as part of
                            // the same in-service sequence.
                            ProfileViewModel profileViewModel = new ProfileViewModel(getApplication());
                            profileViewModel.getMyProfile();
                        }
                    }

                    // Runs for an in-service event from either technology: phone call-state
                    // listening is enabled only while in service, so cellular calls mask dispatch
                    // services only when dispatch can be used.
                    if (state == DispatchServiceState.STATE_IN_SERVICE) {
                        registerPhoneListener(PhoneStateListener.LISTEN_CALL_STATE);

                        // Send pending CDR data once back in service.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                OmegaCdrManager omegaCdrManager = OmegaCdrManager.getInstance();
                                omegaCdrManager.sendPendingData();
                            }
                        }).start();
                    } else {
                        registerPhoneListener(PhoneStateListener.LISTEN_NONE);
                    }

                    // The CBS line appears in the overlay only when the CBS APN is in use;
                    // otherwise it is cleared so stale binding info is not shown.
                    CbsNetworkBinder cbsNetworkBinder = CbsNetworkBinder.getInstance();

                    if (cbsNetworkBinder.shouldUseCbsApn()) {
                        mDebugOverlayConnectedToCbs = "CBS Network: " + cbsNetworkBinder.isBoundToCbsNetwork() + "\n";
                    } else {
                        mDebugOverlayConnectedToCbs = "";
                    }

                    updateDebugOverlay();
                    addServiceStateNotification(dss);
                    // setClass makes the broadcast explicit, so only the SwitchWidget receiver
                    // gets the status change.
                    Intent intent = new Intent("com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
                    intent.setClass(mContext, SwitchWidget.class);
                    mContext.sendBroadcast(intent);
                    break;
                case AFFILIATION_CHANGED:
                    break;
                case PRESENCE_CHANGED:
                    notifyPresenceChanged((PresenceInfo) ((AsyncResult) msg.obj).result);
                    break;
                case RECORDING_INFO_CHANGED:
                    // Only refreshes the incoming PTT heads-up when one is showing; otherwise the
                    // recording info is dropped.
                    if (CallNotificationManager.INSTANCE.isPttHeadsUpNotificationActive()) {
                        ArrayList callStatusData = (ArrayList) result.result;
                        boolean serverRecording = false;
                        String phoneNumber = "";

                        // Scans every CallStatusData item: type 0 carries the number as a String
                        // and type 15 carries the server-recording flag as a boolean. If a type
                        // repeats, the last occurrence wins; if absent, the number stays "" and
                        // the flag false.
                        for (int i = 0; i < callStatusData.size(); ++i) {
                            if (((CallStatusData) callStatusData.get(i)).type == 0) {
                                phoneNumber = (String) ((CallStatusData) callStatusData.get(i)).data;
                            }

                            if (((CallStatusData) callStatusData.get(i)).type == 15) {
                                serverRecording = (boolean) ((CallStatusData) callStatusData.get(i)).data;
                            }
                        }

                        // The final isRecording value comes from RecordingInfo, built from the
                        // server flag and the context, not from the server flag alone.
                        RecordingInfo recordingInfo = new RecordingInfo(mContext, serverRecording);
                        boolean isRecording = recordingInfo.isRecording();
                        CallNotificationManager.INSTANCE.showIncomingPttNotification(mContext, phoneNumber, isRecording);
                    }
            }

        }
    };

    /**
     * Created with the service object, so it exists before onCreate, but most of its methods use
     * ipDispatch and the call interfaces that onCreate sets up.
     */
    private final MainServiceBinder mBinder = new MainServiceBinder();

    /**
     * Hands the new connection to the matching call interface and then plays the received tone.
     * The tone plays for group and crowd calls and for half-duplex private calls, but not for call
     * alerts or full-duplex private calls. A null connection, or one of any other type, is ignored
     * without a tone.
     */
    private void processIncomingCall(DispatchConnection conn) {
        boolean playTone = false;

        if (conn != null) {
            if (conn instanceof PrivateCallConnection) {
                mPcInterface.processIncomingCall((PrivateCallConnection)conn);
                playTone = !((PrivateCallConnection)conn).isFullDuplex();
            } else if (conn instanceof GroupCallConnection) {
                mTgInterface.processIncomingCall((GroupCallConnection)conn);
                playTone = true;
            } else if (conn instanceof CrowdCallConnection) {
                mCcInterface.processIncomingCall((CrowdCallConnection)conn);
                playTone = true;
            } else if (conn instanceof CallAlertConnection) {
                mAlertInterface.processIncomingCall((CallAlertConnection)conn);
            }

            if (playTone) {
                mMDTAudioSystem.startTone(MDTAudioSystem.TONE_PC_RCVD);
            }

        }
    }

    /**
     * Undoes onCreate's registrations. The device-input receiver was registered both globally and
     * with LocalBroadcastManager, so it must be unregistered from both.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OLog.v(TAG, "onDestroy");
        unregisterReceiver(mDeviceInputBroadcastReceiver);
        unregisterReceiver(mHeadsetBroadcastReceiver);

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mDeviceInputBroadcastReceiver);

        mBluetoothConnectionHandler.stop();

        if (mNotificationMgr != null) {
            mNotificationMgr.destroy();
        }

        PttTonePlayer.destroy();
        if (mMainServiceMaskHandler != null) {
            mMainServiceMaskHandler.destroy();
            mMainServiceMaskHandler = null;
        }

        // LISTEN_NONE stops both phone-state listeners, so no mask changes arrive after teardown.
        registerPhoneListener(PhoneStateListener.LISTEN_NONE);

        // Each unregister mirrors a register call in onCreate, so mHandler gets no more dispatch
        // messages once the service is destroyed.
        ipDispatch.unregisterForDispatchDisconnect(mHandler);
        ipDispatch.unregisterForDispatchStateChanged(mHandler);
        ipDispatch.unregisterForDispatchServiceStateChanged(mHandler);
        ipDispatch.unregisterForIncomingDispatchConnection(mHandler);
        ipDispatch.unregisterForPresenceChanged(mHandler);
        ipDispatch.unregisterForUpdateCallNotification(mHandler);

        mTgInterface.onDestroy();
        mPcInterface.onDestroy();
        mCcInterface.onDestroy();
        mAlertInterface.onDestroy();
        mMissedCallInterface.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OLog.d(TAG, "onCreate");

        mContext = this;

        // System-wide broadcast actions sent by external and built-in hardware PTT buttons, plus
        // an SOS action; all of them are delivered to DeviceInputBroadcastReceiver.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.vsnmobil.ptt.KEY_DOWN");
        filter.addAction("com.vsnmobil.ptt.KEY_UP");
        filter.addAction("com.sonim.intent.action.PTT_KEY_DOWN");
        filter.addAction("com.sonim.intent.action.PTT_KEY_UP");
        filter.addAction("android.intent.action.PTT.down");
        filter.addAction("android.intent.action.PTT.up");
        filter.addAction("com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN");
        filter.addAction("com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP");
        filter.addAction("com.mototalk.intent.action.PTT_BUTTON");
        filter.addAction("com.cyrus.intent.action.PTT_BUTTON");
        filter.addAction("com.motorola.ptt.DEDICATED_PTT_DOWN");
        filter.addAction("com.motorola.ptt.DEDICATED_PTT_UP");
        filter.addAction("com.android.ptt.down");
        filter.addAction("com.android.ptt.up");
        filter.addAction("android.intent.action.SOS");

        registerReceiver(mDeviceInputBroadcastReceiver, filter);

        IntentFilter hsFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Priority 100 lets this receiver run ahead of lower-priority receivers of the headset
        // plug broadcast when it is delivered in order.
        hsFilter.setPriority(100);
        registerReceiver(mHeadsetBroadcastReceiver, hsFilter);

        // In-app key actions use LocalBroadcastManager, so only this process can send them; the
        // same receiver instance handles both the local and the global actions.
        final IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.motorola.ptt.ACTION_PTT_DOWN");
        localFilter.addAction("com.motorola.ptt.ACTION_PTT_UP");
        localFilter.addAction("com.motorola.ptt.ACTION_PTT2_DOWN");
        localFilter.addAction("com.motorola.ptt.ACTION_PTT2_UP");
        localFilter.addAction("com.motorola.ptt.ACTION_ALERT_DOWN");
        localFilter.addAction("com.motorola.ptt.ACTION_ALERT_UP");
        localFilter.addAction("com.motorola.ptt.ACTION_HEADSET_KEY_DOWN");
        localFilter.addAction("com.motorola.ptt.ACTION_HEADSET_KEY_UP");

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mDeviceInputBroadcastReceiver, localFilter);

        mBluetoothConnectionHandler = new BluetoothConnectionHandler(this);
        mBluetoothConnectionHandler.start();

        // The shared audio system is set up before any dispatch events are registered, because the
        // handlers call it for tones and modes.
        mMDTAudioSystem = MDTAudioSystem.getInstance();
        mMDTAudioSystem.setup(1, mContext);

        mInterface = new OmegaInterface();

        // All six dispatch subscriptions target mHandler with the message codes that handleMessage
        // switches on.
        ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.registerForDispatchDisconnect(mHandler, DISPATCH_DISCONNECT, null);
        ipDispatch.registerForDispatchStateChanged(mHandler, DISPATCH_STATE_CHANGED, null);
        ipDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
        ipDispatch.registerForIncomingDispatchConnection(mHandler, DISPATCH_NEW_INCOMING, null);
        ipDispatch.registerForPresenceChanged(mHandler, PRESENCE_CHANGED, null);
        ipDispatch.registerForUpdateCallNotification(mHandler, RECORDING_INFO_CHANGED, null);

        mNotificationMgr = NotificationBoss.getInstance();
        PttTonePlayer.init();

        // Clears any masking left under the phone-app and queued-call-alert sources, using the
        // same false argument the phone listener uses on idle to lift its own mask.
        ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_PHONE_APP);
        ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_CALL_ALERT_QUEUED);

        ContentManager.getInstance();

        // The mask handler must exist before initCallInterfaces, because each interface receives
        // it through setServiceMaskHander.
        mMainServiceMaskHandler = new MainServiceMaskHandler(this);
        initCallInterfaces();

        mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mPrimaryPhoneListener = new MainServicePhoneStateListener(ServiceMask.SOURCE_TELEPHONY_MANAGER);

        // A "phone2" system service is present only on some devices; when it is missing, the
        // secondary manager and listener stay null and registerPhoneListener skips them.
        Object phoneManager = mContext.getSystemService("phone2");

        if (null != phoneManager) {
            mSecondaryTelephonyMgr = new SecondaryTelephonyManagerWrapper(phoneManager);
            mSecondaryPhoneListener = new MainServicePhoneStateListener(ServiceMask.SOURCE_SECONDARY_TELEPHONY_MANAGER);
        }

        // On platforms older than LOLLIPOP_MR1, the subscriber id is checked at startup, but only
        // when an account is already set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && AccountHelper.getCurrentAccount(mContext) != null) {
            AccountHelper.validateSubscriberId(mContext);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The overlay is created only when its preference is on, so every other overlay method
        // finds a null view and does nothing.
        if (preferences.getBoolean("preference_debug_overlay_enabled", false)) {
            initDebugOverlay();
        }

        boolean crowdSilent = preferences.getBoolean("preferences_crowd", false);

        OLog.d(TAG, "Preference isCrowdSilent = " + crowdSilent);

        // Applies the saved crowd-call setting at startup: when it is true, incoming crowd calls
        // are masked under the crowd feature source.
        ipDispatch.maskServices(ServiceMask.INCOMING_CROWD_CALL, crowdSilent, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE);

        // Live-location and track-location start last, after mContext and ipDispatch are set.
        mBinder.registerLiveLocationUpdates();
        initializeFusedTrackLocationClient();
    }

    /**
     * initializeFusedTrackLocationClient, creates the track location client if needed and starts the track location manager with it.
     */
    private void initializeFusedTrackLocationClient() {
        // Keeps an existing client, so repeated calls hand the same instance to
        // TrackLocationManager.
        if (mTrackLocationFusedLocationProviderClient == null) {
            OLog.v(TAG, "The FusedLocationProviderClient object is null and a new instance will be created");
            mTrackLocationFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        } else {
            OLog.v(TAG, "The FusedLocationProviderClient object is not null");
        }
        TrackLocationManager.INSTANCE.startTrackLocationManager(getApplication(), mTrackLocationFusedLocationProviderClient);
    }

    /**
     * All five call interfaces share this service, ipDispatch and mBinder, so they can call back
     * into the binder, for example to update the LED or the notification.
     */
    private void initCallInterfaces() {

        mTgInterface = new GroupCallInterface(this, ipDispatch, this.mBinder);
        mTgInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mPcInterface = new PrivateCallInterface(this, ipDispatch, this.mBinder);
        mPcInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mCcInterface = new CrowdCallInterface(this, ipDispatch, this.mBinder);
        mCcInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mAlertInterface = new AlertCallInterface(this, ipDispatch, this.mBinder);
        mAlertInterface.setServiceMaskHander(mMainServiceMaskHandler);

        mMissedCallInterface = new MissedCallInterface(this, ipDispatch, this.mBinder);
        mMissedCallInterface.setServiceMaskHander(mMainServiceMaskHandler);

    }

    /**
     * initDebugOverlay.
     */
    public void initDebugOverlay() {
        // Plain text styled with a black shadow so the white text stays readable over any
        // background; the top padding of 100 pushes it below the status area.
        mDebugOverlayTextView = new TextView(this);
        mDebugOverlayTextView.setGravity(Gravity.END);
        mDebugOverlayTextView.setVisibility(View.VISIBLE);
        mDebugOverlayTextView.setBackgroundColor(Color.TRANSPARENT);
        mDebugOverlayTextView.setTextColor(Color.WHITE);
        mDebugOverlayTextView.setShadowLayer(4, 0, 0, Color.BLACK);
        mDebugOverlayTextView.setPadding(4, 100, 4, 4);
        mDebugOverlayTextView.setTextSize(9);

        int windowType;

        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // versions use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
        }

        // Not focusable and not touchable, so the overlay never takes key or touch input from the
        // app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        params.setTitle(sDebugOverlayTitle);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            wm.addView(mDebugOverlayTextView, params);
        }

        // Fills each fragment from the current state so the overlay is correct right away instead
        // of waiting for the next event.
        if (ipDispatch != null) {
            String state = ipDispatch.getDispatchServiceState(Technology.NDM).getState() == DispatchServiceState.STATE_IN_SERVICE ? "IS" : "OOS";
            mDebugOverlayOmega = DispatchManager.dispatchTechnologyToString(DispatchManager.DISPATCH_TECHNOLOGY_NDM) + ":" + state + "\n";

            state = ipDispatch.getDispatchServiceState(Technology.OMICRON).getState() == DispatchServiceState.STATE_IN_SERVICE ? "IS" : "OOS";
            mDebugOverlayOmicron = DispatchManager.dispatchTechnologyToString(DispatchManager.DISPATCH_TECHNOLOGY_OMICRON) + ":" + state + "\n";

            // A foreground call whose technology has ordinal 0 shows no call-type line.
            int techOrdinal = ipDispatch.getForegroundDispatchCall().getTechnology().ordinal();

            if (techOrdinal != 0) {
                mDebugOverlayCallType = "Call Type:" +
                        DispatchManager.dispatchTechnologyToString(techOrdinal) + "\n";
            } else {
                mDebugOverlayCallType = "";
            }

            CbsNetworkBinder cbsNetworkBinder = CbsNetworkBinder.getInstance();

            if (cbsNetworkBinder.shouldUseCbsApn()) {
                mDebugOverlayConnectedToCbs = "CBS Network: " + CbsNetworkBinder.getInstance().isBoundToCbsNetwork() + "\n";
            } else {
                mDebugOverlayConnectedToCbs = "";
            }

            updateDebugOverlay();
        }
    }

    /**
     * resetDebugOverlay , reset and remove the overlay view.
     */
    public void resetDebugOverlay() {
        // Removes the view and clears the fragments it shows. Objects.requireNonNull throws if the
        // window manager is unavailable instead of silently leaving the view attached.
        if (mDebugOverlayTextView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            Objects.requireNonNull(windowManager).removeView(mDebugOverlayTextView);
            mDebugOverlayTextView = null;
            mDebugOverlayOmega = "";
            mDebugOverlayOmicron = "";
            mDebugOverlayCallType = "";
            mDebugOverlayConnectedToCbs = "";
            mDebugOverlayCallChannel = "";
            mDebugOverlayEncryption = "";
        }
    }

    private void updateDebugOverlay() {
        if (mDebugOverlayTextView != null) {
            // The text is captured when this method is called, so later fragment changes need
            // another call to show up.
            final String output = sDebugOverlayTitle +
                    mDebugOverlayOmega + mDebugOverlayOmicron + mDebugOverlayCallType +
                    mDebugOverlayVocoderType + mDebugOverlayCallChannel +
                    mDebugOverlayConnectedToCbs + mDebugOverlayEncryption;

            // Posting to the view runs setText on the thread that owns the view, whichever thread
            // called this method.
            mDebugOverlayTextView.post(new Runnable() {
                @Override
                public void run() {
                    mDebugOverlayTextView.setText(output);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        OLog.d(TAG, "onBind, intent = " + intent.getAction());

        if (IOmegaInterface.class.getName().equals(intent.getAction())) {
            return mInterface;
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OLog.v(TAG, "onStartCommand");
        return Service.START_STICKY;
    }

    /**
     * Applies the side effects of each new call state to the foreground call. It only stores the
     * new state after the switch, so stopRinging still sees the previous one. It then notifies
     * per-address listeners and the remote records.
     */
    private void onDispatchStateChanged(AsyncResult asyncResult) {
        DispatchCall.State newState = (DispatchCall.State) asyncResult.result;
        OLog.v(TAG, "onDispatchStateChanged, state = " + newState);

        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
        Technology tech = foregroundCall.getTechnology();
        DispatchConnection connection = foregroundCall.getConnection();
        // Only private calls can be full duplex; every other connection type is treated as half
        // duplex here.
        boolean isFullDuplex = false;
        if (connection instanceof PrivateCallConnection) {
            PrivateCallConnection conn = (PrivateCallConnection) connection;
            isFullDuplex = conn.isFullDuplex();
        }

        try {
            switch (newState) {
                case IDLE_OR_DISCONNECTED:
                    // On idle, the LED turns off, whatever ringer or ringback tone the previous
                    // state started is stopped, and the headset floor state goes back to standard.
                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
                    stopRinging(mDispatchDetailState);
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.STANDARD);
                    break;
                case CONNECTING:
                    mDebugOverlayCallType = "Call Type:" +
                            DispatchManager.dispatchTechnologyToString(foregroundCall.getTechnology().ordinal()) + "\n";
                    updateDebugOverlay();
                    // Full-duplex calls, and calls whose heads-up notification is already showing,
                    // skip the in-call notification here.
                    if (!isFullDuplex && !CallNotificationManager.INSTANCE.isPttHeadsUpNotificationActive()) {
                        addIncallNotification();
                    }
                    // Hangtime audio mode is used for half-duplex voice calls only; call alerts,
                    // full-duplex private calls and a null connection leave the mode unchanged.
                    if (connection != null && !(connection instanceof CallAlertConnection)
                            && (!(connection instanceof PrivateCallConnection) || !((PrivateCallConnection) connection).isFullDuplex())) {
                        mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
                    }
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.CONNECTING);
                    break;
                case TALKING:
                    OLog.v("OMICRON_INT_KPI", "MAIN_SERVICE_TALK_PERMIT");

                    OLog.customerKpi("TALK_PERMIT", tech);
                    StatisticsLogger.getInstance().update(3, null, mTrackId, tech);
                    updateDebugOverlay();

                    // The vocoder is only checked on the first talk permit of a call, and the
                    // notification is refreshed only if isOpusVocoderInUse reports true.
                    if (!mIsServiceIconForVocoderUpdated) {
                        if (isOpusVocoderInUse()) {
                            addIncallNotification();
                        }
                        mIsServiceIconForVocoderUpdated = true;
                    }

                    mMDTAudioSystem.startTone(MDTAudioSystem.TONE_TALK_PERMIT);
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_TALK);

                    // If the key was released before the talk permit arrived, the floor is given
                    // back at once, so the user never holds the floor without pressing.
                    if (!mIsPttPressed) {
                        foregroundCall.releaseFloor();
                    }

                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.TALKING);
                    break;
                case LISTENING:
                    OLog.v("OMICRON_INT_KPI", "MAIN_SERVICE_LISTEN_PERMIT");

                    OLog.customerKpi("LISTEN_PERMIT", tech);
                    StatisticsLogger.getInstance().update(4, null, mTrackId, tech);

                    updateDebugOverlay();
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_LISTEN);
                    mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_FAST_BLINK);

                    if (!mIsServiceIconForVocoderUpdated) {
                        if (!isFullDuplex && !CallNotificationManager.INSTANCE.isPttHeadsUpNotificationActive()) {
                            addIncallNotification();
                        }
                        mIsServiceIconForVocoderUpdated = true;
                    }
                    // The key is held while someone else has the floor, so the prohibit tone plays
                    // until the key is released or the state changes.
                    if (mIsPttPressed) {
                        playBonk(true);
                    }

                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.LISTENING);
                    break;
                case TALK_INHIBIT:
                    OLog.customerKpi("TALK_INHIBIT", tech);
                    StatisticsLogger.getInstance().update(5, null, mTrackId, tech);

                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);

                    // With the key still held, the floor is re-requested as soon as talk is
                    // inhibited and logged as statistics event 7, the same code used for a re-key.
                    if (mIsPttPressed) {
                        foregroundCall.requestFloor();
                        StatisticsLogger.getInstance().update(7, null, mTrackId, tech);
                    }

                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.INHIBIT);
                    break;
                case LISTEN_INHIBIT:
                    OLog.customerKpi("LISTEN_INHIBIT", tech);
                    StatisticsLogger.getInstance().update(6, null, mTrackId, tech);

                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
                    // Clear-to-send plays and any bonk stops. If the key is still held, the floor
                    // is requested again, unless the microphone is busy, in which case the call is
                    // hung up with an error.
                    mMDTAudioSystem.startTone(MDTAudioSystem.TONE_CLEAR_TO_SEND);
                    playBonk(false);
                    if (mIsPttPressed) {
                        if (!MDTAudioSystem.getInstance().isMicAvailable()) {
                            PttErrorMessage.showErrorMessageFromApp(
                                    mContext,
                                    PttErrorType.MESSAGE_MICROPHONE_IS_BEING_USED);
                            foregroundCall.hangup();
                        } else {
                            foregroundCall.requestFloor();
                            StatisticsLogger.getInstance().update(7, null, mTrackId, tech);
                        }
                    }

                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.INHIBIT);
                    break;
                // Outgoing full-duplex ringing: any bonk stops and the ringback tone and audio
                // mode start before the notification is shown.
                case REMOTE_RINGING:
                    playBonk(false);
                    mMDTAudioSystem.startRingbackTone();
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_FD_RINGBACK);
                    addIncallNotification();
                    break;
                case RINGING:
                    // Only a private connection that is not waiting gets the full-duplex ringer;
                    // other ringing connections change no audio here.
                    if (connection instanceof PrivateCallConnection && !((PrivateCallConnection) connection).isWaiting()) {
                        playBonk(false);
                        mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_FD_RINGING);
                        mMDTAudioSystem.startTone(MDTAudioSystem.TONE_FD_RINGER);
                    }
                    break;
                case FULL_DUPLEX:
                    OLog.customerKpi("FULL_DUPLEX", tech);
                    // Answering ends ringing from the previous state, and the service asks for a
                    // partial wake state for the call.
                    stopRinging(mDispatchDetailState);
                    mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_FULL_DUPLEX);
                    addIncallNotification();
                    MainApp.requestWakeState(MainApp.WAKE_STATE_PARTIAL);

                    PttHeadphoneStateManager.INSTANCE.updateFloorState(PttHeadphoneStateManager.FloorState.FULL_DUPLEX);
                    break;
                default:
                    OLog.e(TAG, "onDispatchStateChanged, foreground CallState = UNKNOWN");
            }
        } catch (DispatchCallStateException dcse) {
            OLog.e(TAG, dcse.getMessage(), dcse);
        }

        mDispatchDetailState = newState;
        // Per-address listeners need an address, so they are skipped when the foreground call has
        // no connection; remote records are notified either way.
        if (connection != null) {
            notifyDispatchConnectionListeners(connection, newState);
        }
        notifyCallStateChanged(newState);
    }

    private boolean isOpusVocoderInUse() {

        // Returns whether the audio system reports vocoder 2. As a side effect, it refreshes the
        // vocoder line of the overlay with the raw number.
        int activeVocoder = mMDTAudioSystem.getActiveVocoder();
        mDebugOverlayVocoderType = "Vocoder Type: " + activeVocoder + "\n";
        updateDebugOverlay();
        return (activeVocoder == 2);
    }

    private void onDispatchDisconnect(DispatchConnection connection) {

        // Stops whatever the last state was playing, before the state is reset by the caller.
        stopRinging(mDispatchDetailState);

        mDebugOverlayCallType = "";
        mDebugOverlayVocoderType = "";
        mDebugOverlayCallChannel = "";
        mDebugOverlayEncryption = "";

        updateDebugOverlay();

        OLog.customerKpi("PTT_CALL_ENDED", connection.getTechnology());

        DispatchConnection.DisconnectCause lastCallOverCause = connection.getDisconnectCause();

        int casDisconnectCause = connection.getDetailedDisconnectCause();

        // Statistics event 8 records the disconnect as "CAUSE:detail". For example, cause LOCAL
        // with detailed cause 3 is logged as "LOCAL:3".
        StatisticsLogger.getInstance().update(8,
                lastCallOverCause.name() + ":" + casDisconnectCause, mTrackId, connection.getTechnology());

        mTrackId = null;

        // Only calls that ended with NORMAL_COMPLETE or LOCAL count as successful and update the
        // saved timestamp.
        if (lastCallOverCause == DispatchConnection.DisconnectCause.NORMAL_COMPLETE ||
                lastCallOverCause == DispatchConnection.DisconnectCause.LOCAL) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(
                    "preference_last_success_call_timestamp", System.currentTimeMillis())
                    .apply();
        }

        boolean isCallAlertConnection = connection instanceof CallAlertConnection;

        // For an outgoing call alert: voice services are unmasked for the phone-app source and the
        // alert-specific error message helper runs with the disconnect causes. On normal
        // completion, the acknowledgement tone plays and a toast confirms delivery.
        if (isCallAlertConnection && !connection.isIncoming()) {
            ipDispatch.maskServices(ServiceMask.ALL_VOICE_SERVICES, false, ServiceMask.SOURCE_PHONE_APP);
            if (connection.getDisconnectCause() == DispatchConnection.DisconnectCause.NORMAL_COMPLETE) {
                mMDTAudioSystem.startTone(MDTAudioSystem.TONE_CA_ACK_RCVD);

                final String address = connection.getAddress();
                // The contact lookup runs asynchronously. The toast shows the contact's display
                // name when found, and the raw address otherwise.
                new ContactLoadTask(mContext,
                        PermissionManager.hasContactsPermissions(mContext),
                        false) {

                    @Override
                    protected void onPostExecute(Contact contact) {
                        Toast toast;

                        if (contact != null) {
                            toast = Toast.makeText(MainService.this.mContext,
                                    MainService.this.getString(R.string.alert_successful_toast) + contact.getDisplayName(),
                                    Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(MainService.this.mContext,
                                    MainService.this.getString(R.string.alert_successful_toast) + address,
                                    Toast.LENGTH_LONG);
                        }

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }.execute(address);
            }

            PttErrorMessage.showErrorMessageForCallAlert(
                    this,
                    lastCallOverCause,
                    casDisconnectCause,
                    connection.isIncoming());
        }

        // Refreshes the call notification and then re-applies the service-state notification for
        // the current dispatch service state.
        removeNotifications();

        // Non-alert calls turn the LED off and end in idle audio mode. If the stored state was not
        // yet idle, the mode passes through hangtime first.
        if (!isCallAlertConnection) {
            mBinder.updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
            if (mDispatchDetailState != DispatchCall.State.IDLE_OR_DISCONNECTED) {
                mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_HANGTIME);
            }

            mMDTAudioSystem.setDispatchMode(MDTAudioSystem.MODE_DISPATCH_IDLE);
        }

        mIsServiceIconForVocoderUpdated = false;

        // Each connection type is routed to the interface that handled it; a connection of any
        // other type gets no interface cleanup.
        if (connection instanceof PrivateCallConnection) {
            mPcInterface.processCallDisconnect((PrivateCallConnection) connection);
        } else if (connection instanceof GroupCallConnection) {
            mTgInterface.processCallDisconnect((GroupCallConnection) connection);
        } else if (connection instanceof CrowdCallConnection) {
            mCcInterface.processCallDisconnect((CrowdCallConnection) connection);
        } else if (isCallAlertConnection) {
            mAlertInterface.processCallDisconnect((CallAlertConnection) connection);
        }

        notifyDispatchConnectionListeners(connection);
    }

    /**
     * Notifies every listener registered for the connection's address that the call ended. Null
     * entries are pruned while iterating. Callbacks are posted to the main looper, so they run
     * after this method returns. Unlike the state-change variant, canHandleConnection is not
     * checked.
     */
    private void notifyDispatchConnectionListeners(final DispatchConnection connection) {
        final String address = connection.getAddress();
        Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

        if (listeners != null) {
            Iterator<IDispatchConnectionListener> iter = listeners.iterator();
            Handler handler = new Handler(getMainLooper());

            while (iter.hasNext()) {
                final IDispatchConnectionListener listener = iter.next();

                if (listener == null) {
                    iter.remove();
                } else {
                    handler.post(new Runnable() {
						
						@Override
						public void run() {
                            listener.onDispatchDisconnect(connection);						
						}
					});
                }
            }
        }
    }

    /**
     * Forwards a state change only to listeners for this address whose canHandleConnection accepts
     * the connection, and posts each callback to the main looper.
     */
    private void notifyDispatchConnectionListeners(final DispatchConnection connection, final DispatchCall.State state) {
        String address = connection.getAddress();
        Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

        if (listeners != null) {
            Iterator<IDispatchConnectionListener> iter = listeners.iterator();
            Handler handler = new Handler(getMainLooper());

            while (iter.hasNext()) {
                final IDispatchConnectionListener listener = iter.next();

                if (listener == null) {
                    iter.remove();
                } else if (listener.canHandleConnection(connection)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDispatchStateChanged(state);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called on the handler thread; each weakly held listener still alive is called synchronously,
     * in set iteration order.
     */
    private void notifyPresenceChanged(PresenceInfo newPresenceInfo) {
        for (PresenceListener presenceListener : mPresenceListeners) {
            presenceListener.onPresenceChanged(newPresenceInfo);
        }
    }

    /**
     * Only RINGING and REMOTE_RINGING started tones that need stopping; every other state leaves
     * the audio untouched.
     */
    private void stopRinging(DispatchCall.State state) {
        if (state == DispatchCall.State.RINGING) {
            mMDTAudioSystem.stopTone();
        } else if (state == DispatchCall.State.REMOTE_RINGING) {
            mMDTAudioSystem.stopRingbackTone();
        }
    }

    /**
     * Tracks whether the prohibit tone was started by playBonk, so a stop request never cuts off a
     * tone started elsewhere.
     */
    private boolean bonkPlaying = false;

    /**
     * Starts the bonk tone, or stops it if it is playing.
     */
    public void playBonk(boolean needToPlay) {
        // A start always restarts the tone; a stop does nothing unless the bonk is currently
        // flagged as playing.
        OLog.v(TAG, "playBonk, needToPlay = " + needToPlay);
        if (needToPlay) {
            bonkPlaying = true;
            mMDTAudioSystem.startTone(MDTAudioSystem.TONE_TALK_PROHIBIT);
        } else if (bonkPlaying) {
            mMDTAudioSystem.stopTone();
            bonkPlaying = false;
        }
    }

    /**
     * addIncallNotification.
     */
    public void addIncallNotification() {

        // Requests a full wake state, refreshes the vocoder overlay line through
        // isOpusVocoderInUse, then rebuilds the call notification.
        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);

        isOpusVocoderInUse();

        CallNotificationManager.INSTANCE.updateNotification();
    }

    private void addServiceStateNotification(DispatchServiceState dss) {
        // The raw state and reason numbers are matched below: state 1 is handled only when neither
        // technology is in service, and states 0, 2 and 3 share one path.
        int reason = dss.getOutOfServiceReason();
        int state = dss.getState();
        OLog.v(TAG, "addServiceStateNotification state = " + state + " reason = " + reason);

        switch (state) {
            case 1:
                // When both isInService checks fail, the out-of-service reason decides whether the
                // user is told, logged out or silently cleared.
                if (!mBinder.isInService(Technology.NDM)
                        && !mBinder.isInService(Technology.OMICRON)) {

                    // Reason 2 shows the logged-out dialog, disables NDM and broadcasts the logout
                    // locally; it then also clears the service notification below.
                    if (reason == 2) {
                        MainApp.showLoggedOutDialog(mContext);
                        NdmAccount.setNdmEnabled(false);
                        Intent loggedOutIntent = new Intent("com.motorola.ptt.user_logged_out");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(loggedOutIntent);
                    }
                    if (reason == 5) {
                        ServiceNotificationManager.INSTANCE.updateNotification();
                    }
                    if (reason == 2
                            || reason == 1
                            || reason == 4) {

                        ServiceNotificationManager.INSTANCE.clearNotification();
                        // Reason 1 shows the not-authorized dialog when the app is in the
                        // foreground. Otherwise it saves login-attempt state 2, so the app can
                        // handle it later.
                        if (reason == 1) {

                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            if (MainApp.getInstance().isAppInForeground()) {
                                MainApp.showNotAuthorizedDialog(mContext);
                            } else {
                                MainApp.getInstance().saveLoginAttemptState(2);
                            }
                        }
                    } else if (NdmAccount.getCurrentNdmAccount() != null && NdmAccount.getNdmEnabled()) {
                        ServiceNotificationManager.INSTANCE.updateNotification();
                    } else {
                        ServiceNotificationManager.INSTANCE.clearNotification();
                        WorkdayNotificationManager.INSTANCE.clearNotification();
                    }

                    // With no technology in service, live-location sharing is stopped
                    // unconditionally and track location is marked as disabled.
                    mBinder.unregisterLiveLocationUpdates(true);
                    TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, false);
                }
                break;
            case 0:
            case 2:
            case 3:
                // States 0, 2 and 3 show the service notification, try to resume live-location
                // updates and re-enable track location.
                ServiceNotificationManager.INSTANCE.updateNotification();
                mBinder.registerLiveLocationUpdates();
                TrackLocationManager.INSTANCE.setServiceStatusEnabled(mContext, true);
                break;
            default:
                break;
        }
    }

    private void removeNotifications() {
        CallNotificationManager.INSTANCE.updateNotification();

        DispatchServiceState dss = ipDispatch.getDispatchServiceState();
        addServiceStateNotification(dss);
    }

    /**
     * getInstance.
     * @return mInstance
     */
    @Deprecated
    public static MainService getInstance() {
        // Returns the last instance the constructor published, or null if none was built.
        return mInstance;
    }

    /**
     * notifyNativePttCallState.
     * @param state native PTT call state
     */
    public void notifyNativePttCallState(int state) {
        // Posts the state as arg1 of a NOTIFY_NATIVE_DISPATCH_STATE message, so it is handled
        // later on mHandler's thread rather than in the caller.
        Message.obtain(mHandler, NOTIFY_NATIVE_DISPATCH_STATE, state, 0, null).sendToTarget();
    }

    /**
     * getOmegaPttCallState.
     * @return 1 while a dispatch call is active, 0 otherwise.
     */
    public int getOmegaPttCallState() {
        // Any state other than IDLE_OR_DISCONNECTED counts as an active call, the same 0/1 mapping
        // notifyCallStateChanged uses.
        return (mDispatchDetailState != DispatchCall.State.IDLE_OR_DISCONNECTED)
                ? 1 : 0;
    }

    /**
     * listen.
     * @param callback for the event.
     * @param events   filter.
     * @param notifyListener boolean for notify.
     */
    public void listen(IOmegaListener callback, int events, boolean notifyListener) {
        // Keeps one record per caller binder: a repeat call replaces the stored events mask, and
        // events 0 removes the record. For example, events 0x2 with notifyListener set while
        // TALKING makes the listener receive 1 at once.
        OLog.v(TAG, "listen, pkg =  events = 0x" + Integer.toHexString(events));
        if (events != 0) {
            synchronized (mRecords) {
                Record r = null;
                IBinder binder = callback.asBinder();
                final int len = mRecords.size();
                for (int i = 0; i < len; i++) {
                    Record record = mRecords.get(i);
                    if (binder == record.binder) {
                        r = record;
                        break;
                    }
                }
                if (r == null) {
                    r = new Record();
                    r.binder = binder;
                    r.callback = callback;
                    mRecords.add(r);
                }

                r.events = events;
                if (notifyListener
                        && ((events & 2) != 0)) {
                    try {
                        // If the immediate callback fails with RemoteException, the record is
                        // removed at once; remove takes the same lock, which is allowed because
                        // Java monitors are reentrant.
                        r.callback.onOmegaCallStateChanged(getOmegaPttCallState());
                    } catch (RemoteException ex) {
                        remove(r.binder);
                    }
                }
            }
        } else {
            remove(callback.asBinder());
        }
    }


    /**
     * Removes the first record whose binder is the same object and returns; an unknown binder
     * leaves the list unchanged.
     */
    private void remove(IBinder binder) {
        synchronized (mRecords) {
            final int len = mRecords.size();
            for (int i = 0; i < len; i++) {
                if (mRecords.get(i).binder == binder) {
                    mRecords.remove(i);
                    return;
                }
            }
        }
    }


    private void notifyCallStateChanged(DispatchCall.State ds) {
        // Collapses the detailed state to 0 for idle and 1 for any other state. Only a change of
        // this value is reported: LISTENING followed by TALKING sends nothing, but TALKING
        // followed by idle sends 0.
        int state = (ds == DispatchCall.State.IDLE_OR_DISCONNECTED) ? 0 : 1;
        synchronized (mRecords) {
            // Iterates backwards, so when remove deletes a record whose callback failed, the
            // records still to be visited keep their indices.
            for (int i = mRecords.size() - 1; i >= 0; i--) {
                Record r = mRecords.get(i);
                if (((r.events & 2) != 0)
                        && (state != mLastState)) {
                    try {
                        r.callback.onOmegaCallStateChanged(state);
                    } catch (RemoteException ex) {
                        remove(r.binder);
                    }
                }
            }
        }
        // Updated even when no record wanted the event, so later registrations only hear about the
        // next transition.
        mLastState = state;
    }

    /**
     * Applies the same listen mask to the primary and, when present, the secondary telephony
     * manager.
     */
    private void registerPhoneListener(int event) {
        if (mTelephonyMgr != null) {
            mTelephonyMgr.listen(mPrimaryPhoneListener, event);
        }

        if (mSecondaryTelephonyMgr != null) {
            mSecondaryTelephonyMgr.listen(mSecondaryPhoneListener, event);
        }
    }

    /**
     * Holds mSyncPttKeyPress for the whole press or release. Key-down first checks whether a call
     * is allowed or already in progress, then marks the key held and gives a 10 ms vibration. It
     * then either dials a new call or re-keys the active one. Key-up releases the floor and clears
     * the press. It returns true for a handled down or up and false when the action is rejected.
     */
    private boolean processPttKeyEvent(int keyAction, boolean isExternal,
                                       final String number, boolean isCrowdCall) {
        synchronized (mSyncPttKeyPress) {

            if (ipDispatch == null || mBinder == null) {
                return false;
            }

            if (keyAction == KeyEvent.ACTION_DOWN) {
                OLog.v(TAG, "processPttKeyEvent, action down");

                // With no active call to this number, another active call means the press is
                // refused with the bonk and an error. Otherwise the conversation is opened first
                // if it is not visible, and the press fails if it cannot be opened.
                if (!PttUtils.isDispatchCallActive(number)) {
                    if (PttUtils.isDispatchCallActive()) {
                        // call is in progress, cannot start a new call
                        playBonk(true);
                        PttErrorMessage.showErrorMessageFromApp(
                                this,
                                PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                        return false;
                    } else if (!ConversationControllerFactory.getInstance().isConversationVisible(number)) {
                        if (!PttUtils.openConversation(this, number)) {
                            return false;
                        }
                    }
                } else if (mDispatchDetailState == DispatchCall.State.RINGING) {
                    PttErrorMessage.showErrorMessageFromApp(
                            this,
                            PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                    return false;
                }

                setIsPttPressed(true);
                mExternalPttKeyPressed = isExternal;

                Vibrator vb = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

                if (vb != null) {
                    vb.vibrate(10);
                }

                // From idle, a new call is dialed. An empty number returns false, but the key
                // stays marked as held until the key-up arrives.
                if (mDispatchDetailState == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                    if (TextUtils.isEmpty(number)) {
                        OLog.w(TAG, "processPttKeyEvent, ignoring because no number provided");
                        return false;
                    }
                    try {
                        // The number decides the call type: a '#' prefix dials a group call, the
                        // crowd flag dials a crowd call, and anything else is amended to a
                        // dispatch number and must pass isValidUfmi before a private call is
                        // placed.
                        if (number.startsWith("#")) {
                            OLog.customerKpi(
                                    "PTT_PRESS_INITIAL_GROUP," + number + "," +
                                            ipDispatch.getIpDispatchNetworkDescription(),
                                    Dispatch.Technology.NDM);
                            StatisticsLogger.getInstance().update(2,
                                    number, mTrackId, Dispatch.Technology.NDM);
                            return mBinder.dialGroup(number);
                        } else if (isCrowdCall) {
                            return mBinder.dialCrowd(number);
                        } else {
                            String targetNumber = DispatchNumberUtils.amendNumberToDispatchNumber(number);

                            if (DispatchNumberUtils.isValidUfmi(targetNumber)) {
                                return mBinder.dialPrivate(targetNumber, false);
                            } else {
                                OLog.e(TAG, "processPttKeyEvent, cannot start call. Invalid target");
                                android.widget.Toast.makeText(this,
                                        R.string.ptt_validation_failed,
                                        Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }
                    } catch (DispatchCallStateException dcse) {
                        OLog.e(TAG, "processPttKeyEvent, could not get the dispatch call state", dcse);
                        return false;
                    }
                } else {
                    // During an existing call, the press is a re-key: it is logged and the floor
                    // is requested, or the bonk plays if another party is talking.
                    final Dispatch.Technology call = ipDispatch.getForegroundDispatchCall().getTechnology();
                    OLog.customerKpi("PTT_PRESS_REKEY", call);
                    StatisticsLogger.getInstance().update(7, null, mTrackId, call);
                    requestFloor(true);
                }
            } else if (keyAction == KeyEvent.ACTION_UP) {
                OLog.v(TAG, "processPttKeyEvent, action up");

                // The floor is only released while the dispatch state is not idle; the pressed
                // flag is cleared in every case.
                if (ipDispatch.getDispatchState() != DispatchState.IDLE) {
                    requestFloor(false);
                }
                setIsPttPressed(false);
            } else {
                OLog.w(TAG, "processPttKeyEvent, ignoring unexpected ptt key action");
                return false;
            }
        }
        return true;
    }

    /**
     * requestFloor.
     *
     * @param isPttPressed
     */
    public void requestFloor(Boolean isPttPressed) {
        // Pressing while LISTENING only plays the bonk, because someone else has the floor.
        // Releasing only gives up the floor when the call is TALKING; other states log and ignore
        // the release.
        OLog.v(TAG, "requestFloor, state = " + isPttPressed);
        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
        DispatchCall.State cs = foregroundCall.getState();

        try {
            if (isPttPressed) {
                if (cs == DispatchCall.State.LISTENING) {
                    playBonk(true);
                } else {
                    foregroundCall.requestFloor();
                }
            } else {
                if (cs == DispatchCall.State.TALKING) {
                    foregroundCall.releaseFloor();
                } else {
                    OLog.i(TAG, "requestFloor, release requested in " + cs +
                            " so ignoring since this is not TALKING");
                }
            }
        } catch (DispatchCallStateException dcse) {
            OLog.e(TAG, "requestFloor, could not get the call state", dcse);
        }
    }

    private void setIsPttPressed(boolean pressed) {

        OLog.v(TAG, "isPttPressed, pressed = " + pressed);
        // Releasing also stops any bonk and clears the external-key flag, so the next press starts
        // clean.
        mIsPttPressed = pressed;

        if (!pressed) {
            playBonk(false);
            mExternalPttKeyPressed = false;
        }

    }

    /**
     * hasConnection.
     *
     * @param context
     * @return whether the network is connected
     */
    public static boolean hasConnection(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        OLog.i(TAG, "MainService - onTaskRemoved");

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.cancel(2);
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT"));
    }

    /**
     * In-process API that the call interfaces and app components use to dial, query state and
     * manage listeners; its methods run on the caller's thread and share the service's fields.
     */
    public class MainServiceBinder extends Binder {
        /**
         * True when either the primary or the secondary telephony manager reports a call state
         * other than idle.
         */
        public boolean isTelephonyCallActive() {
            return (mTelephonyMgr != null
                    && mTelephonyMgr.getCallState()
                    != TelephonyManager.CALL_STATE_IDLE) ||
                    (mSecondaryTelephonyMgr != null
                            && mSecondaryTelephonyMgr.getCallState()
                            != TelephonyManager.CALL_STATE_IDLE);
        }

        /**
         * Never OMICRON when the client is not allowed to use it. Otherwise it is OMICRON when
         * outgoing OMICRON calls are forced, or when the target is OMICRON-capable and OMICRON is
         * in service.
         */
        public boolean isOmicronCall(Context context, String address) {
            MainApp app = MainApp.getInstance();

            if (app.isOmicronAllowed()) {
                if (app.shouldForceOutgoingOmicronCalls()) {
                    return true;
                }

                boolean isOmicronCall = CapabilityManager.getInstance(
                        context).isTargetOmicronCapable(address)
                        && isInService(Technology.OMICRON);

                OLog.d(TAG, "Client is Omicron-allowed, targetOmicronCapable="
                        + isOmicronCall);
                return isOmicronCall;
            } else {
                OLog.d(TAG, "Omicron is not allowed from this client");
                return false;
            }
        }

        public boolean dialPrivate(String number, boolean isFullDuplex) {

            // Data roaming stops the dial at once with false, before any technology or service
            // check.
            boolean isDataRoaming = PttUtils.stopDueToDataRoaming(mContext);

            if (isDataRoaming) {
                return false;
            }

            // A private call uses OMICRON if isOmicronCall agrees, if Omega is not allowed, or if
            // it is full duplex; only a half-duplex call to a target not routed to OMICRON, with
            // Omega allowed, goes over NDM.
            boolean isOmicronCall = isOmicronCall(mContext, number)
                    || !MainApp.isOmegaAllowed() || isFullDuplex;

            Technology tech = isOmicronCall
                    ? Technology.OMICRON
                    : Technology.NDM;

            // For test/debugging purposes - alternate between Omega & Omicron calls
            if (MainApp.getAlternateOmegaOmicronPcDebug()) {
                OLog.i(TAG, "Alternating between omega/omicron calls for debug");

                // Toggle between tech
                if (nextTechForAlternateDebug == Technology.OMICRON) {
                    tech = Technology.OMICRON;
                    isOmicronCall = true;
                    nextTechForAlternateDebug = Technology.NDM;
                } else {
                    tech = Technology.NDM;
                    isOmicronCall = false;
                    nextTechForAlternateDebug = Technology.OMICRON;
                }
            }

            // The chosen technology must be in service; otherwise the user sees the
            // service-restricted message and nothing is dialed.
            if (!isInService(tech)) {
                PttErrorMessage.showErrorMessageFromApp(
                        mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }

            // Half-duplex dials log an initial-private KPI and statistics event 1; full-duplex
            // dials log a different KPI and no statistics event.
            if (!isFullDuplex) {
                OLog.customerKpi(
                        "PTT_PRESS_INITIAL_PRIVATE, " +
                                ipDispatch.getIpDispatchNetworkDescription(),
                        tech);
                StatisticsLogger.getInstance().update(1,
                        number, mTrackId, tech);
            } else {
                OLog.customerKpi(
                        "INITIAL_FULL_DUPLEX, " +
                                ipDispatch.getIpDispatchNetworkDescription(),
                        tech);
            }

            try {
                // A dialing exception falls through to the service-restricted message and false; a
                // normal return passes the interface's own result through.
                return mPcInterface.dialCall(number, isOmicronCall, isFullDuplex);
            } catch (DispatchCallStateException dcse) {
                OLog.e(TAG, "Unable to dial call to address, omicronCall [" +
                        isOmicronCall + "], fullduplex [" + isFullDuplex + "] ", dcse);
            }

            PttErrorMessage.showErrorMessageFromApp(
                    mContext,
                    PttErrorType.MESSAGE_SERVICE_RESTRICTED);

            return false;
        }

        /**
         * Crowd calls only use OMICRON, so they need OMICRON in service; the
         * DispatchCallStateException from dialCall reaches the caller.
         */
        public boolean dialCrowd(String number) throws DispatchCallStateException {
            if (!isInService(Technology.OMICRON)) {
                PttErrorMessage.showErrorMessageFromApp(
                        mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }
            OLog.customerKpi(
                    "PTT_PRESS_INITIAL_CROWD," + number + "," +
                            ipDispatch.getIpDispatchNetworkDescription(),
                    Technology.OMICRON);
            return mCcInterface.dialCall(number);
        }

        /**
         * Group calls only use NDM and need it in service; dial exceptions reach the caller, which
         * processPttKeyEvent catches.
         */
        public boolean dialGroup(String number) throws DispatchCallStateException {
            if (!isInService(Technology.NDM)) {
                PttErrorMessage.showErrorMessageFromApp(mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }
            return mTgInterface.dialCall(number);
        }

        public boolean dialCallAlert(String number) {
            // Technology is chosen as in dialPrivate without the full-duplex rule. The service
            // check comes before the active-call check, so a restricted service is reported even
            // during a call.
            boolean isOmicronCall = isOmicronCall(mContext, number)
                    || !MainApp.isOmegaAllowed();

            Technology tech = isOmicronCall
                    ? Technology.OMICRON
                    : Technology.NDM;

            if (!isInService(tech)) {
                PttErrorMessage.showErrorMessageFromApp(
                        mContext,
                        PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                return false;
            }

            if (PttUtils.isDispatchCallActive()) {
                OLog.w(TAG, "dialCallAlert, ignoring call alert request because " +
                        "another call is active");

                PttErrorMessage.showErrorMessageFromApp(
                        mContext,
                        PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                return false;
            }

            OLog.customerKpi("INITIAL_CALL_ALERT, " +
                            ipDispatch.getIpDispatchNetworkDescription(),
                    tech);

            try {
                // Any voice note playing is stopped before the alert is dialed.
                VoiceNotePlayer.getInstance().stop();
                return mAlertInterface.dialCall(number, isOmicronCall);
            } catch (DispatchCallStateException dcse) {
                OLog.e(TAG, "Unable to call alert to address. isOmicronCall [" + isOmicronCall + "]");
            }

            PttErrorMessage.showErrorMessageFromApp(
                    mContext,
                    PttErrorType.MESSAGE_SERVICE_RESTRICTED);

            return false;
        }

        public boolean isInService(Technology tech) {
            // Only a service state value of 0 counts as in service; a null ipDispatch always gives
            // false.
            return (ipDispatch != null)
                    && (ipDispatch.getDispatchServiceState(tech).getState()
                    == 0);
        }

        public void hangup() {
            // Hangs up the foreground call only when the app reports a current connection; a
            // failed hangup is just logged.
            DispatchConnection activeConn = MainApp.getCurrentDispatchConnection();

            if (activeConn != null) {
                DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();

                try {
                    foregroundCall.hangup();
                } catch (DispatchCallStateException dcse) {
                    OLog.e(TAG, "Could not hangup the foreground call", dcse);
                }
            }
        }

        public boolean getIsPttPressed() {
            return mIsPttPressed;
        }

        public boolean isExternalPttPressed() {
            return mExternalPttKeyPressed;
        }

        public DispatchCall.State getDispatchDetailState() {
            return mDispatchDetailState;
        }

        public Technology getCurrentCallTech() {
            // Falls back to UNKNOWN when there is no foreground call.
            DispatchCall currentCall = MainService.this.ipDispatch.getForegroundDispatchCall();
            Technology result = Technology.UNKNOWN;
            if (currentCall != null) {
                result = currentCall.getTechnology();
            }
            return result;
        }

        public int getCurrentCallChannel() {
            return mCurrentCallChannel;
        }

        public void joinGroup(String number) {
            int groupId;
            try {
                // Drops the first character, the '#' group prefix, and parses the rest: "#12"
                // joins group 12. A non-numeric remainder shows the invalid-number message
                // instead.
                groupId = Integer.parseInt(number.substring(1));
                mTgInterface.joinGroup(groupId);
            } catch (NumberFormatException nfe) {
                PttErrorMessage.showErrorMessageFromApp(
                        mContext,
                        PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            }
        }

        public void joinGroup(String number, boolean silent) {
            int groupId;
            try {
                // The silent variant joins without user feedback and also suppresses the
                // invalid-number message on a parse failure.
                groupId = Integer.parseInt(number.substring(1));
                if (!silent) {
                    mTgInterface.joinGroup(groupId);
                } else {
                    mTgInterface.silentJoinGroup(groupId);
                }
            } catch (NumberFormatException nfe) {
                if (!silent) {
                    PttErrorMessage.showErrorMessageFromApp(
                            mContext,
                            PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
                }
            }
        }

        public boolean processPttKeyEvent(int keyAction, String number) {
            // Shortcut for a press from the app itself: not external and not a crowd call.
            return MainService.this.processPttKeyEvent(
                    keyAction, false, number, false);
        }

        public boolean processPttKeyEvent(int keyAction,
                                          boolean isExternal,
                                          String number,
                                          boolean isCrowdCall) {
            return MainService.this.processPttKeyEvent(
                    keyAction, isExternal, number, isCrowdCall);
        }

        public MDTAudioSystem getMDTAudioSystem() {
            return mMDTAudioSystem;
        }

        public void setMainServiceToFg(int id, Notification notification) {
            // Lets notification code promote the service to the foreground with its own
            // notification id.
            startForeground(id, notification);
        }

        public void setMainServiceToBg() {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }

        public void updatePttLedStatus(int state) {
            if (mNotificationMgr != null) {
                mNotificationMgr.updatePttLedStatus(state);
            }
        }

        public void addDispatchConnectionListener(String address, IDispatchConnectionListener listener) {
            // The listener set for an address is created on first use and is weakly keyed, so
            // listeners that callers forget to remove do not stay reachable through it.
            Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

            if (listeners == null) {
                listeners = Collections.newSetFromMap(new WeakHashMap<IDispatchConnectionListener, Boolean>());
                mDispatchConnectionListeners.put(address, listeners);
            }

            listeners.add(listener);
        }

        public void removeDispatchConnectionListener(String address, IDispatchConnectionListener listener) {
            Set<IDispatchConnectionListener> listeners = mDispatchConnectionListeners.get(address);

            if (listeners != null) {
                listeners.remove(listener);

                // An address whose set becomes empty is dropped from the map, so lookups for it
                // return null again.
                if (listeners.isEmpty()) {
                    mDispatchConnectionListeners.remove(address);
                }
            }
        }

        public void updateCallChannel(int channel) {
            mCurrentCallChannel = channel;
            // Channel 1 is labelled RELAY and any other value P2P. The overlay is only refreshed
            // during LISTENING, TALKING or FULL_DUPLEX, and the refresh is posted to mHandler.
            mDebugOverlayCallChannel = "Channel: " + ((channel == 1) ? "RELAY" : "P2P") + "\n";

            if (mDispatchDetailState == DispatchCall.State.LISTENING ||
                    mDispatchDetailState == DispatchCall.State.TALKING ||
                    mDispatchDetailState == DispatchCall.State.FULL_DUPLEX) {
                mHandler.post(new Runnable() {
                    public void run() {
                        updateDebugOverlay();
                    }
                });
            }
        }

        public void updateEncryption(boolean isEnc) {
            // Stored immediately, but only redrawn while media is flowing; otherwise it appears
            // with the next overlay refresh.
            mDebugOverlayEncryption = "Encryption: " + (isEnc ? "YES" : "NO") + "\n";

            if (mDispatchDetailState == DispatchCall.State.LISTENING ||
                    mDispatchDetailState == DispatchCall.State.TALKING ||
                    mDispatchDetailState == DispatchCall.State.FULL_DUPLEX) {
                mHandler.post(new Runnable() {
                    public void run() {
                        updateDebugOverlay();
                    }
                });
            }
        }

        public void requestPresence(String ufmi) {
            // Sends the presence request through the OMICRON XMPP commands; the answer comes back
            // as a PRESENCE_CHANGED message to mHandler.
            XmppRil commands = (XmppRil) ((IdenDispatchPhone)MainApp.getInstance().getIpDispatch()).getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            commands.sendPresenceRequest(ufmi);
        }

        public void setTrackId(String trackId) {
            MainService.this.mTrackId = trackId;
        }

        public void addPresenceListener(PresenceListener presenceListener) {
            mPresenceListeners.add(presenceListener);
        }

        public void removePresenceListener(PresenceListener presenceListener) {
            mPresenceListeners.remove(presenceListener);
        }

        public void addIncallNotifiation() {
            addIncallNotification();
        }

        public LiveLocation getLastLocation(String sessionId) {
            MainApp app = MainApp.getInstance();
            ConversationEventDAO conversationEventDAO = new ConversationEventDAO();
            // Looks up the stored live-location event for this session under the user's own
            // dispatch id; returns null when there is none.
            ConversationEvent conversation = conversationEventDAO.selectLiveLocationBySessionIdAndAddress(sessionId, app.ipDispatch.getDispatchId(), app);

            return (conversation != null) ? conversation.getLiveLocation() : null;
        }

        public void registerLiveLocationUpdates() {
            // Updates start only when the service_enabled preference is on, fine location
            // permission is granted and at least one active live location exists. Only the first
            // call creates the client and requests updates; later calls just refresh the sharing
            // notification.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            boolean serviceEnabled = preferences.getBoolean("service_enabled", false);

            boolean haveImportantLocations = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && new ConversationEventDAO().haveActiveLiveLocations(mContext);

            if (haveImportantLocations && serviceEnabled) {
                if (mFusedLocationProviderClient == null) {
                    mFusedLocationProviderClient =
                            LocationServices.getFusedLocationProviderClient(mContext);
                    LocationRequest request = new LocationRequest();
                    request.setInterval(REQUEST_INTERVAL);
                    request.setFastestInterval(REQUEST_INTERVAL);
                    request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    preferences.edit()
                            .putBoolean("preference_location_live_enabled", true)
                            .apply();
                    // Fixes are delivered on the main looper to mLocationCallback, at the
                    // one-second interval and with balanced power accuracy.
                    mFusedLocationProviderClient.requestLocationUpdates(request, mLocationCallback, mContext.getMainLooper());
                }

                SharingLocationNotificationManager.INSTANCE.updateNotification();
            }
        }

        public void unregisterLiveLocationUpdates(Boolean forceRemove) {
            // With forceRemove false, updates stop only when no active live locations remain.
            // Clearing the client lets a later registerLiveLocationUpdates start again.
            if (forceRemove || !new ConversationEventDAO().haveActiveLiveLocations(mContext)) {
                SharingLocationNotificationManager.INSTANCE.clearFixedNotification();

                if (mFusedLocationProviderClient != null) {
                    PreferenceManager.getDefaultSharedPreferences(mContext)
                            .edit()
                            .putBoolean("preference_location_live_enabled", false)
                            .apply();

                    mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                    mFusedLocationProviderClient = null;
                }
            }
        }

        public void updateTrackLocationFrequency(Long frequency) {
            // The frequency is in milliseconds, as the log says, and is applied through the shared
            // track-location client.
            OLog.v(TAG, "Track Location POST updates frequency update to: " + frequency + "ms.");
            TrackLocationManager.INSTANCE.updateFrequency(getApplication(), frequency, mTrackLocationFusedLocationProviderClient);
        }

        public void disableTrackLocation() {
            OLog.v(TAG, "Track Location disabled");
            // Stops track-location updates on the same client that
            // initializeFusedTrackLocationClient created.
            TrackLocationManager.INSTANCE.unregisterFusedLocation(mContext, mTrackLocationFusedLocationProviderClient);
        }

        public FusedLocationProviderClient getTrackLocationFusedLocationProviderClient() {
            return mTrackLocationFusedLocationProviderClient;
        }
    }


    /**
     * MainServicePhoneStateListener, Phone state listener.
     */
    class MainServicePhoneStateListener extends PhoneStateListener {
        /**
         * The ServiceMask source this listener masks under, so primary and secondary phone calls
         * set and lift their masks independently.
         */
        private final int mSource;
        private final AudioManager mAudioManager;
        private final AudioModeManager mAudioModeManager;

        /**
         * MainServicePhoneStateListener contructor.
         * @param source service mask source of this listener
         */
        public MainServicePhoneStateListener(int source) {
            mSource = source;
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioModeManager = MainApp.getInstance().mAudioModeManager;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            OLog.v(TAG, "onCallStateChanged, call State=" + state
                    + ", source=" + ServiceMask.sourceToString(mSource));

            // Only the primary manager's call state is passed on to the audio mode manager.
            if (mSource == ServiceMask.SOURCE_TELEPHONY_MANAGER) {
                mAudioModeManager.updateUMTSCallState(state);
            }
            switch (state) {
                // A cellular call going off-hook ends any dispatch call that is not idle, with a
                // message that depends on whether it was full duplex. The speaker is turned off
                // first when both managers report it on. Dispatch voice services are then masked
                // under this source.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    VoiceNotePlayer.getInstance().stop();
                    if (ipDispatch.getDispatchState() != DispatchState.IDLE) {
                        DispatchCall foregroundCall = ipDispatch.getForegroundDispatchCall();
                        try {
                            if (mAudioModeManager.isSpeakerOn() && mAudioManager.isSpeakerphoneOn()) {
                                mAudioManager.setSpeakerphoneOn(false);
                            }
                            foregroundCall.hangup();
                        } catch (DispatchCallStateException dcse) {
                            OLog.e(TAG, dcse.getMessage(), dcse);
                        }

                        if (!foregroundCall.isFullDuplex()) {
                            PttErrorMessage.showErrorMessageFromApp(
                                    mContext,
                                    PttErrorType.MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED);
                        } else {
                            PttErrorMessage.showErrorMessageFromApp(
                                    mContext,
                                    PttErrorType.MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED_FULL_DUPLEX);
                        }
                    }

                    // PTT-capable devices mask all voice services plus outgoing call alerts; other
                    // devices mask only incoming voice and outgoing call alerts.
                    if (DeviceProfile.mPttCapable) {
                        ipDispatch.maskServices(ServiceMask.ALL_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    } else {
                        ipDispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    }

                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // When the primary phone call ends while a dispatch call is still alive on the
                    // speaker with no headset plugged in, the thread waits 200 ms before the audio
                    // mode is cleared. The wait is skipped in every other case.
                    if (mSource == ServiceMask.SOURCE_TELEPHONY_MANAGER) {
                        boolean isHeadsetPlugged = mMDTAudioSystem.isHeadSetPlugged();
                        if (mAudioModeManager.isSpeakerOn() && mDispatchDetailState.isAlive() && !isHeadsetPlugged) {
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    OLog.e(TAG, e.getMessage());
                                }
                            }
                        mMDTAudioSystem.clearAudioMode();
                    }
                    // Idle lifts every mask this source placed, so dispatch services resume once
                    // the phone call ends.
                    ipDispatch.maskServices(ServiceMask.ALL_SERVICES, false, mSource);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // An incoming cellular call only stops voice notes and masks services; unlike
                    // off-hook, it does not hang up the dispatch call.
                    VoiceNotePlayer.getInstance().stop();
                    if (DeviceProfile.mPttCapable) {
                        ipDispatch.maskServices(ServiceMask.ALL_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    } else {
                        ipDispatch.maskServices(ServiceMask.INCOMING_VOICE_AND_OUTGOING_CALL_ALERT, true, mSource);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
