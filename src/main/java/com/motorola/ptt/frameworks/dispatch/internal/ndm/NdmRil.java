/*
 * Connects the dispatch command interface to a native push-to-talk client, running every request
 * on one handler thread so client calls and state flags change in a fixed order. Public methods
 * such as attach, dialPrivate, requestFloor and affiliateGroup post messages to NdmHandler.
 * NdmHandler calls mNdmClient and answers the caller's Message through AsyncResult. The client
 * reports back through MyNdmClientListener, which turns its callbacks into registrant
 * notifications, AlarmManager timers and wake-lock control. Connecting is refused until a config
 * download has marked the device authorized and stored a server address in the NDM_CONFIG shared
 * preferences. AlarmReceiver turns alarm broadcasts into timer messages and holds a wake lock
 * while the client handles them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.OmicronMessageRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.TelephonyUtils;

/**
 * Handler messages set and read most of the flags below. The listener callbacks also change
 * mIsAffiliating, mIsAttachingAfterPtxCfg and mAspRegRejectCount, under mNdmNetworkStateInfoLock
 * where they build a state snapshot.
 */
public class NdmRil extends DispatchBaseCommands {

    private static final String LOG_TAG = "NdmRil-Omega";
    /**
     * Number of registration rejects in a row that makes notifyUpdRegistrationReject detach and
     * ask for a fresh config download. A registration accept resets the count.
     */
    private static final int MAX_ASG_REG_FAIL_COUNT = 3;
    /**
     * Milliseconds before EVENT_ATTACH_OR_AFFILIATION_TIMEOUT moves the service out of service. A
     * registration accept removes the pending message first.
     */
    private static final int AFFILIATION_TIMEOUT_VALUE = 10000;
    private static final int ATTACH_TIMEOUT_VALUE = 10000;
    /**
     * Every call-state, call-sent and call-ended notification from this class carries this id, so
     * registrants see the NDM call as one fixed call id.
     */
    private static final int NDM_DISPATCH_CALL_ID = 1;
    /**
     * The three alarm broadcast actions are the ones AlarmReceiver's filter lists. getWakeLock
     * also reuses them as wake-lock tags.
     */
    private static final String ALARM_ASG_CONN_MGR_REG = "ALARM_ASG_CONN_MGR_REG";
    private static final String ALARM_ASG_CONN_MGR_REG_RENEWAL = "ALARM_ASG_CONN_MGR_REG_RENEWAL";
    /**
     * Used only as a wake-lock tag. No receiver is registered for it, because this id is driven by
     * acquireTimedWakeLock and not by an alarm.
     */
    private static final String ALARM_NATIVE_NAT_PROCEDURE = "ALARM_NDM_NATIVE_NAT_PROCEDURE";
    /** Maximum keep-alive wait time reported to the native client */
    private static final int MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT = 280;
    /**
     * Wake-lock tag for id ALARM_ID_NATIVE_SOCKET_READ. Like the NAT tag, it is never a broadcast
     * action.
     */
    private final static String ALARM_NATIVE_SOCKET = "ALARM_NDM_NATIVE_SOCKET";

    /**
     * Set in the constructor as comma-prefixed version code, version name, manufacturer, model and
     * build fingerprint. logRegistrationKpi appends it to every registration KPI line.
     */
    private static String sAppInfo;
    /**
     * Talkgroup, silence and RAN type are updated from ConnectData and from
     * EVENT_SET_TALKGROUP_SILENT. setNdmCfg copies them into the config handed to the native
     * client.
     */
    private int mTalkgroupId = 0;
    private boolean mIsTalkgroupSilent = false;
    private int mRanType = 0;
    /**
     * Counts registration rejects since the last accept. It is compared against
     * MAX_ASG_REG_FAIL_COUNT.
     */
    private int mAspRegRejectCount = 0;
    /**
     * Set true when a config download finishes and set false right after the next connect. Only
     * the first connect after a new config passes forceFullReg=true to the client.
     */
    private boolean mForceFullReg = false;
    /**
     * Set when the client reports a missed private call. Cleared by disconnect and by a
     * disconnected state event. maskService reads it on the handler thread to decide whether to
     * reattach.
     */
    private volatile boolean mMissedNdmCallReceived = false;

    /**
     * Public keep-alive action. AlarmReceiver listens for it, and scheduleNdmAlarmManagerTimer
     * uses it for ALARM_ID_KEEP_ALIVE.
     */
    public static final String ALARM_ASG_CONN_MGR_KEEP_ALIVE = "ALARM_ASG_CONN_MGR_KEEP_ALIVE";
    /**
     * The one message NdmHandler accepts without its client null check. The constructor queues it
     * once.
     */
    public static final int EVENT_CREATE = 2;
    public static final int EVENT_CONNECT = 3;
    /**
     * Static, so every NdmRil instance in the process drives the same native client.
     */
    public static final NdmClient mNdmClient = new NdmClient();
    /**
     * Last event passed to stateChangeEvent, written under mNdmStateLock. isInDispatchCall treats
     * values 6 through 22 as an active call.
     */
    private int mState = 0;
    private final Object mNdmStateLock = new Object();
    private final Object mNdmNetworkStateInfoLock = new Object();
    /**
     * True from the moment an affiliation is sent until a registration accept or
     * transitionOutOfService clears it. While set, further affiliation requests are acknowledged
     * but not sent.
     */
    private boolean mIsAffiliating = false;
    /**
     * Stops connect from running twice. It is cleared by disconnect and by a finished config
     * download, so a new connect is allowed after either.
     */
    private boolean mAlreadyRequestedAttach = false;
    /**
     * Set when a connect follows a config download. It is reported in the next network-state info,
     * then cleared there.
     */
    private boolean mIsAttachingAfterPtxCfg = false;
    /**
     * While true, affiliation, connect and a second download are refused. disconnect closes the
     * running PTX client and clears it.
     */
    private boolean mIsPtxCfgDownloadInProgress = false;
    /**
     * True when a download came from a newly reported config version and not from attach. It
     * decides whether a finished or failed download reconnects or detaches, and NdmPtxAsClient
     * receives its negation.
     */
    private boolean mRegAsgCfgRequired = false;
    /**
     * Holds the elapsed-realtime start of the message being handled, and 0 when the handler is
     * idle. getWatchDogTimestamp exposes it so a caller can see how long one message has been
     * running.
     */
    private volatile long mWatchDogTimestamp = 0;

    private NdmPtxAsClient mPtxClient;
    /**
     * Config version read when a download starts. It is compared with the stored version
     * afterwards to decide whether a reconnect is needed.
     */
    private String mOldCfgVersion;

    // Events
    private static final int EVENT_DISCONNECT = 4;
    /**
     * NdmHandler what-codes. The values only need to differ from each other inside this handler.
     */
    private static final int EVENT_AFFILIATE_GROUP = 5;
    private static final int EVENT_REQUEST_FLOOR = 6;
    private static final int EVENT_RELEASE_FLOOR = 7;
    private static final int EVENT_HANGUP_DISPATCH = 8;
    public static final int EVENT_SET_TALKGROUP_SILENT = 19;
    public static final int EVENT_ALARM_MANAGER_TIMER = 20;
    public static final int EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK = 21;
    public static final int EVENT_ATTACH_OR_AFFILIATION_TIMEOUT = 15;
    public static final int EVENT_CFG_DOWNLOADED = 10;
    public static final int EVENT_CFG_FAILED_NETWORK_ERROR = 11;
    public static final int EVENT_CFG_FAILED_AUTHENTICATION = 12;
    public static final int EVENT_CFG_START_DOWNLOAD = 13;
    public static final int EVENT_CFG_NEW_VERSION = 14;
    public static final int EVENT_DIAL_PRIVATE = 16;
    public static final int EVENT_DIAL_GROUP = 17;
    public static final int EVENT_DIAL_CALL_ALERT = 18;
    public static final int EVENT_SERVICE_HANGUP = 24;
    public static final int EVENT_CFG_INVALID_SERVER = 25;

    /**
     * Thread whose looper runs NdmHandler. It is started in the constructor before the handler is
     * created.
     */
    final HandlerThread mHandlerThread;
    private boolean mIsAuthorized;
    /**
     * Rebuilt from shared preferences and current fields by setNdmCfg on every connect.
     */
    private NdmConfigData mNdmCfg;
    /**
     * Busy loop that calls mNdmClient.tick(). connect creates it on the first accepted connect.
     */
    private TimerTask mTimerTaskRunnable;
    private Thread mTimerTaskThread;

    /**
     * Passed to mNdmClient.init on EVENT_CREATE, so every native callback arrives in this
     * listener.
     */
    public final NdmClientListener mNdmClientListener = new MyNdmClientListener();

    /**
     * Name of the shared-preferences file that holds the config, authorization flag, own UFMI and
     * server addresses.
     */
    public static final String CFG_NAME = "NDM_CONFIG";

    final NdmRil.NdmHandler mHandler;
    /**
     * Own UFMI, loaded in the constructor and replaced when a registration accept reports a
     * different one. getDispatchId returns it, and isInterfaceConfigured tests that it is not
     * empty.
     */
    private volatile String mStoredUfmi = "";

    // ****** WakeLocks
    private static PowerManager.WakeLock mRegistrationWakeLock = null;
    /**
     * Static wake locks, one per id. getWakeLock creates them lazily and makes them not reference
     * counted, so a single release undoes any number of acquires.
     */
    private static PowerManager.WakeLock mKeepAliveWakeLock = null;
    private static PowerManager.WakeLock mRegRenewWakeLock = null;
    private static PowerManager.WakeLock mNatProcedureWakeLock = null;
    private static PowerManager.WakeLock mNativeSocketReadWakeLock = null;

    /**
     * Ids shared with the native client. Ids 1 to 3 map to AlarmManager broadcasts. Ids 4 and 5
     * are only timed wake locks.
     */
    private static final int ALARM_ID_REGISTRATION = 1;
    private static final int ALARM_ID_KEEP_ALIVE = 2;
    private static final int ALARM_ID_REGISTRATION_RENEWAL = 3;
    private static final int ALARM_ID_NATIVE_NAT_PROCEDURE = 4;
    private static final int ALARM_ID_NATIVE_SOCKET_READ = 5;

    /**
     * Handles every NDM request on mHandlerThread, in the order messages were queued. The client
     * calls and flag updates in this handler never overlap each other.
     */
    class NdmHandler extends Handler {

        public NdmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The timestamp is set before the message runs and reset to 0 after. A non-zero value
            // therefore means a message is in progress, and its age shows how long it has run.
            mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            mWatchDogTimestamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            // EVENT_CREATE is exempt because it is the call that initialises the client.
            if (msg.what != EVENT_CREATE) {
                if (mNdmClient == null) {
                    OLog.w(LOG_TAG, "no NDM Client, tossing msg " + msg.what);
                    return;
                }
            }

            switch (msg.what) {

                case EVENT_CREATE:
                    mNdmClient.setNativeLogLevel(OLog.getLogLevel());
                    // Registers the listener with the client, after applying the current log
                    // level.
                    mNdmClient.init(mNdmClientListener, 1);
                    break;
                case EVENT_CONNECT:
                    connect((ConnectData) msg.obj);
                    break;
                case EVENT_DISCONNECT:
                    // obj is the Object[] {notifyChange, backhaulDereg} built by the private
                    // detach.
                    disconnect((boolean) ((Object[]) msg.obj)[0], (boolean) ((Object[]) msg.obj)[1]);
                    break;
                // The caller gets success when the request is sent and also when an affiliation is
                // already in flight. Only the unauthorized or download-in-progress branch leaves
                // status 0 and returns GENERIC_FAILURE.
                case EVENT_AFFILIATE_GROUP:
                    int talkgroupId = msg.arg1;
                    Message affilComplete = (Message)msg.obj;

                    int status = 0;
                    if (mIsAffiliating) {
                        OLog.w(LOG_TAG, "EVENT_AFFILIATE_GROUP, already affiliating, ignore request!");
                        status = 1;
                    } else if (!mIsAuthorized || mIsPtxCfgDownloadInProgress) {
                        OLog.w(LOG_TAG, "EVENT_AFFILIATE_GROUP, invalid state, reject affil request");
                    } else {
                        /** Set affiliating to true */
                        mIsAffiliating = true;
                        mTalkgroupId = talkgroupId;

                        /** Send EVENT_ATTACH_OR_AFFILIATION_TIMEOUT after timeout value */
                        mHandler.sendMessageDelayed(mHandler
                                .obtainMessage(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT),
                                AFFILIATION_TIMEOUT_VALUE);

                        // The timeout is armed before the client call. If no registration accept
                        // removes it within 10 s, the handler moves out of service.
                        mNdmClient.affiliateGroup(talkgroupId);
                        status = 1;
                    }
                    if (affilComplete != null) {
                        CommandException e = null;
                        if (status != 1) {
                            e = new CommandException(CommandException.Error.GENERIC_FAILURE);
                        }
                        AsyncResult.forMessage(affilComplete, null, e);
                        affilComplete.sendToTarget();
                    }
                    break;
                // The floor, hangup and release cases share one pattern: client status 1 is
                // success, and any other value answers the caller with GENERIC_FAILURE. A null
                // acknowledgment Message is skipped.
                case EVENT_REQUEST_FLOOR:
                    Message floorAcknowledgment = (Message)msg.obj;

                    status = mNdmClient.requestFloor();
                    if (status != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.requestFloor returned error: " + status);
                        CommandException e = new CommandException(CommandException.Error.GENERIC_FAILURE);
                        if (floorAcknowledgment != null) {
                            AsyncResult.forMessage(floorAcknowledgment, null, e);
                            floorAcknowledgment.sendToTarget();
                        }
                    } else {
                        if (floorAcknowledgment != null) {
                            AsyncResult.forMessage(floorAcknowledgment, null, null);
                            floorAcknowledgment.sendToTarget();
                        }
                    }
                    break;
                case EVENT_RELEASE_FLOOR:
                    Message floorReleaseAcknowledgment = (Message)msg.obj;

                    status = mNdmClient.releaseFloor();
                    if (status != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.releaseFloor returned error: " + status);
                        CommandException e = new CommandException(CommandException.Error.GENERIC_FAILURE);
                        if (floorReleaseAcknowledgment != null) {
                            AsyncResult.forMessage(floorReleaseAcknowledgment, null, e);
                            floorReleaseAcknowledgment.sendToTarget();
                        }
                    } else {
                        if (floorReleaseAcknowledgment != null) {
                            AsyncResult.forMessage(floorReleaseAcknowledgment, null, null);
                            floorReleaseAcknowledgment.sendToTarget();
                        }
                    }
                    break;
                case EVENT_HANGUP_DISPATCH:
                    Message dispatchHangupAcknowledgement = (Message)msg.obj;

                    status = mNdmClient.abort();
                    if (status != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.hangupDispatch returned error: " + status);
                        CommandException e = new CommandException(CommandException.Error.GENERIC_FAILURE);
                        if (dispatchHangupAcknowledgement != null) {
                            AsyncResult.forMessage(dispatchHangupAcknowledgement, null, e);
                            dispatchHangupAcknowledgement.sendToTarget();
                        }
                    } else {
                        if (dispatchHangupAcknowledgement != null) {
                            AsyncResult.forMessage(dispatchHangupAcknowledgement, null, null);
                            dispatchHangupAcknowledgement.sendToTarget();
                        }
                    }
                    break;
                // The flag is stored first so that a later setNdmCfg passes the same silence state
                // on reconnect.
                case EVENT_SET_TALKGROUP_SILENT:
                    boolean isSilent = (boolean)msg.obj;

                    mIsTalkgroupSilent = isSilent;
                    mNdmClient.setTalkgroupSilent(isSilent);
                    break;
                // Forwards an alarm to the client together with the current dispatch network type.
                // The AlarmReceiver wake lock stays held until the client reschedules or the
                // delayed release arrives.
                case EVENT_ALARM_MANAGER_TIMER:
                    int alarmId = (int) msg.obj;
                    int networkType = sApp.getIpDispatch().getIpDispatchNetworkType();
                    // unknown dispatch network type on an LTE cellular network is reported as type 6
                    if (networkType == 0 &&
                        TelephonyUtils.getNetworkType(mContext) == TelephonyManager.NETWORK_TYPE_LTE) {
                        networkType = 6;
                    }
                    mNdmClient.onAlarmManagerTimeout(alarmId, networkType);
                    break;
                // Delayed fallback queued by AlarmReceiver 21 s after acquiring. An error is
                // logged if the lock was already released, for example by
                // scheduleNdmAlarmManagerTimer.
                case EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK:
                    int id = (int) msg.obj;
                    PowerManager.WakeLock wakeLock = getWakeLock(mContext, id);
                    synchronized (wakeLock) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        } else {
                            OLog.e(LOG_TAG, "EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, id=" + alarmIdToString(id) +
                                " is under-locked!");
                        }
                    }
                    break;
                case EVENT_CFG_START_DOWNLOAD:
                    // cd is null when the download comes from EVENT_CFG_NEW_VERSION, so the
                    // talkgroup fields keep their last values.
                    ConnectData cd = (ConnectData) msg.obj;
                    if (cd != null) {
                        mTalkgroupId = cd.talkgroupId;
                        mIsTalkgroupSilent = cd.isTalkgroupSilent;
                        mRanType = cd.ranType;
                    }

                    // The old version is captured even when the request is then ignored, which
                    // overwrites the value an in-flight download will compare against.
                    mOldCfgVersion = readCfgVersion();
                    if (!mIsPtxCfgDownloadInProgress) {
                        mIsPtxCfgDownloadInProgress = true;
                        // The PTX client runs on its own thread and reports back with the
                        // EVENT_CFG_* messages. Its flag is true for attach-started downloads and
                        // false for version-triggered ones.
                        mPtxClient = new NdmPtxAsClient(mContext,
                                 NdmRil.this, ! mRegAsgCfgRequired);
                        Thread ptxClientThread = new Thread(mPtxClient);
                        ptxClientThread.start();
                    } else {
                        OLog.w(LOG_TAG, "PTX Config Download already in progress, ignore request");
                    }
                    break;
                case EVENT_CFG_NEW_VERSION:
                    OLog.d(LOG_TAG, "EVENT_CFG_NEW_VERSION");
                    if (!mIsPtxCfgDownloadInProgress) {
                        // Marks this as a version-triggered download before queuing the start, so
                        // EVENT_CFG_START_DOWNLOAD hands false to NdmPtxAsClient.
                        mRegAsgCfgRequired = true;
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD));
                    } else {
                        OLog.d(LOG_TAG, "PTX Config Download already in progress, ignore request");
                    }
                    break;
                // A completion that arrives after disconnect has cleared the in-progress flag is
                // ignored. Otherwise attach is unlocked, a full registration is forced and
                // authorization is persisted.
                case EVENT_CFG_DOWNLOADED:
                    if (mIsPtxCfgDownloadInProgress) {
                        mIsPtxCfgDownloadInProgress = false;
                        mAlreadyRequestedAttach = false;
                        mForceFullReg = true;
                        writeIsAuthorized(true);
                        if (mRegAsgCfgRequired) {
                            mRegAsgCfgRequired = false;
                            // A download that yields the same CfgVersion changes nothing. Only a
                            // changed version tears down the session and reconnects.
                            if (!mOldCfgVersion.equals(readCfgVersion())) {
                                //Disconnect current connection and connect with the new settings.
                                detach(null, true, true);
                                // detach queues EVENT_DISCONNECT before this EVENT_CONNECT is
                                // queued, so the old session is closed before connect reads the
                                // new preferences. Unlike the attach path, no attach timeout is
                                // armed here.
                                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));
                                mIsAttachingAfterPtxCfg = true;
                            }
                        } else {
                            //No current connections.
                            mHandler.sendMessageDelayed(mHandler
                                    .obtainMessage(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT),
                                    ATTACH_TIMEOUT_VALUE);
                            // Attach path: the timeout is queued before the connect, so if no
                            // registration accept follows within 10 s the service is reported out
                            // of service.
                            mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));
                            mIsAttachingAfterPtxCfg = true;
                        }
                    }
                    break;
                // An attach-started download has no session to keep, so it detaches with
                // notification. A version-triggered download keeps the existing session.
                case EVENT_CFG_FAILED_NETWORK_ERROR:
                    OLog.e(LOG_TAG, "EVENT_CFG_FAILED_NETWORK_ERROR");
                    mIsPtxCfgDownloadInProgress = false;
                    notifyServiceConfigFailed(0);
                    if (!mRegAsgCfgRequired) {
                        //No current connections.
                        detach(null, true, true);
                    }
                    mRegAsgCfgRequired = false;
                    break;
                // An invalid server (cause 4) and an authentication failure (cause 1) clear the
                // persisted authorization, so connect refuses until a later download succeeds.
                // notifyServiceConfigFailed already reports the failure, so detach does not notify
                // again.
                case EVENT_CFG_INVALID_SERVER:
                    OLog.e(LOG_TAG, "EVENT_CFG_INVALID_SERVER");
                    mIsPtxCfgDownloadInProgress = false;
                    notifyServiceConfigFailed(4);
                    mRegAsgCfgRequired = false;
                    writeIsAuthorized(false);
                    detach(null, false, true);
                    break;
                case EVENT_CFG_FAILED_AUTHENTICATION:
                    OLog.e(LOG_TAG, "EVENT_CFG_FAILED_AUTHENTICATION");
                    mIsPtxCfgDownloadInProgress = false;
                    notifyServiceConfigFailed(1);
                    mRegAsgCfgRequired = false;
                    writeIsAuthorized(false);
                    detach(null, false, true);
                    break;
                // Raised by an affiliation or attach that got no registration accept in time. Any
                // other queued copies are removed before moving out of service.
                case EVENT_ATTACH_OR_AFFILIATION_TIMEOUT:
                    OLog.d(LOG_TAG, "EVENT_ATTACH_OR_AFFILIATION_TIMEOUT");
                    mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);
                    transitionOutOfService(0);
                    break;
                // The address must split on '*' into exactly three integers: "1*23*456" dials
                // theater 1, fleet 23, unit 456. "1*2*" splits to two parts and "1**3" fails
                // parsing. Both are answered as an invalid UFMI.
                case EVENT_DIAL_PRIVATE:
                    DialData dialData = (DialData) msg.obj;
                    // Before dialing, the audio listener of the OMICRON interface is told its
                    // binding is invalid. The same step precedes group dialing but not call
                    // alerts.
                    XmppRil iDispatchPhone = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                            .getDispatchCommandsInterface(Technology.OMICRON);
                    iDispatchPhone.mAudioClientListener.notifyBindingInvalidated();
                    CommandException ex = null;
                    status = 0;
                    String[] split = dialData.address.split("\\*");
                    if (split.length != 3) {
                        OLog.e(LOG_TAG, "EVENT_DIAL_PRIVATE, invalid UFMI");
                        ex = CommandException.fromRilErrno(100, 33952);
                    } else {
                        // Each part must parse as an int. Anything else is answered as an
                        // invalid UFMI.
                        try {
                            int targetTheaterId = Integer.valueOf(split[0]);
                            int targetFleet = Integer.valueOf(split[1]);
                            int targetUnit = Integer.valueOf(split[2]);

                            status = mNdmClient.dialPrivate(targetTheaterId, targetFleet, targetUnit);
                            if (status != 1) {
                                OLog.w(LOG_TAG, "mNdmClient.dialPrivate returned error: " + status);
                                ex = CommandException.fromRilErrno(100, 34050);
                            }
                        } catch (NumberFormatException nfe) {
                            OLog.e(LOG_TAG, "EVENT_DIAL_PRIVATE, invalid UFMI");
                            ex = CommandException.fromRilErrno(100, 33952);
                        }
                    }
                    // The caller's result goes out before notifyDispatchCallSent. Kind 1 is used
                    // here, 2 for call alerts and 3 for group calls, and only when the client
                    // returned 1.
                    if (dialData.result != null) {
                        AsyncResult.forMessage(dialData.result, null, ex);
                        dialData.result.sendToTarget();
                    }
                    if (status == 1) {
                        notifyDispatchCallSent(dialData.address, 1,
                            NDM_DISPATCH_CALL_ID);
                    }
                    break;
                // Same UFMI parsing and error codes as a private dial, but it calls dialCallAlert.
                case EVENT_DIAL_CALL_ALERT:
                    DialData captData = (DialData) msg.obj;
                    ex = null;
                    status = 0;
                    String[] alertUfmiParts = captData.address.split("\\*");
                    if (alertUfmiParts.length != 3) {
                        OLog.e(LOG_TAG, "EVENT_DIAL_CALL_ALERT, invalid UFMI");
                        ex = CommandException.fromRilErrno(100, 33952);
                    } else {
                        try {
                            int targetTheaterId = Integer.valueOf(alertUfmiParts[0]);
                            int targetFleet = Integer.valueOf(alertUfmiParts[1]);
                            int targetUnit = Integer.valueOf(alertUfmiParts[2]);

                            status = mNdmClient.dialCallAlert(targetTheaterId, targetFleet, targetUnit);
                            if (status != 1) {
                                OLog.w(LOG_TAG, "nNdmClient.dialCallAlert returned error: " + status);
                                ex = CommandException.fromRilErrno(100, 34050);
                            }
                        } catch (NumberFormatException nfe) {
                            OLog.e(LOG_TAG, "EVENT_DIAL_CALL_ALERT, invalid UFMI");
                            ex = CommandException.fromRilErrno(100, 33952);
                        }
                    }
                    if (captData.result != null) {
                        AsyncResult.forMessage(captData.result, null, ex);
                        captData.result.sendToTarget();
                    }
                    if (status == 1) {
                        notifyDispatchCallSent(captData.address,
                                2, NDM_DISPATCH_CALL_ID);
                    }
                    break;
                case EVENT_DIAL_GROUP:
                    ex = null;
                    Message groupCallComplete = (Message)msg.obj;

                    iDispatchPhone = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                            .getDispatchCommandsInterface(Technology.OMICRON);
                    iDispatchPhone.mAudioClientListener.notifyBindingInvalidated();

                    // No address or group id is passed. The client dials with the state it already
                    // holds, and an empty address goes to notifyDispatchCallSent.
                    status = mNdmClient.dialGroup();
                    if (status != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.dialGroup returned error: " + status);
                        ex = CommandException.fromRilErrno(100, 34050);
                    }
                    if (groupCallComplete != null) {
                        AsyncResult.forMessage(groupCallComplete, null, ex);
                        groupCallComplete.sendToTarget();
                    }
                    if (status == 1) {
                        notifyDispatchCallSent("", 3,
                            NDM_DISPATCH_CALL_ID);
                    }
                    break;
                // Queued by notifyNoAudioPacketsReceived, so the hangup through the main service
                // binder runs on this thread.
                case EVENT_SERVICE_HANGUP:
                    sApp.getMainServiceBinder().hangup();
                    break;
            }
        }

        /**
         * The device counts as configured only when CfgStatus is "SRVC_CFG_SUCCESS" and at least
         * one of asp1Ip or asp2Ip is non-empty. The ConnectData fields are stored even when the
         * attach is then refused.
         */
        private void connect(ConnectData cd) {
            boolean isConfigured = false;
            SharedPreferences prefs = mContext
                    .getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE);
            if (prefs.getString("CfgStatus", "")
                        .equals("SRVC_CFG_SUCCESS")) {
                if (prefs.getString("asp1Ip", "").length() != 0
                        || prefs
                                .getString("asp2Ip", "")
                                        .length() != 0) {
                    isConfigured = true;
                }
            }
            if (cd != null) {
                mTalkgroupId = cd.talkgroupId;
                mIsTalkgroupSilent = cd.isTalkgroupSilent;
                mRanType = cd.ranType;
            }

            //set NDM config and connect. Only if authorized
            if (!mIsAuthorized || !isConfigured
                    || mAlreadyRequestedAttach || mIsPtxCfgDownloadInProgress) {
                OLog.d(LOG_TAG,
                        "attach rejected, isAuthorized=" + mIsAuthorized + ", isConfigured="
                                + isConfigured + ", mAlreadyRequestedAttach="
                                + mAlreadyRequestedAttach + ", mIsPtxCfgDownloadInProgress="
                                + mIsPtxCfgDownloadInProgress);
                return;
            }
            // Set before connecting, so a second EVENT_CONNECT is refused until disconnect or a
            // finished download clears it.
            mAlreadyRequestedAttach = true;
            setNdmCfg();
            mNdmClient.connect(mNdmCfg);
            // Cleared after setNdmCfg has copied it, so only this connect asks for a full
            // registration.
            mForceFullReg = false;
            // In this code these fields are never reset, so the tick thread is started at most
            // once per instance and keeps running across disconnects.
            if (mTimerTaskRunnable == null && mTimerTaskThread == null) {
                mTimerTaskRunnable = new TimerTask();
                mTimerTaskThread = new Thread(mTimerTaskRunnable);
                mTimerTaskThread.start();
            }
        }

        /**
         * Stops any running config download, drops the missed-call flag and unlocks attach. With
         * notifyChange it reports out of service; without it only a call in progress is ended.
         */
        private void disconnect(boolean notifyChange, boolean backhaulDereg) {
            if (mIsPtxCfgDownloadInProgress) {
                mPtxClient.ptxCloseConnection(false);
                mIsPtxCfgDownloadInProgress = false;
            }
            mMissedNdmCallReceived = false;

            mNdmClient.disconnect(backhaulDereg);
            mAlreadyRequestedAttach = false;
            mRegAsgCfgRequired = false;
            if (notifyChange) {
                transitionOutOfService(0);
            } else {
                cleanupDispatchCall();
            }
        }
    }

    /**
     * Callbacks from the native client. Most forward to registrant notifications or manage alarms
     * and wake locks for the client's timers.
     */
    class MyNdmClientListener
            implements NdmClientListener, MediaPlayer.OnCompletionListener {

        /**
         * Unknown ids fall back to the registration action. The lookup with FLAG_NO_CREATE leaves
         * an alarm already pending untouched, so rescheduling never moves its deadline. For
         * example, intervalSeconds 30 fires at now + 30000 ms; the int multiply limits intervals
         * to about 2147483 s.
         */
        @Override
        public void scheduleNdmAlarmManagerTimer(int alarmId,
                                                 int intervalSeconds) {
            Intent alarmIntent;
            switch (alarmId) {
                case ALARM_ID_REGISTRATION:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
                    // Removes the 21 s fallback release queued by AlarmReceiver, because the lock
                    // is released right below once the client has rescheduled.
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            ALARM_ID_REGISTRATION);
                    break;
                case ALARM_ID_KEEP_ALIVE:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            ALARM_ID_KEEP_ALIVE);
                    break;
                case ALARM_ID_REGISTRATION_RENEWAL:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            ALARM_ID_REGISTRATION_RENEWAL);
                    break;
                default:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            ALARM_ID_REGISTRATION);
            }
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    mContext, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);

            if (am != null && pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                        alarmIntent, 0);
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()
                                + (intervalSeconds * 1000), pendingIntent);
            } else {
                OLog.v(LOG_TAG, "scheduleNdmAlarmManagerTimer, id=" + alarmIdToString(alarmId)
                        + " already scheduled");
            }
            // Rescheduling marks the end of the client's work for the alarm, so the lock
            // AlarmReceiver took is released here instead of waiting for the fallback.
            PowerManager.WakeLock wakeLock = getWakeLock(mContext, alarmId);
            synchronized (wakeLock) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        /**
         * getBroadcast with flags 0 returns the matching PendingIntent, creating it if absent.
         * Cancelling both the alarm and the PendingIntent lets the next schedule's FLAG_NO_CREATE
         * lookup find nothing and set a fresh alarm.
         */
        @Override
        public void cancelNdmAlarmManagerTimer(int alarmId) {
            Intent alarmIntent;
            switch (alarmId) {
                case ALARM_ID_REGISTRATION:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
                    break;
                case ALARM_ID_KEEP_ALIVE:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    break;
                case ALARM_ID_REGISTRATION_RENEWAL:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    break;
                default:
                    alarmIntent = new Intent(ALARM_ASG_CONN_MGR_REG);
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }

        /**
         * Only ids 4 and 5 are valid. The lock releases itself after timeout milliseconds, per
         * PowerManager.WakeLock.acquire(long), unless releaseTimedWakeLock comes first.
         */
        @Override
        public void acquireTimedWakeLock(int id, int timeout) {
            if (id == ALARM_ID_NATIVE_NAT_PROCEDURE || id == ALARM_ID_NATIVE_SOCKET_READ) {
                PowerManager.WakeLock wakeLock = getWakeLock(mContext, id);
                synchronized (wakeLock) {
                    wakeLock.acquire(timeout);
                }
            } else {
                OLog.e(LOG_TAG, "acquireTimedWakeLock, invalid id, " + id);
            }
        }

        @Override
        public void releaseTimedWakeLock(int id) {
            if (id == ALARM_ID_NATIVE_NAT_PROCEDURE || id == ALARM_ID_NATIVE_SOCKET_READ) {
                PowerManager.WakeLock wakeLock = getWakeLock(mContext, id);
                synchronized (wakeLock) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            } else {
                OLog.e(LOG_TAG, "releaseTimedWakeLock, invalid id, " + id);
            }
        }

        @Override
        public void printEndUserLogNative(String tag, String entry) {
            EndUserLogger.logNative(tag, entry);
        }

        /**
         * Group and private handlers report the same state codes: locked-local 1031, open channel
         * 1032, locked-remote 1033.
         */
        @Override
        public void notifyGCChannelLockedLocal() {
            notifyDispatchCallStateChanged(1031, NDM_DISPATCH_CALL_ID);
        }

        @Override
        public void notifyGCChannelLockedRemote(String floorIndicatorValue, char ptxClientId) {
            notifyDispatchCallStateChanged(1033, NDM_DISPATCH_CALL_ID);
            // The floor indicator is forwarded only when it is neither empty nor "0".
            if (!TextUtils.isEmpty(floorIndicatorValue)
                    && !"0".equals(floorIndicatorValue)) {
                notifyDispatchCallStatus(floorIndicatorValue);
            }
        }

        @Override
        public void notifyGCOpenChannel(char ptxClientId) {
            notifyDispatchCallStateChanged(1032, NDM_DISPATCH_CALL_ID);
        }

        /**
         * Every group, private and call-alert completion ends the call through notifyCallEnded
         * with the client id it carries.
         */
        @Override
        public void notifyGCComplete(char ptxClientId) {
            notifyCallEnded(ptxClientId);
        }

        /**
         * Group, private and call-alert timeouts all go to notifyTimeout, which ends the call with
         * status 33536.
         */
        @Override
        public void notifyGCMsgTimeout() {
            OLog.w(LOG_TAG, "notifyGCMsgTimeout");
            notifyTimeout();
        }

        /**
         * Records a KPI line and a statistics update before raising the incoming group call.
         */
        @Override
        public void notifyGCReceivePagingRequest(char ptxClientId) {
            OLog.customerKpi("PTT_PAGE_GROUP," + sApp.ipDispatch
                    .getIpDispatchNetworkDescription(), Technology.NDM);
            StatisticsLogger.getInstance().update(9, null, null,
                    Technology.NDM);
            notifyIncomingGroupCall();
        }

        @Override
        public void notifyRSDisabled() {
        }

        //PC Handlers
        @Override
        public void notifyPCChannelLockedLocal() {
            notifyDispatchCallStateChanged(1031, NDM_DISPATCH_CALL_ID);
        }

        @Override
        public void notifyPCChannelLockedRemote() {
            notifyDispatchCallStateChanged(1033, NDM_DISPATCH_CALL_ID);
        }

        @Override
        public void notifyPCEot() {
        }

        @Override
        public void notifyPCOpenChannel() {
            notifyDispatchCallStateChanged(1032, NDM_DISPATCH_CALL_ID);
        }

        @Override
        public void notifyPCComplete(char ptxClientId) {
            notifyCallEnded(ptxClientId);
        }

        @Override
        public void notifyPCMsgTimeout() {
            OLog.w(LOG_TAG, "notifyPCMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyPCReceivePagingRequest(String ufmi) {
            OLog.customerKpi("PTT_PAGE_PRIVATE, " + sApp.ipDispatch
                        .getIpDispatchNetworkDescription(), Technology.NDM);
            notifyIncomingPrivateCall(ufmi, false, false);
        }

        @Override
        public void notifyPCPagingResponse() {
            // Empty
        }

        @Override
        public void notifyPCUpdateRequest() {
            // Empty
        }

        @Override
        public void notifyPCRequest(String ufmi) {
            // Empty
        }

        @Override
        public void notifyCallAlertComplete(char ptxClientId) {
            notifyCallEnded(ptxClientId);
        }

        @Override
        public void notifyCallAlertMsgTimeout() {
            OLog.w(LOG_TAG, "notifyCallAlertMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyCallAlertRequest(String ufmi) {
        }

        @Override
        public void notifyCallAlertPagingResponse(String ufmi) {
            notifyCallEnded('\u0080');
        }

        @Override
        public void notifyCallAlertPagingRequest(String ufmi, char ptxClientId) {
            // An incoming alert is shown only when dispatch is idle and no voice note is
            // recording. The NDM call is then masked on the alternative technology. In any other
            // case it becomes a missed call alert.
            if (sApp.ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE &&
                    !ConversationControllerFactory.getInstance().isVoiceNoteRecording()) {
                sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Technology.NDM, true);
                notifyIncomingCallAlert(ufmi, ptxClientId);
            } else {
                OLog.w(LOG_TAG,
                        "There is an active dispatch call, send MissedCallNotificaiton to UI");
                notifyMissedCACall(ufmi);
            }
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
            OLog.w(LOG_TAG, "notifyUpdRegistrationTimeout");
            transitionOutOfService(0);
        }

        @Override
        public void notifyUpdRegistrationReject(char cause) {
            OLog.d(LOG_TAG, "notifyUpdRegistrationReject, cause=" + (int) cause);
            // For example, a third reject in a row reaches 3, queues a detach and a
            // version-triggered download, and every reject still reports out of service.
            mAspRegRejectCount += 1;
            if (mAspRegRejectCount >= MAX_ASG_REG_FAIL_COUNT) {
                detach(null, true, true);
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
            }
            transitionOutOfService(0);
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            OLog.d(LOG_TAG, "onCompletion, tone play completed");
            player.release();
        }

        @Override
        public void notifyListenerAudioQualityScore(int score) {
        }

        /**
         * On an early group or private page, the call is masked on the alternative technology and
         * the non-in-call pings are stopped. notifyNatTimeoutOnPageReq lifts the mask.
         */
        @Override
        public void notifyPreNatGCPagingRequest(char ptxClientId) {

            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Technology.NDM, true);
            //stop Sand Pings
            sApp.getIpDispatch().stopNonInCallSandPings();
        }

        @Override
        public void notifyPreNatPCPagingRequest(String ufmi) {

            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Technology.NDM, true);
            //stop Sand Pings
            sApp.getIpDispatch().stopNonInCallSandPings();
        }

        @Override
        public void notifyNatProcedureComplete() {
            sApp.getIpDispatch().stopSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
        }

        @Override
        public void notifyNatTimeoutOnPageReq() {
            OLog.d(LOG_TAG, "+notifyNatTimeoutOnPageReq");
            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Technology.NDM, false);
        }

        @Override
        public void notifyBindingInvalidated() {
            // Empty function body
        }

        @Override
        public void notifyBindingRequestComplete(int requestId, int status,
                                                 String errorMessage) {
            // Empty function body
        }

        @Override
        public void notifyGCRequest() {

        }

        @Override
        public void notifyGCPagingResponse() {

        }

        @Override
        public void notifyGCEot() {

        }

        @Override
        public void notifyGCUpdateRequest() {

        }

        @Override
        public void notifyUpdRegistrationRequest(String ufmi, char theaterFleetUnitCode) {

        }

        @Override
        public void notifyMissedPCReceived(String srcUfmi) {
            notifyMissedPrivateCall(srcUfmi);
            mMissedNdmCallReceived = true;
        }

        /**
         * The talkgroup is the one currently stored, and the time is wall-clock milliseconds at
         * the callback.
         */
        @Override
        public void notifyMissedGCReceived() {
            notifyMissedGroupCall(mTalkgroupId, System.currentTimeMillis());
        }

        @Override
        public int getMaxKeepAliveWaitTime() {
            return MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT;
        }

        @Override
        public void notifyUpdRegistrationAccept(String omegaUfmi, char theaterFleetUnitCode,
                String ptxCfgVersion, String psAspIpAddr1, String psAspIpAddr2) {
            OLog.d(LOG_TAG, "notifyUpdRegistrationAccept(" +
                    Integer.toHexString(theaterFleetUnitCode) + ", " +
                    ptxCfgVersion + ", " + psAspIpAddr1 + ", " + psAspIpAddr2 + ")");
            // Success path: mark the radio dormant, log the KPI and cancel the pending attach or
            // affiliation timeout, then publish the new state.
            sApp.getIpDispatch().setRadioDormant();
            logRegistrationKpi();
            mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);

            IpDispatchNetworkStateInfo ipDispatchNetworkStateInfo;
            // The affiliating and post-config flags go into the snapshot before being cleared, so
            // only this accept reports them.
            synchronized (mNdmNetworkStateInfoLock) {
                if (!omegaUfmi.equals(mStoredUfmi)) {
                    writeOwnUfmi(omegaUfmi);
                }

                ipDispatchNetworkStateInfo =
                        new IpDispatchNetworkStateInfo(true, theaterFleetUnitCode,
                                mIsAffiliating, mIsAttachingAfterPtxCfg,
                                0);


                mIsAttachingAfterPtxCfg = false;
                mIsAffiliating = false;

                /* Reset attach fail count on successful registration */
                mAspRegRejectCount = 0;
                mAspRegRejectCount = 0;
            }
            notifyServiceStateChanged(ipDispatchNetworkStateInfo);

            /* Store ASP Ips */
            SharedPreferences prefs = mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Empty addresses keep the previously stored value. connect's isConfigured check reads
            // these same keys.
            if (psAspIpAddr1.length() != 0) {
                edit.putString("asp1Ip", psAspIpAddr1);
            }

            if (psAspIpAddr2.length() != 0) {
                edit.putString("asp2Ip", psAspIpAddr2);
            }
            edit.apply();
            mRegAsgCfgRequired = false;

            // A non-empty server version that differs from the stored CfgVersion (default "0")
            // starts a version-triggered download. An empty version never does.
            if (ptxCfgVersion.length() != 0 &&
                    !ptxCfgVersion.equals(readCfgVersion())) {
                mHandler.sendMessage(mHandler
                        .obtainMessage(EVENT_CFG_NEW_VERSION));
            }
        }

        /**
         * mState is updated last, so cleanupDispatchCall and transitionOutOfService above still
         * test the state from before this event. A disconnect during affiliation, post-config
         * attach or download only ends a call instead of reporting out of service.
         */
        @Override
        public void stateChangeEvent(int event, int error, int reason) {
            switch (event) {
                case 0:
                    OLog.d(LOG_TAG, "STATE_DISCONNECTED, mIsAffiliating=" + mIsAffiliating +
                            ", mIsAttachingAfterPtxCfg=" + mIsAttachingAfterPtxCfg +
                        ", mIsPtxCfgDownloadInProgress=" + mIsPtxCfgDownloadInProgress);
                    mMissedNdmCallReceived = false;
                    if (!mIsAffiliating && !mIsAttachingAfterPtxCfg && !mIsPtxCfgDownloadInProgress) {
                        transitionOutOfService(0);
                    } else {
                        cleanupDispatchCall();
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    cleanupDispatchCall();
                    break;
            }
            // Reason 10 ends any call and reports out of service with error 2, whatever the event
            // value.
            if (reason == 10) {
                OLog.d(LOG_TAG, "EVENT_CLIENT_KILLED_EVNET");
                cleanupDispatchCall();
                transitionOutOfService(2);
            }
            synchronized (mNdmStateLock) {
                mState = event;
            }
        }

        @Override
        public void notifyNoAudioPacketsReceived(int ptxClientId) {
            // Ignored unless mState is an in-call state. The hangup runs later on the handler
            // thread.
            if (isInDispatchCall()) {
                OLog.e(LOG_TAG, "notifyNoAudioPacketsReceived, " + ptxClientId);
                mHandler.sendMessage(
                        mHandler.obtainMessage(EVENT_SERVICE_HANGUP));
            }
        }

    }

    /**
     * The handler thread must be running before the handler is built. UFMI and authorization are
     * loaded before EVENT_CREATE is queued, so the first messages see persisted state.
     */
    public NdmRil(Context context) {
        super(context);
        OLog.v(LOG_TAG, "+NdmRil");
        mHandlerThread = new HandlerThread("NdmHandler-Omega");
        mHandlerThread.start();

        Looper looper = mHandlerThread.getLooper();
        mHandler = new NdmHandler(looper);

        mStoredUfmi = readOwnUfmi();
        mIsAuthorized = readIsAuthorized();
        mHandler.sendEmptyMessage(EVENT_CREATE);

        AlarmReceiver alarmReceiver = new AlarmReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ALARM_ASG_CONN_MGR_REG);
        filter.addAction(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
        filter.addAction(ALARM_ASG_CONN_MGR_REG_RENEWAL);
        // The receiver is registered dynamically for the three alarm actions only.
        mContext.registerReceiver(alarmReceiver, filter);

        /* App info logging */
        int ver = 0;
        String versionName = "";
        try {
            PackageInfo pInfo =
                mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
            ver = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OLog.e(LOG_TAG, e.getMessage());
        }
        sAppInfo = "," + ver +
                "," + versionName +
                "," + Build.MANUFACTURER +
                "," + Build.MODEL +
                "," + Build.FINGERPRINT;
    }

    /**
     * Static and synchronized, so every instance and thread gets the same lazily created lock for
     * each id. It returns null for an id outside 1 to 5 or when no PowerManager was available at
     * creation, and callers synchronize on the result.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context, int type) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = null;
        switch (type) {
            case ALARM_ID_REGISTRATION:
                if ((powerManager != null && mRegistrationWakeLock == null)) {
                    mRegistrationWakeLock = powerManager
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    ALARM_ASG_CONN_MGR_REG);
                    mRegistrationWakeLock.setReferenceCounted(false);
                }
                wakelock = mRegistrationWakeLock;
                break;
            case ALARM_ID_KEEP_ALIVE:
                if ((powerManager != null && mKeepAliveWakeLock == null)) {
                    mKeepAliveWakeLock = powerManager
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    mKeepAliveWakeLock.setReferenceCounted(false);
                }
                wakelock = mKeepAliveWakeLock;
                break;
            case ALARM_ID_REGISTRATION_RENEWAL:
                if (powerManager != null && mRegRenewWakeLock == null) {
                    mRegRenewWakeLock = powerManager
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    mRegRenewWakeLock.setReferenceCounted(false);
                }
                wakelock = mRegRenewWakeLock;
                break;
            case ALARM_ID_NATIVE_NAT_PROCEDURE:
                if ((powerManager != null && mNatProcedureWakeLock == null)) {
                    mNatProcedureWakeLock = powerManager
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ALARM_NATIVE_NAT_PROCEDURE);
                    mNatProcedureWakeLock.setReferenceCounted(false);
                }
                wakelock = mNatProcedureWakeLock;
                break;
            case ALARM_ID_NATIVE_SOCKET_READ:
                if ((powerManager != null && mNativeSocketReadWakeLock == null)) {
                    mNativeSocketReadWakeLock = powerManager
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ALARM_NATIVE_SOCKET);
                    mNativeSocketReadWakeLock.setReferenceCounted(false);
                }
                wakelock = mNativeSocketReadWakeLock;
                break;
        }
        return wakelock;
    }

    /**
     * Ends the call with status 33536 when registrants exist. cleanupDispatchCall uses 33024
     * instead.
     */
    protected void notifyTimeout() {
        int[] callEndStatusInfo = new int[] {
                NDM_DISPATCH_CALL_ID,
                33536};

        if (mCallEndedRegistrants != null) {
            mCallEndedRegistrants.notifyRegistrants(
                new AsyncResult(null, callEndStatusInfo, null));
        }
    }

    @Override
    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    /**
     * When rs is true the dial is refused at once with error 34048 and nothing is queued.
     */
    @Override
    public void dialPrivate(String address, Message result, boolean rs)
    {
        DialData request = new DialData(address, result);
        if (rs) {
            if (result != null) {
                CommandException exception = CommandException.fromRilErrno(100, 34048);
                AsyncResult.forMessage(result, null, exception);
                result.sendToTarget();
            }
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(
                    EVENT_DIAL_PRIVATE, request));
        }
    }

    /**
     * Both ids are dropped. Only the result Message reaches the handler.
     */
    @Override
    public void dialGroup(int id1, int id2, Message result) {
        mHandler.sendMessage(mHandler.obtainMessage(
                EVENT_DIAL_GROUP, result));

    }

    @Override
    public void dialCrowd(String address, Message result)
    {
        unsupported(result);
    }

    @Override
    public void dialCallAlert(String address, Message result)
    {
        DialData request = new DialData(address, result);
        mHandler.sendMessage(mHandler.obtainMessage(
                EVENT_DIAL_CALL_ALERT, request));
    }

    @Override
    public void requestFloor(Message result) {
        OLog.v(LOG_TAG, "requestFloor");

        mHandler.sendMessage(mHandler.obtainMessage(
                EVENT_REQUEST_FLOOR, result));
    }

    /**
     * The priority argument is ignored by the floor and hangup overloads.
     */
    @Override
    public void requestFloor(int priority, Message result) {
        requestFloor(result);
    }

    @Override
    public void releaseFloor(Message result) {
        OLog.v(LOG_TAG, "releaseFloor");

        mHandler.sendMessage(mHandler.obtainMessage(
                EVENT_RELEASE_FLOOR, result));
    }

    @Override
    public void releaseFloor(int priority, Message result) {
        releaseFloor(result);
    }

    /**
     * Full-duplex upgrade and respondToFullDuplex throw. The other unsupported calls further down
     * only log.
     */
    @Override
    public void upgradeToFullDuplex(Message result) {
        String msg = "API is currently unsupported for non-OMICRON technologies!";
        throw new UnsupportedOperationException(msg);
    }

    @Override
    public void hangupDispatch(Message result) {
        OLog.v(LOG_TAG, "hangupDispatch");

        mHandler.sendMessage(mHandler
                .obtainMessage(EVENT_HANGUP_DISPATCH, result));
    }

    @Override
    public void hangupDispatch(int priority, Message result) {
        hangupDispatch(result);
    }

    /**
     * Parsing runs on the caller's thread, so a non-numeric groupId throws NumberFormatException
     * before anything is queued.
     */
    @Override
    public void affiliateGroup(String groupId, Message result) {
        int talkGroup = Integer.parseInt(groupId);
        mHandler.sendMessage(mHandler
                .obtainMessage(EVENT_AFFILIATE_GROUP, talkGroup, 0, result));
    }

    /**
     * Runs on the handler thread, so it is ordered with queued requests. Services 1, 2, 4, 8, 16
     * and 32 are forwarded to the client, and any other value only logs.
     */
    @Override
    public void maskService(int service, boolean shouldMask) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "maskService, " + (shouldMask ? "mask " : "unmask ")
                        + "service=" + ServiceMask.serviceToString(service));
                if (service == 1 || service == 2 || service == 4 || service == 8
                        || service == 16 || service == 32) {
                    mNdmClient.maskService(ServiceMask.serviceToRilValue(service),
                            ServiceMask.serviceToRilDirection(service),
                            ServiceMask.maskActionToRilValue(shouldMask));
                }
                // Unmasking service 4 after a missed NDM private call reconnects directly on this
                // thread. connect(null) keeps the stored talkgroup values.
                if (service == 4 && !shouldMask && mMissedNdmCallReceived
                        && !MainApp.getInstance().shouldForceOutgoingOmicronCalls()) {
                    OLog.d(LOG_TAG,
                            "Reattaching to DIG to clear service conflict flag since we previously had a missed NDM PC");
                    mHandler.disconnect(true, false);
                    mHandler.connect(null);
                    mMissedNdmCallReceived = false;
                }
            }
        });
    }

    @Override
    public void setTalkgroupSilent(boolean isSilent) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_SET_TALKGROUP_SILENT, isSilent));
    }

    @Override
    public Technology getDispatchTechnology() {
        return Technology.NDM;
    }

    /**
     * When authorized, the config is built from preferences, with ports defaulting to "10020" and
     * dmPort to "16800" when empty. Account fields come from NdmSettings whenever its flag 0 is
     * set.
     */
    public void setNdmCfg() {
        mNdmCfg = new NdmConfigData();
        if (mIsAuthorized) {
            SharedPreferences prefs = mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE);
            mNdmCfg.regRenewalBaseTimer = prefs.getString("RenewalBT", "");
            mNdmCfg.regRenewalSpreadTimer = prefs.getString("RenewalST", "");
            mNdmCfg.regRetryBaseTimer = prefs.getString("RetryBT", "");
            mNdmCfg.regRetrySpreadTimer = prefs.getString("RetryST", "");
            mNdmCfg.reconnBaseTimer = prefs.getString("ReconnBT", "");
            mNdmCfg.reconnSpreadTimer = prefs.getString("ReconnST", "");
            mNdmCfg.asp1IpAddr = prefs.getString("asp1Ip", "");
            mNdmCfg.asp1Port = prefs.getString("asp1Port", "");

            if (mNdmCfg.asp1Port.equals("")) {
                mNdmCfg.asp1Port = "10020";
            }
            mNdmCfg.asp2IpAddr = prefs.getString("asp2Ip", "");
            mNdmCfg.asp2Port = prefs.getString("asp2Port", "");
            if (mNdmCfg.asp2Port.equals("")) {
                mNdmCfg.asp2Port = "10020";
            }
            mNdmCfg.ttsVoiceUri = prefs.getString("ttsURI", "");
            mNdmCfg.ttsVoiceFontUri = prefs.getString("ttsFontURI", "");
            mNdmCfg.pbUri = prefs.getString("pbURI", "");
            mNdmCfg.pwdUri = prefs.getString("pwdURI", "");
            mNdmCfg.egcAvail = prefs.getString("egcAvail", "");
            mNdmCfg.dmPort = prefs.getString("dmPort", "");
            if (mNdmCfg.dmPort.equals("")) {
                mNdmCfg.dmPort = "16800";
            }
            mNdmCfg.talkgroupId = mTalkgroupId;
            mNdmCfg.isTalkgroupSilent = mIsTalkgroupSilent;
            mNdmCfg.ranType = mRanType;
            mNdmCfg.forceFullReg = mForceFullReg;
        } else {
            OLog.e(LOG_TAG, "setNdmCfg, shared prefs file does not exist");
        }
        NdmSettings ndmSettings = NdmSettings.getInstance(mContext);
        if (ndmSettings.getBoolean(0)) {
            mNdmCfg.username = ndmSettings.getString(1);
            mNdmCfg.passwd = ndmSettings.getString(2);
            mNdmCfg.buid = ndmSettings.getString(3);
            mNdmCfg.domain = ndmSettings.getString(4);
        } else {
            OLog.w(LOG_TAG, "setNdmCfg, NDM Account not configured");
        }
    }

    /**
     * Ignored unless this device is Omega capable and DIG is enabled. On the config path,
     * EVENT_DISCONNECT is queued before the download start, so the session closes first, without
     * notifying or deregistering.
     */
    @Override
    public void attach(int talkGroupId, boolean isSilent, boolean isPtxServerCfg, int ranType) {
        OLog.d(LOG_TAG, "attach to talkgroup, isTalkgroupSilent=" + isSilent +
                ", ptxCfg=" + isPtxServerCfg + ", ranType=" + ranType);
        boolean isDigDisabled = MainApp.getInstance().isDigDisabled();
        if (CapabilityManager.getInstance(mContext).isSelfOmegaCapable() && !isDigDisabled) {

            if (isPtxServerCfg) {
                //For a PTX CFG flow, detach first and then start the config download.
                detach(null, false, false);

                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD,
                        new ConnectData(talkGroupId, isSilent, ranType)));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT,
                        new ConnectData(talkGroupId, isSilent, ranType)));
            }
        } else {
            OLog.w(LOG_TAG, "attach, digDisabled=" + isDigDisabled + ", ignoring");
        }
    }

    /**
     * A new-version download is queued only when DIG is enabled and the device is already
     * authorized.
     */
    public void validatePtxAuthentication() {
        boolean isDigDisabled = MainApp.getInstance().isDigDisabled();
        MainApp.getInstance().isOmicronAllowed();
        if (isDigDisabled) {
            OLog.w(LOG_TAG, "validatePtxAuthentication, digDisabled=" + isDigDisabled +
                ", ignoring");
        } else {
            if (mIsAuthorized) {
                mHandler.sendMessage(mHandler
                        .obtainMessage(EVENT_CFG_NEW_VERSION));
            } else {
                OLog.w(LOG_TAG, "validatePtxAuthentication, mIsAuthorized=false, ignoring");
            }
        }
    }

    /**
     * Public detach always notifies registrants of the state change.
     */
    @Override
    public void detach(Message result, boolean sendDereg) {
        detach(result, true, sendDereg);
    }

    public long getWatchDogTimestamp() {
        return mWatchDogTimestamp;
    }

    /**
     * Dial target string and the caller's optional result Message, carried from dial methods to
     * the handler.
     */
    class DialData {
        final String address;
        final Message result;

        public DialData(String address, Message result) {
            this.address = address;
            this.result = result;
        }
    }

    /**
     * Attach parameters stored by connect and the download start. connect(null) leaves the stored
     * values unchanged.
     */
    class ConnectData {
        final int talkgroupId;
        final boolean isTalkgroupSilent;
        final int ranType;

        public ConnectData(int _talkgroupId, boolean _isTalkgroupSilent, int _ranType) {
            talkgroupId = _talkgroupId;
            isTalkgroupSilent = _isTalkgroupSilent;
            ranType = _ranType;
        }
    }

    /**
     * The caller's result is answered immediately with success, before the queued disconnect has
     * run.
     */
    private void detach(Message result, boolean notifyChange, boolean backhaulDereg) {
        OLog.d(LOG_TAG, "detach, notifyChange=" + notifyChange + ", sendDereg=" + backhaulDereg);
        mHandler.sendMessage(mHandler
                .obtainMessage(EVENT_DISCONNECT, new Object[]{
                        notifyChange, backhaulDereg}));
        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    @Override
    public String getDispatchId() {
        return mStoredUfmi;
    }

    /**
     * For each alarm action it acquires the matching wake lock, queues the timer event and queues
     * a release 21 s later. An earlier reschedule by the client cancels that release and frees the
     * lock sooner.
     */
    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ALARM_ASG_CONN_MGR_REG.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakeLock = getWakeLock(context, ALARM_ID_REGISTRATION);
                    synchronized (wakeLock) {
                        wakeLock.acquire();
                        mHandler.sendMessage(mHandler
                                .obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                        ALARM_ID_REGISTRATION));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, ALARM_ID_REGISTRATION), 21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_KEEP_ALIVE.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakeLock = getWakeLock(context, ALARM_ID_KEEP_ALIVE);
                    synchronized (wakeLock) {
                        wakeLock.acquire();
                        mHandler.sendMessage(mHandler
                                .obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                        ALARM_ID_KEEP_ALIVE));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, ALARM_ID_KEEP_ALIVE), 21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_REG_RENEWAL.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock wakeLock = getWakeLock(context, ALARM_ID_REGISTRATION_RENEWAL);
                    synchronized (wakeLock) {
                        wakeLock.acquire();
                        mHandler.sendMessage(mHandler
                                .obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                        ALARM_ID_REGISTRATION_RENEWAL));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, ALARM_ID_REGISTRATION_RENEWAL), 21000);
                    }
                }
            }
        }
    }

    /**
     * Reads mState without mNdmStateLock. Values 6 through 22 count as an active call.
     */
    private boolean isInDispatchCall() {
        // native client states that belong to an ongoing dispatch call
        switch (mState) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends a call-ended notification with status 33024, but only when mState shows a call in
     * progress.
     */
    private void cleanupDispatchCall() {
        if (isInDispatchCall()) {
            int[] callEndStatusInfo = new int[]{
                    NDM_DISPATCH_CALL_ID,
                    33024
            };

            if (mCallEndedRegistrants != null) {
                mCallEndedRegistrants.notifyRegistrants(
                    new AsyncResult(null, callEndStatusInfo, null));
            }
        }
    }

    /**
     * Removes pending timeouts, ends any call, then snapshots and clears the affiliating and
     * post-config flags under the lock. The notification goes out after the lock is released.
     */
    private void transitionOutOfService(int attachError) {
        OLog.d(LOG_TAG, "transitionOutOfService(" + attachError + ")");
        mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);
        IpDispatchNetworkStateInfo ipDispatchNetworkStateInfo;
        synchronized (mNdmNetworkStateInfoLock) {
            cleanupDispatchCall();

            ipDispatchNetworkStateInfo = new IpDispatchNetworkStateInfo(false,
                    0, mIsAffiliating,
                    mIsAttachingAfterPtxCfg, attachError);


            mIsAffiliating = false;
            mIsAttachingAfterPtxCfg = false;
        }
        notifyServiceStateChanged(ipDispatchNetworkStateInfo);
    }

    /**
     * Reports no service with the post-config flag set and the cause as the error. The handler
     * passes 0 for a network failure, 1 for authentication and 4 for an invalid server.
     */
    void notifyServiceConfigFailed(int cause) {
        OLog.d(LOG_TAG, "notifyServiceConfigFailed, "+cause);
        notifyServiceStateChanged(new IpDispatchNetworkStateInfo(
                false,
                0,
                false,
                true,
                cause));
    }

    /**
     * Clears only the in-memory value. The persisted ownUfmi is read again by the next
     * constructor.
     */
    public void clearOwnUfmi() {
        mStoredUfmi = "";
    }

    /**
     * Updates memory first, then persists asynchronously with apply().
     */
    public void writeOwnUfmi(String ownUfmi) {
        mStoredUfmi = ownUfmi;
        SharedPreferences prefs = mContext.getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ownUfmi", ownUfmi);
        edit.apply();
    }

    private String readOwnUfmi() {
        SharedPreferences prefs = mContext.getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE);
        String ufmi = prefs.getString("ownUfmi", "");
        return ufmi;
    }

    /**
     * Returns "0" when no version is stored. This lets a server version differ from the stored one
     * on first registration.
     */
    private String readCfgVersion() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                NdmRil.CFG_NAME, Context.MODE_PRIVATE);
        String ptxCfgVersion = prefs.getString("CfgVersion", "0");
        return ptxCfgVersion;
    }

    /**
     * Stored as int 1 or 0, and readIsAuthorized treats anything but 1 as false.
     */
    private void writeIsAuthorized(boolean isAuthorized) {
        mIsAuthorized = isAuthorized;
        SharedPreferences prefs = mContext.getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("isAuthorized", isAuthorized ? 1 : 0);
        edit.apply();
    }

    private boolean readIsAuthorized() {
        SharedPreferences prefs = mContext.getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE);
        int isAuthorized = prefs.getInt("isAuthorized", 0);
        return isAuthorized == 1;
    }

    /**
     * Produces "NDM_REGISTERED," followed by the network description and the operator name with no
     * separator between them, then sAppInfo.
     */
    private void logRegistrationKpi() {
        StringBuilder sb = new StringBuilder();
        sb.append("NDM_REGISTERED,");
        if (sApp.ipDispatch != null) {
            sb.append(sApp.ipDispatch.getIpDispatchNetworkDescription());
        } else {
            sb.append("UNKNOWN");
            OLog.e(LOG_TAG, "ipDispatch is NULL, cannot get network description");
        }
        sb.append(TelephonyUtils.getNetworkOperatorName(mContext)).append(sAppInfo);
        OLog.customerKpi(sb.toString(), Technology.NDM);
    }

    /**
     * Ids 4 and 5 have no name and print as numbers.
     */
    private static String alarmIdToString(int id) {
        switch(id) {
            case ALARM_ID_KEEP_ALIVE: return "KEEP_ALIVE";
            case ALARM_ID_REGISTRATION: return "REG";
            case ALARM_ID_REGISTRATION_RENEWAL: return "REG_RENEW";
            default:
                return Integer.toString(id);
        }
    }

    @Override
    public void setNativeLogLevel(int level) {
        mNdmClient.setNativeLogLevel(level);
    }

    @Override
    public boolean isInterfaceConfigured() {
        return !TextUtils.isEmpty(getDispatchId());
    }


    @Override
    public void respondToFullDuplex(String callTransactionId, boolean accept) {
        String msg = "API is currently unsupported for non-OMICRON technologies!";
        throw new UnsupportedOperationException(msg);
    }

    @Override
    public void voteToGoDormant() {
        OLog.e(LOG_TAG, "voteToGoDormant API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void resetNumAuthenticationFailures() {
        OLog.e(LOG_TAG,
                "resetNumAuthenticationFailures API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendEarlyWakeup(String address, int delaySeconds) {
        OLog.e(LOG_TAG,
                "sendPing API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendBulkEarlyWakeup(String address, int delaySeconds) {
        OLog.e(LOG_TAG,
                "sendBulkPing API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void startBindingRequest() {
        OLog.e(LOG_TAG,
                "startBindingRequest API is currently unsupported for non-XMPP technologies!");
    }

    /**
     * Always false for this technology.
     */
    @Override
    public boolean isAuthenticated() {
        OLog.e(LOG_TAG,
                "isAuthenticated API is currently unsupported for non-XMPP technologies!");
        return false;
    }

    @Override
    public void sendCapabilityReq(String ufmi) {
        OLog.e(LOG_TAG,
                "sendVnCapabilityReq API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendOmicronMessage(OmicronMessageRequestData requestId) {
        OLog.e(LOG_TAG,
                "sendOmicronMessage API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendPresenceRequest(String ufmi) {
        OLog.e(LOG_TAG,
                "sendPresenceRequest API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendPendingContentRequest() {
        OLog.e(LOG_TAG,
                "sendPendingContentRequest API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendClearFirebaseTokenMessage() {
        OLog.e(LOG_TAG,
                "sendClearTokenMessage API is currently unsupported for non-XMPP technologies!");
    }

    /**
     * Called directly on the caller's thread, not through the handler.
     */
    @Override
    public void setPrivateFleet(boolean isPrivate) {
        mNdmClient.setPrivateFleet(isPrivate);
    }

    @Override
    public void sendStartLocationIq(StartLocationIq packet) {
        OLog.e(LOG_TAG,
                "sendStartLocationIq API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendEndLocationMessage(EndLocationMessage packet) {
        OLog.e(LOG_TAG,
                "sendEndLocationMessage API is currently unsupported for non-XMPP technologies!");
    }


    /**
     * Calls mNdmClient.tick() in a tight loop until shouldStop is set. There is no sleep here, so
     * the loop rate depends only on how long tick blocks.
     */
    class TimerTask implements Runnable {
        private volatile boolean shouldStop = false;

        public TimerTask() {

        }

        @Override
        public void run() {
            while (!shouldStop) {
                if (mNdmClient != null) {
                    mNdmClient.tick();
                }
            }
            OLog.d(LOG_TAG, "TimerTask ended");
        }

        public synchronized boolean isShouldStop() {
            return shouldStop;
        }

        /**
         * Synchronized setter over a volatile flag. The run loop reads the field directly, not
         * through isShouldStop.
         */
        public synchronized void setShouldStop(boolean shouldStop) {
            this.shouldStop = shouldStop;
        }
    }
}
