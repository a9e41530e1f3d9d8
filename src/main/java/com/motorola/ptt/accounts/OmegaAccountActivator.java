/*
 * Sends one XML activation request for the current NDM account on a background thread and stores
 * the server's verdict. activate() starts the thread under the object lock. The thread posts the
 * request and hands the result to onResult(), which, under the same lock, accepts it only from the
 * thread still recorded in mActivation. cleanup() clears that record, so a reply that arrives
 * afterwards changes neither the stored error nor the listener.
 */
package com.motorola.ptt.accounts;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Activates the NDM account with the activation server (R.string.activation_path). The server
 * answers a result of "OK" or an activation error such as OMEGA_SIM_BLOCKED or
 * OMEGA_DIG_NOT_SUPPORTED, which is stored through MainApp.setOmegaActivationError and handed to
 * the listener. One activation runs at a time; cleanup() drops the running one.
 */
public class OmegaAccountActivator {
    private static final String TAG = "OmegaAccountActivator";

    public interface OmegaAccountActivatorListener {
        void onActivationFailure(String activationError);
    }

    private final Context mContext;
    /**
     * The running request thread; onResult() and cleanup() set it to null, while an IOException
     * leaves it set until the next activate() replaces the dead thread.
     */
    private Thread mActivation;
    private OmegaAccountActivatorListener mListener;

    public OmegaAccountActivator(Context context) {
        mContext = context.getApplicationContext();
    }

    public void activate() {
        activate(null);
    }

    /**
     * Does nothing without an NDM account or while an activation is running (the listener then
     * replaces the earlier one).
     */
    public synchronized void activate(OmegaAccountActivatorListener listener) {
        // The listener is stored before the checks, so with no account it stays set, and during a
        // running activation it replaces the earlier one.
        mListener = listener;
        final NdmAccount account = NdmAccount.getCurrentNdmAccount();
        if (account == null) {
            OLog.v(TAG, "activate, no NDM account");
            return;
        }
        // isAlive lets a thread that ended on an IOException, without reaching onResult(), be
        // replaced.
        if (mActivation != null && mActivation.isAlive()) {
            return;
        }
        mActivation = new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    Map<String, String> response = SubscriptionLoginRetrieval.postXml(
                            mContext.getString(R.string.activation_path), getRequest(account));
                    // A missing "result" key gives null, which onResult() ignores except for
                    // clearing the listener.
                    result = response.get("result");
                } catch (IOException e) {
                    OLog.e(TAG, "activation request failed", e);
                    // On failure nothing is stored and the listener is never called.
                    return;
                }
                onResult(Thread.currentThread(), result);
            }
        }, TAG);
        mActivation.start();
    }

    private synchronized void onResult(Thread activation, String result) {
        // The identity check drops results from a thread that cleanup() or a newer activation has
        // replaced.
        if (activation != mActivation) {
            return;
        }
        mActivation = null;
        OLog.d(TAG, "activation result: " + result);
        // OK clears the stored error with an empty string; an empty or null result leaves the
        // stored error as it was.
        if ("OK".equals(result)) {
            MainApp.setOmegaActivationError("");
        } else if (!TextUtils.isEmpty(result)) {
            MainApp.setOmegaActivationError(result);
            if (mListener != null) {
                mListener.onActivationFailure(result);
            }
        }
        // Cleared after every accepted result, so each listener is called at most once.
        mListener = null;
    }

    public synchronized void cleanup() {
        mActivation = null;
        mListener = null;
    }

    private String getRequest(NdmAccount account) {
        // Each value goes through SubscriptionLoginRetrieval.element; the SIM operator,
        // manufacturer and model are read on the request thread when it runs.
        return "<activation version=\"1\"><request>"
                + SubscriptionLoginRetrieval.element("username", account.getUser())
                + SubscriptionLoginRetrieval.element("buid", account.getBuid())
                + SubscriptionLoginRetrieval.element("serveraddress", account.getServer())
                + SubscriptionLoginRetrieval.element("simoperator",
                TelephonyUtils.getSimOperator(mContext))
                + SubscriptionLoginRetrieval.element("manufacturer", Build.MANUFACTURER)
                + SubscriptionLoginRetrieval.element("model", Build.MODEL)
                + "</request></activation>";
    }
}
