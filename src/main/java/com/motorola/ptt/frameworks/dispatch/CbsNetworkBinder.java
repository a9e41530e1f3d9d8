/*
 * Keeps the whole process bound to a cellular network that has the CBS capability for as long as
 * that network is available. init must run first: it captures the application context and
 * ConnectivityManager, and until then shouldUseCbsApn is false and bindProcessToCbsApn does
 * nothing. bindProcessToCbsApn files one network request. When the system reports the network
 * available, the callback binds the process to it; when it is lost, the callback clears the
 * binding. unbindProcessFromCbsApn withdraws the request and clears any binding it made. The
 * request methods are synchronized on the singleton, but the bound flag is written from the
 * system's callback thread.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;

/**
 * Binds the whole process to the operator's CBS APN while the mobile network carries the dispatch
 * traffic. This is done only for accounts with the CbsApn capability and when the app holds
 * CONNECTIVITY_INTERNAL (the same checks as the hidden CBS APN validator).
 */
public final class CbsNetworkBinder {
    private static final String TAG = "CbsNetworkBinder";
    private static final CbsNetworkBinder sInstance = new CbsNetworkBinder();

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * Non-null exactly while a request is registered. bind uses it to avoid filing a second
     * request, and unbind uses it to skip the call when nothing was requested.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Volatile because the network callbacks write it on a ConnectivityManager thread while
     * isBoundToCbsNetwork reads it without the lock.
     */
    private volatile boolean mIsBound;

    private CbsNetworkBinder() {
    }

    public static CbsNetworkBinder getInstance() {
        return sInstance;
    }

    public synchronized void init() {
        mContext = MainApp.getInstance().getApplicationContext();
        mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean shouldUseCbsApn() {
        // Checking for a null context first makes this return false before init instead of
        // throwing.
        return mContext != null
                && CapabilityManager.getInstance(mContext).isSelfCbsApnCapable()
                && PermissionManager.hasPermissions(mContext,
                        "android.permission.CONNECTIVITY_INTERNAL");
    }

    public boolean isBoundToCbsNetwork() {
        return mIsBound;
    }

    public synchronized void bindProcessToCbsApn() {
        // Returns quietly when a request is already pending, when init has not run, or when the
        // account or permission checks fail.
        if (mNetworkCallback != null || mConnectivityManager == null || !shouldUseCbsApn()) {
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_CBS)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // bindProcessToNetwork reports whether the binding took effect, so the flag
                // reflects the real outcome rather than simply becoming true.
                mIsBound = mConnectivityManager.bindProcessToNetwork(network);
                OLog.d(TAG, "bound to CBS network: " + mIsBound);
            }

            @Override
            public void onLost(Network network) {
                // Passing null clears the process binding, so sockets fall back to the default
                // network.
                mConnectivityManager.bindProcessToNetwork(null);
                mIsBound = false;
            }
        };
        mConnectivityManager.requestNetwork(request, mNetworkCallback);
    }

    public synchronized void unbindProcessFromCbsApn() {
        if (mNetworkCallback == null) {
            return;
        }
        // The manager cannot be null here: a registered callback exists only if bind found it
        // non-null.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        mNetworkCallback = null;
        // Clears the process binding only if one was made; a request that never delivered a
        // network has nothing to undo.
        if (mIsBound) {
            mConnectivityManager.bindProcessToNetwork(null);
            mIsBound = false;
        }
    }
}
