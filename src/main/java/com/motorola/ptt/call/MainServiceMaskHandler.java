/*
 * Keeps the IP dispatch service mask in step with the phone's in-call alert dialog and with unmask
 * messages posted to this handler. Construction clears the mask on every service for the
 * queued-call-alert source and then listens for the dialog's popup and dismiss broadcasts. A popup
 * masks all services and a dismiss unmasks them. A message with what
 * EVENT_UNMASK_INCOMING_GROUP_CALL lifts only the incoming group call mask, under the phone-app
 * source. Call destroy to stop listening.
 */
package com.motorola.ptt.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.logger.OLog;

public class MainServiceMaskHandler extends Handler {
    public static final int EVENT_UNMASK_INCOMING_GROUP_CALL = 5;
    public static final int INCOMING_GROUP_CALL_MASK_DURATION = 6000; // 6 seconds

    private static final String TAG = "MainServiceMaskHandler";
    private final boolean DBG = false;
    private final Context mContext;

    public MainServiceMaskHandler(Context context) {
        mContext = context;

        // Unmask all services as we launch MainService
        MainApp app = MainApp.getInstance();
        app.getIpDispatch().maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_CALL_ALERT_QUEUED);

        // Field initializers run before the constructor body, so mMainServiceReceiver already
        // exists when it is registered here.
        registerDispatchServiceReceiver();
    }

    private void registerDispatchServiceReceiver() {
        IntentFilter filter = new IntentFilter("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS");
        filter.addAction("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP");
        // The device's phone sends these; a sender without its permission cannot mask the services.
        mContext.registerReceiver(mMainServiceReceiver, filter,
                Manifest.permission.MODIFY_PHONE_STATE, null);
    }

    private void unRegisterDispatchServiceReceiver() {
        if (mMainServiceReceiver != null) {
            try {
                mContext.unregisterReceiver(mMainServiceReceiver);
                // Clearing the field makes later calls skip unregistering. If unregistering
                // throws, the error is only logged and the field stays set.
                mMainServiceReceiver = null;
            } catch (Exception e) {
                OLog.e(TAG, e.toString());
            }
        }
    }

    private BroadcastReceiver mMainServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Dispatch dispatch = MainApp.getInstance().getIpDispatch();
            // Both branches pass the same source and differ only in the mask flag. Any other
            // action is ignored.
            if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_POPUP".equals(action)) {
                dispatch.maskServices(ServiceMask.ALL_SERVICES, true, ServiceMask.SOURCE_CALL_ALERT_QUEUED);
            } else if ("motorola.intent.action.ACTION_INCALL_ALERT_DIALOG_DISMISS".equals(action)) {
                dispatch.maskServices(ServiceMask.ALL_SERVICES, false, ServiceMask.SOURCE_CALL_ALERT_QUEUED);
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Any other what value falls through with no effect.
        switch ( msg.what) {
            case EVENT_UNMASK_INCOMING_GROUP_CALL: {
                Dispatch dispatch = MainApp.getInstance().getIpDispatch();
                dispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);
            }
        }
    }

    public void destroy() {
        // After one successful unregister, later calls do nothing.
        unRegisterDispatchServiceReceiver();
    }
}
