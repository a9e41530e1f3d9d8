/*
 * Keeps a repeating ping running on a dedicated handler thread while any of four request sources
 * is active, and ends it when the last source is released. startPing marks a source, chooses the
 * ping target and restarts the send loop when needed, and can post a delayed EVENT_STOP_SAND_PING
 * that later calls stopPing for that source. Each EVENT_SEND_PING either sends a UDP datagram
 * carrying a rolling sequence number or asks the commands interface for an early wakeup toward the
 * target, may start a binding request, and then reposts itself while mIsPingingSandServer is set.
 * Per-MCC/MNC send parameters come from a preference string, which a shared-preference listener
 * decodes again whenever it changes.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;

/**
 * Sends periodic early-wakeup pings to the server while any source requests pinging.
 */
public class SandPinger {
    /**
     * Source indices into mIsPinging; they must stay contiguous from 0 up to SRC_LAST.
     */
    public static final int    SRC_SESSION = 0;
    public static final int    SRC_EARLY_WAKEUP_TARGET = 1;
    public static final int    SRC_UI_ACTIVE = 2;
    public static final int    SRC_IN_CALL = 3;
    public static final int    DEFAULT_SESSION_TIMER = 20000;
    public static final int    DEFAULT_UI_ACTIVE_TIMER = 20000;
    public static final int    DEFAULT_EARLY_WAKEUP_TIMER = 20000;
    /**
     * Sizes mIsPinging (SRC_LAST + 1 = 4 slots) and bounds the range check and the idle scan, so a
     * new source must become SRC_LAST.
     */
    private static final int   SRC_LAST = SRC_IN_CALL;
    public static final String OMEGA_SERVER_ECHO_TARGET = "ping-bot-echo";
    public static final String OMEGA_SERVER_TARGET = "ping-bot";
    /**
     * Gap in milliseconds between send rounds, replaced by the in-call freq while SRC_IN_CALL is
     * active.
     */
    private static final long  DEFAULT_SAND_SERVER_PING_PERIOD = 2500;
    private static final String TAG = "SandPinger";
    private static final boolean DBG = false;
    /**
     * One flag per source; the loop keeps running while any flag is true.
     */
    final boolean[] mIsPinging;
    final PingSender mPingSender;
    final HandlerThread mPingSenderThread;
    private final IdenDispatchPhone mPhone;
    private final DispatchCommandsInterface mXmppRil;
    /**
     * Tells the handler whether to repost EVENT_SEND_PING; stopPing clears it only when no source
     * is left.
     */
    private boolean             mIsPingingSandServer = false;
    /**
     * Filled lazily by updateUdpServerParams on the first UDP send, together with the port below.
     */
    private String              OMEGA_UDP_SERVER_NAME;
    private int                 OMEGA_UDP_SERVER_PORT;
    /**
     * Target of the next ping: "ping-bot" goes out as UDP, the echo target is joined to the domain
     * with ".", a comma-separated list is sent in bulk, and any other value is joined with "@".
     */
    private String              mPingTarget = OMEGA_SERVER_TARGET;
    private DatagramSocket      mUdpSocket = null;
    private InetAddress         mUdpIp = null;
    /**
     * Byte 0 stays zero and bytes 1–2 hold the sequence number high byte first; the zero bytes
     * after them pad the packet up to fastDormancySize.
     */
    private final byte[]        mUdpPayload;
    /**
     * Math.random() is below 1, so the truncated start value falls in 0..32766.
     */
    private short               mSequenceNumber =(short) (Math.random() * Short.MAX_VALUE);
    private static final int    UDP_PAYLOAD_HEADER_SIZE = 3;
    private static final int    MAX_UDP_PAYLOAD_SIZE = 1024;
    /**
     * Static, so only the first instance registers a listener, and that listener updates the map
     * of the instance that created it.
     */
    private static OnSharedPreferenceChangeListener mSharedPrefsListener = null;
    private Map<String, InCallEwParamsData> mInCallEwParamsMap;

    public SandPinger(IdenDispatchPhone phone) {
        mPhone = phone;
        mXmppRil = phone.mXmppRil;
        mUdpPayload = new byte[MAX_UDP_PAYLOAD_SIZE];
        Arrays.fill(mUdpPayload, (byte) 0);
        // Seeds the header; the send path rewrites these bytes before each datagram.
        mUdpPayload[1] = (byte) ((mSequenceNumber >> 8) & 0xff);
        mUdpPayload[2] = (byte) (mSequenceNumber);

        mPingSenderThread = new HandlerThread("PingSender");
        mPingSenderThread.start();
        // getLooper blocks until the started thread has prepared its looper, so PingSender always
        // gets a live looper.
        Looper looper = mPingSenderThread.getLooper();
        mPingSender = new PingSender(looper);

        mIsPinging = new boolean[SRC_LAST + 1];
        for (int i = 0; i < mIsPinging.length; i++) {
            mIsPinging[i] = false;
        }

        final Context context = phone.getContext();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default string is used when the preference is unset; its "0" entry is the fallback
        // used by getInCallEwParams.
        mInCallEwParamsMap = InCallEwParamsData.decodeInCallEwParams(
                sharedPrefs.getString("preference_in_call_ew_params", "0,2500,0,false,512"));

        initSharedPrefsListener();
    }

    /**
     * Public entry point that always targets the plain server.
     */
    public void startPing(int source, int stopDelayMillis) {
        startPing(source, OMEGA_SERVER_TARGET, stopDelayMillis);
    }

    /*
     * Start a ping for source. Currently API doesn't reveal if was started
     */
    void startPing(int source, String callee, long stopDelayMillis) {
        // When the server feature is disabled, nothing is marked and no ping starts.
        if (!MainApp.isOmegaServerEnabled()) {
            return;
        }

        // Rejects indices that would fall outside mIsPinging.
        if (source > SRC_LAST || source < 0) {
            throw new RuntimeException("invalid src: " + source + "!");
        }

        if (source == SRC_SESSION) {
            OLog.customerKpi("UI Inactive", Dispatch.Technology.NDM);
        } else if ( source == SRC_EARLY_WAKEUP_TARGET) {
            OLog.customerKpi("UI Active ", Dispatch.Technology.NDM);
        }

        // Marked before the stop below, so that stopPing call never finds every source idle and
        // does not shut the loop down.
        mIsPinging[source] = true;
        boolean changeCallee = false;

        // A non-EW source asking for either server target takes over from an active EW target. For
        // example, with the target "alice" and the callee "ping-bot-echo", EW is stopped, the
        // target resets to "ping-bot", and the check below then sees a different callee and
        // restarts the loop.
        if (callee != null && source != SRC_EARLY_WAKEUP_TARGET && mIsPinging[SRC_EARLY_WAKEUP_TARGET]) {
            if (changedTargetToServer(callee)) {
                stopPing(SRC_EARLY_WAKEUP_TARGET);
            }
        }

        // If we ask to start it, but its not even pinging - NEED TO RESTART
        if (!mIsPingingSandServer || (callee!=null && !callee.equals(mPingTarget ))) {
            // Set when the loop is idle or the target changes, so a ping goes out at once instead
            // of after the next interval.
            changeCallee = true;
        }

        // A null callee keeps the current target.
        if (callee != null) {
            mPingTarget = callee;
        }

        mIsPingingSandServer = true;

        if (changeCallee) {
            // Clears pending sends first, because each send reposts itself and a second chain
            // would double the ping rate.
            mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
            mPingSender.sendMessage(mPingSender.obtainMessage(PingSender.EVENT_SEND_PING));
        }

        // Zero means no automatic stop and cancels an earlier one; a negative delay leaves any
        // pending stop for this source in place.
        if (stopDelayMillis == 0) {
            //Cancel any request for delayed messages before trying a direct.
            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, source);
        } else if (stopDelayMillis > 0) {
            //Cancel any request for delayed messages before registering a delayed.
            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, source);
            // The source is boxed as the message obj; removeMessages matches obj by identity,
            // which works because boxed values 0–3 come from the Integer cache.
            mPingSender.sendMessageDelayed(mPingSender
                    .obtainMessage(PingSender.EVENT_STOP_SAND_PING, source), stopDelayMillis);
        }
    }

    /**
     * Also reached from the handler thread when a delayed EVENT_STOP_SAND_PING fires; the index is
     * not range-checked here.
     */
    public void stopPing(int source) {
        if (!MainApp.isOmegaServerEnabled()) {
            return;
        }

        OLog.v(TAG, "+stopSandPing("+srcToString(source)+")");

        // Stopping a source that is not marked has no effect.
        if (mIsPinging[source]) {
            mIsPinging[source] = false;

            // Logs the end of UI pinging only once both UI-related sources are clear.
            if (source == SRC_SESSION || source == SRC_EARLY_WAKEUP_TARGET) {
                if (!mIsPinging[SRC_SESSION] && !mIsPinging[SRC_EARLY_WAKEUP_TARGET]) {
                    OLog.customerKpi("UI Done", Dispatch.Technology.NDM);
                }
            }

            // check if any more sources are pinging
            boolean stopPinging = true;

            for(int i = 0; i <= SRC_LAST; i++) {
                if (mIsPinging[i]) {
                    stopPinging = false;
                }
            }

            // Stopping EW resets the target to the plain server even while other sources keep
            // pinging.
            if ( source == SRC_EARLY_WAKEUP_TARGET)
                mPingTarget = OMEGA_SERVER_TARGET;

            if (stopPinging) {
                OLog.v(TAG, "stopPing, no more sources pinging");
                // Drops queued sends; a round already running on the handler sees the cleared flag
                // and does not repost.
                mPingSender.removeMessages(PingSender.EVENT_SEND_PING);
                mIsPingingSandServer = false;

                // Only the socket is closed; mUdpIp stays cached, so the address is resolved once
                // per instance.
                if (mUdpSocket != null) {
                    mUdpSocket.close();
                    mUdpSocket = null;
                }
            }

            //Remove any request for delayed messages.
            mPingSender.removeMessages(PingSender.EVENT_STOP_SAND_PING, source);
        }
    }

    private static String srcToString(int videoSource) {
        switch (videoSource) {
        case SRC_SESSION:
            return "SRC_SESSION";

        case SRC_UI_ACTIVE:
            return "SRC_UI_ACTIVE";

        case SRC_EARLY_WAKEUP_TARGET:
            return "SRC_EARLY_WAKEUP_TARGET";

        case SRC_IN_CALL:
            return "SRC_IN_CALL";

        default:
            return "<unknown src (" + videoSource + ")>";
        }
    }

    /**
     * True when the callee names one of the two server targets and the current target differs from
     * it. With the target "ping-bot" and the callee "ping-bot-echo", the first clause is false and
     * the second is true.
     */
    public boolean changedTargetToServer(String callee) {
        return (!mPingTarget.equals(OMEGA_SERVER_TARGET) && callee.equals(OMEGA_SERVER_TARGET)) ||
                (!mPingTarget.equals(OMEGA_SERVER_ECHO_TARGET) && callee.equals(OMEGA_SERVER_ECHO_TARGET));
    }

    /**
     * Runs on mPingSenderThread, so the sends and address lookups here stay off the caller's
     * thread.
     */
    private class PingSender extends Handler {
        private static final int EVENT_SEND_PING = 1;
        private static final int EVENT_STOP_SAND_PING = 2;

        public PingSender(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_SEND_PING:
                long interval = DEFAULT_SAND_SERVER_PING_PERIOD;

                // Pings only while EW is active or the network is not Wi-Fi; otherwise the round
                // only handles binding and rescheduling.
                if (mIsPinging[SRC_EARLY_WAKEUP_TARGET] ||
                        mPhone.getIpDispatchNetworkType() != ConnectivityManager.TYPE_WIFI) {
                    String mccMnc = mPhone.getCurrentMccMnc();
                    InCallEwParamsData inCallParams = getInCallEwParams(mccMnc);
                    // The literal equals OMEGA_SERVER_TARGET, so the plain server is pinged over
                    // UDP.
                    if ("ping-bot".equals(mPingTarget)){
                        try {
                            if (prepareUdpPingSocket()) {
                                mUdpPayload[1] = (byte) ((mSequenceNumber >> 8) & 0xff);
                                mUdpPayload[2] = (byte)  mSequenceNumber;
                                OLog.d(TAG, "UDP EW " + mSequenceNumber);

                                // Headers-only by default; for example, fastDormancySize 512 sends
                                // 512 bytes, 2 sends 3, and 5000 is capped at 1024.
                                int size = UDP_PAYLOAD_HEADER_SIZE;
                                if (inCallParams.fastDormancySize > UDP_PAYLOAD_HEADER_SIZE) {
                                    size = Math.min(inCallParams.fastDormancySize, MAX_UDP_PAYLOAD_SIZE);
                                }
                                mUdpSocket.send(new DatagramPacket(mUdpPayload, size, mUdpIp,
                                        OMEGA_UDP_SERVER_PORT));

                                // Wraps to 0 instead of overflowing to a negative short.
                                if (mSequenceNumber == Short.MAX_VALUE) {
                                    mSequenceNumber = 0;
                                } else {
                                    mSequenceNumber++;
                                }
                            }
                        } catch (IOException e) {
                        } catch (NullPointerException npe) {
                        }
                    } else if (OMEGA_SERVER_ECHO_TARGET.equals(mPingTarget)) {
                        int usedPackageSize = inCallParams.fastDormancySize;
                        boolean sendEw = true;

                        // During a call, LISTENING suppresses the wakeup unless sendInAllStates is
                        // set; ringing states use fastDormancySize and all other states use size.
                        if (mIsPinging[SRC_IN_CALL]) {
                            DispatchCall fgCall = mPhone.getForegroundDispatchCall();
                            if (inCallParams.sendInAllStates || fgCall.getState() != DispatchCall.State.LISTENING) {
                                if (fgCall.getState()== DispatchCall.State.RINGING ||
                                        fgCall.getState() == DispatchCall.State.REMOTE_RINGING)
                                    usedPackageSize = inCallParams.fastDormancySize;
                                else
                                    usedPackageSize = inCallParams.size;
                            } else {
                                sendEw = false;
                            }
                        }

                        if (sendEw) {
                            mXmppRil.sendEarlyWakeup(mPingTarget +
                                    "." + XmppAccount.getDomain(),
                                    usedPackageSize);
                        }
                    } else if (!mPingTarget.contains(",")) {
                        mXmppRil.sendEarlyWakeup(mPingTarget +
                                "@" + XmppAccount.getDomain(),
                                inCallParams.fastDormancySize);
                    } else {
                        // A comma-separated list is passed whole for a bulk wakeup.
                        mXmppRil.sendBulkEarlyWakeup(mPingTarget,
                                inCallParams.fastDormancySize);
                    }
                }

                // Send binding request only if allowed and not in call.
                if (MainApp.getInstance().isOmicronAllowed()
                        && !mIsPinging[SRC_IN_CALL]
                        ) {
                    // Runs every round, whatever the network or target, as long as it is allowed
                    // and no call source is active.
                    mXmppRil.startBindingRequest();
                }

                // Reposts itself while pinging; stopPing ends the chain by clearing the flag.
                if (mIsPingingSandServer) {
                    if (mIsPinging[SRC_IN_CALL]) {
                        String mccMnc = mPhone.getCurrentMccMnc();
                        InCallEwParamsData inCallParams = getInCallEwParams(mccMnc);
                        // The interval is re-read each round, so preference changes take effect
                        // without a restart.
                        interval = inCallParams.freq;
                    }

                    sendMessageDelayed(obtainMessage(EVENT_SEND_PING), interval);
                }
                break;

            case EVENT_STOP_SAND_PING:
                // Boxed by startPing; calls stopPing on this thread.
                final int src = ((Integer)msg.obj).intValue();
                stopPing(src);
                break;
            }
        }
    }

    /**
     * A failed lookup or socket creation leaves the field null, so it is retried on the next
     * round.
     */
    private boolean prepareUdpPingSocket() {
        // Resolve the server address if not done yet
        if (mUdpIp == null) {
            updateUdpServerParams();
            try {
                mUdpIp = InetAddress.getByName(OMEGA_UDP_SERVER_NAME);           
            } catch (UnknownHostException e) {
                mUdpIp = null;
            }
        }

        if (mUdpSocket == null) {
            try {
                mUdpSocket = new DatagramSocket();
            } catch (SocketException e) {
                mUdpSocket = null;
            }
        }

        // both should be ready
        return (null != mUdpIp && null != mUdpSocket);
    }

    /**
     * Parses a "host:port" preference; for example, "host.example:9000" gives the name
     * "host.example" and port 9000.
     */
    void updateUdpServerParams() {
        String address = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                .getString("preference_early_wakeup_server_address", "");

        if (!address.equals("")) {
            int portSeparatorPos = address.indexOf(':');
            OMEGA_UDP_SERVER_NAME = address.substring(0, portSeparatorPos);
            OMEGA_UDP_SERVER_PORT = Integer.parseInt(address.substring(portSeparatorPos+1));
        } else {
            // Built-in server used when the preference is empty.
            OMEGA_UDP_SERVER_PORT = 11000;
            OMEGA_UDP_SERVER_NAME = "pbudp.pingserver.example";
        }
    }

    /**
     * Looks up the exact MCC/MNC first, then the "0" entry, then a default-built object, so
     * callers never get null.
     */
    private InCallEwParamsData getInCallEwParams(String mccMnc) {
        InCallEwParamsData ret = mInCallEwParamsMap.get(mccMnc);
        if (ret == null) {
            ret = mInCallEwParamsMap.get("0");
            if (ret == null) {
                ret = new InCallEwParamsData();
            }
        }
        return ret;
    }

    private void initSharedPrefsListener() {
        // The static field makes registration happen once per process.
        if (mSharedPrefsListener == null) {
            final Context context = mPhone.getContext();
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            mSharedPrefsListener = new OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("preference_in_call_ew_params".equals(key)) {
                        final String value =
                                sharedPreferences.getString("preference_in_call_ew_params",
                                        "0,2500,0,false,512");
                        OLog.d(TAG, "SHARED_PREF_IN_CALL_EW_PARAMS changes: " + value);
                        mInCallEwParamsMap = InCallEwParamsData.decodeInCallEwParams(value);
                    }
                }
            };

            // SharedPreferences holds listeners weakly, so the static field is what keeps this one
            // registered.
            sharedPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
        }
    }
}
