/*
 * Runs a chain of checks when the dialog starts: Android version, a permission, a cellular network
 * request with the CBS capability, and finally an outgoing connection opened through that network.
 * Each result is written into its own TextView. A passing step marks the next one as in progress,
 * while a failure or the final connectivity result fills in the summary line. The connectivity
 * manager, network callback, timeout handler and background task live in fields shared by these
 * steps. cleanUp releases the network request and is reached from the timeout, a successful
 * connection or onStop.
 */
package com.motorola.ptt.hiddensettings.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;
import com.motorola.ptt.permission.PermissionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HiddenApnCheckDialogFragment extends DialogFragment {

    /**
     * Milliseconds to wait for onAvailable before the network step is reported as failed and the
     * request is released.
     */
    private static final long NETWORK_REQUEST_TIMEOUT =20_000;

    /**
     * Each step maps to a format string taking one argument: a yes/no label or extra text such as
     * the release name. Every step needs an entry, or requireNonNull in showStepResult throws.
     */
    private static Map<ValidationSteps, Integer> sStepMessages = new HashMap<>();

    static {
        sStepMessages.put(ValidationSteps.AndroidVersion, R.string.cbs_check_android);
        sStepMessages.put(ValidationSteps.AndroidPermission, R.string.cbs_check_permission);
        sStepMessages.put(ValidationSteps.NetworkRequest, R.string.cbs_check_apn);
        sStepMessages.put(ValidationSteps.Connectivity, R.string.cbs_check_connectivity);
        sStepMessages.put(ValidationSteps.Result, R.string.cbs_will_use_cbs_apn);
    }

    @Nullable
    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cbs_validator_dialog, container);
        // Every step must have a view here before onStart runs the checks, because showStepResult
        // looks each one up and throws if it is missing.
        mViews = new HashMap<>();
        mViews.put(ValidationSteps.AndroidVersion, v.findViewById(R.id.android_version_textview));
        mViews.put(ValidationSteps.AndroidPermission, v.findViewById(R.id.app_permission_textview));
        mViews.put(ValidationSteps.NetworkRequest, v.findViewById(R.id.cbs_apn_bound_textview));
        mViews.put(ValidationSteps.Connectivity, v.findViewById(R.id.cbs_connectivity_textview));
        mViews.put(ValidationSteps.Result, v.findViewById(R.id.will_use_cbs_apn));

        if (getDialog() != null) {
            getDialog().setTitle(R.string.cbs_apn_validation_title);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so a dialog that is stopped and restarted repeats the whole
        // validation.
        startCBSApnValidation();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides every step line so the next start shows only fresh results.
        for (TextView textView : mViews.values()) {
            textView.setVisibility(View.GONE);
        }

        if (mConnectivityTask != null) {
            // cancel(true) interrupts a connection attempt still in progress, and onPostExecute is
            // then skipped.
            mConnectivityTask.cancel(true);
        }

        // Unregisters the network callback so a late onAvailable cannot post results after the
        // dialog stopped.
        cleanUp();
    }

    private Map<ValidationSteps, TextView> mViews;

    private ConnectivityManager mConnectivityManager;
    /**
     * Non-null only while a network request is registered; cleanUp uses this as its "still
     * registered" flag.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private AsyncTask<Network, Void, Boolean> mConnectivityTask;
    /**
     * Holds the pending timeout runnable, which onAvailable and cleanUp remove.
     */
    private Handler mCancelNetworkRequestHandler;

    private enum ValidationSteps {
        /**
         * Validates if the device runs at least {@code Build.VERSION_CODES#M}
         */
        AndroidVersion,
        /**
         * Validates if the application has the permission: {@code android.permission.CONNECTIVITY_INTERNAL}
         */
        AndroidPermission,

        /**
         * Validates if the Connectivity Manager has been able to create a APN for the application for
         * CBS
         */
        NetworkRequest,

        /**
         * Most paranoid part of the test, this checks if the cbs apn binding is actually functioning,
         * by trying to perform an outgoing connection using the APN provided
         */
        Connectivity,

        /**
         * This shows the result of the validation
         */
        Result
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startCBSApnValidation() {
        // Checked at run time despite the annotation, so older devices get a red version line
        // instead of a crash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showStepResult(ValidationSteps.AndroidVersion, true, Build.VERSION.RELEASE);
            // The network request is made only when the permission is held; otherwise the chain
            // stops here with a failed result.
            if (PermissionManager.hasPermissions(getContext(), "android.permission.CONNECTIVITY_INTERNAL")) {
                showStepResult(ValidationSteps.AndroidPermission, true);
                requestNetwork();
            } else {
                showStepResult(ValidationSteps.AndroidPermission, false);
            }
        } else {
            showStepResult(ValidationSteps.AndroidVersion, false, Build.VERSION.RELEASE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void requestNetwork() {
        // With no context attached, nothing is requested and the network line keeps its "checking"
        // text.
        if (getContext() != null) {
            mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest request =
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_CBS)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .build();

            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The callback arrives off the main thread, so view updates are posted to the
                    // view's thread. The connectivity task is started regardless of whether a view
                    // exists.
                    if (getView() != null) {
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the pending timeout so a network that arrives in time is
                                // not later reported as failed.
                                mCancelNetworkRequestHandler.removeCallbacksAndMessages(null);
                                showStepResult(ValidationSteps.NetworkRequest, true);
                            }
                        });
                    }
                    checkConnectivity(network);
                }
            };

            // Created before requestNetwork so the field is set by the time onAvailable's posted
            // runnable uses it.
            mCancelNetworkRequestHandler = new Handler();
            mCancelNetworkRequestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStepResult(ValidationSteps.NetworkRequest, false);
                    cleanUp();
                }
            }, NETWORK_REQUEST_TIMEOUT);
            mConnectivityManager.requestNetwork(request, mNetworkCallback);
        }
    }

    private void checkConnectivity(Network network) {
        // The result is true only if connect() finishes without an IOException; any IOException
        // leaves it false.
        mConnectivityTask = new AsyncTask<Network, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Network... networks) {
                Network network = networks[0];
                boolean result = false;
                try {
                    URL url = new URL(getString(R.string.activation_path));
                    URLConnection urlConnection = network.openConnection(url);
                    urlConnection.connect();
                    if (urlConnection instanceof HttpURLConnection) {
                        ((HttpURLConnection) urlConnection).disconnect();
                    }
                    result = true;
                    // Once traffic has passed through the network, the request is no longer needed
                    // and is released.
                    cleanUp();
                } catch (IOException ignore) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showStepResult(ValidationSteps.Connectivity, result);
            }
        }.execute(network);
    }

    private void showStepResult(ValidationSteps step, boolean ok) {
        showStepResult(step, ok, null);
    }

    /**
     * For example, NetworkRequest passing sets its line to black "Yes" and the Connectivity line
     * to "checking". AndroidPermission failing sets its line and the Result line to red "No".
     * Connectivity passing sets the Result line to black "Yes".
     */
    private void showStepResult(ValidationSteps step, boolean ok, String additional) {
        TextView stepView = Objects.requireNonNull(mViews.get(step));
        int stringResource = Objects.requireNonNull(sStepMessages.get(step));
        updateResultView(stepView, ok, stringResource, additional);

        // Relies on the enum order matching the order of the checks, since the next step is found
        // by ordinal + 1.
        if (ok && step.ordinal() < ValidationSteps.Connectivity.ordinal()) {
            ValidationSteps nextStep = ValidationSteps.values()[step.ordinal() + 1];
            TextView nextView = Objects.requireNonNull(mViews.get(nextStep));
            int stringNextResource = Objects.requireNonNull(sStepMessages.get(nextStep));
            updateResultView(nextView, true, stringNextResource, getString(R.string.cbs_checking_step));
        } else if (!ok || step == ValidationSteps.Connectivity) {
            TextView resultView = Objects.requireNonNull(mViews.get(ValidationSteps.Result));
            int stringResultResource = Objects.requireNonNull(sStepMessages.get(ValidationSteps.Result));
            updateResultView(resultView, ok, stringResultResource, null);
        }
    }

    private void updateResultView(TextView view, boolean result, int message, String appended) {
        view.setVisibility(View.VISIBLE);
        if (result) {
            // additional replaces the yes/no label, so a passing version step shows the release
            // string rather than "Yes".
            view.setText(getString(message, appended != null ? appended : getString(R.string.yes_label)));
            view.setTextColor(Color.BLACK);
        } else {
            view.setText(getString(message, appended != null ? appended : getString(R.string.no_label)));
            view.setTextColor(Color.RED);
        }
    }

    private void cleanUp() {
        // The null check makes repeated calls harmless: after the first call the callback is gone
        // and nothing is unregistered twice.
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mCancelNetworkRequestHandler.removeCallbacksAndMessages(null);
            mNetworkCallback = null;
        }
    }
}
