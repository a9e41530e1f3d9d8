// Stand-in for TrueTime's Rx flavour (com.instacart.library.truetime), which the registry does not
// serve. initializeRx sends one SNTP request (RFC 4330, UDP port 123, or the port a "host:port"
// names) to the host it is given and keeps the network time it answers with, in memory and, once
// withSharedPreferencesCache was called, in shared preferences for later processes of the same
// boot. now() throws until a network time is known, so callers fall back to the device clock.
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.Callable;

import io.reactivex.Single;

public class TrueTimeRx {

    private static final TrueTimeRx INSTANCE = new TrueTimeRx();

    private static final String PREFERENCES_NAME = "truetime_cache";
    private static final String KEY_NETWORK_TIME = "network_time";
    private static final String KEY_ELAPSED_REALTIME = "elapsed_realtime";
    private static final String KEY_BOOT_COUNT = "boot_count";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int SOCKET_TIMEOUT_MS = 10000;
    /** Milliseconds from the NTP epoch (1900) to the Unix epoch (1970). */
    private static final long NTP_TO_UNIX_EPOCH_MS = 2208988800000L;

    private Context mContext;
    private SharedPreferences mCache;
    private boolean mInitialized;
    /** Network time in ms at the moment mElapsedRealtime was read. */
    private long mNetworkTime;
    private long mElapsedRealtime;

    public static TrueTimeRx build() {
        return INSTANCE;
    }

    public synchronized TrueTimeRx withSharedPreferencesCache(Context context) {
        mContext = context.getApplicationContext();
        mCache = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return this;
    }

    public Single<Date> initializeRx(final String ntpHost) {
        return Single.fromCallable(new Callable<Date>() {
            @Override
            public Date call() throws IOException {
                // One request is sent and its answer is kept as it came. The real TrueTimeRx
                // queries every resolved address several times and keeps a filtered median, so
                // here a single slow or skewed reply counts for more.
                long[] answer = requestNetworkTime(ntpHost);
                store(answer[0], answer[1]);
                return new Date(answer[0]);
            }
        });
    }

    public static Date now() {
        return INSTANCE.networkNow();
    }

    private synchronized Date networkNow() {
        if (!mInitialized) {
            loadCache();
        }
        if (!mInitialized) {
            throw new IllegalStateException("TrueTime has no network time yet");
        }
        return new Date(mNetworkTime + SystemClock.elapsedRealtime() - mElapsedRealtime);
    }

    private synchronized void store(long networkTime, long elapsedRealtime) {
        mNetworkTime = networkTime;
        mElapsedRealtime = elapsedRealtime;
        mInitialized = true;
        if (mCache != null) {
            mCache.edit()
                    .putLong(KEY_NETWORK_TIME, networkTime)
                    .putLong(KEY_ELAPSED_REALTIME, elapsedRealtime)
                    .putInt(KEY_BOOT_COUNT, bootCount())
                    .apply();
        }
    }

    /** A cached time counts only within the boot it was taken in, as it is tied to elapsedRealtime. */
    private void loadCache() {
        if (mCache == null || !mCache.contains(KEY_NETWORK_TIME)) {
            return;
        }
        long elapsedRealtime = mCache.getLong(KEY_ELAPSED_REALTIME, Long.MAX_VALUE);
        if (mCache.getInt(KEY_BOOT_COUNT, -1) == bootCount()
                && elapsedRealtime <= SystemClock.elapsedRealtime()) {
            mNetworkTime = mCache.getLong(KEY_NETWORK_TIME, 0);
            mElapsedRealtime = elapsedRealtime;
            mInitialized = true;
        }
    }

    private int bootCount() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * Returns the network time in ms and the elapsedRealtime it belongs to. The clock offset is
     * ((receive - originate) + (transmit - arrival)) / 2, as RFC 4330 gives it.
     */
    private static long[] requestNetworkTime(String host) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            // Splitting a port off the host happens only in this stub. The real initializeRx takes
            // an NTP pool name and resolves all of its addresses.
            int colon = host.lastIndexOf(':');
            InetAddress address = InetAddress.getByName(colon < 0 ? host : host.substring(0, colon));
            // Connected, so a port nobody listens on fails at once rather than after the timeout.
            socket.connect(address, colon < 0 ? NTP_PORT : Integer.parseInt(host.substring(colon + 1)));
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long originate = readTimestamp(buffer, 24);
            long receive = readTimestamp(buffer, 32);
            long transmit = readTimestamp(buffer, 40);
            if (response.getLength() < NTP_PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5)
                    || stratum < 1 || stratum > 15 || readUnsigned32(buffer, 40) == 0) {
                throw new IOException("Unusable SNTP answer from " + host);
            }
            long clockOffset = ((receive - originate) + (transmit - responseTime)) / 2;
            return new long[] {responseTime + clockOffset, responseTicks};
        } finally {
            socket.close();
        }
    }

    /**
     * Reads a 64-bit NTP timestamp (seconds and fraction since 1900) as Unix milliseconds. Seconds
     * with the top bit clear belong to the era that starts in February 2036 (RFC 4330, section 3).
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L;
        }
        long fraction = readUnsigned32(buffer, offset + 4);
        return seconds * 1000 + (fraction * 1000 + 0x80000000L) / 0x100000000L - NTP_TO_UNIX_EPOCH_MS;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long unixMillis) {
        long ntpMillis = unixMillis + NTP_TO_UNIX_EPOCH_MS;
        long seconds = ntpMillis / 1000;
        long fraction = (ntpMillis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
